// Stand-in for Gson's GsonBuilder under its obfuscated name; hands on to com.google.gson.GsonBuilder.
// The exclusion strategy it takes is Gson's own ExclusionStrategy interface.
package com.google.gson;

public final class g {
    private final GsonBuilder builder = new GsonBuilder();

    /** setExclusionStrategies */
    public g a(ExclusionStrategy strategy) {
        builder.setExclusionStrategies(strategy);
        return this;
    }

    /** create */
    public f a() {
        return new f(builder.create());
    }
}
