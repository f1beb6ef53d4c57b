// Stand-in for Guava's Function under its obfuscated name; it is com.google.common.base.Function.
package com.google.c.a;

public interface f<F, T> extends com.google.common.base.Function<F, T> {
}
