package com.du.android.core;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.du.android.R;
import com.du.android.core.service.ContactsService;
import com.du.android.core.storage.InitialData;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary;

import java.util.Collections;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * D.U. application.
 */
public class DuApplication extends Application {

    private static final String LOG_TAG = "DuApplication";
    public static Locale systemLocale = null;
    public static final String RATE_DONE = "rate.done";
    public static final String LAST_RUN = "last.run";
    public static final String RUN_COUNT = "run.count";

    private Locale locale = null;
    public SharedPreferences defaultSharedPreferences;
    private GoogleAccountCredential credential;

    /**
     * Set in onCreate and null until the application has been created.
     */
    private static DuApplication context;

    public static DuApplication getContext() {
        return context;
    }


    /**
     * Get Google api access credential.
     */
    public static GoogleAccountCredential getCredential(Context context) {
        // The cast requires the application class to be DuApplication. The credential is created
        // lazily on first use.
        DuApplication application = (DuApplication) context.getApplicationContext();
        if (application.credential == null) {
            application.initGoogleApis();
        }
        return application.credential;
    }

    /**
     * Get D.U. shared preferences.
     * @param context context
     * @return shared preferences.
     */
    public static SharedPreferences getDuPreferences(Context context) {
        // App state such as the rate counters lives in this private file, separate from the
        // default preferences that hold user settings.
        return context.getSharedPreferences("com.du.general.pref", Context.MODE_PRIVATE);
    }

    /**
     * Check if Google Play services are usable.
     * @param applicationContext context.
     * @return true if the availability status is one of the accepted codes.
     */
    public static boolean haveGooglePlayServices(Context applicationContext) {
        // Only these four status codes count as available. Any other code returns false.
        int googlePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(applicationContext);
        return (0 == googlePlayServicesAvailable ||
                5 == googlePlayServicesAvailable ||
                2 == googlePlayServicesAvailable ||
                4 == googlePlayServicesAvailable);
    }

    /**
     * Check if birthday reminder is enabled.
     * @param context context.
     * @return <code>true</code> if birthday reminder enabled.
     */
    public static boolean isBirthdayReminderEnabled(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean("birthday_reminder", true);
    }

    /**
     * Check if nagging notifications are enabled
     * @param context context
     * @return <code>true</code> if nagging notifications enabled.
     */
    public static boolean isNaggingNotificationsEnabled(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean("notifications_nag", true);
    }

    /**
     * Check if D.U. is paid version.
     * @param context context.
     * @return <code>true</code> if D.U. is paid.
     */
    public static boolean isPaid(Context context) {
        return context.getResources().getBoolean(R.bool.paid);
    }

    /**
     * Check if Google account sync is enabled.
     * @param applicationContext context.
     * @return true if sync is enabled.
     */
    public static boolean isSyncEnabledInSettings(Context applicationContext) {
        return PreferenceManager
                .getDefaultSharedPreferences(applicationContext)
                .getBoolean("sync_enabled", false);
    }

    /**
     * Should show rate dialog, if rating isn't done yet and the app was used on more than 5 different days.
     * @param context context
     */
    public static boolean shouldShowRateDialog(Context context) {
        boolean rateDialogNeeded = false;
        SharedPreferences pref = getDuPreferences(context);
        boolean rateDone = pref.getBoolean(RATE_DONE, false);
        if (!rateDone) {
            // A missing timestamp defaults to 0, so the first check always counts as a new day.
            long lastRun = pref.getLong(LAST_RUN, 0);
            int runCount = pref.getInt(RUN_COUNT, 0);
            // A run counts only if more than 24 hours have passed since the last counted run, so
            // it counts distinct days, not launches.
            if (lastRun < System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS) {
                pref.edit().putInt(RUN_COUNT, ++runCount).apply();
                pref.edit().putLong(LAST_RUN, System.currentTimeMillis()).apply();
                Log.d(LOG_TAG, "Counting day run " + runCount);
            }
            // True from the sixth counted day on (runCount 6) and on every later call until
            // RATE_DONE is stored.
            if (runCount > 5) {
                rateDialogNeeded = true;
            }
        } else {
            Log.d(LOG_TAG, "Done Rate dialog check");
        }
        return rateDialogNeeded;
    }

