/*
 * Posts a reminder notification for a task and then briefly wakes the screen. sendNotification
 * builds the tap intent and hands it to createBaseNotification, which sets the title, icons and
 * swipe-away intent. It then adds either birthday actions (dial, text chooser, done) or general
 * actions (done plus two snooze choices). sendNotification then sets lights and, unless silent,
 * sound and vibration read from shared preferences. The task's hashCode is the notification id and
 * the request code for most PendingIntents, so a new notification for the same task replaces the
 * earlier one.
 */
package com.du.android.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.util.Log;

import com.du.android.core.broadcast.TaskActionsReceiver;
import com.du.android.core.model.BirthdayTask;
import com.du.android.core.model.Task;
import com.du.android.core.util.Util;

public class Notificator {

  private static final String LOG_TAG = "Notificator";
  
  /**
   * Small status-bar icon used for every notification built here.
   */
  private static int icon = R.drawable.ic_du_notification;

  private static void buildBirthdayNotificationActions(final Context context, final BirthdayTask task, NotificationCompat.Builder builder) {
    
    Log.d(LOG_TAG, "Building notification actions for birthday task "+task.getText());
    
    // The dial action is added only when the contact has a primary phone; ACTION_DIAL opens the
    // dialer with the number filled in but does not place the call.
    if (task.getContact().getPrimaryPhone()!=null) {
      Intent callIntent = new Intent(Intent.ACTION_DIAL);
      callIntent.setData(Uri.parse("tel:"+task.getContact().getPrimaryPhone()));
      // FLAG_CANCEL_CURRENT replaces an earlier identical PendingIntent, and FLAG_ONE_SHOT lets
      // this one fire only once.
      PendingIntent pendingCallIntent = PendingIntent.getActivity(context, task.hashCode(), callIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);
      builder.addAction(R.drawable.ic_action_device_access_call, context.getString(R.string.call), pendingCallIntent);
    }
    
    // Wrapping the send-text intent in a chooser lets the user pick which app sends the greeting.
    Intent smsIntent = Intent.createChooser(ContactsManager.createSendTextIntent(task, context), context.getString(R.string.bd_chooser_title));
    PendingIntent pendingSmsIntent = PendingIntent.getActivity(context, task.hashCode(), smsIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);
    builder.addAction(R.drawable.ic_action_social_chat, context.getString(R.string.bd_action_text), pendingSmsIntent);
    
    // The done action sends extra value 2 under the done key, the same as the done button on
    // ordinary tasks.
    builder.addAction(R.drawable.ic_action_navigation_accept, context.getString(R.string.done), createActionIntent(context, task, "com.du.task.parcel.done", 2));
    
  }

