/*
 * Shows extended-search results as user rows with avatar, name, extra info, online status or last
 * visit, and an add-friend button. The user list may be null, in which case the count is zero and
 * isEmpty is true. getView builds or reuses a row, and bindUserView fills it, binding only Person
 * items. An add-friend tap either opens the unregistered-user popup or hands the row position to
 * ViralSuggestAdapter.OnAddFriendListener and swaps the button for a progress view.
 */
package ru.pelraro.my.adapter;

import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.UnregPopupActivity;
import ru.pelraro.my.remote.model.Person;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.volley.AvatarImageView;
import ru.pelraro.my.util.DateUtil;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.UserInfoHelper;

/**
 * Адаптер для расширенного поиска
 */
public class ExtendedSearchAdapter extends BaseAdapter {

    private List<User> mUsers;
    private FragmentActivity mActivity;
    /**
     * May be null; add-friend taps by registered users then do nothing.
     */
    private ViralSuggestAdapter.OnAddFriendListener mListener;

    /**
     * Replaces the list reference without notifying the view.
     */
    public void setFriends(List<User> items) {
        this.mUsers = items;
    }

    public ExtendedSearchAdapter(FragmentActivity activity,
                                 List<User> users, ViralSuggestAdapter.OnAddFriendListener listener) {
        mActivity = activity;
        mUsers = users;
        mListener = listener;
    }

    public void setListener(ViralSuggestAdapter.OnAddFriendListener listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mUsers != null ? mUsers.size() : 0;
    }

    @Override
    public User getItem(int position) {
        return mUsers != null ? mUsers.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(mActivity, R.layout.item_extended_friend, null);
            // The item layout has a section header that this list hides once, when the row is
            // inflated.
            convertView.findViewById(R.id.section_header).setVisibility(View.GONE);
            convertView.setBackgroundColor(mActivity.getResources().getColor(R.color.background_bright));
            holder = new ViewHolder();
            holder.avatar = (AvatarImageView) convertView.findViewById(R.id.avatar);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.info = (TextView) convertView.findViewById(R.id.info);
            holder.lastVisit = (TextView) convertView.findViewById(R.id.visit_time);
            holder.addFriendBtn = (ImageView) convertView.findViewById(R.id.add_friend_btn);
            holder.progress = convertView.findViewById(R.id.progress);
            // The online icon is loaded once per inflated row and reused on each bind.
            holder.onlineDrawable = convertView.getResources().getDrawable(R.drawable.ic_user_online);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        bindUserView(position, holder);

        return convertView;
    }

    private void bindUserView(int position, final ViewHolder holder) {
        if (getItem(position) instanceof Person) {
            final Person friend = (Person) getItem(position);
            holder.name.setText(friend.fullName);
            // When the helper returns null or an empty string, the info line is removed from the
            // layout rather than left blank.
            String userInfo = UserInfoHelper.getExtendedInfo(friend);
            if (TextUtils.isEmpty(userInfo))
                holder.info.setVisibility(View.GONE);
            else {
                holder.info.setVisibility(View.VISIBLE);
                holder.info.setText(userInfo);
            }

            // Online users get the icon to the right of the name, and the else branch clears it so
            // a recycled row does not keep it. A lastVisit of 0 shows no date.
            if (friend.isOnline) {
                holder.name.setCompoundDrawablesWithIntrinsicBounds(null, null, holder.onlineDrawable, null);
                holder.lastVisit.setText(R.string.online);
            } else {
                holder.name.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                if (friend.lastVisit != 0)
                    holder.lastVisit.setText(DateUtil.formatLastVisitDate(friend.lastVisit, friend.isMale, false));
                else
                    holder.lastVisit.setText("");
            }

            // The click handler reads the position from this tag when tapped rather than capturing
            // it.
            holder.addFriendBtn.setTag(position);

            // Friend hides the button, a sent or accepted invitation shows the done icon with no
            // click handler, and any other state shows the add icon. Each branch hides progress,
            // so a rebind after a tap shows the row by its friendshipState again.
            if (friend.friendshipState == User.FriendshipState.Friend) {
                holder.progress.setVisibility(View.INVISIBLE);
                holder.addFriendBtn.setVisibility(View.GONE);
            } else if (friend.friendshipState == User.FriendshipState.InvitationSent ||
                    friend.friendshipState == User.FriendshipState.Accepted) {
                holder.progress.setVisibility(View.INVISIBLE);
                holder.addFriendBtn.setVisibility(View.VISIBLE);
                holder.addFriendBtn.setImageResource(R.drawable.ic_add_friend_done);
                holder.addFriendBtn.setOnClickListener(null);
            } else {
                holder.progress.setVisibility(View.INVISIBLE);
                holder.addFriendBtn.setVisibility(View.VISIBLE);
                holder.addFriendBtn.setImageResource(R.drawable.ic_add_friend);
                holder.addFriendBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Unregistered users get a popup instead of a request, and the row keeps
                        // its button.
                        if (PrefUtils.isUnregUser()) {
                            UnregPopupActivity.show(mActivity, R.string.unreg_popup_friend);
                        } else {
                            if (mListener != null) {
                                mListener.onAddFriendClick((Integer) holder.addFriendBtn.getTag());
                                // The spinner replaces the button only when a listener took the
                                // request.
                                holder.addFriendBtn.setVisibility(View.GONE);
                                holder.progress.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
            holder.avatar.setAvatar(friend, User.AVATAR_MIDDLE);
        }
    }

    @Override
    public boolean isEmpty() {
        return mUsers == null || mUsers.isEmpty();
    }

    private static class ViewHolder {
        public AvatarImageView avatar;
        public TextView name;
        public ImageView addFriendBtn;
        public TextView info;
        public TextView lastVisit;
        public View progress;
        public Drawable onlineDrawable;
    }
}
