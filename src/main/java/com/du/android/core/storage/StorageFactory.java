/*
 * Hands each caller a new SQLite-backed TaskStorage.
 */
package com.du.android.core.storage;

import android.content.Context;

public class StorageFactory {

    public static TaskStorage createStorage(Context context) {
        return new SqliteTaskStorage(context);
    }
}
