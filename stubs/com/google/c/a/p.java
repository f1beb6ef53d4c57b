// Stand-in for Guava's Splitter under its obfuscated name; hands on to com.google.common.base.Splitter.
package com.google.c.a;

import com.google.common.base.Splitter;

import java.util.List;

public final class p {
    private final Splitter splitter;

    private p(Splitter splitter) {
        this.splitter = splitter;
    }

    /** on */
    public static p a(char separator) {
        return new p(Splitter.on(separator));
    }

    /** trimResults */
    public p b() {
        return new p(splitter.trimResults());
    }

    /** omitEmptyStrings */
    public p a() {
        return new p(splitter.omitEmptyStrings());
    }

    /** limit */
    public p a(int limit) {
        return new p(splitter.limit(limit));
    }

    /** splitToList */
    public List<String> a(CharSequence sequence) {
        return splitter.splitToList(sequence);
    }
}
