// Stand-in for Google Analytics v3's MapBuilder under its obfuscated name: builds event and exception hits as parameter maps.
package com.google.a.a.a;

import java.util.HashMap;
import java.util.Map;

public class z {

    private final Map<String, String> params = new HashMap<String, String>();

    private z put(String key, String value) {
        if (value != null) {
            params.put(key, value);
        }
        return this;
    }

    /** An event hit; null values are left out. */
    public static z a(String category, String action, String label, Long value) {
        return new z().put("&t", "event").put("&ec", category).put("&ea", action).put("&el", label)
                .put("&ev", value == null ? null : value.toString());
    }

    /** An exception hit. */
    public static z a(String description, boolean fatal) {
        return new z().put("&t", "exception").put("&exd", description).put("&exf", fatal ? "1" : "0");
    }

    /** Builds the hit parameters. */
    public Map<String, String> a() {
        return new HashMap<String, String>(params);
    }
}
