// Stand-in for Guava's Predicate under its obfuscated name; it is com.google.common.base.Predicate.
package com.google.c.a;

public interface m<T> extends com.google.common.base.Predicate<T> {
}
