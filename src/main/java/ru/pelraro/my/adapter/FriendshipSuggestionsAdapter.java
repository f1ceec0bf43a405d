/*
 * Lists incoming friendship offers, each row with avatar, name, an offer text, an optional
 * common-friends link and accept and reject buttons. bindView chooses the row layout from the
 * user's friendshipState. A pending offer shows the buttons, while a sent or accepted invitation
 * or an existing friendship shows only the friend_added label. Accept and reject go through
 * ButtonsClickListener, which runs FriendsHelper with the AsyncRequestListener given here; a
 * reject also removes the user from the list at once and then tells the optional friend-action
 * listener. Avatar and link taps open the profile and the common-friends tab.
 */
package ru.pelraro.my.adapter;

import android.content.Context;
import android.content.Intent;
import androidx.fragment.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.seppius.i18n.plurals.PluralResources;

import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.FriendsActivity;
import ru.pelraro.my.activity.ProfileActivity;
import ru.pelraro.my.remote.model.Community;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.volley.AvatarImageView;
import ru.pelraro.my.util.FriendsHelper;
import ru.pelraro.my.util.PluralsHelper;

/**
 * Адаптер со списками новых запросов на дружбу
 */
public class FriendshipSuggestionsAdapter extends ArrayAdapter<User> {

    private AsyncRequestListener mListener;
    private Context mContext;
    private Fragment mFragment;
    private View.OnClickListener mOnFriendActionListener;

    /**
     * Builds the adapter without a friend-action listener; one can be added later through
     * setOnFriendActionListener.
     */
    public FriendshipSuggestionsAdapter(Fragment fragment,
                                           AsyncRequestListener listener,
                                           List<User> users) {
        this(fragment, listener, users, null);
    }

    public FriendshipSuggestionsAdapter(Fragment fragment,
                                        AsyncRequestListener listener,
                                        List<User> users,
                                        View.OnClickListener friendListener) {
        // The fragment's activity at construction time becomes the context for inflation and for
        // starting activities; ButtonsClickListener asks the fragment for its activity again on
        // each tap.
        super(fragment.getActivity(), 0, users);
        mFragment = fragment;
        mContext = fragment.getActivity();
        mListener = listener;
        mOnFriendActionListener = friendListener;
    }

    public void setOnFriendActionListener(View.OnClickListener listener) {
        mOnFriendActionListener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_notif_friend_offer, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        bindView(holder, position, convertView);

        return convertView;
    }

