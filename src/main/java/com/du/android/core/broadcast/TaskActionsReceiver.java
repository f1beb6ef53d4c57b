/*
 * Handles notification actions on a task. It first cancels the task's reminder and notification,
 * then applies a snooze or done action from int extras. It saves the task, tells local listeners
 * to refresh with it and shows a toast. Snooze is checked first and returns, so an intent carrying
 * both extras only snoozes.
 */
package com.du.android.core.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.du.android.core.R;
import com.du.android.core.ReminderScheduler;
import com.du.android.core.TaskManager;
import com.du.android.core.model.Task;
import com.du.android.core.util.Util;

public class TaskActionsReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "TaskActionsReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Task task = intent.getParcelableExtra("com.du.task.parcel");

        if (task != null) {
            ReminderScheduler rs = new ReminderScheduler(context);
            // Runs for every intent that carries a task. This includes the dismiss broadcast from
            // CommonBroadcasts, which carries neither action extra, so a dismiss only cancels.
            rs.cancelReminderAndNotification(task);

            TaskManager manager = new TaskManager(context);

            // The -1 default means a missing extra, zero or a negative value is not treated as a
            // snooze.
            int snoozeMinutes = intent.getIntExtra("com.du.task.parcel.snoozetime", -1);
            if (snoozeMinutes > 0) {
                Log.d(LOG_TAG, "Received snooze intent for " + snoozeMinutes + " minutes");

                task.snooze(snoozeMinutes);
                manager.saveTasks(task);

                // launch intent
                CommonBroadcasts.sendRefreshTaskListLocal(context, task);

                String snoozeString = Util.formatSnoozeInt(context, snoozeMinutes);
                Toast.makeText(context, context.getString(R.string.task_postponed_for, snoozeString), Toast.LENGTH_SHORT).show();
                return;
            }

            int done = intent.getIntExtra("com.du.task.parcel.done", -1);
            // Any positive value counts as done. Missing or non-positive falls through, and
            // nothing more happens.
            if (done > 0) {
                Log.d(LOG_TAG, "Received 'Done' intent");
                manager.markAsDone(task);
                manager.saveTasks(task);

                //launch intent
                CommonBroadcasts.sendRefreshTaskListLocal(context, task);

                Toast.makeText(context, context.getString(R.string.task_marked_as_done), Toast.LENGTH_SHORT).show();
                return;
            }

        }

    }

}
