// Stand-in for Guava's Optional under an obfuscated name (the code never names it); hands on to
// com.google.common.base.Optional.
package com.google.c.a;

import com.google.common.base.Optional;

public final class k<T> {
    private final Optional<T> optional;

    public k(Optional<T> optional) {
        this.optional = optional;
    }

    /** orNull */
    public T b() {
        return optional.orNull();
    }
}
