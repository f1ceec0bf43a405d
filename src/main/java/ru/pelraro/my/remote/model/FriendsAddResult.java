/*
 * Immutable outcome of a friend request: the friendship state reached, a string resource for the
 * message to show, and a success flag. Two public constructors map differently shaped server
 * replies onto these three values through the protected one.
 */
package ru.pelraro.my.remote.model;

import ru.pelraro.my.R;

public class FriendsAddResult {

    private final User.FriendshipState mState;
    private final int mMessageId;
    private final boolean mSuccessed;

    /**
     * Array form: state and message are fixed to an invitation sent; success is true when ok is
     * set or any of nullFriends, socialCheck, friendAddFail, addedFriends or friendsAlready is
     * non-null.
     */
    public FriendsAddResult(String[] nullFriends, String[] addedFriends,
                            String[] friendAddFail,
                            String[] friendAddSignificant, String[] friendAddedNoticePostIds,
                            String[] friendsAlready, String[] possibleFriends, String[] socialCheck,
                            boolean ok) {
        this(User.FriendshipState.InvitationSent, R.string.friend_request_sent,
                ok || nullFriends != null || socialCheck != null || friendAddFail != null || addedFriends != null
                        || friendsAlready != null);
    }

    /**
     * Flag form: success when the user was added, is already a friend, is possible or was
     * proposed.
     */
    public FriendsAddResult(boolean nullFriend, boolean posibleFriend, boolean addedFriend,
                            boolean proposedFriend, boolean alreadyFriend) {
        this(
                getAchievedFriendshipState(addedFriend, proposedFriend, alreadyFriend),
                getMessageId(addedFriend, proposedFriend, alreadyFriend),
                addedFriend || alreadyFriend
                        || posibleFriend || proposedFriend
        );
    }

    /**
     * Priority is added, then already friends, then proposed, otherwise banned.
     */
    private static int getMessageId(boolean addedFriend, boolean proposedFriend, boolean alreadyFriend) {
        if (addedFriend) {
            return R.string.friend_request_added;
        } else if (alreadyFriend) {
            return R.string.friend_request_already_friends;
        } else if (proposedFriend) {
            return R.string.friend_request_sent;
        } else {
            return R.string.friend_request_banned;
        }
    }

    /**
     * Proposed wins here but added wins in getMessageId, so added and proposed both true give
     * InvitationSent with friend_request_added.
     */
    private static User.FriendshipState getAchievedFriendshipState(boolean addedFriend,
                                                                   boolean proposedFriend, boolean alreadyFriend) {
        if (proposedFriend) {
            return User.FriendshipState.InvitationSent;
        } else if (alreadyFriend || addedFriend) {
            return User.FriendshipState.Friend;
        }
        return User.FriendshipState.None;
    }

    protected FriendsAddResult(User.FriendshipState state, int messageId, boolean isSuccessed) {
        mState = state;
        mMessageId = messageId;
        mSuccessed = isSuccessed;
    }

    public User.FriendshipState getAchievedFriendshipState() {
        return mState;
    }

    public int getMessageId() {
        return mMessageId;
    }

    public boolean isSucceeded() {
        return mSuccessed;
    }
}
