/*
 * Lays out clips two per row: row n shows clips 2n and 2n+1. Each clip is bound into its own half
 * of the row by the base bindView and given a click listener. That listener passes the clip to an
 * optional OnVideoclipClickListener.
 */
package ru.pelraro.my.adapter.video;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.model.VideoClip;

public class TwoColumnsVideoAdapter extends BaseVideoAdapter {

	private OnVideoclipClickListener mListener;
	
	public interface OnVideoclipClickListener {
		public void onVideoclipClicked(VideoClip videoclip);
	}
	
	public void setOnVideoclipClickListener(OnVideoclipClickListener listener){
		mListener = listener;
	}
	
	public TwoColumnsVideoAdapter(Context context, List<VideoClip> videos) {
		super(context, videos);
	}

	@Override
	protected int getPreviewHeight() {
		return mContext.getResources().getDimensionPixelOffset(R.dimen.big_video_item_height);
	}
	
	@Override
	public int getCount() {
		// Rounds half the size up: 5 clips give 2 + 1 = 3 rows.
		return mVideos != null ? (mVideos.size() / 2 + mVideos.size() % 2) : 0;
	}
	
	@Override
	public VideoClip getItem(int arg0) {
		// Returns the first clip of the row.
		return mVideos.get(arg0 * 2);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CompositeViewHolder holder;
		
		if (convertView == null){
			convertView = View.inflate(mContext, getItemLayoutId(), null);
			holder = new CompositeViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (CompositeViewHolder) convertView.getTag();
		}
		
		final VideoClip videoclipFirst = mVideos.get(position * 2);
		bindView(videoclipFirst, holder.firstHolder);
		
		// A new listener is created on each bind so it captures this row's clip and replaces the
		// one left on a recycled view.
		holder.firstView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Clicks before setOnVideoclipClickListener is called do nothing.
				if (mListener != null){
					mListener.onVideoclipClicked(videoclipFirst);
				}
			}
		});
			
		// For 5 clips, row 2 holds index 4; index 5 is not below 5, so the second half is hidden
		// with INVISIBLE, which keeps its space in the layout, unlike GONE.
		if (mVideos.size() > (position * 2) + 1){
			holder.secondView.setVisibility(View.VISIBLE);
			
			final VideoClip videoclipSecond = mVideos.get((position * 2) + 1);
			bindView(videoclipSecond, holder.secondHolder);
			
			holder.secondView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (mListener != null){
						mListener.onVideoclipClicked(videoclipSecond);
					}
				}
			});
		} else {
			holder.secondView.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}
	
	@Override
	public long getItemId(int arg0) {
		return arg0;
	}
	
	@Override
	protected int getItemLayoutId() {
		return R.layout.item_video_main;
	}
	
	private static class CompositeViewHolder {
		private View firstView;
		private View secondView;
		
		private BaseVideoAdapter.ViewHolder firstHolder;
		private BaseVideoAdapter.ViewHolder secondHolder;
		
		public CompositeViewHolder(View view){
			firstView = view.findViewById(R.id.subitem_first);
			secondView = view.findViewById(R.id.subitem_second);
			
			firstHolder = new BaseVideoAdapter.ViewHolder(firstView);
			secondHolder = new BaseVideoAdapter.ViewHolder(secondView);
		}
	}
	
}
