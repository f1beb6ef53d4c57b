// Stand-in for google-api-client's GoogleJsonResponseException under its obfuscated name: a failed call and its details.
package com.google.b.a.b.b;

import java.io.IOException;

public class b extends IOException {
    private final a details;

    public b(int statusCode, String message) {
        super(statusCode + " " + message);
        this.details = new a(message);
    }

    public a a() {
        return details;
    }
}
