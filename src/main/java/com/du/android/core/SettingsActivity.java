/*
 * Shows the app's settings screen and turns preference changes into actions: account selection for
 * sync, contact-based birthday reminders, reminder rescheduling and a language switch that
 * restarts the process. The activity installs one SettingsFragment under the tag "settings"; the
 * fragment loads four preference XML files and then wires listeners in setup. Permission requests
 * started by the fragment come back to the activity's onRequestPermissionsResult, which finds the
 * fragment by that tag to finish the action. The account picker's result comes back to the
 * fragment's onActivityResult, which stores the account name and, when the account changes, resets
 * all sync state.
 */
package com.du.android.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.du.android.core.service.ContactsService;
import com.du.android.core.storage.StorageFactory;
import com.du.android.core.storage.TaskStorage;
import com.du.android.core.util.Util;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

/**
 * Activity that shows the app's pref menu. The preferences are loaded from resources and the
 * entry point for this activity is SettingsFragment.  When a preference is changed, the preference
 * change is propagated to its summary. Some preference changes trigger a change in
 * {@link TaskStorage} or a service such as {@link ContactsService}.
 *
 * Also, this activity takes care of requesting proper permissions for settings that are opted
 * into. This is a task of the Activity because a permission request is a task that affects
 * the whole app.
 */
