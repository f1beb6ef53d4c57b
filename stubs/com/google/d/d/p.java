// Stand-in for google-rfc-2445's Weekday under its obfuscated name: an enum of its own whose
// constants match com.google.ical.values.Weekday by name.
package com.google.d.d;

public enum p {
    SU, MO, TU, WE, TH, FR, SA
}
