// Stand-in for Guava's Strings under its obfuscated name; hands on to com.google.common.base.Strings.
package com.google.c.a;

import com.google.common.base.Strings;

public final class r {
    private r() {
    }

    /** nullToEmpty */
    public static String a(String string) {
        return Strings.nullToEmpty(string);
    }

    /** emptyToNull */
    public static String b(String string) {
        return Strings.emptyToNull(string);
    }

    /** isNullOrEmpty */
    public static boolean c(String string) {
        return Strings.isNullOrEmpty(string);
    }
}
