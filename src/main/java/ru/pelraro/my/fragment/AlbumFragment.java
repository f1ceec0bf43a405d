/*
 * Shows the photos of one album in a pull-to-refresh list, loaded from the server manager in pages
 * of 15. A refresh asks for offset 0 and replaces the photos. An append asks from the number of
 * photos already held and adds to them. Both requests return through onRequestSuccess and
 * onRequestFailure, which tell them apart by the "offset" param, clear the matching task and busy
 * flag, and update the shared mPhotos list and the adapter. onCreate must read the owner argument
 * before any view or request code runs, because mOwner.uid is used throughout. A photo tap either
 * opens a preview in avatar mode or hands mPhotos to MainActivity and shows GalleryFragment.
 */
package ru.pelraro.my.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.ImagePreviewActivity;
import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.adapter.PhotoStreamAdapter;
import ru.pelraro.my.remote.ServerManager;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.util.ErrorHandler;
import ru.pelraro.my.util.ImageUtils;
import ru.pelraro.my.util.PrefUtils;

public class AlbumFragment extends BaseAlbumFragment {

	/**
	 * Page size for every photosGet call; an append's offset is mPhotos.size(), so after two full
	 * pages the next request starts at 30.
	 */
	private static final int PHOTOS_LIMIT = 15;
	private String mAlbumId;
	private User mOwner;
	private boolean avatarMode;

	private AsyncRequestTask mRefreshTask, mAppendTask;
	private ErrorHandler mErrorHandler;

	@Override
	protected boolean isEditingEnabled() {
		return PrefUtils.isCurrentUser(mOwner.uid);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		PullToRefreshListView mPtrListView = (PullToRefreshListView) v
				.findViewById(R.id.ptr_list);
		mPtrListView.getRefreshableView().setDivider(null);
		mAdapter = new PhotoStreamAdapter(getActivity(), mPhotos, this, this);
		setListAdapter(mAdapter);
		// With no photos held, a refresh is started and its spinner shown; photos kept from an
		// earlier view instead just re-enable appending so scrolling to the end loads more.
		if (mPhotos.isEmpty()) {
			onRefresh(getPullToRefreshListView());
			getPullToRefreshListView().setRefreshing();
		} else {
			getAdapterWrapper().setAppendingEnabled(true);
		}
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mOwner = (User) getArguments().getSerializable("owner");
		mAlbumId = getArguments().getString("album_id");
		avatarMode = getArguments().getBoolean("avatar_mode");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mErrorHandler = ErrorHandler.newInstanceForFragment(this);
	}

	@Override
	public void onDestroyView() {
		// Pending requests are cancelled and dropped and the busy flags reset, so a recreated view
		// can start new requests; a stale isRefreshing left true would make onRefresh ignore every
		// later pull.
		if (mRefreshTask != null) {
			mRefreshTask.cancel(true);
			mRefreshTask = null;
		}
		if (mAppendTask != null) {
			mAppendTask.cancel(true);
			mAppendTask = null;
		}
		refreshComplete();
		appendComplete(false);
		isRefreshing = false;
		isAppending = false;
		super.onDestroyView();
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Ignores a pull while a refresh is already running; the flag is cleared by both request
		// callbacks and by onDestroyView.
		if (!isRefreshing) {
			isRefreshing = true;
			ServerManager serverManager = MyWorldServerManager.getInstance();
			mRefreshTask = serverManager.photosGet(AlbumFragment.this, mOwner.uid,
					mAlbumId, PHOTOS_LIMIT, 0);
			cancelEditing();
		}
	}

	@Override
	public void onAppend(ListAdapter wrappedAdapter) {
		if (!isAppending) {
			// With no photos there is no offset to continue from, so the append just ends with
			// appendComplete(false), as for an empty page.
			if (!mPhotos.isEmpty()) {
				isAppending = true;
				ServerManager serverManager = MyWorldServerManager.getInstance();
				mAppendTask = serverManager.photosGet(AlbumFragment.this,
						mOwner.uid, mAlbumId, PHOTOS_LIMIT, mPhotos.size());
			} else {
				appendComplete(false);
			}
		}
	}

