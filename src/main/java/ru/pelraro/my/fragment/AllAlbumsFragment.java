/*
 * Shows a user's albums followed by a stream of their photos in one pull-to-refresh list. A
 * refresh requests the album list, passing no id for the signed-in user. Its result clears mPhotos
 * and the adapter and re-enables appending. Appends then page the photo stream 20 at a time,
 * starting from the adapter's photo count. Results and failures arrive through onRequestSuccess
 * and onRequestFailure, switched on request type, which reset the busy flags and task fields.
 * onPause cancels a running stream append and remembers it so onResume can re-arm appending. A tap
 * on a non-empty album opens AlbumFragment; a tap on a photo opens a preview in avatar mode,
 * otherwise GalleryFragment with the shared photo list.
 */
package ru.pelraro.my.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import org.apache.http.client.HttpResponseException;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.ImagePreviewActivity;
import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.adapter.AlbumsListAdapter;
import ru.pelraro.my.adapter.PhotoStreamAdapter;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.Album;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.util.ErrorHandler;
import ru.pelraro.my.util.ImageUtils;
import ru.pelraro.my.util.PrefUtils;

/**
 * Фрагмент со всеми альбомами пользователя
 */
public class AllAlbumsFragment extends BaseAlbumFragment implements
		PhotoStreamAdapter.OnPhotoClickListener, AdapterView.OnItemClickListener {

	/**
	 * Stream page size; the offset comes from adapter.getPhotosCount(), so after two full pages
	 * the next request starts at 40.
	 */
	private static final int PHOTOS_LIMIT = 20;

	private User mUser;
	private String mCurrentUserId;
	private List<Album> mAlbums = new ArrayList<Album>();

	private AsyncRequestTask mAlbumsTask; // Для получения списка альбомов
	private AsyncRequestTask mAppendPhotosTask;
	/**
	 * Set by onPause only when an append was cut off; onResume clears it and calls
	 * appendComplete(true) so scrolling can request that page again.
	 */
	private boolean mAppendPhotosPaused;

	private ErrorHandler mErrorHandler;

	/*
	 * Флаг для отображения альбомов в режиме выбора аватара
	 */
	private boolean avatarMode;

	/**
	 * Inflated once on first need and reused for later access-denied results.
	 */
	private View mAccessDeniedHeader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		PullToRefreshListView mPtrListView = (PullToRefreshListView) v
				.findViewById(R.id.ptr_list);
		mAdapter = new AlbumsListAdapter(getActivity(), mAlbums, mPhotos, this,
				this);

		setListAdapter(mAdapter);
		// Refreshes on first display or when the shared sNeedRefresh flag is set, which is cleared
		// after one use; isRefreshing is forced false after setRefreshing so the direct onRefresh
		// call is not skipped by its guard.
		if (mAlbums.isEmpty() || sNeedRefresh) {
			isAppending = false;
			mPtrListView.setRefreshing();
			isRefreshing = false;
			onRefresh(mPtrListView);
			sNeedRefresh = false;
		} else {
			isAppending = false;
			getAdapterWrapper().setAppendingEnabled(true);
		}
		FlurryAgent.logEvent("Альбомы");
		return v;
	}

	@Override
	protected int getRootViewRes() {
		return R.layout.fr_albums_list;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readParams();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// тыцнуть на фото/альбом
		getListView().setOnItemClickListener(this);
		mErrorHandler = ErrorHandler.newInstanceForFragment(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		stopAlbumsTask();
		// Only an append that was actually running is marked paused, and isAppending is cleared so
		// a later onAppend can run again.
		if (mAppendPhotosTask != null) {
			mAppendPhotosPaused = true;
			isAppending = false;
		}
		stopAppendPhotosTask();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mAppendPhotosPaused) {
			mAppendPhotosPaused = false;
			appendComplete(true);
			getAdapterWrapper().notifyDataSetChanged();
		}
	}

	@Override
	protected boolean isEditingEnabled() {
		// Текущий пользователь должен совпадать с владельцем профиля
		return mCurrentUserId.equals(mUser.uid);
	}

	/**
	 * Requires arguments holding "owner": mUser.uid is used by onRefresh, onAppend, onPhotoClick
	 * and isEditingEnabled.
	 */
	private void readParams() {
		mCurrentUserId = PrefUtils.getUid();
		Bundle params = getArguments();
		if (params != null) {
			mUser = (User) params.getSerializable("owner");
		}
        avatarMode = params.getBoolean("avatar_mode", false);
	}

	private View createAccessDeniedHeader() {
		View footer = View.inflate(getActivity(), R.layout.footer_access_denied,
				null);
		return footer;
	}

	// LISTENERS BEGIN
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		if (!isRefreshing) {
			isRefreshing = true;
			// Stream offsets rest on the old data, so any running append is cancelled and
			// appending stays disabled until the album result re-enables it.
			stopAppendPhotosTask();
			getAdapterWrapper().setAppendingEnabled(false);
			getAdapterWrapper().notifyDataSetChanged();

			// для текущего пользователя uid не передается
			String aid = null;
			// aid stays null for the signed-in user and carries mUser.uid only for someone else's
			// albums.
			if (!mCurrentUserId.equals(mUser.uid)) {
				aid = mUser.uid;
			}
			MyWorldServerManager.getInstance().photosGetAlbums(
					AllAlbumsFragment.this, aid);
			cancelEditing();
		}
	}

	@Override
	public void onAppend(ListAdapter wrappedAdapter) {
		if (!isAppending) {
			isAppending = true;

			String ownerId = mUser.uid;
			AlbumsListAdapter adapter = (AlbumsListAdapter) getListAdapter();
			// The offset is the adapter's photo count, not mPhotos.size(), so the two must stay in
			// step; both are cleared together and appended together in onRequestSuccess.
			mAppendPhotosTask = MyWorldServerManager.getInstance().photosGetStream(
					AllAlbumsFragment.this, ownerId, PHOTOS_LIMIT,
					adapter.getPhotosCount());
		}
	}

	private void stopAlbumsTask() {
		if (mAlbumsTask != null) {
			mAlbumsTask.cancel(true);
			mAlbumsTask = null;
		}
	}

	private void stopAppendPhotosTask() {
		if (mAppendPhotosTask != null) {
			mAppendPhotosTask.cancel(true);
			mAppendPhotosTask = null;
		}
	}

	// LISTENERS ENDS

	@Override
	public void onRequestSuccess(RequestType requestType, Object data,
			TreeMap<String, String> params) {
		AlbumsListAdapter adapter = (AlbumsListAdapter) getListAdapter();
		switch (requestType) {
		case GET_ALBUMS:
			List<Album> albums = (List<Album>) data;
			// A null album list is treated as empty. mPhotos and the adapter's data are cleared
			// before the new albums are set, then appendComplete(true) lets later appends load the
			// stream again.
			if (albums == null) {
				albums = new LinkedList<Album>();
			}
			mAlbums = albums;
			mPhotos.clear();
			adapter.clearData();
			adapter.setAlbums(albums);

			refreshComplete();
			isRefreshing = false;
			isAppending = false;
			appendComplete(true);
			getAdapterWrapper().notifyDataSetChanged();
			((AlbumsListAdapter) getListAdapter()).notifyDataSetChanged();

			break;

		case PHOTOS_GET_STREAM:
			// Only the photo list in the pair's second slot is used; a null pair or an empty list
			// ends appending with false, and in every case the flag and task are cleared.
			Pair<Integer, List<PhotoInfo>> photosResult = (Pair<Integer, List<PhotoInfo>>) data;
			if (photosResult != null) {
				List<PhotoInfo> photos = photosResult.second;
				if (!photos.isEmpty()) {
					adapter.appendPhotos(photos);
					mPhotos.addAll(photos);
					appendComplete(true);
				} else {
					appendComplete(false);
				}
			} else {
				appendComplete(false);
			}
			isAppending = false;
			mAppendPhotosTask = null;
			getAdapterWrapper().notifyDataSetChanged();
			photosUpdated();
			break;

		default:
			super.onRequestSuccess(requestType, data, params);
			break;
		}
	}

	@Override
	public void onDataObtainedFromCache(RequestType requestType, Object data,
			TreeMap<String, String> params) {
	}

	@Override
	public void onRequestFailure(RequestType requestType, Exception exception,
			TreeMap<String, String> params) {
		AlbumsListAdapter adapter = (AlbumsListAdapter) getListAdapter();
		switch (requestType) {
		case GET_ALBUMS:

			// A failed album request empties all data, disables appending and cancels any stream
			// append, leaving an empty list.
			mAlbums.clear();
			mPhotos.clear();
			adapter.clearData();
			refreshComplete();
			isRefreshing = false;
			getAdapterWrapper().setAppendingEnabled(false);
			getAdapterWrapper().notifyDataSetChanged();
			stopAppendPhotosTask();

			// A 202 status adds a header instead of reporting an error; it is added only while the
			// list has exactly one header view, so repeated failures do not stack it. Any other
			// exception goes to the error handler.
			if (exception instanceof HttpResponseException) {
				if (((HttpResponseException) exception).getStatusCode() == 202) { // Доступ
																					// запрещен
					ListView lv = getPullToRefreshListView()
							.getRefreshableView();
					if (lv.getHeaderViewsCount() == 1) {
						if (mAccessDeniedHeader == null)
							mAccessDeniedHeader = createAccessDeniedHeader();
						lv.addHeaderView(mAccessDeniedHeader, null, false);
					}
				} else {
					mErrorHandler.handleError(exception);
				}
			} else {
				mErrorHandler.handleError(exception);
			}
			break;

		case PHOTOS_GET_STREAM:
			// A failed stream page ends appending with false, so the list stops asking for more
			// until the next album refresh.
			appendComplete(false);
			isAppending = false;
			mAppendPhotosTask = null;
			getAdapterWrapper().notifyDataSetChanged();

			mErrorHandler.handleError(exception);
			break;

		default:
			super.onRequestFailure(requestType, exception, params);
			break;
		}
	}

	/*
	 * Смена ориентации
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		AlbumsListAdapter adapter = (AlbumsListAdapter) getListAdapter();
		adapter.setOrientation(newConfig.orientation);

		// The appending state is read before the adapter is re-set; if appending was on, a running
		// stream task is cancelled and appending re-armed with true so the page can be requested
		// again.
		boolean isAppendingEnabled = getAdapterWrapper().isAppendingEnabled();
		setListAdapter(adapter); // recreate list

		if (isAppendingEnabled) {
			stopAppendPhotosTask();
			isAppending = false;
			appendComplete(true);
		}
		// restore progress state
		if (getPullToRefreshListView().isRefreshing()) {
			refreshComplete();
			getPullToRefreshListView().setRefreshing();
		}
	}

	// PHOTOS ADAPTER LISTENER BEGIN
	@Override
	public void onPhotoClick(int position, PhotoInfo photoInfo) {
		// Before either branch, the activity gets a reference to this fragment's mPhotos, and each
		// photo gets owner and ownerId from mUser.
		MainActivity activity = (MainActivity) getActivity();
		activity.mPhotos = mPhotos;
        if (mPhotos != null && mPhotos.size() > 0) {
        for (PhotoInfo photo : mPhotos) {
            photo.owner = mUser;
            photo.ownerId = mUser.uid;
        }
        }
        // In avatar mode the hosting activity starts the preview for a result with the photo id
        // and the URL chosen by ImageUtils; otherwise GalleryFragment opens at the tapped
        // position.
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
            params.putInt("photo_position", position);
            params.putInt("gallery_type", 3);
            params.putSerializable("owner", mUser);

            activity.mPhotos = mPhotos;
            activity.showFragment(GalleryFragment.class.getName(), params, true,
                    false, true);
        }
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		AlbumsListAdapter adapter = (AlbumsListAdapter) getListAdapter();
		Album album = adapter.getAlbum(position);
		// Rows where getAdapter's getAlbum returns null, and albums with size 0, open nothing;
		// otherwise AlbumFragment gets the owner, album id and avatar mode.
		if (album != null) {
			if (album.size > 0) {
				Bundle params = new Bundle();
				params.putSerializable("owner", mUser);
				params.putString("album_id", album.aid);
                params.putBoolean("avatar_mode", avatarMode);
				MainActivity activity = (MainActivity) getActivity();
				activity.showFragment(AlbumFragment.class.getName(), params,
						true, false);
			}
		}
	}

	// PHOTOS ADAPTER END

}
