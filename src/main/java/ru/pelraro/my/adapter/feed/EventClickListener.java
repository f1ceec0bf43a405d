/*
 * Routes clicks on a feed event's views to a FeedListener, picking the callback by the clicked
 * view's id. The target event is resolved again on every click: the subevent when present,
 * otherwise the stored event. Because of this, setFeedEvent can point a reused listener at another
 * event. Some payloads come from tags on the clicked view: the URL and game for action buttons, a
 * PhotoInfo for album buttons and an AudioRowViewHolder for music rows. The album photo and video
 * methods apply the same subevent resolution outside onClick.
 */
package ru.pelraro.my.adapter.feed;

import android.view.View;

import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.feed.holder.AudioRowViewHolder;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.Game;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.model.VideoAttachment;

public class EventClickListener implements View.OnClickListener {

    private FeedEvent mEvent;
    private FeedListener mFeedListener;

    public EventClickListener(FeedEvent event, FeedListener feedListener) {
        mEvent = event;
        mFeedListener = feedListener;
    }

    @Override
    public void onClick(View v) {
        // Without a listener every click is dropped before the event is inspected.
        if (mFeedListener == null) {
            return;
        }

        // Subevent takes precedence over the wrapping event
        FeedEvent eventToBind;
        if (mEvent.subevent == null) {
            eventToBind = mEvent;
        } else {
            eventToBind = mEvent.subevent;
        }

        switch (v.getId()) {
            case R.id.single_action:
            case R.id.action1:
            case R.id.action2:
                // Both values come from keyed tags, so the clicked view must carry them; a missing
                // tag reaches the listener as null.
                String url = (String) v.getTag(R.id.tag_url);
                Game game = (Game) v.getTag(R.id.tag_game);
                mFeedListener.onGameActionClick(game, url);
                break;
            case R.id.share_btn:
                mFeedListener.onShareFeedEvent(eventToBind);
                break;
            case R.id.album_comment_btn:
                mFeedListener.onCommentPhoto((PhotoInfo) v.getTag());
                break;
            case R.id.album_like_btn:
                mFeedListener.onLikePhoto((PhotoInfo) v.getTag());
                break;
            // The main title names the wrapping event's first author and the subevent title names
            // the subevent's; both need a non-empty authors list.
            case R.id.title_panel:
                mFeedListener.onUserNameClick(mEvent.authors.get(0));
                break;
            case R.id.subevent_title_panel:
                mFeedListener.onUserNameClick(eventToBind.authors.get(0));
                break;
            case R.id.comment_btn:
                mFeedListener.onCommentFeedEvent(eventToBind);
                break;
            case R.id.like_btn:
                mFeedListener.onLikeFeedEvent(eventToBind);
                break;
            case R.id.photo:
            case R.id.photo_container:
                mFeedListener.onSinglePhotoClick(eventToBind);
                break;
            case R.id.video:
                mFeedListener.onSingleVideoClick(eventToBind);
                break;
            // The three music cases differ only in the action constant; the track index is the
            // position stored on the row holder and indexes the resolved event's attachedMusic.
            case R.id.music_row:
                AudioRowViewHolder holder = (AudioRowViewHolder) v.getTag();
                mFeedListener.onMusicTrackClick(eventToBind, eventToBind.attachedMusic,
                        holder.position, FeedListener.MUSIC_PLAY_AND_SHOW);
                break;
            case R.id.play:
                AudioRowViewHolder holder2 = (AudioRowViewHolder) v.getTag();
                mFeedListener.onMusicTrackClick(eventToBind, eventToBind.attachedMusic,
                        holder2.position, FeedListener.MUSIC_PLAY);
                break;
            case R.id.pause:
                AudioRowViewHolder holder3 = (AudioRowViewHolder) v.getTag();
                mFeedListener.onMusicTrackClick(eventToBind, eventToBind.attachedMusic,
                        holder3.position, FeedListener.MUSIC_PAUSE);
                break;
            // Returns early for video-type events whose attachedVideos is null or has more than
            // one entry, for post-photo and community-photo events under the same attachedVideos
            // test, and for every audio event. For example, a TYPE_VIDEO event with two videos
            // does nothing, while one with exactly one video continues below.
            case R.id.event_container:
                // Events with several attached videos and type 107 are not handled here
                if ((eventToBind.type == FeedEvent.TYPE_VIDEO_SHARE || eventToBind.type == FeedEvent.TYPE_VIDEO || eventToBind.type == FeedEvent.TYPE_COMMUNITY_VIDEO)
                        && (eventToBind.attachedVideos == null || eventToBind.attachedVideos.size() > 1)
                        || (eventToBind.type == FeedEvent.TYPE_POST_PHOTO || eventToBind.type == FeedEvent.TYPE_COMMUNITY_PHOTO)
                        && (eventToBind.attachedVideos == null || eventToBind.attachedVideos.size() > 1)
                        || eventToBind.type == FeedEvent.TYPE_AUDIO) {
                    return;
                }

                // Link posts open the attached link instead of the event.
                if (eventToBind.type == FeedEvent.TYPE_POST_LINK) {
                    mFeedListener.onSharedLinkClick(eventToBind.attachedLink);
                    return;
                }

                mFeedListener.onClickFeedEvent(eventToBind);
                break;
            case R.id.user_text:
                mFeedListener.onClickFeedEvent(eventToBind);
                break;
            // As with the title panels, the main settings button acts on the wrapping event and
            // the subevent button on the resolved event.
            case R.id.event_settings:
                mFeedListener.onSettingsClick(mEvent);
                break;
            case R.id.subevent_settings:
                mFeedListener.onSettingsClick(eventToBind);
                break;
        }
    }

    /**
     * Unlike onClick, this method and onAlbumVideoClick call the listener with no null check, so a
     * listener must be set before they run.
     */
    public void onAlbumPhotoClick(List<PhotoInfo> photoList, int position) {
        FeedEvent finalEvent;
        if (mEvent.subevent == null) {
            finalEvent = mEvent;
        } else {
            finalEvent = mEvent.subevent;
        }

        mFeedListener.onClickAlbumPhoto(finalEvent, photoList, position);
    }

    public void onAlbumVideoClick(VideoAttachment videoAttachment) {
        FeedEvent finalEvent;
        if (mEvent.subevent == null) {
            finalEvent = mEvent;
        } else {
            finalEvent = mEvent.subevent;
        }

        mFeedListener.onAlbumVideoClick(finalEvent, videoAttachment);
    }

    public void setFeedEvent(FeedEvent event) {
        mEvent = event;
    }

}
