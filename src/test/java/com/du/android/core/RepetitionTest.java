/*
 * Robolectric tests that drive the repetition dialog of the task detail screen for one stored
 * task. They then check, through the screen's done box and TaskManager.markAsDone, how the chosen
 * rule moves the due date and when it marks the task done. setUp stores the task, opens the detail
 * screen on it and taps the repetition button, so each test starts with that dialog showing. The
 * pickers and their OK buttons are reached as the newest dialog. Dates come from jan2030, so every
 * due date is a midnight and compares with equals.
 */
package com.du.android.core;

import static com.du.android.core.TaskDetailTest.click;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import com.du.android.core.model.*;
import com.du.android.core.storage.*;
import com.du.android.core.util.Util;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RepetitionTest {

    Context ctx;
    TaskStorage storage;
    ActivityController<TaskDetailActivity> screen;
    Button repetitionBtn;
    TaskManager manager;

    /**
     * Clearing the calendar first zeroes the time fields and milliseconds that getInstance fills
     * from the current moment, so two calls with the same day give equal Dates.
     */
    static Date jan2030(int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2030, Calendar.JANUARY, day);
        return c.getTime();
    }

    /** The repetition dialog of a stored task due Monday 7 January 2030. */
    @Before
    public void setUp() {
        // Async tasks run inline on the calling thread, so storage work the screen starts has
        // finished before the next statement.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ctx = RuntimeEnvironment.getApplication();
        storage = StorageFactory.createStorage(ctx);
        manager = new TaskManager(ctx);
        // The task is stored before the screen opens, and the same task is handed to the screen as
        // a parcel extra.
        Task task = new Task("Gym", jan2030(7), false, storage.getTaskList(TaskList.DEFAULT_LIST_ID));
        storage.putTasks(task);
        screen = TaskDetailTest.open(ctx, new Intent().putExtra("com.du.task.parcel", task));
        repetitionBtn = (Button) screen.get().findViewById(R.id.taskRepetitionBtn);
        // Every test begins with the repetition dialog open.
        click(repetitionBtn);
    }

    /**
     * Returns the most recently shown dialog, whether a picker or the repetition dialog, so
     * callers look it up right after opening the one they want.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Opens a number picker with the opener, sets it to n and confirms it; the picker must be the
     * newest dialog when its OK button is looked up.
     */
    static void pickNumber(View opener, int n) {
        click(opener);
        ((NumberPicker) dialog().findViewById(R.id.numberPicker1)).setValue(n);
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /**
     * The test relies on pausing the screen to save the edited task; storage holds only the task
     * from setUp, so index 0 is that task.
     */
    Task savedAfterLeaving() {
        screen.pause();
        return storage.getAllTasks().get(0);
    }

    @Test
    public void weeklyRuleIsShownAndDoneMovesTheTaskOnUntilTheCountIsUsedUp() {
        AlertDialog d = dialog();
        View days = d.findViewById(R.id.weekDaysTable);
        days.findViewWithTag("SU").performClick();
        // After the Sunday tap no weekday is selected, and the rule cannot be confirmed until one
        // is.
        assertFalse(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        days.findViewWithTag("MO").performClick();
        days.findViewWithTag("WE").performClick();
        // Sent to the background while the picker is open: the saved screen can go to the system.
        click(d.findViewById(R.id.RepEveryWeekBtn));
        // The state is saved while the week picker is open and written into a Parcel, which throws
        // if the bundle holds anything that cannot be parcelled; after the restart the picker is
        // found again as the newest dialog.
        Bundle state = new Bundle();
        screen.pause().saveInstanceState(state).stop();
        Parcel.obtain().writeBundle(state);
        screen.restart().start().resume();
        ((NumberPicker) dialog().findViewById(R.id.numberPicker1)).setValue(2);
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        pickNumber(d.findViewById(R.id.RepForTimesBtn), 3);
        click(d.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Weekly, for 3 times", repetitionBtn.getText().toString());

        // ticked on the detail screen: Monday 7 -> Wednesday 9, still to do
        click(screen.get().findViewById(R.id.createTaskCheckBoxDone));
        Task t = savedAfterLeaving();
        assertEquals(jan2030(9), t.getDue());
        assertFalse(t.isDone());
        // every other week: -> Monday 21, then the three times are used up
        manager.markAsDone(t);
        assertEquals(jan2030(21), t.getDue());
        assertFalse(t.isDone());
        // Third completion: days 7, 9 and 21 make up the three times, so the date stays on 21 and
        // the task is done.
        manager.markAsDone(t);
        assertEquals(jan2030(21), t.getDue());
        assertTrue(t.isDone());

        click(repetitionBtn); // the screen is closed, as on rotation, while the picker is open
        click(dialog().findViewById(R.id.RepEveryWeekBtn));
        screen.stop().destroy();
        // Runs what is still queued on the main looper after destroy; no assertion follows, so the
        // test fails only if closing the screen with the picker open throws.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void switchingFrequencyAndPickingAnUntilDate() {
        AlertDialog d = dialog();
        // Each tap switches the frequency; the loop ends on DAILY, so that is the rule confirmed
        // below.
        for (String freq : new String[] { "MONTHLY", "WEEKLY", "YEARLY", "DAILY" }) {
            d.findViewById(R.id.repetitionFreqContainer).findViewWithTag(freq).performClick();
        }
        // With a daily rule the weekday table is hidden.
        assertEquals(View.GONE, d.findViewById(R.id.weekDaysTable).getVisibility());
        click(d.findViewById(R.id.RepUntilBtn));
        // The until button opens a date picker, which is now the newest dialog.
        DatePickerDialog until = (DatePickerDialog) ShadowDialog.getLatestDialog();
        until.updateDate(2030, Calendar.JANUARY, 9);
        click(until.getButton(DatePickerDialog.BUTTON_POSITIVE));
        click(d.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Daily, until " + Util.formatDate(ctx, jan2030(9)), repetitionBtn.getText().toString());

        Task t = savedAfterLeaving(); // daily up to the 9th, the day included
        manager.markAsDone(t);
        manager.markAsDone(t);
        assertFalse(t.isDone());
        // Day 7 to 8 to 9: two completions leave the task open on the 9th, the last allowed day,
        // and this third one ends the rule with the date unchanged.
        manager.markAsDone(t);
        assertEquals(jan2030(9), t.getDue());
        assertTrue(t.isDone());
    }
}
