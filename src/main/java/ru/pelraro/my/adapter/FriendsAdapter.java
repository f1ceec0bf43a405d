/*
 * Shows a friends list that can be narrowed by a name filter and, when grouping is on, split into
 * alphabetical sections for fast scrolling. mFriends holds the full list and mFilteredFriends the
 * list on screen; FriendsFilter builds the latter and publishes it. With grouping on, the full
 * list is sorted in place by FriendsFullComparator, and divideIntoSections turns runs of equal
 * first letters into sections. divideIntoSections must be called after data or filter changes,
 * because getSections and the position lookups only read what it last stored.
 */
package ru.pelraro.my.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.fragment.friends.FriendsComparator;
import ru.pelraro.my.fragment.friends.FriendsFullComparator;
import ru.pelraro.my.remote.model.Person;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.volley.AvatarImageView;
import ru.pelraro.my.util.DateUtil;
import ru.pelraro.my.util.UserInfoHelper;

public class FriendsAdapter extends BaseAdapter implements RefreshableAdapter, SectionIndexer, Filterable {
	/**
	 * Full list; the filter always starts from it, and grouping sorts it in place.
	 */
	protected List<User> mFriends;
	/**
	 * List on screen; it is the same reference as mFriends until a non-empty filter is published.
	 */
	protected List<User> mFilteredFriends;
	protected FriendsComparator mFriendsComparator;
	protected boolean mIsNeedGrouping;
	
	/**
	 * mSections and mSectionsPositions run in parallel: section i starts at position
	 * mSectionsPositions.get(i).
	 */
	protected Object[] mSections;
	protected List<Integer> mSectionsPositions;


	protected Context mContext;
	/**
	 * When false, rows hide the visit time.
	 */
	protected boolean mIsNeedLastVisitInfo = true;

	public FriendsAdapter(Context context, List<User> friends) {
		mContext = context;

		// Grouping is still false here, so the constructor never sorts; sorting waits for
		// setIsNeedGrouping(true).
		setFriends(friends);
	}

	@Override
	public boolean hasData() {
		// Judged on the full list, so a filter that matches nobody still counts as having data.
		return mFriends != null && mFriends.size() > 0;
	}

	@Override
	public int getCount() {
		if (mFilteredFriends != null) {
			return mFilteredFriends.size();
		}
		return 0;
	}

