// Stand-in for the google-http-client DateTime under its obfuscated name: a UTC instant in milliseconds.
package com.google.b.a.f;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class l {
    private static final DateTimeFormatter RFC_3339 =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(ZoneOffset.UTC);

    private final long value;

    public l(long value) {
        this.value = value;
    }

    /** The instant in milliseconds since the epoch. */
    public long a() {
        return value;
    }

    /** The instant as an RFC 3339 string in UTC. */
    public String b() {
        return RFC_3339.format(Instant.ofEpochMilli(value));
    }
}
