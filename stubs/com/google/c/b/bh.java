// Stand-in for Guava's Ordering under its obfuscated name (members keep their real names); it is
// com.google.common.collect.Ordering.
package com.google.c.b;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;

public abstract class bh<T> extends Ordering<T> {
    @SuppressWarnings("rawtypes")
    public static <C extends Comparable> bh<C> natural() {
        return wrap(Ordering.<C>natural());
    }

    @Override
    public <F> bh<F> onResultOf(Function<F, ? extends T> function) {
        return wrap(super.onResultOf(function));
    }

    private static <T> bh<T> wrap(final Ordering<T> ordering) {
        return new bh<T>() {
            @Override
            public int compare(T left, T right) {
                return ordering.compare(left, right);
            }
        };
    }
}