	@Override
	public User getItem(int position) {
		if (mFilteredFriends != null) {
			return mFilteredFriends.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View result = null;

		if (convertView == null) {
			result = newView(position);
		} else {
			result = convertView;
		}
		bindView(position, result);

		return result;
	}

	private View newView(int position) {
		View view = View.inflate(mContext, R.layout.item_friend, null);
		view.setTag(new ViewHolder(view));
		return view;
	}

	protected void bindView(int position, View view) {

		// Rows are bound as Person, so every item must be a Person.
		Person friend = (Person) mFilteredFriends.get(position);

		ViewHolder holder = (ViewHolder) view.getTag();
		holder.name.setText(friend.fullName);

		final String userInfo = UserInfoHelper.getExtendedInfo(friend);

		if (!TextUtils.isEmpty(userInfo)) {
			holder.info.setText(userInfo);
			holder.info.setVisibility(View.VISIBLE);
		} else {
			holder.info.setVisibility(View.GONE);
		}

		// A lastVisit of 0 counts as unknown, and the time line is hidden.
		if (mIsNeedLastVisitInfo && friend.lastVisit != 0) {

			holder.avatar.setOnline(friend.isOnline);

			if (friend.isOnline) {
				holder.visitTime.setVisibility(View.VISIBLE);
				holder.visitTime.setText(R.string.online);
			} else {
				holder.visitTime.setVisibility(View.VISIBLE);
				holder.visitTime.setText(DateUtil.formatFeedDate(friend.lastVisit));
			}
		} else {
			holder.visitTime.setVisibility(View.GONE);
		}

		holder.avatar.setAvatar(friend, User.AVATAR_MIDDLE);

	}

	public char getFirstLetterOfName(User person) {
		return getFriendsComparator().getFirstLetterOfName(person);
	}

	public void setFriends(List<User> friends) {
		mFriends = friends;
		// The filter is reset to the full list, so any earlier filtering is dropped.
		mFilteredFriends = mFriends;
		if(mIsNeedGrouping) {
			// Collections.sort reorders the caller's own list, and with it the filtered view,
			// which shares that reference.
			Collections.sort(mFriends, new FriendsFullComparator());
		}
	}

	public void setIsNeedGrouping(boolean isNeedGrouping) {
		mIsNeedGrouping = isNeedGrouping;
		if(mIsNeedGrouping) {
			Collections.sort(mFriends, new FriendsFullComparator());
		}
	}
	
	/**
	 * Builds section letters and their start positions from mFilteredFriends; example: Alex, Anna, Boris
	 * give sections A, B at positions 0, 2. With no items the previous sections stay.
	 */
	public void divideIntoSections() {
		if(mIsNeedGrouping == false) {
			mSections = null;
			mSectionsPositions = null;
			return;
		}
		if (getCount() > 0) {

			List<String> sections = new ArrayList<String>();
			mSectionsPositions = new ArrayList<Integer>();
			FriendsComparator comparator = getFriendsComparator();
			for (int i = 0; i < mFilteredFriends.size(); i++) {
				char firstLetter = comparator.getFirstLetterOfName(mFilteredFriends.get(i));
				// A new section opens whenever the first letter differs from the previous row's,
				// so the letters group only if the list is sorted.
				if (i == 0 || (firstLetter != comparator.getFirstLetterOfName((mFilteredFriends.get(i - 1))))) {
					sections.add(String.valueOf(firstLetter));
					mSectionsPositions.add(i);
				}
			}

			mSections = sections.toArray();
		}
	}

	@Override
	public Object[] getSections() {
		return mSections;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		// Reads positions unchecked, so divideIntoSections must have run with grouping on and the
		// index must be in range.
		return mSectionsPositions.get(sectionIndex);
	}

	@Override
	public int getSectionForPosition(int position) {
		// No sections yet means every position reports section 0.
		if (mSectionsPositions == null) {
			return 0;
		}
		int section = 0;
		// Finds the last section starting at or before the position. With starts [0, 2, 5],
		// position 3 passes 0 and 2, stops at 5, and yields section 1.
		for (int i = 0; i < mSectionsPositions.size(); i++) {
			if (mSectionsPositions.get(i) <= position) {
				section = i;
			} else {
				break;
			}
		}
		return section;
	}
	
	/**
	 * Created once and reused for section letters.
	 */
	private FriendsComparator getFriendsComparator() {
		if (mFriendsComparator == null) {
			mFriendsComparator = new FriendsComparator();
		}
		return mFriendsComparator;
	}

	protected static class ViewHolder {
		public AvatarImageView avatar;
		public TextView name;
		public TextView info;
		public TextView visitTime;

		public ViewHolder(View rootView) {
			avatar = (AvatarImageView) rootView.findViewById(R.id.avatar);
			name = (TextView) rootView.findViewById(R.id.name);
			info = (TextView) rootView.findViewById(R.id.info);
			visitTime = (TextView) rootView.findViewById(R.id.visit_time);
		}
	}
	
	
	@Override
	public Filter getFilter() {
		// A new filter on each call, sharing this adapter's lists.
		return new FriendsFilter();
	}
	
	public boolean isFiltered() {
		// Compares sizes only, so a filter that keeps every friend reports false.
		return mFriends.size() != mFilteredFriends.size();
	}

	private class FriendsFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			List<User> newFilteredFriends;
			String filterString = constraint.toString().toLowerCase();

			// An empty constraint returns the full list itself, not a copy.
			if (constraint.length() == 0) {
				newFilteredFriends = mFriends;
			} else {
				newFilteredFriends = new ArrayList<User>();
				for (User friend : mFriends) {
					// Case-insensitive substring match on the full name, so "nn" matches "Anna".
					if (friend.fullName.toLowerCase().contains(filterString)) {
						newFilteredFriends.add(friend);
					}
				}
			}

			final FilterResults results = new FilterResults();
			results.count = newFilteredFriends.size();
			results.values = newFilteredFriends;
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Android's Filter calls this on the UI thread after performFiltering runs on a worker
			// thread, so the list swap and redraw happen there.
			mFilteredFriends = (List<User>) results.values;
			notifyDataSetChanged();
		}
	}

	public void setShowVisitInfo(boolean needVisitInfo) {
		mIsNeedLastVisitInfo = needVisitInfo;
	}

}
