// Stand-in for the google-http-client JsonFactory under its obfuscated name; the Tasks stand-in parses no JSON.
package com.google.b.a.d;

public abstract class c {
}
