/*
 * Splits an AsyncTask's work between subclass hooks and a callback. On the worker thread,
 * doInBackgroundImpl computes the result and then the callback receives it. On the UI thread,
 * onPostExecuteImpl runs before the callback. Both overrides are final, so subclasses cannot skip
 * the callback, and it must not be null.
 */
package com.du.android.core.util;

import android.os.AsyncTask;

/**
 * An AsyncTask that hands its result to an {@link AsyncTaskCallback} after the subclass's own
 * handling.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private final AsyncTaskCallback<Result> callback;

    public BaseAsyncTask(AsyncTaskCallback<Result> callback) {
        this.callback = callback;
    }

    protected abstract Result doInBackgroundImpl(Params... params);

    protected abstract void onPostExecuteImpl(Result result);

    @Override
    protected final Result doInBackground(Params... params) {
        Result result = doInBackgroundImpl(params);
        callback.doInBackground(result);
        return result;
    }

    @Override
    protected final void onPostExecute(Result result) {
        onPostExecuteImpl(result);
        callback.doPostExecute(result);
    }
}
