/*
 * Lists users as an avatar, a name and an info line whose text depends on the block type given at
 * construction. For TOP_CONTENT the line is a count with a people label; for other blocks it is a
 * plural common-friends count or a no-common-friends text. The list can be replaced with setUsers,
 * and rows are recycled through a ViewHolder stored in the view tag.
 */
package ru.pelraro.my.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.model.block.BlockConfig;
import ru.pelraro.my.remote.volley.AvatarImageView;
import ru.pelraro.my.util.PluralsHelper;
import ru.pelraro.my.util.StringUtils;

/**
 * Full list of an info block's users (the page opened by the block's show-all button). Each row
 * shows an avatar, a name and an info line: members for top communities, common friends for the
 * other blocks.
 */
public class InfoBlockListAdapter extends BaseAdapter {

    private final Context mContext;
    private final BlockConfig.Type mType;
    /**
     * May be null. getCount then reports no rows, so the list asks for no items.
     */
    private List<User> mUsers;

    public InfoBlockListAdapter(Context context, List<User> users, BlockConfig.Type type) {
        mContext = context;
        mUsers = users;
        mType = type;
    }

    /**
     * The list is kept by reference; the caller calls notifyDataSetChanged afterwards.
     */
    public void setUsers(List<User> users) {
        mUsers = users;
    }

    @Override
    public int getCount() {
        // A null list counts as empty rather than failing.
        return mUsers != null ? mUsers.size() : 0;
    }

    @Override
    public User getItem(int position) {
        return mUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_infoblock_list, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        User user = getItem(position);
        holder.avatar.setAvatar(user, User.AVATAR_MIDDLE);
        holder.name.setText(user.fullName);
        holder.info.setText(getItemInfo(user));
        return convertView;
    }

    private String getItemInfo(User user) {
        if (mType == BlockConfig.Type.TOP_CONTENT) {
            // For TOP_CONTENT the row shows friendsCount passed through roundNumeralMethod2, then
            // a space and the people_condensed string.
            return StringUtils.roundNumeralMethod2(user.friendsCount) + " " + mContext.getString(R.string.people_condensed);
        }
        // A count of zero or less falls through to the no_common_friends text. Otherwise the count
        // both picks the plural form and fills its placeholder; for example, 3 selects the form
        // for 3 and prints 3.
        if (user.commonFriendsCount > 0) {
            return PluralsHelper.getInstance().getPluralResources().getQuantityString(R.plurals.infoblock_common_friends,
                    user.commonFriendsCount, user.commonFriendsCount);
        }
        return mContext.getString(R.string.no_common_friends);
    }

    private static class ViewHolder {
        final AvatarImageView avatar;
        final TextView name;
        final TextView info;

        ViewHolder(View view) {
            avatar = (AvatarImageView) view.findViewById(R.id.avatar);
            name = (TextView) view.findViewById(R.id.name);
            info = (TextView) view.findViewById(R.id.info);
        }
    }
}
