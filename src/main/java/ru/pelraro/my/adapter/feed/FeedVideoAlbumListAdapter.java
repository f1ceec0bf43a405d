/*
 * Shows one event's video attachments as thumbnail cells with a duration and an optional title.
 * Each row is inflated once with a ViewHolder stored in its tag. At that point the preview and
 * title widths are fixed to mImageWidth, and later binds of a reused row only refresh its image
 * and text.
 */
package ru.pelraro.my.adapter.feed;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.model.VideoAttachment;
import ru.pelraro.my.remote.volley.MultiResImageView;
import ru.pelraro.my.util.DateUtil;

/**
 * Для одного события придет список видео,
 * мы просто отобразим их тумбнейлы
 */
public class FeedVideoAlbumListAdapter extends BaseFeedAlbumListAdapter<VideoAttachment> {

    public FeedVideoAlbumListAdapter(Context context, List<VideoAttachment> attaches) {
        super(context, attaches);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_feed_video_album, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
            // When the layout gave no params, the preview gets the fixed width and fills the
            // parent's height.
            ViewGroup.LayoutParams params = holder.preview.getLayoutParams();
            if (params == null) {
                params = new RelativeLayout.LayoutParams(mImageWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                params.width = mImageWidth;
            }
            holder.preview.setLayoutParams(params);
            
            ViewGroup.LayoutParams titleParams = holder.title.getLayoutParams();
            if (titleParams == null) {
                // The title uses wrap-content height, unlike the preview, so it takes only the
                // height of its text.
                titleParams = new RelativeLayout.LayoutParams(mImageWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                titleParams.width = mImageWidth;
            }
            holder.title.setLayoutParams(titleParams);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        VideoAttachment video = getItem(position);
        
        holder.preview.setImageUrls(video.getPreviewFiled(), null);
        holder.durationView.setText(DateUtil.getTimeString(video.getDuration()));
        // VISIBLE is set again because a reused row may have hidden the title for an earlier
        // video.
        if (TextUtils.isEmpty(video.getTitle())) {
            holder.title.setVisibility(View.GONE);
        } else {
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(video.getTitle());
        }
        
        return convertView;
    }

    /**
     * Views are looked up once per inflated row and kept as its tag, so rebinding needs no
     * findViewById.
     */
    public static class ViewHolder {

        public MultiResImageView preview;
        public TextView durationView;
        public TextView title;

        public ViewHolder(View view) {
            this.preview = (MultiResImageView) view.findViewById(R.id.video_preview);
            this.durationView = (TextView) view.findViewById(R.id.video_duration);
            this.title = (TextView) view.findViewById(R.id.video_title);
        }
        
    }

}
