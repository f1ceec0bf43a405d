/*
 * Base list adapter for video clips. It inflates a layout chosen by the subclass, caches view
 * lookups in a ViewHolder, and binds each clip's preview, duration, title, view count and optional
 * comment and like counts. Subclasses supply the layout id and the preview height. bindView and
 * ViewHolder are protected so a subclass can bind several holders inside one row, as
 * TwoColumnsVideoAdapter does.
 */
package ru.pelraro.my.adapter.video;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.model.VideoClip;
import ru.pelraro.my.remote.volley.FiledImageView;
import ru.pelraro.my.util.DateUtil;
import ru.pelraro.my.util.PluralsHelper;

public abstract class BaseVideoAdapter extends BaseAdapter {
	
	protected Context mContext;
	protected List<VideoClip> mVideos;
	protected int mPreviewHeight;
	
	protected abstract int getItemLayoutId();
	protected abstract int getPreviewHeight();
	
	public BaseVideoAdapter(Context context, List<VideoClip> videos){
		mContext = context;
		mVideos = videos;
		// getPreviewHeight runs from this constructor before any subclass constructor body.
		// Implementations can therefore only use fields assigned here, and BigVideoAdapter reads
		// mContext, so mContext must stay assigned first.
		mPreviewHeight = getPreviewHeight();
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty, so getView is never asked for a row.
		return mVideos != null ? mVideos.size() : 0;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null){
			convertView = View.inflate(mContext, getItemLayoutId(), null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final VideoClip videoclip = mVideos.get(position);
		bindView(videoclip, holder);
		
		return convertView;
	}
	
	protected void bindView(VideoClip videoclip, ViewHolder holder){
		holder.preview.setImageUrl(videoclip.getPreviewFiled());
		
		holder.duration.setText(DateUtil.getTimeString(videoclip.getDuration()));
		holder.name.setText(videoclip.getTitle());
		
		// The count is written before the plural word; getQuantityString gets the count twice,
		// once to pick the plural form and once as the format argument.
		String viewCount = videoclip.getViewCount() + " " + PluralsHelper.getInstance().getPluralResources().getQuantityString(R.plurals.video_view_count, videoclip.getViewCount(), videoclip.getViewCount());
		holder.viewCount.setText(viewCount);
		
		// Both branches set visibility, so a recycled row that showed counts before is reset. A
		// zero count hides the view with GONE, which frees its space.
		if (videoclip.getCommentsCount() > 0){
			holder.comments.setText(String.valueOf(videoclip.getCommentsCount()));
			holder.comments.setVisibility(View.VISIBLE);
		} else {
			holder.comments.setVisibility(View.GONE);
		}
		
		if (videoclip.getLikesCount() > 0) {
			holder.likes.setText(String.valueOf(videoclip.getLikesCount()));
			holder.likes.setVisibility(View.VISIBLE);
		} else {
			holder.likes.setVisibility(View.GONE);
		}
	}
	
	@Override
	public VideoClip getItem(int arg0) {
		// Returns null rather than the clip; TwoColumnsVideoAdapter overrides this.
		return null;
	}
	
	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	/**
	 * Protected and static so subclasses can create one per sub-view of a row.
	 */
	protected static class ViewHolder {
		public FiledImageView preview;
		public TextView duration;
		public TextView name;
		public TextView viewCount;
		public TextView comments;
		public TextView likes;
		
		public ViewHolder(View view){
			preview =  (FiledImageView) view.findViewById(R.id.preview);
			duration = (TextView) view.findViewById(R.id.duration);
			name = (TextView) view.findViewById(R.id.name);
			viewCount = (TextView) view.findViewById(R.id.view_count);
			comments = (TextView) view.findViewById(R.id.comments);
			likes = (TextView) view.findViewById(R.id.likes);
		}
	}

}
