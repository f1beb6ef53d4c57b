// The data behind the Google Tasks service stand-in (TasksTransport): one store per account, each with its task lists
// and their tasks, kept in process for the run. It keeps and gives copies with the fields the app uses; the store sets
// ids and updated times.
package com.google.api.services.tasks;

import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class TasksStore {
    /** The alias the service resolves to the user's default list. */
    private static final String DEFAULT_LIST_ALIAS = "@default";
    /** Tasks per page of tasks.list, the service's default maximum. */
    private static final int PAGE_SIZE = 20;

    private static final Map<String, TasksStore> stores = new HashMap<>();

    private final Map<String, TaskList> lists = new LinkedHashMap<>();
    private final Map<String, Map<String, Task>> tasksByList = new LinkedHashMap<>();
    private final String defaultListId;

    /** A missing task list or task; the service answers 404. */
    static final class NotFoundException extends Exception {
        NotFoundException(String message) {
            super(message);
        }
    }

    /** A new account's store holds an empty default list. */
    private TasksStore() {
        TaskList defaultList = new TaskList();
        defaultList.setTitle("My Tasks");
        defaultListId = insertList(defaultList).getId();
    }

    /** The account's store, made on its first use. */
    static synchronized TasksStore of(String accountName) {
        return stores.computeIfAbsent(accountName, name -> new TasksStore());
    }

    /** Empties every account's store; each starts again with only the default list on its next use (for tests). */
    public static synchronized void reset() {
        stores.clear();
    }

    synchronized TaskLists getLists() {
        List<TaskList> result = new ArrayList<>();
        for (TaskList list : lists.values()) {
            result.add(copy(list));
        }
        return new TaskLists().setItems(result);
    }

    synchronized TaskList getList(String listId) throws NotFoundException {
        return copy(lists.get(resolveList(listId)));
    }

    synchronized TaskList insertList(TaskList list) {
        TaskList stored = copy(list);
        stored.setId(newId());
        stored.setUpdated(now());
        lists.put(stored.getId(), stored);
        tasksByList.put(stored.getId(), new LinkedHashMap<String, Task>());
        return copy(stored);
    }

    synchronized TaskList updateList(String listId, TaskList list) throws NotFoundException {
        String id = resolveList(listId);
        TaskList stored = copy(list);
        stored.setId(id);
        stored.setUpdated(now());
        lists.put(id, stored);
        return copy(stored);
    }

    /** Deletes the list together with its tasks. */
    synchronized void deleteList(String listId) throws NotFoundException {
        String id = resolveList(listId);
        lists.remove(id);
        tasksByList.remove(id);
    }

    /** One page of the list's tasks; the page token is the index of the page's first task (null: 0). */
    synchronized com.google.api.services.tasks.model.Tasks getTasks(String listId, String pageToken)
            throws NotFoundException {
        List<Task> tasks = new ArrayList<>(tasksByList.get(resolveList(listId)).values());
        int from = pageToken == null ? 0 : Integer.parseInt(pageToken);
        int to = Math.min(from + PAGE_SIZE, tasks.size());
        List<Task> result = new ArrayList<>();
        for (Task task : tasks.subList(from, to)) {
            result.add(copy(task));
        }
        return new com.google.api.services.tasks.model.Tasks().setItems(result)
                .setNextPageToken(to < tasks.size() ? String.valueOf(to) : null);
    }

    synchronized Task getTask(String listId, String taskId) throws NotFoundException {
        Task stored = tasksByList.get(resolveList(listId)).get(taskId);
        if (stored == null) {
            throw notFound("task " + taskId);
        }
        return copy(stored);
    }

    synchronized Task insertTask(String listId, Task task) throws NotFoundException {
        Map<String, Task> tasks = tasksByList.get(resolveList(listId));
        Task stored = copy(task);
        stored.setId(newId());
        stored.setUpdated(now());
        tasks.put(stored.getId(), stored);
        return copy(stored);
    }

    synchronized Task updateTask(String listId, String taskId, Task task) throws NotFoundException {
        Map<String, Task> tasks = tasksByList.get(resolveList(listId));
        if (!tasks.containsKey(taskId)) {
            throw notFound("task " + taskId);
        }
        Task stored = copy(task);
        stored.setId(taskId);
        stored.setUpdated(now());
        tasks.put(taskId, stored);
        return copy(stored);
    }

    synchronized void deleteTask(String listId, String taskId) throws NotFoundException {
        if (tasksByList.get(resolveList(listId)).remove(taskId) == null) {
            throw notFound("task " + taskId);
        }
    }

    private String resolveList(String listId) throws NotFoundException {
        String id = DEFAULT_LIST_ALIAS.equals(listId) ? defaultListId : listId;
        if (id == null || !lists.containsKey(id)) {
            throw notFound("task list " + listId);
        }
        return id;
    }

    private static Task copy(Task task) {
        return new Task().setId(task.getId()).setTitle(task.getTitle()).setNotes(task.getNotes())
                .setStatus(task.getStatus()).setDue(task.getDue()).setUpdated(task.getUpdated());
    }

    private static TaskList copy(TaskList list) {
        return new TaskList().setId(list.getId()).setTitle(list.getTitle()).setUpdated(list.getUpdated());
    }

    private static NotFoundException notFound(String what) {
        return new NotFoundException("Not Found: " + what);
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static DateTime now() {
        return new DateTime(System.currentTimeMillis());
    }
}
