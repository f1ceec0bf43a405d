/*
 * Shows a list of communities, each row with name, category, subscriber count, avatar and a
 * subscribe control driven by a SubscribeListener. bindViewHolder asks the listener whether a
 * community's request is running: if there is no listener the control is hidden, if a request is
 * running a progress bar replaces the button, and otherwise the button text follows the
 * community's subscriptionState. DefaultSubscribeListener queues clicked communities and sends one
 * "groups.subscribe" request at a time through the Volley queue. On each reply or error it stores
 * the new state and redraws the adapter. Each Holder records the position it was last bound to, so
 * its click handler can find the community that was tapped.
 */
package ru.pelraro.my.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.model.Community;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.volley.ApiRequest;
import ru.pelraro.my.remote.volley.AvatarImageView;
import ru.pelraro.my.remote.volley.VolleySingleton;
import ru.pelraro.my.util.StringUtils;

public class CommunityAdapter extends BaseListAdapter<CommunityAdapter.Holder> {
    /**
     * May be null; getCount then reports an empty list.
     */
    private List<Community> mList;
    /**
     * When null, every row hides both the subscribe button and the progress bar.
     */
    private SubscribeListener mSubscribeListener;

    public CommunityAdapter(List<Community> communities) {
        this(communities, null);
    }

    public CommunityAdapter(List<Community> communities, SubscribeListener subscribeListener) {
        this.mList = communities;
        this.mSubscribeListener = subscribeListener;
    }

    /**
     * Only swaps the list; the view refreshes when the caller calls notifyDataSetChanged.
     */
    public void setGroups(List<Community> groups) {
        this.mList = groups;
    }

    /**
     * Takes effect on rows as they are next bound, since nothing is redrawn here.
     */
    public void setSubscribeListener(SubscribeListener subscribeListener) {
        this.mSubscribeListener = subscribeListener;
    }

    @Override
    public Holder createViewHolder(Context context, int position, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        Holder holder = new Holder(inflater.inflate(R.layout.item_community, parent, false));
        // In a list row a focusable button keeps the row itself from receiving item clicks.
        holder.subscribeButton.setFocusable(false);
        // The click handler is attached once, even before a listener is set: the button is shown
        // only while one is, and the handler reads it at click time.
        holder.subscribeButton.setOnClickListener(new SubscribeClickListener(holder));
        return holder;
    }

    @Override
    public void bindViewHolder(Context context, Holder holder, int position) {
        // The holder is reused for different rows, so the click handler must read the position
        // from its latest bind.
        holder.position = position;

        Community community = getItem(position);

        holder.nameTextView.setText(community.fullName);
        holder.infoTextView.setText(community.categoryName);
        // The count is joined to the localized short word for people, separated by a space.
        String subscribers = StringUtils.roundNumeralMethod2(community.friendsCount) + " "
                + context.getString(R.string.people_condensed);
        holder.subscribersTextView.setText(subscribers);
        holder.avatarImageView.setAvatar(community, User.AVATAR_MIDDLE);

        if (mSubscribeListener == null) {
            holder.subscribeButton.setVisibility(View.GONE);
            holder.subscribeProgressBar.setVisibility(View.GONE);
        } else if (mSubscribeListener.isSubscriptionInProgress(community)) {
            holder.subscribeButton.setVisibility(View.GONE);
            holder.subscribeProgressBar.setVisibility(View.VISIBLE);
        } else {
            holder.subscribeButton.setVisibility(View.VISIBLE);
            holder.subscribeProgressBar.setVisibility(View.GONE);
            // Only None leaves the button enabled; Waiting and Subscribed disable it, so a
            // community is not requested again from this row.
            switch (community.subscriptionState) {
                case None:
                    holder.subscribeButton.setText(R.string.subscribe_community);
                    holder.subscribeButton.setEnabled(true);
                    break;
                case Waiting:
                    holder.subscribeButton.setText(R.string.community_subscription_waiting);
                    holder.subscribeButton.setEnabled(false);
                    break;
                case Subscribed:
                    holder.subscribeButton.setText(R.string.community_subscribed);
                    holder.subscribeButton.setEnabled(false);
                    break;
            }
        }
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Community getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it changes whenever the list changes.
        return position;
    }

