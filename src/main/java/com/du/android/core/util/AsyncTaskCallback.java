package com.du.android.core.util;

/**
 * Receives a {@link BaseAsyncTask}'s result: first on the worker thread, then on the UI thread.
 */
public interface AsyncTaskCallback<T> {

    void doInBackground(T result);

    void doPostExecute(T result);
}
