package com.du.android.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import com.du.android.R;
import com.du.android.core.model.Calendar;
import com.du.android.core.model.CalendarTask;
import com.du.android.core.model.TaskList;
import com.du.android.core.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provide capabilities to get calendar entries from android calendar.
 */
public class CalendarManager implements Serializable {

    private static String LOG_TAG = "CalendarManager";
    private Context context;
    private SharedPreferences prefs;

    /**
     * Constructor that creates calendar manager with a specific context.
     * @param context context to be used.
     */
    public CalendarManager(Context context) {
        this.context = context;
        this.prefs = DuApplication.getDuPreferences(this.context);
    }

    /**
     * Create calendar event in external calendar application (like Google calendar).
     * If there is an exception, then a notification about the missing app is shown.
     * @param context context to be used to show notifications..
     * @param showNotifications, if enabled a toast is shown about the missing app, otherwise a dialog.
     */
    public static void createCalendarEventInCalendarApp(Context context, boolean showNotifications) {

        try {
            // Any failure, including no app handling ACTION_EDIT, falls through to the missing-app
            // alert.
            context.startActivity(createCalendarInsertIntent());
        } catch (Exception e) {
            showCalendarAppMissingAlert(context, showNotifications);
            Util.sendExceptionToAnalytics(context, e);
            Log.e(LOG_TAG, "Unable to start Calendar activity", e);
        }
    }

