// Stand-in for Guava's Longs under its obfuscated name; hands on to com.google.common.primitives.Longs.
package com.google.c.c;

import com.google.common.primitives.Longs;

public final class c {
    private c() {
    }

    /** compare */
    public static int a(long a, long b) {
        return Longs.compare(a, b);
    }
}
