/*
 * Base adapter for cells that show an image and a title. Subclasses supply the image URL, the
 * title and the click action for each item. getView inflates a cell from the given layout, stores
 * a holder in its tag and sets one click listener on it. Each bind writes the current item into
 * the holder, and the listener reads it from there when the cell is clicked.
 */
package ru.pelraro.my.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.volley.NetworkImageView;

/**
 * Items of a horizontal strip, each cell an image and a title (R.id.title). The click listener is
 * attached once per cell and the item is read from the cell's holder, so a recycled cell reports
 * the item it shows now.
 */
public abstract class StripAdapter<T> extends BaseAdapter {

    protected final Context mContext;
    /**
     * Not final, because subclasses replace the list. A null list counts as empty.
     */
    protected List<T> mItems;
    private final int mLayout;
    private final int mImageId;

    protected StripAdapter(Context context, List<T> items, int layout, int imageId) {
        mContext = context;
        mItems = items;
        mLayout = layout;
        mImageId = imageId;
    }

    protected abstract String getImageUrl(T item);

    protected abstract String getTitle(T item);

    protected abstract void onItemClick(T item);

    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = View.inflate(mContext, mLayout, null);
            view.setTag(new ViewHolder<T>(view, mImageId));
            // Created only for a new cell. A recycled cell keeps this listener, so the item is
            // looked up from the holder at click time instead of being captured here.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    T item = ((ViewHolder<T>) v.getTag()).item;
                    if (item != null) {
                        onItemClick(item);
                    }
                }
            });
        }
        ViewHolder<T> holder = (ViewHolder<T>) view.getTag();
        // Must be set before the image and title, so a click after a rebind reports the item the
        // cell now shows.
        holder.item = getItem(position);
        holder.image.setImageUrl(getImageUrl(holder.item));
        holder.title.setText(getTitle(holder.item));
        return view;
    }

    private static class ViewHolder<T> {
        final NetworkImageView image;
        final TextView title;
        T item;

        ViewHolder(View view, int imageId) {
            image = (NetworkImageView) view.findViewById(imageId);
            title = (TextView) view.findViewById(R.id.title);
        }
    }
}
