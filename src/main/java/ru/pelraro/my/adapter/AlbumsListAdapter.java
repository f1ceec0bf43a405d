/*
 * Shows a list of albums as rows with cover, title and photo count, and adds a per-row delete
 * button while an edit mode is on. The adapter reads straight from the list reference it holds.
 * startEditing and stopEditing flip the mode and redraw every row. A delete tap reports the row's
 * position to the registered OnDeleteClickListener; nothing is deleted here, and the listener
 * decides what happens.
 */
package ru.pelraro.my.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.model.Album;
import ru.pelraro.my.remote.volley.FiledImageView;

public class AlbumsListAdapter extends BaseAdapter {

    private Context mContext;
    private List<Album> mAlbums;

    private boolean mIsEditing;
    private String mPhotosCountTemplate;

    public AlbumsListAdapter(Context context, List<Album> albums) {
        mContext = context;
        mAlbums = albums;

        mPhotosCountTemplate = mContext.getString(R.string.photo_count_template);
        setAlbums(albums);
    }

    @Override
    public int getCount() {
        return mAlbums.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Empties the list object the adapter holds, which is the caller's own list, so the caller
     * sees it emptied too, then redraws.
     */
    public void clearData() {
        mAlbums.clear();
        notifyDataSetChanged();
    }

    /**
     * Swaps only the reference and does not notify, so rows change on the next
     * notifyDataSetChanged or redraw.
     */
    public void setAlbums(List<Album> albums) {
        mAlbums = albums;
    }

    public Album getAlbum(int position) {
        return mAlbums.get(position);
    }

    /**
     * The guard skips a redraw when the mode is already on; stopEditing does the same for off.
     */
    public void startEditing() {
        if (!mIsEditing) {
            mIsEditing = true;
            notifyDataSetChanged();
        }
    }

    public void stopEditing() {
        if (mIsEditing) {
            mIsEditing = false;
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlbumViewHolder holder;

        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_album, null);

            holder = new AlbumViewHolder(convertView);
            // The listener is attached once per inflated row and reads the position from the
            // button tag, which each bind rewrites, so a reused row reports the position it now
            // shows.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (Integer) v.getTag();
                    doOnDeleteClick(pos);
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (AlbumViewHolder) convertView.getTag();
        }

        Album album = mAlbums.get(position);
        holder.cover.setImageUrl(album.coverUrlFiled);
        holder.name.setText(album.title);
        // Fills photo_count_template with album.size; the template is loaded once in the
        // constructor.
        holder.photosCount.setText(String.format(mPhotosCountTemplate, album.size));

        holder.deleteButton.setVisibility(mIsEditing ? View.VISIBLE : View.GONE);
        holder.deleteButton.setTag(position);

        return convertView;
    }

    /**
     * Null until set; doOnDeleteClick then ignores taps.
     */
    private OnDeleteClickListener mOnDeleteClickListener;
    public interface OnDeleteClickListener {
        void onDeleteClick(int position);
    }

    private void doOnDeleteClick(int position) {
        if (mOnDeleteClickListener != null)
            mOnDeleteClickListener.onDeleteClick(position);
    }

    public OnDeleteClickListener getOnDeleteClickListener() {
        return mOnDeleteClickListener;
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        mOnDeleteClickListener = listener;
    }

    private static class AlbumViewHolder {
        public FiledImageView cover;
        public TextView name;
        public TextView photosCount;
        public Button deleteButton;

        public AlbumViewHolder(View view) {
            cover = (FiledImageView) view.findViewById(R.id.cover);
            name = (TextView) view.findViewById(R.id.name);
            photosCount = (TextView) view.findViewById(R.id.photos_count);
            deleteButton = (Button) view.findViewById(R.id.delete);
        }
    }
}
