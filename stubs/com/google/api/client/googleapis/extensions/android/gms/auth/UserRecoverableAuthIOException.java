// Stand-in for google-api-client-android's UserRecoverableAuthIOException: the user must act (e.g. grant access)
// first. The credential stand-in never throws it.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

import java.io.IOException;

public class UserRecoverableAuthIOException extends IOException {
    private final Intent intent;

    public UserRecoverableAuthIOException(Intent intent) {
        super("User action needed");
        this.intent = intent;
    }

    /** The intent that lets the user recover. */
    public final Intent getIntent() {
        return intent;
    }
}
