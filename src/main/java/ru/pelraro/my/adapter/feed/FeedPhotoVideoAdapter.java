/*
 * Shows the videos and photos attached to one feed event as list cells: videos first, then photos,
 * then one extra cell while the event still has attachments to load. setData supplies the event
 * and must run before the list asks for counts or views. Photo cells can show a like and comment
 * bar whose numbers come from a per-photo stat request; these requests are tracked in mInfo by
 * thread id, and a reply refreshes the list. The extra cell requests the missing attachments and
 * shows either progress or a retry button. On success it merges them into the event and resets the
 * adapter through setData. Like taps go through LikeHelper, which reports back via
 * onUpdateLikeView.
 */
package ru.pelraro.my.adapter.feed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.sephiroth.android.library.widget.AdapterView;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.model.PhotoStat;
import ru.pelraro.my.remote.model.VideoAttachment;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.remote.volley.MultiResImageView;
import ru.pelraro.my.util.DateUtil;
import ru.pelraro.my.util.LikeHelper;
import ru.pelraro.my.util.PrefUtils;

/**
 * Serves as the listener for its own stat and like requests, for like-button taps and for
 * LikeHelper callbacks; attachment requests use a separate RequestAttachesListener so their
 * replies are handled apart from these.
 */
public class FeedPhotoVideoAdapter extends BaseAdapter implements AsyncRequestListener, View.OnClickListener,
        LikeHelper.LikeListener<PhotoInfo> {

    /**
     * View type ids; getViewTypeCount returns 3 to match them, so the list hands getView only
     * convertViews of the same type and the holder casts in getPhotoView and getVideoView hold.
     */
    private static final int TYPE_PHOTO = 0;
    private static final int TYPE_VIDEO = 1;
    private static final int TYPE_PENDING = 2;

    /**
     * Event being shown; null until setData, and every count and position method reads it.
     */
    private FeedEvent mEvent;

    private int mImageWidth;
    private int mImageHeight;
    private boolean mShowLikesAndComments;
    private EventClickListener mListener;
    /**
     * Stat requests in flight, keyed by photo thread id; each entry also records the holder now
     * showing that photo, or null once the row is reused, so a reply refreshes the list only while
     * the photo is bound. While an entry exists, no second request is sent for that thread id.
     */
    private Map<String, LoadingInfo> mInfo = new HashMap<String, FeedPhotoVideoAdapter.LoadingInfo>();
    private LikeHelper<PhotoInfo> mLikeHelper;
    private Context mContext;
    /**
     * Single shared pending cell, built lazily in getPendingView and dropped by setData.
     */
    private View mPendingView;
    /**
     * True from sending the attachments request until its reply; chooses progress bar versus retry
     * layout in the pending cell.
     */
    private boolean mPendingRequestSent;

    public FeedPhotoVideoAdapter(Context context) {
        mContext = context;
        // The multi-image width taken here later fixes the width of photo, info bar, video preview
        // and video title views.
        FeedImageSizeCalculator calculator = new FeedImageSizeCalculator(context);
        mImageWidth = calculator.multiImageWidth;
        mImageHeight = calculator.multiImageHeight;
    }

    public void setData(FeedEvent event) {
        mEvent = event;
        // Dropping the cached pending cell makes the next getPendingView build a fresh one, which
        // sends a new attachments request if the event still reports pending items.
        mPendingView = null;
        // LikeHelper is rebuilt over the new event's photo list, with this adapter as both its
        // request listener and its update callback.
        mLikeHelper = new LikeHelper<PhotoInfo>(mEvent.attachedPhotos, this, mContext, this);
    }

    public AdapterView.OnItemClickListener generateItemClickListener(final EventClickListener listener) {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Photos follow the videos, so the photo index is shifted back by the video count;
                // e.g. with 2 videos, position 3 opens photo 1. Videos index directly, and clicks
                // on the pending cell do nothing.
                if(getItemViewType(position) == TYPE_PHOTO) {
                    listener.onAlbumPhotoClick(mEvent.attachedPhotos, position - mEvent.attachedVideos.size());
                } else if (getItemViewType(position) == TYPE_VIDEO) {
                    listener.onAlbumVideoClick(mEvent.attachedVideos.get(position));
                }
            }
        };
    }

    public void setListener(EventClickListener listener) {
        mListener = listener;
    }

    public void setShowLikesAndComments(boolean show) {
        mShowLikesAndComments = show;
        // Clearing mInfo when hiding the bar means replies to stat requests already sent find no
        // entry, so they no longer update photos or refresh the list.
        if (!show) {
            mInfo.clear();
        }
    }

    @Override
    public int getCount() {
        int c = mEvent.attachedPhotos.size() + mEvent.attachedVideos.size();
        // One extra position for the pending cell; e.g. 3 photos, 2 videos and pending attachments
        // give 6.
        return mEvent.hasPendingAttachedImages() ? c + 1 : c;
    }

    @Override
    public Object getItem(int position) {
        // No item objects are exposed; clicks are mapped by position in generateItemClickListener
        // instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Order is videos, then photos, then pending. With 2 videos and 3 photos: position 1 gives
        // base -1, a video; position 3 gives 1, then 1-3 = -2, a photo; position 5 gives 3, then
        // 0, the pending cell.
        int base = position - mEvent.attachedVideos.size();
        if(base < 0) {
            return TYPE_VIDEO;
        }

        base -= mEvent.attachedPhotos.size();
        if(base < 0) {
            return TYPE_PHOTO;
        }

        return TYPE_PENDING;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int type = getItemViewType(position);

        switch (type) {
            case TYPE_VIDEO:
                return getVideoView(position, convertView, parent);
            case TYPE_PHOTO:
                return getPhotoView(position, convertView, parent);
            case TYPE_PENDING:
                // The pending cell ignores convertView and always returns the one shared view.
                return getPendingView();
            default:
                return null;
        }
    }

    private View getPendingView() {
        // Built once per setData; creating it also fires the first attachments request, so loading
        // starts when the cell is first shown.
        if (null == mPendingView) {
            mPendingView = View.inflate(mContext, R.layout.item_pending_or_error, null);
            // Only the progress and failure parts of this shared layout are used here.
            mPendingView.findViewById(R.id.empty_layout).setVisibility(View.GONE);
            mPendingView.findViewById(R.id.retry_button_2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendGetAttachmentsRequest();
                    // Refreshing rebinds the cell so the progress bar replaces the failure layout
                    // at once, since the request has just set the flag.
                    notifyDataSetChanged();
                }
            });
            final View pendingView = mPendingView;
            ViewTreeObserver vto = mPendingView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Uses its own view, since setData can null out mPendingView.
                    if (pendingView.getHeight() > 0) {
                        // keep the pending cell square
                        ViewGroup.LayoutParams params = pendingView.getLayoutParams();
                        params.width = pendingView.getHeight();
                        pendingView.setLayoutParams(params);
                        // Removed only after a real height arrives, so the squaring runs once;
                        // until then each layout pass checks again.
                        pendingView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });

            sendGetAttachmentsRequest();
        }
        if (mPendingRequestSent) {
            mPendingView.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
            mPendingView.findViewById(R.id.fail_layout).setVisibility(View.GONE);
        } else {
            mPendingView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
            mPendingView.findViewById(R.id.fail_layout).setVisibility(View.VISIBLE);
        }
        return mPendingView;
    }

    public void sendGetAttachmentsRequest() {
        // The flag is set before the call so a cell bound meanwhile shows progress;
        // RequestAttachesListener clears it.
        mPendingRequestSent = true;
        // Asks for both video and image attachments of the event, by its huid.
        MyWorldServerManager.getInstance().getAttachments(new RequestAttachesListener(), mEvent.huid, "video,image");
    }

    private PhotoInfo getPhoto(int position) {
        // Shifts past the videos; returns null for video or pending positions, e.g. with 2 videos,
        // position 1 gives -1 and null.
        position -= mEvent.attachedVideos.size();
        if(position >= 0 && position < mEvent.attachedPhotos.size()) {
            return mEvent.attachedPhotos.get(position);
        }
            
        return null;
    }

    private VideoAttachment getVideo(int position) {
        // Videos start at position 0, so the position is already the video index; callers pass
        // only positions that getItemViewType marks as video.
        return mEvent.attachedVideos.isEmpty() ? null : mEvent.attachedVideos.get(position);
    }

    private View getPhotoView(int position, View convertView, ViewGroup parent) {
        View view;
        if (null == convertView) {
            view = newPhotoView();
        } else {
            view = convertView;
        }
        // The tag is a PhotoHolder because photo views come only from newPhotoView and the view
        // type keeps recycled views of other kinds away.
        PhotoHolder holder = (PhotoHolder) view.getTag();

        final PhotoInfo photo = getPhoto(position);

        holder.photo.setImageUrls(photo.urlFiled, photo.urlHiResFiled);

        if (mShowLikesAndComments) {

            // A reused holder still records the position it showed last; detaching that photo's
            // loading entry keeps its later stat reply from refreshing the list for a row that now
            // shows another photo. getPhoto gives null if that position is no longer a photo.
            if (holder.position >= 0 && getCount() > holder.position) {
                PhotoInfo info = getPhoto(holder.position);
                if (info != null) {
                    LoadingInfo loadingInfo = mInfo.get(info.threadId);
                    if (loadingInfo != null) {
                        loadingInfo.holder = null;
                    }
                }
            }
            holder.likeBtn.setOnClickListener(this);
            holder.commentBtn.setOnClickListener(mListener);

            // Tags carry the photo to onClick and to the comment listener.
            holder.likeBtn.setTag(photo);
            holder.commentBtn.setTag(photo);

            // Without stats the bar stays hidden until the reply arrives. Only one request per
            // thread id runs at a time; a repeat bind just points the existing entry at the
            // current holder.
            if (photo.photoStat == null) {
                holder.infoBar.setVisibility(View.GONE);
                LoadingInfo loadingInfo = mInfo.get(photo.threadId);
                if (loadingInfo == null) {
                    loadingInfo = new LoadingInfo(photo);
                    loadingInfo.holder = holder;
                    mInfo.put(photo.threadId, loadingInfo);
                    MyWorldServerManager.getInstance().photosGetStat(this, photo.threadId);
                } else {
                    loadingInfo.holder = holder;
                }
            } else {
                bindLikesAndComments(photo.photoStat, holder);
            }

        } else {
            holder.infoBar.setVisibility(View.GONE);
        }

        // Stored so the next reuse of this view can detach the photo it shows now.
        holder.position = position;

        return view;
    }
    
    private void bindLikesAndComments(PhotoStat stat, PhotoHolder holder) {
        if (stat != null) {
            holder.infoBar.setVisibility(View.VISIBLE);

            // The like button hides for a photo that is not likeable, and for the user's own photo
            // while it has no likes; stat.ownerId is filled from the photo when stats load in
            // onRequestSuccess.
            if ((PrefUtils.isCurrentUser(stat.ownerId) && stat.likesCount <= 0) || !stat.isLikeable) {
                holder.likeBtn.setVisibility(View.GONE);
            } else {
                holder.likeBtn.setVisibility(View.VISIBLE);
                // Shows the count once there are likes, else the plain like label.
                if (stat.likesCount > 0) {
                    holder.likeTitle.setText(String.valueOf(stat.likesCount));
                } else {
                    holder.likeTitle.setText(R.string.btn_like);
                }
                Resources res = mContext.getResources();
                // Icon and text colour mark whether the current user has liked the photo.
                if (stat.isLikedByMe) {
                    holder.likeIcon.setImageDrawable(res.getDrawable(R.drawable.ic_like_blue));
                    holder.likeTitle.setTextColor(res.getColor(R.color.blue_main));
                } else {
                    holder.likeIcon.setImageDrawable(res.getDrawable(R.drawable.ic_like_white));
                    holder.likeTitle.setTextColor(res.getColor(R.color.white));

                }
            }
            if (stat.isCommentable) {
                holder.commentBtn.setVisibility(View.VISIBLE);
                // Comment text is set only when comments can be read.
                if (stat.canReadComments) {
                    if (stat.commentsCount > 0) {
                        holder.commentTitle.setText(String.valueOf(stat.commentsCount));
                    } else {
                        holder.commentTitle.setText(mContext.getResources().getString(R.string.btn_comment));
                    }
                }
            } else {
                holder.commentBtn.setVisibility(View.GONE);
            }
        } else {
            holder.infoBar.setVisibility(View.GONE);
        }
    }

    private View newPhotoView() {
        View view = View.inflate(mContext, R.layout.item_photo, null);
        PhotoHolder holder = new PhotoHolder(view);
        view.setTag(holder);
        // Fixed width from the size calculator, applied once when the row is inflated.
        setViewWidth(holder.photo, mImageWidth);
        setViewWidth(holder.infoBar, mImageWidth);
        return view;
    }

    private void setViewWidth(View view, int width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Views without params get RelativeLayout params with parent height; others only change
        // width.
        if (params == null) {
            params = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            params.width = width;
        }
        view.setLayoutParams(params);
    }

    private View getVideoView(int position, View convertView, ViewGroup parent) {
        VideoHolder holder;
        if (convertView == null) {
            // Inflated only for a fresh row; widths are set once and stay with the view when it is
            // reused.
            convertView = View.inflate(mContext, R.layout.item_feed_video_album, null);
            holder = new VideoHolder(convertView);
            convertView.setTag(holder);
            setViewWidth(holder.preview, mImageWidth);
            setViewWidth(holder.title, mImageWidth);
        } else {
            holder = (VideoHolder) convertView.getTag();
        }

        VideoAttachment video = getVideo(position);

        holder.preview.setImageUrls(video.getPreviewFiled(), null);
        holder.durationView.setText(DateUtil.getTimeString(video.getDuration()));
        // Empty titles hide the view; VISIBLE must be set again since a reused row may have hidden
        // it.
        if (TextUtils.isEmpty(video.getTitle())) {
            holder.title.setVisibility(View.GONE);
        } else {
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(video.getTitle());
        }

        return convertView;
    }

    @Override
    public void onRequestSuccess(RequestType type, Object response,
            TreeMap<String, String> params) {
        switch (type) {
            case GET_PHOTO_STAT:
                // The thread id comes back in the request params, matching the key used in mInfo.
                String threadId = params.get("thread_id");
                if (response != null) {
                    LoadingInfo info = mInfo.get(threadId);
                    if (info != null) {
                        PhotoStat stat = (PhotoStat) response;
                        // The stat is stored on the photo so later binds skip the request; the
                        // owner id is copied onto the stat because bindLikesAndComments checks it
                        // for the own-photo rule.
                        info.photo.photoStat = stat;
                        stat.ownerId = info.photo.ownerId;
                        info.photo.threadId = stat.threadId;
                        info.photo.likesCount = stat.likesCount;
                        info.photo.isLikedByMe = stat.isLikedByMe;
                        
                        // Refresh only while a row still shows this photo; otherwise the stored
                        // stat is used at its next bind.
                        if (info.holder != null) {
                            notifyDataSetChanged();
                        }
                    }
                }
                // Removed on every reply, null or not, so a photo still lacking stats is requested
                // again at its next bind.
                mInfo.remove(threadId);
                break;
            case POST_STREAM_LIKE:
            case POST_STREAM_UNLIKE:
                // Like replies go to LikeHelper, which calls back onUpdateLikeView.
                if (mLikeHelper != null) {
                    mLikeHelper.onRequestSuccess(type, response, params);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDataObtainedFromCache(RequestType type, Object response,
            TreeMap<String, String> params) {
    }

    @Override
    public void onRequestFailure(RequestType type, Exception exception,
            TreeMap<String, String> params) {
        switch (type) {
            case GET_PHOTO_STAT:
                String threadId = params.get("thread_id");
                // Dropping the entry lets the next bind of this photo retry the request.
                mInfo.remove(threadId);
                break;
            case POST_STREAM_LIKE:
            case POST_STREAM_UNLIKE:
                if (mLikeHelper != null) {
                    mLikeHelper.onRequestFailure(type, exception, params);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onUpdateLikeView(PhotoInfo photoInfo) {
        // indexOf matches by equals, so the passed object may differ from the list item; its stat
        // is copied onto the list item before refreshing.
        int index = mEvent.attachedPhotos.indexOf(photoInfo);
        if (index >= 0) {
            mEvent.attachedPhotos.get(index).photoStat = photoInfo.photoStat;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the like button is handled here; comment taps go straight to mListener.
        switch (v.getId()) {
            case R.id.album_like_btn:
                PhotoInfo photo = (PhotoInfo) v.getTag();
                if (photo != null) {
                    String ownerId = photo.ownerId;
                    if (!TextUtils.isEmpty(ownerId)) {
                        // Other users' photos are liked through LikeHelper, and taps on the user's
                        // own photo go to mListener. Photos without an owner id are ignored.
                        if (!PrefUtils.isCurrentUser(ownerId)) {
                            mLikeHelper.onLike(photo);
                        } else if (mListener != null) {
                            mListener.onClick(v);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private static class PhotoHolder {

        /**
         * Position last bound to this holder, -1 before the first bind; used to detach stale
         * loading entries.
         */
        public int position = -1;

        public MultiResImageView photo;
        public View infoBar;
        public View commentBtn;
        public View likeBtn;
        public ImageView commentIcon;
        public ImageView likeIcon;
        public TextView commentTitle;
        public TextView likeTitle;

        public PhotoHolder(View item) {
            photo = (MultiResImageView) item.findViewById(R.id.photo);
            infoBar = item.findViewById(R.id.likes_and_comments);
            commentBtn = item.findViewById(R.id.album_comment_btn);
            likeBtn = item.findViewById(R.id.album_like_btn);
            commentIcon = (ImageView) item.findViewById(R.id.album_comment_icon);
            likeIcon = (ImageView) item.findViewById(R.id.album_like_icon);
            commentTitle = (TextView) item.findViewById(R.id.album_comment_text);
            likeTitle = (TextView) item.findViewById(R.id.album_like_text);

        }

    }

    public static class VideoHolder {

        public MultiResImageView preview;
        public TextView durationView;
        public TextView title;

        public VideoHolder(View view) {
            this.preview = (MultiResImageView) view.findViewById(R.id.video_preview);
            this.durationView = (TextView) view.findViewById(R.id.video_duration);
            this.title = (TextView) view.findViewById(R.id.video_title);
        }
        
    }
    
    /**
     * Pairs a photo waiting for stats with the holder showing it, or null when no row does.
     */
    private static class LoadingInfo {
        public final PhotoInfo photo;
        public PhotoHolder holder;

        public LoadingInfo(PhotoInfo photo) {
            this.photo = photo;
        }
    }
    
    /**
     * Takes a view tag (PhotoHolder or VideoHolder) and returns the bitmap it shows. Other
     * objects, empty images and drawables that are not a BitmapDrawable give null.
     */
    public Bitmap bitmapFromItem(Object item) {
        if (item == null)
            return null;
        ImageView imageView = null;
        if (item instanceof PhotoHolder) {
            imageView = ((PhotoHolder) item).photo;
        } else if (item instanceof VideoHolder) {
            imageView = ((VideoHolder) item).preview;
        }

        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable != null) {
                if (drawable instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    return bitmap;
                }
            }
        }

        return null;
    }

    /**
     * Handles replies to the attachments request, apart from the adapter's own listener methods.
     */
    private class RequestAttachesListener  implements AsyncRequestListener {

        @Override
        public void onRequestFailure(RequestType type, Exception exception, TreeMap<String, String> params) {
            // Clearing the flag before refreshing makes the pending cell show the retry layout.
            mPendingRequestSent = false;
            notifyDataSetChanged();
        }

        @Override
        public void onRequestSuccess(RequestType type, Object response, TreeMap<String, String> params) {
            onSuccess((FeedEvent) response);
        }

        @Override
        public void onDataObtainedFromCache(RequestType type, Object response, TreeMap<String, String> params) {
            // Cached data is handled the same way as a live reply.
            onSuccess((FeedEvent) response);
        }

        public void onSuccess(FeedEvent response) {
            mPendingRequestSent = false;
            // Merges the loaded items into the event; setData then rebuilds the like helper and
            // drops the pending cell before the list refreshes.
            mEvent.onPendingAttachesLoaded(response);
            setData(mEvent);
            notifyDataSetChanged();
        }
    }
}
