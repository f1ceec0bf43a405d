/*
 * Shows a user's or community's photos. When the inflated layout contains the pager, two tabs hold
 * AllPhotosFragment and AllAlbumsFragment, both given the intent extras; otherwise a message
 * explains there are no photos. The adapter keeps the fragment instances so that back, up and
 * deletion callbacks can reach them; deleting photos refreshes albums and the other way round.
 * Changing tabs ends any action mode registered through setActionMode. A RESULT_OK for a request
 * whose low 16 bits are neither 254 nor 253 is handed back to the caller and the activity
 * finishes.
 */
package ru.pelraro.my.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.pelraro.my.R;
import ru.pelraro.my.fragment.photos.AllAlbumsFragment;
import ru.pelraro.my.fragment.photos.AllPhotosFragment;
import ru.pelraro.my.remote.model.Community;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.ui.TabPageIndicator;
import ru.pelraro.my.util.PrefUtils;

public class PhotosActivity extends MainMenuActivity {
	private ActionMode mActionMode;
	private ViewPager mViewPager;
	private PageAdapter mPagerAdapter;
	private AllAlbumsFragment mAlbumsFragment;
	private AllPhotosFragment mPhotosFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mViewPager = (ViewPager) findViewById(R.id.fragment_container);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.photos));

		// The pager view exists only in the layout chosen when photos are available; without it
		// the empty-state text is set up instead.
		if (mViewPager != null)  {
			setupPagerLayout(actionBar);
		} else {
			setupNoPhotosLayout();
		}
	}

	private void setupPagerLayout(ActionBar actionBar) {
		Bundle bundle = getIntent().getExtras();
		mPagerAdapter = new PageAdapter(bundle, getSupportFragmentManager());
		mViewPager.setAdapter(mPagerAdapter);
		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(mViewPager);
		// Switching tabs finishes an open action mode so it does not stay active over the other
		// tab.
		indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				if (mActionMode != null) {
					mActionMode.finish();
				}
			}
		});
	}

	private void setupNoPhotosLayout() {
		TextView noPhotoTv = (TextView) findViewById(R.id.no_photo);
		User owner = getIntent().getParcelableExtra("owner");
		// A Community owner gets its own message before the current-user check; an "owner" extra
		// is required because owner.uid is read.
		if (owner instanceof Community) {
			noPhotoTv.setText(R.string.no_photos_community);
		} else if (PrefUtils.isCurrentUser(owner.uid)) {
			noPhotoTv.setText(R.string.no_photos_self);
		} else {
			noPhotoTv.setText(R.string.no_photos);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// fragment request codes are packed into the lower 16 bits
		int shortRequestCode = requestCode & 0xFFFF;
		// For example requestCode 0x10FE masks to 254 and is ignored, while 0x1005 masks to 5 and,
		// with RESULT_OK, forwards data and finishes.
		if (shortRequestCode != 254
		 && shortRequestCode != 253) {
			if (resultCode == RESULT_OK) {
				setResult(resultCode, data);
				finish();
				return;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The photos fragment gets the first chance to consume back, and only while it is visible;
		// returning true stops the default handling.
		if (mPhotosFragment != null && mPhotosFragment.isVisible()) {
			if (mPhotosFragment.onBackPressed()) {
				return;
			}
		}
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isSupported = false;
		if (item.getItemId() == android.R.id.home) {
			// Up on the photos tab is decided by the fragment, whose return value becomes the
			// result; otherwise the activity simply finishes.
			if (mPhotosFragment != null && mPhotosFragment.isVisible()) {
				isSupported = mPhotosFragment.onOptionsItemSelected(item);
			} else {
				finish();
				isSupported = true;
			}
		} else {
			isSupported = super.onOptionsItemSelected(item);
		}
		return isSupported;
	}

	@Override
	protected int getContentLayoutResId() {
		// Requires non-null extras; a missing "photos_available" reads as false and selects the
		// no-photos layout.
		return getIntent().getExtras().getBoolean("photos_available") ? R.layout.ac_album : R.layout.ac_no_photos;
	}

	public void setActionMode(ActionMode mode) {
		mActionMode = mode;
	}

	/**
	 * Maps tab 0 to all photos and tab 1 to albums; getItem, instantiateItem and getPageTitle must
	 * agree with getCount.
	 */
	private class PageAdapter extends FragmentPagerAdapter  {

		private Bundle mBundle;

		public PageAdapter(Bundle bundle, FragmentManager fm) {
			super(fm);
			mBundle = bundle;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fr;
			switch (position) {
				case 0:
					fr = new AllPhotosFragment();
					break;
				case 1:
					fr = new AllAlbumsFragment();
					break;
				default:
					throw new IllegalArgumentException("Album activity doesn't have fragment #" + position);
			}
			// Both fragments share the same intent extras Bundle as their arguments.
			fr.setArguments(mBundle);
			return fr;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// FragmentPagerAdapter calls instantiateItem even when it reattaches an existing
			// fragment, whereas getItem runs only for new ones, so capturing references here keeps
			// them valid after recreation.
			Object object = super.instantiateItem(container, position);
			switch (position) {
				case 0:
					mPhotosFragment = (AllPhotosFragment) object;
					break;
				case 1:
					mAlbumsFragment = (AllAlbumsFragment) object;
					break;
			}
			return object;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return getResources().getString(R.string.photos);
				case 1:
					return getResources().getString(R.string.albums);
				default:
					throw new IllegalArgumentException("No such tab in PhotosActivity");
			}
		}
	}

	/**
	 * Deleting photos can change album contents, so the albums tab reloads if it has been created.
	 */
	public void onPhotosDeleted() {
		if (mAlbumsFragment != null) {
			mAlbumsFragment.refresh();
		}
	}

	/**
	 * Deleting albums can remove photos, so the photos tab reloads if it exists.
	 */
	public void onAlbumsDeleted() {
		if (mPhotosFragment != null) {
			mPhotosFragment.refresh();
		}
	}
}
