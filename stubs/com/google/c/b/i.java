// Stand-in for Guava's ArrayListMultimap under its obfuscated name; hands on to
// com.google.common.collect.ArrayListMultimap.
package com.google.c.b;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ForwardingListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.Collection;
import java.util.Map;

public final class i<K, V> extends ForwardingListMultimap<K, V> implements av<K, V> {
    private final ListMultimap<K, V> delegate = ArrayListMultimap.create();

    private i() {
    }

    /** create */
    public static <K, V> i<K, V> p() {
        return new i<K, V>();
    }

    @Override
    protected ListMultimap<K, V> delegate() {
        return delegate;
    }

    @Override
    public Collection<V> b(K key) {
        return get(key);
    }

    @Override
    public boolean a(K key, Iterable<? extends V> values) {
        return putAll(key, values);
    }

    @Override
    public Collection<Map.Entry<K, V>> i() {
        return entries();
    }

    @Override
    public int d() {
        return size();
    }
}
