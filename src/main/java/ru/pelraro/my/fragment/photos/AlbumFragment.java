/*
 * Shows one photo album and handles the actions on it: adding photos from the gallery or camera,
 * changing the cover, editing, sharing, sorting, moving and deleting photos, and deleting the
 * album. The album starts from the fragment arguments, survives recreation through the saved
 * state, and is updated in place by server responses and upload broadcasts. Each change is sent as
 * a Volley request built by an inner class. Those requests show or dismiss the progress dialog and
 * write back to mAlbum, mPhotos and the views in their delivery callbacks.
 */
package ru.pelraro.my.fragment.photos;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ShareActionProvider;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.AlbumCreateActivity;
import ru.pelraro.my.activity.AlbumListActivity;
import ru.pelraro.my.activity.PhotoPickerActivity;
import ru.pelraro.my.fragment.dialog.AlertDialogFragment;
import ru.pelraro.my.remote.model.Album;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.request.api.PhotoInfoListRequest;
import ru.pelraro.my.remote.volley.ApiRequest;
import ru.pelraro.my.remote.volley.VolleySingleton;
import ru.pelraro.my.service.upload.PhotosToAlbumTask;
import ru.pelraro.my.service.upload.UploadService;
import ru.pelraro.my.ui.PhotoSourceActionProvider;
import ru.pelraro.my.util.PluralsHelper;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.ShareTool;
import ru.pelraro.my.util.data.Sync;

