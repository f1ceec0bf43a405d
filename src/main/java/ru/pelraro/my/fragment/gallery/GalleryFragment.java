/*
 * Runs a full-screen photo pager with an overlay showing the owner, likes, comments and time, plus
 * share and save menu items. A gallery strategy chosen from the arguments supplies the photo list
 * and the paging request, and the adapter, the like helper and this fragment all read and change
 * that same list. Selecting a page loads the photo's owner and stats. Those network answers come
 * back through onRequestSuccess and onRequestFailure and redraw the overlay only if they concern
 * the photo still shown. Paging outward from the opening offset adds batches of twelve before or
 * after the list, and onPause cancels those requests and reports the pager position to the caller.
 */
package ru.pelraro.my.fragment.gallery;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import ru.pelraro.my.remote.volley.NetworkImageView;

import java.util.List;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.CommentsActivity;
import ru.pelraro.my.activity.LikesActivity;
import ru.pelraro.my.activity.LikesPopupActivity;
import ru.pelraro.my.activity.ProfileActivity;
import ru.pelraro.my.activity.UnregPopupActivity;
import ru.pelraro.my.adapter.GalleryAdapter;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.Community;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.model.PhotoStat;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.remote.volley.AvatarImageView;
import ru.pelraro.my.ui.VerticalSwipeableViewPager;
import ru.pelraro.my.ui.imagezoom.graphics.FastBitmapDrawable;
import ru.pelraro.my.util.DateUtil;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.ErrorHandler;
import ru.pelraro.my.util.LikeHelper;
import ru.pelraro.my.util.PluralsHelper;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.SavePhotoTask;
import ru.pelraro.my.util.ShareTool;
import ru.pelraro.my.util.UIUtils;
import ru.pelraro.my.util.data.Sync;

/**
 * The fragment is its own click, request, like, adapter and swipe listener, so request results,
 * like updates, paging calls and swipe ends all act on the fields below.
 */
