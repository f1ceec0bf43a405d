/*
 * Builds and fills feed rows for posts that can carry text, photos, videos and music. buildView
 * inflates a detailed or compact layout and keeps a MultipostViewHolder in the view tag. bindData
 * later reads that tag to fill the text, the likes and comments, the music block and exactly one
 * media block. When the event has a subevent, everything after the base binding comes from the
 * subevent, and that flag is passed down so a single photo gets the narrower subevent width. The
 * gallery's scroll position is written back onto the event so a recycled row can restore it, and
 * getImageAndUrlForSharing reads bitmaps already drawn in the holder's views.
 */
package ru.pelraro.my.adapter.feed.creator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.feed.EventClickListener;
import ru.pelraro.my.adapter.feed.FeedImageSizeCalculator;
import ru.pelraro.my.adapter.feed.FeedListener;
import ru.pelraro.my.adapter.feed.FeedOptions;
import ru.pelraro.my.adapter.feed.FeedPhotoVideoAdapter;
import ru.pelraro.my.adapter.feed.holder.BaseFeedViewHolder;
import ru.pelraro.my.remote.model.Community;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.model.VideoAttachment;
import ru.pelraro.my.remote.volley.MultiResImageView;
import ru.pelraro.my.ui.FeedMusicBlock;
import ru.pelraro.my.ui.widget.AutoAlignListView;
import ru.pelraro.my.util.DateUtil;
import ru.pelraro.my.util.DeviceMetrics;
import ru.pelraro.my.util.ImageUtils;
import ru.pelraro.my.util.NumberFormatter;
import ru.pelraro.my.util.PluralsHelper;

public class MultipostCreator extends TitledViewCreator {

    /**
     * Nine string ids in three groups of event, like and comment texts; by their resource names
     * the groups are the male, female and own-author forms. getActionTextsIds returns the whole
     * array.
     */
    private static final int[] ACTIONS = { R.string.action_multipost_event_male, R.string.action_like,
            R.string.action_comment_male, R.string.action_multipost_event_female, R.string.action_like,
            R.string.action_comment_female, R.string.action_multipost_event_me, R.string.action_like_me,
            R.string.action_comment_me };
    /**
     * Same layout as ACTIONS, but every group uses the community event text; getActionTextsIds
     * returns it when the first author is a Community.
     */
    private static final int[] COMMUNITY_ACTIONS = { R.string.action_community_event, R.string.action_like,
            R.string.action_comment_male, R.string.action_community_event, R.string.action_like,
            R.string.action_comment_female, R.string.action_community_event, R.string.action_like_me,
            R.string.action_comment_me };

    /**
     * Pixel sizes for single, subevent and multi-image layouts, computed once per creator from the
     * context and read by configPhotoSize, bindAlbum and the photo height calculation.
     */
    private FeedImageSizeCalculator mImageSizes;

    public MultipostCreator(Context context, FeedOptions options, FeedListener feedListener) {
        super(context, options, feedListener);
        mImageSizes = new FeedImageSizeCalculator(context);
    }

    /**
     * The holder looks up every child view once, so bindData can reuse them on each rebind. An id
     * that is absent from the chosen layout leaves its holder field null, which is why the bind
     * methods null-check many fields.
     */
    public View buildView(FeedEvent eventExample) {
        View view = null;

        if (mOptions.isDetailed) {
            view = View.inflate(mContext, R.layout.event_multipost_detailed, null);
        } else {
            view = View.inflate(mContext, R.layout.event_multipost, null);
        }

        MultipostViewHolder holder = new MultipostViewHolder(view);
        view.setTag(holder);

        return view;
    }

    @Override
    public int[] getActionTextsIds(FeedEvent event) {

        // Only the first author is checked, so a list that mixes authors takes its texts from
        // whoever is listed first.
        if (event.authors.get(0) instanceof Community) {
            return COMMUNITY_ACTIONS;
        }
        return ACTIONS;
    }

