// Stand-in for google-api-client's GoogleJsonError under its obfuscated name: the error details of a failed call.
package com.google.b.a.b.b;

public class a {
    private final String message;

    public a(String message) {
        this.message = message;
    }

    public String a() {
        return message;
    }
}
