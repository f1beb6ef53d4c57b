// Stand-in for Joda-Time's DateTimeZone under its obfuscated name; hands on to org.joda.time.DateTimeZone.
package org.a.a;

import org.joda.time.DateTimeZone;

public final class f {
    public final DateTimeZone value;

    private f(DateTimeZone value) {
        this.value = value;
    }

    /** getDefault */
    public static f a() {
        return new f(DateTimeZone.getDefault());
    }
}
