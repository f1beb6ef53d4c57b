/*
 * Robolectric tests of the settings screen. open reaches it as a user would, through the main
 * screen's settings menu item, and keeps the SettingsActivity and its PreferenceFragment found by
 * the tag "settings". Rows are tapped through the fragment's ListView and list entries through the
 * dialog they open. Permission requests, the ringtone picker and the account chooser are answered
 * through the activity's shadow. Each test then checks the stored preference, a row's summary, or
 * an effect elsewhere: the next notification, scheduled alarms, started services or activities,
 * and the task storage. Most helpers idle the main looper after acting, so work the screen posts
 * has run before the asserts.
 */
package com.du.android.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.du.android.core.model.Task;
import com.du.android.core.service.ContactsService;
import com.du.android.core.storage.StorageFactory;
import com.du.android.core.storage.TaskStorage;
import com.du.android.core.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.Date;
import java.util.Locale;

/** The settings screen, opened from the main screen's menu and used through its rows and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Ringtone addresses used by the screen's default and by the picker result; open registers
     * both with ShadowMediaPlayer.
     */
    private static final Uri DEFAULT_SOUND = Uri.parse("content://settings/system/notification_sound");
    private static final Uri PICKED_SOUND = Uri.parse("content://media/internal/audio/media/7");

    /**
     * One application object, shared by the screen, the preferences and the shadows that grant
     * permissions and record started services.
     */
    private final DuApplication app = (DuApplication) RuntimeEnvironment.getApplication();
    private ActivityController<TaskListActivity> main;
    private SettingsActivity activity;
    private PreferenceFragment fragment;

    @Before
    public void open() {
        // The host has no sounds: the ringtones the screen looks up are made known to its media player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, DEFAULT_SOUND), new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, PICKED_SOUND), new ShadowMediaPlayer.MediaInfo(500, 0));
        // setup takes the main screen through create, start and resume before its menu is used.
        main = Robolectric.buildActivity(TaskListActivity.class).setup();
        shadowOf(main.get()).clickMenuItem(R.id.menu_settings);
        // The settings screen is built from the very intent the menu click started, so it gets the
        // same extras as in the app.
        activity = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        // The main screen is paused and stopped as it is once settings cover it; tests that go
        // back restart it.
        main.pause().stop();
        // Posted work runs before the fragment is looked up by its tag.
        idle();
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("settings");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null for a key the screen does not have, which the free-build test relies on.
     */
    private Preference pref(String key) {
        return fragment.findPreference(key);
    }

    /** Taps the preference's row. */
    private void click(String key) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        // Every position is checked, and the row whose adapter item is that same Preference object
        // is clicked; a key with no row does nothing.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == pref(key)) {
                list.performItemClick(null, i, i);
            }
        }
        idle();
    }

    /** Taps a list preference's row, then the entry at index in its dialog. */
    private void choose(String key, int index) {
        click(key);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        idle();
    }

    /**
     * Null when the key was never written.
     */
    private String stored(String key) {
        return PreferenceManager.getDefaultSharedPreferences(app).getString(key, null);
    }

    /**
     * Checks that the last permission request carried this request code, sets the shadow's grant
     * so later permission checks agree with the answer, then delivers the answer to the activity.
     */
    private void answerPermission(int requestCode, String permission, boolean grant) {
        assertEquals(requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
        if (grant) {
            shadowOf(app).grantPermissions(permission);
        } else {
            shadowOf(app).denyPermissions(permission);
        }
        activity.onRequestPermissionsResult(requestCode, new String[]{permission},
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle();
    }

    /** Answers the account chooser the screen opened; null = backed out without an account. */
    private void chooseAccount(String account) {
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // authAccount is the extra in which an account chooser returns the chosen name; a
        // cancelled chooser returns no data.
        Intent result = account == null ? null : new Intent().putExtra("authAccount", account);
        // receiveResult routes the result back to the component that started the chooser.
        shadowOf(activity).receiveResult(chooser, account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        idle();
    }

    @Test
    public void opensWithEachPreferenceShowingItsValue() {
        assertEquals("Material", pref("theme").getSummary());
        assertEquals("System default", pref("lang").getSummary());
        assertEquals(RingtoneManager.getRingtone(app, DEFAULT_SOUND).getTitle(app), pref("notifications_ringtone").getSummary());
        // No account has been chosen yet, so the account row's summary is empty.
        assertEquals("", pref("sync_account").getSummary());
        assertEquals("v1.0", pref("about").getSummary());
    }

    @Test
    public void freeBuildHasNoSnoozeLengthsButTheUpgrade() {
        // In this build the snooze length rows are absent, and the totals stay at 15 and 60
        // minutes.
        assertNull(pref("snooze1"));
        assertNull(pref("snooze2"));
        assertArrayEquals(new int[]{15, 60}, Util.getTotalSnoozeMinutes(app));
        click("upgrade");
        // The upgrade row opens the store page of the paid package.
        assertEquals(Uri.parse("market://details?id=com.du.android.more"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void chosenThemeStylesTheMainScreenReturnedTo() {
        // Entry 1 of the theme list is the dark theme.
        choose("theme", 1);
        assertEquals("Dark", pref("theme").getSummary());
        activity.onBackPressed();
        // Back starts the main screen again; handing that intent to the stopped main screen makes
        // it finish and start a fresh TaskListActivity, built here from that started intent, which
        // must carry the dark style.
        main.newIntent(shadowOf(activity).getNextStartedActivity()).restart().start().resume();
        assertTrue(main.get().isFinishing());
        TaskListActivity shown = Robolectric.buildActivity(TaskListActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        assertEquals(R.style.DuTheme_Dark, (int) shadowOf(shown).callGetThemeResId());
    }

    @Test
    @Config(qualifiers = "de")
    public void chosenLanguageRestartsAndAppliesOnTheNextStart() {
        // Locale.setDefault is process-wide, so the default is restored in finally and does not
        // leak into later tests; the de qualifier makes picking English a real change.
        Locale before = Locale.getDefault();
        try {
            // Entry 1 of the language list is English, stored as its code.
            choose("lang", 1);
            assertEquals("en", stored("lang"));
            // The restart (alarm, then exit) waits 100 ms on the main thread; it is not run here.
            assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
            // Calling onCreate again plays the next start, which must apply the stored language to
            // the default locale and to the resources.
            app.onCreate();
            assertEquals("en", Locale.getDefault().getLanguage());
            assertEquals("en", app.getResources().getConfiguration().locale.getLanguage());
            // A fresh settings screen reads the stored value back into the language row's summary.
            activity = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
            fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("settings");
            assertEquals("English", pref("lang").getSummary());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void soundRingtoneAndVibrateGoIntoTheNextNotification() {
        // The vibrate row is tapped first; the notification sent below must carry no vibration
        // pattern.
        click("notifications_vibrate");
        click("notifications_ringtone");
        // The ringtone row starts the system ringtone picker for a result, answered here with the
        // second sound.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, PICKED_SOUND));
        assertEquals(RingtoneManager.getRingtone(app, PICKED_SOUND).getTitle(app), pref("notifications_ringtone").getSummary());

        Task task = new Task("Call mum", null, false, null);
        // The notification is posted under the task's hash code, which is how it is found again.
        Notificator.sendNotification(app, task, false);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(task.hashCode());
        assertEquals(PICKED_SOUND, notification.sound);
        assertNull(notification.vibrate);

        // After toggling notifications_enabled, the next notification is still posted, but without
        // a sound.
        click("notifications_enabled");
        Notificator.sendNotification(app, task, false);
        assertNull(shadowOf(nm).getNotification(task.hashCode()).sound);
    }

    @Test
    public void naggingChangeReschedulesTheActiveTasks() {
        // Background tasks queue in this executor until runAll, so each tap is followed by running
        // its rescheduling work and then idling the main thread.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // Rounds the current time down to a whole minute and adds 60 minutes: 12:34:56.789 becomes
        // 13:34:00.000, an exact value that reminderAlarm matches against trigger times.
        Date inAnHour = new Date((System.currentTimeMillis() / 60000 + 60) * 60000);
        Task task = new Task("Water plants", inAnHour, false, null);
        task.setReminder(inAnHour);
        StorageFactory.createStorage(app).putTasks(task);

        click("notifications_nag");
        executor.runAll();
        idle();
        // After the first tap the reminder alarm does not repeat; after the second it repeats
        // every 10 minutes, 600000 ms.
        assertEquals(0, reminderAlarm(task).getIntervalMs());
        click("notifications_nag");
        executor.runAll();
        idle();
        assertEquals(10 * 60 * 1000, reminderAlarm(task).getIntervalMs());
    }

    private ShadowAlarmManager.ScheduledAlarm reminderAlarm(Task task) {
        // Returns the first scheduled alarm that fires exactly at the reminder time, or fails the
        // test.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() == task.getReminder().getTime()) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm for " + task);
    }

    @Test
    public void birthdayRemindersAskForContactsAndStartOrStopTheService() {
        CheckBoxPreference birthdays = (CheckBoxPreference) pref("birthday_reminder");
        // The outcome of this first tap is not checked; started services are cleared so that only
        // the taps below count.
        click("birthday_reminder");

        shadowOf(app).clearStartedServices();
        click("birthday_reminder");
        // The tap requests contacts access with request code 48; denying it leaves the box
        // unchecked and starts no service.
        answerPermission(48, Manifest.permission.READ_CONTACTS, false);
        assertFalse(birthdays.isChecked());
        assertNull(shadowOf(app).getNextStartedService());

        click("birthday_reminder");
        // Granting checks the box, stores true and starts ContactsService.
        answerPermission(48, Manifest.permission.READ_CONTACTS, true);
        assertTrue(birthdays.isChecked());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("birthday_reminder", false));
        assertEquals(ContactsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void syncStoresTheChosenAccountAndResetsOnAnother() {
        // Switching sync on requests account access with code 55; once it is granted, the account
        // chooser opens.
        click("sync_enabled");
        answerPermission(55, Manifest.permission.GET_ACCOUNTS, true);
        chooseAccount("ann@example.com");
        assertTrue(((CheckBoxPreference) pref("sync_enabled")).isChecked());
        assertEquals("ann@example.com", pref("sync_account").getSummary());
        assertEquals("ann@example.com", stored("sync_account"));
        // The chosen account is stored, shown in the row and also set on the application's
        // credential.
        assertEquals("ann@example.com", DuApplication.getCredential(app).getSelectedAccountName());

        TaskStorage storage = StorageFactory.createStorage(app);
        Task synced = new Task("Synced", null, false, null);
        synced.setGoogleTaskId("g1");
        storage.putTasks(synced);
        // A task linked to a remote id and a saved sync time stand for an earlier sync with the
        // first account.
        DuApplication.getDuPreferences(app).edit().putLong("lastSyncTime", 1234).apply();
        click("sync_account");
        chooseAccount("bob@example.com");
        // Picking another account zeroes the saved sync time and clears the remote ids of stored
        // tasks.
        assertEquals("bob@example.com", pref("sync_account").getSummary());
        assertEquals(0, DuApplication.getDuPreferences(app).getLong("lastSyncTime", -1));
        assertNull(storage.getAllTasks().get(0).getGoogleTaskId());
    }

    @Test
    public void syncWithoutAChosenAccountTurnsOffAgain() {
        // Granted beforehand, so no permission answer is needed before the chooser.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        click("sync_enabled");
        // Backing out of the chooser without an account turns sync off again, both in the row and
        // in the setting the app reads.
        chooseAccount(null);
        assertFalse(((CheckBoxPreference) pref("sync_enabled")).isChecked());
        assertFalse(DuApplication.isSyncEnabledInSettings(app));
    }

    @Test
    public void backAndUpReturnToTheMainScreen() {
        // Back starts the main screen and finishes settings; the Up item in the action bar starts
        // it too.
        activity.onBackPressed();
        assertEquals(TaskListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(TaskListActivity.class.getName(), up.getComponent().getClassName());
    }
}
