/*
 * Drives DuExtension the way the DashClock app would: it binds the service, hands a Host binder to
 * onInitialize, requests updates and reads back the ExtensionData that arrives in the Host's
 * queue. Before binding, a package signed with DashClockExtension's own certificate is registered
 * for the calling uid. The single test checks the empty state first. It then stores tasks, idles
 * the main looper and waits for a new publish. Last, it picks a list and a day window through
 * ExtensionSettingsActivity's preferences and asks for an update with the settings-changed reason.
 */
package com.du.android.core.dashclock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.du.android.core.TaskListActivity;
import com.du.android.core.model.Task;
import com.du.android.core.model.TaskList;
import com.du.android.core.storage.StorageFactory;
import com.du.android.core.storage.TaskStorage;
import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.internal.IExtension;
import com.google.android.apps.dashclock.api.internal.IExtensionHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the DashClock host: binds the extension, asks for updates and reads what it published.
 */
@RunWith(RobolectricTestRunner.class)
public class DuExtensionTest {

    /** The host's side of the binder: keeps what the extension publishes. */
    private static class Host extends IExtensionHost.Stub {
        final BlockingQueue<ExtensionData> published = new LinkedBlockingQueue<>();
        /**
         * Volatile because it is set from the thread that runs the extension's updates and read by
         * the test thread.
         */
        volatile boolean updateWhenScreenOn;

        @Override
        public void publishUpdate(ExtensionData data) {
            published.add(data);
        }

        @Override
        public void addWatchContentUris(String[] contentUris) {
        }

        @Override
        public void setUpdateWhenScreenOn(boolean updateWhenScreenOn) {
            this.updateWhenScreenOn = updateWhenScreenOn;
        }

        @Override
        public void removeAllWatchContentUris() {
        }

        /** Waits for a publish (updates run on the extension's own thread) and returns the newest data. */
        ExtensionData latest() throws InterruptedException {
            // Waits at most 10 seconds for the first publish and yields null if none comes; the
            // loop then skips to the newest one queued, so an earlier publish is not read as the
            // answer to the last request.
            ExtensionData data = published.poll(10, TimeUnit.SECONDS);
            for (ExtensionData newer; (newer = published.poll()) != null; ) {
                data = newer;
            }
            return data;
        }
    }

    private static void choose(ListPreference preference, String value) {
        // What the preference's dialog does when the user picks an entry.
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            // Only a value the listener accepts is stored, so a rejected choice keeps the old
            // value, and the listener runs before the value changes.
            preference.setValue(value);
        }
    }

    @Test
    public void publishesTheChosenListsUpcomingTasksAndRepublishesOnChanges() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Keeps contact birthdays out, so the counts below come only from stored tasks.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("birthday_reminder", false).commit();
        TaskStorage storage = StorageFactory.createStorage(app);
        TaskList work = TaskList.create("Work");
        storage.putTaskList(work);

        // The extension only takes calls from the DashClock app, known by its signing certificate.
        java.lang.reflect.Field certificate = DashClockExtension.class.getDeclaredField("DASHCLOCK_SIGNATURE");
        // The certificate is a private static field, read reflectively so that the registered
        // package carries exactly the signature the extension compares.
        certificate.setAccessible(true);
        PackageInfo dashClock = new PackageInfo();
        dashClock.packageName = "net.nurik.roman.dashclock";
        dashClock.signatures = new Signature[]{(Signature) certificate.get(null)};
        shadowOf(app.getPackageManager()).installPackage(dashClock);
        // The same uid goes to the package manager and to setCallingUid, so the binder caller
        // resolves to this package.
        shadowOf(app.getPackageManager()).setPackagesForUid(10123, dashClock.packageName);
        ShadowBinder.setCallingUid(10123);

        Intent bind = new Intent(DashClockExtension.ACTION_EXTENSION);
        // asInterface on the in-process binder returned by onBind gives the stub object itself, so
        // the calls below run directly, without real IPC.
        IExtension extension = IExtension.Stub.asInterface(Robolectric.buildService(DuExtension.class, bind)
                .create().get().onBind(bind));
        Host host = new Host();
        extension.onInitialize(host, false);
        extension.onUpdate(DashClockExtension.UPDATE_REASON_INITIAL);
        ExtensionData data = host.latest();
        // With no tasks stored, the extension publishes itself hidden with status 0 and has asked
        // to be updated when the screen turns on.
        assertFalse(data.visible());
        assertEquals("0", data.status());
        assertTrue(host.updateWhenScreenOn);

        Calendar nextWeek = Calendar.getInstance();
        nextWeek.add(Calendar.DAY_OF_MONTH, 7);
        List<Task> tasks = new ArrayList<>();
        for (String text : new String[]{"a: Call Bob\nabout the offer", "b: A very long task text that goes on and on",
                "c", "d", "e", "f"}) {
            // Tasks a to f are due 0 to 5 seconds from now, one second apart, so ordering them by
            // due date keeps this insertion order.
            tasks.add(new Task(text, new Date(System.currentTimeMillis() + tasks.size() * 1000), false, work));
        }
        tasks.add(new Task("g: next week", nextWeek.getTime(), false, work));
        tasks.add(new Task("h: elsewhere", new Date(), false, new TaskList(TaskList.DEFAULT_LIST_ID)));
        storage.putTasks(tasks);
        // Runs what the storage change posted to the main thread before latest() waits for the
        // resulting publish.
        shadowOf(Looper.getMainLooper()).idle();
        data = host.latest();
        assertTrue(data.visible());
        // With the default settings all eight tasks count, including g a week away and h in the
        // default list.
        assertEquals("8", data.status());
        assertEquals(TaskListActivity.class.getName(), data.clickIntent().getComponent().getClassName());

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

        extension.onUpdate(DashClockExtension.UPDATE_REASON_SETTINGS_CHANGED);
        data = host.latest();
        System.out.println("DashClock: " + data.status() + " / " + data.expandedTitle() + "\n" + data.expandedBody());
        // With Work and a 3-day window, a to f count while g (a week out) and h (another list) do
        // not, which gives 6. The expected body lists five of them, each after a bullet. It shows
        // a's text only up to its newline and cuts b after 32 characters, then appends '...'.
        assertEquals("6", data.status());
        assertEquals("6 tasks", data.expandedTitle());
        assertEquals("\u2022 a: Call Bob\n\u2022 b: A very long task text that go...\n\u2022 c\n\u2022 d\n\u2022 e",
                data.expandedBody());
    }
}
