/*
 * Coordinates task persistence with reminder scheduling, using storage from StorageFactory and a
 * ReminderScheduler. Saving drops null and empty tasks, stores the rest and schedules them.
 * Deleting clears each task's reminder first, then deletes the tasks from storage and runs the
 * scheduler over them. markAsDone only changes the task in memory, so the caller must save it
 * afterwards.
 */
package com.du.android.core;

import android.content.Context;
import android.util.Log;

import com.du.android.core.model.Task;
import com.du.android.core.model.TaskList;
import com.du.android.core.storage.StorageFactory;
import com.du.android.core.storage.TaskStorage;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class TaskManager 
{
	private static final String LOG_TAG = "TaskManager";
	
	private Context context;
	private ReminderScheduler scheduler;
	private TaskStorage storage;
	
	public TaskManager(Context context) 
	{
		this.context = context;
		this.scheduler = new ReminderScheduler(context);
		this.storage = StorageFactory.createStorage(context);
	}
	
	/**
	 * Works on a copy, so the caller's collection is not changed.
	 */
	private List<Task> checkTasks(Collection<? extends Task> tasks) 
	{
		ArrayList<Task> realTasks = Lists.newArrayList(tasks);
		Iterables.removeIf(realTasks, new Predicate<Task>() {
			@Override
			public boolean apply(Task input) {
				return input == null || input.isEmpty();
			}
		});
		
		return realTasks;
	}
	
	/**
	 * Returns the deleted tasks so the caller can update its views.
	 */
	public Collection<Task> deleteTaskList(TaskList taskList)
	{		
		Collection<Task> allItems = storage.getAllTasksAsMap().get(taskList);
		deleteTasks(allItems);
		storage.deleteTaskList(taskList);
		return allItems;
	}
	
	/**
	 * Reminders are cleared before the storage delete, so the scheduling pass that follows sees
	 * these tasks without reminders. Null entries are skipped here.
	 */
	public void deleteTasks(Collection<Task> tasks) {
		//kill all reminders associated with the tasks
		for (Task task : tasks) {
			if (task != null)
				task.setReminder(null);
		}
		
		storage.deleteTasks(Iterables.toArray(tasks, Task.class));
		scheduler.schedule(true, tasks);
	}
	
	public void deleteTasks(Task... tasks) {
		deleteTasks(Lists.newArrayList(tasks));
	}
	
	/**
	 * A repeating task moves its due date to the next occurrence, gets its original reminder back
	 * and stays open; a task with no next occurrence is marked done.
	 */
	public void markAsDone(Task task)
	{
		Date nextOccurance = task.getNextOccurance();
		
		if(nextOccurance != null)
		{
			task.setDue(nextOccurance);
			if (task.getOriginalReminder() != null) {
				task.setReminder(task.getOriginalReminder());
			}
			task.setDone(false);
			Log.d(LOG_TAG, String.format("Next occurance set to {%s} for: {%s}", nextOccurance.toString(), task.toString()));
		}
		else
		{
			task.setDone(true);
			Log.d(LOG_TAG, String.format("Marked as done for: {%s}", task.toString()));
		}
	}
	
	/**
	 * Stores the given tasks in the database
	 * @param collection
	 * @return Tasks that have been stored (null and empty tasks dropped)
	 */
	public List<Task> saveTasks(Collection<? extends Task> collection) 
	{
		// drop null and empty tasks
		List<Task> realTasks = checkTasks(collection);
		
		// store all tasks
		storage.putTasks(realTasks);
		
		// schedule all necessary alarms
        scheduler.schedule(true, realTasks);
		
		return realTasks;
	}
	
	public List<Task> saveTasks(Task... tasks) 
	{
		return saveTasks(Lists.newArrayList(tasks));
	}
}
