/*
 * Collects the user actions a feed row can report: banners, event bodies, photos, videos, music,
 * links, authors, likes, comments, shares, settings and game actions. The MUSIC_ constants tell
 * onMusicTrackClick what to do with the chosen track.
 */
package ru.pelraro.my.adapter.feed;

import java.util.List;

import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.Game;
import ru.pelraro.my.remote.model.Link;
import ru.pelraro.my.remote.model.MusicTrack;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.model.VideoAttachment;

public interface FeedListener {

    public void onFeedBannerClick(String url);

    public void onLocalBannerClick();

    public void onClickFeedEvent(FeedEvent event);

    public void onSingleVideoClick(FeedEvent event);

    public void onSinglePhotoClick(FeedEvent event);

    /**
     * pos indexes music; action is one of the MUSIC_ constants below.
     */
    public void onMusicTrackClick(FeedEvent eventToBind,
                                  List<MusicTrack> music, int pos, int action);

    public void onAlbumVideoClick(FeedEvent eventToBind, VideoAttachment videoAttachment);

    public void onSharedLinkClick(Link link);

    public void onUserNameClick(User user);

    public void onCommentFeedEvent(FeedEvent event);

    public void onShareFeedEvent(FeedEvent event);

    public void onLikeFeedEvent(FeedEvent event);

    public void onClickAlbumPhoto(FeedEvent event, List<PhotoInfo> photoList, int pos);

    public void onCommentPhoto(PhotoInfo photo);

    public void onLikePhoto(PhotoInfo photo);

    /**
     * EventClickListener takes the url and game from tags on the tapped action view, so either may
     * be null if its tag is absent.
     */
    public void onGameActionClick(Game game, String url);

    public void onSettingsClick(FeedEvent event);


    /**
     * EventClickListener passes 0 for a tap on a music row, 1 for the play button and 2 for the
     * pause button.
     */
    public static final int MUSIC_PLAY_AND_SHOW = 0;
    public static final int MUSIC_PLAY = 1;
    public static final int MUSIC_PAUSE = 2;

}
