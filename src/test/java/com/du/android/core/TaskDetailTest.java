/*
 * Drives the task detail screen under Robolectric against the real storage. Each test opens the
 * activity with a parcelled task or a share intent, edits it through views, dialogs and the menu,
 * then pauses the controller and reads back what storage holds. setUp makes AsyncTask work run
 * inline, and the helpers idle the main looper after each action, so saves and broadcasts finish
 * before any assertion. open adds a layout pass so the pager's current page hands its task over,
 * which pausing then saves.
 */
package com.du.android.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.*;

import com.du.android.core.broadcast.CommonBroadcasts;
import com.du.android.core.model.*;
import com.du.android.core.storage.*;
import com.du.android.core.util.Util;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskDetailTest {

    Context ctx;
    TaskStorage storage;
    TaskList inbox;

    @Before
    public void setUp() {
        // AsyncTask bodies run on the calling thread instead of a background executor, so storage
        // work the screen starts is finished once the looper has been idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ctx = RuntimeEnvironment.getApplication();
        storage = StorageFactory.createStorage(ctx);
        // Tests read results back through this storage; the inbox is the list with
        // TaskList.DEFAULT_LIST_ID, and new tasks start in it.
        inbox = storage.getTaskList(TaskList.DEFAULT_LIST_ID);
    }

    static void idle() {
        // Robolectric's paused looper leaves posted messages queued; this runs every message
        // already due, so listeners' follow-up work is done.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(android.view.View v) {
        // Idling after the click lets handlers that post work, such as dialog callbacks and
        // spinner selections, complete before the next step.
        v.performClick();
        idle();
    }

    /**
     * Starts the screen with the intent the app sends. The pager hands its page over for saving on a
     * layout pass after the page holds its task: a device measures a new window twice, Robolectric
     * once, so the test asks for the second pass.
     */
    static ActivityController<TaskDetailActivity> open(Context ctx, Intent intent) {
        intent.setClass(ctx, TaskDetailActivity.class);
        ActivityController<TaskDetailActivity> c = Robolectric.buildActivity(TaskDetailActivity.class, intent).setup();
        // setup() has already driven create through resume and one layout; this request plus the
        // idle below adds the second pass.
        c.get().findViewById(R.id.pager).requestLayout();
        idle();
        return c;
    }

    /** As TaskListActivity.createTask and onItemClick start it. */
    ActivityController<TaskDetailActivity> open(Task task) {
        return open(ctx, new Intent().putExtra("com.du.task.parcel", task));
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void newTaskIsTypedDatedListedAndSavedWhenGoingUp() {
        TaskList work = TaskList.create("Work");
        storage.putTaskList(work);
        // A Task built from only a list is the blank new task, for which the screen shows the
        // add-task title.
        ActivityController<TaskDetailActivity> c = open(new Task(inbox));
        Activity a = c.get();
        assertEquals(ctx.getString(R.string.addTask), a.getTitle());
        type(a, R.id.createTaskTextView, "Buy milk");
        type(a, R.id.taskNoteTextView, "2 litres");

        // The due date is tomorrow at midnight, so it equals the stored day with no time part; the
        // same Calendar is given 9:30 later for the reminder check.
        Calendar day = Util.todayMidnight();
        day.add(Calendar.DAY_OF_MONTH, 1);
        // The theme is stored before each picker button is clicked, so the button's handler sees
        // that value when it opens its dialog; the casts below need the platform picker classes.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("theme", "Material").commit();
        click(a.findViewById(R.id.taskDueBtn));
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog(); // the platform's
        // updateDate only moves the picker's fields; the positive button then delivers the chosen
        // date to the screen.
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        click(date.getButton(Dialog.BUTTON_POSITIVE));

        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("theme", "Light").commit();
        click(a.findViewById(R.id.taskReminderBtn));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 9:30 on the due day is the reminder the check at the end expects.
        time.updateTime(9, 30);
        click(time.getButton(Dialog.BUTTON_POSITIVE));

        ((Spinner) a.findViewById(R.id.listSelectSpinner)).setSelection(1);
        idle();
        shadowOf(a).clickMenuItem(android.R.id.home); // up to the main screen
        // Pausing is what saves the page, so the storage reads below come after it.
        c.pause();

        Task t = storage.getAllTasks().get(0);
        assertEquals("Buy milk", t.getText());
        assertEquals("2 litres", t.getNote());
        assertEquals(day.getTime(), t.getDue());
        day.set(Calendar.HOUR_OF_DAY, 9);
        day.set(Calendar.MINUTE, 30);
        // Both times are cut to whole seconds, so a sub-second difference in the stored reminder
        // does not fail the check.
        assertEquals(day.getTimeInMillis() / 1000, t.getReminder().getTime() / 1000);
        assertEquals(work, t.getTaskList());
    }

    @Test
    public void existingTaskMovesToANewListIsDoneAndGetsANextTask() {
        // A task with text, no due date, not done, in the inbox, stored first so the screen edits
        // an existing task.
        Task old = new Task("Old", null, false, inbox);
        storage.putTasks(old);
        ActivityController<TaskDetailActivity> c = open(old);
        TaskDetailActivity a = c.get();

        Spinner spinner = (Spinner) a.findViewById(R.id.listSelectSpinner);
        // Choosing the last entry opens the new-list dialog, whose positive button creates the
        // list and selects it.
        spinner.setSelection(spinner.getCount() - 1); // TaskList.CREATE_NEW
        idle();
        AlertDialog listDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) listDialog.findViewById(R.id.task_list_name_edit)).setText("Shop");
        click(listDialog.getButton(Dialog.BUTTON_POSITIVE));
        assertEquals("Shop", ((TaskList) spinner.getSelectedItem()).getName());
        CommonBroadcasts.sendRefreshTaskListLocal(ctx, a.findDetailFragment().getTask()); // a rebind, as Snooze sends
        idle();
        // The rebind must keep the new list selected rather than fall back to the task's old list.
        assertEquals("Shop", ((TaskList) spinner.getSelectedItem()).getName());

        // The task is marked done; the create menu item then adds a blank page, which becomes the
        // current one.
        click(a.findViewById(R.id.createTaskCheckBoxDone));
        shadowOf(a).clickMenuItem(R.id.createTaskBtn);
        idle();
        ((EditText) a.findDetailFragment().getView().findViewById(R.id.createTaskTextView)).setText("Next");
        c.pause();

        List<Task> saved = storage.getAllTasks();
        assertEquals(2, saved.size());
        // With exactly two tasks saved, indexOf(old) is 0 or 1, and 1 minus it picks the other
        // one; for example, old at index 1 gives the next task at index 0.
        Task savedOld = saved.get(saved.indexOf(old));
        Task savedNext = saved.get(1 - saved.indexOf(old));
        assertTrue(savedOld.isDone());
        assertEquals("Shop", storage.getTaskList(savedOld.getTaskList().getId()).getName());
        assertEquals("Next false", savedNext.getText() + " " + savedNext.isDone());
        // The next task lands in the same list as the task it follows, the new Shop list.
        assertEquals(savedOld.getTaskList(), savedNext.getTaskList());
    }

    /**
     * Reads the title field of whichever page the pager currently shows, since each page has its
     * own views.
     */
    static EditText title(TaskDetailActivity a) { // the current page's
        return (EditText) a.findDetailFragment().getView().findViewById(R.id.createTaskTextView);
    }

    @Test
    public void editIsKeptWhenSwipingTwoPagesAwayAndBackAndPastACreatedTaskAndIsSaved() {
        Task bob = new Task("Email Bob", null, false, inbox);
        storage.putTasks(bob, new Task("Fix bike", null, false, inbox), new Task("Go running", null, false, inbox));
        ActivityController<TaskDetailActivity> c = open(bob);
        type(c.get(), R.id.createTaskTextView, "Email Bob the photos"); // page 0, Email Bob's, comes first in the pager
        type(c.get(), R.id.taskNoteTextView, "from Sunday");
        ViewPager pager = c.get().findViewById(R.id.pager);
        // Jumping to page 2 moves page 0 beyond the pager's default offscreen limit of one page,
        // so on return its fields must come from what the screen kept.
        pager.setCurrentItem(2, false);
        pager.setCurrentItem(0, false);
        pager.requestLayout();
        idle();
        android.view.View page = c.get().findDetailFragment().getView();
        assertEquals("Email Bob the photos", ((EditText) page.findViewById(R.id.createTaskTextView)).getText().toString());
        assertEquals("from Sunday", ((EditText) page.findViewById(R.id.taskNoteTextView)).getText().toString());
        shadowOf(c.get()).clickMenuItem(R.id.createTaskBtn); // a blank page right after Email Bob's
        idle();
        title(c.get()).setText("Call Ann");
        String shown = "";
        // Each pass first lays out so the page shown can be handed over, then moves to page i; the
        // expected string shows the new page sitting at index 1.
        for (int i = 0; i < 4; i++) {
            pager.requestLayout(); // hands the page over for saving
            idle();
            pager.setCurrentItem(i, false);
            shown += title(c.get()).getText() + ", ";
        }
        assertEquals("Email Bob the photos, Call Ann, Fix bike, Go running, ", shown);
        c.pause();
        // Finds the stored copy by equality with the task that was opened.
        Task saved = storage.getAllTasks().get(storage.getAllTasks().indexOf(bob));
        assertEquals("Email Bob the photos from Sunday", saved.getText() + " " + saved.getNote());
        // Texts are sorted so the check does not depend on the order in which storage returns
        // tasks.
        assertEquals("[Call Ann, Email Bob the photos, Fix bike, Go running]",
                storage.getAllTasks().stream().map(Task::getText).sorted().collect(java.util.stream.Collectors.toList()).toString());
    }

    @Test
    public void deletedAndBlankTasksAreNotSavedAndSharedTextBecomesATask() {
        Task old = new Task("Old", null, false, inbox);
        storage.putTasks(old);
        ActivityController<TaskDetailActivity> c = open(old);
        shadowOf(c.get()).clickMenuItem(R.id.deleteTaskBtn);
        // The delete menu item finishes the screen at once.
        assertTrue(c.get().isFinishing());
        c.pause();
        // The pause after the delete stores nothing, and the old task is gone.
        assertTrue(storage.getAllTasks().isEmpty());

        // A blank new task opened and left untouched is not saved.
        open(new Task(inbox)).pause();
        assertTrue(storage.getAllTasks().isEmpty());

        // A plain-text share becomes a new task with the shared text, in the default list.
        c = open(ctx, new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Read this"));
        assertEquals(ctx.getString(R.string.addTask), c.get().getTitle());
        c.pause();
        assertEquals("Read this", storage.getAllTasks().get(0).getText());
        assertEquals(TaskList.DEFAULT_LIST_ID, storage.getAllTasks().get(0).getTaskList().getId());
    }
}
