/*
 * Four-column version of the photo-safe adapter. Each group header shows the title and a
 * select-all button, and each child row is a four-cell grid built by setupChildView. The button's
 * icon and action depend on whether every loaded photo in the group is checked. Clicking it checks
 * or unchecks all of them through the listener and refreshes the list.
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

public class PhotoSafeGroupGridAdapter extends PhotoSafeGroupBaseAdapter {

	private static final int GRID_SIZE = 4;

	private SelectAllListener selectAllListener;

	public PhotoSafeGroupGridAdapter(Context context, List<PhotoGroup> groups, PhotoSafeGroupAdapterListener listener) {
		super(context, groups, GRID_SIZE, listener);
		selectAllListener = new SelectAllListener();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		final Context context = parent.getContext();
		GroupHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_photosafe_group_grid, parent, false);
			holder = new GroupHolder(convertView, selectAllListener);
			convertView.setTag(holder);
		} else {
			holder = (GroupHolder) convertView.getTag();
		}
		PhotoGroup group = getGroup(groupPosition);
		holder.titleTextView.setText(group.getTitle(context));
		holder.position = groupPosition;
		// selectAll is true unless every loaded photo is checked, so an empty or still-loading
		// group offers select-all. Level 0 shows that state and level 1 the deselect state.
		holder.selectAll = !isAllSelectedInGroup(groupPosition);
		holder.selectAllImageButton.setImageLevel(holder.selectAll ? 0 : 1);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		return setupChildView(groupPosition, childPosition, convertView, parent, R.layout.item_photosafe_grid_4);
	}

	private static class GroupHolder {

		public final TextView titleTextView;
		public final ImageButton selectAllImageButton;

		public int position;
		public boolean selectAll;

		public GroupHolder(View view, SelectAllListener selectAllListener) {
			titleTextView = (TextView) view.findViewById(R.id.title);
			selectAllImageButton = (ImageButton) view.findViewById(R.id.select_all);
			// Keeping the button unfocusable lets the header row itself still receive group
			// clicks.
			selectAllImageButton.setFocusable(false);
			selectAllImageButton.setOnClickListener(selectAllListener);
			selectAllImageButton.setTag(this);
		}
	}

	private class SelectAllListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Select all click
			GroupHolder holder = (GroupHolder) v.getTag();
			// This uses the state computed at the last header bind: with 3 of 5 photos checked,
			// selectAll is true and all 5 become checked.
			for (SafePhoto photo : getGroupPhotos(holder.position)) {
				listener.setChecked(photo, holder.selectAll);
			}
			notifyDataSetChanged();
		}

	}
}
