/*
 * Robolectric tests of two-way sync between the local task storage and a Google Tasks client, with
 * the sync started from the main screen's menu or its resume. A second client, remote, is signed
 * in to the same account and reads and changes the service directly, as another device would.
 * Background work is held in a PausedExecutorService: finishSync runs it and then the main looper,
 * and syncNow wraps a menu-started sync in tick calls. That way writes made before and after it
 * fall on either side of the saved sync time. Each test changes one or both sides, syncs, then
 * compares titles, list ids and counts on each side.
 */
package com.du.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import com.du.android.core.model.Task;
import com.du.android.core.model.TaskList;
import com.du.android.core.storage.StorageFactory;
import com.du.android.core.storage.TaskStorage;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.TasksStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Sync with the Tasks service stand-in, started from the main screen; {@code remote} plays a second device. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Holds every async task until runAll, so a sync runs only when a test calls finishSync.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * Built with the field initializers, before setUp, for the same account the preferences
     * select.
     */
    private final Tasks remote = device("user@example.com");
    private ActivityController<TaskListActivity> controller;
    private TaskListActivity activity;
    private TaskStorage storage;
    private TaskManager taskManager;
    private String inboxId;

    @Before
    public void setUp() throws Exception {
        // Reset before anything in this test talks to the service.
        TasksStore.reset();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // As SettingsActivity stores them once sync is switched on and an account is chosen.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putBoolean("sync_enabled", true).putString("sync_account", "user@example.com").commit();
        ((DuApplication) org.robolectric.RuntimeEnvironment.getApplication()).initGoogleApis(); // as on the next start
        // setup resumes the main screen, whose onResume queues a sync.
        controller = Robolectric.buildActivity(TaskListActivity.class).setup();
        activity = controller.get();
        finishSync(); // started by onResume
        tick();
        storage = StorageFactory.createStorage(activity);
        taskManager = new TaskManager(activity);
        // After that first sync the local default list carries the id of the remote default list,
        // and the tests address the remote inbox by it.
        inboxId = storage.getTaskList(TaskList.DEFAULT_LIST_ID).getGoogleId();
    }

    @After
    public void tearDown() {
        background.shutdownNow();
    }

    private void finishSync() {
        // Background work runs first, then the main looper, so results the sync posts back are
        // applied before any assert.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes after a sync must be newer than its saved time, which the comparisons take strictly. */
    private static void tick() throws InterruptedException {
        Thread.sleep(2);
    }

    private void syncNow() throws InterruptedException {
        // The tick before puts earlier edits strictly before the sync's saved time; the tick after
        // puts later edits strictly after it.
        tick();
        // The menu item only queues the sync's background work, which finishSync then runs.
        shadowOf(activity).clickMenuItem(R.id.menu_sync_now);
        finishSync();
        tick();
    }

    /** A client signed in as the account, as on another device. */
    private static Tasks device(String account) {
        // Only the account name is set on the credential; no context or scopes are passed.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(null, null);
        credential.setSelectedAccountName(account);
        return new Tasks.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).build();
    }

    /** Settings as its account chooser returns the account. */
    private static void chooseAccount(String account) {
        // A fresh settings screen gets the chooser's answer directly: request code 2 with the
        // account under the authAccount extra.
        Robolectric.buildActivity(SettingsActivity.class).setup().get().getFragmentManager().findFragmentByTag("settings")
                .onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("authAccount", account));
    }

    private List<String> remoteTitles(String listId) throws Exception {
        List<String> titles = new ArrayList<String>();
        for (com.google.api.services.tasks.model.Task task : remote.tasks().list(listId).execute().getItems()) {
            // Completed tasks get a " (done)" suffix, so one list of strings checks titles, order
            // and status together.
            titles.add(task.getTitle() + ("completed".equals(task.getStatus()) ? " (done)" : ""));
        }
        return titles;
    }

    private com.google.api.services.tasks.model.Task remoteTask(String listId, String title) throws Exception {
        // Searches the tasks that one list call returns, and returns null when no title matches.
        for (com.google.api.services.tasks.model.Task task : remote.tasks().list(listId).execute().getItems()) {
            if (title.equals(task.getTitle())) {
                return task;
            }
        }
        return null;
    }

    private String addRemote(String listId, String title) throws Exception {
        com.google.api.services.tasks.model.Task task = new com.google.api.services.tasks.model.Task();
        task.setTitle(title);
        // Returns the id the service assigned, which later calls use to address the task or list.
        return remote.tasks().insert(listId, task).execute().getId();
    }

    private String addRemoteList(String title) throws Exception {
        com.google.api.services.tasks.model.TaskList list = new com.google.api.services.tasks.model.TaskList();
        list.setTitle(title);
        return remote.tasklists().insert(list).execute().getId();
    }

    /**
     * The first local task with exactly this text, or null.
     */
    private Task local(String text) {
        for (Task task : storage.getAllTasks()) {
            if (text.equals(task.getText())) {
                return task;
            }
        }
        return null;
    }

    private TaskList localList(String name) {
        for (TaskList list : storage.getTaskLists()) {
            if (name.equals(list.getName())) {
                return list;
            }
        }
        return null;
    }

    private Task add(String text, TaskList list) {
        // saveTasks returns the saved tasks, and the first is this one as stored.
        return taskManager.saveTasks(new Task(text, null, false, list)).get(0);
    }

    @Test
    public void roundTripFromTheMainScreen() throws Exception {
        // The first sync linked the local default list to the remote @default list.
        assertEquals(remote.tasklists().get("@default").execute().getId(), inboxId);

        add("Buy milk", storage.getTaskList(TaskList.DEFAULT_LIST_ID));
        activity.saveTaskList(TaskList.create("Work"));
        activity.onTaskListClick(TaskList.OVERVIEW); // saving showed the new list
        addRemote("@default", "Call mom");
        addRemote(addRemoteList("Shopping"), "Apples");
        syncNow();

        // A toast reports the finished sync.
        assertEquals(activity.getString(R.string.sync_complete), ShadowToast.getTextOfLatestToast());
        // The remote inbox lists the remote task first and the pushed local one after it.
        assertEquals(Arrays.asList("Call mom", "Buy milk"), remoteTitles(inboxId));
        assertEquals("Work", remote.tasklists().get(localList("Work").getGoogleId()).execute().getTitle());
        assertEquals(TaskList.DEFAULT_LIST_ID, local("Call mom").getTaskList().getId());
        assertEquals("Shopping", local("Apples").getTaskList().getName());
        // The main screen's list, left on the overview, now shows the pulled tasks from both
        // lists.
        List<Task> shown = ((TaskListAdapter) ((RecyclerView) activity.findViewById(R.id.task_list_view))
                .getAdapter()).getItems();
        assertTrue(shown.contains(local("Call mom")) && shown.contains(local("Apples")));
    }

    @Test
    public void deltaCarriesNewUpdatedMovedAndDeletedTasksBothWays() throws Exception {
        TaskList inbox = storage.getTaskList(TaskList.DEFAULT_LIST_ID);
        TaskList work = TaskList.create("Work");
        activity.saveTaskList(work);
        // Seven tasks, each named for the change it gets below on one side, all pushed by the
        // first sync.
        for (String text : Arrays.asList("Edit here", "Complete there", "Delete here", "Delete there", "Move here",
                "Edit there", "Complete here")) {
            add(text, inbox);
        }
        syncNow();
        String workId = storage.getTaskList(work.getId()).getGoogleId();
        assertEquals(7, remoteTitles(inboxId).size());

        Task edit = local("Edit here");
        edit.setText("Edited here");
        Task move = local("Move here");
        move.setTaskList(storage.getTaskList(work.getId()));
        Task complete = local("Complete here");
        taskManager.markAsDone(complete);
        // Local side: an edit, a move to Work, a completion and a deletion; the remote side below
        // gets a completion, an edit and a deletion.
        taskManager.saveTasks(edit, move, complete);
        taskManager.deleteTasks(local("Delete here"));
        com.google.api.services.tasks.model.Task completed = remoteTask(inboxId, "Complete there");
        completed.setStatus("completed");
        remote.tasks().update(inboxId, completed.getId(), completed).execute();
        com.google.api.services.tasks.model.Task edited = remoteTask(inboxId, "Edit there");
        edited.setTitle("Edited there");
        remote.tasks().update(inboxId, edited.getId(), edited).execute();
        remote.tasks().delete(inboxId, remoteTask(inboxId, "Delete there").getId()).execute();
        syncNow();

        // Of the seven, both deleted tasks are gone from the inbox and the moved one now sits in
        // Work, leaving four in their old order.
        assertEquals(Arrays.asList("Edited here", "Complete there (done)", "Edited there", "Complete here (done)"),
                remoteTitles(inboxId));
        assertEquals(Arrays.asList("Move here"), remoteTitles(workId));
        // The move gave the local task the id of its new remote copy in Work.
        assertEquals(remoteTask(workId, "Move here").getId(), local("Move here").getGoogleTaskId());
        assertTrue(local("Complete there").isDone());
        assertNotNull(local("Edited there"));
        assertNull(local("Delete there"));
        // Seven tasks minus the two deletions leave 5 locally; the moved task is still one task.
        assertEquals(5, storage.getAllTasks().size());

        // A second sync with nothing changed moves nothing.
        syncNow();
        assertEquals(5, storage.getAllTasks().size());
        assertEquals(4, remoteTitles(inboxId).size());
    }

    @Test
    public void tasksPastTheFirstPageOfARemoteListAreKeptAndPulled() throws Exception {
        for (int n = 0; n < 25; n++) {
            add("Task " + n, storage.getTaskList(TaskList.DEFAULT_LIST_ID));
        }
        syncNow();
        // The 25 tasks plus this one make 26 in the inbox, so this one falls on the second page of
        // 20 and is pulled only if the sync reads past the first page.
        addRemote(inboxId, "On page two"); // the service lists 20 tasks a page
        syncNow();
        assertEquals(26, storage.getAllTasks().size());
        assertNotNull(local("On page two"));
    }

    @Test
    public void listDeletionsTravelAndSyncRunsOnlyWhenDueAndEnabled() throws Exception {
        activity.saveTaskList(TaskList.create("Work"));
        String shoppingId = addRemoteList("Shopping");
        addRemote(shoppingId, "Apples");
        syncNow();
        // The screen shows Shopping, the list about to be deleted remotely.
        activity.onTaskListClick(localList("Shopping"));

        activity.deleteTaskList(localList("Work"));
        remote.tasklists().delete(shoppingId).execute();
        // Deleting Work here and Shopping there leaves only the default list on both sides; Apples
        // goes with its list, and the screen falls back to the overview.
        syncNow();
        List<String> remoteLists = new ArrayList<String>();
        for (com.google.api.services.tasks.model.TaskList list : remote.tasklists().list().execute().getItems()) {
            remoteLists.add(list.getTitle());
        }
        assertEquals(Arrays.asList(activity.getString(R.string.default_task_list)), remoteLists);
        assertEquals(Arrays.asList(storage.getTaskList(TaskList.DEFAULT_LIST_ID)), storage.getTaskLists());
        assertNull(local("Apples"));
        assertEquals(TaskList.OVERVIEW, activity.selectedList);

        add("Later", storage.getTaskList(TaskList.DEFAULT_LIST_ID));
        controller.pause().resume(); // within a minute of the last sync: skipped
        finishSync();
        assertTrue(remoteTitles(inboxId).isEmpty());
        // With sync switched off, even the menu's sync now sends nothing; once it is switched on
        // again, the next one pushes Later.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("sync_enabled", false).commit();
        syncNow();
        assertTrue(remoteTitles(inboxId).isEmpty());
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("sync_enabled", true).commit();
        syncNow();
        assertEquals(Arrays.asList("Later"), remoteTitles(inboxId));
    }

    @Test
    public void eachAccountKeepsItsOwnTasks() throws Exception {
        // Signs in with a first account, pushes two tasks and keeps the id its inbox got.
        chooseAccount("ann@example.com");
        add("Buy oat milk", storage.getTaskList(TaskList.DEFAULT_LIST_ID));
        add("Dentist", storage.getTaskList(TaskList.DEFAULT_LIST_ID));
        syncNow();
        String annInbox = storage.getTaskList(TaskList.DEFAULT_LIST_ID).getGoogleId();
        // After switching to a second account and syncing, the local tasks must still be exactly
        // these two.
        chooseAccount("bob@example.com");
        syncNow();
        List<String> texts = new ArrayList<String>();
        for (Task task : storage.getAllTasks()) {
            texts.add(task.getText());
        }
        assertEquals(Arrays.asList("Buy oat milk", "Dentist"), texts);
        chooseAccount("ann@example.com");
        syncNow();
        // Back on the first account, the default list links to the same remote inbox as before.
        assertEquals(annInbox, storage.getTaskList(TaskList.DEFAULT_LIST_ID).getGoogleId());
    }
}
