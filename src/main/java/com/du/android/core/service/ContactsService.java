package com.du.android.core.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.du.android.core.ContactsManager;
import com.du.android.core.DuApplication;
import com.du.android.core.ReminderScheduler;
import com.du.android.core.model.BirthdayTask;
import com.du.android.core.model.Contact;

import java.util.Date;

/**
 * Schedules a reminder for each birthday of today and tomorrow, then stops. While birthday
 * reminders are on, a daily alarm starts it again.
 */
public class ContactsService extends IntentService {

    private static final String LOG_TAG = "ContactsService";

    public ContactsService() {
        super(LOG_TAG);
    }

    /**
     * Starts the service or stops it, as the birthday_reminder setting and the READ_CONTACTS
     * permission allow.
     */
    public static void checkServiceState(Context context) {
        if (DuApplication.isBirthdayReminderEnabled(context)
                && context.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            startService(context);
        } else {
            stopService(context);
        }
    }

    private static PendingIntent createAlarmIntent(Context context) {
        Intent intent = new Intent(context, ContactsService.class);
        return PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void startService(Context context) {
        Log.d(LOG_TAG, "Starting birthday reminders");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Setting the alarm again replaces it, so the next run is a day after the latest start.
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, createAlarmIntent(context));
        context.startService(new Intent(context, ContactsService.class));
    }

    public static void stopService(Context context) {
        Log.d(LOG_TAG, "Stopping birthday reminders");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(createAlarmIntent(context));
        context.stopService(new Intent(context, ContactsService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ReminderScheduler scheduler = new ReminderScheduler(this);
        Date now = new Date();
        // Days 1 covers today and tomorrow, so a birthday is scheduled even when the next daily
        // run comes after its reminder time.
        for (Contact contact : new ContactsManager(this).getContactsWithUpcomingBirthdays(1)) {
            BirthdayTask task = new BirthdayTask(contact);
            // A past reminder would make the scheduler cancel the birthday's notification.
            if (task.getReminder().after(now)) {
                scheduler.schedule(task);
            }
        }
    }
}
