// Stand-in for google-rfc-2445's Frequency under its obfuscated name: an enum of its own whose
// constants match com.google.ical.values.Frequency by name.
package com.google.d.d;

public enum f {
    SECONDLY, MINUTELY, HOURLY, DAILY, WEEKLY, MONTHLY, YEARLY
}
