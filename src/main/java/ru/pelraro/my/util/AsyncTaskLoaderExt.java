package ru.pelraro.my.util;

import android.content.Context;
import android.net.Uri;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Loader that keeps its last result and loads again when the content under its uri changes, like
 * CursorLoader does, but for any result type built in {@link #loadInBackground()}.
 */
public abstract class AsyncTaskLoaderExt<D> extends AsyncTaskLoader<D> {

    private final Uri mUri;
    private final ForceLoadContentObserver mObserver;
    private boolean mObserverRegistered;
    private D mData;

    public AsyncTaskLoaderExt(Context context, Uri uri) {
        super(context);
        mUri = uri;
        mObserver = new ForceLoadContentObserver();
    }

    /**
     * Whether the running load was cancelled; loadInBackground may stop early then.
     */
    public boolean isCancelled() {
        return isLoadInBackgroundCanceled();
    }

    @Override
    public void deliverResult(D data) {
        if (isReset()) {
            return;
        }
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (!mObserverRegistered && mUri != null) {
            // Descendant uris count too, so changes of single rows reload the list.
            getContext().getContentResolver().registerContentObserver(mUri, true, mObserver);
            mObserverRegistered = true;
        }
        if (mData != null) {
            deliverResult(mData);
        }
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (mObserverRegistered) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserverRegistered = false;
        }
        mData = null;
    }
}
