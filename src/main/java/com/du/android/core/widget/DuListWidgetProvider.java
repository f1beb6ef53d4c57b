/*
 * Drives the task-list home screen widget. onUpdate rebuilds each widget's RemoteViews from its
 * WidgetSettings: background colour, today's day and weekday, buttons that open the task list, a
 * new task or a calendar insert screen, and a list backed by ListWidgetService. Taps on list rows
 * come back to onReceive as a WIDGET_LIST_ITEM_CLICK broadcast carrying the row's filled-in
 * extras. onReceive then forwards them to TaskActionsReceiver or opens the task. A WIDGET_REFRESH
 * broadcast makes every placed widget of this provider reload its list data.
 */
package com.du.android.core.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.du.android.core.CalendarManager;
import com.du.android.core.R;
import com.du.android.core.TaskDetailActivity;
import com.du.android.core.TaskListActivity;
import com.du.android.core.WidgetSettingsActivity;
import com.du.android.core.broadcast.TaskActionsReceiver;
import com.du.android.core.model.BirthdayTask;
import com.du.android.core.model.CalendarTask;
import com.du.android.core.model.Task;
import com.du.android.core.model.WidgetSettings;
import com.du.android.core.util.Util;
import com.google.common.base.Objects;
import com.google.common.collect.Range;

import java.util.Arrays;
import java.util.Date;

public class DuListWidgetProvider extends AppWidgetProvider {
    private static final String LOG_TAG = "DuWidgetProvider";

    /**
     * Every PendingIntent here uses appWidgetId as its request code, so each widget gets its own
     * intents, and FLAG_CANCEL_CURRENT replaces those from an earlier update instead of reusing
     * them.
     */
    private void updateWidgets(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Range<Integer> widgetsWithData) {
        WidgetSettings settings = WidgetSettingsActivity.getWidgetSettings(appWidgetId);
        RemoteViews updateViews = new RemoteViews(context.getPackageName(),
                settings.getLayoutReference());
        updateViews.setInt(R.id.widget_container, "setBackgroundColor", settings.getBgColor());
        // Day of month as two digits and short weekday name, for example "07" and "Tue" for
        // Tuesday the 7th in an English locale.
        updateViews.setTextViewText(R.id.widget_today_date, Util.formatDate(new Date(), "dd"));
        updateViews.setTextViewText(R.id.widget_today_day, Util.formatDate(new Date(), "EEE"));

        Intent tasksIntent = new Intent(context, TaskListActivity.class);
        tasksIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingTasksIntent = PendingIntent.getActivity(context, appWidgetId,
                tasksIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Only the date text opens the task list; CLEAR_TOP brings an existing TaskListActivity to
        // the top instead of stacking another one.
        updateViews.setOnClickPendingIntent(R.id.widget_today_date, pendingTasksIntent);

        // Set the empty view to be displayed if the collection is empty. It must be a sibling
        // view of the collection view.
        updateViews.setEmptyView(R.id.widgetListView, android.R.id.empty);

        /* Add new task */
        Intent detailIntent = new Intent(context, TaskDetailActivity.class);
        detailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingDetailIntent = PendingIntent.getActivity(context, appWidgetId,
                detailIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.widget_task_create_btn, pendingDetailIntent);

        /* Add new calendar event */
        PendingIntent pendingCalendarDetailIntent = PendingIntent.getActivity(context, appWidgetId,
                CalendarManager.createCalendarInsertIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.widget_event_create_btn, pendingCalendarDetailIntent);

        Intent intent = new Intent(context, ListWidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Extras are ignored when the system compares intents, so writing the whole intent, widget
        // id included, into its data URI keeps each widget's adapter intent distinct and stops
        // widgets from sharing one list.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        updateViews.setRemoteAdapter(R.id.widgetListView, intent);

        Intent clickIntent = new Intent("com.du.andrdoid.more.WIDGET_LIST_ITEM_CLICK");
        // Template for all row taps; the fill-in intents set per row in TaskViewsFactory.getViewAt
        // are merged into it, which is how the task extras reach onReceive.
        PendingIntent clickPI = PendingIntent.getBroadcast(context, appWidgetId, clickIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        updateViews.setPendingIntentTemplate(R.id.widgetListView, clickPI);

        appWidgetManager.updateAppWidget(appWidgetId, updateViews);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, "OnReceive(): " + intent.getAction());

        if (Objects.equal(intent.getAction(), "com.du.andrdoid.more.WIDGET_REFRESH")) {
            Log.d(LOG_TAG, "Got widget refresh request");

            // notifyAppWidgetViewDataChanged makes each list's factory run onDataSetChanged, which
            // in TaskViewsFactory reloads tasks from storage; the length check skips the call when
            // no widget is placed.
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, DuListWidgetProvider.class);
            int[] widgetsToRefresh = mgr.getAppWidgetIds(cn);

            if (widgetsToRefresh.length > 0) {
                mgr.notifyAppWidgetViewDataChanged(widgetsToRefresh, R.id.widgetListView);
            }
        } else if (Objects.equal(intent.getAction(), "com.du.andrdoid.more.WIDGET_LIST_ITEM_CLICK")) {
            Task task = (Task) intent.getExtras().getParcelable("com.du.task.parcel");

            // Only the presence of the done key is tested, and TaskViewsFactory puts it only on
            // the button area of plain tasks, so calendar and birthday buttons and whole-row taps
            // fall through to opening the task.
            if (intent.getExtras().containsKey("com.du.task.parcel.done")) {
                // The same intent, with its extras intact, is sent explicitly to
                // TaskActionsReceiver.
                intent.setClass(context, TaskActionsReceiver.class);
                context.sendBroadcast(intent);
            } else {
                if (task instanceof CalendarTask) {
                    CalendarManager.viewCalendarEventInCalendarApp((CalendarTask) task, context, true);
                } else if (task instanceof BirthdayTask) {
                    Intent startAppIntent = new Intent(context, TaskListActivity.class);
                    // A broadcast receiver has no activity task of its own, so starting an
                    // activity from here needs FLAG_ACTIVITY_NEW_TASK.
                    startAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // A birthday opens the task list with the birthday attached, not the detail
                    // screen used for plain tasks.
                    startAppIntent.putExtra("com.du.task.parcel", (BirthdayTask) task);
                    context.startActivity(startAppIntent);
                } else {
                    Intent startEditIntent = new Intent(context, TaskDetailActivity.class);
                    startEditIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startEditIntent.putExtra("com.du.task.parcel", task);
                    context.startActivity(startEditIntent);
                }
            }
        } else {
            // Other actions, the standard widget update included, go to AppWidgetProvider, which
            // dispatches them to onUpdate and the other callbacks.
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context ctxt, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        int N = appWidgetIds.length;

        Log.d(LOG_TAG, "onUpdate(), widgets count: " + N + " | " + Arrays.toString(appWidgetIds));

        for (int i = 0; i < N; i++) {
            updateWidgets(ctxt, appWidgetManager, appWidgetIds[i], null);
        }

        super.onUpdate(ctxt, appWidgetManager, appWidgetIds);
    }
}
