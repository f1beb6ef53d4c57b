// The data behind the Google Tasks stand-in (a_2): one store per account, each with its task lists and their tasks,
// kept in process for the run. Callers get and give copies, as over the wire; the store sets ids and updated times.
package com.google.b.b.a;

import com.google.b.a.b.b.b;
import com.google.b.a.f.l;
import com.google.b.b.a.a.a;
import com.google.b.b.a.a.d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class TasksStore {
    /** The alias the service resolves to the user's default list. */
    private static final String DEFAULT_LIST_ALIAS = "@default";
    /** Tasks per page of tasks.list, the service's default maximum. */
    private static final int PAGE_SIZE = 20;

    private static final Map<String, TasksStore> stores = new HashMap<>();

    private final Map<String, com.google.b.b.a.a.b> lists = new LinkedHashMap<>();
    private final Map<String, Map<String, a>> tasksByList = new LinkedHashMap<>();
    private final String defaultListId;

    /** A new account's store holds an empty default list. */
    private TasksStore() {
        com.google.b.b.a.a.b defaultList = new com.google.b.b.a.a.b();
        defaultList.b("My Tasks");
        defaultListId = insertList(defaultList).a();
    }

    /** The account's store, made on its first use. */
    static synchronized TasksStore of(String accountName) {
        return stores.computeIfAbsent(accountName, name -> new TasksStore());
    }

    /** Drops every account's data. */
    static synchronized void reset() {
        stores.clear();
    }

    synchronized List<com.google.b.b.a.a.b> getLists() {
        List<com.google.b.b.a.a.b> result = new ArrayList<>();
        for (com.google.b.b.a.a.b list : lists.values()) {
            result.add(list.copy());
        }
        return result;
    }

    synchronized com.google.b.b.a.a.b getList(String listId) throws b {
        return lists.get(resolveList(listId)).copy();
    }

    synchronized com.google.b.b.a.a.b insertList(com.google.b.b.a.a.b list) {
        com.google.b.b.a.a.b stored = list.copy();
        stored.a(newId());
        stored.setUpdated(now());
        lists.put(stored.a(), stored);
        tasksByList.put(stored.a(), new LinkedHashMap<String, a>());
        return stored.copy();
    }

    synchronized com.google.b.b.a.a.b updateList(String listId, com.google.b.b.a.a.b list) throws b {
        String id = resolveList(listId);
        com.google.b.b.a.a.b stored = list.copy();
        stored.a(id);
        stored.setUpdated(now());
        lists.put(id, stored);
        return stored.copy();
    }

    /** Deletes the list together with its tasks. */
    synchronized void deleteList(String listId) throws b {
        String id = resolveList(listId);
        lists.remove(id);
        tasksByList.remove(id);
    }

    /** One page of the list's tasks; the page token is the index of the page's first task (null: 0). */
    synchronized d getTasks(String listId, String pageToken) throws b {
        List<a> tasks = new ArrayList<>(tasksByList.get(resolveList(listId)).values());
        int from = pageToken == null ? 0 : Integer.parseInt(pageToken);
        int to = Math.min(from + PAGE_SIZE, tasks.size());
        List<a> result = new ArrayList<>();
        for (a task : tasks.subList(from, to)) {
            result.add(task.copy());
        }
        return new d(result, to < tasks.size() ? String.valueOf(to) : null);
    }

    synchronized a insertTask(String listId, a task) throws b {
        Map<String, a> tasks = tasksByList.get(resolveList(listId));
        a stored = task.copy();
        stored.a(newId());
        stored.setUpdated(now());
        tasks.put(stored.b(), stored);
        return stored.copy();
    }

    synchronized a updateTask(String listId, String taskId, a task) throws b {
        Map<String, a> tasks = tasksByList.get(resolveList(listId));
        if (!tasks.containsKey(taskId)) {
            throw notFound("task " + taskId);
        }
        a stored = task.copy();
        stored.a(taskId);
        stored.setUpdated(now());
        tasks.put(taskId, stored);
        return stored.copy();
    }

    synchronized void deleteTask(String listId, String taskId) throws b {
        if (tasksByList.get(resolveList(listId)).remove(taskId) == null) {
            throw notFound("task " + taskId);
        }
    }

    private String resolveList(String listId) throws b {
        String id = DEFAULT_LIST_ALIAS.equals(listId) ? defaultListId : listId;
        if (id == null || !lists.containsKey(id)) {
            throw notFound("task list " + listId);
        }
        return id;
    }

    private static b notFound(String what) {
        return new b(404, "Not Found: " + what);
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static l now() {
        return new l(System.currentTimeMillis());
    }
}
