// Stand-in for the Google Tasks API client (Tasks) under its obfuscated name. It talks to no service: requests
// run against the TasksStore of the credential's chosen account, kept in process and shared by every client of that
// account, so a second client can play another device.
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
        private final com.google.b.a.b.a.a.b.a.a credential;

        public a(v transport, c jsonFactory, com.google.b.a.b.a.a.b.a.a credential) {
            this.credential = credential;
        }

        /** Sets the application name (unused). */
        public a i(String applicationName) {
            return this;
        }

        /** Builds the client. */
        public a_2 a() {
            return new a_2(credential);
        }
    }

    /** A prepared call; e() runs it. */
    public interface Request<T> {
        T e() throws IOException;
    }

    /** The tasks().list request; e() returns one page of the list's tasks. */
    public class ListRequest implements Request<d> {
        private final String listId;
        private String pageToken;

        ListRequest(String listId) {
            this.listId = listId;
        }

        /** setPageToken: the page to return; null asks for the first. */
        public ListRequest a(String pageToken) {
            this.pageToken = pageToken;
            return this;
        }

        @Override
        public d e() throws IOException {
            return store().getTasks(listId, pageToken);
        }
    }

    /** The tasklists() collection. */
    public class TaskListsResource {
        /** list */
        public Request<TaskLists> a() {
            return () -> new TaskLists(store().getLists());
        }

        /** get; "@default" is the default list */
        public Request<b> b(String listId) {
            return () -> store().getList(listId);
        }

        /** insert */
        public Request<b> a(b list) {
            return () -> store().insertList(list);
        }

        /** update */
        public Request<b> a(String listId, b list) {
            return () -> store().updateList(listId, list);
        }

        /** delete */
        public Request<Void> a(String listId) {
            return () -> {
                store().deleteList(listId);
                return null;
            };
        }
    }

    /** The tasks() collection. */
    public class TasksResource {
        /** list: the list's tasks in pages of 20 */
        public ListRequest a(String listId) {
            return new ListRequest(listId);
        }

        /** insert */
        public Request<com.google.b.b.a.a.a> a(String listId, com.google.b.b.a.a.a task) {
            return () -> store().insertTask(listId, task);
        }

        /** update */
        public Request<com.google.b.b.a.a.a> a(String listId, String taskId, com.google.b.b.a.a.a task) {
            return () -> store().updateTask(listId, taskId, task);
        }

        /** delete */
        public Request<Void> a(String listId, String taskId) {
            return () -> {
                store().deleteTask(listId, taskId);
                return null;
            };
        }
    }

    private final com.google.b.a.b.a.a.b.a.a credential;
    private final TaskListsResource taskLists = new TaskListsResource();
    private final TasksResource tasks = new TasksResource();

    private a_2(com.google.b.a.b.a.a.b.a.a credential) {
        this.credential = credential;
    }

    /** The store of the account the credential holds when the request runs. */
    private TasksStore store() {
        return TasksStore.of(credential.a());
    }

    /** tasklists() */
    public TaskListsResource h() {
        return taskLists;
    }

    /** tasks() */
    public TasksResource i() {
        return tasks;
    }

    /** Empties every account's store; each starts again with only the default list on its next use (for tests). */
    public static void reset() {
        TasksStore.reset();
    }
}
