package com.du.android.core.storage;

import android.location.Address;

import com.du.android.core.model.Task;
import com.du.android.core.model.TaskList;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;

/**
 * Reads and writes task lists and tasks. The put methods stamp the objects' modified date.
 */
public interface TaskStorage {

    /** The stored lists, the default one included, in a stable order; the result may be changed. */
    List<TaskList> getTaskLists();

    TaskList getTaskList(String id);

    void putTaskList(TaskList taskList);

    void deleteTaskList(TaskList taskList);

    List<Task> getAllTasks();

    Multimap<TaskList, Task> getAllTasksAsMap();

    Multimap<TaskList, Task> getActiveTasksAsMap();

    /** Not done tasks of the given list (every list when null), due before the given time (any when null). */
    List<Task> getActiveTasks(TaskList taskList, java.util.Date dueBefore);

    List<Task> getCompletedTasks();

    /** Active tasks of the list (every list, events and birthdays for the overview), due within days (0 = all). */
    List<Task> getUpcomingTasks(String taskListId, int days, int limit);

    /** Not done tasks with an address, of the given list (every list when null). */
    List<Task> getActiveLocationTasks(TaskList taskList);

    List<Address> getHistoryLocations();

    void putTasks(Collection<? extends Task> tasks);

    void putTasks(Task... tasks);

    void deleteTasks(Task... tasks);

    void resetAllSyncIds();
}
