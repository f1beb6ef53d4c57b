/*
 * Sends the app's three broadcasts: an explicit system broadcast to TaskActionsReceiver when a
 * notification is dismissed, a process-local task-list refresh through LocalBroadcastManager that
 * can carry a task, and a global widget refresh. Each call needs only a Context and keeps no state
 * between calls.
 */
package com.du.android.core.broadcast;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.du.android.core.model.Task;

public class CommonBroadcasts {

    private static final String LOG_TAG = "CommonBroadcasts";

    public static void sendNotificationDismissed(Context context, Task task) {
        Log.d(LOG_TAG, "Sending notification dismissed intent");

        Intent intent = new Intent(context, TaskActionsReceiver.class);
        intent.setAction("com.du.notification.dismiss");
        intent.putExtra("com.du.task.parcel", task);
        context.sendBroadcast(intent);
    }

    public static void sendRefreshTaskListLocal(Context context) {
        // Passes a null task, so a receiver reading the parcel extra gets null.
        sendRefreshTaskListLocal(context, null);
    }

    /** The task rides along so that a detail screen showing it can refresh its copy. */
    public static void sendRefreshTaskListLocal(Context context, Task task) {
        Log.d(LOG_TAG, "Sending refresh task list intent");

        Intent intent = new Intent();
        intent.setAction("com.du.task.refreshlist");
        intent.putExtra("com.du.task.parcel", task);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendRefreshWidgets(Context context) {
        Log.d(LOG_TAG, "Sending widget refresh intent");

        // This action string must match the IntentFilter registered in DuExtension.onInitialize
        // exactly, or the DashClock extension stops refreshing.
        Intent intent = new Intent("com.du.andrdoid.more.WIDGET_REFRESH");
        context.sendBroadcast(intent);
    }
}
