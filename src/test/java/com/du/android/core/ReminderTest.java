/*
 * Drives a task reminder from setting it to acting on its notification. The detail screen or
 * TaskManager schedules an alarm, the test hands the alarm's saved intent to ReminderReceiver, and
 * notification actions go to TaskActionsReceiver. Each check reads the scheduled alarms, the
 * posted notification and the task saved in storage. AsyncTasks run inline, so saves finish before
 * the next step.
 */
package com.du.android.core;

import static com.du.android.core.TaskDetailTest.click;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.du.android.core.broadcast.*;
import com.du.android.core.model.*;
import com.du.android.core.storage.*;
import com.du.android.core.util.Util;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    Context ctx;
    TaskStorage storage;
    AlarmManager alarms;
    NotificationManager notifications;
    Task task;

    /** A stored task due tomorrow. */
    @Before
    public void setUp() {
        // Runs every AsyncTask at once on the calling thread, so background work the app starts is
        // finished when the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ctx = RuntimeEnvironment.getApplication();
        storage = StorageFactory.createStorage(ctx);
        alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Due tomorrow at midnight, so a reminder's time of day is an offset from the due time.
        task = new Task("Call mum", Util.addDays(Util.todayMidnight().getTime(), 1), false, storage.getTaskList(TaskList.DEFAULT_LIST_ID));
        storage.putTasks(task);
    }

    /**
     * Fails unless exactly one alarm is scheduled, so each call also checks that no stale alarm
     * remains.
     */
    ScheduledAlarm alarm() {
        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        return scheduled.get(0);
    }

    /** The alarm goes off: its intent reaches ReminderReceiver. */
    Notification fireAlarm() {
        new ReminderReceiver().onReceive(ctx, shadowOf(alarm().operation).getSavedIntent());
        // The notification is looked up with the task's hashCode as its id.
        return shadowOf(notifications).getNotification(task.hashCode());
    }

    void send(PendingIntent action) {
        new TaskActionsReceiver().onReceive(ctx, shadowOf(action).getSavedIntent());
        TaskDetailTest.idle();
    }

    Task saved() {
        // The first task in storage; setUp stores only one.
        return storage.getAllTasks().get(0);
    }

    @Test
    public void reminderSetOnTheScreenNotifiesSnoozesAndIsDoneFromTheOpenedTask() {
        // Snooze times are hours:minutes; "0:30" and "2:00" become the "30 min" and "2 h" actions.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("snooze1", "0:30").putString("snooze2", "2:00").commit();
        ActivityController<TaskDetailActivity> screen = TaskDetailTest.open(ctx, new Intent().putExtra("com.du.task.parcel", task));
        click(screen.get().findViewById(R.id.taskReminderBtn));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 0);
        click(time.getButton(Dialog.BUTTON_POSITIVE));
        screen.pause();
        // tomorrow 9:00, again every 10 minutes (nagging is on by default)
        assertEquals(task.getDue().getTime() / 1000 + 9 * 3600, alarm().getTriggerAtMs() / 1000);
        assertEquals(10 * 60 * 1000, alarm().getIntervalMs());

        Notification n = fireAlarm();
        assertEquals("Call mum", shadowOf(n).getContentTitle());
        assertNull(n.getChannelId()); // no app channel (targetSdk 25): the platform plays the notification's own fields
        assertArrayEquals(new long[] {0, 500, 500, 800}, n.vibrate); // Vibrate is on by default
        StringBuilder titles = new StringBuilder();
        for (Notification.Action action : n.actions) titles.append(action.title).append(';');
        assertEquals("Done;30 min;2 h;", titles.toString());

        long now = System.currentTimeMillis() / 1000;
        // actions[1] is the first snooze, 30 min.
        send(n.actions[1].actionIntent);
        assertEquals("Task postponed for 30 min", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(notifications).size());
        long snoozed = saved().getReminder().getTime() / 1000; // the storage keeps whole seconds
        // Up to one second is allowed between the test's now and the saved reminder.
        assertTrue(snoozed - now >= 30 * 60 && snoozed - now <= 30 * 60 + 1);
        assertEquals(snoozed, alarm().getTriggerAtMs() / 1000);

        // opening the notification shows the task with its actions
        screen = TaskDetailTest.open(ctx, shadowOf(fireAlarm().contentIntent).getSavedIntent());
        // The second fire comes from the alarm rescheduled at the snoozed time; opening its
        // content intent clears the notification.
        assertEquals(0, shadowOf(notifications).size());
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's snooze button is labelled from the snooze1 value.
        assertEquals("Postpone for 30 min", ((Button) actions.findViewById(R.id.task_action_btn_snooze15)).getText().toString());
        click(actions.findViewById(R.id.task_action_btn_done));
        assertTrue(screen.get().isFinishing());
        screen.pause();
        assertTrue(saved().isDone());
        // Done on the open task finishes the screen, saves the task as done and leaves no alarm.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void oneShotWithoutNaggingDismissCancelsAndDoneReachesTheOpenTask() {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("notifications_nag", false).putBoolean("notifications_enabled", false).commit();
        task.setReminder(task.getDue());
        task.setRepRule("RRULE:FREQ=DAILY");
        task.setRepStart(task.getDue());
        new TaskManager(ctx).saveTasks(task);
        // With nagging off the alarm does not repeat: its interval is 0.
        assertEquals(0, alarm().getIntervalMs());

        Notification n = fireAlarm();
        assertNull(n.sound); // Sound is off
        // Dismissing the notification fires its delete intent, which also removes the alarm.
        send(n.deleteIntent);
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        // Done on the notification while the task is open: the screen takes the moved task
        new TaskManager(ctx).saveTasks(task);
        ActivityController<TaskDetailActivity> screen = TaskDetailTest.open(ctx, new Intent().putExtra("com.du.task.parcel", task));
        Date next = Util.addDays(task.getDue(), 1);
        send(fireAlarm().actions[0].actionIntent);
        assertEquals("Task marked as done", ShadowToast.getTextOfLatestToast());
        screen.pause();
        // The daily rule moves the due date one day and leaves the task open; the open screen's
        // pause must not write its older copy back.
        assertEquals(next, saved().getDue());
        assertFalse(saved().isDone());
    }
}
