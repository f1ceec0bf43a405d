/*
 * Shows photo groups in an expandable list: each group gets a header row, and its children are
 * built by the inherited setupChildView with a six-cell grid layout. getGroupView fills a recycled
 * GroupHolder with the title, the photo count, a two-image preview and the state of the select-all
 * button. The holder also records the group position and whether the next tap should check or
 * uncheck photos. A single SelectAllListener reads that holder from the button's tag and applies
 * the choice to each photo of the group through the inherited listener. It then calls
 * notifyDataSetChanged so the headers are rebound.
 */
package ru.pelraro.my.adapter.photosafe;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.photosafe.PhotoGroup;
import ru.pelraro.my.remote.model.SafePhoto;
import ru.pelraro.my.ui.AlbumPreviewView;

public class PhotoSafeGroupListAdapter extends PhotoSafeGroupBaseAdapter {
    /**
     * Passed to the base constructor as the grid size; getChildView inflates the six-cell grid
     * layout to match it.
     */
    private static final int GRID_SIZE = 6;

    /**
     * One instance is shared by every group holder; the clicked group is found through the
     * button's tag, so the listener keeps no state of its own.
     */
    private SelectAllListener selectAllListener = new SelectAllListener();

    public PhotoSafeGroupListAdapter(Context context, List<PhotoGroup> list, PhotoSafeGroupAdapterListener listener) {
        super(context, list, GRID_SIZE, listener);
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final Context context = parent.getContext();
        final GroupHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_photosafe_group_list, parent, false);
            holder = new GroupHolder(convertView, selectAllListener);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }
        final PhotoGroup group = getGroup(groupPosition);
        holder.titleTextView.setText(group.getTitle(context));
        holder.countTextView.setText(context.getString(R.string.photosafe_n_photos_fmt, group.getPhotoCount()));
        holder.position = groupPosition;
        // selectAll is the action a tap will take, not the current state. It is true while the
        // group is not fully selected, so a tap checks everything. Image level 0 shows that case
        // and level 1 shows the fully selected case.
        holder.selectAll = !isAllSelectedInGroup(groupPosition);
        holder.selectAllImageButton.setImageLevel(holder.selectAll ? 0 : 1);
        List<SafePhoto> photos = getGroupPhotos(groupPosition);
        // A null photo list clears both slots, so a recycled header does not keep the thumbnails
        // of the group it showed before.
        if (photos == null) {
            clearThumbnail(holder.previewView.getImageView1());
            clearThumbnail(holder.previewView.getImageView2());
        } else {
            loadThumbnail(holder.previewView.getImageView1(), groupPosition, 0);
            // If loading index 1 reports false, the second slot falls back to the photo at index
            // 0, so both preview images are still filled.
            if (!loadThumbnail(holder.previewView.getImageView2(), groupPosition, 1)) {
                loadThumbnail(holder.previewView.getImageView2(), groupPosition, 0);
            }
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return setupChildView(groupPosition, childPosition,
                convertView, parent, R.layout.item_photosafe_grid_6);
    }

    private class SelectAllListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The tag was set to the holder in its constructor, and getGroupView refreshes
            // position and selectAll on each bind, so these are the values of the last bind.
            GroupHolder holder = (GroupHolder) v.getTag();
            List<SafePhoto> photos = getGroupPhotos(holder.position);
            for (SafePhoto photo : photos)
                listener.setChecked(photo, holder.selectAll);
            // Rebinding makes getGroupView recompute selectAll and the button's image level from
            // the new checked state.
            notifyDataSetChanged();
        }
    }

    protected static class GroupHolder {
        public final AlbumPreviewView previewView;
        public final TextView titleTextView;
        public final TextView countTextView;
        public final ImageButton selectAllImageButton;
        public int position;
        public boolean selectAll;

        public GroupHolder(View rootView, SelectAllListener selectAllListener) {
            previewView = (AlbumPreviewView)rootView.findViewById(R.id.album_preview);
            titleTextView = (TextView)rootView.findViewById(R.id.title);
            countTextView = (TextView)rootView.findViewById(R.id.count);
            selectAllImageButton = (ImageButton)rootView.findViewById(R.id.select_all);
            // A focusable button inside a list row would take focus and keep the row from
            // receiving its own click, which is what expands the group.
            selectAllImageButton.setFocusable(false);
            selectAllImageButton.setOnClickListener(selectAllListener);
            // The tag is how SelectAllListener gets from the clicked button back to the group
            // position and the pending action.
            selectAllImageButton.setTag(this);
        }
    }
}