    /**
     * Create intent that will open native calendar for creating a new event.
     * The begin date will be set to 10 minutes after now.
     * The end date will be set to 70 minutes after now.
     * @return intent which opens calendar for a new event.
     */
    public static Intent createCalendarInsertIntent() {
        Intent intent = new Intent(Intent.ACTION_EDIT)
                .setData(CalendarContract.Events.CONTENT_URI);
        intent.setType("vnd.android.cursor.item/event");
        // NEW_TASK is needed to start this from a non-activity context, such as the application or
        // a service.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Begin is now + 10 min (600000 ms) and end is now + 70 min, giving a one-hour event. Each
        // line reads the clock separately.
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, System.currentTimeMillis() + 10 * 60 * 1000L);
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, System.currentTimeMillis() + 70 * 60 * 1000L);
        return intent;
    }

    /**
     * Loads calendar task from the cursor.
     * @param cl cursor.
     * @return created task.
     */
    private CalendarTask loadEvent(Cursor cl) {

        // Column indexes must match the projection order in getEvents: title, begin, end, allDay,
        // calendar name, event id, color.
        CalendarTask task = new CalendarTask();
        String title = cl.getString(0);
        Date start = new Date(cl.getLong(1));
        Date end = new Date(cl.getLong(2));
        String isAllday = cl.getString(3);
        String calTitle = cl.getString(4);
        String eventId = cl.getString(5);
        int color = cl.getInt(6);
        task.setText(title);
        task.setStartDate(start);
        task.setEndDate(end);
        task.setCalendarTitle(calTitle);
        // Any allDay value other than "0" means all-day. A null value throws here, which ends
        // getEvents' loop.
        task.setAllDay(!isAllday.equals("0"));
        task.setId(eventId);
        // The calendar color is stored on the task's list, not on the task itself: each event gets
        // its own Calendars list, as the shared one would give every event the last color read.
        TaskList calendarList = new TaskList(TaskList.CALENDARS.getId());
        calendarList.setName(TaskList.CALENDARS.getName());
        calendarList.setColor(color);
        task.setTaskList(calendarList);
        return task;
    }

    /**
     * Show alert if calendar application is missing. If show notifications is set to "true" a toast is shown,
     * otherwise a dialog.
     * @param context context used.
     * @param showNotifications Whether to show a toast instead of a dialog.
     */
    private static void showCalendarAppMissingAlert(Context context, boolean showNotifications) {
        // A toast works with any context. The dialog needs an activity context to be shown.
        if (showNotifications) {
            Toast.makeText(context, R.string.calendar_app_missing, Toast.LENGTH_LONG).show();
        } else {
            new AlertDialog.Builder(context)
                    .setMessage(R.string.calendar_app_missing_dialog)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Create calendar view intent and start calendar activity.
     * @param task task to be shown.
     * @param context context used.
     * @param showNotifications Whether to show a toast instead of a dialog if calendar activity is missing.
     */
    public static void viewCalendarEventInCalendarApp(CalendarTask task, Context context, boolean showNotifications) {
        try {

            // The id is the event id string from loadEvent. A non-numeric id throws and shows the
            // missing-app alert.
            Long longId = Long.valueOf(task.getId());
            Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, longId);

            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setData(uri);
            // Begin and end tell the calendar app which occurrence of a recurring event to show.
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, task.getStartDate().getTime());
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, task.getEndDate().getTime());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            showCalendarAppMissingAlert(context, showNotifications);
            Util.sendExceptionToAnalytics(context, e);
        }
    }

    /**
     * Order matters: getCalendars reads column 0 as the calendar id and column 2 as the display
     * name.
     */
    public static final String[] CAL_PROJECTION = new String[]
            {"_id", "account_name", "calendar_displayName", "ownerAccount", CalendarContract.Calendars.CALENDAR_COLOR};

    /**
     * Read a list of the devices calendars, so a user can choose which ones are to be imported as tasks.
     * @param activity activity used to perform an action.
     * @return list of user's calendars.
     */
    public List<Calendar> getCalendars(Activity activity) {
        Cursor calCursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, CAL_PROJECTION, null, null, null);
        List<Calendar> calendars = new ArrayList<>();
        // An exception while reading rows stops the loop and returns the calendars read so far.
        try {
            while (calCursor.moveToNext()) {
                String calId = calCursor.getString(0);
                String displayName = calCursor.getString(2);
                calendars.add(new Calendar(calId, displayName));
                Log.d(LOG_TAG, "Calendar Id: " + calId + " Display Name: " + displayName);
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "Unable to get calendars list", e);
        } finally {
            calCursor.close();
        }
        return calendars;
    }

    /**
     * Load events for the current day up to the next 'days' and 'hours'
     * @param days day count.
     * @return List of events.
     */
    public Map<String, List<CalendarTask>> getEvents(int days) {
        ContentResolver cr = context.getContentResolver();
        Map<String, List<CalendarTask>> calendarTasks = new HashMap<>();
        try {
            // The range starts at local midnight, so events from earlier today are still included.
            java.util.Calendar now = Util.todayMidnight();

            // get selected calendars
            Set<String> calendars = prefs.getStringSet("com.du.selected.calendars", new HashSet<String>());
            // Only the calendars stored as selected in preferences are queried. An empty selection
            // yields an empty map.
            for (String calendar : calendars) {

                // With hours fixed at 0 the window is exactly `days` whole days.
                int hours = 0;
                // construct the URI for the desired time range
                Uri.Builder builder = Uri.parse("content://com.android.calendar/instances/when")
                        .buildUpon();
                ContentUris.appendId(builder, now.getTimeInMillis());
                // Example: days = 7 gives midnight + 7 * 86400000 ms, covering today and the six
                // following days.
                ContentUris.appendId(builder, now.getTimeInMillis() + DateUtils.DAY_IN_MILLIS * days + DateUtils.HOUR_IN_MILLIS * hours);

                // perform the query

                String[] projection = {"title", "begin", "end", "allDay",
                        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "event_id", CalendarContract.Calendars.CALENDAR_COLOR};
                // The selection argument is the calendar id stored in preferences.
                Cursor curs = cr.query(builder.build(), projection, "calendar_id=?",
                        new String[] {"" + calendar}, "startDay ASC, startMinute ASC");
                // A calendar with no events in range gets no map entry rather than an empty list.
                if (curs.getCount() > 0) {
                    List<CalendarTask> calEvents = new ArrayList<>();
                    while (curs.moveToNext()) {

                        CalendarTask task = loadEvent(curs);

                        calEvents.add(task);
                    }
                    // Re-sorted by CalendarTask's own ordering, on top of the provider's
                    // startDay/startMinute order.
                    Collections.sort(calEvents);
                    calendarTasks.put(calendar, calEvents);
                }
                curs.close();
            }

        } catch (Exception e) {
            // Any failure stops processing the remaining calendars and returns the entries
            // collected so far.
            Log.e(LOG_TAG, "unable to read calendar events", e);
        }
        return calendarTasks;
    }
}
