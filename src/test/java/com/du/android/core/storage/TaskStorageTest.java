/*
 * Checks TaskStorage on a fresh Robolectric application. Each test starts with birthday reminders
 * off and a green list named Work already stored. Tasks come from task(), which ties them to Work
 * by id alone, so any name or color seen on a loaded task has to come from storage. The tests
 * cover what a second storage from StorageFactory reads back, the split between active and
 * completed tasks, the day window and count limit of getUpcomingTasks, and the round trip of
 * address, reminder, repetition and sync ids.
 */
package com.du.android.core.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Address;
import android.preference.PreferenceManager;

import com.du.android.core.model.Task;
import com.du.android.core.model.TaskList;
import com.du.android.core.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TaskStorageTest {

    private Context context;
    private TaskStorage storage;
    private TaskList work;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // No contacts in the overview: only stored tasks count below.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("birthday_reminder", false).commit();
        storage = StorageFactory.createStorage(context);
        work = TaskList.create("Work");
        work.setColor(0xff00ff00);
        storage.putTaskList(work);
    }

    /**
     * Gives noon on the day that lies the given number of days from today's midnight, e.g.
     * inDays(-2) is noon two days ago, so each date sits well inside its day.
     */
    private static Date inDays(int days) {
        Calendar calendar = Util.todayMidnight();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        calendar.add(Calendar.HOUR_OF_DAY, 12);
        return calendar.getTime();
    }

    private Task task(String text, Date due, boolean done) {
        return new Task(text, due, done, new TaskList(work.getId()));
    }

    @Test
    public void listsAndTasksSurviveANewStorageInStableOrder() {
        TaskList home = TaskList.create("Home");
        storage.putTaskList(home);
        work.setName("Office");
        // Storing Work again under its new name updates it rather than adding a list, since the
        // reopened storage still has only three lists.
        storage.putTaskList(work);
        Task task = task("Write report", null, false);
        storage.putTasks(task);

        // After this call the default list is stored too, and it comes first in the order checked
        // next.
        InitialData.checkDefaultTaskList(1, context);

        TaskStorage reopened = StorageFactory.createStorage(context);
        // Work comes before Home by creation order, not by name: Home would sort before Office.
        assertEquals(Arrays.asList(new TaskList(TaskList.DEFAULT_LIST_ID), work, home), reopened.getTaskLists());
        Task loaded = reopened.getAllTasks().get(0);
        assertEquals(task, loaded);
        assertEquals("Office", loaded.getTaskList().getName());
        // The task's color is its list's color, found through the list id.
        assertEquals(0xff00ff00, loaded.getColor());
        assertTrue(loaded.getModifiedDate() > 0);
        assertTrue(reopened.getTaskList(work.getId()).getModifiedDate() > 0);
    }

    @Test
    public void separatesActiveAndCompletedTasks() {
        Task open = task("Open", null, false);
        Task done = task("Done", null, true);
        storage.putTasks(Arrays.asList(open, done));

        // Null arguments give the open task and leave out the completed one.
        assertEquals(Arrays.asList(open), storage.getActiveTasks(null, null));
        assertEquals(Arrays.asList(done), storage.getCompletedTasks());
        // The map is keyed by list, and the stored Work list finds the task's entry.
        assertEquals(Arrays.asList(open), new ArrayList<Task>(storage.getActiveTasksAsMap().get(work)));

        storage.deleteTasks(open);
        assertTrue(storage.getActiveTasks(null, null).isEmpty());
    }

    @Test
    public void upcomingTasksKeepToTheWindowAndLimit() {
        Task overdue = task("Overdue", inDays(-2), false);
        Task today = task("Today", inDays(0), false);
        Task later = task("Later", inDays(5), false);
        Task undated = task("Undated", null, false);
        storage.putTasks(Arrays.asList(undated, later, today, overdue, task("Done", inDays(0), true)));

        // Overview with a 2-day window: overdue and today are in, while later (5 days) and undated
        // are out. The done task is not returned. The earliest due date comes first.
        assertEquals(Arrays.asList(overdue, today), storage.getUpcomingTasks(TaskList.OVERVIEW.getId(), 2, 50));
        // A 0 window imposes no day limit here: all four open tasks of Work come back, dated ones
        // by due date and the undated one last.
        assertEquals(Arrays.asList(overdue, today, later, undated), storage.getUpcomingTasks(work.getId(), 0, 50));
        // The third argument caps the count: with 3, undated drops off the end.
        assertEquals(Arrays.asList(overdue, today, later), storage.getUpcomingTasks(TaskList.OVERVIEW.getId(), 0, 3));
        // No task is in the default list, so the result is empty.
        assertTrue(storage.getUpcomingTasks(TaskList.DEFAULT_LIST_ID, 0, 50).isEmpty());
    }

    @Test
    public void roundTripsAddressReminderAndRepetition() {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Main Street");
        address.setLatitude(48.2);
        address.setLongitude(16.37);
        Task task = task("Buy milk", inDays(1), false);
        task.setAddress(address);
        task.setReminder(inDays(1));
        task.setRepRule("FREQ=WEEKLY;BYDAY=MO");
        task.setRepStart(inDays(1));
        task.setGoogleTaskId("g1");
        storage.putTasks(task);
        work.setGoogleId("l1");
        storage.putTaskList(work);

        Task loaded = storage.getActiveLocationTasks(null).get(0);
        assertEquals("1 Main Street", loaded.getAddress().getAddressLine(0));
        assertEquals(16.37, loaded.getAddress().getLongitude(), 1e-9);
        assertEquals(task.getReminder(), loaded.getReminder());
        assertEquals(task.getRepRule(), loaded.getRepRule());
        assertEquals(task.getRepStart(), loaded.getRepStart());
        // The location history comes from the stored task's address.
        assertEquals("1 Main Street", storage.getHistoryLocations().get(0).getAddressLine(0));

        // Clears the Google ids of both tasks and lists that were set just above.
        storage.resetAllSyncIds();
        assertNull(storage.getAllTasks().get(0).getGoogleTaskId());
        assertNull(storage.getTaskList(work.getId()).getGoogleId());
    }
}