public class AlbumFragment extends BasePhotosFragment implements
		AlertDialogFragment.AlertDialogFragmentClickListener {
	
	private static final String STATE_ALBUM = "album";
	private static final int DIALOG_DELETE_PHOTO = 1;
	private static final int DIALOG_DELETE_ALBUM = 2;
	
	private Album mAlbum;
	
	/**
	 * Applies finished upload tasks to this album. The receiver is registered in onStart and
	 * unregistered in onStop, so it only runs while the fragment is started. Broadcasts for other
	 * album ids, or those arriving before the adapter exists, are ignored. The missing-count
	 * default of 0 leaves the size unchanged.
	 */
	private BroadcastReceiver mPhotosUploadedReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String aid = intent.getStringExtra(PhotosToAlbumTask.EXTRA_RESULT_AID);
			if (mAdapter != null && mAlbum.aid.equals(aid)) {
				mAlbum.size += intent.getIntExtra(PhotosToAlbumTask.EXTRA_RESULT_PHOTO_COUNT, 0);
				updateAlbumInfo();
				// While the adapter is editing, the list is not refreshed, because the selected
				// positions index into mPhotos and must keep pointing at the same photos.
				if (!mAdapter.isEditing()) {
					refreshData();
				}
				
				Sync.logAlbumPhotoCount(mAlbum.aid, mAlbum.size);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState == null) {
			// The argument key "album" is the same string as STATE_ALBUM, so both sources carry
			// the same parcelable.
			mAlbum = getArguments().getParcelable("album");
		} else {
			mAlbum = savedInstanceState.getParcelable(STATE_ALBUM);
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		displayCover();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The receiver is paired with the unregister call in onStop.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mPhotosUploadedReceiver,
				new IntentFilter(PhotosToAlbumTask.ACTION_PHOTOS_TO_ALBUM_TASK_FINISHED));
	}
	
	@Override
	public void onStop() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mPhotosUploadedReceiver);
		super.onStop();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// photos picked from the gallery
		if (requestCode == 255 && resultCode == Activity.RESULT_OK) {
			// Picked media-store ids are turned into content URIs by startPhotosUploading. A null
			// or empty array starts no upload.
			long[] ids = data.getLongArrayExtra("selected_image_ids");
			if (ids != null && ids.length > 0) {
				startPhotosUploading(ids);
			}
		}
		
		// photos taken with the camera
		if (requestCode == 246 && resultCode == Activity.RESULT_OK) {
			ArrayList<Uri> imageUris = data.getParcelableArrayListExtra("photos_list");
			UploadService.startPhotosToAlbumTask(getActivity(), mAlbum.aid, imageUris);
		}
		
		// album edited
		if (requestCode == 258 && resultCode == Activity.RESULT_OK) {
			// The edit screen returns the changed album, which replaces the current one wholesale
			// before the header is redrawn.
			mAlbum = data.getParcelableExtra("album");
			updateAlbumInfo();
		}
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(STATE_ALBUM, mAlbum);
	}
	
	@Override
	protected String getAlbumId() {
		// Null-safe because this may be asked before onCreate has set mAlbum.
		return mAlbum != null ? mAlbum.aid : null;
	}
	
	@Override
	protected void prepareMenu(Menu menu) {
		super.prepareMenu(menu);

		applyAlbumPermissions(menu);
		setShareAlbumIntent(menu);
		// Assumes the add-photo item's action provider is a PhotoSourceActionProvider, and routes
		// its clicks to this fragment.
		PhotoSourceActionProvider provider = (PhotoSourceActionProvider) menu.findItem(R.id.menu_add_photo).getActionProvider();
		provider.setOnMenuItemClickListener(this);
	}
	
	/**
	 * Убираем пункты, недоступные пользователю
	 * 
	 * @param menu
	 */
	private void applyAlbumPermissions(Menu menu) {
		// Visibility follows the album's permission set. Editing is also hidden for system albums
		// even when ChangeDescription is granted.
		menu.findItem(R.id.menu_add_photo).setVisible(mAlbum.permissions.contains(Album.Permission.AddPhoto));
		menu.findItem(R.id.menu_change_cover).setVisible(mAlbum.permissions.contains(Album.Permission.ChangeCover));
		menu.findItem(R.id.menu_edit).setVisible(mAlbum.permissions.contains(Album.Permission.ChangeDescription) && !mAlbum.isSystem());
		menu.findItem(R.id.menu_delete).setVisible(mAlbum.permissions.contains(Album.Permission.DeleteAlbum));
	}
	
	private void setShareAlbumIntent(Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_share);
		// A null or empty link hides the share item entirely. Otherwise the provider gets a share
		// intent built from the album URL.
		if (TextUtils.isEmpty(mAlbum.link)) {
			item.setVisible(false);
		} else {
			ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
			provider.setShareIntent(ShareTool.getShareIntent(ShareTool.getAlbumShareUrl(mAlbum.link)));
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_change_cover:
			// The action-mode type must be set before startActionMode, because onPrepareActionMode
			// reads it when the mode is created.
			mAdapter.startEditing(true);
			// cover selection mode
			mActionModeType = ACTION_MODE_COVER;
			getActivity().startActionMode(this);
			return true;
		
		case R.id.menu_edit:
			// Request code 258 brings the edited album back through onActivityResult.
			startActivityForResult(new Intent(getActivity(), AlbumCreateActivity.class)
					.setAction(Intent.ACTION_EDIT)
					.putExtra("album", mAlbum),
							258);
			return true;
		
		case R.id.menu_delete:
			new AlertDialogFragment.Builder().setId(DIALOG_DELETE_ALBUM)
					.setMessage(R.string.deletin_album_msg)
					.setPositiveButton(R.string.yes)
					.setNegativeButton(R.string.no)
					.show(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void updateAlbumInfo() {
		getActivity().getActionBar().setTitle(mAlbum.title);
		mDescriptionView.setText(mAlbum.description);
		mLocationView.setText(mAlbum.location);
		// The plural form is chosen by the size; for example, a size of 3 picks the quantity
		// string for 3 and appends it right after the digits.
		mPhotosCountView.setText(mAlbum.size +
				PluralsHelper.getInstance().getPluralResources().
					getQuantityString(R.plurals.photos_generic, mAlbum.size));
	}
	
	private void displayCover() {
		// Prefers coverUrlFiled and falls back to coverUrl only when the first is null or empty.
		final String url = TextUtils.isEmpty(mAlbum.coverUrlFiled) ? mAlbum.coverUrl : mAlbum.coverUrlFiled;
		mCoverView.setImageUrl(url);
	}
	
	@Override
	protected int getPhotoCount() {
		return mAlbum.size;
	}
	
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// photo selection mode
		if (mActionModeType == ACTION_MODE_MULTI) {
			menu.findItem(R.id.menu_delete).setVisible(mAlbum.permissions.contains(Album.Permission.DeletePhoto));
			menu.findItem(R.id.menu_move).setVisible(mAlbum.permissions.contains(Album.Permission.MovePhoto));
		}
		return true;
	}
	
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_delete:
			// With no selection nothing happens. One photo and several photos get different
			// confirmation texts.
			int count = mAdapter.getSelectedImages().size();
			if (count > 0) {
				int msgId = count == 1 ? R.string.deleting_msg_1_photo : R.string.deleting_msg_several_photos;
				new AlertDialogFragment.Builder().setId(DIALOG_DELETE_PHOTO)
						.setMessage(msgId)
						.setPositiveButton(R.string.yes_i_want)
						.setNegativeButton(R.string.no)
						.show(this);
			}
			return true;
		
		case R.id.menu_move:
			// Opens the album picker for the logged-in user, with the current album excluded,
			// under request code 254.
			startActivityForResult(new Intent(getActivity(), AlbumListActivity.class)
					.setAction("ru.pelraro.my.pick_album")
					.putExtra("owner", PrefUtils.getUserInfo())
					.putExtra("exclude_album", mAlbum.aid),
					254);
			return true;
		
		case R.id.menu_ready:
			// A negative index means no photo is selected, so no cover request is sent.
			int selectedImage = mAdapter.getSelectedImage();
			if (selectedImage >= 0) {
				changeCover(selectedImage);
			}
			return true;
		}
		return super.onActionItemClicked(mode, item);
	}
	
	@Override
	public void onDialogButtonClick(int id, int which) {
		if (id == DIALOG_DELETE_PHOTO) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// The selected positions are read before the action mode is finished.
				deletePhotos(mAdapter.getSelectedImages());
				mActionMode.finish();
			}
		}
		if (id == DIALOG_DELETE_ALBUM) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				showProgressDialog();
				// The progress dialog stays up until DeleteAlbumRequest delivers a response or an
				// error.
				VolleySingleton.getRequestQueue().add(new DeleteAlbumRequest(mAlbum));
			}
		}
	}
	
	/**
	 * Deletes the album on the server. On success the host activity finishes with RESULT_OK, so
	 * its caller can react to the removal.
	 */
	private class DeleteAlbumRequest extends ApiRequest<Void> {
	
		public DeleteAlbumRequest(Album album) {
			super(Method.GET, "photoalbum.delete", buildParams("aid", album.aid), null, null);
		}
	
		@Override
		protected void deliverResponse(Void result, boolean fromCache) {
			// Responses that arrive after the fragment is detached are dropped, because
			// getActivity() would have nothing to finish.
			if (isAdded()) {
				dismissProgressDialog();
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
			}
		}
	
		@Override
		public void deliverError(VolleyError error) {
			super.deliverError(error);
			if (isAdded()) {
				dismissProgressDialog();
				Toast.makeText(getActivity(), R.string.albums_delete_error, Toast.LENGTH_LONG).show();
			}
		}
	
		@Override
		protected Void parseJson(String json) throws JSONException {
			return null;
		}
	
	}
	
	/**
	 * Replaces the photo list from offset 0. Responses for a detached fragment are discarded.
	 */
	private class PhotosRefreshRequest extends PhotoInfoListRequest {
		
		public PhotosRefreshRequest(Map<String, String> requestParams, Response.ErrorListener listener) {
			super("photos.get", requestParams, listener);
		}
		
		@Override
		protected void deliverResponse(ArrayList<PhotoInfo> response, boolean fromCache) {
			if (!isAdded()) {
				return;
			}
			deliverRefreshResponse(response);
		}
	}
	
	/**
	 * Adds the next page to the loaded photos. Responses for a detached fragment are discarded.
	 */
	private class PhotosAppendRequest extends PhotoInfoListRequest {
		
		public PhotosAppendRequest(Map<String, String> requestParams, Response.ErrorListener errorListener) {
			super("photos.get", requestParams, errorListener);
		}
		
		@Override
		protected void deliverResponse(ArrayList<PhotoInfo> response, boolean fromCache) {
			if (!isAdded()) {
				return;
			}
			deliverAppendResponse(response);
		}
		
	}
	
	@Override
	public void onAppend(ListAdapter adapter) {
		// The offset is the number of photos already loaded; for example, with 40 in mPhotos the
		// next page starts at 40.
		VolleySingleton.getRequestQueue().add(new PhotosAppendRequest(getPhotosRequestParams(mPhotos.size()), AlbumFragment.this));
	}
	
	@Override
	protected void refreshData() {
		VolleySingleton.getRequestQueue().add(new PhotosRefreshRequest(getPhotosRequestParams(0), AlbumFragment.this));
	}
	
	@Override
	protected void onSortPhotos(String newOrder) {
		super.onSortPhotos(newOrder);
		// The base class handles the local reorder first. The new order is then sent to the server
		// as the pids parameter.
		VolleySingleton.getRequestQueue().add(new SortPhotosRequest(mAlbum.aid, newOrder));
	}
	
	/**
	 * Builds the photos.get parameters for one page of DOWNLOAD_BATCH_SIZE photos, starting at the
	 * given offset. The TreeMap keeps the keys sorted.
	 */
	private Map<String, String> getPhotosRequestParams(int offset) {
		Map<String, String> map = new TreeMap<String, String>();
		map.put("aid", mAlbum.aid);
		map.put("uid2", mOwner.uid);
		map.put("limit", DOWNLOAD_BATCH_SIZE);
		map.put("offset", String.valueOf(offset));
		map.put("with_filed_url", "1");
		return map;
	}
	
	private class SortPhotosRequest extends ApiRequest<Void> {
		
		public SortPhotosRequest(String albumId, String pids) {
			super(Method.GET, "photos.resort", buildParams("aid", albumId, "pids", pids));
		}
		
		@Override
		public Request<?> setRequestQueue(RequestQueue requestQueue) {
			showProgressDialog();
			return super.setRequestQueue(requestQueue);
		}
		
		@Override
		protected void deliverResponse(Void response, boolean fromCache) {
			// The dialog is dismissed on both success and error, and sorting mode ends only on
			// success.
			dismissProgressDialog();
			finishSorting();
		}
		
		@Override
		public void deliverError(VolleyError error) {
			super.deliverError(error);
			dismissProgressDialog();
			if (isAdded()) {
				Toast.makeText(getActivity(), R.string.albums_sort_error, Toast.LENGTH_LONG).show();
			}
		}
		@Override
		protected Void parseJson(String json) throws JSONException {
			return null;
		}
		
	}
	
	private void startPhotosUploading(long[] imageIds) {
		// Each id becomes a content URI under the media-store images base; for example, id 42
		// yields the base URI with /42 appended.
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (long id : imageIds) {
			uris.add(ContentUris.withAppendedId(PhotoPickerActivity.MEDIA_STORE_IMAGES, id));
		}
		UploadService.startPhotosToAlbumTask(getActivity(), mAlbum.aid, uris);
		// The application context keeps the toast independent of this activity.
		Toast.makeText(getActivity().getApplicationContext(), R.string.background_send_photos, Toast.LENGTH_SHORT).show();
	}
	
	private class UpdateCoverRequest extends ApiRequest<Void> {
		
		/**
		 * Holds the chosen photo so that, on success, the album's cover URLs can be updated
		 * locally without another request.
		 */
		private PhotoInfo cover;
		
		public UpdateCoverRequest(Album album, PhotoInfo pi) {
			super(Method.GET, "photoalbum.edit", buildParams("aid", album.aid, "cover", pi.pid), null);
			cover = pi;
		}
		
		@Override
		protected void deliverResponse(Void result, boolean fromCache) {
			if (isAdded()) {
				dismissProgressDialog();
				mActionMode.finish();
				// Both cover fields are copied so displayCover's preference for the filed URL
				// still applies.
				mAlbum.coverUrl = cover.url;
				mAlbum.coverUrlFiled = cover.urlFiled;
				displayCover();
			}
		}
		
		@Override
		public void deliverError(VolleyError error) {
			super.deliverError(error);
			if (isAdded()) {
				dismissProgressDialog();
				Toast.makeText(getActivity(), R.string.album_change_cover_error, Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		protected Void parseJson(String json) throws JSONException {
			return null;
		}
	}
	
	private void changeCover(int selectedImage) {
		showProgressDialog();
		// The selected index refers to mPhotos, the same list the adapter shows.
		VolleySingleton.getRequestQueue().add(new UpdateCoverRequest(mAlbum, mPhotos.get(selectedImage)));
	}
	
	private class DeletePhotosRequest extends ApiRequest<Void> {
		
		/**
		 * The number of pids in this request, subtracted from the album size when it succeeds.
		 */
		private int mBatchSize;
		
		public DeletePhotosRequest(Map<String, String> params, int batchSize, Response.ErrorListener listener) {
			super(Method.GET, "photos.del", params, null, listener);
			mBatchSize = batchSize;
		}
		
		@Override
		protected void deliverResponse(Void result, boolean fromCache) {
			// The shared batch counter and the album size are updated before the isAdded check, so
			// every batch is counted even if the fragment is detached.
			mDeletionBatchLeft--;
			mAlbum.size -= mBatchSize;
			if (!isAdded()) {
				return;
			}
			updateAlbumInfo();
			refreshData();
			// The progress dialog closes only when the last outstanding batch has answered,
			// whether by success here or by the error listener.
			if (mDeletionBatchLeft == 0) {
				dismissProgressDialog();
			}
		}
		
		@Override
		protected Void parseJson(String json) throws JSONException {
			return null;
		}
	}
	
	private void deletePhotos(Collection<Integer> positions) {
		ArrayList<String> pids = new ArrayList<String>();
		for (int position : positions) {
			pids.add(mPhotos.get(position).pid);
		}
		
		int maxPhotosPerRequest = DELETE_BATCH_SIZE;
		// This is a ceiling division. With a batch size of 5, seven pids give (7-1)/5+1 = 2
		// batches, covering indexes 0 to 5 and 5 to 7.
		int batchCount = (pids.size() - 1) / maxPhotosPerRequest + 1;
		// Set before any request is queued, so every callback decrements a value that already
		// holds the full count.
		mDeletionBatchLeft = batchCount;
		
		RequestQueue queue = VolleySingleton.getRequestQueue();
		showProgressDialog();
		
		for (int i = 0; i < batchCount; i++) {
			int startIndex = i * maxPhotosPerRequest;
			int endIndex = Math.min(pids.size(), (i + 1) * maxPhotosPerRequest);
			
			Map<String, String> params = new TreeMap<String, String>();
			params.put("pids", TextUtils.join(",", pids.subList(startIndex, endIndex)));
			queue.add(new DeletePhotosRequest(params, 
					endIndex - startIndex, new Response.ErrorListener() {
				
				@Override
				public void onErrorResponse(VolleyError error) {
					// A failed batch also counts as finished, so the dialog is not left open. The
					// album size is not reduced for that batch.
					mDeletionBatchLeft--;
					if (mDeletionBatchLeft == 0) {
						dismissProgressDialog();
					}
				}
				
			}));
		}
	}

}
