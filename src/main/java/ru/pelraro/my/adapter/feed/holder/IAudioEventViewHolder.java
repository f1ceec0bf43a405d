/*
 * Exposes the music block view and the click listener of a feed holder that shows audio.
 */
package ru.pelraro.my.adapter.feed.holder;

import ru.pelraro.my.adapter.feed.EventClickListener;
import ru.pelraro.my.ui.FeedMusicBlock;

public interface IAudioEventViewHolder {

    public FeedMusicBlock getFeedMusicBlock();
    public EventClickListener getEventClickListener();

}
