// Stand-in for google-http-client's util.Lists under its obfuscated name; hands on to
// com.google.common.collect.Lists.
package com.google.b.a.f;

import com.google.common.collect.Lists;

import java.util.ArrayList;

public final class r {
    private r() {
    }

    /** newArrayList */
    public static <E> ArrayList<E> a(Iterable<? extends E> elements) {
        return Lists.newArrayList(elements);
    }
}
