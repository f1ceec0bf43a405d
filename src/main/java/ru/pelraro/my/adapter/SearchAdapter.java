/*
 * Backs a list with one title row followed by one row per user, and switches the title between a
 * suggestions caption and a formatted search-results caption depending on the mode. getView picks
 * the row type by position. On first use it inflates a layout, stores a holder in the view's tag,
 * and then rebinds that holder every time. setData replaces the data and the mode and triggers a
 * refresh. The add-friend callback set on the adapter is copied into each non-friend row's click
 * listener at bind time, and that listener hides the button after reporting the user.
 */
package ru.pelraro.my.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.text.SpannableStringBuilder;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.util.UserInfoHelper;

public class SearchAdapter extends BaseAdapter{

    /**
     * Row 0 is always the title and every other position is a user row, which is why two view
     * types are reported.
     */
    private static final int TYPE_TITLE = 0;
    private static final int TYPE_FRIEND = 1;

    public static final int MODE_SUGGESTIONS = 0;
    public static final int MODE_SEARCH = 1;

    private Context mContext;
    private int mMode = MODE_SUGGESTIONS;

    private List<User> mUsers;
    /**
     * Total number of matches supplied by the caller and shown in the search title; it need not
     * equal the size of mUsers.
     */
    private int mTotalResultCount;

    private String mSuggestionsTitle;
    private String mSearchTitle;

    private AddFriendListener mAddFriendListener;

    public SearchAdapter(Context context, List<User> users, int totalCount, int mode) {
        mContext = context;
        mUsers = users;
        mTotalResultCount = totalCount;
        mMode = mode;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_TITLE : TYPE_FRIEND;
    }

    @Override
    public int getCount() {
        // One extra row is counted for the title. A null list still gives 1, so the title shows
        // with no users; with 3 users the count is 4.
        return mUsers != null ? (mUsers.size() + 1) : 1;
    }

    @Override
    public Object getItem(int position) {
        // Positions are shifted by one to skip the title, so position 3 maps to user index 2.
        // Position 0, or a null list, returns null.
        return position != 0 && mUsers != null ? mUsers.get(position - 1) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        int type = getItemViewType(position);
        // Disabling the title row keeps it from being clicked or selected as a list item.
        return type != TYPE_TITLE;
    }

    @Override
    public boolean isEmpty() {
        // The list is reported as non-empty so that it never swaps in an empty view; the title row
        // is always present.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        View view = convertView;

        if (type == TYPE_TITLE) {
            // A recycled view already matches this type because the list reuses views by
            // getItemViewType, so only a missing view needs inflating.
            if (view == null) {
                view = newTitleView();
            }
            bindTitleView(view);
        } else {
            if (view == null) {
                view = newUserView(position - 1);
            }
            bindUserView(view, position - 1);
        }

        return view;
    }

