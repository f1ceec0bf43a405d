/*
 * Shows a profile header view as row 0 above a wrapped FeedAdapter, shifting every feed position
 * by one when calls are forwarded. Counts and view types are the wrapped values plus one, and the
 * header is returned as-is instead of being recycled.
 */
package ru.pelraro.my.adapter;

import android.content.Context;
import androidx.fragment.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import ru.pelraro.my.adapter.feed.FeedListener;
import ru.pelraro.my.adapter.feed.FeedOptions;
import ru.pelraro.my.remote.model.FeedEvent;

public class ProfileAdapter extends BaseAdapter {

    /**
     * ListView needs every type below getViewTypeCount(), which here is the wrapped count plus
     * one, so 4 only fits while the wrapped adapter reports four types numbered 0 to 3.
     */
    private static final int VIEW_TYPE_PROFILE = 4;

    private FeedAdapter mWrappedAdapter;
    private View mProfileView;

    public ProfileAdapter(
            Fragment fragment,
            Context context,
            List<FeedEvent> events,
            FeedListener feedListener,
            View profileView) {
        mProfileView = profileView;
        mWrappedAdapter = new FeedAdapter(context, events, false, feedListener, new FeedOptions());
    }

    @Override
    public int getCount() {
        return mWrappedAdapter.getCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Row 0 has no data item; row n maps to feed item n-1.
        return position == 0 ? null : mWrappedAdapter.getItem(position - 1);
    }

    @Override
    public int getViewTypeCount() {
        return mWrappedAdapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? VIEW_TYPE_PROFILE : mWrappedAdapter.getItemViewType(position - 1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The same header instance is returned every time, and convertView is ignored for row 0.
        return position == 0
                ? mProfileView
                : mWrappedAdapter.getView(position - 1, convertView, parent);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    public void setEvents(List<FeedEvent> events) {
        // The wrapped adapter receives the new list; this adapter then notifies its own observers,
        // since the ListView listens to this adapter.
        mWrappedAdapter.setData(events);
        notifyDataSetChanged();
    }

    public void setProfileView(View view) {
        mProfileView = view;
        // A new header needs a redraw; setEvents notifies after setData.
        notifyDataSetChanged();
    }
}
