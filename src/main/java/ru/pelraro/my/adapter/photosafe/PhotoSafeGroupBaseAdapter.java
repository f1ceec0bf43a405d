/*
 * Base expandable-list adapter that shows groups of safe photos as rows of gridSize cells. Each
 * group's photos are queried from the SafePhoto content provider on a background task and cached
 * in a map keyed by the group's hash id. The list refreshes when a load finishes. Child rows read
 * cells from that cache and leave cells empty for photos not loaded yet. Cell clicks and long
 * clicks go through one shared listener that reports selection and taps to
 * PhotoSafeGroupAdapterListener, while subclasses build group and child views using
 * setupChildView.
 */
package ru.pelraro.my.adapter.photosafe;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.cache.MyContract;
import ru.pelraro.my.photosafe.PhotoGroup;
import ru.pelraro.my.photosafe.SafePhotoHelper;
import ru.pelraro.my.remote.model.SafePhoto;
import ru.pelraro.my.remote.request.AsyncTask;
import ru.pelraro.my.remote.volley.FiledImageView;
import ru.pelraro.my.ui.AspectFiledImageView;
import ru.pelraro.my.ui.CheckableRelativeLayout;
import ru.pelraro.my.util.ImageUtils;

public abstract class PhotoSafeGroupBaseAdapter extends BaseExpandableListAdapter {

	protected final PhotoSafeGroupAdapterListener listener;
	private final Context applicationContext;
	private final int gridSize;
	private final PhotoClickListener photoClickListener;
	private List<PhotoGroup> groups;
	/**
	 * Photo lists per group hash id; an entry is put in as an empty list when its load starts and
	 * replaced when the load finishes.
	 */
	private final HashMap<Integer, GroupPhotos> photos;

	public PhotoSafeGroupBaseAdapter(Context context, List<PhotoGroup> groups, int gridSize, PhotoSafeGroupAdapterListener listener) {
		this.listener = listener;
		applicationContext = context.getApplicationContext();
		this.gridSize = gridSize;
		photoClickListener = new PhotoClickListener();
		photos = new HashMap<Integer, GroupPhotos>();
		this.groups = groups;
	}

	/**
	 * Each cached list is marked invalid so the next getGroupPhotos call reloads it, while the old
	 * photos stay shown until the reload lands.
	 */
	public void setGroups(List<PhotoGroup> groups) {
		this.groups = groups;
		for (GroupPhotos groupPhotos : photos.values()) {
			groupPhotos.invalid = true;
		}
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Rows are the photo count divided by gridSize, rounded up: with 10 photos and gridSize 4,
		// d is 2 and h is 2, giving 3 rows with 2 photos in the last.
		int photoCount = getGroup(groupPosition).getPhotoCount();
		int h = photoCount % gridSize;
		int d = photoCount / gridSize;
		return (h != 0 ? d + 1 : d);
	}

