/*
 * Base for the objects that turn a FeedEvent into a feed row: buildView creates the view and
 * bindData fills it, using the shared Context and FeedOptions. newCreator is the factory that
 * picks the concrete creator from the event type, looking at the nested event when there is one.
 */
package ru.pelraro.my.adapter.feed.creator;

import android.content.Context;
import android.view.View;

import ru.pelraro.my.adapter.feed.FeedListener;
import ru.pelraro.my.adapter.feed.FeedOptions;
import ru.pelraro.my.remote.model.FeedEvent;

public abstract class BaseFeedViewCreator {
    protected Context mContext;
    protected FeedOptions mOptions;

    public BaseFeedViewCreator(Context context, FeedOptions options) {
        mContext = context;
        mOptions = options;
        // A null options argument becomes default FeedOptions, so subclasses can read
        // mOptions.isDetailed without checking for null.
        if (mOptions == null)
            mOptions = new FeedOptions();
    }

    public abstract View buildView(FeedEvent e);

    /**
     * Subclass bindData casts the tag that its own buildView set, so convertView must come from
     * the same kind of creator.
     */
    public abstract void bindData(View convertView, FeedEvent e);

    /**
     * Reassigning e changes only the local reference, so the caller's wrapper event is left as it
     * was.
     */
    public static BaseFeedViewCreator newCreator(Context context, FeedEvent e, FeedOptions options, FeedListener feedListener) {
        // the view type is decided by the nested event when there is one
        if (e.subevent != null)
            e = e.subevent;

        switch (e.type) {
            case FeedEvent.TYPE_POST_PHOTO:
            case FeedEvent.TYPE_COMMENT_PHOTO:
            case FeedEvent.TYPE_COMMUNITY_PHOTO:
                // attachedPhotos must be non-null here; fewer than two photos, zero included,
                // gives PhotoViewCreator, so three photos give AlbumViewCreator. Videos split the
                // same way below.
                return e.attachedPhotos.size() < 2 ? new PhotoViewCreator(context, options, feedListener) : new AlbumViewCreator(context, options, feedListener);
            case FeedEvent.TYPE_VIDEO:
            case FeedEvent.TYPE_VIDEO_SHARE:
            case FeedEvent.TYPE_COMMUNITY_VIDEO:
                return e.attachedVideos.size() < 2 ? new VideoViewCreator(context, options, feedListener) : new VideoAlbumViewCreator(context, options, feedListener);
            case FeedEvent.TYPE_COMMENT_STATUS:
            case FeedEvent.TYPE_POST_STATUS:
                return new StatusViewCreator(context, options, feedListener);
            case FeedEvent.TYPE_GAME_EVENT_LEGACY:
            case FeedEvent.TYPE_GAME_EVENT:
                return new GameEventCreator(context, options, feedListener);
            case FeedEvent.TYPE_LOCAL_BANNER:
                return new LocalBannerCreator(context, options, feedListener);
            case FeedEvent.TYPE_POST_LINK:
            case FeedEvent.TYPE_COMMENT_LINK:
                return new LinkViewCreator(context, options, feedListener);
            case FeedEvent.TYPE_COMMUNITY:
            case FeedEvent.TYPE_MULTIPOST:
                return new MultipostCreator(context, options, feedListener);
            case FeedEvent.TYPE_AUDIO:
                return new AudioCreator(context, options, feedListener);
        }
        // Unlisted types end here with null, which callers have to handle.
        return null;
    }
}
