// Stand-in for Guava's Maps under its obfuscated name; hands on to com.google.common.collect.Maps.
package com.google.c.b;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.LinkedHashMap;

public final class az {
    private az() {
    }

    /** newHashMap */
    public static <K, V> HashMap<K, V> c() {
        return Maps.newHashMap();
    }

    /** newLinkedHashMap */
    public static <K, V> LinkedHashMap<K, V> d() {
        return Maps.newLinkedHashMap();
    }
}
