/*
 * Toggles a community's subscription through the server manager and turns the reply into a new
 * subscription state, a sync log entry, a toast and a listener callback. changeSubscribe chooses
 * unsubscribe or subscribe from the current state and passes this object as the request listener.
 * onRequestSuccess and onRequestFailure then update the community and notify the
 * SubscribesListener, with success false only on the failure path. Because Community is passed
 * where User is expected, the listener receives the community as a User.
 */
package ru.pelraro.my.util;

import android.widget.Toast;

import java.util.TreeMap;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.R;
import ru.pelraro.my.remote.ServerManager;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.Community;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.util.data.Sync;

public class SubscribesTool implements AsyncRequestListener {

	private Community mCommunity;
	private SubscribesListener mSubscribesListener;

	public SubscribesTool(Community community, SubscribesListener subscribesListener) {
		mCommunity = community;
		mSubscribesListener = subscribesListener;
	}

	public void changeSubscribe() {
		ServerManager manager = MyWorldServerManager.getInstance();
		// Only Subscribed leads to an unsubscribe request. Waiting and None both send a subscribe
		// request.
		if (mCommunity.subscriptionState == Community.SubscriptionState.Subscribed) {
			manager.groupsUnsubscribe(this, mCommunity.uid);
		} else {
			manager.groupsSubscribe(this, mCommunity.uid);
		}
	}

	@Override
	public void onRequestFailure(RequestType type, Exception exception, TreeMap<String, String> mapParams) {
		switch (type) {
		case GROUPS_SUBSCRIBE:
			// Other request types show no toast here, but they are still reported to the listener
			// as a failure.
			Toast.makeText(MyWorldApp.getInstance(), R.string.subsribe_failed, Toast.LENGTH_SHORT).show();
			break;
		case GROUPS_UNSUBSCRIBE:
			Toast.makeText(MyWorldApp.getInstance(), R.string.unsubsribe_failed, Toast.LENGTH_SHORT).show();
			break;
		}
		mSubscribesListener.onSubscribeChanged(mCommunity, false);
	}

	@Override
	public void onRequestSuccess(RequestType type, Object result, TreeMap<String, String> mapParams) {
		int messageId = 0;
		if (RequestType.GROUPS_SUBSCRIBE == type) {
			// The subscribe result is cast to a SubscriptionState and written to the community
			// before the switch. So even a None reply replaces the previous state.
			Community.SubscriptionState state = (Community.SubscriptionState) result;
			mCommunity.subscriptionState = state;
			switch (state) {
			case Subscribed:
				messageId = R.string.subscribe_success;
				Sync.logSubscription(mCommunity.uid, Community.SubscriptionState.Subscribed);
				// Groups is marked as updated only on a full subscription, not on Waiting. This
				// makes Groups.needUpdate true for timestamps taken before a join or a leave.
				UpdateableContent.Groups.logUpdate();
				break;
			case Waiting:
				messageId = R.string.community_subscription_waiting;
				Sync.logSubscription(mCommunity.uid, Community.SubscriptionState.Waiting);
				break;
			case None:
				messageId = R.string.subsribe_failed;
				break;
			}
		}
		if (RequestType.GROUPS_UNSUBSCRIBE == type) {
			// A null or false result counts as a failed unsubscribe and leaves the community state
			// unchanged.
			Boolean unsubscribed = (Boolean) result;
			if (unsubscribed != null && unsubscribed) {
				messageId = R.string.unsubscribe_success;
				mCommunity.subscriptionState = Community.SubscriptionState.None;
				Sync.logSubscription(mCommunity.uid, Community.SubscriptionState.None);
				UpdateableContent.Groups.logUpdate();
			} else {
				messageId = R.string.unsubsribe_failed;
			}
		}

		// messageId stays 0 for any other request type, so no toast is shown. The listener is told
		// success in every case, even when the server answered None or false.
		if (messageId > 0) {
			Toast.makeText(MyWorldApp.getInstance(), messageId, Toast.LENGTH_SHORT).show();
		}
		mSubscribesListener.onSubscribeChanged(mCommunity, true);
	}

	@Override
	public void onDataObtainedFromCache(RequestType type, Object result, TreeMap<String, String> mapParams) {
		// do nothing
	}

	public interface SubscribesListener {
		public void onSubscribeChanged(User user, boolean success);
	}
}
