/*
 * Shows a horizontal list of suggested people in a feed info block, each with an add-friend
 * button. Clicks are queued in mQueue and served one request at a time: the head's friends.add
 * request reports the friendship state reached, which onFinished writes onto the person before
 * removing it, redrawing the rows and sending the next queued request. Errors show either a
 * not-verified broadcast or a toast, and reset the person to None.
 */
package ru.pelraro.my.adapter.feed.creator.infoblock;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import ru.pelraro.my.remote.volley.ServerError;
import com.android.volley.MyWorldResponseError;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.LinkedList;

import org.json.JSONException;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.ProfileActivity;
import ru.pelraro.my.adapter.feed.FeedOptions;
import ru.pelraro.my.remote.impl.MyWorldResponseParserImpl;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.FriendsAddResult;
import ru.pelraro.my.remote.model.Person;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.model.block.ListInfoBlock;
import ru.pelraro.my.remote.volley.ApiRequest;
import ru.pelraro.my.remote.volley.VolleySingleton;
import ru.pelraro.my.util.PluralsHelper;

public class SuggestsIBCreator extends UserListIBCreator<Person> {
    /**
     * Pending add-friend clicks in order; the head has the active request, and any person still
     * queued is drawn with a spinner.
     */
    private final LinkedList<Person> mQueue = new LinkedList<Person>();

    public SuggestsIBCreator(Context context, FeedOptions options) {
        super(context, options);
    }

    @Override
    protected String getItemInfo(Person item) {
        // For example, 3 common friends picks the plural string for 3 and substitutes 3; zero or
        // less falls back to the no-common-friends text.
        if (item.commonFriendsCount > 0) {
            return PluralsHelper.getInstance().getPluralResources().getQuantityString(R.plurals.infoblock_common_friends, item.commonFriendsCount, item.commonFriendsCount);
        }

        return mContext.getString(R.string.no_common_friends);
    }

    @Override
    protected void bindChildActionControls(Person item, Button button, ProgressBar progress) {
        if (mQueue.contains(item)) {
            button.setVisibility(View.INVISIBLE);
            progress.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.VISIBLE);
            progress.setVisibility(View.INVISIBLE);

            // None and InvitationReceived both leave an enabled add button; Friend, Accepted and
            // InvitationSent all show the disabled invitation-sent label.
            switch (item.friendshipState) {
                case None:
                    button.setEnabled(true);
                    button.setText(R.string.friendship_btn_not_friend);
                    break;
                case Friend:
                case Accepted:
                    button.setEnabled(false);
                    button.setText(R.string.friendship_btn_invitation_sent);
                    break;
                case InvitationReceived:
                    button.setEnabled(true);
                    button.setText(R.string.friendship_btn_not_friend);
                    break;
                case InvitationSent:
                    button.setEnabled(false);
                    button.setText(R.string.friendship_btn_invitation_sent);
                    break;
            }
        }
    }

    @Override
    protected void onChildClickListener(Person item) {
        super.onChildClickListener(item);

        Intent i = new Intent(mContext, ProfileActivity.class);
        i.putExtra("user_id", item.uid);
        i.putExtra("is_community", false);
        mContext.startActivity(i);
    }

    @Override
    protected void onChildButtonClickListener(Person item) {
        super.onChildButtonClickListener(item);

        // Requests run one at a time; the next queued one is started from onFinished
        mQueue.add(item);
        // A size of one means no request was running before this click.
        if (mQueue.size() == 1) {
            VolleySingleton.getRequestQueue().add(new FriendshipRequest(item.uid));
        }

        // Redraws the rows so the clicked person shows the spinner.
        updateChildViews();
    }

    @Override
    protected String getTitle(ListInfoBlock<Person> model) {
        return mContext.getString(R.string.feedblock_suggest);
    }

    private class FriendshipRequest extends ApiRequest<FriendsAddResult> {

        public FriendshipRequest(String uid) {
            // Sends the single person id as the uids parameter.
            super(Request.Method.GET, "friends.add", buildParams("uids", uid));
        }

        @Override
        protected FriendsAddResult parseJson(String json) throws JSONException {
            return MyWorldResponseParserImpl.parseFriendsAdd(json);
        }

        @Override
        protected void deliverResponse(FriendsAddResult response, boolean fromCache) {
            // The parsed result supplies the state to store on the person.
            onFinished(response.getAchievedFriendshipState());
        }

        @Override
        public void deliverError(VolleyError error) {
            super.deliverError(error);

            // Stays false unless the API error code is recognised, which decides between the
            // broadcast and a generic toast.
            boolean handledError = false;

            if (error instanceof ServerError) {
                ServerError serverError = (ServerError) error;
                // Only server errors that carry an API error are inspected; other failures go
                // straight to the toast.
                if (serverError.getApiError() != null) {
                    // 107: the user's account is not verified
                    if (serverError.getApiError().errorCode == MyWorldResponseError.NOT_VERIFIED) {
                        MyWorldServerManager.sendNotVerifiedBroadcast();
                        handledError = true;
                    }
                }
            }

            if (!handledError) {
                Toast.makeText(mContext, R.string.unknown_server_error, Toast.LENGTH_SHORT).show();
            }

            // Whatever the error, the person returns to None so the add button is enabled again.
            onFinished(User.FriendshipState.None);
        }

        private void onFinished(User.FriendshipState state) {
            // The head is the person this request was started for, since requests are only sent
            // for the queue's head.
            mQueue.poll().friendshipState = state;
            updateChildViews();
            // Starts the next queued person's request, keeping one request in flight until the
            // queue is empty.
            User item = mQueue.peek();
            if (item != null) {
                VolleySingleton.getRequestQueue().add(new FriendshipRequest(item.uid));
            }
        }
    }
}
