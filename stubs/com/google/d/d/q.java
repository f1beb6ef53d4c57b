// Stand-in for google-rfc-2445's WeekdayNum under its obfuscated name; hands on to
// com.google.ical.values.WeekdayNum.
package com.google.d.d;

import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;

public final class q {
    /** wday */
    public final p b;
    final WeekdayNum value;

    public q(int num, p wday) {
        this(new WeekdayNum(num, Weekday.valueOf(wday.name())));
    }

    q(WeekdayNum value) {
        this.value = value;
        this.b = p.valueOf(value.wday.name());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof q && value.equals(((q) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
