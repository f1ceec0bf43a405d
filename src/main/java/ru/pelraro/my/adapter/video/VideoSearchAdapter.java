/*
 * ArrayAdapter of clips for search results, with each row bound the same way as in
 * BaseVideoAdapter. It uses its own layout and its own holder, because the view ids differ from
 * the base adapter's.
 */
package ru.pelraro.my.adapter.video;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.model.VideoClip;
import ru.pelraro.my.remote.volley.FiledImageView;
import ru.pelraro.my.util.DateUtil;
import ru.pelraro.my.util.PluralsHelper;

public class VideoSearchAdapter extends ArrayAdapter<VideoClip>  {

	public VideoSearchAdapter(Context context, int resource, List<VideoClip> videos) {
		// getView below does not use this resource; it inflates item_video_search itself.
		super(context, resource, videos);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null){
			convertView = View.inflate(getContext(), R.layout.item_video_search, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		VideoClip videoclip = getItem(position);
		
		holder.preview.setImageUrl(videoclip.getPreviewFiled());
		
		holder.duration.setText(DateUtil.getTimeString(videoclip.getDuration()));
		holder.name.setText(videoclip.getTitle());
		
		// The raw count is placed before the plural word, with no grouping; the count goes in
		// twice, to pick the plural form and as the format argument.
		String viewCount = videoclip.getViewCount() + " " +
				PluralsHelper.getInstance().getPluralResources().
				getQuantityString(R.plurals.video_view_count, videoclip.getViewCount(), videoclip.getViewCount());
		holder.viewCount.setText(viewCount);
		
		// Positive counts are shown and others hidden with GONE; setting both branches resets
		// recycled rows.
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
		
		return convertView;
	}
	
	private static class ViewHolder {
		public FiledImageView preview;
		public TextView duration;
		public TextView name;
		public TextView viewCount;
		public TextView comments;
		public TextView likes;
		
		public ViewHolder(View view){
			// These ids are video_preview, video_duration and video_count, rather than the
			// preview, duration and view_count ids read by BaseVideoAdapter.ViewHolder.
			preview = (FiledImageView) view.findViewById(R.id.video_preview);
			duration = (TextView) view.findViewById(R.id.video_duration);
			name = (TextView) view.findViewById(R.id.video_name);
			viewCount = (TextView) view.findViewById(R.id.video_count);
			comments = (TextView) view.findViewById(R.id.video_comments);
			likes = (TextView) view.findViewById(R.id.video_likes);
		}
	}
	
}