    @Override
    protected boolean needTextAutoresize(FeedEvent event) {
        // Autoresize is allowed only for text-only posts: each attachment list must be null or
        // empty and no link may be attached. A null list counts the same as an empty one, so
        // events with missing lists are treated as text-only.
        return (event.attachedPhotos == null || event.attachedPhotos.isEmpty())
                && (event.attachedVideos == null || event.attachedVideos.isEmpty())
                && (event.attachedMusic == null || event.attachedMusic.isEmpty())
                && event.attachedLink == null;
    }

    @Override
    public void bindData(View view, FeedEvent event) {
        // The base binding receives the outer event before the switch below. The text, counters
        // and media are then bound from the subevent when one exists.
        super.bindData(view, event);
        MultipostViewHolder holder = (MultipostViewHolder) view.getTag();

        boolean needShadow;
        // needShadow records that a subevent is being shown; bindPhotoAndVideo passes it on so a
        // single photo is sized with the subevent width.
        if (event.subevent != null) {
            needShadow = true;
            event = event.subevent;
        } else {
            needShadow = false;
        }

        bindText(event, holder.eventContainer, holder.text, holder.eventClickListener, true);
        bindCommentsAndLikes(holder, event);
        bindAudio(holder, event);
        bindPhotoAndVideo(event, holder, needShadow);

        if (holder.divider != null) {
            // The divider is shown only when no media block is visible
            boolean hasVisibleMedia = (holder.photo != null && holder.photo.getVisibility() == View.VISIBLE)
                    || (holder.gallery != null && holder.gallery.getVisibility() == View.VISIBLE)
                    || (holder.videoContainer != null && holder.videoContainer.getVisibility() == View.VISIBLE)
                    || (holder.audioContainer != null && holder.audioContainer.getVisibility() == View.VISIBLE);
            // This check must run after the media binds, because it reads the visibility those
            // binds have just set.
            holder.divider.setVisibility(hasVisibleMedia ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * A layout without an audio container has nothing to bind. Otherwise the block is shown and
     * bound only when music is attached. The else branch binds nulls so that a recycled row does
     * not keep the previous post's tracks.
     */
    protected void bindAudio(MultipostViewHolder holder, FeedEvent event) {
        if (holder.audioContainer == null) {
            return;
        }
        FeedMusicBlock audioContainer = holder.audioContainer;
        if (!event.attachedMusic.isEmpty()) {
            audioContainer.setVisibility(View.VISIBLE);
            audioContainer.bindMusic(event, holder.eventClickListener);
        } else {
            audioContainer.setVisibility(View.GONE);
            audioContainer.bindMusic(null, null);
        }
    }

    /**
     * Exactly one media block is left visible, and the others are hidden explicitly because
     * recycled views keep the visibility of the last event. Example: one photo and one video give
     * a total of 2, so the gallery shows both as tiles and the single photo and video views are
     * hidden. With one photo and no video the photo branch runs, because photos are checked before
     * videos.
     */
    protected void bindPhotoAndVideo(FeedEvent event, MultipostViewHolder holder, boolean isSubEvent) {
        int photoCount = event.attachedPhotos != null ? event.attachedPhotos.size() : 0;
        int videoCount = event.attachedVideos != null ? event.attachedVideos.size() : 0;
        if (photoCount + videoCount > 1) {
            // Many media don't use isSubEvent to determine type of image
            bindAlbum(event, holder.gallery, holder.eventClickListener);
            if (holder.photo != null) {
                holder.photo.setVisibility(View.GONE);
            }
            if (holder.videoContainer != null) {
                holder.videoContainer.setVisibility(View.GONE);
            }
        } else if (photoCount == 1) {
            bindPhoto(event, isSubEvent, holder.photo, holder.eventClickListener);
            if (holder.gallery != null) {
                holder.gallery.setVisibility(View.GONE);
            }
            if (holder.videoContainer != null) {
                holder.videoContainer.setVisibility(View.GONE);
            }
        } else if (videoCount == 1) {
            bindVideo(event, holder);
            if (holder.photo != null) {
                holder.photo.setVisibility(View.GONE);
            }
            if (holder.gallery != null) {
                holder.gallery.setVisibility(View.GONE);
            }
        } else {
            if (holder.photo != null) {
                holder.photo.setVisibility(View.GONE);
            }
            if (holder.videoContainer != null) {
                holder.videoContainer.setVisibility(View.GONE);
            }
            if (holder.gallery != null) {
                holder.gallery.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The photo is shown only when exactly one photo is attached. In every other case it is hidden
     * and its bitmap is cleared, so a stale image cannot remain on a recycled row.
     */
    protected void bindPhoto(FeedEvent event, boolean isSubEvent, MultiResImageView photo, EventClickListener listener) {
        if (photo == null) {
            return;
        }

        if (event.attachedPhotos.size() == 1) {
            photo.setVisibility(View.VISIBLE);
            PhotoInfo photoInfo = event.attachedPhotos.get(0);
            // The layout size is applied before the image URLs are set.
            configPhotoSize(photo, photoInfo, isSubEvent);
            photo.setImageUrls(photoInfo.urlFiled, photoInfo.urlHiResFiled);
            photo.setOnClickListener(listener);

        } else {
            photo.setVisibility(View.GONE);
            photo.setImageBitmap(null);
        }
    }

    /**
     * In the compact feed the width is forced to the single-image or subevent width. The detailed
     * layout keeps its own width, and only the height changes; that height is computed by the
     * PhotoInfo from the size calculator.
     */
    private void configPhotoSize(ImageView photo, PhotoInfo photoInfo, boolean needSubeventParams) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) photo.getLayoutParams();
        if (!mOptions.isDetailed) {
            params.width = needSubeventParams ? mImageSizes.singleSubeventImageWidth : mImageSizes.singleImageActualWidth;
        }
        params.height = photoInfo.getFeedSinglePhotoHeight(mImageSizes);
        photo.setLayoutParams(params);
    }

    /**
     * A recycled gallery keeps its adapter, so only the first bind creates the adapter and
     * installs the click and scroll listeners. The event is stored in the gallery tag, which lets
     * that single scroll listener always write to whichever event is bound at the moment.
     */
    protected void bindAlbum(final FeedEvent event, final HListView gallery, EventClickListener listener) {
        if (gallery == null) {
            return;
        }
        int photoCount = event.attachedPhotos != null ? event.attachedPhotos.size() : 0;
        int videoCount = event.attachedVideos != null ? event.attachedVideos.size() : 0;
        if (photoCount + videoCount >= 2) {
            gallery.setVisibility(View.VISIBLE);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) gallery.getLayoutParams();
            params.height = mImageSizes.multiImageHeight;
            gallery.setLayoutParams(params);

            // The position is captured first because later steps can change
            // event.savedGalleryPosition: the first-bind branch resets it to 0, and scroll
            // callbacks write to it.
            final int savedPosition = event.savedGalleryPosition;
            gallery.setTag(event);
            FeedPhotoVideoAdapter adapter = (FeedPhotoVideoAdapter) gallery.getAdapter();
            if (adapter == null) {
                // The stored value becomes 0 here, but savedPosition still holds the earlier
                // value, and setSelection below restores it.
                event.savedGalleryPosition = 0;
                adapter = new FeedPhotoVideoAdapter(mContext);
                adapter.setData(event);
                gallery.setOverScrollMode(View.OVER_SCROLL_NEVER);
                gallery.setOnItemClickListener(adapter.generateItemClickListener(listener));
                gallery.setAdapter(adapter);

                gallery.setOnScrollListener(new AbsHListView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(AbsHListView view, int scrollState) {
                    }

                    @Override
                    public void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        // The listener reads the tag rather than a captured event, so after the
                        // row is rebound to another event the position is saved on the new one.
                        FeedEvent e = (FeedEvent) gallery.getTag();
                        e.savedGalleryPosition = ((AutoAlignListView) view).getReallySelection();
                    }
                });

            } else {
                adapter.setData(event);
                adapter.notifyDataSetChanged();
            }
            // Tiles show likes and comments only for photo posts. The flag is set on every bind
            // because the adapter is reused across events.
            if (event.type == FeedEvent.TYPE_POST_PHOTO) {
                adapter.setShowLikesAndComments(true);
            } else {
                adapter.setShowLikesAndComments(false);
            }

            adapter.setListener(listener);

            // Restores the position captured before binding; for example, a row that was scrolled
            // to tile 3 comes back at tile 3 when it is bound again.
            gallery.setSelection(savedPosition);

        } else {
            gallery.setVisibility(View.GONE);
        }
    }

    /**
     * Layouts without a video view skip the whole video block.
     */
    protected void bindVideo(FeedEvent event, MultipostViewHolder holder) {
        if (holder.video == null) {
            return;
        }
        if (event.attachedVideos == null || event.attachedVideos.size() != 1) {
            holder.videoContainer.setVisibility(View.GONE);
        } else {
            holder.videoContainer.setVisibility(View.VISIBLE);
            int videoHeight = holder.video.getLayoutParams().height;
            // The height is computed only once. A layout height of zero or below (the match and
            // wrap content constants are negative) is replaced by the shorter screen side times
            // the photo aspect, minus the top menu height. The result is stored in the layout
            // params, so later binds take the value as it stands; for example, a 1080x1920 screen
            // with an aspect of 0.75 would give 810 minus the menu height.
            if (videoHeight <= 0) {
                videoHeight = (int) (Math.min(DeviceMetrics.displayWidth, DeviceMetrics.displayHeight) * ImageUtils.getPhotoAspect());
                videoHeight -= mContext.getResources().getDimensionPixelOffset(R.dimen.top_menu_height);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.video.getLayoutParams();
                params.height = videoHeight;
                holder.video.setLayoutParams(params);
            }
            VideoAttachment video = event.attachedVideos.get(0);
            holder.video.setImageUrls(video.getPreviewFiled(), null);
            // A duration of zero or less hides the label instead of showing a zero time.
            if (video.getDuration() > 0) {
                holder.videoDuration.setVisibility(View.VISIBLE);
                holder.videoDuration.setText(DateUtil.getTimeString(video.getDuration()));
            } else {
                holder.videoDuration.setVisibility(View.GONE);
            }
            holder.video.setOnClickListener(holder.eventClickListener);

            if (!TextUtils.isEmpty(video.getTitle())) {
                holder.videoTitle.setVisibility(View.VISIBLE);
                holder.videoTitle.setText(video.getTitle());
            } else {
                holder.videoTitle.setVisibility(View.GONE);
            }
            // The video description shows the event's own description, not a field of the video.
            if (!TextUtils.isEmpty(event.description)) {
                holder.videoDesc.setVisibility(View.VISIBLE);
                holder.videoDesc.setText(event.description);
            } else if (holder.videoDesc != null) {
                holder.videoDesc.setVisibility(View.GONE);
            }
            // Shared videos show the click URL in place of the view count. Other types show a
            // grouped number followed by the plural form chosen for that count.
            if (event.type == FeedEvent.TYPE_VIDEO_SHARE) {
                holder.videoUrl.setVisibility(View.VISIBLE);
                holder.videoUrl.setText(video.getClickUrl());
                holder.videoViews.setVisibility(View.GONE);
            } else {
                if (holder.videoUrl != null) {
                    holder.videoUrl.setVisibility(View.GONE);
                }
                holder.videoViews.setVisibility(View.VISIBLE);
                int viewCount = video.getViewCount();
                String text = NumberFormatter.doGrouped(viewCount)
                        + PluralsHelper.getInstance().getPluralResources()
                        .getQuantityString(R.plurals.video_view_count, viewCount, viewCount);
                holder.videoViews.setText(text);
            }
        }

    }

    /**
     * Returns the bitmap currently drawn in the matching view and the URL that image came from;
     * either part is null when nothing fits. Both attachment lists are read without null checks,
     * so the event must have them set.
     */
    public Pair<Bitmap, String> getImageAndUrlForSharing(MultipostViewHolder holder, FeedEvent event) {
        Bitmap imageBitmap = null;
        String imageUrl = null;

        boolean hasMedia = event.attachedPhotos.size() > 0 || event.attachedVideos.size() > 0;
        if (hasMedia) {
            if (event.attachedPhotos.size() == 1 && event.attachedVideos.size() == 0) {
                // just one photo
                imageBitmap = bitmapFromImageView(holder.photo);
                imageUrl = event.attachedPhotos.get(0).urlFiled;
            } else if (event.attachedVideos.size() == 1 && event.attachedPhotos.size() == 0) {
                // just one video
                imageBitmap = bitmapFromImageView(holder.video);
                imageUrl = event.attachedVideos.get(0).getPreviewFiled();
            } else {
                // many media to be shown in HListView as tiles
                if (holder.gallery.getChildCount() > 0) {
                    View firstViewInHView = holder.gallery.getChildAt(0);
                    // The tile's tag is handed to the adapter, which resolves it to a bitmap.
                    imageBitmap = ((FeedPhotoVideoAdapter) holder.gallery.getAdapter()).bitmapFromItem(firstViewInHView.getTag());
                    if (event.attachedVideos.size() > 0) {
                        imageUrl = event.attachedVideos.get(0).getPreviewFiled();
                    } else if (event.attachedPhotos.size() > 0) {
                        imageUrl = event.attachedPhotos.get(0).urlFiled;
                    }
                }
            }
        }
        return new Pair<Bitmap, String>(imageBitmap, imageUrl);
    }

    /**
     * Only a BitmapDrawable yields a bitmap; a missing view, no drawable or any other drawable
     * type returns null.
     */
    private Bitmap bitmapFromImageView(ImageView imageView) {
        if (imageView == null) {
            return null;
        }
        Drawable drawable = imageView.getDrawable();
        if (drawable != null && drawable instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) drawable;
            return bd.getBitmap();
        }
        return null;
    }

