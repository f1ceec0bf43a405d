/*
 * Shows another person's profile on top of ProfileFragment. loadUserInfo requests the person with
 * privilege and career flags, and onUserInfoDownloaded then records a visit for profiles that are
 * neither the current user's nor a friend's. Friendship actions go through a FriendsHelper rebuilt
 * on each resume: friends get an options dialog with id 3 whose button cancels the friendship, and
 * everyone else gets an add request. Visits are written to the local content provider, and a
 * background task trims the history to the newest rows.
 */
package ru.pelraro.my.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import java.util.TreeMap;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.R;
import ru.pelraro.my.activity.AnketaActivity;
import ru.pelraro.my.activity.UnregPopupActivity;
import ru.pelraro.my.cache.MyContract;
import ru.pelraro.my.fragment.dialog.AlertDialogFragment;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.Person;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.request.AsyncTask;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.util.FriendsHelper;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.ShareTool;
import ru.pelraro.my.util.UIUtils;
import ru.pelraro.my.util.UserInfoHelper;

public class UserProfileFragment extends ProfileFragment<Person> {

    private FriendsHelper mFriendsHelper;

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new helper is built with the current activity on every resume, so mFriendsHelper stays
        // null until the first onResume.
        mFriendsHelper = new FriendsHelper(getActivity(), this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 252 is the request code passed in showForm, and only result code 2 triggers a refresh.
        // The avatar and cover reload even when no updated user comes back.
        if (requestCode == 252 && resultCode == 2) {
            if (data != null && data.hasExtra("extra_user")) {
                mUser = data.getParcelableExtra("extra_user");
                showUserInfo();
            }

            mAvatarView.setAvatar(mUser, User.AVATAR_BIG);
            loadCover();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.friendship_button) {
            if (PrefUtils.isUnregUser()) {
                UnregPopupActivity.show(getActivity(), R.string.unreg_popup_friend);
            } else {
                onFriendshipButtonClick();
            }
        } else {
            super.onClick(v);
        }
    }

    private void onFriendshipButtonClick() {
        // The unregistered check is repeated here because the clickable span in
        // buildPartialAccessMsg calls this method directly, bypassing onClick.
        if (PrefUtils.isUnregUser()) {
            UnregPopupActivity.show(getActivity(), R.string.unreg_popup_friend);
        } else if (mUser.friendshipState == User.FriendshipState.Friend || mUser.friendshipState == User.FriendshipState.Accepted) {
            // Dialog id 3 must match the check in onDialogButtonClick.
            new AlertDialogFragment.Builder().setId(3).setItems(R.array.friendship_options).show(this);

        } else {
            // Reached for None, InvitationReceived and InvitationSent. The button is disabled for
            // InvitationSent, and the span only exists for None.
            mFriendsHelper.addFriend(mUser, true);
        }
    }

    @Override
    public void onDialogButtonClick(int requestCode, int resultCode) {
        // The result code is not checked, so any button result from dialog 3 cancels the
        // friendship.
        if (requestCode == 3) {
            mFriendsHelper.cancelFriendship(mUser);
        } else {
            super.onDialogButtonClick(requestCode, resultCode);
        }
    }

    @Override
    protected void setupFriendshipBlock() {
        mWriteBtn.setVisibility(mUser.dialogsAllowed ? View.VISIBLE : View.GONE);

        // Friend and Accepted share one label. Any state not listed leaves the button's text and
        // enabled flag unchanged.
        switch (mUser.friendshipState) {
            case None:
                mFriendshipBtn.setText(R.string.friendship_btn_not_friend);
                mFriendshipBtn.setEnabled(true);
                break;

            case Friend:
            case Accepted:
                mFriendshipBtn.setText(R.string.friendship_btn_friend);
                mFriendshipBtn.setEnabled(true);
                break;

            case InvitationReceived:
                mFriendshipBtn.setText(R.string.friendship_btn_invitation_received);
                mFriendshipBtn.setEnabled(true);
                break;

            case InvitationSent:
                mFriendshipBtn.setText(R.string.friendship_btn_invitation_sent);
                mFriendshipBtn.setEnabled(false);
                break;
        }
    }

    @Override
    protected void showUserInfo() {
        super.showUserInfo();
        mInfoView.setText(UserInfoHelper.getExtendedInfo(mUser));
    }

