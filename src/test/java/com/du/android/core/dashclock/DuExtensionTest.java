package com.du.android.core.dashclock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.du.android.core.TaskListActivity;
import com.du.android.core.model.Task;
import com.du.android.core.model.TaskList;
import com.du.android.core.storage.StorageFactory;
import com.du.android.core.storage.TaskStorage;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.a_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Plays the DashClock host: binds the extension, asks for updates and reads what it published.
 */
@RunWith(RobolectricTestRunner.class)
public class DuExtensionTest {

    private static void choose(ListPreference preference, String value) {
        // What the preference's dialog does when the user picks an entry.
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            preference.setValue(value);
        }
    }

    @Test
    public void publishesTheChosenListsUpcomingTasksAndRepublishesOnChanges() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("birthday_reminder", false).commit();
        TaskStorage storage = StorageFactory.createStorage(app);
        TaskList work = TaskList.create("Work");
        storage.putTaskList(work);

        Intent bind = new Intent("com.google.android.apps.dashclock.Extension");
        DuExtension extension = (DuExtension) ((a_2.LocalBinder) Robolectric.buildService(DuExtension.class, bind)
                .create().get().onBind(bind)).getService();
        ExtensionData data = extension.getLastPublishedData();
        assertFalse(data.isVisible());
        assertEquals("0", data.getStatus());
        assertTrue(extension.isUpdateWhenScreenOn());

        Calendar nextWeek = Calendar.getInstance();
        nextWeek.add(Calendar.DAY_OF_MONTH, 7);
        List<Task> tasks = new ArrayList<>();
        for (String text : new String[]{"a: Call Bob\nabout the offer", "b: A very long task text that goes on and on",
                "c", "d", "e", "f"}) {
            tasks.add(new Task(text, new Date(System.currentTimeMillis() + tasks.size() * 1000), false, work));
        }
        tasks.add(new Task("g: next week", nextWeek.getTime(), false, work));
        tasks.add(new Task("h: elsewhere", new Date(), false, new TaskList(TaskList.DEFAULT_LIST_ID)));
        storage.putTasks(tasks);
        shadowOf(Looper.getMainLooper()).idle();
        data = extension.getLastPublishedData();
        assertTrue(data.isVisible());
        assertEquals("8", data.getStatus());
        assertEquals(TaskListActivity.class.getName(), data.getClickIntent().getComponent().getClassName());

        // The settings screen DashClock opens: the day windows and the lists, the overview first.
        ExtensionSettingsActivity settings = Robolectric.buildActivity(ExtensionSettingsActivity.class).setup().get();
        ListPreference days = (ListPreference) settings.findPreference("extension_limit");
        ListPreference lists = (ListPreference) settings.findPreference("extension_tasklist");
        assertArrayEquals(new String[]{"0", "1", "2", "3", "5", "7", "14"}, days.getEntryValues());
        assertArrayEquals(new String[]{TaskList.OVERVIEW.getId(), TaskList.DEFAULT_LIST_ID, work.getId()}, lists.getEntryValues());
        assertEquals(TaskList.OVERVIEW.getName(), lists.getEntries()[0]);
        choose(lists, work.getId());
        choose(days, "3");
        assertEquals("Work", lists.getSummary());

        extension.onUpdateData(0);
        data = extension.getLastPublishedData();
        System.out.println("DashClock: " + data.getStatus() + " / " + data.getExpandedTitle() + "\n" + data.getExpandedBody());
        assertEquals("6", data.getStatus());
        assertEquals("6 tasks", data.getExpandedTitle());
        assertEquals("\u2022 a: Call Bob\n\u2022 b: A very long task text that go...\n\u2022 c\n\u2022 d\n\u2022 e",
                data.getExpandedBody());
    }
}
