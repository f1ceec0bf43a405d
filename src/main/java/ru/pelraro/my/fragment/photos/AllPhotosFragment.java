/*
 * Lists all of an owner's photos as one stream, on top of BasePhotosFragment, with album-only
 * actions hidden. PhotosRefreshRequest fetches from offset 0, resets the counters and replaces the
 * list, while PhotosAppendRequest fetches later pages. fixOrphanPhotos strips photos without an
 * album id from each page; it lowers the shown total and counts the removals so later server
 * offsets still step past them. Both counters are saved and restored across recreation.
 */
package ru.pelraro.my.fragment.photos;

import android.os.Bundle;
import android.util.Pair;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;

import com.android.volley.Response;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.request.api.PhotoStreamRequest;
import ru.pelraro.my.remote.volley.VolleySingleton;
import ru.pelraro.my.util.PluralsHelper;

public class AllPhotosFragment extends BasePhotosFragment {
    /**
     * Bundle keys for mPhotoCount and mRemovedCount.
     */
    private static final String STATE_TOTAL_COUNT = "state_count";
    private static final String STATE_REMOVED_COUNT = "state_removed_count";

    /**
     * Server total from the last refresh minus the orphans dropped since then; it is shown in the
     * count view and returned by getPhotoCount.
     */
    private int mPhotoCount;

    /**
     * Number of photos dropped for lacking an album id since the last refresh.
     */
    private int mRemovedCount;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On recreation the counters come from the bundle, and the title, count and cover are
        // redrawn without a request.
        if (savedInstanceState != null) {
            mPhotoCount = savedInstanceState.getInt(STATE_TOTAL_COUNT);
            mRemovedCount = savedInstanceState.getInt(STATE_REMOVED_COUNT);
            updateAlbumInfo();
            displayCover();

        }
    }

    @Override
    protected void prepareMenu(Menu menu) {
        super.prepareMenu(menu);
        // Every album-level action is hidden for the combined stream.
        menu.findItem(R.id.menu_add_photo).setVisible(false);
        menu.findItem(R.id.menu_change_cover).setVisible(false);
        menu.findItem(R.id.menu_edit).setVisible(false);
        menu.findItem(R.id.menu_delete).setVisible(false);
        menu.findItem(R.id.menu_share).setVisible(false);
        menu.findItem(R.id.menu_sort).setVisible(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_TOTAL_COUNT, mPhotoCount);
        outState.putInt(STATE_REMOVED_COUNT, mRemovedCount);
    }

    @Override
    protected void updateAlbumInfo() {
        getActivity().getActionBar().setTitle(R.string.albums_all_photos);
        // The number is followed by the plural form of the photos string chosen for that same
        // count.
        mPhotosCountView.setText(mPhotoCount + PluralsHelper.getInstance()
                .getPluralResources().getQuantityString(R.plurals.photos_generic, mPhotoCount));
    }

    @Override
    protected int getPhotoCount() {
        return mPhotoCount;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Delete and move are hidden in selection mode; returning true tells the framework the
        // menu changed.
        menu.findItem(R.id.menu_delete).setVisible(false);
        menu.findItem(R.id.menu_move).setVisible(false);
        return true;
    }

    @Override
    protected void refreshData() {
        // A refresh always starts at offset 0, and its response resets mRemovedCount.
        VolleySingleton.getRequestQueue().add(new PhotosRefreshRequest(getPhotosRequestParams(0),
                this));
    }

    @Override
    public void onAppend(ListAdapter adapter) {
        // The offset is the number of photos already held plus those dropped. With 40 loaded and
        // none dropped, the next page of 20 is requested from offset "40".
        VolleySingleton.getRequestQueue().add(new PhotosAppendRequest(getPhotosRequestParams(
                mPhotos.size() + mRemovedCount), this));
    }


    private void displayCover() {
        // The cover is the first loaded photo's filed URL; with no photos the cover is left as it
        // is.
        if (mPhotos != null && mPhotos.size() > 0) {
            final String coverUrl = mPhotos.get(0).urlFiled;
            mCoverView.setImageUrl(coverUrl);
        }
    }

    private Map<String, String> getPhotosRequestParams(int offset) {
        // The map is sorted by key; mOwner must be set, since its uid is read here.
        Map<String, String> params = new TreeMap<String, String>();
        params.put("uid2", mOwner.uid);
        params.put("limit", DOWNLOAD_BATCH_SIZE);
        params.put("offset", String.valueOf(offset));
        params.put("with_filed_url", "1");
        return params;
    }

    /**
     * Example: a page of 20 with 2 photos lacking an aid keeps 18, lowers mPhotoCount by 2 and
     * raises mRemovedCount by 2, so the next offset is 18 + 2 = 20.
     */
    private void fixOrphanPhotos(Pair<Integer, ArrayList<PhotoInfo>> result) {
        final Iterator<PhotoInfo> iterator = result.second.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().aid == null) {
                iterator.remove();
                mPhotoCount--;
                mRemovedCount++;
            }
        }
    }

    private class PhotosRefreshRequest extends PhotoStreamRequest {

        public PhotosRefreshRequest(Map<String, String> params, Response.ErrorListener listener) {
            super(params, listener);
        }

        @Override
        protected void deliverResponse(Pair<Integer, ArrayList<PhotoInfo>> result, boolean isCached) {
            // Responses arriving after the fragment is detached are ignored.
            if (!isAdded()) {
                return;
            }

            // The counters are reset before filtering, so removals are counted only from this
            // refresh onward.
            mPhotoCount = result.first;
            mRemovedCount = 0;
            fixOrphanPhotos(result);
            deliverRefreshResponse(result.second);
            updateAlbumInfo();
            displayCover();
        }
    }

    private class PhotosAppendRequest extends PhotoStreamRequest {

        public PhotosAppendRequest(Map<String, String> params, Response.ErrorListener listener) {
            super(params, listener);
        }

        @Override
        protected void deliverResponse(Pair<Integer, ArrayList<PhotoInfo>> result, boolean isCached) {
            if (!isAdded()) {
                return;
            }

            // The total is not reset here, so removals on this page add to those from earlier
            // pages.
            fixOrphanPhotos(result);
            deliverAppendResponse(result.second);
        }
    }
}
