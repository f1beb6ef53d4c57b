// Stand-in for google-api-client-android's GooglePlayServicesAvailabilityIOException: Play services are missing or
// old. The credential stand-in never throws it.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import java.io.IOException;

public class GooglePlayServicesAvailabilityIOException extends IOException {
    private final int statusCode;

    public GooglePlayServicesAvailabilityIOException(int statusCode) {
        super("Google Play services not available: " + statusCode);
        this.statusCode = statusCode;
    }

    /** The Play services status code. */
    public final int getConnectionStatusCode() {
        return statusCode;
    }
}
