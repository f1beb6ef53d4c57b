// Stand-in for Guava's CharMatcher under its obfuscated name; hands on to com.google.common.base.CharMatcher.
package com.google.c.a;

import com.google.common.base.CharMatcher;

public final class d {
    private final CharMatcher matcher;

    private d(CharMatcher matcher) {
        this.matcher = matcher;
    }

    /** anyOf */
    public static d a(CharSequence sequence) {
        return new d(CharMatcher.anyOf(sequence));
    }

    /** indexIn */
    public int b(CharSequence sequence) {
        return matcher.indexIn(sequence);
    }
}
