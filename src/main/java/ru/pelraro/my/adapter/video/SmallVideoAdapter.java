/*
 * Supplies BaseVideoAdapter with the small item layout and the preview height in pixels; the list
 * behaviour itself lives in the base class.
 */
package ru.pelraro.my.adapter.video;

import android.content.Context;

import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.model.VideoClip;

public class SmallVideoAdapter extends BaseVideoAdapter {

    public SmallVideoAdapter(Context context, List<VideoClip> items) {
        super(context, items);
    }

    @Override
    protected int getPreviewHeight() {
        // getDimensionPixelOffset drops the fraction, so the height is a whole number of pixels.
        return mContext.getResources().getDimensionPixelOffset(R.dimen.big_video_item_height);
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.item_small_video;
    }
}
