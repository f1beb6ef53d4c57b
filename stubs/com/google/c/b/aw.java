// Stand-in for Guava's Lists under its obfuscated name; hands on to com.google.common.collect.Lists.
package com.google.c.b;

import com.google.c.a.f;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class aw {
    private aw() {
    }

    /** newArrayList */
    public static <E> ArrayList<E> a() {
        return Lists.newArrayList();
    }

    /** newArrayList */
    public static <E> ArrayList<E> a(Iterable<? extends E> elements) {
        return Lists.newArrayList(elements);
    }

    /** newArrayList */
    public static <E> ArrayList<E> a(Iterator<? extends E> elements) {
        return Lists.newArrayList(elements);
    }

    /** newArrayList */
    @SafeVarargs
    public static <E> ArrayList<E> a(E... elements) {
        return Lists.newArrayList(elements);
    }

    /** reverse */
    public static <T> List<T> a(List<T> list) {
        return Lists.reverse(list);
    }

    /** transform */
    public static <F, T> List<T> a(List<F> fromList, f<? super F, ? extends T> function) {
        return Lists.transform(fromList, function);
    }
}
