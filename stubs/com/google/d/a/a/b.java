// Stand-in for google-rfc-2445's LocalDateIteratorFactory under its obfuscated name; hands on to
// com.google.ical.compat.jodatime.LocalDateIteratorFactory.
package com.google.d.a.a;

import com.google.common.collect.Iterators;
import com.google.ical.compat.jodatime.LocalDateIteratorFactory;

import org.a.a.f;
import org.a.a.l;

import java.text.ParseException;
import java.util.Iterator;

public final class b {
    private b() {
    }

    /** createLocalDateIterator */
    public static Iterator<l> a(String rdata, l start, f tzid, boolean strict) throws ParseException {
        return Iterators.transform(
                LocalDateIteratorFactory.createLocalDateIterator(rdata, start.value, tzid.value, strict), l::new);
    }
}
