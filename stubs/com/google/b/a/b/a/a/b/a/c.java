// Stand-in for GooglePlayServicesAvailabilityIOException under its obfuscated name: Play services are missing or old.
package com.google.b.a.b.a.a.b.a;

import java.io.IOException;

public class c extends IOException {
    private final int statusCode;

    public c(int statusCode) {
        super("Google Play services not available: " + statusCode);
        this.statusCode = statusCode;
    }

    /** The Play services status code. */
    public int c() {
        return statusCode;
    }
}
