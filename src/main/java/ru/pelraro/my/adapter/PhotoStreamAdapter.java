/*
 * Shows photos as thumbnail cells backed by a caller-supplied list of PhotoInfo, and turns taps
 * into either photo clicks or selection toggles depending on the current mode. getView inflates a
 * cell once, tags the same holder on the cell, photo and checkbox, and bindView loads the image
 * and shows or hides the checkbox by mode. Selection state lives in each PhotoInfo's isSelected
 * flag, so getSelected, setSelected and the clearSelection methods all work on the shared list.
 * beginEditing, beginPicking and cancelEditing switch the mode, which markCell reads on the next
 * bind and onClick reads on each tap.
 */
package ru.pelraro.my.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.fragment.interfaces.EditablePhotoAdapter;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.volley.FiledImageView;

/**
 * An adapter for loading photo in Streams
 * <p/>
 * Two listeners available: OnClickListener and EditingListener.
 * First listens for common clicks, second for selection changes in editing mode
 */
public class PhotoStreamAdapter extends BaseAdapter implements View.OnClickListener, EditablePhotoAdapter {

    //region Static section
    public interface OnPhotoClickListener {
        public void onPhotoClick(int position, PhotoInfo photo);
    }

    /**
     * Listener for selection changes
     */
    public interface EditingListener {
        public void onSelectionChanged(int selectedNum);
    }

    /**
     * Holds the views of one thumbnail cell. photoPosition is rewritten on every bind, so a
     * recycled cell always reports the item it currently shows.
     */
    private static class ViewHolder extends BaseLazyAdapter.BaseViewHolder {
        public FiledImageView photoView;
        public CheckBox box;
        public int photoPosition;

        public ViewHolder(View view) {
            photoView = (FiledImageView) view.findViewById(R.id.photo);
            box = (CheckBox) view.findViewById(R.id.check);
        }
    }

    public static final int MODE_PREVIEW = 0;
    public static final int MODE_EDITING = 1;
    public static final int MODE_PICKING = 2;
    public static final int MODE_AVATAR = 3;

    private static final int TYPE_DEFAULT = 0;
    //endregion

    private List<PhotoInfo> mPhotos;    // A list to store PhotoInfo's
    private LayoutInflater inflater;

    private OnPhotoClickListener mClickListener; // Common tap listener
    private EditingListener mEditingListener;   // Editing listener

    /**
     * MODE_AVATAR is set only by the constructor. beginEditing, beginPicking and cancelEditing
     * overwrite it with their own modes.
     */
    private int mMode = MODE_PREVIEW;

    public PhotoStreamAdapter(Activity activity, List<PhotoInfo> photoInfoList,
                              OnPhotoClickListener listener,
                              EditingListener editingListener,
                              boolean isAvatar) {
        // The list is kept by reference rather than copied. appendPhotos and clearSelection(List)
        // later change this same list.
        mPhotos = photoInfoList;
        if (isAvatar) {
            mMode = MODE_AVATAR;
        }
        mClickListener = listener;
        mEditingListener = editingListener;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    //region BaseAdapter methods
    @Override
    public long getItemId(int i) {
        return i;
    }

    public Object getItem(int i) {
        return mPhotos.get(i);
    }

    @Override
    public int getCount() {
        return mPhotos.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Only one view type exists, so any recycled view can be rebound as it is.
        int type = getItemViewType(position);
        if (view == null) {
            view = inflater.inflate(R.layout.item_thumb, parent, false);
            ViewHolder holder = new ViewHolder(view);
            view.setTag(holder);

            holder.photoView.setOnClickListener(this);
            holder.box.setOnClickListener(this);

            // the holder is also tagged on the photo and the checkbox, so click handling can find it
            holder.photoView.setTag(holder);
            holder.box.setTag(holder);
        }
        bindView(view, position, type);

        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_DEFAULT;
    }

    /**
     * Returning false stops the list from handling row clicks. Taps are handled only by the
     * listeners set on the photo and the checkbox.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }
    //endregion

    /**
     * Load current photo and mark it
     */
    private void bindView(View view, int photoPosition, int type) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // The flag is false while the image URL is being set and becomes true once loadPhoto
        // returns.
        holder.isBindingCompleted = false;
        PhotoInfo photo = mPhotos.get(photoPosition);
        loadPhoto(holder, photo);
        holder.isBindingCompleted = true;
        holder.photoPosition = photoPosition;

        markCell(holder, photoPosition);
    }

