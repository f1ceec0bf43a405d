/*
 * Adapts a list of album photos to item views and sizes each newly inflated photo and info bar to
 * mImageWidth. When likes and comments are on, each photo without stats starts at most one stats
 * request per thread id at a time. mInfo tracks the requests in flight and the view holder waiting
 * on each; a successful response copies the stats into the photo and refreshes the list. Likes go
 * through LikeHelper, which also receives the like and unlike request results sent to this
 * adapter. Both setItems and turning the bar off forget pending requests.
 */
package ru.pelraro.my.adapter.feed;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.feed.holder.MultiPhotoViewHolder;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.model.PhotoStat;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.util.LikeHelper;
import ru.pelraro.my.util.PrefUtils;

public class FeedPhotoAlbumListAdapter extends BaseFeedAlbumListAdapter<PhotoInfo> implements
        AsyncRequestListener, View.OnClickListener, LikeHelper.LikeListener<PhotoInfo> {

    /**
     * Pending stat requests keyed by photo thread id. An entry lives only while its request is in
     * flight, so one photo is not requested twice at once.
     */
    private Map<String, LoadingInfo> mInfo;
    /**
     * When false, getView hides the info bar and requests no stats.
     */
    private boolean mShowLikesAndComments;
    private EventClickListener mListener;
    /**
     * Rebuilt in setItems so it works on the current item list.
     */
    private LikeHelper<PhotoInfo> mLikeHelper;

    public FeedPhotoAlbumListAdapter(Context context, List<PhotoInfo> photoList) {
        super(context, photoList);

        mInfo = new HashMap<String, LoadingInfo>();
        mLikeHelper = new LikeHelper<PhotoInfo>(photoList, this, context, this);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MultiPhotoViewHolder holder;

        View view;
        // The width is applied only when a view is inflated; recycled views keep the width they
        // got then.
        if (convertView == null) {
            view = View.inflate(mContext, R.layout.item_photo, null);
            holder = new MultiPhotoViewHolder(view);
            view.setTag(holder);

            ViewGroup.LayoutParams lp = holder.photo.getLayoutParams();
            if (lp == null) {
                lp = new RelativeLayout.LayoutParams(mImageWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
            } else {
                lp.width = mImageWidth;
            }
            holder.photo.setLayoutParams(lp);

            ViewGroup.LayoutParams lp2 = holder.infoBar.getLayoutParams();
            if (lp2 == null) {
                lp2 = new RelativeLayout.LayoutParams(mImageWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
            } else {
                lp2.width = mImageWidth;
            }
            holder.infoBar.setLayoutParams(lp2);
        } else {
            view = convertView;
            holder = (MultiPhotoViewHolder) view.getTag();
        }

        PhotoInfo photoInfo = getItem(position);
        holder.photo.setImageUrls(photoInfo.urlFiled, photoInfo.urlHiResFiled);

        if (mShowLikesAndComments) {
            // holder.position still holds the item this reused view showed before, because it is
            // updated only at the end of getView. That item's pending request loses its holder, so
            // a late response does not count on a view now showing another photo.
            if (holder.position > 0) {
                //Обнуляем ссылку на holder, если фото изменилось, т.к. хранится в списке и может попасть в обработку результата посла загрузки статистики
                int count = getCount();
                if (count > holder.position) {
                    PhotoInfo photo = getItem(holder.position);
                    if (photo != null) {
                        LoadingInfo info = mInfo.get(photo.threadId);
                        if (info != null) {
                            info.holder = null;
                        }
                    }
                }
            }

            //реализация бара лайков-комментов
            holder.likeBtn.setOnClickListener(this);
            // This adapter's onClick handles likes, while comments go straight to the event
            // listener, which is null until setListener is called.
            holder.commentBtn.setOnClickListener(mListener);
            // The tag carries the adapter position that onClick turns back into a photo.
            holder.likeBtn.setTag(position);
            holder.commentBtn.setTag(position);

            // The bar stays hidden until the stats arrive and a refresh binds this row again.
            if (photoInfo.photoStat == null) {
                holder.infoBar.setVisibility(View.GONE);

                LoadingInfo info = mInfo.get(photoInfo.threadId);
                // With no request in flight for this thread id, one is started; a later call for
                // the same id only moves the waiting holder to this view.
                if (info == null) {
                    info = new LoadingInfo(photoInfo);
                    info.holder = holder;
                    mInfo.put(photoInfo.threadId, info);

                    // The response is matched back to this entry through the thread_id param.
                    MyWorldServerManager.getInstance().photosGetStat(this, photoInfo.threadId);
                } else {
                    //отсылали запрос
                    info.holder = holder;
                }
            } else {
                bindLikesAndComments(photoInfo.photoStat, holder);
            }
        } else {
            holder.infoBar.setVisibility(View.GONE);
        }

        holder.position = position;
        return view;
    }

    /**
     * The like button shows when the photo is likeable and either belongs to someone else or
     * already has likes. For example, the current user's own photo hides it with 0 likes and shows
     * "3" with 3 likes. The comment title changes only when comments can be read.
     */
    private void bindLikesAndComments(PhotoStat stat, MultiPhotoViewHolder holder) {
        if (stat != null) {
            holder.infoBar.setVisibility(View.VISIBLE);

            if ((!PrefUtils.isCurrentUser(stat.ownerId) || stat.likesCount > 0) && stat.isLikeable) {
                holder.likeBtn.setVisibility(View.VISIBLE);
                if (stat.likesCount > 0) {
                    holder.likeTitle.setText(String.valueOf(stat.likesCount));
                } else {
                    holder.likeTitle.setText(R.string.btn_like);
                }

                final Resources res = mContext.getResources();
                if (stat.isLikedByMe) {
                    holder.likeIcon.setImageDrawable(res.getDrawable(R.drawable.ic_like_blue));
                    holder.likeTitle.setTextColor(res.getColor(R.color.blue_main));
                } else {
                    holder.likeIcon.setImageDrawable(res.getDrawable(R.drawable.ic_like_white));
                    holder.likeTitle.setTextColor(res.getColor(R.color.text_main));
                }
            } else {
                holder.likeBtn.setVisibility(View.GONE);
            }

            if (stat.isCommentable) {
                holder.commentBtn.setVisibility(View.VISIBLE);
            } else {
                holder.commentBtn.setVisibility(View.GONE);
            }
            if (stat.canReadComments) {
                if (stat.commentsCount > 0) {
                    holder.commentTitle.setText(String.valueOf(stat.commentsCount));
                } else {
                    holder.commentTitle.setText(mContext.getResources().getString(R.string.btn_comment));
                }
            }

        } else {
            holder.infoBar.setVisibility(View.GONE);
        }

    }

    @Override
    public void setItems(List<PhotoInfo> list) {
        super.setItems(list);
        // With the pending entries gone, responses to earlier requests find no entry and change
        // nothing.
        mInfo.clear();
        mLikeHelper = new LikeHelper<PhotoInfo>(mItems, this, mContext, this);
    }

    public void setShowLikesAndComments(boolean showLikesAndComments) {
        mShowLikesAndComments = showLikesAndComments;
        if (!showLikesAndComments) {
            mInfo.clear();
        }
    }

    @Override
    public void onUpdateLikeView(PhotoInfo object) {
        // Finds the item with equals, copies the fresh stats into the list's element and redraws
        // every row.
        int idx = mItems.indexOf(object);
        if (idx >= 0) {
            PhotoInfo photo = getItem(idx);
            photo.photoStat = object.photoStat; // update PhotoInfo with fresh PhotoStat

            notifyDataSetChanged();
        }
    }

    @Override
    public void onDataObtainedFromCache(RequestType requestType, Object data, TreeMap<String, String> params) {

    }

    @Override
    public void onRequestSuccess(RequestType requestType, Object data, TreeMap<String, String> params) {
        switch (requestType) {
            case GET_PHOTO_STAT:
                // The thread id sent with the request is the key of its mInfo entry.
                String threadId = params.get("thread_id");
                if (data != null) {
                    LoadingInfo info = mInfo.get(threadId);
                    if (info != null) {
                        PhotoStat photoStat = (PhotoStat) data;
                        info.photo.photoStat = photoStat;

                        // Fill fields for immediate like in single feed view
                        photoStat.ownerId = info.photo.ownerId;

                        // We need to initialize in both places, because LikeHelper operates
                        // on PhotoInfo and sending PhotoStat from server request
                        info.photo.threadId = photoStat.threadId;
                        info.photo.likesCount = photoStat.likesCount;
                        info.photo.isLikedByMe = photoStat.isLikedByMe;

                        // After the refresh, getView takes the branch that binds the photoStat now
                        // present.
                        if (info.holder != null) {
                            // фото не изменилось в адаптере (не проскроллено дальше)
                            notifyDataSetChanged();
                        }
                    }
                }

                // The entry is removed even when data is null, so a photo still without stats is
                // requested again at its next getView.
                mInfo.remove(threadId);
                break;

            case POST_STREAM_LIKE:
            case POST_STREAM_UNLIKE:
                if (mLikeHelper != null) {
                    mLikeHelper.onRequestSuccess(requestType, data, params);
                }
                break;
        }
    }


    @Override
    public void onRequestFailure(RequestType requestType, Exception error, TreeMap<String, String> params) {
        switch (requestType) {
            case GET_PHOTO_STAT:
                String threadId = params.get("thread_id");
                // Removing the entry lets the next getView for that photo retry.
                mInfo.remove(threadId);
                break;

            case POST_STREAM_LIKE:
            case POST_STREAM_UNLIKE:
                if (mLikeHelper != null) {
                    mLikeHelper.onRequestFailure(requestType, error, params);
                }
                break;
        }
    }

    /**
     * Pairs a photo awaiting stats with the holder to refresh; holder becomes null once its view
     * moves to another photo.
     */
    private static class LoadingInfo {
        public final PhotoInfo photo;
        public MultiPhotoViewHolder holder;

        public LoadingInfo(PhotoInfo photo) {
            this.photo = photo;
        }
    }

    public void setListener(EventClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.album_like_btn:
                Integer position = (Integer) v.getTag();
                // A null or negative tag is ignored, as is a photo without an owner id. The
                // current user's own photo is not liked; the same view is passed to the event
                // listener's onClick if a listener is set.
                if (position != null && position >= 0) {
                    PhotoInfo photo = getItem(position);

                    String ownerId = photo.ownerId;
                    if (!TextUtils.isEmpty(ownerId)) {
                        if (!PrefUtils.isCurrentUser(ownerId)) {
                            mLikeHelper.onLike(photo);
                        } else if (mListener != null) {
                            mListener.onClick(v);
                        }
                    }
                }
                break;
        }
    }
}