  /**
   * Broadcast to TaskActionsReceiver fired when the user swipes the notification away.
   */
  private static PendingIntent buildDeleteIntent(Context context, final Task task) {
    Intent iDelete = new Intent(context, TaskActionsReceiver.class);
    iDelete.setAction("com.du.notification.dismiss");
    iDelete.putExtra("com.du.task.parcel", task);
    // FLAG_UPDATE_CURRENT keeps an existing PendingIntent for this task but refreshes its extras
    // with the current task.
    return PendingIntent.getBroadcast(context, task.hashCode(), iDelete, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private static void buildNotificationActions(final Context context, final Task task, NotificationCompat.Builder builder) {
    
    // Two snooze lengths in minutes; indexes 0 and 1 are read, so the array needs at least two
    // entries.
    int[] prefVals = Util.getTotalSnoozeMinutes(context);
    builder.addAction(R.drawable.ic_done_white_18dp, context.getString(R.string.done), createActionIntent(context, task, "com.du.task.parcel.done", 2));
    // The label is formatted from the minutes, and the same minutes go out as the snooze extra
    // value.
    builder.addAction(R.drawable.ic_snooze_white_18dp, Util.formatSnoozeInt(context, prefVals[0]), createActionIntent(context, task, "com.du.task.parcel.snoozetime", prefVals[0]));
    builder.addAction(R.drawable.ic_snooze_white_18dp, Util.formatSnoozeInt(context, prefVals[1]), createActionIntent(context, task, "com.du.task.parcel.snoozetime", prefVals[1]));
    
    // Subtext priority is address first, then the due date as abbreviated weekday, date and month,
    // then an empty string.
    if (task.getAddress()!=null)
      builder.setSubText(task.getAddressString());
    else if (task.getDue()!=null)
      builder.setSubText(DateUtils.formatDateTime(context, task.getDue().getTime(), DateUtils.FORMAT_SHOW_WEEKDAY|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_WEEKDAY|DateUtils.FORMAT_ABBREV_MONTH));
    else
      builder.setSubText("");
  }
  
  private static PendingIntent createActionIntent(final Context context, final Task task, final String extraKey, final int extraValue) {
    Log.d(LOG_TAG, "Creating Pending intent with extra key "+extraKey+" and value "+extraValue);
    Intent intent = new Intent(context, TaskActionsReceiver.class);
    intent.putExtra("com.du.task.parcel", task);
    intent.putExtra(extraKey, extraValue);
    
    // Intents that differ only in extras count as equal to PendingIntent, so the request code sums
    // the task hash, key hash and value. This keeps done (value 2) and each snooze length apart;
    // otherwise FLAG_CANCEL_CURRENT would cancel the sibling buttons.
    return PendingIntent.getBroadcast(context, task.hashCode()+extraKey.hashCode()+extraValue, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);
  }

  private static NotificationCompat.Builder createBaseNotification(final Context context, final Task task, boolean silent, PendingIntent pIntent) {
    Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
    // setAutoCancel removes the notification when its banner is tapped.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setContentTitle(task.getText()).setSmallIcon(icon).setLargeIcon(b).setContentIntent(pIntent).setAutoCancel(true);
    if (task instanceof BirthdayTask)
      buildBirthdayNotificationActions(context, (BirthdayTask) task, builder);
    else
      buildNotificationActions(context, task, builder);
      
    // Set after the actions so every task type gets the same dismiss broadcast.
    builder.setDeleteIntent(buildDeleteIntent(context, task));
    return builder;
  }

  @SuppressWarnings("deprecation")
  private static void lightUpScreen(Context context) {
    try {
      android.os.PowerManager pm = (android.os.PowerManager) context.getSystemService(Context.POWER_SERVICE);
      // The screen is woken only if it is currently off.
      if (!pm.isScreenOn()) {
        // ACQUIRE_CAUSES_WAKEUP turns the screen on, and ON_AFTER_RELEASE keeps it lit a little
        // longer after the lock ends.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                                  PowerManager.ON_AFTER_RELEASE, "MyLock");
        // The one-second timeout releases the lock on its own, so no explicit release is needed.
        wl.acquire(1000);
      }
    } catch (Exception e) {
      //ignore
    }
  }

  @SuppressWarnings("deprecation")
  public static void sendNotification(Context context, final Task task, boolean silent) {

    // Birthday tasks open the task list; every other task opens its detail screen.
    Class<?> activityTarget = task instanceof BirthdayTask ? TaskListActivity.class : TaskDetailActivity.class;
    
    // Main action - the user taps the notification banner
    Intent intent = new Intent(context, activityTarget);
    // CLEAR_TOP reuses an activity already in the stack and closes those above it.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("com.du.task.parcel", task);
    intent.putExtra("com.du.task.parcel.from.notification", true);
    // Uses the same request code as the notification id, so repeated reminders for one task update
    // this intent's extras.
    PendingIntent pIntent = PendingIntent.getActivity(context, task.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    
    NotificationCompat.Builder builder = createBaseNotification(context, task, silent, pIntent);
    
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    Notification notification = builder.build();
    // Assigned after building, so it replaces any defaults; sound and vibration are set separately
    // by setNotificationSound, unless the notification is silent.
    notification.defaults = Notification.DEFAULT_LIGHTS;
    notification.flags |= Notification.FLAG_AUTO_CANCEL;
    if (!silent)
      setNotificationSound(notification, context);

    // ReminderScheduler cancels the notification through this same hashCode id.
    nm.notify(task.hashCode(), notification);
    // Called after notify, and its exceptions are swallowed, so a wake-lock failure cannot stop
    // the notification from posting.
    lightUpScreen(context);

  }

  private static void setNotificationSound(Notification notification, Context context) {

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    // When unset, sound and vibration both default to on, using the system notification sound.
    boolean soundEnabled = prefs.getBoolean("notifications_enabled", true);
    String ringtoneUri = prefs.getString("notifications_ringtone", "content://settings/system/notification_sound");
    boolean vibrate = prefs.getBoolean("notifications_vibrate", true);
    
    if (soundEnabled) {
      notification.sound = Uri.parse(ringtoneUri);
      // Vibration is applied only when sound is enabled. The pattern means wait 0 ms, vibrate 500,
      // pause 500, vibrate 800.
      if (vibrate)
        notification.vibrate = new long[] { 0, 500, 500, 800 };
    }
  }
}
