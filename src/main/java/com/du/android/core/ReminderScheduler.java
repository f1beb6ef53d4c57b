package com.du.android.core;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.du.android.core.broadcast.ReminderReceiver;
import com.du.android.core.model.Task;
import com.google.common.collect.Iterables;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary;

import java.util.Collection;
import java.util.Date;

/**
 * Handler for scheduling a reminder. 
 */
public class ReminderScheduler {

  private static final String LOG_TAG = "ReminderScheduler";

  /** Repeat interval of the reminder alarm when nagging notifications are enabled: 10 minutes. */
  private static final long NOTIFICATION_NAG_INTERVAL = 10 * 60 * 1000;

  private final Context context;

  private AlarmManager alarmManager;
  
  public ReminderScheduler(Context context) {
    this.context = context;
    this.alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
  }

  /**
   * Cancels the alarm that was set for the task and its notification.
   * 
   * @param task the task for which the notification will be cancelled
   */
  private void cancelReminderAndNotificationImpl(Task task, PendingIntent alarmIntent) {
    Log.d(LOG_TAG, "Canceling reminder/notification for task " + task);
    alarmManager.cancel(alarmIntent);
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // This id must match the one Notificator uses when posting.
    nm.cancel(task.hashCode());
  }
  
  /**
   * Built the same way for scheduling and cancelling. The same receiver and request code
   * task.hashCode() let AlarmManager.cancel match the earlier alarm, since extras are ignored in
   * matching.
   */
  private PendingIntent createIntent(Task task) {
    // The task is wrapped in a bundle instead of being put directly into the intent extras.
    Intent intent = new Intent(context, ReminderReceiver.class);
    Bundle data = new Bundle();
    // ReminderReceiver must read the Bundle under "com.du.task.parcel", then the task under "zz".
    data.putParcelable("zz", task);
    intent.putExtra("com.du.task.parcel", data);
    
    return PendingIntent.getBroadcast(context, task.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
  }

  public void cancelReminderAndNotification(Task task) {
    cancelReminderAndNotificationImpl(task, createIntent(task));
  }

  public void schedule(Task task) {

    // A null task is ignored.
    if (task != null) {
      
      PendingIntent alarmIntent = createIntent(task);
      
      // Done tasks, tasks without a reminder, and reminders already past are cancelled instead. A
      // reminder exactly at the current time is still scheduled.
      if (!task.isDone() && task.getReminder()!=null && !task.getReminder().before(new Date())) {
        Log.d(LOG_TAG, "Scheduling reminder for task " + task);
          // With nagging on, the alarm repeats every 10 minutes (600000 ms) until it is cancelled.
          if (DuApplication.isNaggingNotificationsEnabled(context))
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, task.getReminder().getTime(), NOTIFICATION_NAG_INTERVAL, alarmIntent);
          else
            alarmManager.set(AlarmManager.RTC_WAKEUP, task.getReminder().getTime(), alarmIntent);
      } else {
        cancelReminderAndNotificationImpl(task, alarmIntent);
      }

      // Pending tasks with an address need location updates, so start the location alarm and listener.
      if (!task.isDone() && task.getAddress() != null) {
        LocationLibrary.forceLocationUpdate(context);
        LocationLibrary.startAlarmAndListener(context);
      }
    }

  }

  public void schedule(boolean asyncTask, Collection<Task> tasks) {
    schedule(asyncTask, Iterables.toArray(tasks, Task.class));
  }
  
  @SuppressWarnings("unchecked")
  public void schedule(boolean asyncTask, final Task ... tasks) {
    
    // The synchronous path runs on the caller's thread. The async path schedules on a background
    // thread and returns at once.
    if (!asyncTask) {
      for (Task task: tasks)
        schedule(task);
    } else {
      new AsyncTask<Task, Void, Void>() {
        
        @Override
        protected Void doInBackground(Task ... localTasks) {
          for (Task task: localTasks)
            schedule(task);

          return null;
        }
        
      }.execute(tasks);
    }
  }

}
