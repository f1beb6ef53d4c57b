package com.du.android.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.du.android.core.model.Task;
import com.du.android.core.model.TaskList;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

/**
 * Task list list view adapter, that shows task lists with number of tasks each list contains.
 */
public class DrawerListsAdapter extends ListsAdapter {

    private int taskCountResourceId;

    private Multimap<TaskList, Task> tasksMap;

    /**
     * Creates an adapter for drawer lists.
     * @param context context.
     * @param resource layout resource.
     * @param textViewResourceId list title resource id.
     * @param colorViewResourceId id of the view painted with the list's colour.
     * @param taskCountResourceId layout resource id to show the count of tasks in each list.
     */
    public DrawerListsAdapter(Context context, int resource, int textViewResourceId, int colorViewResourceId, int taskCountResourceId) {
        super(context, resource, textViewResourceId, colorViewResourceId);
        // Initialised here so getView has a map to read before setAllTasks is called.
        this.tasksMap = ArrayListMultimap.create();
        this.taskCountResourceId = taskCountResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView taskCount = (TextView) view.findViewById(taskCountResourceId);
        TaskList item = getItem(position);
        // Shows the number of tasks mapped to this list. The "" + prefix makes it a String, since
        // setText(int) would treat the count as a resource id.
        taskCount.setText("" + tasksMap.get(item).size());
        return view;
    }

    /**
     * Set up all the tasks of the model.
     * @param tasksMap map of task lists to their tasks.
     */
    public void setAllTasks(Multimap<TaskList, Task> tasksMap) {
        // Only the reference is replaced. The shown counts change when the list is next redrawn.
        this.tasksMap = tasksMap;
    }
}
