package com.du.android.core;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.du.android.core.model.CalendarTask;
import com.du.android.core.model.Repetition;
import com.du.android.core.model.Task;
import com.du.android.core.model.TaskList;
import com.du.android.core.model.TaskSection;
import com.du.android.core.util.Util;
import com.google.common.base.Strings;

/**
 * Binds one kind of row into a TaskListAdapter.ViewHolder.
 */
public abstract class TaskViewStrategy<T extends Task> {

    public abstract void apply(T item, TaskList taskList, TaskListAdapter.ViewHolder holder);

    /**
     * A null text hides the view.
     */
    static void setText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    /**
     * A card row of a stored task.
     */
    public static class DefaultTaskStrategy extends TaskViewStrategy<Task> {
        private final Activity context;

        public DefaultTaskStrategy(Activity context) {
            this.context = context;
        }

        @Override
        public void apply(Task item, TaskList taskList, TaskListAdapter.ViewHolder holder) {
            holder.textView.setText(item.getText());
            setText(holder.noteView, Strings.isNullOrEmpty(item.getNote()) ? null : item.getNote());
            setText(holder.taskTextDue, item.getDateRepresentation(context));
            setText(holder.taskTextReminder, item.getTimeRepresentation(context));
            setText(holder.taskTextLocation, item.getAddressString());
            setText(holder.taskTextRepetition, item.isRepeatable()
                    ? Repetition.fromRRule(item.getRepRule(), item.getRepStart()).toReadableString(context) : null);
            setText(holder.taskDoneTimestamp, Util.formatDate(context, item.getDoneOn()));
            holder.taskViewColor.setBackgroundColor(item.getColor());
            holder.taskActionMarkerImageView.setVisibility(View.GONE);
        }
    }

    /**
     * A calendar event: its calendar in the note line, its day and time as the due.
     */
    public static class CalendarTaskStrategy extends TaskViewStrategy<CalendarTask> {
        private final Activity context;

        public CalendarTaskStrategy(Activity context) {
            this.context = context;
        }

        @Override
        public void apply(CalendarTask item, TaskList taskList, TaskListAdapter.ViewHolder holder) {
            String time = item.getTimeRepresentation(context);
            holder.textView.setText(item.getText());
            setText(holder.noteView, item.getCalendarTitle());
            setText(holder.taskTextDue, item.getDateRepresentation(context) + (time == null ? "" : " " + time));
            setText(holder.taskTextReminder, null);
            setText(holder.taskTextLocation, null);
            setText(holder.taskTextRepetition, null);
            setText(holder.taskDoneTimestamp, null);
            holder.taskViewColor.setBackgroundColor(item.getColor());
            holder.taskActionMarkerImageView.setVisibility(View.GONE);
        }
    }

    /**
     * A section header: the group's label.
     */
    public static class TaskSectionStrategy extends TaskViewStrategy<TaskSection> {
        @Override
        public void apply(TaskSection item, TaskList taskList, TaskListAdapter.ViewHolder holder) {
            holder.headerTextView.setText(item.taskGroup().label);
        }
    }

    /**
     * A birthday: bound like a task, with the action marker shown (a tap opens BirthdayDialog).
     */
    public static class BirtdayTaskStrategy extends DefaultTaskStrategy {
        public BirtdayTaskStrategy(Activity context) {
            super(context);
        }

        @Override
        public void apply(Task item, TaskList taskList, TaskListAdapter.ViewHolder holder) {
            super.apply(item, taskList, holder);
            holder.taskActionMarkerImageView.setVisibility(View.VISIBLE);
        }
    }
}