    /**
     * Always false, so an AdapterView never swaps this list for its empty view, even with no
     * offers.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    private void bindView(ViewHolder holder, int position, View v) {
        final User user = getItem(position);

        holder.name.setText(user.fullName);

        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // is_community is true when the row's user is a Community instance.
                mContext.startActivity(new Intent(mContext, ProfileActivity.class)
						.putExtra("user_id", user.uid)
						.putExtra("is_community", user instanceof Community));
            }
        });

        StringBuilder sb = new StringBuilder();
        PluralResources plrs = PluralsHelper.getInstance().getPluralResources();
        sb.append(mContext.getString(R.string.notif_friendship_offer));
        // The count both selects the plural form and fills the format, so with 3 common friends
        // the common_friends form for 3 is used with 3 inserted.
        if (user.commonFriendsCount > 0) {
            sb.append(" ");
            String names = plrs.getQuantityString(R.plurals.common_friends,
                    user.commonFriendsCount, user.commonFriendsCount);
            holder.extraLink.setText(names);
            holder.extraLink.setVisibility(View.VISIBLE);
        } else {
            holder.extraLink.setVisibility(View.GONE);
        }
        holder.eventText.setText(sb);

        // The time and counter fields of the layout are not used for offers and are hidden on
        // every bind.
        holder.notifTime.setVisibility(View.GONE);
        holder.count.setVisibility(View.GONE);

        holder.extraLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				mContext.startActivity(new Intent(mContext, FriendsActivity.class)
						.putExtra("user_id", user.uid)
						.putExtra("common_tab", true));
            }
        });

        // Both branches hide the buttons, link and offer text and show the friend_added label, so
        // a handled offer keeps its row but loses its actions.
        if (user.friendshipState == User.FriendshipState.InvitationSent ||
                user.friendshipState == User.FriendshipState.Accepted) {
            holder.acceptBtn.setVisibility(View.GONE);
            holder.rejectBtn.setVisibility(View.GONE);
            holder.friendAddedText.setVisibility(View.VISIBLE);
            holder.extraLink.setVisibility(View.GONE);
            holder.eventText.setVisibility(View.GONE);
        } else if (user.friendshipState == User.FriendshipState.Friend) {
            holder.acceptBtn.setVisibility(View.GONE);
            holder.rejectBtn.setVisibility(View.GONE);
            holder.extraLink.setVisibility(View.GONE);
            holder.eventText.setVisibility(View.GONE);
            holder.friendAddedText.setVisibility(View.VISIBLE);
        } else {
            holder.acceptBtn.setVisibility(View.VISIBLE);
            holder.rejectBtn.setVisibility(View.VISIBLE);
            // the common friends link is shown only when there are common friends
            holder.extraLink.setVisibility(user.commonFriendsCount > 0 ? View.VISIBLE : View.GONE);
            holder.eventText.setVisibility(View.VISIBLE);
            holder.friendAddedText.setVisibility(View.GONE);

            // New listeners are bound on each pending bind so that a recycled row acts on the user
            // it now shows.
            holder.acceptBtn.setOnClickListener(new ButtonsClickListener(user));
            holder.rejectBtn.setOnClickListener(new ButtonsClickListener(user));
        }

        // Invisible users get a fixed placeholder instead of their loaded avatar.
        if (!user.isInvisible) {
            holder.avatar.setAvatar(user, User.AVATAR_MIDDLE);
        } else {
            holder.avatar.setImageResource(R.drawable.ic_avatar_invisible);
        }
    }

    /**
     * One class serves both buttons and tells them apart by view id; any other id does nothing.
     */
    public class ButtonsClickListener implements View.OnClickListener {

        private User user;

        public ButtonsClickListener(User item) {
            this.user = item;
        }

        @Override
        public void onClick(View v) {
            // A new helper is built per tap with the fragment's current activity, and the
            // confirmation toast is turned off for both actions.
            FriendsHelper helper = new FriendsHelper(mFragment.getActivity(), mListener);
            helper.showConfirmationToast(false);

            switch (v.getId()) {
                case R.id.accept_friend_btn:
                    // Accept leaves the row in place; the row changes only when the user's
                    // friendshipState changes and the adapter is redrawn.
                    helper.addFriend(user, true);
                    break;

                case R.id.reject_friend_btn:
                    helper.cancelFriendship(user);
                    // Reject removes the user from the adapter's list right away, without waiting
                    // for the request, and then the optional listener receives the tapped view.
                    remove(user);
                    notifyDataSetChanged();
                    if (mOnFriendActionListener != null) {
                        mOnFriendActionListener.onClick(v);
                    }
                    break;
            }
        }
    }

    private static class ViewHolder {
        public AvatarImageView avatar;
        public TextView eventText;
        public TextView notifTime;
        public TextView name;
        public TextView extraLink;
        public TextView count;
        public View acceptBtn;
        public View rejectBtn;
        public TextView friendAddedText;

        public ViewHolder(View view) {
            avatar = (AvatarImageView) view.findViewById(R.id.avatar);
            eventText = (TextView) view.findViewById(R.id.eventText);
            notifTime = (TextView) view.findViewById(R.id.notif_time);
            name = (TextView) view.findViewById(R.id.name);
            extraLink = (TextView) view.findViewById(R.id.extraLink);
            count = (TextView) view.findViewById(R.id.count);

            acceptBtn = view.findViewById(R.id.accept_friend_btn);
            rejectBtn = view.findViewById(R.id.reject_friend_btn);
            friendAddedText = (TextView) view.findViewById(R.id.friend_added);
            // Buttons are enabled once when the row is created; nothing in this adapter disables
            // them.
            acceptBtn.setEnabled(true);
            rejectBtn.setEnabled(true);
        }
    }
}
