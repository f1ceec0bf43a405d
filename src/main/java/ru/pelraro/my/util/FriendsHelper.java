package ru.pelraro.my.util;

import android.content.Context;
import android.widget.Toast;

import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.FriendsAddResult;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.RequestType;

/**
 * Sends a friend request (friends.add) or ends a friendship (friends.delete) for one user. The
 * answer is shown in a toast unless turned off, and then goes on to the given listener as
 * FRIENDS_ADD or FRIENDS_REMOVE. One helper serves one request at a time.
 */
public class FriendsHelper implements AsyncRequestListener {

    private final Context mContext;
    private final AsyncRequestListener mListener;
    private boolean mShowConfirmationToast = true;

    private User mUser;
    private boolean mUpdateUser;

    public FriendsHelper(Context context, AsyncRequestListener listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * Whether the server's answer is shown in a toast; on by default.
     */
    public void showConfirmationToast(boolean show) {
        mShowConfirmationToast = show;
    }

    /**
     * @param updateUser whether the user's friendship state takes the state the server reports;
     *                   callers that set it themselves from the FriendsAddResult pass false
     */
    public void addFriend(User user, boolean updateUser) {
        mUser = user;
        mUpdateUser = updateUser;
        MyWorldServerManager.getInstance().friendsAdd(this, user.uid);
    }

    /**
     * Removes a friend, withdraws a sent request or turns down a received one. On success the
     * user is no longer anyone's friend here.
     */
    public void cancelFriendship(User user) {
        mUser = user;
        MyWorldServerManager.getInstance().friendsRemove(this, user.uid);
    }

    @Override
    public void onRequestSuccess(RequestType requestType, Object result, TreeMap<String, String> params) {
        switch (requestType) {
            case FRIENDS_ADD:
                FriendsAddResult addResult = (FriendsAddResult) result;
                if (addResult.isSucceeded() && mUpdateUser) {
                    mUser.friendshipState = addResult.getAchievedFriendshipState();
                }
                showToast(addResult.getMessageId());
                break;
            case FRIENDS_REMOVE:
                if (Boolean.TRUE.equals(result)) {
                    mUser.friendshipState = User.FriendshipState.None;
                    showToast(R.string.friendship_cancelled);
                }
                break;
            default:
                break;
        }
        mListener.onRequestSuccess(requestType, result, params);
    }

    @Override
    public void onRequestFailure(RequestType requestType, Exception error, TreeMap<String, String> params) {
        mListener.onRequestFailure(requestType, error, params);
    }

    @Override
    public void onDataObtainedFromCache(RequestType requestType, Object result, TreeMap<String, String> params) {
        mListener.onDataObtainedFromCache(requestType, result, params);
    }

    private void showToast(int messageId) {
        if (mShowConfirmationToast) {
            Toast.makeText(mContext, messageId, Toast.LENGTH_SHORT).show();
        }
    }
}
