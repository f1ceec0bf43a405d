/*
 * Shows a group of photos in a vertical pager whose adapter adds one extra page before and after
 * them, and swiping onto either extra page finishes the activity. The arguments give the photo
 * list and the database id of the photo to open first, and that id is kept across state saves.
 * Once the view exists, the id is used to position the pager. Each time a photo page is selected,
 * the date label and the action bar title "n from total" are filled in at once. A background task
 * looks up the country and city names in the local database and sets the place label when it
 * finishes.
 */
package ru.pelraro.my.fragment.photosafe;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.photosafe.PhotosafeGalleryAdapter;
import ru.pelraro.my.cache.MyProviderDbHelper;
import ru.pelraro.my.fragment.gallery.BaseGalleryFragment;
import ru.pelraro.my.remote.model.Location;
import ru.pelraro.my.remote.model.SafePhoto;
import ru.pelraro.my.remote.request.AsyncTask;
import ru.pelraro.my.ui.VerticalSwipeableViewPager;
import ru.pelraro.my.util.DateUtil;

public class PhotosafeGalleryFragment extends BaseGalleryFragment {
	private static final String EXTRA_PHOTO_GROUP = "photo_group";
	private static final String STATE_SELECTED_PHOTO_ID = "selected_photo";
	private static final String EXTRA_SELECTED_IMAGE_ID = "image_uri";
	
	private VerticalSwipeableViewPager mPager;
	private View mBottomPanel;
	private PhotosafeGalleryAdapter mAdapter;
	private TextView mPlaceView;
	private TextView mDateView;
	
	/**
	 * Database id of the photo on screen: taken from the arguments, replaced by saved state, and
	 * updated on every photo page selection.
	 */
	private long mSelectedImageId;
	private ArrayList<SafePhoto> mPhotoGroup;
	