    /**
     * Each field is looked up once per inflated view. Any id missing from the inflated layout
     * leaves its field null, so the bind code checks the optional fields before use.
     */
    public static class MultipostViewHolder extends BaseFeedViewHolder {
        public TextView text;

        public MultiResImageView photo;

        public HListView gallery;

        public MultiResImageView video;
        public View videoContainer;
        public TextView videoDuration;
        public TextView videoTitle;
        public TextView videoViews;
        public TextView videoDesc;
        public TextView videoUrl;
        public View divider;

        private FeedMusicBlock audioContainer;

        public MultipostViewHolder(View view) {
            super(view);
            photo = (MultiResImageView) view.findViewById(R.id.photo);
            gallery = (HListView) view.findViewById(R.id.gallery);
            text = (TextView) view.findViewById(R.id.text);

            video = (MultiResImageView) view.findViewById(R.id.video);
            videoContainer = view.findViewById(R.id.video_container);
            videoDuration = (TextView) view.findViewById(R.id.video_duration);
            videoTitle = (TextView) view.findViewById(R.id.video_title);
            videoViews = (TextView) view.findViewById(R.id.video_views);
            videoDesc = (TextView) view.findViewById(R.id.video_desc);
            videoUrl = (TextView) view.findViewById(R.id.video_url);

            audioContainer = (FeedMusicBlock) view.findViewById(R.id.audio_container);

            divider = view.findViewById(R.id.divider);
        }
    }

}
