/*
 * Keeps task lists and tasks in two SQLite tables of (id, json) rows and does every filter in
 * Java. Each task query loads all task rows, links each task to its full list from the lists
 * table, and then filters, so results follow rowid order. Writes update a row in place and insert
 * only when no row has that id. Batch task writes, deletes and resetAllSyncIds each run in one
 * transaction, and task writes and deletes then broadcast a widget refresh. For the overview list,
 * getUpcomingTasks also adds calendar events and birthday tasks, then sorts and trims to the
 * limit.
 */
package com.du.android.core.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Address;

import com.du.android.core.CalendarManager;
import com.du.android.core.ContactsManager;
import com.du.android.core.DuApplication;
import com.du.android.core.broadcast.CommonBroadcasts;
import com.du.android.core.model.BirthdayTask;
import com.du.android.core.model.CalendarTask;
import com.du.android.core.model.Contact;
import com.du.android.core.model.Task;
import com.du.android.core.model.TaskList;
import com.du.android.core.util.Util;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps each task list and each task as its JSON in an SQLite row keyed by its id. A task's JSON
 * holds only its list's id, so loaded tasks get their list from the lists table. Lists come back
 * in the order they were first stored.
 */
public class SqliteTaskStorage implements TaskStorage {

    /** The window for events and birthdays when the upcoming tasks are not limited by days. */
    private static final int ALL_DAYS_WINDOW = 14;

    /**
     * Both tables have the same schema: id as the text primary key and the serialised object in
     * json.
     */
    private static final String TABLE_LISTS = "tasklists";
    private static final String TABLE_TASKS = "tasks";

    /**
     * Static, so every storage object in the process uses the same helper and database; it is only
     * read or replaced inside the synchronized getHelper.
     */
    private static DbHelper dbHelper;

    private final Context context;
    private final SQLiteDatabase db;

    private static class DbHelper extends SQLiteOpenHelper {
        private final Context appContext;