	@Override
	public void onCreate(Bundle savedBundle) {
		super.onCreate(savedBundle);
		Bundle args = getArguments();
		mSelectedImageId = args.getLong(EXTRA_SELECTED_IMAGE_ID);
		mPhotoGroup = args.getParcelableArrayList(EXTRA_PHOTO_GROUP);
		
		if(savedBundle != null) {
			// Saved state wins over the argument, so recreation returns to the photo the user
			// swiped to; if the key is missing, the argument value is kept.
			mSelectedImageId = savedBundle.getLong(STATE_SELECTED_PHOTO_ID, mSelectedImageId);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedBundle) {
		return inflater.inflate(R.layout.fr_photosafe_gallery, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedBundle) {
		super.onViewCreated(view, savedBundle);
		
		mAdapter = new PhotosafeGalleryAdapter(getActivity(), mPhotoGroup, new SingleTapListener(), new ZoomListener());
		mPager = (VerticalSwipeableViewPager) view.findViewById(R.id.pager);
		mBottomPanel = view.findViewById(R.id.bottom_panel);
		mPlaceView = (TextView) view.findViewById(R.id.place);
		mDateView = (TextView) view.findViewById(R.id.date);
		mPager.setAdapter(mAdapter);
		// Must follow setAdapter, otherwise setCurrentItem has no pages to move to.
		setCurrentItemById();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(STATE_SELECTED_PHOTO_ID, mSelectedImageId);
	}
	
	@Override
	public void onPageSelected(int pos) {
		// The first and last pages are empty edges; reaching them closes the gallery
		if(pos == 0 || pos == mAdapter.getCount() - 1) {
			getActivity().finish();
		}
		// Photo pages are numbered 1 to size and map to list index pos - 1. With 3 photos the
		// pager has 5 pages, page 2 shows mPhotoGroup.get(1), and the title joins 2 and 3 with the
		// "from" string and non-breaking spaces.
		if(pos > 0 && pos <= mPhotoGroup.size()) {
			SafePhoto photo = mPhotoGroup.get(pos - 1);
			mSelectedImageId = photo.dbId;
			populatePhotoInfo(photo);
			String title = pos + "\u00a0" + getString(R.string.from) + "\u00a0" + (mAdapter.getCount() - 2);
			getActivity().getActionBar().setTitle(title);
		}
	}
	
	private void populatePhotoInfo(SafePhoto photo) {
		// creationDate holds seconds and DateUtil takes milliseconds, so 1000 becomes 1000000; the
		// long literal keeps the product in long arithmetic.
		long photoDate = photo.creationDate * 1000L;
		mDateView.setText(DateUtil.getFullDateTimeFormat(photoDate));
		// A new lookup starts on every selection, and whichever finishes sets the place label.
		new PlaceLoaderTask().execute(photo);
	}
	
	@Override
	public void setPanelsVisible(boolean visible) {
		View panel = mBottomPanel;
		if(visible) {
			getActivity().getActionBar().show();
			panel.animate().translationY(0);
		} else {
			getActivity().getActionBar().hide();
			// Slides the panel down by its own height so it sits just off the bottom edge.
			panel.animate().translationY(panel.getHeight());
		}
	}
	
	@Override
	public boolean isPanelsVisible() {
		// Reads the current translation, so while the show animation is still running this reports
		// the panels as hidden.
		return mBottomPanel.getTranslationY() == 0;	
	}
	
	private void setCurrentItemById() {
		// Counting starts at 1 because page 0 is the leading extra page; if no photo has the id,
		// the pager position is left unchanged.
		int pos = 1;
		for(SafePhoto photo : mPhotoGroup) {
		  if(photo.dbId == mSelectedImageId) {
			mPager.setCurrentItem(pos, false);
			break;
		  }
		  pos++;
		}
	}
	
	private class PlaceLoaderTask extends AsyncTask<SafePhoto, Void, String> {
		private final static String COUNTRY_QUERY = "SELECT country_name FROM country WHERE _id=?";
		private final static String CITY_QUERY = "SELECT city_name FROM city WHERE _id=?";
		/**
		 * Taken when the task is created on the main thread, so the background work does not touch
		 * the fragment's activity.
		 */
		private final Context mContext = getActivity().getApplicationContext();
		
		@Override
		protected String doInBackground(SafePhoto... params) {
			// Each task opens its own helper and database and closes it in finally, whether the
			// lookups succeed or throw.
			SQLiteDatabase db = new MyProviderDbHelper(mContext).getReadableDatabase();
			try {
			Location loc = params[0].location;
			String result = null;
			
			// Ids of 1 or less count as no location. With countryId 5 and cityId 0 only the
			// country name is returned; if both are at most 1 the result is null, which hides the
			// label.
			if(loc.countryId > 1 && loc.cityId > 1) {
				result = getCountry(db, loc.countryId) + ", " + getCity(db, loc.cityId);
			} else if(loc.countryId > 1) {
				result = getCountry(db, loc.countryId);
			} else if(loc.cityId > 1) {
				result = getCity(db, loc.cityId);
			}
			
			return result; 
			} finally {
				db.close();
			}
		}
		
		private String getCountry(SQLiteDatabase db, long id) {
			return DatabaseUtils.stringForQuery(db, COUNTRY_QUERY, new String[] { String.valueOf(id) });
		}
		
		private String getCity(SQLiteDatabase db, long id) {
			return DatabaseUtils.stringForQuery(db, CITY_QUERY, new String[] { String.valueOf(id) });
		}
		
		@Override
		protected void onPostExecute(String result) {
			// The fragment may have been detached while the query ran, and its views must not be
			// touched then.
			if(!PhotosafeGalleryFragment.this.isAdded()) {
				return;
			}

			if(result == null) {
				mPlaceView.setVisibility(View.GONE);
			} else {
				mPlaceView.setVisibility(View.VISIBLE);
				mPlaceView.setText(result);
			}
		}
	}
}
