/*
 * Base list fragment for a user's profile. A header with avatar, name and info sits above the list
 * rows, over a cover image that scrolls at half speed and reacts to overscroll. The user comes
 * from saved state or the "extra_user" argument. The cover comes from saved state or from a server
 * request, whose callbacks arrive here as the AsyncRequestListener. Subclasses fill the editable
 * part through populateExternallyEditableAnketaPart, which setAnketa triggers. Tapping the avatar
 * or the cover opens GalleryActivity with a one-photo fixed album.
 */
package ru.pelraro.my.fragment.anketa;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.GalleryActivity;
import ru.pelraro.my.fragment.BaseListFragment;
import ru.pelraro.my.fragment.gallery.BaseGalleryStrategy;
import ru.pelraro.my.fragment.interfaces.Refreshable;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.remote.volley.AvatarImageView;
import ru.pelraro.my.remote.volley.FiledImageView;
import ru.pelraro.my.ui.CoverOverscrollListener;
import ru.pelraro.my.ui.OverscrollListView;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.ErrorHandler;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.UserInfoHelper;

public abstract class AbstractAnketaViewFragment extends BaseListFragment implements View.OnClickListener, Refreshable,
		AsyncRequestListener {

	public static final String TAG = "BaseAnketaFragment";
	private static final String STATE_COVER = "cover";
	private static final String STATE_PERSON = "state_person";

	protected AvatarImageView mAvatarView;
	protected User mUser;
	protected View mCoverContainer;
	protected FiledImageView mCoverView;
	protected PhotoInfo mCover;
	protected View mAnketaHeader;
	protected TextView mUserName;
	protected TextView mUserInfo;
	protected ErrorHandler mErrorHandler;
	protected Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mErrorHandler = ErrorHandler.newInstanceForFragment(this);
		// Saved state comes first, so a user set later through setAnketa survives recreation.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PERSON))
			mUser = (User) savedInstanceState.getParcelable(STATE_PERSON);
		else
			mUser = getArguments().getParcelable("extra_user");
	}

	@Override
	public void onDestroyView() {
		setListAdapter(null);
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The cover is saved only once loaded. Otherwise onViewCreated finds none and requests it
		// again.
		if (mCover != null) {
			outState.putParcelable(STATE_COVER, mCover);
		}
		outState.putParcelable(STATE_PERSON, mUser);
	}

	@Override
	public void refresh() {
		mAvatarView.setAvatar(mUser, User.AVATAR_BIG);
		// Refetches the cover. onRequestSuccess replaces mCover and redraws it.
		MyWorldServerManager.getInstance().usersGetCover(this, mUser.uid);
	}

	public void setAnketa(User user) {
		mUser = user;
		populateExternallyEditableAnketaPart();
	}

	protected abstract void populateExternallyEditableAnketaPart();

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		mContext = getActivity();
		final View headerView = View.inflate(mContext, R.layout.header_anketa, null);
		final OverscrollListView listView = (OverscrollListView) getListView();
		listView.setDividerHeight(0);
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		listView.setFadingEdgeLength(0);
		mAvatarView = (AvatarImageView) headerView.findViewById(R.id.avatar);
		mAnketaHeader = headerView.findViewById(R.id.anketa_header);
		mUserName = (TextView) headerView.findViewById(R.id.name);
		mUserInfo = (TextView) headerView.findViewById(R.id.info);
		// mCoverContainer is set in onCreateView, which runs before this method, so the listener
		// gets a real view.
		listView.setOverscrollListener(new CoverOverscrollListener(mCoverContainer, mAnketaHeader));
		mAvatarView.setOnClickListener(this);
		headerView.findViewById(R.id.cover_overlay).setOnClickListener(this);
		if (savedInstanceState != null)
			mCover = savedInstanceState.getParcelable(STATE_COVER);
		listView.addHeaderView(headerView);
		populateAnketa();
	}

	private void populateAnketa() {
		mAvatarView.setAvatar(mUser, User.AVATAR_BIG);
		// Asks the server only when no cover was restored. Otherwise the restored cover is shown
		// without a request.
		if (mCover == null)
			MyWorldServerManager.getInstance().usersGetCover(this, mUser.uid);
		else
			displayCover();
		// The action bar may be absent, so the title is set only when it exists.
		if (getActivity().getActionBar() != null)
			getActivity().getActionBar().setTitle(mUser.fullName);
		mUserName.setText(mUser.fullName);
	}

	protected boolean isSelf() {
		return mUser.uid.equals(PrefUtils.getUid());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fr_anketa_view, container, false);
		final OverscrollListView listView = (OverscrollListView) v.findViewById(android.R.id.list);
		mCoverContainer = v.findViewById(R.id.cover_container);
		mCoverView = (FiledImageView) v.findViewById(R.id.cover);
		// The cover moves at half the list's scroll distance.
		listView.parallaxViewBy(mCoverContainer, 0.5f);
		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cover_overlay:
			displayCoverFullscreen();
			break;
		case R.id.avatar:
			// Tapping your own avatar does nothing here.
			if (!isSelf())
				displayAvatarFullscreen();
			break;
		default:
			break;
		}
	}

	protected void displayAvatarFullscreen() {
		PhotoInfo photo = new PhotoInfo();
		photo.owner = mUser;
		photo.ownerId = mUser.uid;
		// Both the normal and the big URL point to the full-size avatar.
		photo.url = photo.urlBig = UserInfoHelper.buildAvatarUrl(mUser.getAvatar(User.AVATAR_FULL), mUser);
		Bundle args = new Bundle();
		args.putInt("gallery_type", BaseGalleryStrategy.TYPE_FIXED_ALBUM);
		// Without a picture id the photo cannot be tied to a gallery entry, so owner info is
		// hidden instead.
		if (!TextUtils.isEmpty(mUser.picId))
			photo.pid = mUser.picId;
		else
			args.putBoolean("hide_owner_info", true);
		ArrayList<PhotoInfo> photosList = new ArrayList<PhotoInfo>();
		photosList.add(photo);
		args.putParcelableArrayList("photos_list", photosList);
		getActivity().startActivity(new Intent(getActivity(), GalleryActivity.class).putExtras(args));
	}

	private void displayCover() {
		// Prefers urlFiled and falls back to url when it is empty.
		final String url = TextUtils.isEmpty(mCover.urlFiled) ? mCover.url : mCover.urlFiled;
		mCoverView.setImageUrl(url);
	}

	protected void displayCoverFullscreen() {
		// Before the cover arrives, a tap on it does nothing.
		if (mCover == null)
			return;
		ArrayList<PhotoInfo> photosList = new ArrayList<PhotoInfo>();
		photosList.add(mCover);
		Bundle args = new Bundle();
		args.putInt("gallery_type", BaseGalleryStrategy.TYPE_FIXED_ALBUM);
		args.putParcelableArrayList("photos_list", photosList);
		Intent i = new Intent(getActivity(), GalleryActivity.class).putExtras(args);
		getActivity().startActivity(i);
	}

	@Override
	public void onDataObtainedFromCache(RequestType requestType, Object data, TreeMap<String, String> params) {
	}

	@Override
	public void onRequestFailure(RequestType requestType, Exception ex, TreeMap<String, String> params) {
		// Results that arrive after the fragment is detached are dropped.
		if (!isAdded()) return;
		switch (requestType) {
		case USERS_GET_COVER:
			DebugLog.e(TAG, "Cover load failed", ex);
			if (isSelf())
				PrefUtils.setCoverUrl(null);
			break;
		default:
			break;
		}
	}

	@Override
	public void onRequestSuccess(RequestType requestType, Object data, TreeMap<String, String> params) {
		if (!isAdded()) return;
		switch (requestType) {
		case USERS_GET_COVER:
			mCover = (PhotoInfo) data;
			// The server result has no owner, so the profile user is attached for the gallery.
			mCover.owner = mUser;
			if (isSelf())
				PrefUtils.setCoverUrl(mCover.urlFiled);
			displayCover();
			break;
		default:
			break;
		}
	}

}