    @Override
    protected String getAccessErrorMsg() {
        // Deletion takes precedence over suspension, and a profile that is neither is reported as
        // closed.
        if (mUser.isDeleted) {
            return String.format(getString(R.string.world_deleted), mUser.fullName);
        } else if (mUser.isSuspended) {
            return String.format(getString(R.string.world_suspended), mUser.fullName);
        } else {
            return String.format(getString(R.string.world_closed), mUser.fullName);
        }
    }

    @Override
    protected void onAccessDenied() {
        // Access is only raised to ACCESS_CLOSED, never lowered, and the view is rebuilt only when
        // the value actually changes.
        if (mAccess < ACCESS_CLOSED) {
            mAccess = ACCESS_CLOSED;
            updateProfileView();
        }
    }

    @Override
    protected CharSequence buildPartialAccessMsg() {
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                onFriendshipButtonClick();
            }
        };

        SpannableStringBuilder ssb = new SpannableStringBuilder(getText(R.string.world_restricted));
        if (mUser.friendshipState == User.FriendshipState.None) {
            ssb.append(" ").append(getText(R.string.world_restricted_friend_request)).append(" ");
            // pos is taken after the leading text and the trailing space are appended, so the span
            // covers only the clickable part. With a 40-character prefix, the span starts at 40
            // and ends at the final length.
            int pos = ssb.length();
            ssb.append(getText(R.string.world_restricted_friend_request_clickable_part));
            ssb.setSpan(span, pos, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }

    @Override
    protected void showForm() {
        Intent intent = UIUtils.isTablet() ? new Intent(getActivity(), AnketaActivity.Tablet.class) : new Intent(
                getActivity(), AnketaActivity.class);
        intent.putExtra("extra_user", mUser);
        startActivityForResult(intent, 252);
    }

    @Override
    protected void onUserInfoDownloaded() {
        super.onUserInfoDownloaded();
        // Accepted still counts as a non-friend here, so those visits are logged.
        if (!PrefUtils.isCurrentUser(mUserId) && mUser.friendshipState != User.FriendshipState.Friend) {
            logProfileVisit();
        }
    }

    @Override
    protected ShareTool.ContentType getContentType() {
        return ShareTool.ContentType.PERSON;
    }

    private static class TruncateVisitHistoryTask extends AsyncTask<Void, Void, Void> {

        /**
         * Number of newest visit rows kept; older rows are deleted.
         */
        private static final int HISTORY_SIZE = 15;

        @Override
        protected Void doInBackground(Void... params) {
            ContentResolver cr = MyWorldApp.getInstance().getContentResolver();
            // find the newest _id beyond the kept history
            Cursor cursor = cr.query(MyContract.VisitedUsers.CONTENT_URI, new String[]{"visited_users._id AS _id"},
                    null, null, "visited_users._id DESC");
            try {
                // With rows sorted by _id descending, position 15 is the first row past the kept
                // 15. With fewer than 16 rows the move fails and nothing is deleted. For example,
                // with ids 1..20, position 15 holds id 5, so ids 1..5 are deleted and 15 rows
                // remain.
                if (cursor.moveToPosition(HISTORY_SIZE)) {
                    long id = cursor.getLong(0);
                    // delete all lines with lower or equal _id (older visits)
                    cr.delete(MyContract.VisitedUsers.CONTENT_URI, "_id<=?",
                            new String[]{String.valueOf(id)});
                }
            } finally {
                // The cursor is closed in finally, so it is released even if the delete throws.
                cursor.close();
            }
            return null;
        }
    }

    private void logProfileVisit() {
        // save user person info
        ContentResolver cr = getActivity().getContentResolver();
        String lastPathSegment = cr.insert(MyContract.Person.CONTENT_URI, mUser.writeToContentValues())
                .getLastPathSegment();
        // The id of the inserted person row is parsed from the returned URI so the visit row can
        // reference it.
        long id = Long.parseLong(lastPathSegment);

        // save visit
        ContentValues cv = new ContentValues();
        cv.put("user_id", id);
        cr.insert(MyContract.VisitedUsers.CONTENT_URI, cv);

        // clean history
        new TruncateVisitHistoryTask().executeParallel();
    }

    @Override
    protected void loadUserInfo() {
        if (mUserId != null) {
            // When mUserId is null, nothing is requested and mUserInfoTask keeps its previous
            // value.
            mUserInfoTask = MyWorldServerManager.getInstance().usersGetInfo(this, MyWorldServerManager.FLAG_PRIVILEGES | MyWorldServerManager.FLAG_CAREER, mUserId);
        }
    }

    @Override
    public void onDataObtainedFromCache(RequestType requestType, Object id, TreeMap<String, String> params) {
    }
}
