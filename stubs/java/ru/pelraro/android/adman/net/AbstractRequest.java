// Stand-in for the request base class of the maker's ad SDK
// (ru.pelraro.android.adman.net.AbstractRequest; not here). Written for this project from its
// callers (AdRequest, EventRequest, LogRequest, RequestsPool, AdmanTracker): it counts runs and
// failures and tells the listener each result. Subclasses call super.execute at the start of a run
// and onExecute(success) at its end.
package ru.pelraro.android.adman.net;

import android.content.Context;

public abstract class AbstractRequest implements Request {

    protected String url;

    private ExecuteListener executeListener;
    private int priority = RequestPriority.NORMAL;
    private int repeatsOnFail;
    private int totalExecutions;
    private int failExecutions;
    private int successExecutions;
    private boolean success;

    protected AbstractRequest(String url) {
        this.url = url;
    }

    @Override
    public void execute(Context context, String connection) {
        totalExecutions++;
        success = false;
    }

    @Override
    public void executeAsync(final Context context, final String connection) {
        Sender.getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                execute(context, connection);
            }
        });
    }

    protected void onExecute(boolean success) {
        this.success = success;
        if (success) {
            successExecutions++;
        } else {
            failExecutions++;
        }
        ExecuteListener listener = executeListener;
        if (listener != null) {
            listener.onExecute(this);
        }
    }

    @Override
    public void setExecuteListener(ExecuteListener listener) {
        executeListener = listener;
    }

    @Override
    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public void setRepeatsOnFail(int repeatsOnFail) {
        this.repeatsOnFail = repeatsOnFail;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    @Override
    public ExecuteListener getExecuteListener() {
        return executeListener;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public int getRepeatsOnFail() {
        return repeatsOnFail;
    }

    @Override
    public int getTotalExecutions() {
        return totalExecutions;
    }

    @Override
    public int getFailExecutions() {
        return failExecutions;
    }

    @Override
    public int getSuccessExecutions() {
        return successExecutions;
    }
}
