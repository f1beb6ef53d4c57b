/*
 * Settings screen for the DashClock extension. After creation it loads the preference XML and
 * fills two lists, the day limit and the task list, with titles and stored values. It then binds
 * each list's summary to its current value. The values stored under "extension_limit" and
 * "extension_tasklist" are what DuExtension.onUpdateData reads.
 */
package com.du.android.core.dashclock;

import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.view.MenuItem;

import com.du.android.core.R;
import com.du.android.core.model.TaskList;
import com.du.android.core.storage.StorageFactory;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class ExtensionSettingsActivity extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setIcon(R.drawable.ic_launcher);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen is built in onPostCreate, after onCreate has configured the action bar.
        setupSimplePreferencesScreen();
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Returning false rejects every fragment name, so no fragment can be injected through the
        // launching intent. The screen is built only by setupSimplePreferencesScreen.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action-bar up arrow simply closes this activity instead of navigating to a parent.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * One shared listener turns a raw stored value into a readable summary. It always returns
     * true, so every change is saved.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 for a value not among the entries, such as "" or the
                // id of a deleted list. The summary is then cleared.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

            } else if (preference instanceof RingtonePreference) {
                // For ringtone preferences, look up the correct display value
                // using RingtoneManager.
                if (TextUtils.isEmpty(stringValue)) {
                    // Empty values correspond to 'silent' (no ringtone).

                } else {
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));

                    if (ringtone == null) {
                        // Clear the summary if there was a lookup error.
                        preference.setSummary(null);
                    } else {
                        // Set the summary to reflect the new ringtone display
                        // name.
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    private static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        // The listener is called once by hand so the summary shows the stored value before any
        // change. An unset key is read as "", which for these lists gives a null summary.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    private void setupSimplePreferencesScreen() {
        addPreferencesFromResource(R.xml.pref_extension);

        Resources res = getResources();

        // A LinkedHashMap keeps insertion order, so the list shows 0, 1, 2, 3, 5, 7, 14 in that
        // order. The keys are numeric strings that DuExtension parses as the day limit.
        Map<String, String> days = Maps.newLinkedHashMap();
        days.put("0", getString(R.string.all));
        days.put("1", res.getQuantityString(R.plurals.next_x_days, 1, 1));
        days.put("2", res.getQuantityString(R.plurals.next_x_days, 2, 2));
        days.put("3", res.getQuantityString(R.plurals.next_x_days, 3, 3));
        days.put("5", res.getQuantityString(R.plurals.next_x_days, 5, 5));
        days.put("7", res.getQuantityString(R.plurals.next_x_days, 7, 7));
        days.put("14", res.getQuantityString(R.plurals.next_x_days, 14, 14));

        ListPreference daysList = (ListPreference) findPreference("extension_limit");
        // Titles and values both come from iterating the same map, so index i of each array refers
        // to the same choice.
        String titles[] = Iterables.toArray(days.values(), String.class);
        String values[] = Iterables.toArray(days.keySet(), String.class);

        daysList.setEntries(titles);
        daysList.setEntryValues(values);

        List<TaskList> taskLists = StorageFactory.createStorage(this).getTaskLists();
        // OVERVIEW is put first, and its id is the default DuExtension uses when no list has been
        // chosen.
        taskLists.add(0, TaskList.OVERVIEW);

        ListPreference taskListPreference = (ListPreference) findPreference("extension_tasklist");
        // Names and ids are mapped from the same list in the same order, keeping each entry paired
        // with its stored value.
        String[] titlesTaskList = FluentIterable.from(taskLists).transform(new Function<TaskList, String>() {
            @Override
            public String apply(TaskList input) {
                return input.getName();
            }
        }).toArray(String.class);

        String[] valuesTaskList = FluentIterable.from(taskLists).transform(new Function<TaskList, String>() {
            @Override
            public String apply(TaskList input) {
                return input.getId();
            }
        }).toArray(String.class);

        taskListPreference.setEntries(titlesTaskList);
        taskListPreference.setEntryValues(valuesTaskList);

        // Binding runs after the entries are set, so the first summary lookup can find the stored
        // value's title.
        bindPreferenceSummaryToValue(daysList);
        bindPreferenceSummaryToValue(taskListPreference);
    }
}
