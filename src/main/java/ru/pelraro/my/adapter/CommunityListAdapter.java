/*
 * Turns a list of communities into rows with avatar, full name, subscriber count and category.
 * getView inflates item_community only when no row is recycled and stores a ViewHolder in its tag.
 * bindView then refills that holder for the requested position.
 */
package ru.pelraro.my.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.model.Community;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.volley.AvatarImageView;
import ru.pelraro.my.util.StringUtils;

/**
 * Список сообществ
 */
public class CommunityListAdapter extends ArrayAdapter<Community> {

    public CommunityListAdapter(Context context, List<Community> objects) {
        // Resource id 0 is passed because getView inflates its own layout and never uses
        // ArrayAdapter's default view.
        super(context, 0, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = createView();
        bindView(convertView, position);
        return convertView;
    }

    private View createView() {
        View result = View.inflate(getContext(), R.layout.item_community, null);
        CommunityListAdapter.ViewHolder holder = new CommunityListAdapter.ViewHolder(result);
        result.setTag(holder);
        return result;
    }

    private void bindView(View convertView, int position) {
        Community community = getItem(position);
        // The cast relies on createView having stored a ViewHolder as the tag of every row this
        // adapter inflates.
        CommunityListAdapter.ViewHolder holder = (CommunityListAdapter.ViewHolder) convertView.getTag();

        holder.title.setText(community.fullName);

        // Subscriber text is the rounded friendsCount followed by a space and the people_condensed
        // string.
        holder.subscribers.setText(StringUtils.roundNumeralMethod2(community.friendsCount)
                + " " + getContext().getString(R.string.people_condensed));

        holder.info.setText(community.categoryName);

        holder.avatar.setAvatar(community, User.AVATAR_MIDDLE);
    }

    private static class ViewHolder {
        AvatarImageView avatar;
        TextView title;
        TextView subscribers;
        TextView info;

        ViewHolder(View v) {
            avatar = (AvatarImageView) v.findViewById(R.id.avatar);
            title = (TextView) v.findViewById(R.id.title);
            subscribers = (TextView) v.findViewById(R.id.subscribers);
            info = (TextView) v.findViewById(R.id.info);
        }
    }
}
