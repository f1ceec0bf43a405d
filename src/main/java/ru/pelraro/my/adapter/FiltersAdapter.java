/*
 * Lists geo entries for a pick-by-name filter, in two sections: the "top" entries, then a gap row,
 * then the full list. filter keeps entries whose lower-cased name starts with the lower-cased
 * text. When filtering, it also drops from the full list any entry whose id is already among the
 * filtered top entries. Both setters rerun the current filter, so a new list obeys the text
 * already typed. getCount, getItem and getItemViewType share one layout rule: the gap sits just
 * after the top entries and appears only when both filtered lists are non-empty. Otherwise the one
 * non-empty list is shown alone, with the full list preferred.
 */
package ru.pelraro.my.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.model.GeoParam;

public class FiltersAdapter extends BaseAdapter {

    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_GAP = 1;

	private Context mContext;

	private List<GeoParam> mTopItems;
    private List<GeoParam> mAllItems;

	/**
	 * What the list shows. With an empty filter these are the source lists themselves, and no
	 * de-duplication is applied.
	 */
	private List<GeoParam> mTopItemsFiltered;
	private List<GeoParam> mAllItemsFiltered;

	/**
	 * Last filter text, stored lower-cased once non-empty, and reused by setTopItems and
	 * setAllItems.
	 */
	private String mFilter;

	private String mSelectedItemId;

	public FiltersAdapter(Context context) {
		this(context, null, null);
	}

	public FiltersAdapter(Context context, List<GeoParam> allItems, List<GeoParam> topItems) {
		mContext = context;
		mAllItems = allItems;
		mAllItemsFiltered = allItems;
        mTopItems = topItems;
		mTopItemsFiltered = topItems;
	}

	public void setTopItems(List<GeoParam> topItems) {
		mTopItems = topItems;
        filter(mFilter);
	}

    public void setAllItems(List<GeoParam> allItems) {
		mAllItems = allItems;
        filter(mFilter);
	}

	public void setSelectedItem(String selectedItemId) {
        mSelectedItemId = selectedItemId;
	}

	public void filter(String filter) {

		mFilter = filter;

		// TextUtils.isEmpty covers both null and "", so a null filter from the setters restores
		// the unfiltered lists.
		if (TextUtils.isEmpty(filter)) {
			mTopItemsFiltered = mTopItems;
			mAllItemsFiltered = mAllItems;
		} else {
			mFilter = mFilter.toLowerCase();

			if (mTopItems != null) {
				mTopItemsFiltered = new ArrayList<GeoParam>();
				for (GeoParam gp : mTopItems) {
					if (gp.name.toLowerCase().startsWith(mFilter)) {
						mTopItemsFiltered.add(gp);
					}
				}
			}

            if (mAllItems != null) {
                mAllItemsFiltered = new ArrayList<>();
                for (GeoParam gp : mAllItems) {
                    if (gp.name.toLowerCase().startsWith(mFilter)) {
						// Matching is by id, so an entry with a matching name that also appears in
						// the filtered top list is shown only once, in the top section.
						boolean inTopList = false;
						if (mTopItemsFiltered != null)
						for (GeoParam topGp : mTopItemsFiltered) {
							if (topGp.id.equals(gp.id)) {
								inTopList = true;
								break;
							}
						}
						if (!inTopList) {
							mAllItemsFiltered.add(gp);
						}
					}
                }
            }
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
        if (displayBothLists()) {
            // Example: 2 top and 3 all entries give 6 rows: positions 0 and 1 are top, 2 is the
            // gap, and 3 to 5 are all entries.
            return mAllItemsFiltered.size() + mTopItemsFiltered.size() + 1; // +1 for the gap position
        } else if (mAllItemsFiltered != null && !mAllItemsFiltered.isEmpty()){
            return mAllItemsFiltered.size();
        } else if (mTopItemsFiltered != null && !mTopItemsFiltered.isEmpty()) {
            return mTopItemsFiltered.size();
        }
        return 0;
	}

	@Override
	public GeoParam getItem(int position) {
        if (displayBothLists()) {
            if (position < mTopItemsFiltered.size()) {
                return mTopItemsFiltered.get(position);
            } else if (position == mTopItemsFiltered.size()) {
                return null; // gap position
            } else {
                // Skips the top entries and the gap row. In the example above, position 3 maps to
                // index 3 - 2 - 1 = 0.
                return mAllItemsFiltered.get(position - mTopItemsFiltered.size() - 1);
            }
        } else if (mAllItemsFiltered != null && !mAllItemsFiltered.isEmpty()) {
            return mAllItemsFiltered.get(position);
        } else if (mTopItemsFiltered != null && !mTopItemsFiltered.isEmpty()) {
            return mTopItemsFiltered.get(position);
        }
        return null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids carry no identity.
		return 0;
	}

	@Override
	public boolean isEnabled(int position) {
        // Only the gap row is disabled, so it cannot be clicked or selected.
        return getItemViewType(position) == VIEW_TYPE_ITEM;
	}

	@Override
	public int getItemViewType(int position) {
        // The gap type is reported only while both sections show; otherwise every position is an
        // item.
        if (displayBothLists() && position == getGapPosition()) {
            return VIEW_TYPE_GAP;
        }
		return VIEW_TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		// The gap and the item types, whether or not the gap is shown now.
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = LayoutInflater.from(mContext);

        if (getItemViewType(position) == VIEW_TYPE_GAP) {
            // Returned before convertView is used. Because the gap has its own type, the ListView
            // never passes a gap view as convertView for an item row.
            return inflater.inflate(R.layout.item_geo_gap, parent, false); // TODO do not recreate view
        }

		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_geo, parent, false);
			holder = new ViewHolder();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv__title);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

        // Never the gap here, because the gap returned earlier, so getItem gives a real entry.
        GeoParam gp = getItem(position);

		holder.tvTitle.setText(gp.name);

		return convertView;
	}

	private static class ViewHolder {
		private TextView tvTitle;
	}

    /**
     * @return gap position, depending on number of items in mTopItemsFiltered
     */
    private int getGapPosition() {
        // Equal to the filtered top count, so the gap follows the last top entry directly.
        return mTopItemsFiltered.size();
    }

    /**
     * @return true if both top and all items lists are not empty and should be displayed
     * @see #mTopItemsFiltered
     * @see #mAllItemsFiltered
     */
    private boolean displayBothLists() {
        return mTopItemsFiltered != null
                && mAllItemsFiltered != null
                && !mAllItemsFiltered.isEmpty()
                && !mTopItemsFiltered.isEmpty();
    }

}
