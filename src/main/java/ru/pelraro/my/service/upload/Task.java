/*
 * Runs doTask on an AsyncTask and reduces its outcome to success, failure or cancellation, which
 * it passes to onFinished and then to the listener. The result and any exception share one Object
 * channel. doInBackground returns a thrown exception instead of propagating it, and onPostExecute
 * and onCancelled sort the outcomes on the main thread.
 */
package ru.pelraro.my.service.upload;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.concurrent.atomic.AtomicInteger;

abstract class Task<T> extends AsyncTask<Void, Void, Object> {

    /**
     * Ids start at 1 and are unique within the process. UploadService keys its task map by them,
     * and they also serve as notification ids.
     */
    private static final AtomicInteger ID_COUNTER = new AtomicInteger(1);

    private final Context mContext;
    private final Intent mIntent;
    private final OnTaskFinishedListener mListener;
    private final int mId;

    public Task(Context context, Intent intent, OnTaskFinishedListener listener) {
        super();
        // Keeps the application context, so a task that outlives its caller does not hold on to
        // it.
        mContext = context.getApplicationContext();
        mIntent = intent;
        mListener = listener;
        mId = ID_COUNTER.getAndIncrement();
    }

    public Context getContext() {
        return mContext;
    }

    public Intent getIntent() {
        return mIntent;
    }

    public int getId() {
        return mId;
    }

    protected abstract T doTask() throws Exception;

    @Override
    protected final Object doInBackground(Void... params) {
        try {
            return doTask();
        } catch (Exception e) {
            e.printStackTrace();
            // Returning the exception lets onPostExecute tell a failure apart from a real result
            // of type T.
            return e;
        }
    }

    @Override
    protected final void onPostExecute(Object result) {
        super.onPostExecute(result);
        if (result instanceof Exception) {
            onFinished(TaskStatus.STATUS_FAILED, null);
        } else if (isCancelled()) {
            onFinished(TaskStatus.STATUS_CANCELLED, castResult(result));
        } else {
            onFinished(TaskStatus.STATUS_SUCCESS, castResult(result));
        }
    }

    @Override
    protected final void onCancelled(Object result) {
        T realResult = null;
        try {
            // The cast is unchecked and erased to Object, so it does not fail at runtime, and an
            // Exception can come through it.
            realResult = castResult(result);
        } catch (Exception ignored) {
        }
        // a failed task's exception is not passed on as a result
        if (realResult instanceof Exception) {
            realResult = null;
        }
        onFinished(TaskStatus.STATUS_CANCELLED, realResult);
    }

    @Override
    protected final void onCancelled() {
        super.onCancelled();
        onCancelled(null);
    }

    protected void onFinished(TaskStatus status, T result) {
        // Subclasses that override this must call super, or the service never removes the task and
        // never stops.
        mListener.onTaskFinished(this);
    }

    public void abort() {
        // Passes true, so a thread blocked in a request is interrupted. Subclasses add their own
        // request cancelling on top of this.
        cancel(true);
    }

    private T castResult(Object result) {
        return (T) result;
    }

    protected enum TaskStatus {
        STATUS_SUCCESS, STATUS_FAILED, STATUS_CANCELLED
    }
}
