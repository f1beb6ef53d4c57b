// Stand-in for google-http-client's repackaged Guava Strings under its obfuscated name; hands on to
// com.google.common.base.Strings.
package com.google.b.a.e.a.a.a.a;

import com.google.common.base.Strings;

public final class d {
    private d() {
    }

    /** isNullOrEmpty */
    public static boolean b(String string) {
        return Strings.isNullOrEmpty(string);
    }
}
