/*
 * Shows albums as list rows, optionally preceded by one "all photos" row that shifts every album
 * index by one. Each row's Holder stores the position it was last bound to, and the more and drag
 * listeners attached when the holder is built read that position when an event fires, reporting it
 * to the AlbumsAdapterListener. Action mode exists while savedAlbums holds a snapshot of the list:
 * entering it swaps the more button for a drag handle, moves reorder the live list, and leaving
 * either keeps the new order or restores the snapshot. Every list change ends with
 * notifyDataSetChanged.
 */
package ru.pelraro.my.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.model.Album;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.volley.FiledImageView;
import ru.pelraro.my.ui.AlbumPreviewView;
import ru.pelraro.my.util.DragController;
import ru.pelraro.my.util.Utils;

public class AlbumListAdapter extends BaseListAdapter<AlbumListAdapter.Holder> implements DragController.DragControllerListener<Integer> {

    /**
     * These codes equal the item indexes of the full four-entry menu; system albums drop the first
     * entry, so their indexes are shifted up before being reported.
     */
    public static final int POPUP_ITEM_SETTINGS = 0;
    public static final int POPUP_ITEM_SHARE = 1;
    public static final int POPUP_ITEM_MOVE = 2;
    public static final int POPUP_ITEM_DELETE = 3;

    public interface AlbumsAdapterListener {
        void onPopupItemSelected(AlbumListAdapter adapter, int which, int position, Album item);
        void onStartDrag(AlbumListAdapter adapter, int position, View view);
    }

    private ArrayList<Album> albums;
    private final boolean allowEdit;
    private final AlbumsAdapterListener listener;
    /**
     * Either 1 or 0; adapter positions below it are the "all photos" row, and album index is
     * position minus shift.
     */
    private int shift;

    /**
     * Non-null exactly while action mode is on; holds the order to restore if the mode is
     * cancelled.
     */
    private ArrayList<Album> savedAlbums;

    /**
     * The given list is stored as is, so removals, inserts and swaps made here also change the
     * caller's list.
     */
    public AlbumListAdapter(ArrayList<Album> al, boolean allowEdit, boolean showAllPhotos, AlbumsAdapterListener al_listener) {
        albums = al;
        this.allowEdit = allowEdit;
        listener = al_listener;
        shift = showAllPhotos ? 1 : 0;
    }

    @Override
    public int getCount() {
        return albums.size() + shift;
    }

    @Override
    public Album getItem(int position) {
        // Returns null for the "all photos" row; with shift 1, position 3 maps to albums.get(2).
        if (position < shift) return null;
        return albums.get(position - shift);
    }

    @Override
    public long getItemId(int position) {
        if (position < shift) return -1;
        return getItem(position).aid.hashCode();
    }

    @Override
    public Holder createViewHolder(Context context, int position, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_album_my, parent, false);
        Holder holder = new Holder(view);

        // Listeners keep the holder rather than a position, so they use whatever row the recycled
        // view shows when tapped.
        holder.moreButton.setOnClickListener(new MoreClickListener(holder));
        holder.dragButton.setOnTouchListener(new DragTouchListener(holder));

