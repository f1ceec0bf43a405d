/*
 * Adapts the shared profile screen to a community. It hides the write, groups, games and video
 * buttons, relabels the friends block, and turns the friendship button into a subscribe control.
 * Subscribing runs through SubscribesTool straight away. For a community the user is already
 * subscribed to, an options dialog with id 3 comes first, and its button callback runs the same
 * toggle. onSubscribeChanged stores the updated community and redraws the button, and access
 * errors and access denial use community messages and partial access.
 */
package ru.pelraro.my.fragment;

import android.content.Intent;
import android.view.View;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.AnketaActivity;
import ru.pelraro.my.activity.UnregPopupActivity;
import ru.pelraro.my.fragment.dialog.AlertDialogFragment;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.Community;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.ShareTool;
import ru.pelraro.my.util.SubscribesTool;
import ru.pelraro.my.util.UIUtils;
import ru.pelraro.my.util.data.Sync;

public class CommunityProfileFragment extends ProfileFragment<Community> {

    @Override
    public void onClick(View view) {
        super.onClick(view);

        switch (view.getId()) {
            case R.id.friendship_button:
                // Unregistered users get only a prompt and no subscription change.
                if (PrefUtils.isUnregUser()) {
                    UnregPopupActivity.show(getActivity(), R.string.unreg_popup_subscribe);
                } else {
                    // When already subscribed, the options list is shown first; otherwise the
                    // subscription is toggled at once.
                    if (mUser.subscriptionState == Community.SubscriptionState.Subscribed) {
                        new AlertDialogFragment.Builder()
                                .setId(3)
                                .setItems(R.array.friendship_community_options)
                                .show(this);
                    } else {
                        new SubscribesTool(mUser, this).changeSubscribe();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Updates the loaded community through Sync on every start; nothing happens before it is
        // loaded.
        if (mUser != null) {
            Sync.updateCommunity(mUser);
        }
    }

    @Override
    public void onDialogButtonClick(int dialogId, int buttonId) {
        switch (dialogId) {
            case 3:
                // Every button in dialog 3 toggles the subscription, because buttonId is not
                // checked.
                new SubscribesTool(mUser, this).changeSubscribe();
                break;

            default:
                super.onDialogButtonClick(dialogId, buttonId);
        }
    }

    @Override
    protected View createProfileView() {
        View root = super.createProfileView();
        // These buttons are hidden after the base class builds them, so the base view is created
        // first.
        mWriteBtn.setVisibility(View.GONE);
        mGroupsBtn.setVisibility(View.GONE);
        mGamesBtn.setVisibility(View.GONE);
        mVideoBtn.setVisibility(View.GONE);

        mFriendsTitle.setText(R.string.community_friends);
        mEmptyFooter.setText(R.string.feed_group_empty_text);
        return root;
    }

    @Override
    protected void setupFriendshipBlock() {
        mWriteBtn.setVisibility(View.GONE);
        // The Waiting state disables the button so a pending request cannot be toggled again.
        switch (mUser.subscriptionState) {
            case None:
                mFriendshipBtn.setText(R.string.friendship_community_not_friend);
                mFriendshipBtn.setEnabled(true);
                break;
            case Subscribed:
                mFriendshipBtn.setText(R.string.friendship_community_friend);
                mFriendshipBtn.setEnabled(true);
                break;
            case Waiting:
                mFriendshipBtn.setText(R.string.friendship_community_waiting);
                mFriendshipBtn.setEnabled(false);
                break;
        }
    }

    @Override
    protected void showUserInfo() {
        super.showUserInfo();
        mInfoView.setText(mUser.shortDescription);
    }

    @Override
    public void onSubscribeChanged(User user, boolean isSubscribe) {
        // Cast and stored before the base call, so the base class and setupFriendshipBlock see the
        // new state; the redraw is skipped when the fragment is detached.
        mUser = (Community)user;
        super.onSubscribeChanged(mUser, isSubscribe);
        if (isAdded()) {
            setupFriendshipBlock();
        }
    }

    @Override
    protected String getAccessErrorMsg() {
        // Checked in order: deleted first, then suspended for subscribers, otherwise closed.
        if (mUser.isDeleted) {
            return String.format(getString(R.string.world_deleted), mUser.fullName);
        }

        if (mUser.subscriptionState == Community.SubscriptionState.Subscribed) {
            return String.format(getString(R.string.world_suspended), mUser.fullName);
        }

        return String.format(getString(R.string.world_closed), mUser.fullName);
    }

    @Override
    protected void onAccessDenied() {
        // The guard stops the view from being rebuilt when access is already partial.
        if (mAccess != ACCESS_PARTIAL) {
            mAccess = ACCESS_PARTIAL;
            updateProfileView();
        }
    }

    @Override
    protected CharSequence buildPartialAccessMsg() {
        return getText(R.string.profile_community_world_restricted);
    }

    @Override
    protected ShareTool.ContentType getContentType() {
        return ShareTool.ContentType.COMMUNITY;
    }

    @Override
    protected void showForm() {
        // Tablets open a different activity class; both receive the community and the community
        // form type.
        Intent intent = UIUtils.isTablet() ? new Intent(getActivity(), AnketaActivity.Tablet.class)
                : new Intent(getActivity(), AnketaActivity.class);
        intent.putExtra("extra_user", mUser);
        intent.putExtra("anketa_type", AnketaActivity.TYPE_COMMUNITY);
        startActivity(intent);
    }

    @Override
    protected void loadUserInfo() {
        // No request is made without an id; the privilege and career flags are combined with a
        // bitwise OR.
        if (mUserId != null) {
            mUserInfoTask = MyWorldServerManager.getInstance().usersGetInfo(this, MyWorldServerManager.FLAG_PRIVILEGES | MyWorldServerManager.FLAG_CAREER, mUserId);
        }
    }
}
