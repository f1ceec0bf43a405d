/*
 * Shows a fixed list of heading and value text pairs. Each row is inflated once from
 * item_community_anketa and then recycled through a ViewHolder, and no row can be selected.
 */
package ru.pelraro.my.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.pelraro.my.R;

/**
 * Read-only rows of a community's profile: each row is a heading (first) over its value (second).
 */
public class CommunityAnketaAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Held by reference: every getCount and getView call reads this list.
     */
    private final List<Pair<String, String>> mParts;

    public CommunityAnketaAdapter(Context context, List<Pair<String, String>> parts) {
        mContext = context;
        mParts = parts;
    }

    @Override
    public int getCount() {
        return mParts.size();
    }

    @Override
    public Pair<String, String> getItem(int position) {
        return mParts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they are not stable if the list changes.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Nothing to open: the rows only show text.
        return false;
    }

    /**
     * Must be false whenever isEnabled can return false, or the list may treat every row as
     * clickable.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflated only for a new row; the holder kept in the tag lets recycled rows skip
            // findViewById.
            view = View.inflate(mContext, R.layout.item_community_anketa, null);
            view.setTag(new ViewHolder(view));
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        Pair<String, String> part = getItem(position);
        holder.heading.setText(part.first);
        holder.value.setText(part.second);
        return view;
    }

    private static class ViewHolder {
        final TextView heading;
        final TextView value;

        ViewHolder(View view) {
            heading = (TextView) view.findViewById(R.id.item_heading);
            value = (TextView) view.findViewById(R.id.item_value);
        }
    }
}
