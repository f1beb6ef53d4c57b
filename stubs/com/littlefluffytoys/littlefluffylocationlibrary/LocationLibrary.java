// Stand-in for the Little Fluffy Location Library's LocationLibrary: broadcasts the platform's last known fix, now or on an in-process timer.
package com.littlefluffytoys.littlefluffylocationlibrary;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

public class LocationLibrary {

    private static final String LOG_TAG = "LocationLibrary";

    private static boolean showDebugOutput;
    private static long alarmFrequency;
    private static int locationMaximumAge;
    private static String broadcastPrefix;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Runnable alarm;

    public static synchronized void showDebugOutput(boolean show) {
        showDebugOutput = show;
    }

    /**
     * Keeps the settings, marks the library as having run once (pref "LFT_SP_KEY_RUN_ONCE") and
     * starts the timer: the library's alarm, once set on its first run, outlives the process, and
     * this in-process timer is started again with each process.
     * Location broadcasts go to action broadcastPrefix + ".littlefluffylocationlibrary.LOCATION_CHANGED".
     * The boolean option is not used by this stand-in.
     */
    @SuppressWarnings("deprecation")
    public static synchronized void initialiseLibrary(Context context, long alarmFrequency, int locationMaximumAge,
            boolean option, String broadcastPrefix) {
        LocationLibrary.alarmFrequency = alarmFrequency;
        LocationLibrary.locationMaximumAge = locationMaximumAge;
        LocationLibrary.broadcastPrefix = broadcastPrefix;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("LFT_SP_KEY_RUN_ONCE", true).apply();
        startAlarmAndListener(context);
    }

    /** Broadcasts the last known fix now, if there is one. */
    public static void forceLocationUpdate(Context context) {
        broadcastLastFix(context);
    }

    /**
     * (Re)starts the timer that broadcasts the last known fix every alarm frequency. The first
     * broadcast comes after one period, so a receiver that resets the library is not called again
     * at once.
     */
    public static synchronized void startAlarmAndListener(Context context) {
        final Context appContext = context.getApplicationContext();
        if (alarm != null) {
            handler.removeCallbacks(alarm);
        }
        alarm = new Runnable() {
            @Override
            public void run() {
                broadcastLastFix(appContext);
                handler.postDelayed(this, getAlarmFrequency());
            }
        };
        handler.postDelayed(alarm, alarmFrequency);
    }

    /** Takes a new alarm frequency and maximum location age, then restarts the timer. */
    public static synchronized void resetLibrary(Context context, long alarmFrequency, int locationMaximumAge) {
        LocationLibrary.alarmFrequency = alarmFrequency;
        LocationLibrary.locationMaximumAge = locationMaximumAge;
        startAlarmAndListener(context);
    }

    public static synchronized long getAlarmFrequency() {
        return alarmFrequency;
    }

    public static synchronized int getLocationMaximumAge() {
        return locationMaximumAge;
    }

    /** Sends the newest last known fix of any provider to the app's own receivers. */
    private static void broadcastLastFix(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        if (newest == null) {
            if (showDebugOutput) {
                Log.d(LOG_TAG, "No last known location to broadcast");
            }
            return;
        }
        Intent intent = new Intent(broadcastPrefix + ".littlefluffylocationlibrary.LOCATION_CHANGED");
        intent.setPackage(context.getPackageName());
        intent.putExtra("com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo", new LocationInfo(newest));
        context.sendBroadcast(intent);
    }
}