    /**
     * Holds the holder rather than a fixed position, so a recycled row resolves to whatever
     * community it currently shows.
     */
    private class SubscribeClickListener implements View.OnClickListener {
        private final Holder mHolder;

        public SubscribeClickListener(Holder holder) {
            mHolder = holder;
        }

        @Override
        public void onClick(View v) {
            mSubscribeListener.onSubscribeClick(getItem(mHolder.position));
        }
    }

    /**
     * isSubscriptionInProgress is polled on every bind to decide between the button and the
     * progress bar.
     */
    public interface SubscribeListener {
        void onSubscribeClick(Community community);
        boolean isSubscriptionInProgress(Community community);
    }

    public static class DefaultSubscribeListener implements SubscribeListener {
        private final CommunityAdapter mAdapter;
        /**
         * The head is the community whose request is in flight, and the rest wait behind it in
         * click order; contains relies on Community equality.
         */
        private final LinkedList<Community> mQueue;

        public DefaultSubscribeListener(CommunityAdapter adapter) {
            mAdapter = adapter;
            mQueue = new LinkedList<Community>();
        }

        @Override
        public void onSubscribeClick(Community community) {
            mQueue.add(community);
            // Requests are sent one at a time; the next one starts when the current finishes
            if (mQueue.size() == 1) {
                // Size 1 means the queue was empty, so nothing is running; otherwise onFinished of
                // the running request starts this one later.
                VolleySingleton.getRequestQueue().add(new SubscribeRequest(community.uid));
            }
            // Redraws so the clicked row shows the progress bar at once.
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public boolean isSubscriptionInProgress(Community community) {
            return mQueue.contains(community);
        }

        /**
         * Empty hook for subclasses, called after the state is stored and the next request is
         * queued.
         */
        public void onSubscribeFinished(Community community,
                Community.SubscriptionState newState)
        {}

        private class SubscribeRequest extends ApiRequest<Community.SubscriptionState> {
            public SubscribeRequest(String uid) {
                // Sends the community uid under the parameter name uid2 as a GET request.
                super(Method.GET, "groups.subscribe", buildParams("uid2", uid));
            }

            @Override
            protected Community.SubscriptionState parseJson(String json) throws JSONException {
                return Community.SubscriptionState.parse(json);
            }

            @Override
            protected void deliverResponse(Community.SubscriptionState state, boolean fromCache) {
                onFinished(state);
            }

            @Override
            public void deliverError(VolleyError error) {
                super.deliverError(error);
                // A failed request resets the state to None, so the row shows an enabled subscribe
                // button again.
                onFinished(Community.SubscriptionState.None);
            }

            private void onFinished(Community.SubscriptionState newState) {
                // Takes the head rather than looking up the uid, which holds because only the
                // head's request is ever in flight.
                Community updated = mQueue.poll();
                updated.subscriptionState = newState;
                // Called after poll, so the finished community no longer counts as in progress and
                // its button returns.
                mAdapter.notifyDataSetChanged();
                Community next = mQueue.peek();
                if (next != null) {
                    VolleySingleton.getRequestQueue().add(new SubscribeRequest(next.uid));
                }
                onSubscribeFinished(updated, newState);
            }
        }
    }

    protected static class Holder extends ViewHolder {
        public final AvatarImageView avatarImageView;
        public final TextView nameTextView;
        public final TextView infoTextView;
        public final TextView subscribersTextView;
        public final Button subscribeButton;
        public final ProgressBar subscribeProgressBar;

        /**
         * Written on each bind and read by SubscribeClickListener when the button is tapped.
         */
        public int position;

        public Holder(View itemView) {
            super(itemView);

            avatarImageView = (AvatarImageView) findViewById(R.id.avatar);
            nameTextView = (TextView) findViewById(R.id.name);
            infoTextView = (TextView) findViewById(R.id.info);
            subscribersTextView = (TextView) findViewById(R.id.subscribers);
            subscribeButton = (Button) findViewById(R.id.subscribe_button);
            subscribeProgressBar = (ProgressBar) findViewById(R.id.subcribe_progress);
        }
    }
}
