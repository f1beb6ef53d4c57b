// Stand-in for Guava's Joiner under its obfuscated name; hands on to com.google.common.base.Joiner.
package com.google.c.a;

import com.google.common.base.Joiner;

public final class g {
    private final Joiner joiner;

    private g(Joiner joiner) {
        this.joiner = joiner;
    }

    /** on */
    public static g a(String separator) {
        return new g(Joiner.on(separator));
    }

    /** skipNulls */
    public g a() {
        return new g(joiner.skipNulls());
    }

    /** join */
    public String a(Iterable<?> parts) {
        return joiner.join(parts);
    }
}
