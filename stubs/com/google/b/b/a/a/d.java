// Stand-in for the Google Tasks API model Tasks (one page of tasks) under its obfuscated name.
package com.google.b.b.a.a;

import java.util.List;

public class d {
    private final List<a> items;

    public d(List<a> items) {
        this.items = items;
    }

    /** The tasks. */
    public List<a> a() {
        return items;
    }
}