public class SettingsActivity extends Activity
{
    /**
     * Log tag used when a change of sync account forces a reset of sync state.
     */
    private static final String LOG_TAG = "SettingsActivity";

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener()
    {
        // Always returns true, so the new value is always accepted and persisted; only the summary
        // text is changed.
        @Override
        public boolean onPreferenceChange(Preference preference, Object value)
        {
            // The value is turned into a string before the type checks, so each branch works on
            // stored string values.
            String stringValue = value.toString();
            if (preference instanceof ListPreference)
            {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // Returns -1 when the value is not among the entry values, for example a stale
                // stored value; the summary is then cleared to null.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

            } else if (preference instanceof RingtonePreference)
            {
                // For ringtone preferences, look up the correct display value
                // using RingtoneManager.
                if (TextUtils.isEmpty(stringValue))
                {
                    // Empty values correspond to 'silent' (no ringtone).
                    preference.setSummary(R.string.silent);

                } else
                {
                    // RingtoneManager returns null when the URI cannot be resolved; that case is
                    // handled just below.
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));

                    if (ringtone == null)
                    {
                        // Clear the summary if there was a lookup error.
                        preference.setSummary(null);
                    } else
                    {
                        // Set the summary to reflect the new ringtone display
                        // name.
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }

            } else
            {
                // Any other preference shows its raw value; for "about" this is the "v" +
                // versionName string that setup writes.
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    /**
     * Attaches the shared listener and calls it once with the stored value, so the summary is
     * right before any change. The value is read with getString and a default of "", so only
     * string-valued preferences fit here; an unset ringtone then shows as silent.
     */
    private static void bindPreferenceSummaryToValue(Preference preference)
    {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * Masks out the screen-size bits of the layout and compares them with the xlarge size
     * constant, so true only for xlarge screens.
     */
    private static boolean isXLargeTablet(Context context)
    {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Back navigates up to TaskListActivity, the same target as the home button, instead of just
     * finishing this activity.
     */
    @Override
    public void onBackPressed()
    {
        NavUtils.navigateUpTo(this, new Intent(this, TaskListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is applied before super.onCreate so the views created afterwards use it.
        Util.onActivityCreateSetTheme(this);
        super.onCreate(savedInstanceState);

        // The "settings" tag is how onRequestPermissionsResult finds this fragment again; both
        // must use the same tag.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment(), "settings").commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home item navigates up; every other item goes to the default handling and its result
        // is returned.
        boolean retVal = true;
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            NavUtils.navigateUpTo(this, new Intent(this, TaskListActivity.class));
        } else
        {
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Shows the up arrow whose clicks arrive as android.R.id.home in onOptionsItemSelected.
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Code 48 matches the READ_CONTACTS request made by the birthday_reminder listener. That
        // listener returned false, so the box is still unchecked; here it is checked directly with
        // setChecked, which stores the value without calling the change listener again. On denial
        // nothing is done and the box stays off.
        if (requestCode == 48 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            // The user granted READ_CONTACTS permission, which means the user
            // is enabling birthday reminders.
            // The value is updated here as it actually changes to 'on' only if the user allows
            // ContactsService to actually consult Contacts.
            SettingsFragment prefsFragment = (SettingsFragment) getFragmentManager().findFragmentByTag("settings");
            if (prefsFragment != null)
            {
                ContactsService.startService(this);
                CheckBoxPreference checkPref = ((CheckBoxPreference) prefsFragment.getPreferenceScreen().findPreference("birthday_reminder"));
                checkPref.setChecked(true);
            }
        }
        // Code 55 matches the GET_ACCOUNTS request in chooseAccount. On a grant chooseAccount runs
        // again and now passes its permission check; on denial the sync checkbox is turned off.
        if (requestCode == 55)
        {
            SettingsFragment prefsFragment = (SettingsFragment) getFragmentManager().findFragmentByTag("settings");
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                if (prefsFragment != null)
                {
                    prefsFragment.chooseAccount();
                }
            } else
            {
                if (prefsFragment != null)
                {
                    CheckBoxPreference syncEnableCheck = ((CheckBoxPreference) prefsFragment.getPreferenceScreen().findPreference("sync_enabled"));
                    syncEnableCheck.setChecked(false);
                }
            }
        }
    }

    /**
     * Holds all preferences on one screen and reacts to their changes; its lookups assume every
     * key it uses exists in the loaded XML.
     */
    public static class SettingsFragment extends PreferenceFragment
    {
        /**
         * Shared credential from DuApplication; syncEnabled reads its selected account name.
         */
        private GoogleAccountCredential credential;
        /**
         * Used to list active tasks for rescheduling and to clear sync ids when the account
         * changes.
         */
        private TaskStorage storage;
        private ReminderScheduler reminderScheduler;

        /**
         * Returns false only for user-recoverable errors, after showing the error dialog; success
         * and errors that are not user-recoverable both return true.
         */
        private boolean checkGooglePlayServicesAvailable()
        {
            int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
            if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode))
            {
                showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
                return false;
            }
            return true;
        }

        // Asks for the accounts permission first, then opens the account picker.
        private void chooseAccount()
        {
            // Without GET_ACCOUNTS the method only requests it with code 55 and returns; the
            // activity calls this method again once it is granted. With the permission, the picker
            // is started with request code 2, handled in onActivityResult.
            int hasAccountsPermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS);
            if (hasAccountsPermission != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.GET_ACCOUNTS},
                        55);
            } else
            {
                if (checkGooglePlayServicesAvailable())
                {
                    startActivityForResult(credential.newChooseAccountIntent(), 2);
                }
            }
        }

        /**
         * Opens the account picker only when no account is selected yet; called from
         * onActivityResult after Play services were installed.
         */
        private void haveGooglePlayServices(Long maxSyncInterval)
        {
            // Google Play services are available; pick an account if none is set yet.
            if (!syncEnabled())
                chooseAccount();
        }

        /**
         * Removes the preference with this key from the "pref_general" category; the key must
         * belong to that category.
         */
        private void removeGeneralPref(String key)
        {
            PreferenceCategory prefCategory = (PreferenceCategory) findPreference("pref_general");
            prefCategory.removePreference(findPreference(key));
        }

        private void setup()
        {
            // If the package lookup fails, the "about" value is left as it was and the stack trace
            // is printed.
            String versionName = "";
            try
            {
                versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // The version string is saved before "about" is bound below, so its summary shows
                // "v" followed by the version name.
                prefs.edit().putString("about", "v" + versionName).apply();
            } catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }

            // Without Play services only the summary changes to an alert; the checkbox stays
            // usable.
            if (!DuApplication.haveGooglePlayServices(getActivity()))
            {
                findPreference("sync_enabled").setSummary(R.string.settings_enable_sync_alert);
            }
            // A click on the account row opens the picker; returning true marks the click as
            // handled.
            findPreference(PREF_KEY_SYNC_ACCOUNT).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    chooseAccount();
                    return true;
                }
            });
            bindPreferenceSummaryToValue(findPreference(PREF_KEY_SYNC_ACCOUNT));
            findPreference("sync_enabled").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    // Only switching sync on while no account is selected opens the picker.
                    // Returning true checks the box at once; if the picker is cancelled,
                    // onActivityResult unchecks it again.
                    if ((Boolean) newValue && !syncEnabled())
                    {
                        chooseAccount();
                    }
                    return true;
                }
            });
            findPreference("birthday_reminder").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    // When READ_CONTACTS is missing, returning false keeps the box unchecked until
                    // the grant arrives with code 48 in the activity. Switching the box off stops
                    // ContactsService.
                    if ((Boolean) newValue)
                    {
                        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
                        {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS},
                                    48);
                            return false;
                        } else
                        {
                            ContactsService.startService(getActivity());
                        }
                    } else
                    {
                        ContactsService.stopService(getActivity());
                    }
                    return true;
                }
            });
            findPreference("notifications_nag").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    // Any change to this preference reschedules reminders for all active tasks;
                    // the new value itself is not read here.
                    reminderScheduler.schedule(true, storage.getActiveTasks(null, null));
                    return true;
                }
            });

            bindPreferenceSummaryToValue(findPreference("notifications_ringtone"));
            bindPreferenceSummaryToValue(findPreference("about"));
            bindPreferenceSummaryToValue(findPreference("theme"));
            bindPreferenceSummaryToValue(findPreference("snooze1"));
            bindPreferenceSummaryToValue(findPreference("snooze2"));

            // This is a special case.
            ListPreference langpref = (ListPreference) findPreference("lang");
            // The language preference is read with a default of "default" and is not bound to the
            // shared listener, since its own listener below restarts the app; its summary is set
            // just once here.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String value = sharedPref.getString("lang", "default");
            int index = langpref.findIndexOfValue(value);
            langpref.setSummary(
                    index >= 0
                            ? langpref.getEntries()[index]
                            : null);

            langpref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue)
                {
                    // Restart the app shortly after so the new language takes effect.
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            Intent mStartActivity = new Intent(getActivity(), SettingsActivity.class);
                            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            int mPendingIntentId = 112323;
                            PendingIntent mPendingIntent = PendingIntent.getActivity(getActivity(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                            AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                            System.exit(0);
                        }
                    }, 100);
                    return true;
                }
            });
            // Exactly one of the two checks holds: the free version loses both snooze settings,
            // the paid version loses the upgrade entry.
            if (!DuApplication.isPaid(getActivity()))
            {
                removeGeneralPref("snooze1");
                removeGeneralPref("snooze2");

            }
            if (DuApplication.isPaid(getActivity()))
            {
                removeGeneralPref("upgrade");
            }
        }

        private boolean syncEnabled()
        {
            // Sync counts as enabled whenever the credential holds an account name, whatever the
            // checkbox shows.
            return credential.getSelectedAccountName() != null;
        }

        /**
         * Key shared by the click listener, the summary binding and the stored account name from
         * the picker result.
         */
        final static String PREF_KEY_SYNC_ACCOUNT = "sync_account";

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            super.onActivityResult(requestCode, resultCode, data);

            switch (requestCode)
            {
                case 2:
                    // Code 2 is the picker started in chooseAccount; "authAccount" is the
                    // account-name extra of Android's account picker.
                    if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null)
                    {
                        String accountName = data.getExtras().getString("authAccount");
                        if (accountName != null)
                        {
                            // This local credential shadows the field of the same name for the
                            // rest of this branch.
                            GoogleAccountCredential credential = DuApplication.getCredential(getActivity());
                            // User had already selected an account, and now he selected a new one.
                            if (credential.getSelectedAccountName() != null && !accountName.equalsIgnoreCase(credential.getSelectedAccountName()))
                            {
                                // Reset state
                                Log.w(LOG_TAG, "Resetting all sync state as account changes...");
                                DuApplication.getDuPreferences(getActivity()).edit().putLong("lastSyncTime", 0).apply();
                                storage.resetAllSyncIds();
                            }

                            credential.setSelectedAccountName(accountName);
                            Preference syncAccountPref = getPreferenceScreen().findPreference(PREF_KEY_SYNC_ACCOUNT);
                            // commit writes at once, so the read right after sees the new name;
                            // the listener is then called by hand because writing through the
                            // editor does not fire it.
                            syncAccountPref.getEditor().putString(PREF_KEY_SYNC_ACCOUNT, accountName).commit();
                            SettingsActivity.sBindPreferenceSummaryToValueListener.onPreferenceChange(syncAccountPref, PreferenceManager
                                    .getDefaultSharedPreferences(syncAccountPref.getContext())
                                    .getString(syncAccountPref.getKey(), ""));
                        }
                    } else
                    {
                        // No account was picked; uncheck sync if none is set.
                        if (!syncEnabled())
                        {
                            ((CheckBoxPreference) getPreferenceScreen().findPreference("sync_enabled")).setChecked(false);
                        }
                    }
                    break;

                case 0:
                    // Code 0 is the request code passed to the Play services error dialog, so
                    // RESULT_OK means the user resolved the problem there.
                    if (resultCode == Activity.RESULT_OK)
                    {
                        // Google Play services was just installed. Retry.
                        haveGooglePlayServices(null);
                    } else
                    {
                        Toast.makeText(getActivity(), R.string.google_play_services_fail,
                                Toast.LENGTH_LONG).show();

                        // Disable it
                        ((CheckBoxPreference) getPreferenceScreen().findPreference("sync_enabled")).setChecked(false);
                    }
                    break;

                case 1:
                    // Any result other than RESULT_OK restarts account selection.
                    if (resultCode != Activity.RESULT_OK)
                    {
                        chooseAccount();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // Initialize credentials and service object.
            credential = DuApplication.getCredential(getActivity());
            // The storage and scheduler are created before setup, so they exist before any
            // listener that uses them can run.
            storage = StorageFactory.createStorage(getActivity());

            reminderScheduler = new ReminderScheduler(getActivity());

            // Together these four resources must define every key looked up in setup;
            // findPreference returns null for a missing key.
            addPreferencesFromResource(R.xml.pref_general);
            addPreferencesFromResource(R.xml.pref_notification);
            addPreferencesFromResource(R.xml.pref_google_sync);
            addPreferencesFromResource(R.xml.pref_other);
            setup();
        }

        void showGooglePlayServicesAvailabilityErrorDialog(
                final int connectionStatusCode)
        {
            // The dialog is built and shown on the UI thread; its dismissal unchecks the sync
            // checkbox however the user closed it, and a successful fix arrives separately as
            // request code 0.
            getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode,
                            getActivity(), 0);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {

                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            ((CheckBoxPreference) getPreferenceScreen().findPreference("sync_enabled")).setChecked(false);
                        }
                    });
                    dialog.show();
                }
            });
        }
    }
}
