package com.du.android.core;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.du.android.core.model.Task;
import com.du.android.core.model.TaskList;
import com.du.android.core.storage.StorageFactory;
import com.du.android.core.storage.TaskStorage;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.Tasks;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Async task for syncrhonizing local tasks in "du" application with cloud, specificaly Google Tasks API
 */
public class SyncTasksAsyncTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Static so run() refuses a second sync from any caller. It is set in onPreExecute and cleared
     * on success, on failure and on cancel.
     */
    public static boolean syncInProgress;
    private static final String TAG = "GTASKS";

    private TaskStorage storage;
    final Tasks client;
    private final JsonFactory jsonFactory = new GsonFactory();
    private final HttpTransport transport = AndroidHttp.newCompatibleTransport();
    final TaskListActivity activity;

    private TaskManager taskManager;
    private SharedPreferences prefs;
    private TaskList activityList;

    SyncTasksAsyncTask(TaskListActivity activity) {
        this.activity = activity;
        client = new Tasks.Builder(transport, jsonFactory, DuApplication.getCredential(activity)).setApplicationName("/Du:/3.0").build();
        storage = StorageFactory.createStorage(this.activity);
        prefs = DuApplication.getDuPreferences(this.activity);
        taskManager = new TaskManager(this.activity);
    }

    /**
     * Make sure the default task list is synced in Google Tasks and its corresponding googleId is used locally.
     *
     * @return true if the default local list has been updated
     * @throws IOException
     */
    private boolean checkDefaultList() throws IOException {
        boolean updated = false;
        // The local list with id "@default" must already exist, because getGoogleId() is called on
        // it without a null check.
        TaskList list = storage.getTaskList(TaskList.DEFAULT_LIST_ID);
        if (list.getGoogleId() == null) {
            Log.d(TAG, "DEFAULT list is not synced yet");
            list.setGoogleId(client.tasklists().get(list.getId()).execute().getId());
            Log.d(TAG, "DEFAULT list got GoogleId " + list.getGoogleId());
            // Once the googleId is stored, later runs skip this branch, and syncTaskLists sees the
            // default list as already linked.
            storage.putTaskList(list);
            updated = true;
        }
        return updated;
    }

    /**
     * Callers treat a null result as "no local task carries this googleId".
     */
    private Task findByGoogleId(Collection<Task> tasks, final String googleId) {
        return Iterables.tryFind(tasks, new Predicate<Task>() {
            public boolean apply(Task input) {
                return Objects.equal(input.getGoogleTaskId(), googleId);
            }
        }).orNull();
    }

    private Map.Entry<com.google.api.services.tasks.model.TaskList, com.google.api.services.tasks.model.Task> findById(Collection<Map.Entry<com.google.api.services.tasks.model.TaskList, com.google.api.services.tasks.model.Task>> tasks, final String googleId) {
        return Iterables.tryFind(tasks, new Predicate<Map.Entry<com.google.api.services.tasks.model.TaskList, com.google.api.services.tasks.model.Task>>() {
            public boolean apply(Map.Entry<com.google.api.services.tasks.model.TaskList, com.google.api.services.tasks.model.Task> input) {
                return Objects.equal(input.getValue().getId(), googleId);
            }
        }).orNull();
    }

    private com.google.api.services.tasks.model.TaskList findGoogleTaskListById(Collection<com.google.api.services.tasks.model.TaskList> googleTaskLists, final String googleId) {
        return Iterables.tryFind(googleTaskLists, new Predicate<com.google.api.services.tasks.model.TaskList>() {
            public boolean apply(com.google.api.services.tasks.model.TaskList input) {
                return Objects.equal(input.getId(), googleId);
            }
        }).orNull();
    }

    private TaskList findTaskListByGoogleId(Collection<TaskList> taskLists, final String googleId) {
        return Iterables.tryFind(taskLists, new Predicate<TaskList>() {
            public boolean apply(TaskList input) {
                return Objects.equal(input.getGoogleId(), googleId);
            }
        }).orNull();
    }

    /**
     * fetch all tasks from all task lists from GoogleTasks.
     *
     * @param syncTime last sync time, only logged
     * @param googleTaskLists fetched google task linsts
     * @return AV table with all fetched tasks per google task list
     * @throws IOException
     */
    private ListMultimap<com.google.api.services.tasks.model.TaskList, com.google.api.services.tasks.model.Task> getGoogleTasks(long syncTime, List<com.google.api.services.tasks.model.TaskList> googleTaskLists) throws IOException {
        ListMultimap<com.google.api.services.tasks.model.TaskList, com.google.api.services.tasks.model.Task> googleTasks = ArrayListMultimap.create();

        DateTime lastSync = new DateTime(syncTime);
        Log.d(TAG, "Last sync: " + lastSync.toStringRfc3339());

        for (com.google.api.services.tasks.model.TaskList taskList : googleTaskLists) {
            // This is one request per page of a list, following the page tokens until none is left.
            // An IOException here ends the whole sync before any local or remote change is made.
            List<com.google.api.services.tasks.model.Task> items = new ArrayList<com.google.api.services.tasks.model.Task>();
            String pageToken = null;
            do {
                com.google.api.services.tasks.model.Tasks execute = client.tasks().list(taskList.getId()).setPageToken(pageToken).execute();
                items.addAll(MoreObjects.firstNonNull(execute.getItems(), new ArrayList<com.google.api.services.tasks.model.Task>()));
                pageToken = execute.getNextPageToken();
            } while (pageToken != null);
            googleTasks.putAll(taskList, items);
        }

        return googleTasks;
    }

    /**
     * local task.updateData <= last sync time then its local version
     * local task.updateDate > last sync time then its update version
     *
     * @return last sync time when data is successfully synced to/from remote server
     */
    private long getLastSync() {
        // The value is 0 when no sync has ever succeeded. On the first run every remote task and
        // list then counts as changed since the last sync.
        return prefs.getLong("lastSyncTime", 0);
    }

    /**
     * Fill all difference between local and remote tasks.
     * <p/>
     * Split these tasks into these categories:
     * - localNew: tasks that were created in remote storage (and we need to add these tasks to local one)
     * - localUpdate: tasks that were updated in remote storage (and we need to update the equivalent local tasks)
     * - localDelete: local tasks with a google id which are absent in GoogleTasks
     * - remoteNew: tasks that were created or moved locally (and we need to add these tasks to remote storage)
     * - remoteUpdate: tasks that were updated locally (and we need to update equivalent tasks in remote storage)
     * - remoteDelete: remote tasks that were deleted or moved locally
     *
     * @param lastSync       when all data is actually synced with remote server, if task from remote storage
     *                       with updateDate > lastSync then it is modified remotely, if local task has updataDate > lastSync
     *                       then it is updated locally
     * @param localTasks     tasks from local storage
     * @param googleTasks    tasks from remote storage
     */
    private TaskSyncDelta getSyncDelta(final long lastSync, List<Task> localTasks,
                                       final ListMultimap<com.google.api.services.tasks.model.TaskList, com.google.api.services.tasks.model.Task> googleTasks) {
        // iterate over local tasks and find missing remote tasks
        TaskSyncDelta delta = new TaskSyncDelta();
        List<TaskList> localLists = storage.getTaskLists();
        // A task without a googleTaskId has never been pushed, so it is created remotely.
        for (Task local : localTasks) {
            if (local.getGoogleTaskId() == null) {
                delta.remoteNew.add(local);
                continue;
            }

            final Map.Entry<com.google.api.services.tasks.model.TaskList, com.google.api.services.tasks.model.Task> gtaskEntry = findById(googleTasks.entries(), local.getGoogleTaskId());
            final com.google.api.services.tasks.model.Task gtask = gtaskEntry == null ? null : gtaskEntry.getValue();

            if (gtask == null) {
                // A linked task that no longer appears remotely was removed there. Its reminder is
                // cleared before the local delete.
                local.setReminder(null);
                delta.localDelete.add(local);
            } else if (gtask != null && gtask.getUpdated().getValue() < local.getModifiedDate() && local.getModifiedDate() > lastSync) {
                // remote is older than local and local was updated since last sync
                com.google.api.services.tasks.model.TaskList taskList = gtaskEntry.getKey();
                // The list holding the remote task differs from the task's local list, so the task
                // was moved locally.
                if (!Objects.equal(taskList.getId(), local.getTaskList().getGoogleId())) {
                    Log.d(TAG, "Local task has been moved: " + local.getText() + ", to task list: " + local.getTaskList().getName());
                    // Delete the google task and create a new one in the other list
                    // We do not delete local task here
                    delta.remoteDelete.add(Pair.create(taskList.getId(), local.copy()));
                    delta.remoteNew.add(local);
                } else
                    delta.remoteUpdate.add(local);
            }
        }
        for (Map.Entry<com.google.api.services.tasks.model.TaskList, com.google.api.services.tasks.model.Task> gtaskEntry : googleTasks.entries()) {
            com.google.api.services.tasks.model.Task gtask = gtaskEntry.getValue();
            Task local = findByGoogleId(localTasks, gtask.getId());
            TaskList taskList = findTaskListByGoogleId(localLists, gtaskEntry.getKey().getId());
            if (local == null) {
                // A remote task unknown locally is new if it changed after the last sync.
                // Otherwise it already existed at the last sync, so its absence locally means it
                // was deleted here and it is deleted remotely.
                if (gtask.getUpdated().getValue() > lastSync) {
                    if (!Strings.isNullOrEmpty(gtask.getTitle())) {
                        local = new Task();
                        local.fromGTask(gtask, taskList);
                        delta.localNew.add(local);
                    }
                } else {
                    local = new Task();
                    local.fromGTask(gtask, taskList);
                    // No remote delete is queued when no local list maps to the remote list.
                    if (taskList != null && taskList.getGoogleId() != null)
                        delta.remoteDelete.add(Pair.create(taskList.getGoogleId(), local));
                }

            } else if (local != null && gtask.getUpdated().getValue() > local.getModifiedDate() && gtask.getUpdated().getValue() > lastSync) {
                // check if remote task has been marked as complete & we don't have it's local complete date set yet
                boolean isLocalAlreadyCompleted = local.isDone();
                local.fromGTask(gtask, taskList);
                if (Objects.equal("completed", gtask.getStatus())) {
                    if (!isLocalAlreadyCompleted) {
                        // completed remotely, mark local as done and push the result back
                        taskManager.markAsDone(local);
                        // The task goes to both remoteUpdate and localUpdate, so the local
                        // completion result is pushed back and also saved.
                        delta.remoteUpdate.add(local);
                    }
                }
                //The task will be saved in processSyncDelta
                delta.localUpdate.add(local);
            }
        }
        return delta;
    }

    /**
     * Save changed in current sync delta into local and remote storages.
     *
     * @param delta         which delta to process, usually obtained from {@link #getSyncDelta(long, java.util.List, com.google.common.collect.ListMultimap)}
     * @return true if some changes applied to local storage
     * @throws IOException
     */
    private boolean processSyncDelta(TaskSyncDelta delta) throws IOException {
        Log.d(TAG, "Processing sync delta: " + delta.toString());
        // Remote inserts run first. Each new googleTaskId is stored locally at once, so a later
        // failure can't lose it and insert the task again; the task is also appended to localUpdate.
        for (Task local : delta.remoteNew) {
            // A moved task still holds the googleTaskId from its old list. It is cleared before
            // the id from the new list is assigned.
            local.setGoogleTaskId(null);
            local.setGoogleTaskId(client.tasks().insert(local.getTaskList().getGoogleId(), local.toGTask()).execute().getId());
            taskManager.saveTasks(local);
            delta.localUpdate.add(local);
        }
        for (Task local : delta.remoteUpdate) {
            client.tasks().update(local.getTaskList().getGoogleId(), local.getGoogleTaskId(), local.toGTask()).execute();
        }
        for (Pair<String, Task> toDelete : delta.remoteDelete) {
            // Entries without a list id are skipped.
            if (toDelete.first != null) {
                client.tasks().delete(toDelete.first, toDelete.second.getGoogleTaskId()).execute();
            }
        }
        // Apart from the new googleTaskIds, local storage is written only after every remote call
        // above has succeeded. An IOException leaves it otherwise unchanged, and lastSyncTime is
        // not advanced.
        taskManager.saveTasks(delta.localNew);
        taskManager.saveTasks(delta.localUpdate);
        taskManager.deleteTasks(delta.localDelete);
        return delta.localNew.size() > 0 || delta.localDelete.size() > 0 || delta.localUpdate.size() > 0;
    }

    /**
     * A null minIntervalMs syncs regardless of timing. With 60000, a run within 60 s of the last
     * successful sync is skipped.
     */
    static void run(TaskListActivity caller, Long minIntervalMs) {
        if (!DuApplication.isSyncEnabledInSettings(caller)) {
            Log.d(TAG, "Sync is disabled in settings");
        } else if (syncInProgress) {
            Log.d(TAG, "Ignoring sync, other sync in progress..");
        } else {
            final SyncTasksAsyncTask syncTasksAsyncTask = new SyncTasksAsyncTask(caller);
            // When no sync has succeeded yet, lastSync is 0 and this difference is the current
            // time in ms, so the first sync is never too early.
            if (minIntervalMs != null && syncTasksAsyncTask.timeSinceLastSync() <= minIntervalMs)
                Log.d(TAG, "Ignoring sync, too early");
            else {
                syncTasksAsyncTask.execute();
            }
        }
    }

    private void saveLastSync() {
        // This is reached only from onPostExecute after sync() returned without an exception.
        prefs.edit().putLong("lastSyncTime", System.currentTimeMillis()).apply();
    }

    private boolean syncTaskLists(long lastSync) throws IOException {
        boolean updated = false;
        Log.d(TAG, "Syncing tasklists..");
        // This runs before getTaskLists, so the loop below already sees the default list with its
        // googleId.
        boolean listsUpdated = checkDefaultList();
        List<TaskList> lists = storage.getTaskLists();
        // The remote lists are fetched after checkDefaultList, so a default list inserted just now
        // is included and is not taken for a locally deleted list.
        List<com.google.api.services.tasks.model.TaskList> googleTaskLists = client.tasklists().list().execute().getItems();
        for (TaskList taskList : lists) {
            if (!taskList.haveGoogleId()) {
                Log.d(TAG, "New local list found, insert remote list: " + taskList.getName());
                com.google.api.services.tasks.model.TaskList googleList = taskList.toGoogleList();
                taskList.setGoogleId(client.tasklists().insert(googleList).execute().getId());
                storage.putTaskList(taskList);
            } else {
                com.google.api.services.tasks.model.TaskList remoteTaskList = findGoogleTaskListById(googleTaskLists, taskList.getGoogleId());
                if (remoteTaskList == null) { //remote list is deleted
                    Log.d(TAG, "List deleted remotely, removing locally: " + taskList.getName());
                    taskManager.deleteTaskList(taskList);
                    // If the list shown in the activity was deleted, the view falls back to
                    // OVERVIEW, and listsUpdated forces a refresh.
                    if (taskList.equals(activityList)) {
                        activityList = TaskList.OVERVIEW;
                        listsUpdated = true;
                    }
                } else if (taskList.getModifiedDate() > lastSync) {
                    Log.d(TAG, "Updating remote list: " + taskList.getName());
                    client.tasklists().update(taskList.getGoogleId(), taskList.toGoogleList()).execute();
                }
            }
        }

        for (com.google.api.services.tasks.model.TaskList googleTaskList : googleTaskLists) {
            TaskList local = findTaskListByGoogleId(lists, googleTaskList.getId());
            if (local == null) {
                // This uses the same rule as tasks. A change after the last sync means the list is
                // new remotely; otherwise it was deleted locally.
                if (googleTaskList.getUpdated().getValue() > lastSync) {
                    Log.d(TAG, "New remote list found, insert local: " + googleTaskList.getTitle());
                    storage.putTaskList(TaskList.fromGoogleList(googleTaskList));
                } else {//local list is deleted
                    Log.d(TAG, "Local list deleted, deleting remote: " + googleTaskList.getTitle());
                    client.tasklists().delete(googleTaskList.getId()).execute();
                }
            } else if (local != null && local.getModifiedDate() < googleTaskList.getUpdated().getValue() && googleTaskList.getUpdated().getValue() > lastSync) {
                Log.d(TAG, "Update local list: " + local.getName() + " to: " + googleTaskList.getTitle());
                local.setName(googleTaskList.getTitle());
                storage.putTaskList(local);
            }
        }

        return updated || listsUpdated;
    }

    private long timeSinceLastSync() {
        return System.currentTimeMillis() - getLastSync();
    }

    @Override
    protected final Boolean doInBackground(Void... pVoids) {
        // Any exception yields false, so lastSyncTime stays put and the next run compares against
        // the same window.
        try {
            sync();
            return true;
        } catch (GooglePlayServicesAvailabilityIOException exception) {
            try {
                activity.showGooglePlayServicesAvailabilityErrorDialog(exception.getConnectionStatusCode());
            } catch (Exception e) {
                Log.e(TAG, "Error in Sync task", e);
            }
        } catch (UserRecoverableAuthIOException exception) {
            try {
                activity.startActivityForResult(
                        exception.getIntent(),
                        1);
            } catch (Exception e) {
                Log.e(TAG, "Error in Sync task", e);
            }
        } catch (UnknownHostException e) {
            Log.e(TAG, "No internet", e);
        } catch (Exception e) {
            Log.e(TAG, "Error in Sync task", e);
        }

        // This is cleared here on failure. onPostExecute clears it again.
        syncInProgress = false;
        return false;
    }

    @Override
    protected void onCancelled(Boolean aBoolean) {
        syncInProgress = false;
        activity.showSyncProgress(false);
    }

    @Override
    protected final void onPostExecute(final Boolean success) {
        super.onPostExecute(success);
        Log.d(TAG, "Sync complete, result: " + success);
        if (success)
            saveLastSync();
        syncInProgress = false;
        activity.showSyncProgress(false);
        if (success)
            Toast.makeText(activity, R.string.sync_complete, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        syncInProgress = true;
        activity.showSyncProgress(true);
        Log.d(TAG, "RunningSync");
    }

    /**
     * Actually do sync op. Get all deltas between local and remote tasks and update tasks respectively.
     *
     * @throws IOException
     */
    public void sync() throws IOException {
        Log.d(TAG, "Syncing tasks....");

        //make local copy so we are not affected by changing lists
        activityList = activity.selectedList;
        long lastSync = getLastSync();

        // Remote lists and tasks are fetched before any change is made, so the delta compares
        // against the remote state at the start of the sync.
        List<com.google.api.services.tasks.model.TaskList> googleTaskLists = client.tasklists().list().execute().getItems();
        ListMultimap<com.google.api.services.tasks.model.TaskList, com.google.api.services.tasks.model.Task> googleTasks = getGoogleTasks(lastSync, googleTaskLists);
        Log.d(TAG, "Got google tasks " + googleTasks.size());

        // Lists are synced before the task delta is computed, and getAllTasks() is read after
        // that. A task in a newly created local list therefore carries the list googleId needed
        // for its remote insert.
        final boolean listChange = syncTaskLists(lastSync);

        TaskSyncDelta syncDelta = getSyncDelta(lastSync, storage.getAllTasks(), googleTasks);

        final boolean localChange = processSyncDelta(syncDelta);

        // sync() runs on the background thread, and the activity refresh must run on the UI
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (localChange || listChange)
                    activity.onTaskListClick(activityList);
                activity.fillDrawer();
            }
        });
    }


    /**
     * These are the change buckets filled by getSyncDelta. processSyncDelta also appends
     * pushed-new tasks to localUpdate.
     */
    private class TaskSyncDelta {

        private TaskSyncDelta() {
            localNew = new ArrayList<Task>();
            localUpdate = new ArrayList<Task>();
            localDelete = new ArrayList<Task>();
            remoteNew = new ArrayList<Task>();
            remoteUpdate = new ArrayList<Task>();
            remoteDelete = new ArrayList<Pair<String, Task>>();
        }

        private List<Task> localNew;
        private List<Task> localUpdate;
        private List<Task> localDelete;
        private List<Task> remoteNew;
        private List<Task> remoteUpdate;
        //first is id of list from which we deleting, second is the task (task is actually a copy of origonal task)
        private List<Pair<String, Task>> remoteDelete;

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(getClass())
                    .add("New local", Joiner.on(", ").skipNulls().join(localNew))
                    .add("Update local", Joiner.on(", ").skipNulls().join(localUpdate))
                    .add("Delete local", Joiner.on(", ").skipNulls().join(localDelete))
                    .add("New remote", remoteNew)
                    .add("Update remote", remoteUpdate)
                    .add("Delete remote", remoteDelete).toString();
        }
    }
}
