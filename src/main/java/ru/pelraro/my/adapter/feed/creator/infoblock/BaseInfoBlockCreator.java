/*
 * Abstract feed view creator whose inherited hooks are stubbed out: buildView returns null and
 * bindData does nothing, so a concrete subclass must override both to produce a usable view.
 */
package ru.pelraro.my.adapter.feed.creator.infoblock;

import android.content.Context;
import android.view.View;

import ru.pelraro.my.adapter.feed.FeedOptions;
import ru.pelraro.my.adapter.feed.creator.BaseFeedViewCreator;
import ru.pelraro.my.remote.model.FeedEvent;

public abstract class BaseInfoBlockCreator extends BaseFeedViewCreator {
    public BaseInfoBlockCreator(Context context, FeedOptions options) {
        super(context, options);
    }

    @Override
    public View buildView(FeedEvent event) {
        return null;
    }

    @Override
    public void bindData(View parent, FeedEvent entry) {

    }

    public static abstract class ViewHolder {
        public ViewHolder(View parent) {

        }
    }
}
