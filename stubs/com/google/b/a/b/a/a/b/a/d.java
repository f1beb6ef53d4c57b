// Stand-in for UserRecoverableAuthIOException under its obfuscated name: the user must act (e.g. grant access) first.
package com.google.b.a.b.a.a.b.a;

import android.content.Intent;

import java.io.IOException;

public class d extends IOException {
    private final Intent intent;

    public d(Intent intent) {
        super("User action needed");
        this.intent = intent;
    }

    /** The intent that lets the user recover. */
    public Intent e() {
        return intent;
    }
}
