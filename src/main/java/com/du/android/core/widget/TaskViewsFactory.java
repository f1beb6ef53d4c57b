/*
 * Supplies the rows of one widget's task list. The constructor reads the widget id from the
 * service intent and loads that widget's settings once. onCreate opens task storage, scales the
 * six icons and loads the first tasks, and onDataSetChanged reloads them when the list is
 * refreshed. getViewAt builds a row per task, sets its text, visibility and an icon by task kind,
 * and attaches fill-in intents that the provider's click template turns into a
 * WIDGET_LIST_ITEM_CLICK broadcast.
 */
package com.du.android.core.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.du.android.core.R;
import com.du.android.core.WidgetSettingsActivity;
import com.du.android.core.model.BirthdayTask;
import com.du.android.core.model.CalendarTask;
import com.du.android.core.model.Task;
import com.du.android.core.model.WidgetSettings;
import com.du.android.core.storage.StorageFactory;
import com.du.android.core.storage.TaskStorage;
import com.du.android.core.util.Util;

import java.util.List;

public class TaskViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context ctxt = null;
    /**
     * INVALID_APPWIDGET_ID when the intent carries no id, and settings are then looked up for that
     * value.
     */
    private int appWidgetId;

    private List<Task> tasks;
    /**
     * Assigned only in the constructor; onDataSetChanged reloads tasks but keeps these settings.
     */
    private WidgetSettings widgetSettings;
    /**
     * Dark and light icon pairs, set in onCreate, so getViewAt depends on onCreate having run.
     */
    private Bitmap iconCal;
    private Bitmap iconBd;
    private Bitmap iconDone;
    private Bitmap iconCalLight;
    private Bitmap iconBdLight;
    private Bitmap iconDoneLight;
    private TaskStorage storage;


    public TaskViewsFactory(Context ctxt, Intent intent) {
        this.ctxt = ctxt;
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        widgetSettings = WidgetSettingsActivity.getWidgetSettings(appWidgetId);
    }

    /**
     * Theme 0 picks the plain icons and any other value picks the light ones; CalendarTask is
     * tested before BirthdayTask, and every other task gets the done icon, so a birthday under
     * theme 1 gets iconBdLight.
     */
    private Bitmap selectIconBasedOnTheme(Task task, int taskTheme) {
        Bitmap bd = taskTheme == 0 ? iconBd : iconBdLight;
        Bitmap cal = taskTheme == 0 ? iconCal : iconCalLight;
        Bitmap done = taskTheme == 0 ? iconDone : iconDoneLight;

        return task instanceof CalendarTask ? cal : (task instanceof BirthdayTask ? bd : done);
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    /**
     * Ids come from the task's hashCode and hasStableIds reports them stable, so the host may
     * match rows across reloads by this value.
     */
    @Override
    public long getItemId(int position) {
        return tasks.get(position).hashCode();
    }

    /**
     * Returning null lets the host show its default loading row.
     */
    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        final Task task = tasks.get(position);
        RemoteViews row = new RemoteViews(ctxt.getPackageName(), widgetSettings.getTaskItemLayout());

        // With colours off, the strip's visibility is left as the row layout defines it.
        if (widgetSettings.isShowColors()) {
            row.setInt(R.id.widget_task_color, "setBackgroundColor", task.getColor());
            row.setViewVisibility(R.id.widget_task_color, View.VISIBLE);
        }

        row.setTextViewText(R.id.widged_task_text, task.getText());
        row.setFloat(R.id.widged_task_text, "setTextSize", widgetSettings.getPrimaryFontSize());

        String dateRep = task.getShortDateRepresentation();
        row.setTextViewText(R.id.widget_task_date_text, dateRep);
        row.setFloat(R.id.widget_task_date_text, "setTextSize", widgetSettings.getSecondaryFontSize());

        row.setTextViewText(R.id.widget_task_time_text, task.getTimeRepresentation(ctxt));
        row.setFloat(R.id.widget_task_time_text, "setTextSize", widgetSettings.getSecondaryFontSize());

        row.setTextViewText(R.id.widget_task_location_text, task.getAddressString());
        row.setFloat(R.id.widget_task_location_text, "setTextSize", widgetSettings.getSecondaryFontSize());

        // Rows with no date, time or address hide those views instead of leaving blank lines.
        row.setViewVisibility(R.id.widget_task_date_text, dateRep == null ? View.GONE : View.VISIBLE);
        row.setViewVisibility(R.id.widget_task_time_text, task.getTimeRepresentation(ctxt) == null ? View.GONE : View.VISIBLE);
        row.setViewVisibility(R.id.widget_task_location_text, task.getAddressString() == null ? View.GONE : View.VISIBLE);

        row.setViewVisibility(R.id.widget_task_done_btn, widgetSettings.isShowDoneButton() ? View.VISIBLE : View.GONE);

        // The branches differ only in the extras put on the button area: calendar tasks add type
        // 1, birthdays add nothing more, and other tasks add the done key, which makes the
        // provider hand the tap to TaskActionsReceiver instead of opening the task.
        if (task instanceof CalendarTask) {
            row.setImageViewBitmap(R.id.widget_task_done_btn, selectIconBasedOnTheme(task, widgetSettings.getTheme()));

            Intent i = new Intent();
            i.putExtra("com.du.task.parcel", (CalendarTask) task);
            i.putExtra("type", 1);
            row.setOnClickFillInIntent(R.id.widget_task_btn_container, i);
        } else if (task instanceof BirthdayTask) {
            row.setImageViewBitmap(R.id.widget_task_done_btn, selectIconBasedOnTheme(task, widgetSettings.getTheme()));

            Intent i = new Intent();
            i.putExtra("com.du.task.parcel", (BirthdayTask) task);
            row.setOnClickFillInIntent(R.id.widget_task_btn_container, i);
        } else {
            row.setImageViewBitmap(R.id.widget_task_done_btn, selectIconBasedOnTheme(task, widgetSettings.getTheme()));

            Intent i = new Intent();
            i.putExtra("com.du.task.parcel", task);
            i.putExtra("com.du.task.parcel.done", 2);
            row.setOnClickFillInIntent(R.id.widget_task_btn_container, i);
        }

        // Whole-row taps carry the task and type 1 for calendar tasks or 0 otherwise, without the
        // done key, so the provider opens the task.
        Intent fillIntent = new Intent();
        fillIntent.putExtra("com.du.task.parcel", task);
        fillIntent.putExtra("type", (task instanceof CalendarTask ? 1 : 0));
        row.setOnClickFillInIntent(R.id.widget_task_item_container, fillIntent);

        return (row);
    }

    /**
     * Each row uses widgetSettings.getTaskItemLayout, so one view type covers the list.
     */
    @Override
    public int getViewTypeCount() {
        return (1);
    }

    @Override
    public boolean hasStableIds() {
        return (true);
    }

    @Override
    public void onCreate() {
        storage = StorageFactory.createStorage(ctxt);

        iconCal = Util.scaledBitmapFromResource(ctxt, R.drawable.ic_action_collections_go_to_today, 26);
        iconCalLight = Util.scaledBitmapFromResource(ctxt, R.drawable.ic_action_collections_go_to_today_light, 26);

        iconDone = Util.scaledBitmapFromResource(ctxt, R.drawable.ic_action_navigation_accept, 26);
        iconDoneLight = Util.scaledBitmapFromResource(ctxt, R.drawable.ic_action_navigation_accept_light, 26);

        iconBd = Util.scaledBitmapFromResource(ctxt, R.drawable.ic_action_bd, 26);
        iconBdLight = Util.scaledBitmapFromResource(ctxt, R.drawable.ic_action_bd_light, 26);

        // Loads the first list so getCount and getViewAt have tasks before any refresh.
        onDataSetChanged();
    }

    /**
     * Fetches upcoming tasks for the widget's list id and day count; it needs the storage created
     * in onCreate.
     */
    @Override
    public void onDataSetChanged() {
        tasks = storage.getUpcomingTasks(widgetSettings.getTaskListId(),
                widgetSettings.getNextDaysCount(), 50);
    }

    @Override
    public void onDestroy() {

    }
}
