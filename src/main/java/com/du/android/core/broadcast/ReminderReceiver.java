/*
 * Handles a reminder alarm. It unwraps a Bundle from the parcel extra, reads the task stored under
 * key "zz" and posts a non-location notification for it.
 */
package com.du.android.core.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.du.android.core.Notificator;
import com.du.android.core.model.Task;

public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle bundle = intent.getParcelableExtra("com.du.task.parcel");
        Task task = bundle.getParcelable("zz");

        // A bundle without a task under that key yields null, and nothing is shown.
        if (task != null) {
            Log.d(null, "Got Reminder intent for task " + task.getText());
            Notificator.sendNotification(context, task, false);
        }
    }
}
