// Stand-in for a google-http-client JsonFactory implementation under its obfuscated name.
package com.google.b.a.d.a;

import com.google.b.a.d.c;

public class a extends c {
}
