/*
 * Lists communities found by a search and lets the user subscribe to each one from its row. A
 * subscribe tap goes to OnSubscribeListener. If the listener returns true, the community joins a
 * pending set and its row shows a progress view instead of the button. When the outcome is known,
 * setCommunitySubscribed stores the new subscription state, drops the community from the pending
 * set and redraws, so the row then shows the button, a waiting label or a subscribed label.
 */
package ru.pelraro.my.adapter;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.model.Community;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.volley.AvatarImageView;
import ru.pelraro.my.util.StringUtils;

/**
 * Адаптер для сообществ, найденных по поисковой строке
 */
public class CommunitySearchAdapter extends ArrayAdapter<Community> {

    /**
     * Communities whose subscribe request is in progress; membership decides whether a row shows
     * progress, and lookups use Community's equals and hashCode.
     */
    private HashSet<Community> mSubscribingCommunities = new HashSet<>();
    private OnSubscribeListener mOnSubscribeListener;

    public CommunitySearchAdapter(Context context, List<Community> objects) {
        super(context, 0, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = createView();
        bindUnsubscribedCommunity(convertView, position);
        return convertView;
    }

    private View createView() {
        View result = View.inflate(getContext(), R.layout.item_infoblock_group_all, null);
        result.setBackgroundResource(R.color.background_bright);
        ViewHolder holder = new ViewHolder(result);

        // Added once per inflated row; the community comes from the button tag that each bind
        // resets, so a recycled row subscribes to the community it now shows.
        holder.subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSubscribeClick((Community) v.getTag());
            }
        });

        result.setTag(holder);

        // Only on API level 15 and below does the button get bg_button; newer levels keep the
        // background from the layout.
        if (Build.VERSION.SDK_INT <= 15) {
            holder.subscribeButton.setBackgroundResource(R.drawable.bg_button);
        }

        return result;
    }

    private void bindUnsubscribedCommunity(View convertView, int position) {
        Community community = getItem(position);
        ViewHolder holder = (ViewHolder) convertView.getTag();

        holder.title.setText(community.fullName);

        holder.subscribers.setText(StringUtils.roundNumeralMethod2(community.friendsCount)
                + " " + getContext().getString(R.string.people_condensed));

        holder.info.setText(community.shortDescription);

        holder.avatar.setAvatar(community, User.AVATAR_MIDDLE);

        // The pending check comes first, so a community awaiting a reply shows progress whatever
        // its subscriptionState.
        if (mSubscribingCommunities.contains(community)) {
            holder.progress.setVisibility(View.VISIBLE);
            holder.subscribeButton.setVisibility(View.INVISIBLE);
            holder.subscribed.setVisibility(View.INVISIBLE);
        } else {
            holder.progress.setVisibility(View.INVISIBLE);
            switch (community.subscriptionState) {
                case None:
                    holder.subscribeButton.setVisibility(View.VISIBLE);
                    holder.subscribed.setVisibility(View.INVISIBLE);
                    break;
                case Waiting:
                    holder.subscribeButton.setVisibility(View.INVISIBLE);
                    holder.subscribed.setVisibility(View.VISIBLE);
                    holder.subscribed.setText(R.string.community_subscription_waiting);
                    break;
                case Subscribed:
                    holder.subscribeButton.setVisibility(View.INVISIBLE);
                    holder.subscribed.setVisibility(View.VISIBLE);
                    holder.subscribed.setText(R.string.community_subscribed);
                    break;
                default:
            }
        }

        holder.subscribeButton.setTag(community);
    }

    /**
     * With no listener set, or when it returns false, the row stays as it is and nothing is marked
     * pending.
     */
    private void doSubscribeClick(Community community) {
        if (mOnSubscribeListener != null) {
            if (mOnSubscribeListener.onSubscribeClick(community)) {
                mSubscribingCommunities.add(community);
                notifyDataSetChanged();
            }
        }
    }

    public OnSubscribeListener getOnSubscribeListener() {
        return mOnSubscribeListener;
    }

    public void setOnSubscribeListener(OnSubscribeListener listener) {
        mOnSubscribeListener = listener;
    }

    /**
     * Searches by uid, updates only the first match and stops; if no row matches, nothing changes
     * and no redraw happens.
     */
    public void setCommunitySubscribed(String uid, Community.SubscriptionState state) {
        for (int i = 0; i < getCount(); i++) {
            Community community = getItem(i);
            if (community.uid.equals(uid)) {
                community.subscriptionState = state;
                mSubscribingCommunities.remove(community);
                notifyDataSetChanged();
                break;
            }
        }
    }

    private static class ViewHolder {
        AvatarImageView avatar;
        TextView title;
        TextView subscribers;
        TextView info;
        Button subscribeButton;
        View progress;
        TextView subscribed;

        ViewHolder(View v) {
            avatar = (AvatarImageView) v.findViewById(R.id.avatar);
            title = (TextView) v.findViewById(R.id.name);
            subscribers = (TextView) v.findViewById(R.id.subscribers);
            info = (TextView) v.findViewById(R.id.info);
            subscribeButton = (Button) v.findViewById(R.id.subscribe);

            progress = v.findViewById(R.id.progress);
            subscribed = (TextView) v.findViewById(R.id.subscribe_result);
        }
    }

    /**
     * Return true when a request was started, so the adapter shows progress for that community
     * until setCommunitySubscribed is called.
     */
    public interface OnSubscribeListener {
        boolean onSubscribeClick(Community community);
    }
}