public class GalleryFragment extends BaseGalleryFragment implements View.OnClickListener,
		AsyncRequestListener, LikeHelper.LikeListener<PhotoInfo>, GalleryAdapter.Callback,
		VerticalSwipeableViewPager.OnSwipeListener {
	private static final String TAG = GalleryFragment.class.getSimpleName();

	/**
	 * Bundle key under which panel visibility survives recreation of the fragment.
	 */
	private static final String PANELS_IS_VISIBLE = "panels_is_visible";
	/**
	 * Batch size for each paging request. It is also used to derive the starting forward offset in
	 * onCreateView.
	 */
	private static final int PHOTOS_LIMIT = 12;

	private View mInfoPanel;

	private AvatarImageView mAvatarView;
	private TextView mUserNameView;
	private TextView mLikeText;
	private TextView mCommentText;
	private TextView mTimeView;
	private TextView mPagesView;

	private VerticalSwipeableViewPager mPager;
	private GalleryAdapter mAdapter;
	private LikeHelper<PhotoInfo> mLikeHelper;
	private ErrorHandler mErrorHander;

	private ShareActionProvider mShareActionProvider;
	private MenuItem mShareMenuItem;

	/**
	 * Each flag is true while a request for an earlier or later batch is in flight, so
	 * appendPrevious and appendNext cannot stack requests. They are cleared on success, on failure
	 * and in onPause.
	 */
	private boolean isBackAppending;
	private boolean isForwardAppending;

	/**
	 * Album offset of the first loaded photo; once it reaches zero, nothing earlier remains to
	 * page in.
	 */
	private int mBackOffset;
	/**
	 * The next forward request asks for this value plus PHOTOS_LIMIT. After each forward response
	 * it holds the offset of that response.
	 */
	private int mForwardOffset;
	/**
	 * Album offset of the first photo at opening, never changed afterwards. Paging responses are
	 * sorted into back, forward or full load by comparing their offset with it.
	 */
	private int mPositionOffset;

	private ColorStateList mLikeTextColor;
	private int mDisabledTextColor;
	private int mLikedTextColor;
	/**
	 * True only while the current page's image is fully downloaded; the save menu item does
	 * nothing otherwise.
	 */
	private boolean mSaveEnabled;

	/**
	 * Receiver supplied by the caller; it gets the pager's current item on every pause.
	 */
	private ResultReceiver mPositionReceiver;

	private AsyncRequestTask mGetStatTask;

	/**
	 * Set when a save is waiting for storage permissions, and consumed in
	 * onRequestedPermissionsGranted.
	 */
	boolean savePhotoAfterPermissionGranted = false;
	private String mCurrentUserId;
	private boolean mHideOwnerInfo;
	/**
	 * Album size from the arguments; zero makes the page counter fall back to the list size.
	 */
	private int mAlbumSize;

	private String mCustomTitle;

	private BaseGalleryStrategy mStrategy;

	/**
	 * List owned by the strategy and shared with the adapter and the like helper, so additions
	 * made here show after notifyDataSetChanged.
	 */
	private List<PhotoInfo> mPhotos;
	private AsyncRequestTask mBackAppendingTask;
	private AsyncRequestTask mForwardAppendingTask;

	private String mLikeBtnTitle;
	private String mCommentBtnTitle;
	/**
	 * Current panel visibility, restored from the saved state and written back in
	 * onSaveInstanceState.
	 */
	private boolean initialPanelsVisible = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = View.inflate(getActivity(), R.layout.fr_gallery, null);

		DebugLog.logOnCreateView(TAG);

		// Arguments carry the starting photo index, that list's offset in the whole album, and an
		// optional position receiver.
		int currentPosition = 0;
		if (getArguments() != null) {
			currentPosition = getArguments().getInt("photo_position", 0);
			mPositionOffset = getArguments().getInt("photo_offset", 0);
			mPositionReceiver = getArguments().getParcelable("position_result_receiver");
		}

		// Example: opening at album offset 24 with 12 photos loaded gives mBackOffset 24 and
		// mForwardOffset 24, so appendNext asks for offset 36 and appendPrevious for offset 12.
		mBackOffset = mPositionOffset;
		mForwardOffset = mPhotos != null ? mPhotos.size() : 0;
		mForwardOffset = mForwardOffset + mPositionOffset - PHOTOS_LIMIT;

		mPager = (VerticalSwipeableViewPager) fragment.findViewById(R.id.pager);
		// Depends on onCreate having created mStrategy and read mPhotos. The adapter gets the same
		// list instance.
		mAdapter = new GalleryAdapter(getActivity(), mPhotos, mStrategy.isAppendingSupported(), this,
				new SingleTapListener(), new ZoomListener());
		// Back paging is offered only when photos exist before the first loaded one.
		mAdapter.setBackAppendingEnabled(mBackOffset > 0);
		mPager.setAdapter(mAdapter);
		mPager.setOnSwipeListener(this);

		mInfoPanel = fragment.findViewById(R.id.info_panel);
		mLikeText = (TextView) fragment.findViewById(R.id.like_text);
		mCommentText = (TextView) fragment.findViewById(R.id.comment_text);
		mAvatarView = (AvatarImageView) fragment.findViewById(R.id.avatar);
		mUserNameView = (TextView) fragment.findViewById(R.id.user_name);
		mTimeView = (TextView) fragment.findViewById(R.id.created);

		// The page counter is a custom action bar view, and loadImageInfo writes into mPagesView.
		getActivity().getActionBar().setDisplayShowCustomEnabled(true);
		View customTitle = inflater.inflate(R.layout.header_pages, null);
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		getActivity().getActionBar().setCustomView(customTitle, layoutParams);
		mPagesView = (TextView) customTitle.findViewById(R.id.pages);

		mAvatarView.setOnClickListener(this);
		mLikeText.setOnClickListener(this);
		mCommentText.setOnClickListener(this);
		mInfoPanel.setOnClickListener(this);

		// A custom title replaces the default title. Without one the default title is hidden and
		// only the counter is shown; loadImageInfo leaves the counter empty when a custom title is
		// set.
		if (mCustomTitle != null) {
	        getActivity().getActionBar().setTitle(mCustomTitle);
		} else {
	        getActivity().getActionBar().setDisplayShowTitleEnabled(false);
		}

		// onPageSelected is called directly so the opening page gets its info, stats and save
		// state loaded.
		mPager.setCurrentItem(mAdapter.photoToPage(currentPosition), false);
		onPageSelected(mAdapter.photoToPage(currentPosition));

		setHasOptionsMenu(true);
		return fragment;
	}

	@Override
	public void onDestroyView() {
		// Cancels the pending stats request so its result is not applied after the views are
		// released; onRequestSuccess also checks isAdded.
		if (mGetStatTask != null) {
			mGetStatTask.cancel(false);
			mGetStatTask = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        DebugLog.logOnCreate(TAG);

        // Current user id, used to recognise the user's own photos when drawing and handling
        // likes.
        mCurrentUserId = PrefUtils.getUid();

        // Fixed album is the type used when no arguments are given.
        int galleryType = BaseGalleryStrategy.TYPE_FIXED_ALBUM;
		if (getArguments() != null) {
	        galleryType = getArguments().getInt("gallery_type");
	        mHideOwnerInfo = getArguments().getBoolean("hide_owner_info", false);
	        mAlbumSize = getArguments().getInt("album_size");
	        mCustomTitle = getArguments().getString("custom title");
		}

		// The strategy and its photo list must exist before onCreateView, which reads both.
		mStrategy = BaseGalleryStrategy.createStrategy(this, galleryType, getArguments());
		mPhotos = mStrategy.getPhotos();

		Resources resources = getResources();
		mLikeTextColor = resources.getColorStateList(R.color.white);
		mDisabledTextColor = resources.getColor(R.color.text_minor);
		mLikedTextColor = resources.getColor(R.color.blue_dark);

		mLikeHelper = new LikeHelper<PhotoInfo>(mPhotos, this, getActivity(), this);
		mLikeBtnTitle = resources.getString(R.string.btn_like);
		mCommentBtnTitle = resources.getString(R.string.btn_comment);

		// Restores the panel visibility saved in onSaveInstanceState; the default is visible.
		if (savedInstanceState != null) {
			initialPanelsVisible = savedInstanceState.getBoolean(PANELS_IS_VISIBLE, true);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The error handler exists only from here on, and every failure branch of onRequestFailure
		// uses it.
		mErrorHander = ErrorHandler.newInstanceForFragment(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(PANELS_IS_VISIBLE, isPanelsVisible());
	}

	@Override
	public void onPause() {
		// Cancels in-flight paging and resets both flags, so paging can start again after resume.
		if (mBackAppendingTask != null) {
			mBackAppendingTask.cancel(false);
			mBackAppendingTask = null;
		}
		if (mForwardAppendingTask != null) {
			mForwardAppendingTask.cancel(false);
			mForwardAppendingTask = null;
		}
		isBackAppending = false;
		isForwardAppending = false;

		// Sends the pager's current item, a page index, under photo_position with result code 0.
		if (mPositionReceiver != null) {
			Bundle bundle = new Bundle();
			bundle.putInt("photo_position", mPager.getCurrentItem());
			mPositionReceiver.send(0, bundle);
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// update stats
		if (mPhotos != null && Sync.updatePhotos(mPhotos)) {
			final PhotoInfo photo = mAdapter.getPhoto(mPager.getCurrentItem());
			if (photo != null) {
				initLikesAndComments(photo, photo.photoStat);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Only registered users get the share item; mShareActionProvider stays null otherwise,
		// which updateShareActionProvider checks.
		if (!PrefUtils.isUnregUser()) {
			inflater.inflate(R.menu.menu_share, menu);
			mShareMenuItem = menu.findItem(R.id.menu_item_share);
			mShareActionProvider = (ShareActionProvider) mShareMenuItem.getActionProvider();
			updateShareActionProvider();

			ShareTool.sendCreateStats(ShareTool.ContentType.PHOTO);
			mShareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
				@Override
				public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
					return false;
				}
			});
		}
		// The save item is always added, but onOptionsItemSelected acts on it only while
		// mSaveEnabled is true.
		inflater.inflate(R.menu.menu_save_photo, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Maps the page to a photo index. The share item is disabled when the current photo has no
		// click URL, and the registered-user check matches the one that decides whether the item
		// was inflated.
		int currentPhoto = mAdapter.pageToPhoto(mPager.getCurrentItem());
		PhotoInfo photo = mPhotos.get(currentPhoto);
		if (!PrefUtils.isUnregUser() && TextUtils.isEmpty(photo.clickUrl)) {
			menu.findItem(R.id.menu_item_share).setEnabled(false);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_save_photo && mSaveEnabled) {
			savePhoto();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDataObtainedFromCache(RequestType type, Object obj,
			TreeMap<String, String> nameValues) {

	}

	@Override
	public void onRequestSuccess(RequestType type, Object data,
			TreeMap<String, String> nameValues) {
		// Results that arrive after the fragment has detached are dropped.
		if (!isAdded()) return;

		switch (type) {
		case GET_PHOTO_STAT:
			PhotoStat photoStat = (PhotoStat) data;
			if (photoStat == null) return;

			// The request's own parameters give the key: a non-empty thread_id means the stats
			// were asked for by thread, otherwise by pid, and photos are matched on the same
			// field.
			final boolean isLikedSuccess = !TextUtils.isEmpty(nameValues.get("thread_id"));
			final String id = isLikedSuccess ? nameValues.get("thread_id") :
				nameValues.get("pid");
			// Every matching photo gets the stats. The owner id is copied into the stats because
			// initLikesAndComments and onClick compare the current user with photoStat.ownerId.
			for (PhotoInfo photo : mPhotos) {
				if (isLikedSuccess && photo.threadId != null &&
						photo.threadId.equals(id) ||
						!isLikedSuccess && photo.pid != null &&
						photo.pid.equals(id)) {
					photo.photoStat = photoStat;
					photoStat.ownerId = photo.ownerId;

					// Click URL and thread id overwrite the photo's values only when the response
					// carries non-empty ones.
					if (!TextUtils.isEmpty(photoStat.clickUrl)) {
						photo.clickUrl = photoStat.clickUrl;
					}

					if (!TextUtils.isEmpty(photoStat.threadId)) {
						photo.threadId = photoStat.threadId;
					}

					// we can't like our photo
					if (mCurrentUserId.equals(photo.ownerId)) {
						photoStat.isLikeable = false;
					}
				}
			}

			// The overlay is redrawn only if the answered photo is still the current one, since
			// the user may have swiped on meanwhile.
			PhotoInfo currentPhoto = mAdapter.getPhoto(mPager.getCurrentItem());
			if (currentPhoto != null &&
					(isLikedSuccess && currentPhoto.threadId != null &&
							currentPhoto.threadId.equals(id) ||
							!isLikedSuccess && currentPhoto.pid != null &&
							currentPhoto.pid.equals(id))) {
				initLikesAndComments(currentPhoto, photoStat);
				setPanelsVisible(initialPanelsVisible);
				updateShareActionProvider();
			}
			break;
		case POST_STREAM_LIKE:
		case POST_STREAM_UNLIKE:
			// Like and unlike results go to the like helper, which reports back through
			// onUpdateLikeView.
			mLikeHelper.onRequestSuccess(type, data, nameValues);
			break;
		case GET_USERS_INFO:
			// Only the first user in the list is used. Every photo by that owner receives the
			// user, and the owner line is redrawn only if the shown photo belongs to them.
			List<User> users = (List<User>)data;
			if (!users.isEmpty()) {
				final User user = users.get(0);
				for (PhotoInfo photo : mPhotos) {
					if (photo.ownerId.equals(user.uid)) {
						photo.owner = user;
					}
				}
				PhotoInfo shownPhoto = mAdapter.getPhoto(mPager.getCurrentItem());
				if (shownPhoto != null && shownPhoto.ownerId.equals(user.uid)) {
					displayOwnerInfo(user);
				}
			}
			break;
		default:
			// For paging responses, the offset parameter decides the direction: below
			// mPositionOffset is an earlier batch, above is a later batch, and equal is a full
			// load that replaces the list.
			if (type == mStrategy.getAppendingRequestType()) {
                List<PhotoInfo> photos = mStrategy.obtainPhotos(data);
                final String offset = nameValues.get("offset");
                final int off = TextUtils.isEmpty(offset) ? 0 : Integer.parseInt(offset);

                // Earlier batch: the batch is put in front of the list and mBackOffset moves down
                // to its offset.
                if (off < mPositionOffset) {
					isBackAppending = false;
					mBackOffset = off;
                    if (photos != null && !photos.isEmpty()) {
                    	int currentItem = mPager.getCurrentItem();
                    	mPhotos.addAll(0, photos);
                    	if (off <= 0) {
                    		mAdapter.setBackAppendingEnabled(false);
                    	}
                    	mAdapter.notifyDataSetChanged();

                    	// Example: current item 3 and 12 photos received at offset 12 give item
                    	// 15, the same photo as before. At offset 0 back paging is switched off as
                    	// well and the target is 14; from item 0 the target starts at the batch
                    	// size.
                    	int next = currentItem != 0 ? currentItem + photos.size() : photos.size();
        				int newCurrentItem = off <= 0 ? next - 1 : next;
	        			mPager.setCurrentItem(newCurrentItem, false);
                    } else {
                    	// An empty earlier batch ends back paging.
                    	mAdapter.setBackAppendingEnabled(false);
                    	mAdapter.notifyDataSetChanged();
                    }
				} else if (off > mPositionOffset) {
					// Later batch: the response's offset is recorded so the next appendNext asks
					// for that offset plus 12; an empty batch ends forward paging.
					isForwardAppending = false;
					mForwardOffset = off;
                    if (photos != null && !photos.isEmpty()) {
                    	mPhotos.addAll(photos);
                    } else {
                    	mAdapter.setForwardAppendingEnabled(false);
                    }

                    mAdapter.notifyDataSetChanged();
                } else {
				    // Full load: the list is replaced and paging stops in both directions.
				    mPhotos.clear();
				    mPhotos.addAll(photos);

				    mAdapter.setBackAppendingEnabled(false);
				    mAdapter.setForwardAppendingEnabled(false);
					isBackAppending = false;
					isForwardAppending = false;

					mAdapter.notifyDataSetChanged();
				}
            }
			break;
		}
	}

	@Override
	public void onRequestFailure(RequestType type, Exception exception,
			TreeMap<String, String> nameValues) {
		if (!isAdded()) return;

		switch (type) {
		// A stats failure hides the like and comment views and shows the error only when the
		// failed request belongs to the current photo.
		case GET_PHOTO_STAT:
			PhotoInfo photo = mAdapter.getPhoto(mPager.getCurrentItem());
			final boolean isLikedSuccess = !TextUtils.isEmpty(nameValues.get("thread_id"));
			final String id = isLikedSuccess ? nameValues.get("thread_id") :
				nameValues.get("pid");
			if (photo != null && (isLikedSuccess && photo.threadId != null &&
					photo.threadId.equals(id) ||
					!isLikedSuccess && photo.pid != null &&
					photo.pid.equals(id))) {
				initLikesAndComments(photo, null);
				mErrorHander.handleError(exception);
			}

			break;
		case POST_STREAM_LIKE:
		case POST_STREAM_UNLIKE:
			mLikeHelper.onRequestFailure(type, exception, nameValues);
			mErrorHander.handleError(exception);
			break;
		case GET_USERS_INFO:
			DebugLog.e(TAG, "get user info failed", exception);
			mErrorHander.handleError(exception);
			break;
		default:
			// A paging failure stops paging in the direction its offset points to, or in both
			// directions when the offset equals mPositionOffset.
			if (type == mStrategy.getAppendingRequestType()) {
                final String offset = nameValues.get("offset");
                final int off = TextUtils.isEmpty(offset) ? 0 : Integer.parseInt(offset);

                if (off < mPositionOffset) {
                	isBackAppending = false;
                	mAdapter.setBackAppendingEnabled(false);
        			mAdapter.notifyDataSetChanged();
				} else if (off > mPositionOffset) {
					isForwardAppending = false;
					mAdapter.setForwardAppendingEnabled(false);
					mAdapter.notifyDataSetChanged();
				} else {
					mAdapter.setBackAppendingEnabled(false);
					mAdapter.setForwardAppendingEnabled(false);
					isBackAppending = false;
					isForwardAppending = false;
                	mAdapter.notifyDataSetChanged();
				}

			}
			// The error is reported for every request type that reaches the default branch, not
			// only paging.
			mErrorHander.handleError(exception);
			break;
		}
	}

	@Override
	public void onUpdateLikeView(PhotoInfo data) {
		PhotoInfo currentPhoto = mAdapter.getPhoto(mPager.getCurrentItem());
		// Compared by identity: the overlay is redrawn only when the changed photo object is the
		// one shown.
		if (data == currentPhoto) {
			initLikesAndComments(data, data.photoStat);
		}
	}

	@Override
	public boolean isPanelsVisible() {
		// Returns the last value given to setPanelsVisible, or the one restored from saved state.
		return initialPanelsVisible;
	}

	@Override
	public void setPanelsVisible(boolean isVisible) {
		if (getActivity() != null) {
			ActionBar actionBar = getActivity().getActionBar();
			if (actionBar != null) {
				if (isVisible) {
					actionBar.show();
				} else {
					actionBar.hide();
				}
			}
		}
		// The info panel stays hidden when the hide_owner_info argument was set, even while the
		// panels are visible.
		if (isVisible && !mHideOwnerInfo) {
			mInfoPanel.setVisibility(View.VISIBLE);
		} else {
			mInfoPanel.setVisibility(View.GONE);
		}

		initialPanelsVisible = isVisible;
	}

	/**
	 * Hides only the info panel, leaving the action bar and the stored visibility untouched.
	 */
	public void removePanels() {
		mInfoPanel.setVisibility(View.GONE);
	}

	private void startLikesActivity(String threadId) {
		Intent intent;
		// Tablets get the popup variant of the likes list.
		if (UIUtils.isTablet()) {
			intent = new Intent(getActivity(), LikesPopupActivity.class);
		} else {
			intent = new Intent(getActivity(), LikesActivity.class);
		}
		intent.putExtra("thread_id", threadId);
		getActivity().startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Clicks are ignored while the current page is not a photo page.
		if (!mAdapter.isPhotoPage(mPager.getCurrentItem())) return;

		switch (v.getId()) {
		case R.id.avatar:
			User owner = mAdapter.getPhoto(mPager.getCurrentItem()).owner;
			if (owner != null) {
			    Intent intent = new Intent(getActivity(), ProfileActivity.class)
			      .putExtra("user_id", owner.uid)
			      .putExtra("is_community", owner instanceof Community);
			    startActivity(intent);
			}
			break;
		case R.id.like_text:
			PhotoInfo photo = mAdapter.getPhoto(mPager.getCurrentItem());
			if (PrefUtils.isUnregUser()) {
				// Unregistered users get a popup. The photo's owner opens the list of who liked
				// it, preferring the photo's thread id over the stats' one. Other users toggle
				// their like through the helper. Nothing happens before the stats arrive.
				UnregPopupActivity.show(getActivity(), R.string.unreg_popup_photo_like);
			} else if (photo.photoStat != null) {
				if (mCurrentUserId.equals(photo.photoStat.ownerId)) {
					String threadId = photo.threadId;
					if (threadId == null) threadId = photo.photoStat.threadId;
					startLikesActivity(threadId);
				} else {
					mLikeHelper.onLike(photo);
				}
			}
			break;
		case R.id.comment_text:
			// The comments screen receives a feed event built from the photo and its stats, with
			// isLikeable forced to true. It opens only once stats are loaded.
			FeedEvent event = new FeedEvent();
			photo = mAdapter.getPhoto(mPager.getCurrentItem());
			PhotoStat ps = photo.photoStat;
			if (ps != null) {
				event.time = photo.created;
				event.authors.add(photo.owner);
				event.type = FeedEvent.TYPE_POST_PHOTO;
				event.attachedPhotos.add(photo);
				event.threadId = ps.threadId;
				event.likesCount = ps.likesCount;
				event.commentsCount = ps.commentsCount;
				event.isLikedByMe = ps.isLikedByMe;
				event.isLikeable = true;
				event.isCommentable = ps.isCommentable;
				event.canReadComments = ps.canReadComments;

				Intent intent = new Intent(getActivity(), CommentsActivity.class);
				intent.putExtra("event", event);
				intent.putExtra("hide_event", true);
                intent.putExtra("do_first_scroll", true);
				startActivity(intent);
			}
			break;
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Scans the pager's child views for the one tagged with this page's photo index, and
		// allows saving only if its image is downloaded. If no child matches, mSaveEnabled keeps
		// its previous value.
		if (mPhotos != null && mAdapter.isPhotoPage(position) && mPager.getChildCount() > 0) {
			final int childCount = mPager.getChildCount();
			for (int i = 0; i < childCount; i++) {
				final View child = mPager.getChildAt(i);
				if (child.getTag() != null) {
					final GalleryAdapter.PhotoTag tag = (GalleryAdapter.PhotoTag) child.getTag();
					if (tag.position == mAdapter.pageToPhoto(position)) {
						if (!tag.isImageDownloaded) {
							mSaveEnabled = false;
							break;
						}
						mSaveEnabled = true;
					}
				}
			}
		} else {
			mSaveEnabled = false;
		}

		// A non-photo page hides the info panel and cancels any pending stats request.
		if (mPhotos != null && !mHideOwnerInfo) {
			if (mAdapter.isPhotoPage(position)) {
				int currentPhoto = mAdapter.pageToPhoto(position);
				updateShareActionProvider();
				loadImageInfo(currentPhoto);
			} else {
				removePanels();

				if (mGetStatTask != null) {
					mGetStatTask.cancel(false);
					mGetStatTask = null;
				}
			}
		}
	}

	private void savePhoto() {
		// While the permissions are not held, the save is remembered and retried from
		// onRequestedPermissionsGranted with request code 105.
		if (!requestPermissions(105,
				R.string.error_all_permissions, "android.permission.WRITE_EXTERNAL_STORAGE",
				"android.permission.READ_EXTERNAL_STORAGE")) {
			savePhotoAfterPermissionGranted = true;
			return;
		}

		// A null bitmap, when the image isn't downloaded or isn't a FastBitmapDrawable, makes the
		// call do nothing.
		Bitmap bitmap = findCurrentBitmap();
		if (bitmap != null) {
			showProgressDialog();
			new SavePhotoTask(getActivity(), bitmap, new SavePhotoTask.OnSavePhotoListener() {
				@Override
				public void onPhotoSaved(Uri uri) {
					// The callback skips its toast and dialog handling if the fragment has lost
					// its activity by the time the save finishes.
					if (getActivity() == null) return;
					dismissProgressDialog();
					String message = (uri != null) ?
							getActivity().getString(R.string.gallery_photo_saved) :
								getActivity().getString(R.string.gallery_photo_saved_failed);
					Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
				}
			}).executeParallel(null, null);
			// Saving is disabled once started, so further taps do nothing until onPageSelected or
			// a successful image load sets it again.
			mSaveEnabled = false;
		}
    }

	/**
	 * Returns the bitmap of the current photo's downloaded view, found through the adapter tags on
	 * the pager's children; if several match, the last one wins.
	 */
	private Bitmap findCurrentBitmap() {
		Bitmap bitmap = null;
		if (mPager.getChildCount() > 0) {
			final int childCount = mPager.getChildCount();
			for (int i = 0; i < childCount; i++) {
				final View child = mPager.getChildAt(i);
				GalleryAdapter.PhotoTag tag;
				if (child != null && child.getTag() != null) {
					tag = (GalleryAdapter.PhotoTag) child.getTag();
					if (tag.position == mAdapter.pageToPhoto(mPager.getCurrentItem())
							&& tag.isImageDownloaded) {
						Drawable drawable = tag.photoView.getDrawable();
						if (drawable != null && drawable instanceof FastBitmapDrawable) {
							bitmap = ((FastBitmapDrawable) drawable).getBitmap();
						}
					}
				}
			}
		}
		return bitmap;
	}

	private void updateShareActionProvider() {
		// The share item is visible only when the current photo has a click URL. Its intent
		// carries a URL built from that click URL and the thread id.
		if (mShareActionProvider != null) {
			int photoIndex = mAdapter.pageToPhoto(mPager.getCurrentItem());
			PhotoInfo photo = mPhotos.get(photoIndex);
			if (photo != null && !TextUtils.isEmpty(photo.clickUrl)) {
				mShareMenuItem.setVisible(true);
				String photoShareUrl = ShareTool.getPhotoShareUrl(photo.clickUrl, photo.threadId);
				Intent shareIntent = ShareTool.getShareIntent(photoShareUrl);
				mShareActionProvider.setShareIntent(shareIntent);
			} else {
				mShareMenuItem.setVisible(false);
			}
		}
	}

	private void loadImageInfo(int pos) {
		// Example: mBackOffset 24 and list index 2 with album size 100 give the counter "27 from
		// 100", joined with non-breaking spaces.
		int photos = mAlbumSize != 0 ? mAlbumSize : mPhotos.size();
		if (mCustomTitle == null) {
			String title = (mBackOffset + pos + 1) + "\u00a0" + getString(R.string.from) + "\u00a0" + photos;
			mPagesView.setText(title);
		}

		DebugLog.d(TAG, "loadImageInfo(position = " + pos + " ) [photos = " + photos + " ]");

		PhotoInfo photo = mPhotos.get(pos);
		User user = photo.owner;
		// A missing owner is fetched; the result fills it in through the GET_USERS_INFO branch.
		if (user == null) {
			MyWorldServerManager.getInstance().usersGetInfo(this, 0, photo.ownerId);
		}

		PhotoStat photoStat = photo.photoStat;
		// Cached stats are drawn at once. Otherwise the previous stats request is cancelled, so
		// only one is pending, and a new one is made by thread id.
		if (photoStat != null) {
			initLikesAndComments(photo, photoStat);
			setPanelsVisible(initialPanelsVisible);
		} else {
			if (mGetStatTask != null) {
				mGetStatTask.cancel(false);
			}
			mGetStatTask = MyWorldServerManager.getInstance().photosGetStat(this, photo.threadId);
		}
		// A null owner clears the name and avatar until the user info arrives.
		displayOwnerInfo(user);
	}

	private void displayOwnerInfo(User user) {
		if (user != null) {
			mAvatarView.setAvatar(user, User.AVATAR_SMALL);

			boolean isCommunity = user instanceof Community;

			// The name is bolded through Html. For people, a gendered phrase from the array is
			// added (index 0 for male, 1 for female) together with the plural form for one photo.
			StringBuilder userName = new StringBuilder();
			userName.append("<b>");
			userName.append(user.fullName);
			userName.append("</b>");
			if (!isCommunity) {
				userName.append(" ").append(getResources().
					getStringArray(R.array.added_male_female)[user.isMale ? 0 : 1]). append(" ");
				userName.append(PluralsHelper.getInstance().getPluralResources().getQuantityString(
					R.plurals.photos, 1, 1));
			}

			mUserNameView.setText(Html.fromHtml(userName.toString()));

			// Community photos get a disabled like control; initLikesAndComments enables it again
			// for the next photo.
			if (isCommunity) {
				mLikeText.setEnabled(false);
				mLikeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_white_disabled, 0, 0, 0);
				mLikeText.setTextColor(mDisabledTextColor);
			}
		} else {
			mUserNameView.setText("");
			mAvatarView.setImageDrawable(null);
		}
	}

	private void initLikesAndComments(PhotoInfo photo, PhotoStat photoStat) {
		if (photoStat != null) {
			mLikeText.setVisibility(View.VISIBLE);
			mCommentText.setVisibility(View.VISIBLE);

			final String likeCount = Integer.toString(photoStat.likesCount);
			mLikeText.setEnabled(true);

			// Three cases follow. Own photo: shows the count and is enabled only when likes exist,
			// since tapping opens the likers list. Likeable non-community photo: blue when already
			// liked. Anything else: a disabled grey control.
			if (mCurrentUserId.equals(photoStat.ownerId)) {
				mLikeText.setVisibility(View.VISIBLE);
				mLikeText.setText(likeCount);
				mLikeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_white, 0, 0, 0);
				mLikeText.setTextColor(mLikeTextColor);
				if (photoStat.likesCount == 0) {
					mLikeText.setEnabled(false);
				}
			} else if (photoStat.isLikeable && !(photo.owner instanceof Community)) {
				mLikeText.setVisibility(View.VISIBLE);
				if (photoStat.isLikedByMe) {
					mLikeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_blue, 0, 0, 0);
					mLikeText.setTextColor(mLikedTextColor);
					mLikeText.setText(likeCount);
				} else {
					mLikeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_white, 0, 0, 0);
					mLikeText.setTextColor(mLikeTextColor);
					mLikeText.setText(likeCount);
				}
			} else {
				mLikeText.setEnabled(false);
				mLikeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_white_disabled, 0, 0, 0);
				mLikeText.setTextColor(mDisabledTextColor);
				mLikeText.setText(likeCount);
			}

			// isCommentable chooses visible or invisible, then canReadComments forces the view
			// visible with the count, so a thread that can be read but not commented still shows
			// its count.
			if (photoStat.isCommentable) {
				mCommentText.setVisibility(View.VISIBLE);
			} else {
				mCommentText.setVisibility(View.INVISIBLE);
			}
			if (photoStat.canReadComments) {
				mCommentText.setVisibility(View.VISIBLE);
				mCommentText.setText(Integer.toString(photoStat.commentsCount));
			}
		} else {
			// Without stats both controls are removed from the layout.
			mLikeText.setVisibility(View.GONE);
			mCommentText.setVisibility(View.GONE);
		}

		// The upload time from the stats is used when it is non-zero, otherwise the photo's
		// creation time.
		long time = photo.created;
		long postTime = photoStat != null && photoStat.uploadedAt != 0
			? photoStat.uploadedAt : time;
		mTimeView.setText(DateUtil.formatFeedDate(postTime));
	}

	@Override
	protected void onRequestedPermissionsGranted(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestedPermissionsGranted(requestCode, permissions, grantResults);
		// The save is retried only when one was waiting on this request code.
		if (requestCode == 105 && savePhotoAfterPermissionGranted) {
			savePhotoAfterPermissionGranted = false;
			savePhoto();
		}
	}

	@Override
	public void appendPrevious() {
		if (!isBackAppending) {
			if (mBackOffset > 0) {
				isBackAppending = true;
				// Example: mBackOffset 24 asks for offset 12, limit 12; mBackOffset 5 is clamped
				// to offset 0, limit 5, so no photo is requested twice.
				int offset = mBackOffset - PHOTOS_LIMIT;
				int limit = PHOTOS_LIMIT;
				if (offset < 0) {
					offset = 0;
					limit = mBackOffset;
				}
				mBackAppendingTask = mStrategy.startAppendRequest(this, offset, limit);
			} else {
				// With nothing earlier left, back paging is switched off instead.
				mAdapter.setBackAppendingEnabled(false);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void appendNext() {
		if (!isForwardAppending) {
			// Asks for the batch right after the last known one; onRequestSuccess then sorts it by
			// its offset.
			isForwardAppending = true;
			mForwardAppendingTask = mStrategy.startAppendRequest(this,
					mForwardOffset + PHOTOS_LIMIT, PHOTOS_LIMIT);
		}
	}

	@Override
	public PhotoLoadingListener buildPhotoLoadingListener(final View progressView) {
		return new PhotoLoadingListener(progressView);
	}

	/**
	 * Per-page image listener that swaps the progress view and the image, and keeps the adapter
	 * tag's download flag that onPageSelected and findCurrentBitmap read.
	 */
	public class PhotoLoadingListener implements NetworkImageView.LoadListener {

		private View mProgressBar;

		public PhotoLoadingListener(View progressBar) {
			mProgressBar = progressBar;
		}

		@Override
		public void onLoadStarted(final NetworkImageView view) {
			mProgressBar.setVisibility(View.VISIBLE);
			view.setVisibility(View.GONE);
		}

		@Override
		public void onLoadSucceded(NetworkImageView view) {
			mProgressBar.setVisibility(View.GONE);
			view.setVisibility(View.VISIBLE);

			// Marks the tagged photo downloaded and enables saving if it is the current page, then
			// re-applies the stored panel visibility.
			final GalleryAdapter.PhotoTag tag = (GalleryAdapter.PhotoTag) view.getTag();
			if (tag != null) {
				tag.isImageDownloaded = true;
				if (tag.position == mAdapter.pageToPhoto(mPager.getCurrentItem())) {
					mSaveEnabled = true;
				}
			}
			setPanelsVisible(initialPanelsVisible);
		}

		@Override
		public void onLoadFailed(NetworkImageView view, VolleyError error) {
			mProgressBar.setVisibility(View.GONE);
			view.setVisibility(View.VISIBLE);

			final GalleryAdapter.PhotoTag tag = (GalleryAdapter.PhotoTag) view.getTag();
			// A failed load disables saving only when it is the current page's image.
			if (tag != null && tag.position == mAdapter.pageToPhoto(mPager.getCurrentItem())) {
				mSaveEnabled = false;
			}
		}
	}

	@Override
	public void onSwipe(float percent) {
		// do nothing
	}

	@Override
	public void onSwipeEnd(float percent) {
		// A completed vertical swipe closes the hosting activity.
		getActivity().finish();
	}
}
