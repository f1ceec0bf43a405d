package ru.pelraro.my.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.BaseEndlessAdapterWrapper;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.Likeable;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.util.data.Sync;

/**
 * Likes and unlikes the items of a list (or a single item) through stream.like / stream.unlike.
 * The like is shown at once; the request goes out with the owner's listener, and the owner hands
 * the POST_STREAM_LIKE / POST_STREAM_UNLIKE answers back through onRequestSuccess and
 * onRequestFailure. A refused or failed request takes the change back. The items are found again
 * by the "thread_id" of the request, so every item of the list showing that thread follows.
 * Views are refreshed through the LikeListener or, for feeds, the adapter wrapper.
 */
public class LikeHelper<T extends Likeable> {

    /**
     * Redraws whatever shows the like state of the item.
     */
    public interface LikeListener<T extends Likeable> {
        void onUpdateLikeView(T item);
    }

    private final List<T> mItems;
    private final BaseEndlessAdapterWrapper mAdapterWrapper;
    private final LikeListener<T> mLikeListener;
    private final Context mContext;
    private final AsyncRequestListener mRequestListener;

    /**
     * Threads with a like or unlike on the way; a second tap waits for the answer.
     */
    private final Set<String> mPendingThreadIds = new HashSet<String>();

    public LikeHelper(List<T> items, BaseEndlessAdapterWrapper adapterWrapper, Context context,
            AsyncRequestListener listener) {
        this(items, adapterWrapper, null, context, listener);
    }

    public LikeHelper(List<T> items, LikeListener<T> likeListener, Context context,
            AsyncRequestListener listener) {
        this(items, null, likeListener, context, listener);
    }

    public LikeHelper(T item, LikeListener<T> likeListener, Context context,
            AsyncRequestListener listener) {
        this(Collections.singletonList(item), null, likeListener, context, listener);
    }

    private LikeHelper(List<T> items, BaseEndlessAdapterWrapper adapterWrapper,
            LikeListener<T> likeListener, Context context, AsyncRequestListener listener) {
        mItems = items;
        mAdapterWrapper = adapterWrapper;
        mLikeListener = likeListener;
        mContext = context;
        mRequestListener = listener;
    }

    /**
     * Likes the item, or unlikes it when it is already liked by the current user.
     */
    public void onLike(T item) {
        final String threadId = item.getThreadId();
        if (TextUtils.isEmpty(threadId) || mPendingThreadIds.contains(threadId)) {
            return;
        }
        final boolean like = !item.isLikedByMe();
        List<T> targets = findItems(threadId);
        if (!targets.contains(item)) {
            targets.add(item);
        }
        setLiked(targets, like);
        mPendingThreadIds.add(threadId);

        if (like) {
            MyWorldServerManager.getInstance().streamLike(mRequestListener, threadId);
        } else {
            MyWorldServerManager.getInstance().streamUnlike(mRequestListener, threadId);
        }
    }

    public void onRequestSuccess(RequestType requestType, Object result, TreeMap<String, String> params) {
        if (!isLikeRequest(requestType)) {
            return;
        }
        final String threadId = params.get("thread_id");
        mPendingThreadIds.remove(threadId);
        final boolean like = requestType == RequestType.POST_STREAM_LIKE;
        List<T> items = findItems(threadId);

        if (Boolean.TRUE.equals(result)) {
            if (!items.isEmpty()) {
                // Objects loaded before now learn the new state through Sync.
                int likesCount = items.get(0).getLikesCount();
                if (like) {
                    Sync.logLike(threadId, likesCount);
                } else {
                    Sync.logUnlike(threadId, likesCount);
                }
            }
        } else {
            // The server did not take it: show the state it has.
            setLiked(items, !like);
            Toast.makeText(mContext, R.string.like_error, Toast.LENGTH_SHORT).show();
        }
    }

    public void onRequestFailure(RequestType requestType, Exception exception, TreeMap<String, String> params) {
        if (!isLikeRequest(requestType)) {
            return;
        }
        final String threadId = params.get("thread_id");
        mPendingThreadIds.remove(threadId);
        setLiked(findItems(threadId), requestType != RequestType.POST_STREAM_LIKE);
    }

    private static boolean isLikeRequest(RequestType requestType) {
        return requestType == RequestType.POST_STREAM_LIKE || requestType == RequestType.POST_STREAM_UNLIKE;
    }

    private List<T> findItems(String threadId) {
        List<T> found = new ArrayList<T>();
        if (threadId != null && mItems != null) {
            for (T item : mItems) {
                if (item != null && threadId.equals(item.getThreadId())) {
                    found.add(item);
                }
            }
        }
        return found;
    }

    /**
     * Moves each item that is not yet in the wanted state there, counting its likes along, and
     * redraws what changed.
     */
    private void setLiked(List<T> items, boolean liked) {
        boolean changed = false;
        for (T item : items) {
            if (item.isLikedByMe() != liked) {
                item.setLikedByMe(liked);
                if (liked) {
                    item.incrementLikesCount();
                } else {
                    item.decrementLikesCount();
                }
                changed = true;
                if (mLikeListener != null) {
                    mLikeListener.onUpdateLikeView(item);
                }
            }
        }
        if (changed && mAdapterWrapper != null) {
            mAdapterWrapper.notifyDataSetChanged();
        }
    }
}
