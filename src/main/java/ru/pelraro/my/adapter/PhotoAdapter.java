/*
 * Shows a list of photos one image per cell, loading each from the photo's urlFiled. When the last
 * item is bound, it asks the listener to append more items, which gives endless paging until
 * appending is turned off.
 */
package ru.pelraro.my.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.volley.FiledImageView;

public class PhotoAdapter extends ArrayAdapter<PhotoInfo> {

    private OnAppendListener mListener;
    private Handler mAppendHandler;
    private boolean isAppendingEnabled = true;

    public PhotoAdapter(Context context, List<PhotoInfo> items, OnAppendListener listener) {
        // getView below inflates the row itself instead of using the layout id passed here.
        super(context, 0, items);
        mListener = listener;
        // new Handler() binds to the looper of the constructing thread, so onAppend runs on that
        // thread.
        mAppendHandler = new Handler();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.item_aspect_photo_vertical, null);
        }
        PhotoInfo info = getItem(position);

        FiledImageView imageView = getImageView(convertView);
        imageView.setImageUrl(info.urlFiled);

        // Fires each time the last row is bound, so repeated binds post repeated requests;
        // setAppendingEnabled(false) stops them.
        if (mListener != null && position == getCount() - 1 && isAppendingEnabled) {
            // Posting delays onAppend until after getView returns, so the listener does not change
            // the list during binding.
            mAppendHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onAppend();
                }
            });
        }

        return convertView;
    }

    private FiledImageView getImageView(View v) {
        // Relies on the cell layout having the FiledImageView as its first child.
        return (FiledImageView) ((ViewGroup) v).getChildAt(0);
    }

    public boolean isAppendingEnabled() {
        return isAppendingEnabled;
    }

    public void setAppendingEnabled(boolean appending) {
        isAppendingEnabled = appending;
    }

    public interface OnAppendListener {
        void onAppend();
    }
}
