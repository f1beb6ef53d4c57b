/*
 * DashClock extension that lists upcoming tasks. onInitialize opens storage and registers
 * TaskChangeReceiver for the widget-refresh action, so CommonBroadcasts.sendRefreshWidgets
 * triggers onUpdateData; onDestroy unregisters it. onUpdateData reads the day limit and task list
 * chosen in ExtensionSettingsActivity, fetches up to 50 upcoming tasks and publishes their count,
 * a plural title and at most five one-line bullets.
 */
package com.du.android.core.dashclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.du.android.core.R;
import com.du.android.core.TaskListActivity;
import com.du.android.core.model.Task;
import com.du.android.core.model.TaskList;
import com.du.android.core.storage.StorageFactory;
import com.du.android.core.storage.TaskStorage;
import com.du.android.core.util.Util;
import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.common.base.CharMatcher;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.List;

public class DuExtension extends DashClockExtension {

    private static final String LOG_TAG = "DuExtension";

    /**
     * Assigned in onInitialize. onUpdateData depends on it being set first.
     */
    private TaskStorage storage;

    TaskChangeReceiver taskChangeReceiver;


    class TaskChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "Received task changed broadcast");

            // The broadcast gives no DashClock reason, so the update reports
            // UPDATE_REASON_UNKNOWN.
            onUpdateData(UPDATE_REASON_UNKNOWN);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws for a receiver that is not registered. The catch lets
        // destruction continue either way.
        if (taskChangeReceiver != null) {
            try {
                unregisterReceiver(taskChangeReceiver);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onInitialize(boolean isReconnect) {
        super.onInitialize(isReconnect);

        storage = StorageFactory.createStorage(this);

        //This allows to receive updates when screen is turned on
        setUpdateWhenScreenOn(true);

        // onInitialize can run again on reconnect. Dropping the old receiver first avoids two
        // registrations answering the same broadcast.
        if (taskChangeReceiver != null) {
            try {
                unregisterReceiver(taskChangeReceiver);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        IntentFilter filter = new IntentFilter("com.du.andrdoid.more.WIDGET_REFRESH");
        taskChangeReceiver = new TaskChangeReceiver();
        registerReceiver(taskChangeReceiver, filter);
    }

    @Override
    protected void onUpdateData(int reason) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference keys and value formats match those written by ExtensionSettingsActivity.
        // "0" is the entry labelled as all days.
        String forTheNextDays = prefs.getString("extension_limit", "0");
        String tasklistId = prefs.getString("extension_tasklist", TaskList.OVERVIEW.getId());
        // Integer.valueOf throws on a non-numeric string. The settings list stores only "0"
        // through "14".
        int limitDays = Integer.valueOf(forTheNextDays);

        List<Task> overviewTasks = storage.getUpcomingTasks(tasklistId, limitDays, 50);
        // Sorting uses Task's natural ordering, so the five bullets are the first five in that
        // order.
        Collections.sort(overviewTasks);

        // first five tasks, each reduced to its first line
        Iterable<String> trasformedTasks = Iterables.transform(Iterables.limit(overviewTasks, 5), new Function<Task, String>() {
            @Override
            public String apply(Task input) {
                String text = input.getText();
                // Only the first line is kept. Example: "Buy milk\nand eggs" becomes "Buy milk".
                int newLine = CharMatcher.anyOf("\n").indexIn(text);
                if (newLine >= 0) {
                    text = text.substring(0, newLine);
                }

                // Character 8226 is the Unicode bullet (U+2022), prefixed to each entry.
                return Character.toString((char) 8226) + " " + Util.ellipsize(text, 35, 0);
            }
        });
        String taskNames = Joiner.on("\n").join(trasformedTasks);

        Log.d(LOG_TAG, "Publishing DashClock update");

        // The count covers all fetched tasks (up to 50), not just the five shown in the body.
        String tasks = getResources().getQuantityString(R.plurals.tasks, overviewTasks.size(), overviewTasks.size());

        // The extension hides itself when there are no upcoming tasks.
        publishUpdate(new ExtensionData()
                .visible(overviewTasks.size() > 0)
                .icon(R.drawable.ic_du_notification)
                .status(overviewTasks.size() + "")
                .expandedTitle(tasks)
                .expandedBody(taskNames)
                .clickIntent(new Intent(this, TaskListActivity.class))
        );
    }
}
