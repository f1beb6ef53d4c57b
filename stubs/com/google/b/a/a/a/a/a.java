// Stand-in for the google-http-client AndroidHttp helper under its obfuscated name; a() gives a plain transport.
package com.google.b.a.a.a.a;

import com.google.b.a.c.v;

public class a {
    public static v a() {
        return new v();
    }
}
