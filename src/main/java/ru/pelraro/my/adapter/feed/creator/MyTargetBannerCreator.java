/*
 * Renders a native advertisement row from the myTarget SDK. buildView inflates the banner layout
 * with a holder in its tag, and bindData copies the banner's title, description, age label,
 * advertising label, images and call-to-action text into that holder. The event's block must be a
 * MyTargetBlock; when it has no ad, or the ad has no banner, the row is hidden. Store banners show
 * a rating, a vote count and a category line, while web banners hide the rating and show the
 * domain, and the ad registers the row view at the end of binding.
 */
package ru.pelraro.my.adapter.feed.creator;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.my.target.common.models.ImageData;
import com.my.target.nativeads.NativeAd;
import com.my.target.nativeads.banners.NativePromoBanner;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.feed.FeedListener;
import ru.pelraro.my.adapter.feed.FeedOptions;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.block.MyTargetBlock;
import ru.pelraro.my.remote.volley.NetworkImageView;

public class MyTargetBannerCreator extends BaseFeedViewCreator {
    private FeedListener mFeedListener;

    public MyTargetBannerCreator(Context context, FeedOptions options, FeedListener feedListener) {
        super(context, options);
        this.mFeedListener = feedListener;
    }

    @Override
    public View buildView(FeedEvent fantomEvent) {
        View view = View.inflate(mContext, R.layout.item_feed_mytarget_banner, null);
        view.setTag(new BannerViewHolder(view));
        return view;
    }

    @Override
    public void bindData(View convertView, FeedEvent event) {
        BannerViewHolder holder = (BannerViewHolder) convertView.getTag();

        MyTargetBlock block = (MyTargetBlock) event.block;

        NativeAd nativeAd = block.getAd();

        // The row is hidden rather than removed, so it stays in the list. A recycled row that is
        // later bound to a loaded ad becomes visible again in the branch below.
        if (nativeAd == null) {
            convertView.setVisibility(View.GONE);
            return;
        }

        NativePromoBanner banner = nativeAd.getBanner();

        if (banner == null) {
            convertView.setVisibility(View.GONE);
        } else {
            convertView.setVisibility(View.VISIBLE);

            String title = banner.getTitle();
            // The same title is written to both title views in the layout.
            holder.title.setText(title);
            holder.title2.setText(title);
            holder.description.setText(banner.getDescription());

            String age = banner.getAgeRestrictions();
            // An empty or null age text hides the label, so the age from an earlier banner does
            // not remain on a recycled row.
            if (!TextUtils.isEmpty(age)) {
                holder.age.setVisibility(View.VISIBLE);
                holder.age.setText(age);
            } else {
                holder.age.setVisibility(View.GONE);
            }
            banner.getDisclaimer();
            String advertisingLabel = banner.getAdvertisingLabel();
            holder.label.setText(advertisingLabel);

            ImageData icon = banner.getIcon();
            // A missing icon or image hides its view instead of leaving the previous banner's
            // picture in place.
            if (icon != null) {
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageUrl(icon.getUrl());
            } else {
                holder.icon.setVisibility(View.GONE);
            }

            ImageData image = banner.getImage();
            if (image != null) {
                holder.visual.setVisibility(View.VISIBLE);
                holder.visual.setImageUrl(image.getUrl());
            } else {
                holder.visual.setVisibility(View.GONE);
            }

            holder.action.setText(banner.getCtaText());
            // Only the store and web navigation types update the rating, subtitle and misc views;
            // for any other value these views keep their current contents.
            if (banner.getNavigationType().equals("store")) {
                holder.rating.setVisibility(View.VISIBLE);
                holder.rating.setRating(banner.getRating());
                holder.misc.setText(Integer.toString(banner.getVotes()));

                String category = banner.getCategory();
                String subCategory = banner.getSubCategory();
                // The subtitle is the category, followed by a comma and the subcategory when one
                // is present. For example, Games with Puzzle gives "Games, Puzzle", and Games
                // alone gives "Games".
                String subtitle = category + (TextUtils.isEmpty(subCategory) ? "" : ", " + subCategory);
                holder.subtitle.setText(subtitle);

            } else if (banner.getNavigationType().equals("web")) {
                String domain = banner.getDomain();
                holder.rating.setVisibility(View.GONE);
                holder.subtitle.setText(domain);
                holder.misc.setText(domain);
            }

            // registerView is called first with a new detached view and then with the row itself,
            // so the row is registered last.
            nativeAd.registerView(new View(convertView.getContext()));
            nativeAd.registerView(convertView);
        }

    }

    /**
     * Looks up every ad view once. bindData uses these fields without null checks, so the layout
     * must contain all of these ids.
     */
    private class BannerViewHolder {
        View view;
        TextView age;
        TextView label;
        NetworkImageView icon;
        TextView title;
        TextView subtitle;
        TextView description;
        RatingBar rating;
        NetworkImageView visual;
        TextView title2;
        TextView misc;
        TextView action;

        public BannerViewHolder(View view) {
            this.view = view;

            age = (TextView) view.findViewById(R.id.text_ad_age);
            label = (TextView) view.findViewById(R.id.text_ad_label);
            icon = (NetworkImageView) view.findViewById(R.id.image_ad_icon);
            title = (TextView) view.findViewById(R.id.text_ad_title);
            subtitle = (TextView) view.findViewById(R.id.text_ad_subtitle);
            description = (TextView) view.findViewById(R.id.text_ad_description);
            rating = (RatingBar) view.findViewById(R.id.ad_rating);

            visual = (NetworkImageView) view.findViewById(R.id.image_ad_visual);
            title2 = (TextView) view.findViewById(R.id.text_ad_title2);
            misc = (TextView) view.findViewById(R.id.text_ad_misc);
            action = (TextView) view.findViewById(R.id.text_ad_action);
        }
    }
}
