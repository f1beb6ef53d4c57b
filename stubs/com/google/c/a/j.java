// Stand-in for Guava's ToStringHelper under an obfuscated name (the code never names it); hands on to
// com.google.common.base.MoreObjects.ToStringHelper.
package com.google.c.a;

import com.google.common.base.MoreObjects;

public final class j {
    private final MoreObjects.ToStringHelper helper;

    j(MoreObjects.ToStringHelper helper) {
        this.helper = helper;
    }

    /** omitNullValues */
    public j a() {
        helper.omitNullValues();
        return this;
    }

    /** add */
    public j a(String name, Object value) {
        helper.add(name, value);
        return this;
    }

    @Override
    public String toString() {
        return helper.toString();
    }
}
