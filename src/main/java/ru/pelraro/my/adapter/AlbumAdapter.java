/*
 * Serves a list view in which each list item is a row of photos, drawn either as fixed-column grid
 * rows or as flow rows of variable-size photos, depending on the current Mode. Rows are built
 * once, and each child is rebound through a ViewHolder tag. Photo and spacer children alternate,
 * so photo k sits at child 2k. In sorting mode, a touch on a photo's drag button hands the
 * listener a Position. onMoveItem then shifts photos inside the grid lists and logs (moved pid,
 * preceding pid) pairs, which can be parcelled, replayed by startSorting and turned into a query
 * string. Editing and sorting cannot both be on: each start call is ignored while either is
 * active.
 */
package ru.pelraro.my.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.DragShadowBuilder;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.Space;

import java.security.InvalidParameterException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.my.R;
import ru.pelraro.my.fragment.photos.BasePhotosFragment.ExtendedPhotoInfo;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.volley.FiledImageView;
import ru.pelraro.my.ui.AspectRatioLinearLayout;
import ru.pelraro.my.util.DragController;
import ru.pelraro.my.util.HashCodeUtils;

public class AlbumAdapter extends BaseAdapter implements DragController.DragControllerListener<AlbumAdapter.Position> {

	/**
	 * getItemViewType returns one of these two for every row, chosen by mMode. getViewTypeCount
	 * reports 2, so a row recycled in one mode is never handed to the bind method of the other.
	 */
	private static final int TYPE_GRID_ROW = 0;
	private static final int TYPE_FLOW_ROW = 1;

	private Context mContext;

	/**
	 * Each inner list is one row. Grid rows hold at most mGridColumnCount photos, and onMoveItem
	 * rearranges these same list objects in place.
	 */
	private List<List<ExtendedPhotoInfo>> mGridItems;
	private List<List<ExtendedPhotoInfo>> mFlowItems;

	private Listener mListener;
	private int mOneDp;
	private int mGridColumnCount;
	/**
	 * Number of photo slots a new flow row starts with: the larger of the column count and the
	 * longest flow row, computed once in the constructor. bindFlowLine still appends slots if a
	 * row needs more.
	 */
	private int mMaxRowSize;

	/**
	 * Keyed by ExtendedPhotoInfo.position (the album photo id), not by pid.
	 */
	private Set<Integer> mSelectedPhotos = new HashSet<Integer>();
	/**
	 * Bitmaps keyed by pid. bindGridLine shows one of these instead of loading the photo's URL.
	 */
	private Map<String, Bitmap> mCachedBitmaps = new HashMap<String, Bitmap>();

	private Mode mMode = Mode.Grid;

	private boolean mIsEditing;
	private boolean mIsSorting;
	/**
	 * Sorting log of (moved pid, pid of the photo now just before it, or null when it went to the
	 * first slot). It is null whenever sorting is off.
	 */
	private LinkedList<Pair<String, String>> mMovedPhotos;
	private boolean mSingleChoiceMode;

	public enum Mode {
		Grid,
		Flow
	}

	public static interface Listener {
		void onPhotoClick(int albumPhotoId);
		void onPhotoLongClick(int albumPhotoId);
		void onSelectionChanged(int selectedCount);
		void onStartDrag(AlbumAdapter adapter, Position pos, View dragShadow);
	}

	/**
	 * Reads the holder's row and column at touch time; bindGridLine refreshes them on every bind,
	 * so a recycled view reports the photo it currently shows. It consumes every event it
	 * receives.
	 */
	private class DragTouchListener implements View.OnTouchListener {
		private final ViewHolder mHolder;

