// Stand-in for Guava's Iterators under its obfuscated name; hands on to com.google.common.collect.Iterators.
package com.google.c.b;

import com.google.common.collect.Iterators;

import java.util.Iterator;

public final class at {
    private at() {
    }

    /** advance */
    public static int b(Iterator<?> iterator, int numberToAdvance) {
        return Iterators.advance(iterator, numberToAdvance);
    }

    /** limit */
    public static <T> Iterator<T> c(Iterator<T> iterator, int limitSize) {
        return Iterators.limit(iterator, limitSize);
    }
}
