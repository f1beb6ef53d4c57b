// Stand-in for Google Analytics v3's EasyTracker: records what would be tracked and sends nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EasyTracker {

    private static EasyTracker instance;

    private final Context appContext;
    private final List<Map<String, String>> sent = new ArrayList<Map<String, String>>();
    private int activityStarts;
    private int activityStops;

    private EasyTracker(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * One tracker per application; a new application object (as in a fresh test) gets a new one.
     */
    public static synchronized EasyTracker getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new EasyTracker(appContext);
        }
        return instance;
    }

    public synchronized void activityStart(Activity activity) {
        activityStarts++;
    }

    public synchronized void activityStop(Activity activity) {
        activityStops++;
    }

    /** Sends a hit built by {@link MapBuilder}. */
    public synchronized void send(Map<String, String> params) {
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
