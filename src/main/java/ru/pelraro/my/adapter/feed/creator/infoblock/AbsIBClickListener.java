/*
 * Handles a tap on a per-user action button inside an info block and receives the result of the
 * request it starts. onClick hides the button, shows the progress view next to it, puts the tapped
 * user into the in-progress map and lets the subclass send the request through doRequest. When the
 * request finishes, the user's uid is read back from the original request parameters under
 * getParamConstant. That uid is removed from the map, the subclass reacts through processSuccess
 * or processFailure, and the adapter is asked to redraw.
 */
package ru.pelraro.my.adapter.feed.creator.infoblock;

import android.view.View;
import android.widget.BaseAdapter;

import java.util.Map;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.ui.widget.InfoBlockGallery;

public abstract class AbsIBClickListener implements AsyncRequestListener, View.OnClickListener {

    protected Map<String, User> beingProcessed;
    protected BaseAdapter adapter;
    protected InfoBlockGallery gallery;
    protected User user;
    protected int position;

    public AbsIBClickListener(User user, int position, Map<String, User> beingProcessed, BaseAdapter adapter, InfoBlockGallery gallery) {
        this.beingProcessed = beingProcessed;
        this.adapter = adapter;
        this.gallery = gallery;
        this.user = user;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // Acts only while the button is visible, so a second tap on a button that is already
        // hidden sends no duplicate request.
        if (v.getVisibility() == View.VISIBLE) {
            // The user comes from the view's tag, not from the constructor's user field, so the
            // tag must hold a User.
            User tag = (User) v.getTag();
            v.setVisibility(View.INVISIBLE);
            View parent = (View) v.getParent();
            View progress = parent.findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);

            // The response callbacks remove this uid again, so doRequest must put the same uid
            // into its request parameters under the key returned by getParamConstant.
            beingProcessed.put(tag.uid, tag);
            doRequest(tag);

            // The scroll state is saved only when a gallery was supplied; the index saved is the
            // position passed to the constructor.
            if (gallery != null) {
                gallery.saveScrollingState(position);
            }
        }
    }

    public abstract void doRequest(User tag);

    @Override
    public void onRequestSuccess(RequestType type, Object responseData, TreeMap<String, String> initialParams) {
        // The uid is read from the request's own parameters, so the right entry is matched even
        // when several responses come back in a different order.
        String uid = initialParams.get(getParamConstant());
        User tag = beingProcessed.remove(uid);
        processSuccess(responseData, tag);
        // The redraw runs after the uid has been removed, so the adapter no longer finds this user
        // in the in-progress map.
        adapter.notifyDataSetChanged();
    }

    public abstract String getParamConstant();

    @Override
    public void onRequestFailure(RequestType type, Exception error, TreeMap<String, String> initialParams) {
        String uid = initialParams.get(getParamConstant());
        beingProcessed.remove(uid);
        processFailure(error);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDataObtainedFromCache(RequestType type, Object cachedData, TreeMap<String, String> initialParams) {
        //Need nothing here
    }

    public abstract void processSuccess(Object responseData, User tag);

    public abstract void processFailure(Exception error);
}
