/*
 * ArrayAdapter of video albums that inflates a layout chosen by the caller. Each row shows the
 * album preview, or a default image when the album has no access, plus the album name and a plural
 * count of its videos.
 */
package ru.pelraro.my.adapter.video;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.model.VideoAlbum;
import ru.pelraro.my.remote.volley.FiledImageView;
import ru.pelraro.my.util.PluralsHelper;

public class VideoAlbumsAdapter extends ArrayAdapter<VideoAlbum> {

	private int mLayout;
	
	public VideoAlbumsAdapter(Context context, int layout, List<VideoAlbum> albums) {
		// The resource id is 0 because getView inflates mLayout itself rather than relying on
		// ArrayAdapter's own view creation.
		super(context, 0, albums);
		mLayout = layout;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null){
			convertView = View.inflate(getContext(), mLayout, null);
			holder = new ViewHolder();
			
			holder.photo = (FiledImageView) convertView.findViewById(R.id.video_photo);
			holder.title = (TextView) convertView.findViewById(R.id.video_name);
			holder.count = (TextView) convertView.findViewById(R.id.video_count);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		VideoAlbum album = getItem(position);
		// Albums without access get the default album drawable and a null URL instead of their
		// preview.
		if (!album.getHasAccess()){
			holder.photo.setDefaultImageResId(R.drawable.ic_default_video_album);
			holder.photo.setImageUrl(null);
		} else {
			holder.photo.setImageUrl(album.getPreviewFiled());
		}
		holder.title.setText(album.getName());
		// The count goes in twice: once to pick the plural form and once as the format argument.
		holder.count.setText(PluralsHelper.getInstance().getPluralResources().getQuantityString(R.plurals.video_count, album.getCount(), album.getCount()));
		
		return convertView;
	}
	
	private static class ViewHolder {
		public FiledImageView photo;
		public TextView title;
		public TextView count;
	}
	
}
