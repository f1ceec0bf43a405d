/*
 * Shows MediaStore images one per page in a swipeable pager and lets the user tick which ones are
 * selected, then hands the selected IDs back to the caller. onCreate takes the IDs and selection
 * from saved state or from intent extras, and on a fresh start runs a one-shot cursor query.
 * onLoadFinished fills mImages and moves the pager to the image that should be shown. Page changes
 * update mCurrentPosition and the checkbox, checkbox changes update mSelectedImages, and both
 * refresh the action bar title.
 */
package ru.pelraro.my.activity;

import android.app.ActionBar;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashSet;

import ru.pelraro.my.R;
import ru.pelraro.my.ui.SuspendableViewPager;
import ru.pelraro.my.ui.imagezoom.ImageViewTouch;
import ru.pelraro.my.ui.imagezoom.graphics.FastBitmapDrawable;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.Utils;

public class MultiImagePreviewActivity extends ImagePreviewActivity
    implements LoaderManager.LoaderCallbacks<Cursor>, ViewPager.OnPageChangeListener,
        CompoundButton.OnCheckedChangeListener {
    
    private static final String STATE_IMAGE_IDS = "image_ids";
    private static final String STATE_CURRENT_POSITION = "current_pos";
    private static final String STATE_SELECTED_IDS = "selected_ids";
    private static final String STATE_STARTUP_ID = "startup_id";
    
    private SuspendableViewPager mPager;
    private GalleryAdapter mAdapter;
    private CheckBox mCheckBox;
    private ArrayList<Long> mImages = new ArrayList<Long>();
    private HashSet<Long> mSelectedImages = new HashSet<Long>();
    /**
     * -1 means no page has been selected yet; checkbox events are then ignored and saved state
     * falls back to mStartupImageId.
     */
    private int mCurrentPosition = -1;
    /**
     * Read from the "selected" extra; when true the query is limited to the selected IDs and the
     * title shows the page position instead of the selected count.
     */
    private boolean mSelectedOnly;
    /**
     * ID of the image to show once loading finishes; it comes from the "photo_id" extra (default
     * 0) or from saved state.
     */
    private long mStartupImageId;

    @Override
    protected int getLayoutResId() {
        return R.layout.ac_multi_image_preview;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPager = (SuspendableViewPager) findViewById(R.id.pager);
        mCheckBox = (CheckBox) findViewById(R.id.check);
        
        // The adapter must exist before the restore branch below calls notifyDataSetChanged on it.
        initPager();
        mCheckBox.setOnCheckedChangeListener(this);

        ActionBar actionBar = getActionBar();
        actionBar.setLogo(getResources().getDrawable(R.drawable.ic_photo_chooser_all));

        mSelectedOnly = getIntent().getBooleanExtra("selected", false);
        long[] startupIdsSelected;
        if (savedInstanceState != null) {
            mStartupImageId = savedInstanceState.getLong(STATE_STARTUP_ID);
            startupIdsSelected = savedInstanceState.getLongArray(STATE_SELECTED_IDS);
            Utils.longPrimitiveToCollection(savedInstanceState.getLongArray(STATE_IMAGE_IDS), mImages);
            mCurrentPosition = savedInstanceState.getInt(STATE_CURRENT_POSITION);
            // Restored IDs are shown directly; no query runs after recreation, so the saved list
            // and its order are kept.
            mAdapter.notifyDataSetChanged();
        } else {
            mStartupImageId = getIntent().getLongExtra("photo_id", 0);
            startupIdsSelected = getIntent().getLongArrayExtra("selected_image_ids");
        }
        Utils.longPrimitiveToCollection(startupIdsSelected, mSelectedImages);
        // The loader only runs on a fresh start; after recreation mImages already holds the saved
        // list.
        if (savedInstanceState == null) {
            getSupportLoaderManager().initLoader(0, null, this);
        }
    }

    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the ID of the visible image when a page is selected, otherwise keeps the original
        // startup ID.
        if (mCurrentPosition >= 0) {
            outState.putLong(STATE_STARTUP_ID, mImages.get(mCurrentPosition));
        } else {
            outState.putLong(STATE_STARTUP_ID, mStartupImageId);
        }
        
        outState.putLongArray(STATE_IMAGE_IDS, Utils.longCollectionToPrimitive(mImages));
        outState.putInt(STATE_CURRENT_POSITION, mCurrentPosition);
        outState.putLongArray(STATE_SELECTED_IDS, Utils.longCollectionToPrimitive(mSelectedImages));
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // The ready action returns the selected IDs with RESULT_OK and closes the screen.
            case R.id.menu_ready:
                Intent data = new Intent();
                data.putExtra("selected_image_ids", Utils.longCollectionToPrimitive(mSelectedImages));
                setResult(RESULT_OK, data);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Uri getCurrentImageUri() {
        // Needs mCurrentPosition >= 0; at -1 the list lookup throws.
        return ContentUris.withAppendedId(PhotoPickerActivity.MEDIA_STORE_IMAGES, 
                mImages.get(mCurrentPosition));
    }
    
    @Override
    protected void quit(boolean curPhotoSelected) {
        // The current selection is still returned, under RESULT_CANCELED; curPhotoSelected is not
        // used.
        Intent data = new Intent();
        data.putExtra("selected_image_ids", Utils.longCollectionToPrimitive(mSelectedImages));
        setResult(RESULT_CANCELED, data);
        finish();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Positions outside the loaded list are ignored, which leaves mCurrentPosition unchanged.
        if (position >= 0 && position < mImages.size()) {
            mCurrentPosition = position;
            Long pickedId = mImages.get(mCurrentPosition);
            // setChecked may fire onCheckedChanged, but the box then matches the set, so only the
            // title is refreshed.
            mCheckBox.setChecked(mSelectedImages.contains(pickedId));
            setActionBarTitle();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (mCurrentPosition < 0) {
            return;
        }
        Long pickedId = mImages.get(mCurrentPosition);
        boolean isPicked = mSelectedImages.contains(pickedId);
        // The set changes only when the box and the set disagree, so syncing the box from
        // onPageSelected leaves the selection intact.
        if (isPicked && !isChecked) {
            mSelectedImages.remove(pickedId);
        }
        if (!isPicked && isChecked) {
            mSelectedImages.add(pickedId);
        }
        setActionBarTitle();
    }
    
    private void initPager() {
        mAdapter = new GalleryAdapter();
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(this);
    }
    
    private void setActionBarTitle() {
        ActionBar actionBar = getActionBar();
        // Example: selected-only mode on the third of 5 images gives "3 <from> 5"; otherwise 2
        // ticked out of 40 gives "2 <from> 40".
        if (mSelectedOnly) {
            actionBar.setTitle(buildFromToTitle(mCurrentPosition + 1, mImages.size()));
        } else {
            actionBar.setTitle(buildFromToTitle(mSelectedImages.size(), mImages.size()));
        }
    }
    
    private String buildFromToTitle(int from, int to) {
        // A zero count or an empty list yields a null title, for example when nothing is ticked.
        if (from == 0 || to == 0) {
            return null;
        }
        return new StringBuilder(Integer.toString(from)).append(" ").append(getString(R.string.from))
                .append(" ").append(to).toString();
    }
    
    /**
     * Each page object is its root view, so isViewFromObject is a plain equality check.
     */
    private class GalleryAdapter extends PagerAdapter {

        public GalleryAdapter() {
        }

        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            DebugLog.e(TAG, "Pager instantiates item: " + position);
            
            View root = View.inflate(MultiImagePreviewActivity.this, 
                    R.layout.item_imagepreview, null);
            ImageViewTouch imageView = (ImageViewTouch)root.findViewById(R.id.photo);
            setupImageView(imageView);
            // Zooming past the threshold turns paging off, so swipes pan the zoomed image instead
            // of changing page.
            imageView.setZoomListener(new ImageViewTouch.OnZoomListener() {
                
                @Override
                public void onZoomeEnd(float currentZoom) {
                }
                
                @Override
                public void onZoom(float currentZoom) {
                    // Paging is allowed only while the image is (almost) not zoomed in
                    if (currentZoom <= 1.19f) {
                        mPager.setPagingEnabled(true);
                    } else {
                        mPager.setPagingEnabled(false);
                    }
                }
            });
            TextView errorView = (TextView) root.findViewById(R.id.error_view);
            // The bitmap is loaded asynchronously; errorView is passed along with the target view.
            loadPreviewImage(mImages.get(position), imageView, errorView);
            
            container.addView(root);
            
            return root;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            DebugLog.e(TAG, "Pager destroys item: " + position);
            
            View root = (View) object;
            ImageView imageView = (ImageView) root.findViewById(R.id.photo);
            if (imageView != null) {
                Drawable drawable = imageView.getDrawable();
                if (drawable != null) {
                    if (drawable instanceof FastBitmapDrawable) {
                        Bitmap bitmap = ((FastBitmapDrawable)drawable).getBitmap();
                        // The drawable is detached before the bitmap is recycled, so the view
                        // never draws a recycled bitmap.
                        imageView.setImageDrawable(null);
                        bitmap.recycle();
                    }
                }
            }
            container.removeView(root);
        }
        
        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes every page rebuild on notifyDataSetChanged, so pages
            // follow a reloaded list.
            return POSITION_NONE;
        }
        
    }

    private void loadPreviewImage(Long id, ImageViewTouch targetView, TextView errorView) {
        Uri uri = ContentUris.withAppendedId(PhotoPickerActivity.MEDIA_STORE_IMAGES, id);
        // executeParallel lets neighbouring pages load their bitmaps at the same time.
        new LoadBitmapAsyncTask(targetView, errorView).executeParallel(uri);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection = null;
        if (mSelectedOnly) {
            // Example: selected IDs {5, 9} give "_id IN (5,9)".
            selection = "_id IN (" + TextUtils.join(",", mSelectedImages) + ")";
        }
        // Only the _id column is read, ordered newest-added first.
        return new CursorLoader(this, PhotoPickerActivity.MEDIA_STORE_IMAGES,
                new String[] { MediaStore.Images.ImageColumns._ID }, selection, null,
                MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            if (data.moveToFirst()) {
                int columnIndex = 0;
                long imageId;
                int i = 0;
                int savedPos = 0;
                
                // The ID to keep on screen is read before mImages is cleared, because clearing
                // invalidates mCurrentPosition as an index.
                long showImageId = mCurrentPosition >= 0 
                        ? mImages.get(mCurrentPosition) : mStartupImageId; 
                mImages.clear();
                do {
                    imageId = data.getLong(columnIndex);
                    mImages.add(Long.valueOf(imageId));
                    if (imageId == showImageId) {
                        // If the ID is not found, savedPos stays 0 and the first image is shown.
                        savedPos = i;
                    }
                    ++i;
                } while (data.moveToNext());
                mAdapter.notifyDataSetChanged();
                // When the pager is already at savedPos, setCurrentItem would not fire
                // onPageSelected, so it is called directly to sync the checkbox and title.
                if (savedPos == mPager.getCurrentItem()) {
                    onPageSelected(savedPos);
                } else {
                    mPager.setCurrentItem(savedPos, false);
                }
            } else {
                // With no images at all the screen shows a toast and closes.
                Toast.makeText(this, R.string.no_photos_general, Toast.LENGTH_SHORT).show();
                finish();
            }
        } finally {
            // The loader is destroyed in every case, so later MediaStore changes do not reload the
            // list.
            getSupportLoaderManager().destroyLoader(0);
        }
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
    
}