	@Override
	public void onRequestSuccess(RequestType requestType, Object data,
			TreeMap<String, String> params) {

		if (requestType == RequestType.GET_PHOTOS) {
			List<PhotoInfo> photos = (List<PhotoInfo>) data;
			PhotoStreamAdapter adapter = (PhotoStreamAdapter) getListAdapter();
			String offset = params.get("offset");
			// A missing offset or "0" marks a refresh result; any other value is an appended page.
			if (offset == null || "0".equals(offset)) {
				// обновление
				if (mAppendTask != null) {
					mAppendTask.cancel(true);
					mAppendTask = null;
				}
				mRefreshTask = null;
				// Only a non-empty result replaces the list; a null or empty one keeps the old
				// photos and ends appending with false.
				if (photos != null && !photos.isEmpty()) {
					mPhotos.clear();
					mPhotos.addAll(photos);
					adapter.setPhotos(mPhotos);
					appendComplete(true);
					isAppending = false;
				} else {
					appendComplete(false);
				}
				refreshComplete();
				isRefreshing = false;
			} else {
				// дозагрузка
				isAppending = false;
				// The flag and task are cleared first so the next scroll can request again; e.g.
				// for 30 photos, offsets 0 and 15 return pages and offset 30 returns empty, ending
				// appending.
				mAppendTask = null;
				if (photos != null && !photos.isEmpty()) {
					mPhotos.addAll(photos);
					adapter.setPhotos(mPhotos);
					appendComplete(true);
				} else {
					appendComplete(false);
				}
			}
			adapter.notifyDataSetChanged();
			photosUpdated();
		} else {
			super.onRequestSuccess(requestType, data, params);
		}
	}

	@Override
	public void onRequestFailure(RequestType requestType, Exception exception,
			TreeMap<String, String> params) {
		if (requestType == RequestType.GET_PHOTOS) {
			String offset = params.get("offset");
			// A failed refresh gets the same cleanup as a success, and appending stays available
			// only when photos are already held.
			if (offset == null || "0".equals(offset)) {
				if (mAppendTask != null) {
					mAppendTask.cancel(true);
					mAppendTask = null;
				}
				mRefreshTask = null;
				isRefreshing = false;
				refreshComplete();
				if (mPhotos.isEmpty()) {
					appendComplete(false);
				} else {
					appendComplete(true);
				}
				isAppending = false;
				mErrorHandler.handleError(exception);
			} else {
				appendComplete(false);
				isAppending = false;
				mAppendTask = null;
				mErrorHandler.handleError(exception);
			}
		} else {
			super.onRequestFailure(requestType, exception, params);
		}
	}

	/**
	 * Cached data is ignored; only server responses change the list.
	 */
	@Override
	public void onDataObtainedFromCache(RequestType requestType, Object data,
			TreeMap<String, String> params) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Re-setting the adapter after the orientation change rebuilds the rows; a refresh
		// indicator that was showing is reset and shown again afterwards.
		PhotoStreamAdapter adapter = (PhotoStreamAdapter) getListAdapter();
		adapter.setOrientation(newConfig.orientation);
		setListAdapter(adapter);
		// restore progress state
		if (getPullToRefreshListView().isRefreshing()) {
			refreshComplete();
			getPullToRefreshListView().setRefreshing();
		}
	}

	@Override
	public void onPhotoClick(int position, PhotoInfo photoInfo) {
		// In avatar mode the hosting activity starts the preview for a result, passing the photo
		// id and the URL picked by ImageUtils.
		if (avatarMode) {
			Intent intent = new Intent(getActivity(),  ImagePreviewActivity.class);
			intent.putExtra("pid", photoInfo.pid);
			intent.putExtra("avatar_mode", true);
            String photoUrl = ImageUtils.choosePhotoUrl(photoInfo);
            Uri uri = Uri.parse(photoUrl);
            intent.setData(uri);
            getActivity().startActivityForResult(intent, 235);
		} else {
			Bundle params = new Bundle();
			params.putSerializable("owner", mOwner);
			params.putString("album_id", mAlbumId);
			params.putInt("photo_position", position);
			params.putInt("gallery_type", 2);

			MainActivity activity = (MainActivity) getActivity();
			// The activity receives a reference to this fragment's list, and each photo is given
			// mOwner before GalleryFragment opens at the tapped position.
			activity.mPhotos = mPhotos;
			for (PhotoInfo photo : mPhotos) {
				photo.owner = mOwner;
			}
			activity.showFragment(GalleryFragment.class.getName(), params,
					true, false, true);
		}
	}
}
