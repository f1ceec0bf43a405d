/*
 * Callbacks from feed items: delete requests, user-name taps, each finished deletion, and the end
 * of a deletion batch.
 */
package ru.pelraro.my.adapter.feed;

import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.User;

public interface FeedHelperListener {
    public void onDeleteEventClick(FeedEvent event);
    public void onUserNameClick(User user);
    public void onEventDeleted(FeedEvent event);
    public void onDeletionBatchFinished();
}
