package ru.pelraro.my.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class BaseListAdapter<T extends BaseListAdapter.ViewHolder> extends BaseAdapter {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Context context = parent.getContext();
        T viewHolder;
        // A recycled view is expected to carry its holder in the tag, set by the ViewHolder
        // constructor. A view with any other tag fails the cast.
        if (convertView == null) { // we can't look at convertView as a ViewHolder
            viewHolder = createViewHolder(context, position, parent);
        } else {
            // Note: what if user passes a view, which is not created by this adapter, but it belongs to the same class
            // like a cached views from outside
            viewHolder = (T) convertView.getTag();
        }
        bindViewHolder(context, viewHolder, position);
        return viewHolder.view;
    }

    /**
     * Create a {@link T}.
     * Use {@link ViewHolder#from(View)} to find back a {@link T}
     */
    public abstract T createViewHolder(Context context, int position, ViewGroup parent);

    public abstract void bindViewHolder(Context context, T viewHolder, int position);

    /**
     * @see BaseListAdapter#createViewHolder(android.content.Context, int, android.view.ViewGroup)
     */
    public static class ViewHolder {

        public final View view;

        public ViewHolder(View view) {
            this.view = view;
            // getView and from() read the holder back from this tag, so nothing else may replace
            // the view's tag.
            view.setTag(this);
        }

        public <T extends View> T findViewById(int resId) {
            return (T) view.findViewById(resId);
        }

        public static <T extends ViewHolder> T from(View view) {
            return (T) view.getTag();
        }
    }

}
