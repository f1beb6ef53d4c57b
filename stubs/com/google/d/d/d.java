// Stand-in for google-rfc-2445's DateValue under its obfuscated name; hands on to com.google.ical.values.DateValue.
package com.google.d.d;

import com.google.ical.values.DateValue;

public final class d {
    public final DateValue value;

    public d(DateValue value) {
        this.value = value;
    }

    /** year */
    public int d() {
        return value.year();
    }

    /** month */
    public int e() {
        return value.month();
    }

    /** day */
    public int f() {
        return value.day();
    }
}
