/*
 * Shows MediaStore images from a cursor as thumbnail cells, and a mode decides whether a tap
 * changes the selection or reports a photo click. Selected image ids are kept in one set, while a
 * second set tracks ids whose selection flipped an odd number of times since the last clear.
 * bindView loads a micro or mini thumbnail depending on the binding pass, the view size and the
 * SDK, and completeBinding upgrades the thumbnail to mini later. Selection methods that only
 * change the sets do not refresh the view, so callers follow them with doSelectionChanged or
 * notifyDataSetChanged.
 */
package ru.pelraro.my.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import java.util.HashSet;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.PhotoPickerActivity;
import ru.pelraro.my.util.ThumbnailLoadTask;

public class PhotoPickerAdapter extends LazyCursorAdapter implements View.OnClickListener {

    public static final int MODE_PREVIEW = 0;
    public static final int MODE_EDITING = 1;
    public static final int MODE_PICKING = 2;
    public static final int MODE_AVATAR = 3;

    private static final int MICRO_THUMB_SIZE = 96;
    /**
     * A view wider or taller than this many pixels, or not yet measured (size 0), gets the larger
     * mini thumbnail.
     */
    private static final int MINI_THUMB_THRESHOLD = 144;

    private HashSet<Long> mSelectedPhotos = new HashSet<Long>();
    /**
     * Holds only net changes: selecting a photo and then unselecting it takes it out of the set
     * again.
     */
    private HashSet<Long> mSelectionChangedPhotos = new HashSet<Long>();

    private int mMode = MODE_PREVIEW;
    /**
     * When false, mSelectionChangedPhotos stays empty and isSelectionChanged is always false.
     */
    private boolean mRememberSelectionChanges;
    private EditingListener mEditingListener;
    private OnPhotoClickListener mClickListener;

    // =========================================================

    public PhotoPickerAdapter(Context context, Cursor cursor,
                              OnPhotoClickListener clickListener, boolean isPickersAvatar, boolean rememberSelectionChanges) {
        super(context, cursor);

        if (isPickersAvatar) {
            // The avatar mode keeps check boxes hidden, so taps on photos go to the click
            // listener.
            mMode = MODE_AVATAR;
        }

        mClickListener = clickListener;
        mRememberSelectionChanges = rememberSelectionChanges;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = View.inflate(context, R.layout.item_picker_thumb, null);

        ViewHolder holder = new ViewHolder(view);
        // The tag carries the holder that onClick and completeBinding later read back from the
        // cell.
        view.setTag(holder);

        holder.photoView.setOnClickListener(this);
        holder.box.setOnClickListener(this);

        return view;
    }

    private static class ViewHolder {
        /**
         * Updated on every bind, so clicks use the id of the image this cell shows at that moment.
         */
        public long photoId;
        public ImageView photoView;
        public CheckBox box;

        public ViewHolder(View view) {
            photoView = (ImageView) view.findViewById(R.id.photo);
            box = (CheckBox) view.findViewById(R.id.check);
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.photoId = getPhotoId(cursor);

        // mini thumbnail only on full binding of a large enough view, micro otherwise
        if (fullBinding() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Cases: SDK 14 and not full binding gives micro; full binding with a measured 96x96
            // view gives micro; full binding with an unmeasured view gives mini; before Honeycomb
            // and not full binding, the image is cleared.
            int thumbKind = MediaStore.Images.Thumbnails.MINI_KIND;
            if (!fullBinding() || !isMiniThumbNeeded(holder.photoView)) {
                thumbKind = MediaStore.Images.Thumbnails.MICRO_KIND;
            }

            final Uri uri = ContentUris.withAppendedId(
                    PhotoPickerActivity.MEDIA_STORE_IMAGES, holder.photoId);
            new ThumbnailLoadTask(uri, thumbKind, holder.photoView)
                            .executeParallelNonBlocking();
        } else {
            holder.photoView.setImageDrawable(null);
        }

        // Check box state is set after the thumbnail is requested, so recycled cells never show an
        // old selection.
        markCell(holder);
    }

    @Override
    @SuppressWarnings("deprecation")
    public Cursor swapCursor(Cursor cursor) {
        // On Pre-Honeycomb devices a cursor with the same items count
        // replaces the current one without a full swap
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB &&
                mCursor != null && cursor != null && mCursor.getCount() == cursor.getCount()) {
            // Before Honeycomb, a cursor with the same count is assigned directly and
            // super.swapCursor is skipped; the old cursor is returned to the caller.
            Cursor oldCursor = mCursor;
            mCursor = cursor;
            return oldCursor;
        } else {
            return super.swapCursor(cursor);
        }
    }

    // =========================================================

