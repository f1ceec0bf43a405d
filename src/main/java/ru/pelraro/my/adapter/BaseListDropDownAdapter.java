package ru.pelraro.my.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Drop-down rows use their own holder type D. They are created and bound apart from the V rows of
 * getView, under the same tag rule.
 */
public abstract class BaseListDropDownAdapter<V extends BaseListAdapter.ViewHolder, D extends BaseListAdapter.ViewHolder> extends BaseListAdapter<V> {

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        Context context = parent.getContext();
        D viewHolder;
        if (convertView == null) { // we can't look at convertView as a ViewHolder
            viewHolder = createDropDownViewHolder(context, position, parent);
        } else {
            // Note: what if user passes a view, which is not created by this adapter, but it belongs to the same class
            // like a cached views from outside
            viewHolder = (D) convertView.getTag();
        }
        // Binding runs on fresh and recycled holders alike, so it must set every field it uses.
        bindDropDownViewHolder(context, viewHolder, position);
        return viewHolder.view;
    }

    /**
     * Create a {@link D}.
     * Use {@link ViewHolder#from(View)} to find back a {@link D}
     */
    public abstract D createDropDownViewHolder(Context context, int position, ViewGroup parent);

    public abstract void bindDropDownViewHolder(Context context, D viewHolder, int position);

}
