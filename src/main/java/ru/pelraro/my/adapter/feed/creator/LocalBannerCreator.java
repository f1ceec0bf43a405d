/*
 * Produces the locally defined banner row. buildView inflates the layout and sets a click listener
 * that calls onLocalBannerClick on the feed listener. bindData has no work to do for each event.
 */
package ru.pelraro.my.adapter.feed.creator;

import android.content.Context;
import android.view.View;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.feed.FeedListener;
import ru.pelraro.my.adapter.feed.FeedOptions;
import ru.pelraro.my.remote.model.FeedEvent;

public class LocalBannerCreator extends BaseFeedViewCreator {
    private FeedListener mFeedListener;

    public LocalBannerCreator(Context context, FeedOptions options, FeedListener feedListener) {
        super(context, options);
        this.mFeedListener = feedListener;
    }

    @Override
    public View buildView(FeedEvent e) {
        View v = View.inflate(mContext, R.layout.item_local_banner, null);
        // The listener is attached once when the view is built, because it does not depend on the
        // event; mFeedListener is only read when a tap happens.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFeedListener.onLocalBannerClick();
            }
        });
        return v;
    }

    @Override
    public void bindData(View convertView, FeedEvent e) {

    }
}