		private DragTouchListener(ViewHolder holder) {
			mHolder = holder;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mListener.onStartDrag(AlbumAdapter.this, new Position(mGridColumnCount, mHolder.position, mHolder.index), mHolder.root);
			}
			return true;
		}
	}

	/**
	 * Parcel layout is the pair count followed by two strings per pair, and the Parcel constructor
	 * reads them back in exactly that order.
	 */
	private static class SavedMovedPhotos implements Parcelable {

		public static final Parcelable.Creator<SavedMovedPhotos> CREATOR = new Parcelable.Creator<SavedMovedPhotos>() {

			@Override
			public SavedMovedPhotos createFromParcel(Parcel source) {
				return new SavedMovedPhotos(source);
			}

			@Override
			public SavedMovedPhotos[] newArray(int size) {
				return new SavedMovedPhotos[size];
			}
		};

		public final LinkedList<Pair<String, String>> pids;

		public SavedMovedPhotos(LinkedList<Pair<String, String>> movedPids) {
			pids = movedPids;
		}

		private SavedMovedPhotos(Parcel in) {
			int pidCount = in.readInt();
			pids = new LinkedList<Pair<String, String>>();
			for (int i = 0; i < pidCount; i++) {
				String movedPid = in.readString();
				String movedAfterPid = in.readString();
				pids.add(new Pair<String, String>(movedPid, movedAfterPid));
			}
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(pids.size());
			for (Pair<String, String> pid : pids) {
				dest.writeString(pid.first);
				dest.writeString(pid.second);
			}
		}

	}

	/**
	 * A grid slot as row (position) and column (index). The column count is used only by inc and
	 * dec for wrapping, and equals and hashCode ignore it.
	 */
	public static class Position implements Parcelable {

		public static final Parcelable.Creator<Position> CREATOR = new Parcelable.Creator<Position>() {
			@Override
			public Position createFromParcel(Parcel source) {
				return new Position(source);
			}

			@Override
			public Position[] newArray(int size) {
				return new Position[size];
			}
		};

		public int position;
		public int index;

		private int mColumnCount;

		public Position(int columnCount, int position, int index) {
			mColumnCount = columnCount;
			this.position = position;
			this.index = index;
		}

		public Position(Position position) {
			set(position);
		}

		private Position(Parcel in) {
			mColumnCount = in.readInt();
			position = in.readInt();
			index = in.readInt();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public int hashCode() {
			int result = 1;
			result = HashCodeUtils.add(result, position);
			result = HashCodeUtils.add(result, index);
			return result;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Position)) {
				return false;
			}
			if (this == o) {
				return true;
			}
			Position pos = (Position) o;
			return this.position == pos.position && index == pos.index;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(mColumnCount);
			dest.writeInt(position);
			dest.writeInt(index);
		}

		public void set(Position position) {
			mColumnCount = position.mColumnCount;
			this.position = position.position;
			index = position.index;
		}

		/**
		 * Steps to the next slot in reading order; with 3 columns, (0,2) becomes (1,0). No upper
		 * bound is checked.
		 */
		public void inc() {
			index++;
			if (index >= mColumnCount) {
				position++;
				index = 0;
			}
		}

		/**
		 * Steps back one slot; with 3 columns, (1,0) becomes (0,2), and (0,0) becomes (-1,2), the
		 * negative row onMoveItem uses to detect the first slot.
		 */
		public void dec() {
			index--;
			if (index < 0) {
				position--;
				index = mColumnCount - 1;
			}
		}
	}

	/**
	 * Negative when a comes before b in reading order. Rows are compared first, and columns only
	 * break a tie.
	 */
	private static int comparePositions(Position a, Position b) {
		return a.position != b.position ? (a.position - b.position) : (a.index - b.index);
	}

	public AlbumAdapter(Context context, int gridColumnCount, List<List<ExtendedPhotoInfo>> gridItems, List<List<ExtendedPhotoInfo>> flowItems, Listener listener) {
		mContext = context;
		mGridItems = gridItems;
		mFlowItems = flowItems;
		mListener = listener;

		mGridColumnCount = gridColumnCount;
		// Needs mFlowItems and mGridColumnCount already assigned.
		mMaxRowSize = getLongestRowLength();

		Resources res = context.getResources();
		mOneDp = res.getDimensionPixelSize(R.dimen.one_dp);
	}

	private int getLongestRowLength() {
		int maxSize = mGridColumnCount;
		for (List<ExtendedPhotoInfo> row : mFlowItems) {
			int rowSize = row.size();
			if (rowSize > maxSize) {
				maxSize = rowSize;
			}
		}
		return maxSize;
	}

	@Override
	public int getItemViewType(int position) {
		switch (mMode) {
		case Grid:
			return TYPE_GRID_ROW;
		case Flow:
			return TYPE_FLOW_ROW;
		default:
			return TYPE_GRID_ROW;
		}
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getCount() {
		switch (mMode) {
		case Grid:
			return mGridItems.size();
		case Flow:
			return mFlowItems.size();
		default:
			return 0;
		}
	}

	@Override
	public List<ExtendedPhotoInfo> getItem(int position) {
		switch (mMode) {
		case Grid:
			return mGridItems.get(position);
		case Flow:
			return mFlowItems.get(position);
		default:
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A recycled convertView is only rebound; a new row is built only when none is supplied.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result = convertView;
		if (result == null) {
			switch (mMode) {
			case Grid:
				result = createGridLine();
				break;
			case Flow:
				result = createFlowLine();
				break;
			}
		}
		switch (mMode) {
		case Grid:
			bindGridLine(result, position);
			break;
		case Flow:
			bindFlowLine(result, position);
			break;
		}
		return result;
	}

	/**
	 * Shifts every photo between fromPos and toPos one slot toward fromPos, then writes the moved
	 * photo at toPos. Example with 3 columns, from (0,0) to (1,0): slots (0,1), (0,2) and (1,0)
	 * each move back one, the moved photo lands at (1,0), and the photo now at (0,2) is logged as
	 * its predecessor. Grid mode only, since getPhoto throws otherwise.
	 */
	@Override
	public void onMoveItem(Position fromPos, Position toPos) {
		int compare = comparePositions(fromPos, toPos);
		if (compare != 0) {
			ExtendedPhotoInfo movePhoto = getPhoto(fromPos);
			Position currentPos = new Position(fromPos);
			Position nextPos = new Position(currentPos);

			while (!currentPos.equals(toPos)) {
				if (compare < 0) {
					nextPos.inc();
				} else {
					nextPos.dec();
				}
				setPhoto(currentPos, getPhoto(nextPos));
				currentPos.set(nextPos);
			}
			setPhoto(currentPos, movePhoto);
			String movePhotoId = movePhoto.photoInfo.pid;

			Position afterPhotoPos = new Position(toPos);
			afterPhotoPos.dec();
			// A negative row means toPos is the very first slot, so no predecessor exists and null
			// is logged.
			String afterPhotoId = afterPhotoPos.position >= 0 ? getPhoto(afterPhotoPos).photoInfo.pid : null;

			// Repeated moves of the same photo replace its previous log entry, so a single drag
			// produces one entry.
			if (!mMovedPhotos.isEmpty() && TextUtils.equals(mMovedPhotos.peekLast().first, movePhotoId)) {
				mMovedPhotos.pollLast();
			}
			mMovedPhotos.add(new Pair<String, String>(movePhotoId, afterPhotoId));

			notifyDataSetChanged();
		}
	}

	@Override
	public DragShadowBuilder onCreateDragShadowBuilder(View dragView) {
		return new DragShadowBuilder(dragView) {

			@Override
			public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
				super.onProvideShadowMetrics(shadowSize, shadowTouchPoint);
				View view = getView();
				if (view != null) {
					View button = view.findViewById(R.id.drag_button);
					shadowTouchPoint.set(button.getLeft() + button.getWidth() / 2, shadowTouchPoint.y);
				}
			}
		};
	}

	/**
	 * Supports only Grid mode and throws in Flow mode, so moves are possible only on grid rows.
	 */
	private ExtendedPhotoInfo getPhoto(Position pos) {
		switch (mMode) {
		case Grid:
			return mGridItems.get(pos.position).get(pos.index);
		default:
			throw new InvalidParameterException("Unsupported mode: " + mMode);
		}
	}

	private void setPhoto(Position pos, ExtendedPhotoInfo photo) {
		switch (mMode) {
		case Grid:
			mGridItems.get(pos.position).set(pos.index, photo);
			break;
		default:
			throw new InvalidParameterException("Unsupported mode: " + mMode);
		}
	}

	/**
	 * Builds a grid row as photo, spacer, photo and so on; weight 1 with zero width gives each
	 * photo an equal share. The drag listener is attached once here, and binding only updates the
	 * holder it reads.
	 */
	private View createGridLine() {
		AspectRatioLinearLayout row = new AspectRatioLinearLayout(mContext);
		row.setAspectRatio(mGridColumnCount);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setClipChildren(false);
		AbsListView.LayoutParams rowParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 0);
		row.setLayoutParams(rowParams);
		row.setTag(R.id.tag_is_data_row, true);

		for (int i = 0; i < mGridColumnCount; i++) {
			if (i > 0) {
				Space margin = new Space(mContext);
				LinearLayout.LayoutParams marginParams = new LinearLayout.LayoutParams(mOneDp, 0);
				margin.setLayoutParams(marginParams);
				row.addView(margin);
			}

			LayoutParams photoLayoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
			View photo = View.inflate(mContext, R.layout.item_my_album_photo, null);
			ViewHolder holder = new ViewHolder(photo);
			holder.image.setScaleType(ScaleType.CENTER_INSIDE);
			// Grid images are told not to clear on an empty URL.
			holder.image.setShouldCleanImageOnEmptyUrl(false);
			holder.dragButton.setOnTouchListener(new DragTouchListener(holder));
			photo.setTag(holder);
			photo.setLayoutParams(photoLayoutParams);
			row.addView(photo);
		}
		return row;
	}

	private View createFlowLine() {
		LinearLayout row = new LinearLayout(mContext);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setClipChildren(false);
		AbsListView.LayoutParams rowParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		row.setLayoutParams(rowParams);
		row.setTag(R.id.tag_is_data_row, true);

		for (int i = 0; i < mMaxRowSize; i++) {
			addFlowLineItem(row);
		}

		return row;
	}

	/**
	 * Adds a spacer before every photo except the first, keeping photo k at child 2k, and returns
	 * the new photo view. Flow photos get no drag listener.
	 */
	private View addFlowLineItem(ViewGroup parent) {
		if (parent.getChildCount() > 0) {
			Space margin = new Space(mContext);
			LinearLayout.LayoutParams marginParams = new LinearLayout.LayoutParams(mOneDp, 0);
			margin.setLayoutParams(marginParams);
			parent.addView(margin);
		}

		View photo = View.inflate(mContext, R.layout.item_my_album_photo, null);
		ViewHolder holder = new ViewHolder(photo);
		holder.image.setScaleType(ScaleType.CENTER_CROP);
		photo.setTag(holder);
		parent.addView(photo);

		return photo;
	}

	/**
	 * Unused slots of a short last row are made INVISIBLE rather than GONE, so they keep their
	 * width and the filled photos stay aligned with full rows. With 3 columns and 2 photos,
	 * children 0 and 2 are bound and child 4 is hidden.
	 */
	private void bindGridLine(View line, int position) {
		final ViewGroup row = (ViewGroup) line;
		for (int index = 0; index < mGridItems.get(position).size(); index++) {
			View photo = row.getChildAt(index * 2);
			final ViewHolder holder = (ViewHolder) photo.getTag();
			// Row and column stored for DragTouchListener.
			holder.position = position;
			holder.index = index;

			final FiledImageView image = holder.image;
			String photoId = mGridItems.get(position).get(index).photoInfo.pid;
			int albumPhotoId = mGridItems.get(position).get(index).position;

			photo.setVisibility(View.VISIBLE);
			photo.setTag(R.id.tag_item_id, photoId);
			photo.setTag(R.id.tag_item_position, albumPhotoId);

			// View.setClipBounds exists only from API 18, hence the version check. The call resets
			// a recycled view to unclipped, unscaled state before binding.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				cleanAnimationArtifacts(photo, holder.image);
			}

			Bitmap cachedBitmap = mCachedBitmaps.get(photoId);
			if (cachedBitmap == null) {
				image.setImageUrl(mGridItems.get(position).get(index).photoInfo.urlFiled);
			} else {
				image.setImageUrl(null);
				image.setImageBitmap(cachedBitmap);
			}

			boolean isSelected = mSelectedPhotos.contains(albumPhotoId);
			if (isSelected) {
				holder.dimmer.setVisibility(View.VISIBLE);
			} else {
				holder.dimmer.setVisibility(View.GONE);
			}

			// The drag button is shown only while sorting.
			holder.dragButton.setVisibility(mIsSorting ? View.VISIBLE : View.GONE);
		}
		for (int i = mGridItems.get(position).size() * 2; i < row.getChildCount(); i += 2) {
			View photo = row.getChildAt(i);
			ViewHolder holder = (ViewHolder) photo.getTag();
			photo.setVisibility(View.INVISIBLE);
			holder.image.setImageUrl(null);
		}
	}

	/**
	 * Each flow photo is sized from its own dimensions times its scale. When the row has too few
	 * slots, getChildAt returns null and a slot is appended. Leftover slots become GONE, so they
	 * take no space, and the drag button is always hidden.
	 */
	private void bindFlowLine(View line, int position) {
		ViewGroup row = (ViewGroup) line;
		for (int index = 0; index < mFlowItems.get(position).size(); index++) {
			View photo = row.getChildAt(index * 2);
			if (photo == null) {
				photo = addFlowLineItem(row);
			}
			final ViewHolder holder = (ViewHolder) photo.getTag();

			FiledImageView image = holder.image;
			PhotoInfo photoInfo = mFlowItems.get(position).get(index).photoInfo;
			float scale = mFlowItems.get(position).get(index).scale;
			int albumPhotoId = mFlowItems.get(position).get(index).position;

			photo.setVisibility(View.VISIBLE);
			// For example, width 400 at scale 0.5 gives 200 px; the cast truncates fractions.
			LinearLayout.LayoutParams photoLP = 
					new LinearLayout.LayoutParams((int) (photoInfo.width * scale), (int) (photoInfo.height * scale));
			photo.setLayoutParams(photoLP);
			photo.setTag(R.id.tag_item_id, photoInfo.pid);
			photo.setTag(R.id.tag_item_position, albumPhotoId);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				cleanAnimationArtifacts(photo, holder.image);
			}

			image.setImageUrl(photoInfo.urlFiled);

			if (mSelectedPhotos.contains(albumPhotoId)) {
				holder.dimmer.setVisibility(View.VISIBLE);
			} else {
				holder.dimmer.setVisibility(View.GONE);
			}

			holder.dragButton.setVisibility(View.GONE);
		}
		for (int index = mFlowItems.get(position).size() * 2; index < row.getChildCount(); index += 2) {
			View photo = row.getChildAt(index);
			ViewHolder holder = (ViewHolder) photo.getTag();
			photo.setVisibility(View.GONE);
			holder.image.setImageUrl(null);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void cleanAnimationArtifacts(View itemView, View imageView) {
		imageView.setClipBounds(null);
		itemView.setScaleX(1);
		itemView.setScaleY(1);
	}

	public Mode getMode() {
		return mMode;
	}

	/**
	 * Rebuilds the list only when the mode really changes.
	 */
	public void setMode(Mode mode) {
		if (mode != mMode) {
			mMode = mode;
			notifyDataSetChanged();
		}
	}

	/**
	 * Keeps the given map itself, so cleanCachedBitmaps later clears the caller's map.
	 */
	public void setCachedBitmaps(Map<String, Bitmap> cachedBitmaps) {
		mCachedBitmaps = cachedBitmaps;
	}

	public void cleanCachedBitmaps() {
		mCachedBitmaps.clear();
	}

	/**
	 * Returns the live set; changes made through it trigger no redraw.
	 */
	public Set<Integer> getSelectedImages() {
		return mSelectedPhotos;
	}

	public void setSelectedImages(Collection<Integer> selectedImages) {
		mSelectedPhotos.clear();
		if (selectedImages != null) {
			mSelectedPhotos.addAll(selectedImages);
		}
		notifyDataSetChanged();
	}

	/**
	 * Returns -1 unless single-choice mode is on and exactly one photo is selected.
	 */
	public int getSelectedImage() {
		return mSingleChoiceMode && mSelectedPhotos.size() == 1 ? mSelectedPhotos.iterator().next() : -1;
	}

	/**
	 * Replaces the selection with the given id before trying to start editing. If editing or
	 * sorting is already on, the nested call does nothing, so the selection changes without a
	 * redraw.
	 */
	public void startEditing(boolean singleChoiceMode, Integer selectedAlbumPhotoId) {
		mSelectedPhotos.clear();
		mSelectedPhotos.add(selectedAlbumPhotoId);
		startEditing(singleChoiceMode);
	}

	public void startEditing(boolean singleChoiceMode) {
		if (!mIsEditing && !mIsSorting) {
			mIsEditing = true;
			mSingleChoiceMode = singleChoiceMode;
			notifyDataSetChanged();
		}
	}

	/**
	 * Clears the selection without telling the listener.
	 */
	public void stopEditing() {
		if (mIsEditing) {
			mIsEditing = false;
			mSelectedPhotos.clear();
			notifyDataSetChanged();
		}
	}

	/**
	 * Replays saved moves by pid against the current grid, because the slots may differ after a
	 * restore. A null predecessor targets (0,0). When moving forward, the target is the
	 * predecessor's slot, which it vacates as the photos shift back. When moving backward, the
	 * target is one slot past the predecessor; with 3 columns, a photo at (1,1) whose predecessor
	 * is at (0,1) goes to (0,2). Replayed moves pass through onMoveItem, which rebuilds the log,
	 * and unknown pids are skipped.
	 */
	public void startSorting(Parcelable savedState) {
		if (!mIsEditing && !mIsSorting) {
			mIsSorting = true;
			mMovedPhotos = new LinkedList<Pair<String, String>>();
			if (savedState != null) {
				for (Pair<String, String> pids : ((SavedMovedPhotos) savedState).pids) {
					Position movePhotoPos = getPositionByPid(pids.first);
					if (movePhotoPos != null) {
						if (pids.second != null) {
							Position afterPhotoPos = getPositionByPid(pids.second);
							if (afterPhotoPos != null) {
								if (comparePositions(movePhotoPos, afterPhotoPos) > 0) {
									afterPhotoPos.inc();
								}
								onMoveItem(movePhotoPos, afterPhotoPos);
							}
						} else {
							Position afterPhotoPos = new Position(mGridColumnCount, 0, 0);
							onMoveItem(movePhotoPos, afterPhotoPos);
						}
					}
				}
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Linear scan of the grid that returns the first slot with the pid, or null when none matches.
	 */
	private Position getPositionByPid(String pid) {
		for (int i = 0; i < mGridItems.size(); i++) {
			List<ExtendedPhotoInfo> gridRow = mGridItems.get(i);
			for (int j = 0; j < gridRow.size(); j++) {
				if (TextUtils.equals(gridRow.get(j).photoInfo.pid, pid)) {
					return new Position(mGridColumnCount, i, j);
				}
			}
		}
		return null;
	}

	/**
	 * Drops the move log. A non-null grid replaces the rows; otherwise the reordered rows are
	 * kept.
	 */
	public void stopSorting(List<List<ExtendedPhotoInfo>> grid) {
		if (mIsSorting) {
			mIsSorting = false;
			mMovedPhotos = null;
			if (grid != null) {
				mGridItems = grid;
			}
			notifyDataSetChanged();
		}
	}

	public boolean isEditing() {
		return mIsEditing;
	}

	public boolean isSorting() {
		return mIsSorting;
	}

	/**
	 * Returns null when not sorting. The wrapper holds the live log list.
	 */
	public Parcelable saveMovedPhotos() {
		return mMovedPhotos == null ? null : new SavedMovedPhotos(mMovedPhotos);
	}

	/**
	 * Builds "after-moved" pairs joined by commas, writing "0" when a photo went to the first
	 * slot; for example, the log [(p5, p2), (p7, null)] gives "p2-p5,0-p7". Returns an empty
	 * string when not sorting.
	 */
	public String getSortQueryPids() {
		if (mMovedPhotos == null) {
			return "";
		}
		StringBuilder stringBuilder = new StringBuilder();
		for (Iterator<Pair<String, String>> iterator = mMovedPhotos.iterator(); iterator.hasNext();) {
			Pair<String, String> next = iterator.next();
			stringBuilder.append(next.second == null ? "0" : next.second); // afterPhotoId
			stringBuilder.append('-');
			stringBuilder.append(next.first); // movePhotoId
			if (iterator.hasNext()) {
				stringBuilder.append(',');
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * Toggles one id, dropping all others first in single-choice mode, and returns true when the
	 * id ends up selected. The listener gets the new count.
	 */
	public boolean changeSelection(int albumPhotoId) {
		boolean isSelected = mSelectedPhotos.contains(albumPhotoId);
		if (isSelected) {
			mSelectedPhotos.remove(albumPhotoId);
		} else {
			if (mSingleChoiceMode) {
				mSelectedPhotos.clear();
			}
			mSelectedPhotos.add(albumPhotoId);
		}
		if (mListener != null) {
			mListener.onSelectionChanged(mSelectedPhotos.size());
		}
		notifyDataSetChanged();
		return !isSelected;
	}

	/**
	 * Returns whether this id's state changed. In single-choice mode, other ids are dropped even
	 * when the result is false. The listener is notified even when nothing changed.
	 */
	public boolean setSelected(int albumPhotoId, boolean isSelected) {
		boolean result;
		if (isSelected) {
			if (mSingleChoiceMode) {
				result = mSelectedPhotos.contains(albumPhotoId) != isSelected;
				mSelectedPhotos.clear();
				mSelectedPhotos.add(albumPhotoId);
			} else {
				result = mSelectedPhotos.add(albumPhotoId);
			}
		} else {
			result = mSelectedPhotos.remove(albumPhotoId);
		}
		if (mListener != null) {
			mListener.onSelectionChanged(mSelectedPhotos.size());
		}
		notifyDataSetChanged();
		return result;
	}

	/**
	 * position and index are set only by bindGridLine; flow binding leaves them unchanged.
	 */
	public static class ViewHolder {
		public int position;
		public int index;

		public View root;
		public FiledImageView image;
		public View dimmer;
		public final ImageButton dragButton;

		ViewHolder(View root) {
			this.root = root;
			image = (FiledImageView) root.findViewById(R.id.image);
			dimmer = root.findViewById(R.id.dimmer);
			dragButton = (ImageButton) root.findViewById(R.id.drag_button);
		}
	}
}
