// Stand-in for google-rfc-2445's RRule under its obfuscated name; hands on to com.google.ical.values.RRule.
package com.google.d.d;

import com.google.common.collect.Lists;
import com.google.ical.values.DateValue;
import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.google.ical.values.WeekdayNum;

import java.text.ParseException;
import java.util.List;

public final class l {
    private final RRule rule;

    public l() {
        rule = new RRule();
    }

    public l(String icalString) throws ParseException {
        rule = new RRule(icalString);
    }

    /** toIcal */
    public String d() {
        return rule.toIcal();
    }

    /** getFreq */
    public f e() {
        return f.valueOf(rule.getFreq().name());
    }

    /** setFreq */
    public void a(f freq) {
        rule.setFreq(Frequency.valueOf(freq.name()));
    }

    /** getUntil */
    public d g() {
        DateValue until = rule.getUntil();
        return until == null ? null : new d(until);
    }

    /** setUntil */
    public void a(d until) {
        rule.setUntil(until == null ? null : until.value);
    }

    /** getCount */
    public int h() {
        return rule.getCount();
    }

    /** setCount */
    public void a(int count) {
        rule.setCount(count);
    }

    /** getInterval */
    public int i() {
        return rule.getInterval();
    }

    /** setInterval */
    public void b(int interval) {
        rule.setInterval(interval);
    }

    /** getByDay: a live view, so clear() empties the rule's list */
    public List<q> j() {
        return Lists.transform(rule.getByDay(), q::new);
    }

    /** setByDay */
    public void a(List<q> byDay) {
        rule.setByDay(byDay == null ? null : Lists.<q, WeekdayNum>transform(byDay, wday -> wday.value));
    }

    /** getByMonth */
    public int[] k() {
        return rule.getByMonth();
    }

    /** setByMonth */
    public void a(int[] byMonth) {
        rule.setByMonth(byMonth);
    }
}
