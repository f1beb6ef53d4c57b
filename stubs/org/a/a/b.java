// Stand-in for Joda-Time's DateTime under an obfuscated name (the code never names it); hands on to
// org.joda.time.DateTime.
package org.a.a;

import org.joda.time.DateTime;

import java.util.Date;

public final class b {
    private final DateTime value;

    b(DateTime value) {
        this.value = value;
    }

    /** toDate */
    public Date e() {
        return value.toDate();
    }
}
