/*
 * Tests the birthday feature end to end under Robolectric against a fake provider. Contacts and
 * calendar rows go into an in-memory SQLite database that is registered for both authorities and
 * answers the app's own queries. The first test follows the contacts permission request on start,
 * the daily service alarm and the reminder alarms, and the notifications and their actions. It
 * then covers the Birthdays list and dialog, and turning reminders off. The other tests check a
 * denied permission, and which birthday formats fall inside a window, including leap days and the
 * year's end.
 */
package com.du.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.TextView;

import com.du.android.core.model.*;
import com.du.android.core.service.ContactsService;
import com.du.android.core.util.Util;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.*;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class BirthdayTest {

    /** The contacts and calendar providers: rows a test made, answering the code's own queries. */
    public static class Rows extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) makes an in-memory database. setUp registers a new Rows for
         * every test, so no rows carry over between tests.
         */
        final SQLiteDatabase db = SQLiteDatabase.create(null);
        final List<Cursor> calendarCursors = new ArrayList<>();

        static Rows register() {
            Rows rows = new Rows();
            // Table and column names match those the app asks for, so its projections and
            // selections run unchanged.
            rows.db.execSQL("CREATE TABLE data (contact_id INT, raw_contact_id INT, lookup TEXT, display_name TEXT, mimetype TEXT, data1 TEXT, data2 TEXT, is_primary INT)");
            rows.db.execSQL("CREATE TABLE calendars (_id INT, account_name TEXT, calendar_displayName TEXT, ownerAccount TEXT, calendar_color INT)");
            rows.db.execSQL("CREATE TABLE instances (event_id INT, calendar_id INT, title TEXT, begin INT, end INT, allDay INT,"
                    + " calendar_displayName TEXT, calendar_color INT, startDay INT, startMinute INT)");
            // One object answers both authorities; each test's registration replaces the previous
            // test's provider.
            ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, rows);
            ShadowContentResolver.registerProviderInternal(CalendarContract.AUTHORITY, rows);
            return rows;
        }

        void add(String table, Object... columnsAndValues) {
            ContentValues values = new ContentValues();
            // Every value is stored as text via string concatenation, and SQLite's INT affinity
            // turns numeric text back into integers. For example, add("data", "contact_id", 4)
            // stores the integer 4.
            for (int i = 0; i < columnsAndValues.length; i += 2) values.put((String) columnsAndValues[i], "" + columnsAndValues[i + 1]);
            db.insert(table, null, values);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            List<String> path = uri.getPathSegments();
            // For the path contacts/lookup/key1, segment 2 is "key1", and the query returns that
            // contact's id as _id.
            if (path.get(0).equals("contacts")) { // contacts/lookup/<key>
                return db.rawQuery("SELECT contact_id AS _id FROM data WHERE lookup=?", new String[] {path.get(2)});
            }
            if (path.get(0).equals("instances")) { // instances/when/<begin>/<end>: those overlapping the range
                // Segments 2 and 3 are the range's begin and end. For example, an event from 10 to
                // 20 in the range 15 to 30 matches, because 10 < 30 and 20 > 15.
                selection = "begin < " + Long.parseLong(path.get(3)) + " AND end > " + Long.parseLong(path.get(2)) + " AND " + selection;
            }
            // The first path segment names the table: data, calendars or instances.
            Cursor cursor = db.query(path.get(0), projection, selection, args, null, null, sort);
            if (uri.getAuthority().equals(CalendarContract.AUTHORITY)) calendarCursors.add(cursor);
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private Rows rows;

    @Before
    public void setUp() {
        // The framework's clock (DateUtils.isToday) reads the same day as the app's.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        rows = Rows.register();
    }

    @After
    public void tearDown() {
        // Closing the in-memory database discards that test's rows.
        rows.db.close();
    }

    /**
     * The offset is taken from the current moment, so the time of day is kept.
     */
    static Calendar inDays(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        return day;
    }

    static String format(Calendar day, String pattern) { // in the locale the app parses with
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(day.getTime());
    }

    /**
     * Adds a birthday row (Event type 3, birthday) and a phone row (Phone type 2, mobile) for the
     * contact. A null value skips its row. The lookup key is "key" plus id, and the display name
     * is "C" plus id.
     */
    private void contact(int id, String birthday, String phone) {
        String[][] data = {{ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, birthday, "3"},
                {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone, "2"}};
        for (String[] row : data) {
            if (row[1] != null) rows.add("data", "contact_id", id, "raw_contact_id", id, "lookup", "key" + id,
                    "display_name", "C" + id, "mimetype", row[0], "data1", row[1], "data2", row[2], "is_primary", 1);
        }
    }

    private Notification notification(String title) {
        // Matches on EXTRA_TITLE and returns the first shown notification with that title, or
        // null.
        for (Notification shown : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (title.equals(shown.extras.getString(Notification.EXTRA_TITLE))) return shown;
        }
        return null;
    }

    private static String actions(Notification notification) {
        String titles = "";
        // For example, actions titled Call and Done give "Call;Done;".
        for (Notification.Action action : notification.actions) titles += action.title + ";";
        return titles;
    }

    @Test
    public void upcomingBirthdaysAreRemindedListedAndOpened() {
        assertNull(shadowOf(app).getNextStartedService()); // the app started without the contacts permission
        Calendar tomorrow = inDays(1);
        // The birth year is 36 before tomorrow's year, so both reminders read "turns 36".
        int born = tomorrow.get(Calendar.YEAR) - 36;
        // Contact 1 uses the yyyy-MM-dd form and has a phone; contact 2 uses "d MMMM yyyy" and has
        // none.
        contact(1, born + format(tomorrow, "-MM-dd"), "555-1");
        contact(2, format(tomorrow, "d MMMM ") + born, null);
        rows.add("data", "contact_id", 4, "mimetype", ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
                "data1", born + format(tomorrow, "-MM-dd"), "data2", 1); // an anniversary

        // The main screen asks for the contacts permission on start; the grant starts the reminders.
        ActivityController<TaskListActivity> start = Robolectric.buildActivity(TaskListActivity.class).setup();
        // The main screen asks for the contacts permission with request code 4, and the result
        // below is delivered with the same code.
        assertEquals(4, shadowOf(start.get()).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Pausing before the result and resuming after it matches the lifecycle around a
        // permission dialog.
        start.pause().get().onRequestPermissionsResult(4, new String[] {Manifest.permission.READ_CONTACTS}, new int[] {PackageManager.PERMISSION_GRANTED});
        start.resume();
        // The service is built from the intent the grant started, then given one start command
        // with flags 0 and start id 1.
        Service service = Robolectric.buildService(ContactsService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        // Idling the service's worker looper, read by reflection, runs the queued work
        // synchronously.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle(); // its worker thread

        // A daily run of the service, and a reminder at 11 for each of tomorrow's birthdays.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Expects three alarms: the daily service run and one reminder each for C1 and C2. The
        // anniversary of contact 4 gets no reminder.
        assertEquals(3, alarms.getScheduledAlarms().size());
        Calendar eleven = Util.todayMidnight();
        eleven.add(Calendar.DAY_OF_MONTH, 1);
        eleven.set(Calendar.HOUR_OF_DAY, 11);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            boolean reminder = shadowOf(alarm.operation).isBroadcast();
            // A broadcast alarm is a reminder and must fire at 11:00 tomorrow; the other alarm
            // must repeat daily.
            assertEquals(reminder ? eleven.getTimeInMillis() : AlarmManager.INTERVAL_DAY, reminder ? alarm.getTriggerAtMs() : alarm.getIntervalMs());
            alarms.fireAlarm(alarm);
        }
        // Idling the main looper delivers the broadcasts the fired alarms sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ContactsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Notification first = notification("C1 turns 36");
        // Only C1 has a phone, so only its notification has a Call action, which dials that
        // number.
        assertEquals("Call;Send a message;Done;", actions(first));
        assertEquals(Uri.parse("tel:555-1"), shadowOf(first.actions[0].actionIntent).getSavedIntent().getData());
        assertEquals("Send a message;Done;", actions(notification("C2 turns 36")));

        // The main screen's Birthdays list; a tap opens the dialog, whose buttons start other apps.
        TaskListActivity main = start.get();
        main.onTaskListClick(TaskList.BIRTHDAYS);
        ViewGroup list = (ViewGroup) main.findViewById(R.id.task_list_view);
        // The list shows exactly C1 and C2, since the anniversary row is left out.
        assertEquals(2, list.getChildCount());
        assertEquals("C1 turns 36", ((TextView) list.getChildAt(0).findViewById(R.id.taskTextView1)).getText().toString());
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) main.getFragmentManager().findFragmentByTag("BirthdayDialog")).getDialog();
        // Registers a handler in another package for the dial intent and the contact-view intent,
        // so the dialog's buttons can start them.
        for (String uri : new String[] {"tel:555-1", "content://com.android.contacts/contacts/1"}) {
            ResolveInfo handler = new ResolveInfo();
            handler.activityInfo = new ActivityInfo();
            handler.activityInfo.packageName = "other.app";
            shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(uri.startsWith("tel") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, Uri.parse(uri)), handler);
        }
        dialog.findViewById(R.id.btn_birthday_call).performClick();
        assertEquals(Uri.parse("tel:555-1"), shadowOf(main).getNextStartedActivity().getData());
        dialog.findViewById(R.id.btn_birthday_text).performClick();
        // The text button wraps its intent in a chooser rather than starting one app directly.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        dialog.findViewById(R.id.btn_birthday_contact).performClick();
        assertEquals(Uri.parse("content://com.android.contacts/contacts/1"), shadowOf(main).getNextStartedActivity().getData());

        // Turned off, the reminders stop: the service and its daily run.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("birthday_reminder", false).commit();
        // checkServiceState reads the turned-off preference. It stops the service and cancels the
        // daily alarm, leaving the two reminder alarms, so three drops to two.
        ContactsService.checkServiceState(app);
        assertEquals(ContactsService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    @Test
    public void aDeniedContactsPermissionOnStartTurnsBirthdayRemindersOff() {
        TaskListActivity main = Robolectric.buildActivity(TaskListActivity.class).setup().get();
        // Request code 4 with a denial turns reminders off. The next start then asks for nothing.
        main.onRequestPermissionsResult(4, new String[] {Manifest.permission.READ_CONTACTS}, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(DuApplication.isBirthdayReminderEnabled(app));
        assertNull(shadowOf(Robolectric.buildActivity(TaskListActivity.class).setup().get()).getLastRequestedPermission());
    }

    private static boolean leapDay(Calendar day) {
        return day.get(Calendar.MONTH) == Calendar.FEBRUARY && day.get(Calendar.DAY_OF_MONTH) == 29;
    }

    @Test
    public void everyListedFormatCountsWithinTheDaysAcrossLeapYearsAndTheYearEnd() {
        // With a window of 3, day (two days on) is inside it, edge (three days on) is its last
        // counted day, and past (yesterday) is outside it.
        Calendar day = inDays(2), edge = inDays(3), past = inDays(-1);
        if (leapDay(day)) day = edge; // "--MM-dd" parses in 1970, which has no 29 February
        // The birth year is 32 before the current year.
        int y = Calendar.getInstance().get(Calendar.YEAR) - 32;
        // Born in a year of the other leap day count: at the window's edge and yesterday.
        int other = y - 1;
        while (new GregorianCalendar().isLeapYear(other) == new GregorianCalendar().isLeapYear(y)) other--;
        // Entries 0 to 5 are the same date in six formats. Entry 6 is at the window's edge in a
        // year of the other leap count, or in year y when that date is 29 February. Entry 7 is
        // yesterday, entry 8 is four days on, and entry 9 cannot be parsed.
        String[] birthdays = {y + format(day, "-MM-dd"), format(day, "MMMM d, ") + y, format(day, "dd/MM/") + y,
                format(day, "dd-MM-") + y, format(day, "--MM-dd"), format(day, "d MMMM ") + y,
                (leapDay(edge) ? y : other) + format(edge, "-MM-dd"), (leapDay(past) ? y : other) + format(past, "-MM-dd"),
                y + format(inDays(4), "-MM-dd"), "someday"};
        // Each contact's id is its index, so names run from C0 to C9.
        for (int i = 0; i < birthdays.length; i++) contact(i, birthdays[i], null);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        List<String> upcoming = new ArrayList<>();
        for (Contact contact : new ContactsManager(app).getContactsWithUpcomingBirthdays(3)) upcoming.add(contact.getName());
        // Yesterday, four days on and the unparseable text are left out, so only C0 to C6 remain.
        assertEquals(Arrays.asList("C0", "C1", "C2", "C3", "C4", "C5", "C6"), upcoming);

        // A window across the year's end takes the birthdays of early January, due next year.
        Calendar jan2 = new GregorianCalendar(Calendar.getInstance().get(Calendar.YEAR), Calendar.JANUARY, 2);
        // Takes the next 2 January that is not before today.
        if (jan2.before(Util.todayMidnight())) jan2.add(Calendar.YEAR, 1);
        contact(20, (jan2.get(Calendar.YEAR) - 30) + "-01-02", null);
        // Whole days from today's midnight to that date, rounded so a daylight-saving hour does
        // not change the count. For example, from 30 December the count is 3.
        int days = Math.round((jan2.getTimeInMillis() - Util.todayMidnight().getTimeInMillis()) / 86400000f);
        BirthdayTask jan = null;
        // The loop keeps the last contact returned, which the assertion expects to be C20.
        for (Contact contact : new ContactsManager(app).getContactsWithUpcomingBirthdays(days)) jan = new BirthdayTask(contact);
        // The due date is midnight on that 2 January, and the age comes from its year minus the
        // birth year, giving 30.
        assertEquals(jan2.getTime() + " C20 turns 30", jan.getDue() + " " + jan.getText());
    }
}
