// Stand-in for Google Analytics v3's MapBuilder: builds event and exception hits as parameter maps.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> params = new HashMap<String, String>();

    private MapBuilder put(String key, String value) {
        if (value != null) {
            params.put(key, value);
        }
        return this;
    }

    /** An event hit; null values are left out. */
    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder().put("&t", "event").put("&ec", category).put("&ea", action).put("&el", label)
                .put("&ev", value == null ? null : value.toString());
    }

    /** An exception hit. */
    public static MapBuilder createException(String description, boolean fatal) {
        return new MapBuilder().put("&t", "exception").put("&exd", description).put("&exf", fatal ? "1" : "0");
    }

    /** Builds the hit parameters. */
    public Map<String, String> build() {
        return new HashMap<String, String>(params);
    }
}
