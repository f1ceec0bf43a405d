/*
 * Shows the user's notifications, loaded with a Volley GET to the "notify.get" API method through
 * the inner NotificationRefreshRequest, which is cached under mCacheKey. Each delivered response
 * rebuilds the adapter. A response taken from the cache is shown and then followed by
 * refresh(true), while a network response ends the refresh. Errors arrive in onErrorResponse. When
 * the host activity is an ICountersManager, the fragment observes counter changes between onResume
 * and onPause and shows a button that offers a reload when the mobile counter grows. Appending
 * never loads anything: onAppend just turns appending off. Creating the fragment without saved
 * state cancels the pending system notifications of the listed push types.
 */
package ru.pelraro.my.fragment;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.NotificationAdapter;
import ru.pelraro.my.fcm.FcmMessagingService;
import ru.pelraro.my.notification.Notification;
import ru.pelraro.my.remote.counters.ICountersManager;
import ru.pelraro.my.remote.counters.ICountersObserver;
import ru.pelraro.my.remote.impl.MyWorldResponseParserImpl;
import ru.pelraro.my.remote.model.CountersInfo;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.remote.volley.ApiRequest;
import ru.pelraro.my.remote.volley.VolleySingleton;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.ErrorHandler;
import ru.pelraro.my.util.UpdateableContent;

