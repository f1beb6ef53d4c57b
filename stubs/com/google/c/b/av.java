// Stand-in for Guava's ListMultimap under its obfuscated name; a com.google.common.collect.Multimap.
package com.google.c.b;

import java.util.Collection;
import java.util.Map;

public interface av<K, V> extends ba<K, V> {
    /** putAll */
    boolean a(K key, Iterable<? extends V> values);

    /** entries */
    Collection<Map.Entry<K, V>> i();

    /** size */
    int d();
}
