// Stand-in for an unidentified generic Guava type under its obfuscated name; the code only names it
// as the type of a parameter that is always null.
package com.google.c.b;

public interface bj<T> {
}
