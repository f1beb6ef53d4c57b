// Stand-in for Guava's Predicates under its obfuscated name; hands on to com.google.common.base.Predicates.
package com.google.c.a;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

public final class n {
    private n() {
    }

    /** instanceOf */
    public static <T> m<T> a(Class<?> clazz) {
        return wrap(Predicates.<T>instanceOf(clazz));
    }

    /** equalTo */
    public static <T> m<T> a(T target) {
        return wrap(Predicates.equalTo(target));
    }

    private static <T> m<T> wrap(final Predicate<T> predicate) {
        return input -> predicate.apply(input);
    }
}
