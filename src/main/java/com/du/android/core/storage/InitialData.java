package com.du.android.core.storage;

import android.content.Context;
import android.util.Log;

import com.du.android.core.R;
import com.du.android.core.model.TaskList;

/**
 * Seeds the data the app needs: the default task list, which sync and new tasks rely on.
 */
public class InitialData {

    private static final String LOG_TAG = "InitialData";

    /**
     * The first-run flag is written by the location library, so this may run more than once; an
     * existing default list is kept as it is.
     */
    public static void createInitData(Context context) {
        createDefaultTaskList(context);
    }

    /**
     * Recreates the default list when it is missing, whatever the version.
     */
    public static void checkDefaultTaskList(int versionCode, Context context) {
        Log.d(LOG_TAG, "Checking default task list for version " + versionCode);
        createDefaultTaskList(context);
    }

    private static void createDefaultTaskList(Context context) {
        TaskStorage storage = StorageFactory.createStorage(context);
        if (storage.getTaskList(TaskList.DEFAULT_LIST_ID) == null) {
            Log.i(LOG_TAG, "Creating the default task list");
            TaskList taskList = new TaskList(TaskList.DEFAULT_LIST_ID);
            taskList.setName(context.getString(R.string.default_task_list));
            storage.putTaskList(taskList);
        }
    }
}