    private View newUserView(int position) {
        View view = View.inflate(mContext, R.layout.item_suggestion, null);
        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);
        return view;
    }

    private void bindUserView(View view, int position) {
        ViewHolder holder = (ViewHolder) view.getTag();

        User user = mUsers.get(position);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        UserInfoHelper.appendUserName(mContext, builder, user);
        UserInfoHelper.appendCrown(mContext, builder, user);
        holder.name.setText(builder);
        holder.info.setText(UserInfoHelper.getCityAndAge(mContext, user));

        if (user.isOnline) {
            holder.onlineIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.onlineIndicator.setVisibility(View.GONE);
        }

        // Holders are recycled across users, so both branches set the visibility of both views.
        // For non-friends, the listener is re-pointed at the current user and callback on every
        // bind.
        if (user.isFriend) {
            holder.addFriendBtn.setVisibility(View.GONE);
            holder.friendAddedFlag.setVisibility(View.VISIBLE);
        } else {
            holder.addFriendBtn.setVisibility(View.VISIBLE);
            holder.friendAddedFlag.setVisibility(View.GONE);
            holder.friendListener.mUser = user;
            holder.friendListener.mAddFriendListener = mAddFriendListener;
            setTouchDelegate(holder.addFriendBtn, view);
        }
        // A focusable button inside a list row stops the row itself from receiving item clicks, so
        // the button is kept unfocusable.
        holder.addFriendBtn.setFocusable(false);

        UserInfoHelper.displayAvatar(holder.avatar, user, false);

    }

    private void setTouchDelegate(final View child, final View parent) {
        // Posted so it runs after layout, when the button's hit rect and the row's measured size
        // are known.
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect rect = new Rect();
                child.getHitRect(rect);
                // The touch area covers the row's full height and runs from 5 pixels left of the
                // button to the row's right edge. For example, a button at 600..680 in a 720-wide
                // row answers touches from 595 to 720.
                rect.top = 0;
                rect.bottom = parent.getMeasuredHeight();
                rect.left -= 5;
                rect.right = parent.getMeasuredWidth();
                TouchDelegate delegate = new TouchDelegate(rect, child);
                parent.setTouchDelegate(delegate);
            }
        });
    }

    private View newTitleView() {
        View view = View.inflate(mContext, R.layout.item_search_title, null);
        TitleViewHolder holder = new TitleViewHolder(view);
        view.setTag(holder);
        return view;
    }

    private void bindTitleView(View view) {
        TitleViewHolder holder = (TitleViewHolder) view.getTag();
        holder.title.setText(getTitleText());
    }

    private String getTitleText() {
        String titleText = null;
        // Captions are loaded once and cached. The search caption is a format string filled with
        // the total count. A mode other than the two constants yields null.
        if (mMode == MODE_SUGGESTIONS) {
            if (mSuggestionsTitle == null) {
                mSuggestionsTitle = mContext.getString(R.string.maybe_you_know);
            }
            titleText = mSuggestionsTitle;
        } else if (mMode == MODE_SEARCH) {
            if (mSearchTitle == null) {
                mSearchTitle = mContext.getString(R.string.founded_peoples);
            }
            titleText = String.format(mSearchTitle, mTotalResultCount);
        }
        return titleText;
    }

    // in case of mode unchanged
    public void setData(List<User> data, int totalCount) {
        mUsers = data;
        mTotalResultCount = totalCount;
        notifyDataSetChanged();
    }

    public void setData(List<User> data, int totalCount, int mode) {
        // The mode is stored before delegating, so the refresh in the other overload rebinds the
        // title with the new caption.
        mMode = mode;
        setData(data, totalCount);
    }

    public List<User> getData() {
        return mUsers;
    }

    public int getMode() {
        return mMode;
    }

    public void setAddFriendListener(AddFriendListener listener) {
        mAddFriendListener = listener;
    }

    private static class ViewHolder {

        public ImageView avatar;
        public TextView name;
        public TextView info;
        public ImageView onlineIndicator;
        public ImageButton addFriendBtn;
        public View friendAddedFlag;
        public OnAddFriendClickListener friendListener;

        public ViewHolder(View view) {
            avatar = (ImageView) view.findViewById(R.id.avatar);
            name = (TextView) view.findViewById(R.id.name);
            info = (TextView) view.findViewById(R.id.info);
            onlineIndicator = (ImageView) view.findViewById(R.id.online_indicator);
            addFriendBtn = (ImageButton) view.findViewById(R.id.add_friend_btn);
            friendAddedFlag = view.findViewById(R.id.friend_added);

            friendListener = new OnAddFriendClickListener();
            addFriendBtn.setOnClickListener(friendListener);
        }

    }

    private static class TitleViewHolder {
        public TextView title;

        public TitleViewHolder(View view) {
            title = (TextView) view.findViewById(R.id.title);
        }
    }

    private static class OnAddFriendClickListener implements View.OnClickListener {

        private User mUser;
        private AddFriendListener mAddFriendListener;

        public OnAddFriendClickListener() {
        }

        @Override
        public void onClick(View v) {
            // Nothing happens until bindUserView has supplied both a user and a callback. After
            // reporting, only the button is hidden; the user's isFriend flag is not touched here.
            if (mAddFriendListener != null && mUser != null) {
                mAddFriendListener.onAddFriend(mUser);
                v.setVisibility(View.GONE);
            }
        }
    }

}
