/*
 * Represents one to-do item (text, note, due date, reminder, location, repetition rule and owning
 * list) and converts it between Android Parcel and Bundle/Intent extras, Gson JSON and Google
 * Tasks API objects. The setters keep due date and reminder in step: setDue clears or re-dates the
 * reminder, and setReminder supplies a due date when none exists. taskGroup sorts a task into a
 * display bucket by done state and due date. The three shared comparators, picked per list by
 * TaskList.getComparator, order tasks for display. Equality and hashing rest on the id alone,
 * which is a random UUID unless set.
 */
package com.du.android.core.model;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.util.Log;

import com.du.android.core.DuApplication;
import com.du.android.core.R;
import com.du.android.core.util.Util;
import com.google.android.gms.maps.model.LatLng;
import com.google.api.client.util.DateTime;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

public class Task implements Parcelable, Cloneable, Comparable<Task> {
    private static final String LOG_TAG = "Task";

    /**
     * Shared comparator instances. DEFAULT_COMPARATOR also backs compareTo, so a natural sort of
     * plain tasks orders by group, due date, reminder, text and then id.
     */
    public static final Comparator<Task> DEFAULT_COMPARATOR = new TaskDefaultComparator();
    public static final Comparator<Task> POSITION_COMPARATOR = new TaskPositionComparator();
    public static final Comparator<Task> ALPHABETIC_COMPARATOR = new TaskAlphabeticComparator();

    /**
     * Used by toJson and fromJson. The exclusion strategy applies to fields carrying
     * AnnotationExclusionStrategy.Exclude, and in TaskList that is every field except id.
     */
    public static final Gson jsonSerializer = new GsonBuilder() //
        .setExclusionStrategies(new AnnotationExclusionStrategy()) //
        .create();

    /**
     * Display buckets returned by taskGroup. Their declaration order is the sort order, because
     * DEFAULT_COMPARATOR compares groups with the enum's compareTo: DUE sorts first and DONE sorts
     * last.
     */
    public static enum TaskGroup {
        DUE(R.string.due),
        TODAY(R.string.today),
        TOMORROW(R.string.tomorrow),
        LATER(R.string.later),
        SOME_DAY(R.string.some_day),
        DONE(R.string.done);

        public String label;

        private TaskGroup(int labelRes) {
            // Labels are looked up once, when the enum class is first loaded, so
            // DuApplication.getContext() must already return a context by then.
            label = DuApplication.getContext().getString(labelRes);
        }

        private TaskGroup(String string) {
            label = string;
        }
    }

    /**
     * Holds the task position used by the position ordering
     */
    private int position;

    public static enum LocationStatus {
        UNKNOWN, // We don't know yet
        ENTERED, // Location was entered
        LEFT; // Location was left
    }

    private String id;
    private Address address;
    /**
     * writeToParcel writes UNKNOWN in place of a null status, so a parceled task always reads back
     * with a valid status name.
     */
    private LocationStatus locationStatus = LocationStatus.UNKNOWN;
    private int locationRadius;
    private Date due;
    /**
     * Moment when this task was set to done
     */
    private Date doneOn;

    /**
     * Flag to indicate whether task is done or not
     */
    private boolean done;

    /**
     * Set to date if reminder is set
     */
    private Date reminder;

    /**
     * Reminder as originally set
     */
    private Date originalReminder;

    private Date enteredDate;
    /**
     * Epoch milliseconds. When positions tie, TaskPositionComparator puts the task with the larger
     * value first.
     */
    private long modifiedDate;

    private String googleTaskId;
    /**
     * Parceling carries only the list's id, name, color and Google id. Ordering and modified date
     * come back as TaskList defaults.
     */
    private TaskList taskList;

    private String text;
    private String note;

    /**
     * Holds a icalendar repetition rule
     */
    private String repRule;

    /**
     * Holds the start date of the repetition rule.
     */
    private Date repStart;

    public Task() {
        this.id = generateId();
    }

    public Task(final TaskList taskList) {
        this();
        this.taskList = taskList;
    }