        DbHelper(Context appContext) {
            // Schema version 1. onUpgrade runs no statements, so raising this number alone changes
            // no table.
            super(appContext, "du.db", null, 1);
            this.appContext = appContext;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // SQLiteOpenHelper runs onCreate only when the database file is first made.
            db.execSQL("CREATE TABLE " + TABLE_LISTS + " (id TEXT PRIMARY KEY, json TEXT NOT NULL)");
            db.execSQL("CREATE TABLE " + TABLE_TASKS + " (id TEXT PRIMARY KEY, json TEXT NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * One helper per process, shared by every thread; a new Application (as each Robolectric test
     * has) gets its own.
     */
    private static synchronized DbHelper getHelper(Context appContext) {
        // This is a reference comparison, so only the same Application object reuses the helper;
        // any other context replaces it.
        if (dbHelper == null || dbHelper.appContext != appContext) {
            dbHelper = new DbHelper(appContext);
        }
        return dbHelper;
    }

    public SqliteTaskStorage(Context context) {
        // Storing the application context means every caller in a process passes the same object
        // to getHelper, so the helper is reused.
        this.context = context.getApplicationContext();
        this.db = getHelper(this.context).getWritableDatabase();
    }

    private List<String> readJson(String table, String selection, String[] args) {
        List<String> result = new ArrayList<String>();
        // Sorting by rowid returns rows in the order they were first inserted. This is what keeps
        // getTaskLists stable and getHistoryLocations in first-stored order.
        Cursor cursor = db.query(table, new String[] { "json" }, selection, args, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0));
            }
        } finally {
            // The finally block closes the cursor even when reading a row throws.
            cursor.close();
        }
        return result;
    }

    /**
     * Updates the row in place, so it keeps its rowid (and a list its position), or inserts it.
     */
    private void write(String table, String id, String json) {
        ContentValues values = new ContentValues();
        values.put("json", json);
        // update returns the number of rows changed, and 0 means no row has this id. Only then is
        // the id added and the row inserted; insertOrThrow throws an SQLException instead of
        // returning -1.
        if (db.update(table, values, "id = ?", new String[] { id }) == 0) {
            values.put("id", id);
            db.insertOrThrow(table, null, values);
        }
    }

    private Map<String, TaskList> getTaskListMap() {
        // A LinkedHashMap keeps the rowid order of readJson, and getAllTasks uses it to look lists
        // up by id.
        Map<String, TaskList> lists = new LinkedHashMap<String, TaskList>();
        for (String json : readJson(TABLE_LISTS, null, null)) {
            TaskList taskList = TaskList.fromJson(json);
            lists.put(taskList.getId(), taskList);
        }
        return lists;
    }

    @Override
    public List<TaskList> getTaskLists() {
        return new ArrayList<TaskList>(getTaskListMap().values());
    }

    @Override
    public TaskList getTaskList(String id) {
        List<String> json = readJson(TABLE_LISTS, "id = ?", new String[] { id });
        // Returns null when no row has the id; InitialData uses this to decide whether to create
        // the default list.
        return json.isEmpty() ? null : TaskList.fromJson(json.get(0));
    }

    @Override
    public void putTaskList(TaskList taskList) {
        // The stamp is set on the caller's object before it is serialised, so the stored JSON
        // carries it.
        taskList.setModifiedDate(System.currentTimeMillis());
        write(TABLE_LISTS, taskList.getId(), taskList.toJson());
    }

    @Override
    public void deleteTaskList(TaskList taskList) {
        // Only the list row is removed. Tasks that name this list keep the list read from their
        // own JSON in getAllTasks.
        db.delete(TABLE_LISTS, "id = ?", new String[] { taskList.getId() });
    }

    @Override
    public List<Task> getAllTasks() {
        Map<String, TaskList> lists = getTaskListMap();
        List<Task> tasks = new ArrayList<Task>();
        for (String json : readJson(TABLE_TASKS, null, null)) {
            Task task = Task.fromJson(json);
            // The task's JSON list is only an id. It is swapped for the full list when that id is
            // stored; otherwise the task keeps what its JSON gave it, possibly null.
            if (task.getTaskList() != null && lists.containsKey(task.getTaskList().getId())) {
                task.setTaskList(lists.get(task.getTaskList().getId()));
            }
            tasks.add(task);
        }
        return tasks;
    }

    @Override
    public Multimap<TaskList, Task> getAllTasksAsMap() {
        // Tasks are grouped by TaskList equality; ArrayListMultimap accepts a null key, so tasks
        // without a list go under null.
        return byTaskList(getAllTasks());
    }

    @Override
    public Multimap<TaskList, Task> getActiveTasksAsMap() {
        return byTaskList(getActiveTasks(null, null));
    }

    private static Multimap<TaskList, Task> byTaskList(List<Task> tasks) {
        Multimap<TaskList, Task> map = ArrayListMultimap.create();
        for (Task task : tasks) {
            map.put(task.getTaskList(), task);
        }
        return map;
    }

    @Override
    public List<Task> getActiveTasks(TaskList taskList, Date dueBefore) {
        List<Task> tasks = new ArrayList<Task>();
        for (Task task : getAllTasks()) {
            // The list filter uses TaskList.equals. getUpcomingTasks relies on this when it passes
            // a TaskList built from the id alone. When dueBefore is set, tasks with no due date
            // are dropped and the comparison is strict.
            if (!task.isDone() && (taskList == null || taskList.equals(task.getTaskList()))
                    && (dueBefore == null || (task.getDue() != null && task.getDue().before(dueBefore)))) {
                tasks.add(task);
            }
        }
        return tasks;
    }

    @Override
    public List<Task> getCompletedTasks() {
        List<Task> tasks = new ArrayList<Task>();
        for (Task task : getAllTasks()) {
            if (task.isDone()) {
                tasks.add(task);
            }
        }
        return tasks;
    }

    /**
     * With days set, tasks without a due date are left out and overdue ones are kept; days 1 is
     * today. Events and birthdays cover the same days, or ALL_DAYS_WINDOW when days is 0.
     */
    @Override
    public List<Task> getUpcomingTasks(String taskListId, int days, int limit) {
        // The overview id selects every list and adds events and birthdays.
        boolean overview = TaskList.OVERVIEW.getId().equals(taskListId);
        Date dueBefore = null;
        if (days > 0) {
            // For example, with days 3 this is midnight three days from today. Tasks due today,
            // tomorrow, the day after, or overdue pass the strict before check.
            Calendar end = Util.todayMidnight();
            end.add(Calendar.DAY_OF_MONTH, days);
            dueBefore = end.getTime();
        }
        // A null list means every list for the overview.
        List<Task> tasks = getActiveTasks(overview ? null : new TaskList(taskListId), dueBefore);

        if (overview) {
            // For example, with days 0 the window is 14.
            int window = days > 0 ? days : ALL_DAYS_WINDOW;
            for (List<CalendarTask> events : new CalendarManager(context).getEvents(window).values()) {
                tasks.addAll(events);
            }
            if (DuApplication.isBirthdayReminderEnabled(context)) {
                // The birthday window counts days after today.
                for (Contact contact : new ContactsManager(context).getContactsWithUpcomingBirthdays(window - 1)) {
                    tasks.add(new BirthdayTask(contact));
                }
            }
        }

        // Tasks, events and birthdays are ordered together by Task's natural ordering.
        Collections.sort(tasks);
        // The subList is copied so the result does not depend on the full list. For example, with
        // limit 5 and 3 tasks, all 3 come back. limit must not be negative, or subList throws.
        return new ArrayList<Task>(tasks.subList(0, Math.min(limit, tasks.size())));
    }

    @Override
    public List<Task> getActiveLocationTasks(TaskList taskList) {
        List<Task> tasks = new ArrayList<Task>();
        for (Task task : getActiveTasks(taskList, null)) {
            if (task.getAddress() != null) {
                tasks.add(task);
            }
        }
        return tasks;
    }

    /**
     * One address per distinct address text, in the order the tasks were first stored.
     */
    @Override
    public List<Address> getHistoryLocations() {
        Map<String, Address> addresses = new LinkedHashMap<String, Address>();
        for (Task task : getAllTasks()) {
            // Keyed by address text over all tasks, done or not; the first task with a given text
            // decides the Address kept.
            if (task.getAddress() != null && !addresses.containsKey(task.getAddressString())) {
                addresses.put(task.getAddressString(), task.getAddress());
            }
        }
        return new ArrayList<Address>(addresses.values());
    }

    @Override
    public void putTasks(Collection<? extends Task> tasks) {
        // One timestamp is taken for the whole batch, so every task in it gets the same modified
        // date.
        long now = System.currentTimeMillis();
        // Either every row is written or, if one write throws, none is.
        db.beginTransaction();
        try {
            for (Task task : tasks) {
                task.setModifiedDate(now);
                write(TABLE_TASKS, task.getId(), task.toJson());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The refresh is sent after the transaction ends, so widgets read committed rows. It is
        // not sent when a write throws.
        CommonBroadcasts.sendRefreshWidgets(context);
    }

    @Override
    public void putTasks(Task... tasks) {
        putTasks(Arrays.asList(tasks));
    }

    @Override
    public void deleteTasks(Task... tasks) {
        db.beginTransaction();
        try {
            for (Task task : tasks) {
                // Deleting an id that has no row changes nothing.
                db.delete(TABLE_TASKS, "id = ?", new String[] { task.getId() });
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        CommonBroadcasts.sendRefreshWidgets(context);
    }

    /**
     * Leaves modifiedDate as it is.
     */
    @Override
    public void resetAllSyncIds() {
        db.beginTransaction();
        try {
            // Lists and tasks are read inside the same transaction that rewrites them.
            for (TaskList taskList : getTaskLists()) {
                taskList.setGoogleId(null);
                // write is called directly, not putTaskList or putTasks, so no date is stamped and
                // no widget refresh is sent.
                write(TABLE_LISTS, taskList.getId(), taskList.toJson());
            }
            for (Task task : getAllTasks()) {
                task.setGoogleTaskId(null);
                write(TABLE_TASKS, task.getId(), task.toJson());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
