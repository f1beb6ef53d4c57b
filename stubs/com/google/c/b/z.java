// Stand-in for Guava's FluentIterable under its obfuscated name; hands on to
// com.google.common.collect.FluentIterable.
package com.google.c.b;

import com.google.c.a.f;
import com.google.c.a.k;
import com.google.c.a.m;
import com.google.common.collect.FluentIterable;

import java.util.List;
import java.util.Set;

public final class z<E> {
    private final FluentIterable<E> iterable;

    private z(FluentIterable<E> iterable) {
        this.iterable = iterable;
    }

    /** from */
    public static <E> z<E> a(Iterable<E> iterable) {
        return new z<E>(FluentIterable.from(iterable));
    }

    /** first */
    public k<E> a() {
        return new k<E>(iterable.first());
    }

    /** transform */
    public <T> z<T> a(f<? super E, T> function) {
        return new z<T>(iterable.transform(function));
    }

    /** filter */
    public z<E> a(m<? super E> predicate) {
        return new z<E>(iterable.filter(predicate));
    }

    /** toArray */
    public E[] a(Class<E> type) {
        return iterable.toArray(type);
    }

    /** toList */
    public List<E> b() {
        return iterable.toList();
    }

    /** toSet */
    public Set<E> c() {
        return iterable.toSet();
    }
}
