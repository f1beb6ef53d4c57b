// Stand-in for Joda-Time's LocalDate under its obfuscated name; hands on to org.joda.time.LocalDate.
package org.a.a;

import org.joda.time.LocalDate;

import java.util.Date;

public final class l {
    public final LocalDate value;

    public l(LocalDate value) {
        this.value = value;
    }

    /** fromDateFields */
    public static l a(Date date) {
        return new l(LocalDate.fromDateFields(date));
    }

    /** toDateTimeAtStartOfDay */
    public b d() {
        return new b(value.toDateTimeAtStartOfDay());
    }
}