    private void markCell(ViewHolder holder) {
        if (mMode == MODE_EDITING || mMode == MODE_PICKING) {
            // The box shows only in editing and picking modes and is hidden in preview and avatar
            // modes.
            holder.box.setChecked(mSelectedPhotos.contains(holder.photoId));
            holder.box.setVisibility(View.VISIBLE);
        } else {
            holder.box.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // The tapped view is the photo or the check box, whose parent is the cell carrying the
        // ViewHolder tag.
        View cell = (View) view.getParent();
        ViewHolder holder = (ViewHolder) cell.getTag();

        // In picking mode only the check box toggles selection and a photo tap still goes to the
        // click listener; in editing mode both toggle.
        if (mMode == MODE_EDITING || view.getId() == R.id.check) {
            final long photoId = holder.photoId;

            if (mRememberSelectionChanges) {
                if (mSelectionChangedPhotos.contains(photoId)) {
                    mSelectionChangedPhotos.remove(photoId);
                } else {
                    mSelectionChangedPhotos.add(photoId);
                }
            }

            if (mSelectedPhotos.contains(photoId)) {
                mSelectedPhotos.remove(photoId);
                holder.box.setChecked(false);
            } else {
                mSelectedPhotos.add(photoId);
                holder.box.setChecked(true);
            }

            // Refreshes the list and tells the editing listener after every toggle.
            doSelectionChanged();
        } else {
            if (mClickListener != null) {
                mClickListener.onPhotoClick(this, holder.photoId);
            }
        }
    }

    private boolean isMiniThumbNeeded(ImageView photoView) {
        return photoView.getWidth() == 0 || photoView.getWidth() > MINI_THUMB_THRESHOLD
            || photoView.getHeight() == 0 || photoView.getHeight() > MINI_THUMB_THRESHOLD;
    }

    private long getPhotoId(Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor has no _ID column.
        return cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));
    }

    // =========================================================

    public void beginEditing() {
        mMode = MODE_EDITING;
    }

    public void cancelEditing() {
        mMode = MODE_PREVIEW;
        // Clears the selection without notifying; mSelectionChangedPhotos is left as it is.
        clearSelection();
    }

    public int getMode() {
        return mMode;
    }

    public void beginPicking() {
        mMode = MODE_PICKING;
    }

    public void clearSelection() {
        mSelectedPhotos.clear();
    }

    /**
     * Does not notify and does not update mSelectionChangedPhotos.
     */
    public void selectAll() {
        clearSelection();
        // The cursor's position is saved and restored so that the walk over all rows does not move
        // it for other users of the cursor.
        int position = mCursor.getPosition();

        mCursor.moveToFirst();
        while (!mCursor.isAfterLast()) {
            mSelectedPhotos.add(getPhotoId(mCursor));
            mCursor.moveToNext();
        }

        mCursor.moveToPosition(position);
    }

    @Override
    public void completeBinding(View view) {
        // The tag check skips views that were not created by newView.
        if (view.getTag() instanceof ViewHolder) {
            ViewHolder holder = (ViewHolder) view.getTag();

            // SDK level 11 is Honeycomb, where bindView cleared the image on partial binding, so a
            // mini thumbnail is loaded here for every such cell.
            if (isMiniThumbNeeded(holder.photoView) || Build.VERSION.SDK_INT < 11) {
                final Uri uri = ContentUris.withAppendedId(
                        PhotoPickerActivity.MEDIA_STORE_IMAGES, holder.photoId);
                new ThumbnailLoadTask(uri, MediaStore.Images.Thumbnails.MINI_KIND, holder.photoView)
                        .executeParallelNonBlocking();
            }
        }
    }

    public HashSet<Long> getSelectedPhotos() {
        // Returns the live set, so changes made through the adapter show up in it and changes made
        // to it show up in the adapter.
        return mSelectedPhotos;
    }

    public void setSelectedPhotos(HashSet<Long> selectedPhotos) {
        // Keeps the caller's set object rather than a copy, and resets change tracking to treat it
        // as the new baseline.
        mSelectedPhotos = selectedPhotos;
        mSelectionChangedPhotos.clear();
        notifyDataSetChanged();
        doSelectionChanged();
    }

    public void doSelectionChanged() {
        notifyDataSetChanged();
        if (mEditingListener != null) {
            mEditingListener.onSelectionChanged(this);
        }
    }

    public boolean isSelectionChanged() {
        return mSelectionChangedPhotos.size() > 0;
    }

    public void clearSelectionChanges() {
        mSelectionChangedPhotos.clear();
    }

    public EditingListener getEditingListener() {
        return mEditingListener;
    }

    public void setEditingListener(EditingListener editingListener) {
        this.mEditingListener = editingListener;
    }

    // interfaces

    public interface OnPhotoClickListener {
        public void onPhotoClick(PhotoPickerAdapter sender, long photoId);
    }

    public interface EditingListener {
        public void onSelectionChanged(PhotoPickerAdapter sender);
    }

}
