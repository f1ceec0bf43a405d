package ru.pelraro.my.util;

import java.util.LinkedList;
import java.util.TreeMap;

import ru.pelraro.my.adapter.feed.EventDeletingListener;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.RequestType;

/**
 * Deletes feed events (stream.delete) one request at a time. Each deleted event is reported to the
 * listener, and the end of a batch once the queue runs empty. Failures go to the error handler,
 * which must be set before the first deletion.
 */
public class EventDeletingTool implements AsyncRequestListener {

    private final EventDeletingListener mListener;
    private ErrorHandler mErrorHandler;

    /**
     * The head of the queue is always the event whose request is in flight.
     */
    private final LinkedList<FeedEvent> mDeleteQueue = new LinkedList<FeedEvent>();

    public EventDeletingTool(EventDeletingListener listener) {
        mListener = listener;
    }

    /**
     * Only the first queued event starts a request; each later one is sent when the previous one
     * finishes.
     */
    public void deleteEvent(FeedEvent event) {
        mDeleteQueue.add(event);
        if (mDeleteQueue.size() == 1) {
            MyWorldServerManager.getInstance().streamDeleteEvent(this, event);
        }
    }

    @Override
    public void onRequestSuccess(RequestType request, Object data, TreeMap<String, String> input) {
        if (request == RequestType.DELETE_STREAM_EVENT) {
            FeedEvent processedEvent = mDeleteQueue.remove();
            if (Boolean.TRUE.equals(data)) {
                mListener.onEventDeleted(processedEvent);
            }
            sendNextOrFinish();
        }
    }

    @Override
    public void onDataObtainedFromCache(RequestType request, Object data, TreeMap<String, String> params) {
        // deletions are never served from the cache
    }

    @Override
    public void onRequestFailure(RequestType request, Exception ex, TreeMap<String, String> input) {
        if (request == RequestType.DELETE_STREAM_EVENT) {
            mDeleteQueue.remove();
            // The next deletion is started before the error is reported.
            sendNextOrFinish();
            mErrorHandler.handleError(ex);
        }
    }

    private void sendNextOrFinish() {
        if (mDeleteQueue.isEmpty()) {
            mListener.onDeletionBatchFinished();
        } else {
            MyWorldServerManager.getInstance().streamDeleteEvent(this, mDeleteQueue.element());
        }
    }

    public ErrorHandler getErrorHandler() {
        return mErrorHandler;
    }

    public void setErrorHandler(ErrorHandler errorHandler) {
        mErrorHandler = errorHandler;
    }
}
