/*
 * Binds a replaceable list of clips to gallery items. Each item shows a preview, title, duration,
 * a grouped view count, and like and comment counts that appear only when positive. setVideos
 * swaps the list and notifies observers. Only the item at position 0 shows its padding view.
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
import ru.pelraro.my.util.NumberFormatter;
import ru.pelraro.my.util.PluralsHelper;

public class VideoGalleryAdapter extends BaseAdapter {
	
	/**
	 * Public constant naming the view-count plurals resource; getView refers to the resource
	 * directly rather than through this field.
	 */
	public static final int VIEW_COUNT_PLURALS = R.plurals.video_view_count;
	
	private Context mContext;
	private List<VideoClip> mVideos;
	
	public VideoGalleryAdapter(Context context, List<VideoClip> videos){
		mContext = context;
		mVideos = videos;
	}
	
	/**
	 * A null list is accepted; getCount then reports 0.
	 */
	public void setVideos(List<VideoClip> videos){
		mVideos = videos;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mVideos == null ? 0 : mVideos.size();
	}

	@Override
	public Object getItem(int arg0) {
		// getItem returns null and getItemId returns 0 for every position.
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null){
			convertView = View.inflate(mContext, R.layout.item_video_gallery, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Both branches run so that a recycled view moved away from position 0 hides its padding
		// again.
		if (position == 0){
			holder.padding.setVisibility(View.VISIBLE);
		} else {
			holder.padding.setVisibility(View.GONE);
		}
		
		VideoClip video = mVideos.get(position);
		
		holder.preview.setImageUrl(video.getPreviewFiled());
		
		holder.name.setText(video.getTitle());
		
		holder.duration.setText(DateUtil.getTimeString(video.getDuration()));
		
		// Unlike the other video adapters, the number is passed through NumberFormatter.doGrouped,
		// while the plural form is still chosen from the raw count.
		String viewCount = NumberFormatter.doGrouped(video.getViewCount()) + " "+ PluralsHelper.getInstance().getPluralResources().getQuantityString(R.plurals.video_view_count, video.getViewCount(), video.getViewCount());
		holder.viewCount.setText(viewCount);
		
		// A zero count hides the view with GONE; both branches reset visibility on recycled views.
		if(video.getLikesCount() > 0) {
			holder.likesCount.setText(String.valueOf(video.getLikesCount()));
			holder.likesCount.setVisibility(View.VISIBLE);
		} else {
			holder.likesCount.setVisibility(View.GONE);
		}

		if(video.getCommentsCount() > 0) {
			holder.commentsCount.setText(String.valueOf(video.getCommentsCount()));
			holder.commentsCount.setVisibility(View.VISIBLE);
		} else {
			holder.commentsCount.setVisibility(View.GONE);
		}

		return convertView;
	}

	private static class ViewHolder {
		View padding;
		FiledImageView preview;
		TextView name;
		TextView viewCount;
		TextView likesCount;
		TextView commentsCount;
		TextView duration;
		
		public ViewHolder(View view){
            padding = view.findViewById(R.id.padding);
			preview = (FiledImageView) view.findViewById(R.id.preview);
			name = (TextView) view.findViewById(R.id.video_name);
			viewCount = (TextView) view.findViewById(R.id.views);
			likesCount = (TextView) view.findViewById(R.id.video_likes);
			commentsCount = (TextView) view.findViewById(R.id.video_comments);
			duration = (TextView) view.findViewById(R.id.video_duration);
		}
	}

}
