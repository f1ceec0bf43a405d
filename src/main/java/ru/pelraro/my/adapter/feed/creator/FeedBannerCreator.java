/*
 * Builds and fills feed list item views for two kinds of feed block: a plain image banner and a
 * native promo ad. buildView inflates a layout chosen by the block's type, and for the native ad
 * it attaches a holder of looked-up child views as the view's tag. bindData reads that tag, so it
 * must get a view that buildView made for the same block type. Clicks on the plain banner go to
 * the shared FeedListener with the banner's click URL, while clicks on the native ad are handed to
 * the ad itself.
 */
package ru.pelraro.my.adapter.feed.creator;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import ru.pelraro.android.mytarget.nativeads.NativePromoAd;
import ru.pelraro.android.mytarget.nativeads.banners.NativePromoBanner;
import ru.pelraro.android.mytarget.nativeads.models.ImageData;
import ru.pelraro.my.R;
import ru.pelraro.my.adapter.feed.FeedListener;
import ru.pelraro.my.adapter.feed.FeedOptions;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.block.BannerBlock;
import ru.pelraro.my.remote.model.block.MyTargetBlock;
import ru.pelraro.my.remote.volley.NetworkImageView;
import ru.pelraro.my.util.LocalBannerUtil;

public class FeedBannerCreator extends BaseFeedViewCreator {

    /**
     * Receives plain-banner clicks; set once in the constructor.
     */
    private FeedListener mFeedListener;

    public FeedBannerCreator(Context context, FeedOptions options, FeedListener listener) {
        super(context, options);
        mFeedListener = listener;
    }

    @Override
    public View buildView(final FeedEvent feedEvent) {
        // Stays null when the block is neither of the two handled types, and null is what is
        // returned then.
        View view = null;
        if (feedEvent.block instanceof BannerBlock) {
            view = View.inflate(mContext, R.layout.item_feed_banner, null);
        } else if (feedEvent.block instanceof MyTargetBlock) {
            view = View.inflate(mContext, R.layout.item_feed_mytarget_banner, null);
            // Only the native-ad layout gets a holder, so its many child lookups happen once per
            // view; the plain banner finds its single image view on each bind instead.
            BannerViewHolder holder = new BannerViewHolder(view);
            view.setTag(holder);
        }
        return view;
    }

    @Override
    public void bindData(View view, FeedEvent feedItem) {
        if (feedItem.block instanceof BannerBlock) {
            final BannerBlock bannerBlock = (BannerBlock) feedItem.block;
            // Reports the banner as seen on every bind, not once per banner.
            LocalBannerUtil.onFeedBannerSeen(bannerBlock);
            final NetworkImageView bannerView = (NetworkImageView) view.findViewById(R.id.banner);
            bannerView.setImageUrl(bannerBlock.getImgUrl());
            // Setting a new listener replaces the one from any earlier bind, so a reused view
            // clicks through to the current block's URL.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mFeedListener.onFeedBannerClick(bannerBlock.getClickUrl());
                }
            });
        } else if (feedItem.block instanceof MyTargetBlock) {
            // The cast relies on the view having been built for a MyTargetBlock; the plain-banner
            // view carries no tag.
            BannerViewHolder holder = (BannerViewHolder) view.getTag();
            final MyTargetBlock targetBlock = (MyTargetBlock) feedItem.block;
            final NativePromoAd ad = targetBlock.getAd();
            // With no loaded ad the item is hidden; the else branch sets it visible again, so a
            // reused view that was hidden earlier shows once an ad is present.
            if (ad == null) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
                final NativePromoBanner banner = ad.getBanner();

                String title = banner.getTitle();
                holder.title.setText(title);
                holder.title2.setText(title);
                holder.description.setText(banner.getDescription());

                String ageRestrictions = banner.getAgeRestrictions();
                // The age label is hidden when the string is null or empty, so a reused view does
                // not keep an earlier ad's label.
                if (!TextUtils.isEmpty(ageRestrictions)) {
                    holder.age.setVisibility(View.VISIBLE);
                    holder.age.setText(ageRestrictions);
                } else {
                    holder.age.setVisibility(View.GONE);
                }

                banner.getDisclaimer();
                holder.label.setText(banner.getAdvertisingLabel());

                ImageData icon = banner.getIcon();
                holder.icon.setImageUrl(icon.getUrl());

                ImageData image = banner.getImage();
                holder.visual.setImageUrl(image.getUrl());

                holder.action.setText(banner.getCtaText());

                // The navigation type picks the fields: "store" shows the rating, the vote count
                // in misc and a category subtitle, while "web" hides the rating and puts the
                // domain in both subtitle and misc.
                if (banner.getNavigationType().equals("store")) {
                    holder.rating.setVisibility(View.VISIBLE);
                    holder.rating.setRating(banner.getRating());
                    holder.misc.setText(Integer.toString(banner.getVotes()));

                    // Example: category "Games" with subcategory "Puzzle" gives "Games, Puzzle";
                    // with an empty subcategory it gives just "Games".
                    String subtitle = banner.getCategory() +
                            (TextUtils.isEmpty(banner.getSubcategory()) ? "" : ", " + banner.getSubcategory());

                    holder.subtitle.setText(subtitle);
                } else if (banner.getNavigationType().equals("web")) {
                    String domain = banner.getDomain();
                    holder.rating.setVisibility(View.GONE);
                    holder.subtitle.setText(domain);
                    holder.misc.setText(domain);
                }

                // регистрация пустой вьюхи
                View ctaView = new View(view.getContext());
                // The empty view is created fresh on each bind and is never added to the layout.
                ad.registerView(ctaView);
                // и так же регистрация самой вьюхи
                ad.registerView(view);

                // Clicks anywhere on the item are passed to the ad, and this listener replaces any
                // listener set on an earlier bind.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ad.handleClick();
                    }
                });
            }
        }
    }

    /**
     * Holds the child views of the native-ad layout, so bindData can fill them without searching
     * the view tree each time.
     */
    private class BannerViewHolder {
        View                         view;
        TextView                     age;
        TextView                     label;
        NetworkImageView             icon;
        TextView                     title;
        TextView                     subtitle;
        TextView                     description;
        RatingBar                    rating;
        NetworkImageView             visual;
        TextView                     title2;
        TextView                     misc;
        TextView                     action;

        /**
         * Each id must exist in the native-ad layout; findViewById returns null for a missing id,
         * leaving that field null.
         */
        public BannerViewHolder(View v) {
            view = v;
            age = (TextView) v.findViewById(R.id.text_ad_age);
            label = (TextView) v.findViewById(R.id.text_ad_label);
            icon = (NetworkImageView) v.findViewById(R.id.image_ad_icon);
            title = (TextView) v.findViewById(R.id.text_ad_title);
            subtitle = (TextView) v.findViewById(R.id.text_ad_subtitle);
            description = (TextView) v.findViewById(R.id.text_ad_description);
            rating = (RatingBar) v.findViewById(R.id.ad_rating);
            visual = (NetworkImageView) v.findViewById(R.id.image_ad_visual);
            title2 = (TextView) v.findViewById(R.id.text_ad_title2);
            misc = (TextView) v.findViewById(R.id.text_ad_misc);
            action = (TextView) v.findViewById(R.id.text_ad_action);
        }
    }
}
