/*
 * Single-column variant of the base video adapter: it uses the big item layout and takes the
 * preview height from the big_video_item_height dimension, converted to whole pixels.
 */
package ru.pelraro.my.adapter.video;

import android.content.Context;

import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.model.VideoClip;

public class BigVideoAdapter extends BaseVideoAdapter {

	public BigVideoAdapter(Context context, List<VideoClip> videos){
		super(context, videos);
	}
	
	@Override
	protected int getPreviewHeight(){
		return mContext.getResources().getDimensionPixelOffset(R.dimen.big_video_item_height);
	}
	
	@Override
	protected int getItemLayoutId(){
		return R.layout.item_big_video;
	}

}
