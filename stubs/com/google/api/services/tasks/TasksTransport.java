// Stand-in for the Google Tasks service, as the HttpTransport that AndroidHttp hands out: it answers the REST calls of
// the real Tasks client (get, list, insert, update and delete of task lists, users/@me/lists[/{list}], and of tasks,
// lists/{list}/tasks[/{task}], tasks in pages of 20) from the TasksStore of the account in the request's
// Authorization header ("Bearer " and the account name, as the GoogleAccountCredential stand-in signs it; an unsigned
// request gets the store of no account). A missing list or task is answered as by the service, 404 with a JSON error
// body, which the client throws as GoogleJsonResponseException.
package com.google.api.services.tasks;

import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.Json;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Unlike the real service, an unsigned request is served from the store kept under a null account
 * name instead of being refused with 401. Only pageToken is read from the query, so maxResults and
 * other list filters have no effect on what is returned.
 */
public class TasksTransport extends HttpTransport {
    private static final JsonFactory JSON = new GsonFactory();
    private static final String BEARER = "Bearer ";

    @Override
    protected LowLevelHttpRequest buildRequest(final String method, final String url) {
        return new LowLevelHttpRequest() {
            private String account;

            @Override
            public void addHeader(String name, String value) {
                // Only the Authorization header is kept. Every other header the client adds is
                // dropped, since nothing is sent over a network.
                if ("Authorization".equalsIgnoreCase(name) && value.startsWith(BEARER)) {
                    account = value.substring(BEARER.length());
                }
            }

            @Override
            public LowLevelHttpResponse execute() throws IOException {
                GenericUrl target = new GenericUrl(url);
                List<String> path = target.getPathParts();
                // After "/tasks/v1/".
                path = path.subList(Math.min(3, path.size()), path.size());
                try {
                    return answer(TasksStore.of(account), method, path, (String) target.getFirst("pageToken"));
                } catch (TasksStore.NotFoundException e) {
                    return error(404, "Not Found", "notFound", e.getMessage());
                }
            }

            private LowLevelHttpResponse answer(TasksStore store, String method, List<String> path, String pageToken)
                    throws IOException, TasksStore.NotFoundException {
                if (path.size() >= 3 && path.subList(0, 3).equals(Arrays.asList("users", "@me", "lists"))) {
                    if (path.size() == 3 && "GET".equals(method)) {
                        return ok(store.getLists());
                    } else if (path.size() == 3 && "POST".equals(method)) {
                        return ok(store.insertList(body(TaskList.class)));
                    } else if (path.size() == 4 && "GET".equals(method)) {
                        return ok(store.getList(path.get(3)));
                    } else if (path.size() == 4 && "PUT".equals(method)) {
                        return ok(store.updateList(path.get(3), body(TaskList.class)));
                    } else if (path.size() == 4 && "DELETE".equals(method)) {
                        store.deleteList(path.get(3));
                        return new MockLowLevelHttpResponse().setStatusCode(204).setReasonPhrase("No Content");
                    }
                } else if (path.size() >= 3 && "lists".equals(path.get(0)) && "tasks".equals(path.get(2))) {
                    if (path.size() == 3 && "GET".equals(method)) {
                        return ok(store.getTasks(path.get(1), pageToken));
                    } else if (path.size() == 3 && "POST".equals(method)) {
                        return ok(store.insertTask(path.get(1), body(Task.class)));
                    } else if (path.size() == 4 && "GET".equals(method)) {
                        return ok(store.getTask(path.get(1), path.get(3)));
                    } else if (path.size() == 4 && "PUT".equals(method)) {
                        return ok(store.updateTask(path.get(1), path.get(3), body(Task.class)));
                    } else if (path.size() == 4 && "DELETE".equals(method)) {
                        store.deleteTask(path.get(1), path.get(3));
                        return new MockLowLevelHttpResponse().setStatusCode(204).setReasonPhrase("No Content");
                    }
                }
                // PATCH requests and the service's move and clear calls also end here as 400,
                // although the real Tasks service supports them.
                return error(400, "Bad Request", "badRequest", "Invalid request: " + method + " " + url);
            }

            /** The request's JSON body, unzipped when the client sent it gzip-encoded. */
            private <T> T body(Class<T> type) throws IOException {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                getStreamingContent().writeTo(content);
                InputStream in = new ByteArrayInputStream(content.toByteArray());
                if ("gzip".equals(getContentEncoding())) {
                    in = new GZIPInputStream(in);
                }
                return JSON.fromInputStream(in, StandardCharsets.UTF_8, type);
            }
        };
    }

    private static LowLevelHttpResponse ok(Object content) throws IOException {
        return new MockLowLevelHttpResponse().setStatusCode(200).setReasonPhrase("OK").setContentType(Json.MEDIA_TYPE)
                .setContent(JSON.toString(content));
    }

    /** An error as the service gives it: {"error": {"errors": [...], "code": ..., "message": ...}}. */
    private static LowLevelHttpResponse error(int code, String reasonPhrase, String reason, String message)
            throws IOException {
        GoogleJsonError.ErrorInfo info = new GoogleJsonError.ErrorInfo();
        info.setDomain("global");
        info.setReason(reason);
        info.setMessage(message);
        GoogleJsonError error = new GoogleJsonError();
        error.setErrors(Collections.singletonList(info));
        error.setCode(code);
        error.setMessage(message);
        return new MockLowLevelHttpResponse().setStatusCode(code).setReasonPhrase(reasonPhrase)
                .setContentType(Json.MEDIA_TYPE).setContent(JSON.toString(new GenericJson().set("error", error)));
    }
}
