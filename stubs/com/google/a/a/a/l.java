// Stand-in for Google Analytics v3's EasyTracker under its obfuscated name: records what would be tracked and sends nothing.
package com.google.a.a.a;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class l {

    private static l instance;

    private final Context appContext;
    private final List<Map<String, String>> sent = new ArrayList<Map<String, String>>();
    private int activityStarts;
    private int activityStops;

    private l(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * One tracker per application; a new application object (as in a fresh test) gets a new one.
     */
    public static synchronized l a(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new l(appContext);
        }
        return instance;
    }

    /** Activity start. */
    public synchronized void a(Activity activity) {
        activityStarts++;
    }

    /** Activity stop. */
    public synchronized void b(Activity activity) {
        activityStops++;
    }

    /** Sends a hit built by {@link z}. */
    public synchronized void a(Map<String, String> params) {
        sent.add(params);
    }

    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<Map<String, String>>(sent);
    }

    public synchronized int getActivityStarts() {
        return activityStarts;
    }

    public synchronized int getActivityStops() {
        return activityStops;
    }
}
