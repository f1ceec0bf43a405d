/*
 * Shows a horizontal list of communities in a feed info block, each with a subscribe button.
 * Button clicks are appended to mQueue, and only the community at the head of the queue has a
 * request in flight. Each response or error writes the new state onto that community, removes it
 * from the queue, redraws the rows and starts the request for the next queued community.
 * Communities still in the queue are drawn with a spinner instead of the button.
 */
package ru.pelraro.my.adapter.feed.creator.infoblock;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.LinkedList;

import org.json.JSONException;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.ProfileActivity;
import ru.pelraro.my.adapter.feed.FeedOptions;
import ru.pelraro.my.remote.model.Community;
import ru.pelraro.my.remote.model.block.ListInfoBlock;
import ru.pelraro.my.remote.volley.ApiRequest;
import ru.pelraro.my.remote.volley.VolleySingleton;
import ru.pelraro.my.util.StringUtils;

public class CommunitiesIBCreator extends UserListIBCreator<Community> {
    /**
     * Pending subscribe clicks in order; the head is the community whose request is running, and
     * being in the queue decides whether a row shows a spinner.
     */
    final LinkedList<Community> mQueue = new LinkedList<Community>();

    public CommunitiesIBCreator(Context context, FeedOptions options) {
        super(context, options);
    }

    @Override
    protected String getItemInfo(Community item) {
        // Formats friendsCount with StringUtils.roundNumeralMethod2 and appends the condensed
        // people label after a space.
        return StringUtils.roundNumeralMethod2(item.friendsCount) + " " + mContext.getString(R.string.people_condensed);
    }

    @Override
    protected void bindChildActionControls(Community item, Button button, ProgressBar progress) {
        // Queued items keep the button's layout space (INVISIBLE, not GONE) while the spinner is
        // shown in its place.
        if (mQueue.contains(item)) {
            button.setVisibility(View.INVISIBLE);
            progress.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.VISIBLE);
            progress.setVisibility(View.INVISIBLE);

            // Only the None state leaves the button clickable; Subscribed and Waiting show a
            // disabled button with their own label.
            switch (item.subscriptionState) {
                case None:
                    button.setEnabled(true);
                    button.setText(R.string.subscribe_community);
                    break;
                case Subscribed:
                    button.setEnabled(false);
                    button.setText(R.string.community_subscribed);
                    break;
                case Waiting:
                    button.setEnabled(false);
                    button.setText(R.string.community_subscription_waiting);
                    break;
            }
        }
    }

    @Override
    protected void onChildClickListener(Community item) {
        super.onChildClickListener(item);

        Intent i = new Intent(mContext, ProfileActivity.class);
        i.putExtra("user_id", item.uid);
        i.putExtra("is_community", true);
        mContext.startActivity(i);
    }

    @Override
    protected void onChildButtonClickListener(Community item) {
        super.onChildButtonClickListener(item);

        // Requests run one at a time; the next queued one is started from onFinished
        mQueue.add(item);
        // A size of one means the queue was empty before this click, so nothing else is running
        // and the request starts now; otherwise onFinished reaches this item later.
        if (mQueue.size() == 1) {
            VolleySingleton.getRequestQueue().add(new SubscribeRequest(item.uid));
        }

        // Redraws the rows so the clicked community switches to the spinner.
        updateChildViews();
    }

    @Override
    protected String getTitle(ListInfoBlock<Community> model) {
        return mContext.getString(R.string.feedblock_topcontent);
    }

    private class SubscribeRequest extends ApiRequest<Community.SubscriptionState> {

        public SubscribeRequest(String gid) {
            super(Request.Method.GET, "groups.subscribe", buildParams("uid2", gid));
        }

        @Override
        protected Community.SubscriptionState parseJson(String json) throws JSONException {
            return Community.SubscriptionState.parse(json);
        }

        @Override
        protected void deliverResponse(Community.SubscriptionState response, boolean fromCache) {
            onFinished(response);
        }

        @Override
        public void deliverError(VolleyError error) {
            super.deliverError(error);

            // A failed request resets the community to None, which re-enables the subscribe
            // button.
            onFinished(Community.SubscriptionState.None);
        }

        private void onFinished(Community.SubscriptionState state) {
            // Removes the head, which is the community this request was sent for, because requests
            // are only started for the queue's head.
            mQueue.poll().subscriptionState = state;
            updateChildViews();
            Community item = mQueue.peek();
            if (item != null) {
                VolleySingleton.getRequestQueue().add(new SubscribeRequest(item.uid));
            }
        }
    }
}