    /**
     * Check if D.U. should display ads.
     * @param context context.
     * @return <code>true</code> if should display ads.
     */
    public static boolean showAds(Context context) {
        return context.getResources().getBoolean(R.bool.showAds);
    }

    /**
     * Check if D.U. is running first time ever.
     * @return true if this is first time run.
     */
    private boolean isFirstRunEver() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Reports a first run until true is stored under this key.
        return !sharedPreferences.getBoolean("LFT_SP_KEY_RUN_ONCE", false);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * Get theme id.
     * @return theme id
     */
    public int getThemeId() {
        String defaultTheme = "Light";
        // Lollipop and later default to Material; older versions default to Light.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            defaultTheme = "Material";
        }
        String theme = this.defaultSharedPreferences.getString("theme", defaultTheme);
        // Any stored value other than Light or Material selects the dark theme.
        return theme.equals("Light") ? R.style.DuTheme_Light : theme.equals("Material") ?
                R.style.DuTheme_Material : R.style.DuTheme_Dark;
    }

    /**
     * Get theme name.
     * @return theme name
     */
    public String getThemeName() {
        // With nothing stored this returns Light, whatever the API level.
        return this.defaultSharedPreferences.getString("theme", "Light");
    }

    /**
     * Initialize Google API credential.
     */
    public void initGoogleApis() {
        Logger logger = Logger.getLogger("com.google.api.client");
        // Silences the java.util.logging output of the Google API client library.
        logger.setLevel(Level.OFF); // Turn off Google API logging

        // Initialize credentials and service object.
        // Set google scope as data that needs to be shared (in this case google tasks data).
        this.credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton("https://www.googleapis.com/auth/tasks"));
        // The account comes from the sync_account setting and is null when none has been chosen.
        this.credential.setSelectedAccountName(PreferenceManager
                .getDefaultSharedPreferences(this)
                .getString("sync_account", null));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Checks the active language
        if (this.locale != null) {
            // Language has changed, so we must change the locale
            Configuration config = new Configuration();
            // Reapplies the chosen locale, since a configuration change would otherwise restore
            // the system language.
            config.locale = this.locale;
            Locale.setDefault(this.locale);
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "Initializing DuApplication");
        // Set first, so getContext() returns this instance during the initialisation below.
        DuApplication.context = this;

        // A first run seeds default data. Later runs check the default task list against the
        // installed version code.
        if (isFirstRunEver()) {
            Log.i(LOG_TAG, "First run ever, init default data");
            InitialData.createInitData(this);
        } else {
            try {
                PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
                int version = pInfo.versionCode;
                Log.d(LOG_TAG, "Initing Du version " + version);
                InitialData.checkDefaultTaskList(version, this);
            } catch (Exception e) {
                // ignore it
            }
        }
        LocationLibrary.showDebugOutput(false);

        // Intervals in milliseconds: 4*60*1000 = 240000 (4 minutes) and 180000 (3 minutes).
        LocationLibrary.initialiseLibrary(this, 4*60 * 1000,180000, false, "com.du.android");

        initGoogleApis();
        // getThemeId and getThemeName read this field, so they cannot be used before this
        // assignment.
        this.defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // check if service is to be started/enabled
        ContactsService.checkServiceState(this);

        // Checks the active language

        Configuration config = getBaseContext().getResources().getConfiguration();
        String lang = this.defaultSharedPreferences.getString("lang", "default");
        // The locale is overridden only when a language is chosen and differs from the current
        // one. systemLocale keeps the previous default.
        if (!("default".equals(lang)) && !config.locale.getLanguage().equals(lang))
        {
            systemLocale = Locale.getDefault();
            this.locale = new Locale(lang);
            Locale.setDefault(this.locale);
            config.locale = this.locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
    }
}
