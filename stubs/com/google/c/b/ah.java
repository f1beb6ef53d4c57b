// Stand-in for Guava's ImmutableList under its obfuscated name; hands on to
// com.google.common.collect.ImmutableList.
package com.google.c.b;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

public final class ah {
    private ah() {
    }

    /** copyOf */
    public static <E> List<E> a(Collection<? extends E> elements) {
        return ImmutableList.copyOf(elements);
    }
}
