/*
 * Implements the resize callback of AutoResizeTextView with an empty body, so a text resize
 * changes nothing; the feed event passed in is only stored.
 */
package ru.pelraro.my.adapter.feed;

import android.widget.TextView;

import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.ui.AutoResizeTextView;

public class AutoResizeTextListener implements AutoResizeTextView.OnTextResizeListener {

    private FeedEvent mEvent;

    public AutoResizeTextListener(FeedEvent event) {
        this.mEvent = event;
    }

    private void setEvent(FeedEvent event) {
        this.mEvent = event;
    }

    @Override
    public void onTextResize(TextView textView, float oldSize, float newSize) {
    }
}