	@Override
	public PhotoGroup getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	protected View setupChildView(int groupPosition, int childPosition, View convertView, ViewGroup parent, int layout) {
		final Context context = parent.getContext();
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layout, parent, false);
			holder = new ViewHolder((ViewGroup) convertView, gridSize, photoClickListener);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// load photos of group
		getGroupPhotos(groupPosition);
		for (int i = 0; i < gridSize; i++) {
			ViewHolder.CellHolder cellHolder = holder.cells[i];
			// Cell i of row childPosition shows photo childPosition*gridSize+i; with gridSize 4,
			// row 2 cell 1 is photo 9.
			int photoPosition = childPosition * gridSize + i;
			boolean succeeded = loadThumbnail(cellHolder.imageView, groupPosition, photoPosition);
			// INVISIBLE rather than GONE keeps the empty cells' space, so a partial last row keeps
			// the same cell widths.
			cellHolder.layout.setVisibility(succeeded ? View.VISIBLE : View.INVISIBLE);
			final SafePhoto photo = getPhoto(groupPosition, photoPosition);
			cellHolder.layout.setChecked(photo != null && listener.isChecked(photo.dbId));
			cellHolder.progress.setVisibility(photo != null && photo.state.ordinal() < SafePhoto.SafePhotoState.UPLOADED.ordinal() ? View.VISIBLE : View.GONE);
			// The cell keeps its photo and group so the shared click listener can act on it
			// through the view tag.
			cellHolder.photo = photo;
			cellHolder.groupPosition = groupPosition;
		}
		return convertView;
	}

	protected boolean loadThumbnail(FiledImageView imageView, int groupPosition, int photoPosition) {
		SafePhoto photo = getPhoto(groupPosition, photoPosition);
		if (photo == null) {
			ImageUtils.loadThumbnail(imageView, null, 0);
			return false;
		}
		// Grids of 4 or fewer columns use the larger MINI_KIND thumbnails, and wider grids use
		// MICRO_KIND.
		int thumbType = gridSize <= 4 ? MediaStore.Images.Thumbnails.MINI_KIND : MediaStore.Images.Thumbnails.MICRO_KIND;
		ImageUtils.loadThumbnail(imageView, photo.getUri(), thumbType);
		return true;
	}

	protected void clearThumbnail(FiledImageView imageView) {
		ImageUtils.clearThumbnail(imageView);
	}

	protected GroupPhotos getGroupPhotos(int groupPosition) {
		PhotoGroup group = getGroup(groupPosition);
		// A new group gets an empty list right away, so repeated calls during the load don't start
		// more tasks.
		GroupPhotos groupPhotos = photos.get(group.getHashId());
		if (groupPhotos == null) {
			groupPhotos = new GroupPhotos();
			photos.put(group.getHashId(), groupPhotos);
			new LoadGroupPhotosTask(group).executeParallelNonBlocking();
		} else if (groupPhotos.invalid) {
			groupPhotos.invalid = false;
			new LoadGroupPhotosTask(group).executeParallelNonBlocking();
		}
		return groupPhotos;
	}

	protected boolean isAllSelectedInGroup(int groupPosition) {
		GroupPhotos groupPhotos = getGroupPhotos(groupPosition);
		// An empty or not-yet-loaded group never counts as all selected.
		if (groupPhotos.isEmpty()) {
			return false;
		}
		for (SafePhoto photo : groupPhotos) {
			if (!listener.isChecked(photo.dbId)) {
				return false;
			}
		}
		return true;
	}

	private SafePhoto getPhoto(int groupPosition, int photoPosition) {
		GroupPhotos groupPhotos = photos.get(getGroup(groupPosition).getHashId());
		// A group with no cached list, or a position past the loaded list, gives null, which
		// callers treat as an empty cell.
		if (groupPhotos != null && groupPhotos.size() > photoPosition) {
			return groupPhotos.get(photoPosition);
		}
		return null;
	}

	private class LoadGroupPhotosTask extends AsyncTask<Void, Void, GroupPhotos> {

		private final PhotoGroup group;

		public LoadGroupPhotosTask(PhotoGroup group) {
			this.group = group;
		}

		@Override
		protected GroupPhotos doInBackground(Void... params) {
			Cursor cursor = applicationContext.getContentResolver().query(MyContract.SafePhoto.CONTENT_URI, SafePhotoHelper.PROJECTION, group.getSelection(),
					group.getSelectionArgs(), "creation_date desc");
			if (cursor != null) {
				try {
					GroupPhotos groupPhotos = new GroupPhotos(cursor.getCount());
					while (cursor.moveToNext()) {
						groupPhotos.add(SafePhotoHelper.createFromCursor(cursor));
					}
					return groupPhotos;
				} finally {
					cursor.close();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(GroupPhotos result) {
			// The result replaces the empty or stale list for this group, and the refresh binds
			// the rows again so they read it.
			photos.put(group.getHashId(), result);
			notifyDataSetChanged();
		}
	}

	private class PhotoClickListener implements View.OnClickListener, View.OnLongClickListener {

		@Override
		public void onClick(View v) {
			// Cell click
			ViewHolder.CellHolder viewHolder = (ViewHolder.CellHolder) v.getTag();
			if (viewHolder.photo != null) {
				// In action mode a tap reports the cell's current checked state and refreshes.
				// Otherwise the cell is toggled and the photo is passed to listener.onClick with
				// its group's whole list.
				if (listener.isInActionMode()) {
					listener.setChecked(viewHolder.photo, viewHolder.layout.isChecked());
					notifyDataSetChanged();
				} else {
					viewHolder.layout.toggle();
					listener.onClick(viewHolder.photo, getGroupPhotos(viewHolder.groupPosition));
				}
			}
		}

		@Override
		public boolean onLongClick(View v) {
			// Cell long click
			ViewHolder.CellHolder viewHolder = (ViewHolder.CellHolder) v.getTag();
			if (viewHolder.photo != null) {
				// A long click toggles the cell and reports the new state, consuming the event
				// only when the cell holds a photo.
				viewHolder.layout.toggle();
				listener.setChecked(viewHolder.photo, viewHolder.layout.isChecked());
				notifyDataSetChanged();
				return true;
			}
			return false;
		}

	}

	protected static class ViewHolder {

		public final CellHolder[] cells;

		/**
		 * Cells are the first gridSize children of the row layout, each cast to
		 * CheckableRelativeLayout with image and progress views inside.
		 */
		public ViewHolder(ViewGroup parent, int gridSize, PhotoClickListener photoClickListener) {
			cells = new CellHolder[gridSize];
			for (int i = 0; i < gridSize; i++) {
				cells[i] = new CellHolder(parent.getChildAt(i), photoClickListener);
			}
		}

		public static class CellHolder {
			public final CheckableRelativeLayout layout;
			public final AspectFiledImageView imageView;
			public final View progress;

			public int groupPosition;
			public SafePhoto photo;

			public CellHolder(View view, PhotoClickListener photoClickListener) {
				layout = (CheckableRelativeLayout) view;
				layout.setOnClickListener(photoClickListener);
				layout.setOnLongClickListener(photoClickListener);
				// Tagging the layout with its holder lets the shared listener find the cell from
				// the clicked view.
				layout.setTag(this);
				imageView = (AspectFiledImageView) view.findViewById(R.id.image);
				progress = view.findViewById(R.id.progress);
			}
		}

	}

	protected static class GroupPhotos extends ArrayList<SafePhoto> {

		public boolean invalid;

		public GroupPhotos() {
			super();
		}

		public GroupPhotos(int capacity) {
			super(capacity);
		}

	}

	public interface PhotoSafeGroupAdapterListener {
		public void onClick(SafePhoto photo, ArrayList<SafePhoto> photos);

		public boolean isInActionMode();

		public void setChecked(SafePhoto photo, boolean check);

		public boolean isChecked(long dbId);
	}
}
