/*
 * Declares one callback per deleted feed event and one for the end of a deletion batch.
 */
package ru.pelraro.my.adapter.feed;

import ru.pelraro.my.remote.model.FeedEvent;

public interface EventDeletingListener {
    public void onEventDeleted(FeedEvent event);

    public void onDeletionBatchFinished();
}