    /**
     * Sets fields directly, so the reminder and repetition cleanup done by setDue does not run
     * here; the reminder starts out null anyway.
     */
    public Task(final String text, final Date due, final boolean done, final TaskList taskList) {
        this.text = text;
        this.due = due;
        this.done = done;
        this.id = generateId();
        this.taskList = taskList;
    }

    /**
     * Returns null when the bundle has no task under the parcel key; fromIntent reads the same
     * key.
     */
    public static Task fromBundle(Bundle bundle) {
        Task task = null;
        if (bundle.containsKey("com.du.task.parcel")) {
            task = bundle.getParcelable("com.du.task.parcel");
        }
        return task;
    }

    /**
     * Shifts the instant by the local zone's offset, so the DateTime carries local wall-clock time
     * as if it were UTC. At UTC+2 (offset 7,200,000 ms), local midnight becomes a DateTime reading
     * 00:00 UTC. fromDateTime undoes the shift, and both return null for null.
     */
    private DateTime fromDate(Date date) {
        DateTime dateTime = null;
        if (date != null) {
            dateTime = new DateTime(date.getTime() + TimeZone.getDefault().getOffset(date.getTime()));
        }
        return dateTime;
    }

    /**
     * Inverse of fromDate: subtracts the local offset, so a Google due value of 00:00 UTC becomes
     * local midnight.
     */
    private Date fromDateTime(DateTime dateTime) {
        Date date = null;
        if (dateTime != null) {
            date = new Date(dateTime.getValue() - TimeZone.getDefault().getOffset(dateTime.getValue()));
        }
        return date;
    }

    public static Task fromIntent(Intent intent) {
        // Without a parceled task, the intent yields a fresh task that is not done, has no text
        // and no due date, and sits in a TaskList carrying DEFAULT_LIST_ID.
        Task task = (Task) intent.getParcelableExtra("com.du.task.parcel");
        if (task == null) {
            task = new Task(null, null, false, new TaskList(TaskList.DEFAULT_LIST_ID));
        }
        return task;
    }

    public static Task fromJson(final String json) {
        return json == null ? null : jsonSerializer.fromJson(json, Task.class);
    }

    private String generateId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Runs after every due change made through setDue. Clearing the due date also drops reminder,
     * original reminder and repetition, since setReminder treats a reminder as needing a due date.
     * With both a due date and a reminder, Util.copyYMD is applied from the due calendar onto the
     * reminder calendar, and the result replaces the reminder; originalReminder is left as it was.
     * With a due date but no reminder, nothing changes.
     */
    private void updateReminder() {
        if (due == null) {
            reminder = null;
            originalReminder = null;
            repRule = null;
            repStart = null;
        } else if (reminder != null) {
            // Due was changed, so update reminder
            Calendar reminderCal = getReminderCal();
            Util.copyYMD(getDueCal(), reminderCal);
            reminder = reminderCal.getTime();
            Log.d(LOG_TAG, "Set task reminder to " + reminder);
        }
    }

    @Override
    public int compareTo(final Task another) {
        return DEFAULT_COMPARATOR.compare(this, another);
    }

