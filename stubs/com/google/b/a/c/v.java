// Stand-in for the google-http-client HttpTransport under its obfuscated name; the Tasks stand-in needs no network.
package com.google.b.a.c;

public class v {
}
