/*
 * Checks the calendar list end to end against fake "calendars" and "instances" rows. It covers
 * choosing calendars in a dialog, the listed rows with their dates, times and colors, and the
 * overview and widget views of the same events. It also checks the intents that a tap or the
 * add-event menu start. setUp registers five events over three calendars, from today to ten days
 * ahead. The single test runs its steps in order, because each step reuses the activity and the
 * calendar choice saved by the step before.
 */
package com.du.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.du.android.core.model.TaskList;
import com.du.android.core.util.Util;
import com.du.android.core.widget.ListWidgetService;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Row store registered afresh in setUp and closed in tearDown; its calendarCursors let the
     * test check that each cursor handed out was closed.
     */
    private BirthdayTest.Rows rows;

    /**
     * Milliseconds of the given hour on the day that many days after today; at(1, 0) is tomorrow's
     * midnight and at(0, 14) is today at 14:00. The 24L makes the whole product long, so
     * multiplying by 3600000 cannot overflow int.
     */
    static long at(int days, int hour) {
        return Util.todayMidnight().getTimeInMillis() + (days * 24L + hour) * 3600000L;
    }

    /** An event of 1 Work (red), 2 Home (blue) or 3 Holidays; a calendar's first event adds the calendar. */
    private void event(int id, int calendar, String title, long begin, long end, int allDay) {
        String name = new String[] {"", "Work", "Home", "Holidays"}[calendar];
        int color = new int[] {0, 0xffff0000, 0xff0000ff, 0xff00ff00}[calendar];
        // startDay is whole days since the epoch and startMinute the minute within that day, both
        // counted in UTC; a begin of 90000000 ms (one day and one hour) gives startDay 1 and
        // startMinute 60.
        rows.add("instances", "event_id", id, "calendar_id", calendar, "title", title, "begin", begin, "end", end, "allDay", allDay,
                "calendar_displayName", name, "calendar_color", color, "startDay", begin / 86400000L, "startMinute", begin / 60000L % 1440);
        // Only ids ending in 1 add a calendar row, so a calendar's events are numbered calendar*10
        // + 1, + 2 and so on; the ids 11, 21 and 31 give exactly one row per calendar.
        if (id % 10 == 1) rows.add("calendars", "_id", calendar, "calendar_displayName", name, "calendar_color", color);
    }

    @Before
    public void setUp() {
        // Robolectric's simulated SystemClock is set to the wall clock, so code reading either
        // clock sees the same present moment as at().
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        rows = BirthdayTest.Rows.register();
        event(11, 1, "Standup", at(0, 14), at(0, 15), 0);
        event(12, 1, "Offsite", at(1, 0), at(2, 0), 1);
        event(13, 1, "Review", at(10, 9), at(10, 10), 0);
        event(21, 2, "Dentist", at(2, 9), at(2, 10), 0);
        event(31, 3, "Feast", at(3, 0), at(4, 0), 1);
    }

    @After
    public void tearDown() {
        rows.db.close();
    }

    /**
     * Joins the text of each listed view that is VISIBLE, each followed by "|", and skips hidden
     * ones, so a row with its due view hidden yields just "Title|Note|".
     */
    private static String texts(View row, int... ids) {
        String texts = "";
        for (int id : ids) texts += row.findViewById(id).getVisibility() == View.VISIBLE ? ((TextView) row.findViewById(id)).getText() + "|" : "";
        return texts;
    }

    private String time(long begin, long end) {
        return Util.formatTime(app, new Date(begin)) + " - " + Util.formatTime(app, new Date(end));
    }

    @Test
    public void eventsOfTheChosenCalendarsAreListedAndOpenInTheCalendarApp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        TaskListActivity main = Robolectric.buildActivity(TaskListActivity.class).setup().get();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (TaskList.CALENDARS.equals(drawer.getItemAtPosition(i))) drawer.performItemClick(null, i, i);
        }
        shadowOf(main).clickMenuItem(R.id.menu_choose_calendars);
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView choices = chooser.getListView();
        assertEquals("Holidays", choices.getItemAtPosition(2));
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The choice is applied through the main looper, so it is idled before the saved set of
        // calendar ids, kept as strings, is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new HashSet<>(Arrays.asList("1", "2")), DuApplication.getDuPreferences(app).getStringSet("com.du.selected.calendars", null));

        // The coming week's events: calendar, day, time, and the calendar's color.
        ViewGroup list = (ViewGroup) main.findViewById(R.id.task_list_view);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            shown.add(texts(row, R.id.taskTextView1, R.id.taskNoteView, R.id.taskTextDue)
                    + Integer.toHexString(((ColorDrawable) row.findViewById(R.id.taskViewColorView).getBackground()).getColor()));
        }
        // Rows come in begin order, and the timed events show a date and a time range while
        // all-day Offsite shows only its date. Review is past the coming week, and Feast's
        // calendar was not chosen.
        assertEquals(Arrays.asList("Standup|Work|" + Util.formatDate(app, new Date(at(0, 0))) + " " + time(at(0, 14), at(0, 15)) + "|ffff0000",
                "Offsite|Work|" + Util.formatDate(app, new Date(at(1, 0))) + "|ffff0000",
                "Dentist|Home|" + Util.formatDate(app, new Date(at(2, 0))) + " " + time(at(2, 9), at(2, 10)) + "|ff0000ff"), shown);
        main.onTaskListClick(TaskList.OVERVIEW);
        assertEquals(3 + 3, list.getChildCount()); // under Today, Tomorrow and Later
        for (android.database.Cursor cursor : rows.calendarCursors) assertTrue(cursor.isClosed());

        // The widget (all days: two weeks) shows them with their times.
        Intent widget = new Intent(app, ListWidgetService.class);
        // The factory is driven by hand, and each RemoteViews is applied into a throwaway
        // FrameLayout to get real views to read.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(ListWidgetService.class, widget).create().get().onGetViewFactory(widget);
        factory.onCreate();
        String widgetRows = "";
        for (int i = 0; i < factory.getCount(); i++) {
            widgetRows += texts(factory.getViewAt(i).apply(app, new FrameLayout(app)), R.id.widged_task_text, R.id.widget_task_time_text);
        }
        // Same order as the list plus Review, which falls within two weeks; the all-day Offsite
        // shows no time.
        assertEquals("Standup|" + time(at(0, 14), at(0, 15)) + "|Offsite|Dentist|" + time(at(2, 9), at(2, 10))
                + "|Review|" + time(at(10, 9), at(10, 10)) + "|", widgetRows);

        // A tap opens the event in the calendar app; 'add event' opens its new event, or says it is missing.
        main.onTaskListClick(TaskList.CALENDARS);
        list.getChildAt(0).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals("content://com.android.calendar/events/11 " + at(0, 14), view.getDataString() + " " + view.getLongExtra("beginTime", 0));
        shadowOf(main).clickMenuItem(R.id.menu_add_event);
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT + " vnd.android.cursor.item/event", add.getAction() + " " + add.getType());
        // With checkActivities on, Robolectric's startActivity throws ActivityNotFoundException
        // for intents no activity resolves. The second menu tap is therefore expected to show the
        // missing-app dialog.
        shadowOf(app).checkActivities(true);
        shadowOf(main).clickMenuItem(R.id.menu_add_event);
        assertEquals(app.getString(R.string.calendar_app_missing_dialog),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
    }
}
