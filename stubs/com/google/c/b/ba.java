// Stand-in for Guava's Multimap under its obfuscated name; it is com.google.common.collect.Multimap.
package com.google.c.b;

import com.google.common.collect.Multimap;

import java.util.Collection;

public interface ba<K, V> extends Multimap<K, V> {
    /** get */
    Collection<V> b(K key);
}
