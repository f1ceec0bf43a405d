/*
 * Shows a remote banner image in the feed and passes taps to the feed listener. buildView only
 * inflates the layout. bindData expects the event's block to be a BannerBlock: it reports the
 * banner as seen, loads its image, and sets a click listener that hands the banner's click URL to
 * onFeedBannerClick.
 */
package ru.pelraro.my.adapter.feed.creator;

import android.content.Context;
import android.view.View;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.feed.FeedListener;
import ru.pelraro.my.adapter.feed.FeedOptions;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.block.BannerBlock;
import ru.pelraro.my.remote.volley.NetworkImageView;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.LocalBannerUtil;

public class BannerCreator extends BaseFeedViewCreator {
    private FeedListener mFeedListener;

    public BannerCreator(Context context, FeedOptions options, FeedListener feedListener) {
        super(context, options);
        this.mFeedListener = feedListener;
    }

    @Override
    public View buildView(FeedEvent e) {
        return View.inflate(mContext, R.layout.item_feed_banner, null);
    }

    @Override
    public void bindData(View convertView, final FeedEvent e) {
        // The cast throws ClassCastException if the event carries any other kind of block.
        final BannerBlock bb = (BannerBlock) e.block;
        // Called on every bind, so a row that scrolls back into view is reported again.
        LocalBannerUtil.onFeedBannerSeen(bb);
        NetworkImageView iv = (NetworkImageView) convertView.findViewById(R.id.banner);
        iv.setImageUrl(bb.getImgUrl());
        // Each bind replaces the previous listener, so a recycled view always opens the current
        // banner's URL.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View b) {
                DebugLog.v("RbBannerLoader", "banner clicked: " + bb.getClickUrl());
                mFeedListener.onFeedBannerClick(bb.getClickUrl());
            }
        });
    }
}