    /**
     * Mark item according to the state
     *
     * @param holder        holder to be marked
     * @param photoPosition number corresponds to the position in mPhotos
     */
    private void markCell(ViewHolder holder, int photoPosition) {
        // Editing and picking show the checkbox with the photo's stored selection. Preview, avatar
        // and any other mode hide it, so in those modes only photo taps reach onClick.
        switch (mMode) {
            case MODE_EDITING:
            case MODE_PICKING:
                holder.box.setChecked(mPhotos.get(photoPosition).isSelected);
                holder.box.setVisibility(View.VISIBLE);
                break;
            case MODE_PREVIEW:
            default:
                holder.box.setVisibility(View.GONE);
        }
    }

    //region PhotoAdapter difference
    @Override
    public void setPhotos(List<PhotoInfo> photoInfoList) {
        mPhotos = photoInfoList;
        notifyDataSetChanged();
    }

    public List<PhotoInfo> getPhotos() {
        return mPhotos;
    }

    public void appendPhotos(List<PhotoInfo> photoInfoList) {
        // Appends in place to the list the adapter already holds. A null list is simply replaced
        // by the given one.
        if (mPhotos != null) {
            mPhotos.addAll(photoInfoList);
        } else {
            mPhotos = photoInfoList;
        }
        notifyDataSetChanged();
    }
    //endregion

    /**
     * Called on every tap action
     *
     * @param view view with holder tagged
     */
    @Override
    public void onClick(View view) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // In editing mode any tap toggles selection. In picking mode only a tap on the checkbox
        // toggles it, and a tap on the photo still goes to the click listener. For example, in
        // MODE_PICKING tapping the checkbox of item 3 flips photos[3].isSelected, while tapping
        // its photo calls onPhotoClick(3, photo).
        if (mMode == MODE_EDITING || view.getId() == R.id.check ) {
            if (holder.photoPosition != -1) {
                PhotoInfo photo = mPhotos.get(holder.photoPosition);
                photo.isSelected = !photo.isSelected;
                // Copies the toggled model value back onto the checkbox, so the box and the model
                // agree even when the tap landed on the photo.
                holder.box.setChecked(photo.isSelected);
            }
            if (mEditingListener != null) {
                // The count comes from a full scan in getSelected, so every toggle walks the whole
                // list.
                mEditingListener.onSelectionChanged(getSelected().size());
            }
        } else {
            if (mClickListener != null && holder.photoPosition != -1) {
                mClickListener.onPhotoClick(holder.photoPosition, mPhotos.get(holder.photoPosition));
            }
        }
    }

    private void loadPhoto(ViewHolder holder, PhotoInfo photo) {
        // The urlFiled address is preferred, and url is used only when urlFiled is null or empty.
        if (TextUtils.isEmpty(photo.urlFiled)) {
            holder.photoView.setImageUrl(photo.url);
        } else {
            holder.photoView.setImageUrl(photo.urlFiled);
        }

    }

    //region EditablePhotoAdapter methods
    @Override
    public void beginEditing() {
        mMode = MODE_EDITING;
    }

    @Override
    public void cancelEditing() {
        mMode = MODE_PREVIEW;
        // Leaving editing mode drops every selection, so the next edit starts empty.
        clearSelection();
    }

    @Override
    public int getMode() {
        return mMode;
    }

    public void beginPicking() {
        mMode = MODE_PICKING;
    }

    @Override
    public List<PhotoInfo> getSelected() {
        List<PhotoInfo> selected = new ArrayList<PhotoInfo>();
        for (PhotoInfo photo : mPhotos) {
            if (photo.isSelected) {
                selected.add(photo);
            }
        }
        return selected;
    }

    @Override
    public void setSelected(List<PhotoInfo> photos) {
        for (PhotoInfo photo : mPhotos) {
            // Only ever sets isSelected to true and never clears photos that are missing from the
            // argument. Matching uses contains, which relies on PhotoInfo equality.
            if (photos.contains(photo)) {
                photo.isSelected = true;
            }
        }
    }

    @Override
    public void clearSelection() {
        for (PhotoInfo photo : mPhotos) {
            photo.isSelected = false;
        }
    }

    @Override
    public void clearSelection(List<PhotoInfo> photos) {
        // Removes each given photo from the shared list by equality. Photos that are not in the
        // list are skipped by List.remove.
        for (PhotoInfo photo : photos) {
            mPhotos.remove(photo);
        }
    }
    //endregion
}
