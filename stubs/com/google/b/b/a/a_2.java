// Stand-in for the Google Tasks API client (Tasks) under its obfuscated name. It talks to no service: requests
// run against TasksStore, an in-process store shared by every client, so a second client can play another device.
package com.google.b.b.a;

import com.google.b.a.c.v;
import com.google.b.a.d.c;
import com.google.b.b.a.a.TaskLists;
import com.google.b.b.a.a.b;
import com.google.b.b.a.a.d;

import java.io.IOException;

public class a_2 {

    /** Builder: new a(transport, jsonFactory, credential).i(applicationName).a(). */
    public static class a {
        public a(v transport, c jsonFactory, com.google.b.a.b.a.a.b.a.a credential) {
        }

        /** Sets the application name (unused). */
        public a i(String applicationName) {
            return this;
        }

        /** Builds the client. */
        public a_2 a() {
            return new a_2();
        }
    }

    /** A prepared call; e() runs it. */
    public interface Request<T> {
        T e() throws IOException;
    }

    /** The tasklists() collection. */
    public static class TaskListsResource {
        /** list */
        public Request<TaskLists> a() {
            return () -> new TaskLists(TasksStore.getLists());
        }

        /** get; "@default" is the default list */
        public Request<b> b(String listId) {
            return () -> TasksStore.getList(listId);
        }

        /** insert */
        public Request<b> a(b list) {
            return () -> TasksStore.insertList(list);
        }

        /** update */
        public Request<b> a(String listId, b list) {
            return () -> TasksStore.updateList(listId, list);
        }

        /** delete */
        public Request<Void> a(String listId) {
            return () -> {
                TasksStore.deleteList(listId);
                return null;
            };
        }
    }

    /** The tasks() collection. */
    public static class TasksResource {
        /** list: all tasks of the list */
        public Request<d> a(String listId) {
            return () -> new d(TasksStore.getTasks(listId));
        }

        /** insert */
        public Request<com.google.b.b.a.a.a> a(String listId, com.google.b.b.a.a.a task) {
            return () -> TasksStore.insertTask(listId, task);
        }

        /** update */
        public Request<com.google.b.b.a.a.a> a(String listId, String taskId, com.google.b.b.a.a.a task) {
            return () -> TasksStore.updateTask(listId, taskId, task);
        }

        /** delete */
        public Request<Void> a(String listId, String taskId) {
            return () -> {
                TasksStore.deleteTask(listId, taskId);
                return null;
            };
        }
    }

    private final TaskListsResource taskLists = new TaskListsResource();
    private final TasksResource tasks = new TasksResource();

    /** tasklists() */
    public TaskListsResource h() {
        return taskLists;
    }

    /** tasks() */
    public TasksResource i() {
        return tasks;
    }

    /** Empties the shared store and starts again with only the default list (for tests). */
    public static void reset() {
        TasksStore.reset();
    }
}
