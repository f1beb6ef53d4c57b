// Stand-in for the Google Tasks API model Tasks (one page of tasks) under its obfuscated name.
package com.google.b.b.a.a;

import java.util.List;

public class d {
    private final List<a> items;
    private final String nextPageToken;

    public d(List<a> items, String nextPageToken) {
        this.items = items;
        this.nextPageToken = nextPageToken;
    }

    /** The tasks. */
    public List<a> a() {
        return items;
    }

    /** The next page's token (nextPageToken); null on the last page. */
    public String b() {
        return nextPageToken;
    }
}