    /**
     * Object.clone makes a shallow copy. The copy keeps the same id, so it equals the original,
     * and it shares the original's Date, Address and TaskList objects. Any clone failure is
     * rethrown unchecked.
     */
    public Task copy() {
        try {
            return (Task) super.clone();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns -1 when the task has no address. Otherwise returns the distance in meters from the
     * address to the given point, which Location.distanceBetween writes into a one-element array.
     */
    public float distanceTo(final double latitude, final double longitude) {
        float distance = -1;
        if (getAddress() != null) {
            final double longitudeAddress = getAddress().getLongitude();
            final double latitudeAddress = getAddress().getLatitude();
            final float[] results = new float[1];
            Location.distanceBetween(latitudeAddress, longitudeAddress, latitude, longitude, results);
            distance = results[0];
        }
        return distance;
    }

    @Override
    public boolean equals(final Object obj) {
        // Only the id counts, so two tasks with different text but the same id are equal; hashCode
        // follows the same rule.
        return obj != null && obj instanceof Task && Objects.equal(this.id, ((Task) obj).getId());
    }

    public void fromGTask(final com.google.api.services.tasks.model.Task gTask, final TaskList taskList) {
        this.googleTaskId = gTask.getId();
        // Any status other than exactly "completed", including null, maps to not done.
        this.done = Objects.equal("completed", gTask.getStatus());
        this.text = gTask.getTitle();
        this.note = gTask.getNotes();
        this.taskList = taskList;
        // Goes through setDue, so a Google task without a due date clears this task's reminder and
        // repetition rule.
        setDue(fromDateTime(gTask.getDue()));
    }

    public Address getAddress() {
        return address;
    }

    public String getAddressString() {
        return Util.getAddressString(address);
    }

    public int getColor() {
        // Reads the color from the owning list, so taskList must be set.
        return taskList.getColor();
    }

    public String getDateRepresentation(final Context context) {
        return Util.formatDate(context, getDue());
    }

    public String getDescription(final Context context) {
        final StringBuilder builder = new StringBuilder();
        builder.append(getText());
        if (getAddress() != null) {
            builder.append(" / @");
            builder.append(getAddressString());
        }
        if (getDue() != null) {
            builder.append(" / due: ");
            builder.append(Util.formatDate(context, getDue()));
        }
        return builder.toString();
    }

    public Date getDoneOn() {
        return doneOn;
    }

    public Date getDue() {
        return due;
    }

    public Calendar getDueCal() {
        Calendar calendar = null;
        if (due != null) {
            calendar = Calendar.getInstance();
            calendar.setTime(due);
        }
        return calendar;
    }

    public Date getEnteredDate() {
        return enteredDate;
    }

    public LatLng getGeoPoint() {
        LatLng geoPoint = null;
        if (address != null) {
            geoPoint = new LatLng(address.getLatitude(), address.getLongitude());
        }
        return geoPoint;
    }

    public String getGoogleTaskId() {
        return googleTaskId;
    }

    public String getId() {
        return id;
    }

    public int getLocationRadius() {
        return locationRadius;
    }

    public LocationStatus getLocationStatus() {
        return locationStatus;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    public Date getNextOccurance() {
        Date dueNext = null;
        // Returns null unless isRepeatable. The rule and start date are parsed again on each call,
        // and the next date is taken after the current due date.
        if (isRepeatable()) {
            final Repetition repetition = Repetition.fromRRule(getRepRule(), getRepStart());
            dueNext = repetition.getDateAfter(getDue());
        }
        return dueNext;
    }

    public String getNote() {
        return note;
    }

    public Date getOriginalReminder() {
        return originalReminder;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Gets the date of the previous occurrence of the task
     */
    public Date getPreviousOccurance() {
        Date dueBefore = null;
        // Mirrors getNextOccurance, but asks the repetition for the date before the due date.
        if (isRepeatable()) {
            Repetition repetition = Repetition.fromRRule(getRepRule(), getRepStart());
            dueBefore = repetition.getDateBefore(getDue());
        }
        return dueBefore;
    }

    public Date getReminder() {
        return reminder;
    }

    public Calendar getReminderCal() {
        Calendar calendar = null;
        if (reminder != null) {
            calendar = Calendar.getInstance();
            calendar.setTime(reminder);
        }
        return calendar;
    }

    public String getRepRule() {
        return repRule;
    }

    public Date getRepStart() {
        return repStart;
    }

    public String getShortDateRepresentation() {
        return Util.formatDateShort(getDue());
    }

    public TaskList getTaskList() {
        return taskList;
    }

    public String getText() {
        return text;
    }

    public String getTimeRepresentation(final Context context) {
        return Util.formatTime(context, getReminder());
    }

    public int getViewType() {
        // 0 marks an ordinary task row; TaskSection returns 1 for header rows.
        return 0;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    public boolean isCallAction() {
        return false;
    }

    public boolean isDone() {
        return done;
    }

    public boolean isEmpty() {
        // True for null or empty text. setText never stores an empty string, so after any setText
        // call this is effectively a null check.
        return Strings.isNullOrEmpty(text);
    }

    public boolean isRepeatable() {
        // Needs both a non-empty rule and a start date; either one alone makes the task
        // non-repeating.
        return !Strings.isNullOrEmpty(getRepRule()) && getRepStart() != null;
    }

    public boolean isSmsAction() {
        return false;
    }

    public void setAddress(final Address address) {
        this.address = address;
    }

    /**
     * doneOn records the first moment the task became done. Calling setDone(true) again keeps the
     * earlier timestamp, and setDone(false) clears it.
     */
    public void setDone(final boolean done) {
        this.done = done;
        // Save moment when we set done
        if (done && doneOn == null) {
            doneOn = new Date();
        } else if (!done) {
            doneOn = null;
        }
    }

    /**
     * Always followed by updateReminder, so the reminder moves with the due date or is cleared
     * along with it.
     */
    public void setDue(final Date due) {
        this.due = due;
        updateReminder();
    }

    public void setEnteredDate(final Date enteredDate) {
        this.enteredDate = enteredDate;
    }

    public void setGoogleTaskId(final String googleTaskId) {
        this.googleTaskId = googleTaskId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLocationRadius(final int locationRadius) {
        this.locationRadius = locationRadius;
    }

    public void setLocationStatus(final LocationStatus locationStatus) {
        this.locationStatus = locationStatus;
    }

    public void setModifiedDate(long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * A null reminder clears both reminder and originalReminder. Otherwise a due date is required:
     * if none is set, due is assigned today's midnight directly, which bypasses setDue and its
     * reminder update. Util.copyYMD is then applied from the due calendar onto the new reminder's
     * calendar, and that single instant is stored as both reminder and originalReminder.
     */
    public void setReminder(final Date reminder) {
        if (reminder == null) {
            this.reminder = null;
            originalReminder = null;
        } else {
            // If we have reminder, we need to have task due date
            if (due == null) {
                // Today midnight is the default
                due = Util.todayMidnight().getTime();
                Log.d(LOG_TAG, "Setting task due to " + due);
            }

            // Update due date and reminder to complete each other
            Calendar cal = getDueCal();
            Calendar calNew = Calendar.getInstance();
            calNew.setTime(reminder);
            Util.copyYMD(cal, calNew);

            this.reminder = calNew.getTime();
            // A separate Date object holding the same instant. snooze replaces only reminder, so
            // this value survives snoozing.
            originalReminder = calNew.getTime();
        }
    }

    public void setRepRule(String repRule) {
        this.repRule = repRule;
    }

    public void setRepStart(Date repStart) {
        this.repStart = repStart;
    }

    public void setTaskList(TaskList taskList) {
        this.taskList = taskList;
    }

    public void setText(String text) {
        // Stores only on a change and turns an empty string into null. For example, setText("")
        // stores null whether the old text was null or "a".
        if (!Objects.equal(this.text, text)) {
            this.text = Strings.emptyToNull(text);
        }
    }

    /**
     * Snooze reminder for task by the given number of minutes
     */
    public void snooze(int sleepMinutes) {
        final Date now = new Date();
        // Counts from now, not from the old reminder, and leaves due and originalReminder
        // untouched. For example, 15 minutes adds 15 * 60 * 1000 = 900,000 ms.
        final long reminderTime = now.getTime() + sleepMinutes * 60 * 1000;
        this.reminder = new Date(reminderTime);
    }

    /**
     * The checks run in order and the first match wins. A done task is DONE even if overdue. A
     * task without a due date is SOME_DAY. A due date before today's midnight is DUE, then come
     * today and tomorrow, and any later date stays LATER.
     */
    public TaskGroup taskGroup() {
        TaskGroup group = TaskGroup.LATER;
        if (isDone()) {
            group = TaskGroup.DONE;
        } else if (getDue() == null) {
            group = TaskGroup.SOME_DAY;
        } else if (getDue().before(Util.todayMidnight().getTime())) {
            group = TaskGroup.DUE;
        } else if (DateUtils.isToday(getDue().getTime())) {
            group = TaskGroup.TODAY;
        } else if (Util.isTomorrow(getDue())) {
            group = TaskGroup.TOMORROW;
        }
        return group;
    }

    public com.google.api.services.tasks.model.Task toGTask() {
        final com.google.api.services.tasks.model.Task gTask = new com.google.api.services.tasks.model.Task();
        // Maps done to "completed" and anything else to "needsAction"; "completed" is the value
        // fromGTask treats as done.
        gTask.setStatus(this.done ? "completed" : "needsAction");
        gTask.setDue(fromDate(this.due));
        gTask.setTitle(this.text);
        gTask.setNotes(this.note);
        gTask.setId(this.googleTaskId);
        return gTask;
    }

    public String toJson() {
        return jsonSerializer.toJson(this);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper("Task").omitNullValues().add("Text", this.text) //
                .add("Due", this.due) //
                .add("Reminder", this.reminder) //
                .add("Address", this.address == null ? null : this.address.getAddressLine(0)) //
                .toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Task(Parcel) constructor exactly, because a Parcel is
        // read back in sequence; any added field needs the same position on both sides. Dates are
        // written as epoch milliseconds, with 0 written for null.
        dest.writeString(this.text);
        dest.writeLong(this.due == null ? 0 : this.due.getTime());
        dest.writeByte((byte) (this.done ? 1 : 0));
        dest.writeLong(this.reminder == null ? 0 : this.reminder.getTime());
        dest.writeInt(this.locationRadius);
        dest.writeString(this.id);
        dest.writeParcelable(this.address, 0);
        dest.writeString(this.locationStatus == null ? LocationStatus.UNKNOWN.name() : this.locationStatus.name());
        dest.writeLong(this.enteredDate == null ? 0 : this.enteredDate.getTime());
        dest.writeLong(this.modifiedDate);
        dest.writeString(this.googleTaskId);

        // TaskList fields
        dest.writeString(this.taskList == null ? null : this.taskList.getId());
        // A null task list writes null strings and color 0. The reader still builds a TaskList
        // from them, so a parceled task always comes back with a non-null list.
        dest.writeString(this.taskList == null ? null : this.taskList.getName());
        dest.writeInt(this.taskList == null ? 0 : this.taskList.getColor());
        dest.writeString(this.taskList == null ? null : this.taskList.getGoogleId());

        // Repetition
        dest.writeString(this.repRule);
        dest.writeLong(this.repStart == null ? 0 : this.repStart.getTime());

        dest.writeInt(this.position);
        dest.writeString(this.note);
        dest.writeLong(this.originalReminder == null ? 0 : this.originalReminder.getTime());
    }

    public static final Parcelable.Creator<Task> CREATOR = new Parcelable.Creator<Task>() {
        @Override
        public Task createFromParcel(Parcel in) {
            return new Task(in);
        }

        @Override
        public Task[] newArray(int size) {
            return new Task[size];
        }
    };

    /**
     * Reads fields in the order writeToParcel wrote them, turning each 0 timestamp back into a
     * null date.
     */
    protected Task(Parcel in) {
        this.text = in.readString();
        long time = in.readLong();
        this.due = (time == 0) ? null : new Date(time);
        this.done = in.readByte() != 0;
        time = in.readLong();
        this.reminder = (time == 0) ? null : new Date(time);
        this.locationRadius = in.readInt();

        this.id = in.readString();
        this.address = (Address) in.readParcelable(null);
        // valueOf always gets a constant name, because the writer writes UNKNOWN for a null
        // status.
        this.locationStatus = LocationStatus.valueOf(in.readString());
        time = in.readLong();
        this.enteredDate = (time == 0) ? null : new Date(time);
        this.modifiedDate = in.readLong();
        this.googleTaskId = in.readString();

        // Rebuilds the list from the four parceled fields; ordering and modifiedDate fall back to
        // TaskList defaults. The new list's id starts null, so setId does not trip the
        // default-list guard.
        this.taskList = new TaskList();
        this.taskList.setId(in.readString());
        this.taskList.setName(in.readString());
        this.taskList.setColor(in.readInt());
        this.taskList.setGoogleId(in.readString());

        // Repetition
        this.repRule = in.readString();
        time = in.readLong();
        this.repStart = (time == 0) ? null : new Date(time);

        this.position = in.readInt();
        this.note = in.readString();

        time = in.readLong();
        this.originalReminder = (time == 0) ? null : new Date(time);
    }
}
