// Stand-in for Guava's Iterables under its obfuscated name; hands on to com.google.common.collect.Iterables.
package com.google.c.b;

import com.google.c.a.f;
import com.google.c.a.k;
import com.google.c.a.m;
import com.google.common.collect.Iterables;

public final class as {
    private as() {
    }

    /** removeIf */
    public static <T> boolean a(Iterable<T> removeFrom, m<? super T> predicate) {
        return Iterables.removeIf(removeFrom, predicate);
    }

    /** toArray */
    public static <T> T[] a(Iterable<? extends T> iterable, Class<T> type) {
        return Iterables.toArray(iterable, type);
    }

    /** transform */
    public static <F, T> Iterable<T> a(Iterable<F> fromIterable, f<? super F, ? extends T> function) {
        return Iterables.transform(fromIterable, function);
    }

    /** get */
    public static <T> T a(Iterable<T> iterable, int position) {
        return Iterables.get(iterable, position);
    }

    /** size */
    public static int a(Iterable<?> iterable) {
        return Iterables.size(iterable);
    }

    /** filter */
    public static <T> Iterable<T> b(Iterable<T> unfiltered, m<? super T> predicate) {
        return Iterables.filter(unfiltered, predicate);
    }

    /** limit */
    public static <T> Iterable<T> b(Iterable<T> iterable, int limitSize) {
        return Iterables.limit(iterable, limitSize);
    }

    /** tryFind */
    public static <T> k<T> e(Iterable<T> iterable, m<? super T> predicate) {
        return new k<T>(Iterables.tryFind(iterable, predicate));
    }
}
