// Stand-in for google-rfc-2445's DTBuilder under its obfuscated name; hands on to com.google.ical.util.DTBuilder.
package com.google.d.c;

import com.google.d.d.d;
import com.google.ical.util.DTBuilder;

public final class a {
    private final DTBuilder builder;

    public a(int year, int month, int day) {
        builder = new DTBuilder(year, month, day);
    }

    /** toDate */
    public d b() {
        return new d(builder.toDate());
    }
}
