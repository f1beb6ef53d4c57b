// Stand-in for Gson's Gson under its obfuscated name; hands on to com.google.gson.Gson.
package com.google.gson;

public final class f {
    private final Gson gson;

    public f() {
        this(new Gson());
    }

    f(Gson gson) {
        this.gson = gson;
    }

    /** fromJson */
    public <T> T a(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    /** toJson */
    public String a(Object src) {
        return gson.toJson(src);
    }
}
