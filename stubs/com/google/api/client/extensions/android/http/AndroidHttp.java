// Stand-in for google-http-client-android's AndroidHttp: newCompatibleTransport() gives the transport that serves
// the Tasks REST calls from the in-process store (TasksTransport) instead of one that goes to the network.
package com.google.api.client.extensions.android.http;

import com.google.api.client.http.HttpTransport;
import com.google.api.services.tasks.TasksTransport;

public class AndroidHttp {
    public static HttpTransport newCompatibleTransport() {
        return new TasksTransport();
    }
}
