/*
 * Reacts to location updates from the location library. It loads the active location tasks and
 * tunes the library's polling interval by how far away the closest one is. It then checks each
 * task against its radius: entering saves ENTERED with the time and posts a notification, and
 * leaving saves LEFT. Any exception is logged and reported to analytics rather than thrown out of
 * the receiver.
 */
package com.du.android.core.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.du.android.core.Notificator;
import com.du.android.core.model.Task;
import com.du.android.core.storage.StorageFactory;
import com.du.android.core.storage.TaskStorage;
import com.du.android.core.util.Util;
import com.google.common.collect.Ordering;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary;

import java.util.Date;
import java.util.List;

public class LocationReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "LocationReceiver";

    /**
     * Blocks a repeat notification when a task is re-entered soon after its last entry. Example:
     * entered 10:00, left 10:20, back 10:40; 10:00 plus one hour is 11:00, which is not before
     * 10:40, so no notification.
     */
    private static final long ENTERED_THRESHOLD_MS = 1000 * 60 * 60; //1 hour


    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.d(LOG_TAG, "Received Location update");

            // The extra key is the library's class name. If the extra is absent, info is null and
            // the next line throws into the catch below.
            LocationInfo info = (LocationInfo) intent.getSerializableExtra("com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo");
            Log.d(LOG_TAG, "LocationInfo: " + info.toString());

            TaskStorage storage = StorageFactory.createStorage(context);
            List<Task> tasks = storage.getActiveLocationTasks(null);

            if (tasks.size() == 0) {
                Log.d(LOG_TAG, "No Location based tasks - reseting to 60 min interval");
                //60 min
                reInitializeLibrary(context, 1000 * 60 * 60, 180000);
            } else {
                // The list is non-empty here, which Ordering.min requires. It throws on an empty
                // list.
                Task closest = getClosest(info, tasks);
                float closestDistance = closest.distanceTo(info.lastLat, info.lastLong);

                // Distances are compared in metres, as the log messages show. Beyond 10,000 m the
                // interval is 15 minutes; at or within 10 km it is 4 minutes.
                if (closestDistance > 10000) {
                    Log.d(LOG_TAG, "Closest task is more than 10km away - reseting to 15 min interval");
                    //15 minutes
                    reInitializeLibrary(context, 1000 * 60 * 15, 180000);
                } else {
                    Log.d(LOG_TAG, "Closest task is less than 10km away - setting to 4 min interval");
                    //4 minutes
                    reInitializeLibrary(context, 1000 * 60 * 4, 180000);
                }

                for (Task task : tasks) {
                    if (shouldTrigger(task, info)) {
                        // Entry counts as new if the task was never entered, or if its last entry
                        // is more than ENTERED_THRESHOLD_MS in the past.
                        boolean shouldEnter = (task.getEnteredDate() == null) ||
                                (Util.addTime(task.getEnteredDate(), ENTERED_THRESHOLD_MS).before(new Date()));
                        // Both conditions are needed. A task still ENTERED is not notified again
                        // on every update, and a recent entry is suppressed even after a LEFT
                        // status.
                        if ((task.getLocationStatus() != Task.LocationStatus.ENTERED) && shouldEnter) {
                            Log.d(LOG_TAG, "Task " + task.getText() + ":\n entered location with enter date " + task.getEnteredDate());
                            task.setLocationStatus(Task.LocationStatus.ENTERED);
                            task.setEnteredDate(new Date());
                            storage.putTasks(task);
                            Notificator.sendNotification(context, task, true);
                        } else {
                            Log.d(LOG_TAG, "Task " + task.getText() + " entered again in short time period:\n"
                                    + "status:" + task.getLocationStatus() + ", entered date " + task.getEnteredDate());
                        }
                    } else {
                        // Resetting to LEFT lets a later entry notify again, once the one-hour
                        // window has passed.
                        if (task.getLocationStatus() == Task.LocationStatus.ENTERED) {
                            Log.d(LOG_TAG, "Task " + task.getText() + ":\n left location");
                            task.setLocationStatus(Task.LocationStatus.LEFT);
                            storage.putTasks(task);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error in onReceive", e);
            // Swallowing the exception here keeps one bad update from crashing the receiver. The
            // library's interval may be left unchanged if the failure came before
            // reInitializeLibrary.
            Util.sendExceptionToAnalytics(context, e);
        }
    }

    private Task getClosest(final LocationInfo info, List<Task> tasks) {
        return new Ordering<Task>() {
            @Override
            public int compare(Task lhs, Task rhs) {
                return Float.compare(lhs.distanceTo(info.lastLat, info.lastLong),
                        rhs.distanceTo(info.lastLat, info.lastLong));
            }
        }.min(tasks);
    }

    private void reInitializeLibrary(Context context, long timeframeMillis, int distancelimitMeters) {
        LocationLibrary.resetLibrary(context, timeframeMillis, distancelimitMeters);
    }

    /**
     * The check is inclusive. With a radius of 200 and a distance of 200.0, the task triggers.
     */
    private boolean shouldTrigger(Task task, LocationInfo info) {
        int threshold = task.getLocationRadius();
        float distance = task.distanceTo(info.lastLat, info.lastLong);
        Log.d(LOG_TAG, distance + "m is a distance to task " + task.getText());
        if (distance <= threshold) {
            return true;
        }

        return false;
    }
}
