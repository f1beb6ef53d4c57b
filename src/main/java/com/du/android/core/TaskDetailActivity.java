/*
 * Shows tasks in a swipeable pager with one TaskDetailFragment per task, starting at the task from
 * the launching intent or at a new task built from shared plain text. The pager holds either every
 * completed task or the active tasks of the start task's list, sorted, with an empty or shared
 * start task put at index 0. MyAdapter tracks the current page's fragment and records each task
 * shown there in tasksToSave, keyed by id. onPause saves every recorded task, a delete removes its
 * entry, and the broadcast receiver, registered only between onResume and onPause, updates the
 * current page's fragment.
 */
package com.du.android.core;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.du.android.core.model.Task;
import com.du.android.core.model.TaskList;
import com.du.android.core.storage.StorageFactory;
import com.du.android.core.storage.TaskStorage;
import com.du.android.core.util.Util;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdView;
import com.google.api.client.util.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TaskDetailActivity extends Activity implements TaskDetailFragment.Callbacks, LocationFragment.Callbacks {

    private static final String LOG_TAG = "TaskDetailActivity";
    private ViewPager pager;
    /**
     * Replaced by a fresh adapter when a task is created from the menu; it holds the current
     * fragment and the tasks waiting to be saved.
     */
    private MyAdapter pagerAdapter;
    private TaskManager taskManager;
    private AdView adView;

    /**
     * Refreshes the shown task when a refresh broadcast for it arrives
     */
    private BroadcastReceiver taskRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "-------------- Received request for refresh----------------------------");
            Task task = intent.getParcelableExtra("com.du.task.parcel");
            if (task != null) {
                // Only the task on the current page is refreshed. Broadcasts for other tasks, or
                // before the pager has a current page, are ignored.
                if (findDetailFragment() != null && task.equals(getTask()))
                    findDetailFragment().setTask(task);
            }
        }
    };
    /**
     * Needs a current page: findDetailFragment stays null until the pager has called
     * setPrimaryItem.
     */
    private Task getTask() {
        return findDetailFragment().getTask();
    }

    /**
     * Null and empty tasks are skipped, so an untouched blank page is never stored; a done task
     * goes through markAsDone before it is saved.
     */
    private void saveTask(Task task) {
        if (task != null && !task.isEmpty()) {
            if (task.isDone())
                taskManager.markAsDone(task);
            taskManager.saveTasks(task);
        }
    }

    /**
     * The fragment the adapter last received in setPrimaryItem, which may be null.
     */
    TaskDetailFragment findDetailFragment() {
        return pagerAdapter.currentFragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "------ onCreate()---------------------");
        Util.onActivityCreateSetTheme(this);

        TaskStorage storage = StorageFactory.createStorage(this);
        taskManager = new TaskManager(this);
        setContentView(R.layout.activity_task_detail);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        Task startTask;
        boolean createPressed = false;
        // Shared plain text becomes a new task in the default list, stored under the same extra
        // key the refresh receiver reads, and createPressed marks it as not yet in storage.
        if (Intent.ACTION_SEND.equals(intent.getAction())
                && intent.getType() != null
                && "text/plain".equals(intent.getType())) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (text != null) {
                Log.d(LOG_TAG, "Received shared text: " + text);
                intent.putExtra("com.du.task.parcel", new Task(text, null, false, new TaskList(TaskList.DEFAULT_LIST_ID)));
                createPressed = true;
            }
        }
        startTask = Task.fromIntent(intent);
        // A non-empty task opened normally gets title_activity_create; an empty or shared task
        // gets addTask.
        int titleId;
        if (!startTask.isEmpty() && !createPressed)
            titleId = R.string.title_activity_create;
        else
            titleId = R.string.addTask;
        setTitle(titleId);
        List<Task> tasks;
        // Done tasks page through all completed tasks; otherwise through the active tasks of the
        // start task's list, copied so that later inserts leave the map's collection alone.
        if (startTask.isDone()) {
            tasks = storage.getCompletedTasks();
        } else {
            tasks = Lists.newArrayList(storage.getActiveTasksAsMap().get(startTask.getTaskList()));
        }

        Collections.sort(tasks);

        // An empty or shared task is not among the stored tasks, so it goes first after sorting,
        // and indexOf below finds it at 0.
        if (startTask.isEmpty() || createPressed)
            tasks.add(0, startTask);

        pagerAdapter = new MyAdapter(getFragmentManager(), tasks, this);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(tasks.indexOf(startTask));
        adView = AdManager.loadAds(this);
    }

    @Override
    protected void onDestroy() {
        AdManager.onLifecycle(adView, AdManager.AdLifecycle.DESTROY);
        super.onDestroy();
    }

    @Override
    public void onLocationFound(Task task, Address address, LocationFragment locationFragment) {
        TaskDetailFragment detailFragment = findDetailFragment();
        if (detailFragment != null)
            detailFragment.setTask(task);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            Intent upIntent = new Intent(this, TaskListActivity.class);
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(upIntent);
        } else if (id == R.id.createTaskBtn) {
            // With the current task at index 2, nextPosition is 3 and the new task is inserted
            // just after it.
            int nextPosition = pagerAdapter.tasks.indexOf(getTask()) + 1;
            Task createTask = new Task(getTask().getTaskList());
            pagerAdapter.tasks.add(nextPosition, createTask);
            pagerAdapter.notifyDataSetChanged();
            // The adapter keeps its pages and their saved states by position, so a new adapter
            // builds the pages, the new one from createTask; edited tasks go into the list and stay
            // to be saved.
            MyAdapter oldAdapter = pagerAdapter;
            pagerAdapter = new MyAdapter(getFragmentManager(), oldAdapter.tasks, this);
            // Each edited task replaces its equal entry in the list, so the rebuilt pages show the
            // edits.
            for (Task task : oldAdapter.getTasksToSave())
                pagerAdapter.tasks.set(pagerAdapter.tasks.indexOf(task), task);
            // Carries the pending saves over, so tasks edited before the create are still saved on
            // pause.
            pagerAdapter.tasksToSave.putAll(oldAdapter.tasksToSave);
            pager.setAdapter(pagerAdapter);
            pager.setCurrentItem(nextPosition);
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        AdManager.onLifecycle(adView, AdManager.AdLifecycle.PAUSE);
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(taskRefreshReceiver);
        // Every task that has been the current page is saved on each pause, whether or not it
        // changed, unless its entry was removed by a delete.
        for (Task task : pagerAdapter.getTasksToSave()) {
            saveTask(task);
        }
    }

    @Override
    protected void onResume() {
        IntentFilter filter = new IntentFilter();
        // Registered here and unregistered in onPause, so refresh broadcasts act only while this
        // activity is in the foreground.
        filter.addAction("com.du.task.refreshlist");
        LocalBroadcastManager.getInstance(this).registerReceiver(taskRefreshReceiver, filter);
        super.onResume();
        AdManager.onLifecycle(adView, AdManager.AdLifecycle.RESUME);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onTaskDeleted(Task task, TaskDetailFragment fragment) {
        // Dropping the entry by id keeps onPause from saving the deleted task back.
        pagerAdapter.tasksToSave.remove(task.getId());
        Intent upIntent = new Intent(this, TaskListActivity.class);
        NavUtils.navigateUpTo(this, upIntent);
    }

    @Override
    public void onTaskSave(Task task, TaskDetailFragment fragment) {
        // The task likely also sits in tasksToSave, so onPause during the navigation may save it
        // again.
        saveTask(task);
        Intent upIntent = new Intent(this, TaskListActivity.class);
        NavUtils.navigateUpTo(this, upIntent); //navigate up to the task list
    }

    public static class MyAdapter extends FragmentStatePagerAdapter {
        private TaskDetailActivity activity;
        private List<Task> tasks;
        private TaskDetailFragment currentFragment;
        /**
         * Keyed by task id: a later put for the same id replaces the earlier task object.
         */
        private Map<String, Task> tasksToSave;
        public MyAdapter(FragmentManager fragmentManager, List<Task> tasks, TaskDetailActivity activity) {
            super(fragmentManager);
            this.tasks = tasks;
            this.activity = activity;
            tasksToSave = Maps.newHashMap();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            Log.d(LOG_TAG, "Destroy item " + position);
        }

        @Override
        public int getCount() {
            return tasks.size();
        }

        /**
         * Builds a fresh fragment from the list entry; FragmentStatePagerAdapter can restore a
         * saved state for the position on top of these arguments.
         */
        @Override
        public Fragment getItem(int i) {
            Task task = tasks.get(i);
            TaskDetailFragment fragment = new TaskDetailFragment();
            Util.addTaskArgument(task, fragment);
            return fragment;
        }

        public Collection<Task> getTasksToSave() {
            return tasksToSave.values();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            Log.d(LOG_TAG, "Set primary item " + position);
            // The ViewPager calls this for the page now shown; recording its task here is what
            // makes onPause save it.
            currentFragment = (TaskDetailFragment) object;
            if (currentFragment != null && currentFragment.getTask() != null) {
                Log.d(LOG_TAG, "Add for saving task " + currentFragment.getTask());
                tasksToSave.put(currentFragment.getTask().getId(), currentFragment.getTask());
            }
        }
    }


}