public class NotificationFragment extends RefreshableListFragment implements
        AsyncRequestListener, ICountersObserver, Response.ErrorListener {

    private static final String STATE_NOTIFS = "state_notifs";

    private NotificationAdapter mAdapter;
    /**
     * Shared with NotificationAdapter and replaced by each delivered response.
     */
    private List<Notification> mNotifications = new ArrayList<Notification>();

    /**
     * Set by onActivityResult and consumed in onResume, which reloads once and resets it.
     */
    private boolean dataChanged;
    private ICountersManager mCountersManager;
    /**
     * Its tag holds the running count of new notifications. The tag is cleared whenever the list
     * loads or a request fails.
     */
    private Button newNotificationsBtn;

    /**
     * Computed once from a request built with the same fixed parameters, so it matches the cache
     * key of every later refresh request.
     */
    private String mCacheKey;

    private ErrorHandler mErrorHandler;

    private static final String TAG = "NotificationFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_notifications, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mCountersManager != null) {
            // The observer is registered only while resumed, paired with unregisterObserver in
            // onPause.
            mCountersManager.registerObserver(this);
        }

        // The flag is cleared before refreshing, so one OK result causes exactly one reload.
        if (dataChanged) {
            dataChanged = false;
            refresh();
        }
    }

    @Override
    public void onPause() {
        if (mCountersManager != null) {
            mCountersManager.unregisterObserver(this);
        }
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Null when nothing was saved, because onSaveInstanceState writes the list only when
            // it is non-empty.
            mNotifications = savedInstanceState.getParcelableArrayList(STATE_NOTIFS);
        } else {
            final NotificationManager mgr = (NotificationManager)getActivity().getSystemService(
                    Context.NOTIFICATION_SERVICE);

            // dismiss the pending system notifications of all types shown by this screen
            mgr.cancel(FcmMessagingService.TYPE_PUSH_FRIENDSHIP);
            mgr.cancel(FcmMessagingService.TYPE_PUSH_FRIENDSHIP_ACCEPT);
            mgr.cancel(FcmMessagingService.TYPE_PUSH_NEW_COMMENT);
            mgr.cancel(FcmMessagingService.TYPE_PUSH_BIRTHDAY);
            mgr.cancel(FcmMessagingService.TYPE_PUSH_LIKE);
            mgr.cancel(FcmMessagingService.TYPE_PUSH_LIKE_PHOTO);
            mgr.cancel(FcmMessagingService.TYPE_PUSH_VIRAL);
        }

        // getRefreshRequest builds a new request on each call; this one is used only to read its
        // cache key.
        mCacheKey = getRefreshRequest().getCacheKey();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (mNotifications != null && mNotifications.size() > 0) {
            // Restored notifications are shown immediately, before the first request finishes.
            setListAdapter(mAdapter = new NotificationAdapter(this, this, mNotifications));
        }
        super.onViewCreated(view, savedInstanceState);

        // Counter observation only happens when the host activity provides an ICountersManager;
        // otherwise mCountersManager stays null and every use is skipped.
        if (getActivity() instanceof ICountersManager) {
            mCountersManager = (ICountersManager)getActivity();
        }

        getListView().setHeaderDividersEnabled(false);
        setEmptyText(R.string.notif_empty_text);
        newNotificationsBtn = (Button)view.findViewById(R.id.notif_new);
        newNotificationsBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hides the button and resets its count before reloading, so later counter
                // increases start from zero.
                v.setVisibility(View.GONE);
                v.setTag(null);
                refresh();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mNotifications != null && mNotifications.size() > 0) {
            outState.putParcelableArrayList(STATE_NOTIFS, (ArrayList<Notification>)mNotifications);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mErrorHandler = ErrorHandler.newInstanceForFragment(this);

    }

    @Override
    public void onRefresh(boolean hasCache) {
        // A refresh while one is running is ignored. With hasCache set, the cached response is
        // dropped first so it cannot be delivered again.
        if (!isRefreshing) {
            isRefreshing = true;
            if (hasCache) {
                VolleySingleton.getRequestQueue().getCache().remove(mCacheKey);
            }
            // The fragment is passed to the request's constructor. A response goes to
            // deliverResponse and an error to onErrorResponse.
            VolleySingleton.getRequestQueue().add(getRefreshRequest());
        }
    }

    /**
     * The parameters are fixed, so every request built here shares one cache key.
     */
    protected NotificationRefreshRequest getRefreshRequest() {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("category", "mobapp3android");
        params.put("with_filed_url", "1");
        params.put("is_friend", "1");
        return new NotificationRefreshRequest(params);
    }

    @Override
    public void onAppend(ListAdapter adapter) {
        // startAppendRequest only calls appendComplete(false), so reaching the end of the list
        // turns appending off without requesting a second page.
        if (!isAppending) {
            startAppendRequest();
        }
    }

    private void startAppendRequest() {
        appendComplete(false);
    }

    @Override
    public void onRequestFailure(RequestType requestType, Exception ex,
                                 TreeMap<String, String> params) {
        if (!isAdded()) return;

        // Any result makes the new-notifications button obsolete, so it is hidden and its count
        // reset.
        if (newNotificationsBtn.getVisibility() == View.VISIBLE) {
            newNotificationsBtn.setVisibility(View.GONE);
            newNotificationsBtn.setTag(null);
        }

        // Only NOTIFY_ACTION failures are reported; other request types only hide the button.
        switch (requestType) {
            case NOTIFY_ACTION:
                DebugLog.e(TAG, "Notif request failed", ex);
                setState(STATE_FAIL, true);
                mErrorHandler.handleError(ex);
                break;
        }

    }

    @Override
    public void onRequestSuccess(RequestType requestType, Object result,
                                 TreeMap<String, String> params) {
        if (!isAdded()) return;

        isRefreshing = false;

        if (newNotificationsBtn.getVisibility() == View.VISIBLE) {
            newNotificationsBtn.setVisibility(View.GONE);
            newNotificationsBtn.setTag(null);
        }

        // After a successful NOTIFY_ACTION, the cached notifications are dropped so the next
        // refresh fetches fresh data.
        switch (requestType) {
            case NOTIFY_ACTION:
                UpdateableContent.Friend.logUpdate();
                //clear cache after successful update
                VolleySingleton.getRequestQueue().getCache().remove(mCacheKey);
                break;

        }
    }

    @Override
    public void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from the AdapterView, so header rows are already accounted for. Each
        // Notification decides its own click action.
        final Notification notif = (Notification)parent.getItemAtPosition(position);
        notif.onClick(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result for request code 240 marks the data as changed so the next onResume
        // reloads. Other codes go to the base class.
        if (requestCode == 240) {
            if (resultCode == Activity.RESULT_OK) {
                dataChanged = true;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCountersRefreshed(CountersInfo oldValues, CountersInfo newValues) {
        if (oldValues != null && newValues != null) {
            // Counts the growth of the mobile counter. For example, old 3 and new 5 add 2 to the
            // tag total. With a total above 1 the plural text is used. No change or a decrease
            // leaves the button alone.
            final int newNotif = newValues.mobile - oldValues.mobile;
            if (newNotif > 0) {
                final Resources r = getResources();
                // The tag is null after a reset, which counts as zero.
                Integer totalNew = (Integer)newNotificationsBtn.getTag();
                if (totalNew == null) {
                    totalNew = 0;
                }
                totalNew += newNotif;
                newNotificationsBtn.setTag(totalNew);
                String text = r.getString(R.string.notifications_one);
                if (totalNew > 1) {
                    text = r.getString(R.string.notifications_many);
                }
                newNotificationsBtn.setText(text);
                newNotificationsBtn.setGravity(Gravity.CENTER);
                newNotificationsBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public CharSequence getTitle() {
        return getResources().getString(R.string.menu_notifications);
    }

    /**
     * Represents request class for {@code notify.get} API method.
     */
    private class NotificationRefreshRequest extends ApiRequest<List<Notification>> {

        /**
         * Creates instance parametrized with given params.
         *
         * @param params Parameters map which will be uplifted to url.
         */
        public NotificationRefreshRequest(Map<String, String> params) {
            // A GET to "notify.get" with the parameters in the URL; the fragment is passed as the
            // request's listener.
            super(Request.Method.GET, "notify.get", params, null, NotificationFragment.this);
            // Caching is what allows a cached delivery and makes removing the entry under
            // mCacheKey meaningful.
            setShouldCache(true);
        }

        @Override
        protected List<Notification> parseJson(String json) throws JSONException {
            return new MyWorldResponseParserImpl().parseNotifyGet(json);
        }

        @Override
        protected void deliverResponse(List<Notification> response, boolean obtainedFromCache) {
            // A late delivery after the fragment is detached is dropped.
            if (!isAdded()) return;

            if (mCountersManager != null) {
                mCountersManager.updateCounters();
            }
            isRefreshing = false;
            if (newNotificationsBtn.getVisibility() == View.VISIBLE) {
                newNotificationsBtn.setVisibility(View.GONE);
                newNotificationsBtn.setTag(null);
            }

            // The adapter is rebuilt on every delivery, first with the current list and then
            // switched to the response below.
            mAdapter = new NotificationAdapter(NotificationFragment.this, NotificationFragment.this, mNotifications);
            setListAdapter(mAdapter);

            if (response != null) {
                // The response replaces the list entirely; restored or earlier notifications are
                // discarded.
                mNotifications = response;
                mAdapter.setNotifications(mNotifications);
                // Cached data is shown at once and refresh(true) is called next; isRefreshing was
                // already cleared above. Only a network delivery calls refreshComplete.
                if (obtainedFromCache) {
                    NotificationFragment.this.refresh(true);
                } else {
                    refreshComplete();
                }

                // Scrolls back to the top. Any exception from setSelection is swallowed so a list
                // problem does not fail the delivery.
                try {
                    getListView().setSelection(0);
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }

    @Override
    public void onDataObtainedFromCache(RequestType requestType, Object data, TreeMap<String, String> params) {
        // do nothing
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Handles Volley errors from the refresh request and resets both the refresh and append
        // states.
        if (!isAdded()) return;

        if (newNotificationsBtn.getVisibility() == View.VISIBLE) {
            newNotificationsBtn.setVisibility(View.GONE);
            newNotificationsBtn.setTag(null);
        }

        DebugLog.e(TAG, "Notif request failed", error);
        refreshComplete();
        isRefreshing = false;
        appendComplete(false);
        isAppending = false;

        // The failure state is shown only when no adapter exists. Otherwise the list already shown
        // stays visible.
        if (mAdapter == null) {
            setState(STATE_FAIL, true);
        }
        mErrorHandler.handleError(error);
    }
}