        return holder;
    }

    @Override
    public void bindViewHolder(Context context, Holder holder, int position) {
        // Stored first so listeners attached at creation see this row's position.
        holder.position = position;
        if (position < shift) bindAllAlbumsButton(context, holder);
        else bindAlbum(context, holder, position);
    }

    private void bindAllAlbumsButton(Context context, Holder holder) {
        // Every field is reset because the view may be recycled from an album row.
        holder.titleTextView.setText(R.string.albums_all_photos);
        holder.countTextView.setText("");
        holder.previewView.getImageView1().setImageUrl(null);
        holder.previewView.getImageView2().setImageUrl(null);
        holder.moreButton.setVisibility(View.GONE);
        holder.dragButton.setVisibility(View.GONE);
    }

    private void bindAlbum(Context context, Holder holder, int position) {
        Album item = getItem(position);

        holder.titleTextView.setText(item.title);
        holder.countTextView.setText(context.getString(R.string.photosafe_n_photos_fmt, item.size));

        // Without a cover pid both preview images are cleared and the photo list is not consulted.
        if (TextUtils.isEmpty(item.coverPid)) {
            holder.previewView.getImageView1().setImageUrl(null);
            holder.previewView.getImageView2().setImageUrl(null);
        } else {
            holder.previewView.getImageView1().setImageUrl(item.coverUrlFiled);

            FiledImageView miniature = holder.previewView.getImageView2();
            PhotoInfo[] lastPhotos = item.lastPhotosFiledUrls;
            // The miniature prefers a recent photo other than the cover: [p1, …] with p1 not the
            // cover shows p1; [cover, p2] shows p2; [cover] alone or an empty array repeats the
            // cover; null clears it.
            if (lastPhotos == null) {
                miniature.setImageUrl(null);
            } else if (lastPhotos.length > 0 && !TextUtils.equals(lastPhotos[0].pid, item.coverPid)) {
                miniature.setImageUrl(lastPhotos[0].urlFiled);
            } else if (lastPhotos.length > 1){
                miniature.setImageUrl(lastPhotos[1].urlFiled);
            } else {
                miniature.setImageUrl(item.coverUrlFiled);
            }
        }

        // Editing shows the more button in normal mode and the drag handle in action mode; without
        // editing both stay hidden.
        holder.moreButton.setVisibility(allowEdit && !isActionMode() ? View.VISIBLE : View.GONE);
        holder.dragButton.setVisibility(allowEdit && isActionMode() ? View.VISIBLE : View.GONE);
    }

    private class DragTouchListener implements View.OnTouchListener {
        private final Holder holder;

        private DragTouchListener(Holder holder) {
            this.holder = holder;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Drag starts on finger down; returning true consumes the whole gesture so the row
            // does not also get a click.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                listener.onStartDrag(AlbumListAdapter.this, holder.position, holder.view);
            }
            return true;
        }
    }

    private class MoreClickListener implements View.OnClickListener {
        private final Holder holder;

        public MoreClickListener(Holder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            // Not null here because the more button is hidden on the "all photos" row.
            final Album album = getItem(holder.position);
            Context context = v.getContext();
            final ListPopupWindow popup = new ListPopupWindow(context);

            // For a system album, tapping "share" at index 0 reports 0 + 1 = POPUP_ITEM_SHARE, so
            // the listener sees the same codes for both menus.
            final int popupItemShift = album.isSystem() ? 1 : 0;
            String[] items = getPopupItems(context, album);

            popup.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, items));
            popup.setModal(true);
            popup.setAnchorView(v);
            popup.setContentWidth((int) Utils.dpToPx(context, 150));
            popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    listener.onPopupItemSelected(AlbumListAdapter.this, position + popupItemShift, holder.position, album);
                    popup.dismiss();
                }
            });
            // setDropDownGravity is only called on KitKat and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                popup.setDropDownGravity(Gravity.START | Gravity.BOTTOM);
            }
            popup.show();
        }

        private String[] getPopupItems(Context context, Album album) {
            return album.isSystem() ?
                        new String[] {
                                context.getString(R.string.albums_popup_share),
                                context.getString(R.string.albums_popup_move),
                                context.getString(R.string.albums_popup_delete),
                        } :
                        new String[] {
                                context.getString(R.string.albums_popup_edit),
                                context.getString(R.string.albums_popup_share),
                                context.getString(R.string.albums_popup_move),
                                context.getString(R.string.albums_popup_delete),
                        };
        }

        /**
         * Treats xOffset as popup width and yOffset as popup height, and returns true only when
         * the popup does not fit below or within the root width and, after scrolling the anchor
         * into view, there is more room above the anchor than below it.
         */
        private boolean findDropDownPosition(View anchor, int xOffset, int yOffset) {
            final int anchorHeight = anchor.getHeight();

            // Capture the point of the anchor in the window so that we can calculate
            // if there's room for the full height of the popup beneath it
            final int[] anchorPos = new int[2];
            anchor.getLocationInWindow(anchorPos);

            // Now regain the location of the anchor view on the screen
            final int[] displayAnchorPos = new int[2];
            anchor.getLocationOnScreen(displayAnchorPos);

            // Visible display frame of the anchor's window
            Rect displayFrame = new Rect();
            anchor.getWindowVisibleDisplayFrame(displayFrame);

            final int popupHeight = yOffset;
            boolean isOverAnchor = false;

            View root = anchor.getRootView();
            // Example: anchor top at 900 on screen, height 100, popup 300, frame bottom 1200 gives
            // 1300 > 1200, so it does not fit below.
            boolean fitsVertically = popupHeight + displayAnchorPos[1] + anchorHeight <= displayFrame.bottom;
            boolean fitsHorizontally = anchorPos[0] + xOffset - root.getWidth() <= 0;

            if (!fitsVertically || !fitsHorizontally) {
                int left = anchor.getScrollX();
                int top = anchor.getScrollY();
                int right = left + xOffset;
                int bottom = top + yOffset + anchor.getHeight();
                // Asks parents to scroll immediately so the anchor plus popup area is visible; the
                // anchor's location is then read again because the scroll moves it.
                anchor.requestRectangleOnScreen(new Rect(left, top, right, bottom), true);

                anchor.getLocationInWindow(anchorPos);
                anchor.getLocationOnScreen(displayAnchorPos);
                final int distanceToBottom = displayFrame.bottom - displayAnchorPos[1] - anchor.getHeight();
                final int distanceToTop = displayAnchorPos[1] - displayFrame.top;
                isOverAnchor = distanceToBottom < distanceToTop;
            }

            return isOverAnchor;
        }
    }

    @Override
    public void onMoveItem(Integer oldPosition, Integer newPosition) {
        // Moves touching the "all photos" row are ignored; with shift 1, moving 2 to 3 swaps
        // albums 1 and 2, so moves are expected one step at a time.
        if (oldPosition < shift || newPosition < shift) return;
        Collections.swap(albums, oldPosition - shift, newPosition - shift);
        notifyDataSetChanged();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public View.DragShadowBuilder onCreateDragShadowBuilder(View view) {
        return new View.DragShadowBuilder(view) {
            @Override
            public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
                // Keeps the vertical touch point from the default builder but centres it
                // horizontally on the drag handle, so the shadow lines up with the finger on the
                // handle.
                super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint);
                View dragView = getView();
                if (dragView == null) return;
                Holder holder = Holder.from(dragView);
                int x = holder.dragButton.getLeft() + holder.dragButton.getWidth() / 2;
                outShadowTouchPoint.set(x, outShadowTouchPoint.y);
            }
        };
    }

    public void setActionModeOn() {
        // Repeated calls are ignored so the first snapshot is kept.
        if (savedAlbums == null) {
            savedAlbums = new ArrayList<Album>(albums);
            notifyDataSetChanged();
        }
    }

    public void setActionModeOff(boolean applyChanges) {
        if (savedAlbums != null) {
            if (!applyChanges) {
                // Cancelling puts the snapshot back; applying keeps the reordered live list.
                albums = savedAlbums;
            }
            savedAlbums = null;
            notifyDataSetChanged();
        }
    }

    public void deleteAlbum(int position) {
        // Position counts the "all photos" row; with shift 1, position 1 removes album 0.
        albums.remove(position - shift);
        notifyDataSetChanged();
    }

    public void addAlbum(Album album, int position) {
        albums.add(position - shift, album);
        notifyDataSetChanged();
    }

    public void updateAlbum(Album album) {
        // Matches by aid and replaces only the first match; with no match nothing changes and no
        // refresh is sent.
        for (int i = 0; i < albums.size(); i++) {
            if (TextUtils.equals(albums.get(i).aid, album.aid)) {
                albums.set(i, album);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Returns the live list, including any reordering done in action mode.
     */
    public ArrayList<Album> getAlbums() {
        return albums;
    }

    public void setAlbums(ArrayList<Album> newAlbums) {
        albums = newAlbums;
        // In action mode the snapshot is replaced too, so cancelling restores the new data rather
        // than the old list.
        if (savedAlbums != null) savedAlbums = new ArrayList<Album>(albums);
        notifyDataSetChanged();
    }

    private boolean isActionMode() {
        return savedAlbums != null;
    }

    protected static class Holder extends BaseListAdapter.ViewHolder {

        public final AlbumPreviewView previewView;
        public final TextView titleTextView;
        public final TextView countTextView;
        public final ImageButton moreButton;
        public final ImageButton dragButton;
        /**
         * Rewritten on every bind; read by the row's listeners at event time.
         */
        public int position;

        public Holder(View view) {
            super(view);

            previewView = (AlbumPreviewView) findViewById(R.id.album_preview);
            titleTextView = (TextView) findViewById(R.id.title);
            countTextView = (TextView) findViewById(R.id.count);
            moreButton = (ImageButton) findViewById(R.id.more_button);
            // Buttons are made non-focusable so the row itself can still take list clicks and
            // focus.
            moreButton.setFocusable(false);
            dragButton = (ImageButton) findViewById(R.id.drag_button);
            dragButton.setFocusable(false);
        }
    }
}
