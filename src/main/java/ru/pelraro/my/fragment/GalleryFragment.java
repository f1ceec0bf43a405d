/*
 * Runs a full-screen photo pager whose photos, paging requests and gallery type come from a
 * BaseGalleryStrategy built from the fragment arguments. Each page selection updates a counter,
 * the owner line, like and comment buttons and the save button, fetching owner info and PhotoStat
 * from the server when the photo lacks them. When the pager reaches either end, the adapter calls
 * appendPrevious or appendNext, which ask for 15 more photos by server offset; results are spliced
 * into the shared mPhotos list that the adapter and LikeHelper also read. Zoom, tap and image-load
 * listeners created for the adapter show, hide or restore the top and bottom panels and toggle
 * pager paging.
 */
package ru.pelraro.my.fragment;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import java.util.List;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.CommentsActivity;
import ru.pelraro.my.activity.LikesActivity;
import ru.pelraro.my.activity.ProfileActivity;
import ru.pelraro.my.activity.UnregPopupActivity;
import ru.pelraro.my.adapter.GalleryAdapter;
import ru.pelraro.my.fragment.dialog.SimpleProgressDialog;
import ru.pelraro.my.fragment.gallery.BaseGalleryStrategy;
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
import ru.pelraro.my.ui.imagezoom.ImageViewTouch;
import ru.pelraro.my.ui.imagezoom.graphics.FastBitmapDrawable;
import ru.pelraro.my.util.DateUtil;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.ErrorHandler;
import ru.pelraro.my.util.LikeHelper;
import ru.pelraro.my.util.PluralsHelper;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.SavePhotoTask;
import ru.pelraro.my.util.ShareTool;
import ru.pelraro.mystats.FlurryHelper;

public class GalleryFragment extends BaseFragment implements View.OnClickListener, AsyncRequestListener,
        ViewPager.OnPageChangeListener, LikeHelper.LikeListener<PhotoInfo>, GalleryAdapter.Callback,
        VerticalSwipeableViewPager.OnSwipeListener {

    /**
     * Created per page by the adapter; it swaps the page's progress bar for the image and keeps
     * the save button in step with the load state, acting only if the page belongs to the photo
     * now shown.
     */
    public class PhotoLoadingListener implements NetworkImageView.LoadListener {

        private View mProgressBar;

        public PhotoLoadingListener(View progressBar) {
            mProgressBar = progressBar;
        }

        /**
         * Hides the image while it downloads so only the progress bar is visible.
         */
        @Override
        public void onLoadStarted(NetworkImageView view) {
            mProgressBar.setVisibility(View.VISIBLE);
            view.setVisibility(View.GONE);
        }

        /**
         * Marks the tag as downloaded so a later page selection or the save action can use the
         * bitmap; in hide-owner mode the panels are re-applied from initialPanelsVisible once the
         * image is shown.
         */
        @Override
        public void onLoadSucceded(NetworkImageView view) {
            mProgressBar.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);

            GalleryAdapter.PhotoTag photoTag = (GalleryAdapter.PhotoTag) view.getTag();

            if (photoTag != null) {
                photoTag.isImageDownloaded = true;

                if (photoTag.position == mAdapter.pageToPhoto(mPager.getCurrentItem())) {
                    mSaveBtn.setEnabled(true);
                }
            }

            if (mHideOwnerInfo) {
                setPanelsVisible(initialPanelsVisible);
            }
        }

        /**
         * The image view is shown again even on failure, and save stays disabled for the current
         * photo because isImageDownloaded is left false.
         */
        @Override
        public void onLoadFailed(NetworkImageView view, VolleyError error) {
            mProgressBar.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);

            GalleryAdapter.PhotoTag photoTag = (GalleryAdapter.PhotoTag) view.getTag();

            if (photoTag != null) {
                if (photoTag.position == mAdapter.pageToPhoto(mPager.getCurrentItem())) {
                    mSaveBtn.setEnabled(false);
                }
            }
        }

    }

    /**
     * Hides the panels while the photo is zoomed past the threshold and restores their earlier
     * state when it returns to about normal scale; paging and vertical swipes stay off for the
     * whole gesture.
     */
    public class ZoomListener implements ImageViewTouch.OnZoomListener {

        /**
         * Scales up to this value count as unzoomed, so small overshoots near 1.0 do not hide the
         * panels.
         */
        public static final float ZOOM_THRESHOLD = 1.19f;
        /**
         * Null means no zoom is in progress; otherwise holds whether the panels were visible when
         * the scale first passed the threshold, so repeated onZoom calls do not overwrite it with
         * the hidden state.
         */
        private Boolean wasVisible;

        @Override
        public void onZoom(float scale) {
            mPager.setPagingEnabled(false);
            mPager.setVerticalSwipesEnabled(false);

            if (scale <= ZOOM_THRESHOLD) {
                if (wasVisible != null) {
                    setPanelsVisible(wasVisible);
                    wasVisible = null;
                }
            } else {
                if (wasVisible == null) {
                    wasVisible = isPanelsVisible();
                }
                setPanelsVisible(false);
            }
        }

        /**
         * Paging is re-enabled only if the gesture ended near normal scale; a photo left zoomed
         * keeps horizontal and vertical swipes disabled so panning does not change pages or close
         * the screen.
         */
        @Override
        public void onZoomeEnd(float scale) {
            if (scale <= ZOOM_THRESHOLD) {
                mPager.setPagingEnabled(true);
                mPager.setVerticalSwipesEnabled(true);
            }
        }

    }


    /**
     * A single tap first animates a zoomed photo back to scale 1 over 200 ms, then flips panel
     * visibility.
     */
    public class SingleTapListener implements ImageViewTouch.OnImageViewTouchSingleTapListener {

        private ImageViewTouch mPhotoView;

        public SingleTapListener(ImageViewTouch photoView) {
            mPhotoView = photoView;
        }

        @Override
        public void onSingleTapConfirmed() {
            if (mPhotoView.getScale() > 1) {
                mPhotoView.zoomTo(1, 200);
            }
            togglePanels();
        }

    }
	
	/**
	 * Bundle key under which onSaveInstanceState stores whether the top bar was visible.
	 */
	private static final String PANELS_IS_VISIBLE = "panels_is_visible";
	/**
	 * Panel visibility to re-apply after info loads or the view is recreated; setPanelsVisible
	 * keeps it equal to the last requested state.
	 */
	private boolean initialPanelsVisible = true;
	
	private static final String TAG = GalleryFragment.class.getSimpleName();
	/**
	 * Page size for every append request, and the window assumed when computing mForwardOffset.
	 */
	private static final int PHOTOS_LIMIT = 15;
	private GalleryAdapter mAdapter;

	private ColorStateList mLikeTextColor;
	private int mDisabledTextColor;
	private int mLikedTextColor;
	private ResultReceiver mPositionReceiver;
	private View mBottomPanel;
	private DialogFragment mProgressDialog;

	private BaseGalleryStrategy mStrategy;
	private VerticalSwipeableViewPager mPager;
	private List<PhotoInfo> mPhotos;
	private View mBackButton;
	private String mCustomTitle;

	private String mCurrentUserId;
	private AvatarImageView mAvatarView;
	private TextView mUserNameView;
	private View mInfoPanel;
	private TextView mTimeView;
	private View mLikeAndCommentPanel;
	private LikeHelper<PhotoInfo> mLikeHelper;
	private ImageView mLikeIcon;
	private TextView mLikeText;
	private View mLikeBtn;
	private String mLikeBtnTitle;
	private TextView mCommentText;
	private View mCommentBtn;
	private String mCommentBtnTitle;
	private TextView mPagesView;
	private View mTopBar;
	private ImageButton mSaveBtn;
	private View mShareBtn;

	/**
	 * When true the bottom panel is never shown and page selection skips owner and stat loading.
	 */
	private boolean mHideOwnerInfo;
	/**
	 * Album size from the arguments; when 0 the page counter falls back to the number of loaded
	 * photos.
	 */
	private int mAlbumSize;

	/**
	 * Server offset of the first photo in mPhotos; it drops as earlier pages are prepended and
	 * appending backwards stops at 0.
	 */
	private int mBackOffset;
	/**
	 * Offset of the last requested forward page; appendNext asks for this value plus PHOTOS_LIMIT.
	 */
	private int mForwardOffset;
	/**
	 * Guards against starting a second backward request while one is in flight; cleared on
	 * success, failure and pause.
	 */
	private boolean isBackAppending;
	private boolean isForwardAppending;

	/**
	 * Server offset of the photo list as first handed in; responses are sorted into backward or
	 * forward by comparing their offset with it.
	 */
	private int mPositionOffset;
	private AsyncRequestTask mBackAppendingTask;
	private AsyncRequestTask mForwardAppendingTask;
	private AsyncRequestTask mGetStatTask;

	private ErrorHandler mErrorHander;
	
	/**
	 * Fields set in onCreate (mPhotos, mStrategy, mCustomTitle) must already exist here; the
	 * argument photo_position is an index into mPhotos and is converted to a pager page through
	 * the adapter.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = initView();

		DebugLog.logOnCreateView(TAG);

		int currentPos = 0;
		if (getArguments() != null) {
			currentPos = getArguments().getInt("photo_position", 0);
			mPositionOffset = getArguments().getInt("photo_offset", 0);
			mPositionReceiver = getArguments().getParcelable("position_result_receiver");
		}

		// With 15 photos starting at offset 30, mBackOffset is 30 and mForwardOffset is 30 + 15 -
		// 15 = 30, so the first appendNext requests offset 45.
		mBackOffset = mPositionOffset;
		mForwardOffset = mPhotos != null ? mPhotos.size() : 0;
		mForwardOffset += mPositionOffset;
		mForwardOffset -= PHOTOS_LIMIT;

		mPager = (VerticalSwipeableViewPager) view.findViewById(R.id.pager);
		// Forward appending follows the strategy; backward appending is turned on only when photos
		// exist before the first loaded one.
		mAdapter = new GalleryAdapter(getActivity(), mPhotos, mStrategy.isAppendingSupported(), this);
		mAdapter.setForwardAppendingEnabled(mStrategy.isAppendingSupported());
		if (mBackOffset > 0) {
			mAdapter.setBackAppendingEnabled(true);
		}
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(this);
		mPager.setOnSwipeListener(this);

        mBottomPanel = view.findViewById(R.id.bottom_panel);
		mInfoPanel = view.findViewById(R.id.info_panel);
		mLikeAndCommentPanel = view.findViewById(R.id.black_like_and_comment_panel);
		mLikeBtn = view.findViewById(R.id.like_btn);
		mLikeText = (TextView) view.findViewById(R.id.like_text);
		mLikeIcon = (ImageView) view.findViewById(R.id.like_icon);
		mCommentBtn = view.findViewById(R.id.comment_btn);
		mCommentText = (TextView) view.findViewById(R.id.comment_text);
		mAvatarView = (AvatarImageView) view.findViewById(R.id.avatar);
		mUserNameView = (TextView) view.findViewById(R.id.user_name);
		mTimeView = (TextView) view.findViewById(R.id.created);
		mPagesView = (TextView) view.findViewById(R.id.pages);
		mTopBar = view.findViewById(R.id.top_bar);
		mSaveBtn = (ImageButton) view.findViewById(R.id.save_photo_btn);
		mShareBtn = (ImageButton) view.findViewById(R.id.share_btn);

		view.findViewById(R.id.user_name_panel).setOnClickListener(this);
		mLikeBtn.setOnClickListener(this);
		mCommentBtn.setOnClickListener(this);
		mInfoPanel.setOnClickListener(this);
		mSaveBtn.setOnClickListener(this);
		mShareBtn.setOnClickListener(this);

		mBackButton = view.findViewById(R.id.back_button);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		if (mCustomTitle != null) {
			mPagesView.setText(mCustomTitle);
			mPagesView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		}

		// The page listener is attached first and onPageSelected is then called directly, so
		// counter, owner info and save state are filled for the opening page even if
		// setCurrentItem reports no change.
		mPager.setCurrentItem(mAdapter.photoToPage(currentPos), false);
		onPageSelected(mAdapter.photoToPage(currentPos));

		return view;
	}
	
	private View initView() {
		return View.inflate(getActivity(), R.layout.fr_gallery, null);
	}
	
	/**
	 * Cancels a pending stat request so its callback does not arrive after the views are gone.
	 */
	@Override
	public void onDestroyView() {
		if (mGetStatTask != null) {
			mGetStatTask.cancel(false);
			mGetStatTask = null;
		}
		super.onDestroyView();
	}

	/**
	 * Builds the strategy and photo list before onCreateView runs; LikeHelper receives the same
	 * list object, so photos inserted later by appending are seen by it too.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DebugLog.logOnCreate(TAG);

		mCurrentUserId = PrefUtils.getUid();

		int galleryType = 0;
		Bundle args = getArguments();
		if (args != null) {
			galleryType = args.getInt("gallery_type");
			mHideOwnerInfo = args.getBoolean("hide_owner_info", false);
			mAlbumSize = args.getInt("album_size");
			mCustomTitle = args.getString("custom title");
		}
		// The gallery type defaults to 0 when no arguments are supplied.
		mStrategy = BaseGalleryStrategy.createStrategy(this, galleryType, getArguments());
		mPhotos = mStrategy.getPhotos();

		Resources res = getResources();

		mLikeTextColor = res.getColorStateList(R.color.white_links);
		mDisabledTextColor = res.getColor(R.color.buttons_text);
		mLikedTextColor = res.getColor(R.color.text_blue_buttons);

		mLikeHelper = new LikeHelper<PhotoInfo>(mPhotos, this, getActivity(), this);

		mLikeBtnTitle = res.getString(R.string.btn_like);
		mCommentBtnTitle = res.getString(R.string.btn_comment);

		// Restores the panel state saved by onSaveInstanceState; it is applied later when photo
		// info is shown.
		if(savedInstanceState != null) {
		    initialPanelsVisible = savedInstanceState.getBoolean(PANELS_IS_VISIBLE, true);
		}
	}

    /**
     * The error handler is created only here, so request failures are reported after the activity
     * exists.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mErrorHander = ErrorHandler.newInstanceForFragment(this);
    }

    @Override
    public void onSaveInstanceState(Bundle bndl) {
        super.onSaveInstanceState(bndl);
        bndl.putBoolean(PANELS_IS_VISIBLE, isPanelsVisible());
    }

	/**
	 * Stops both append requests and clears their flags so appending can restart after resume; the
	 * receiver gets the pager's current item as photo_position.
	 */
	@Override
	public void onPause() {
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

		if (mPositionReceiver != null) {
			Bundle b = new Bundle();
			b.putInt("photo_position", mPager.getCurrentItem());
			mPositionReceiver.send(0, b);
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Callbacks arriving after the fragment is detached are ignored because views and resources
	 * may no longer be usable.
	 */
	@Override
	public void onRequestSuccess(RequestType type, Object result, TreeMap<String, String> initialParams) {
		if(!isAdded()) {
		    return;
		}

	    switch (type) {
			case GET_PHOTO_STAT:
				PhotoStat photoStat = (PhotoStat) result;
				if (photoStat == null)
					break;

				// The stat request was keyed either by thread_id or by pid; the same key is used
				// to find the matching photos.
				boolean isThreadIdUsed = true;
				String key  = initialParams.get("thread_id");
				if (TextUtils.isEmpty(key)) {
					key = initialParams.get("pid");
					isThreadIdUsed = false;
				}

				// Every photo with the matching key gets the stat, and the stat takes the photo's
				// ownerId; a photo owned by the current user is made unlikeable so the like button
				// opens the likes list instead.
				for (PhotoInfo photo : mPhotos) {
					if (isThreadIdUsed && photo.threadId != null && photo.threadId.equals(key) ||
                        !isThreadIdUsed && photo.pid != null && photo.pid.equals(key))
                    {
						photo.photoStat = photoStat;
						photoStat.ownerId = photo.ownerId;
						if(!TextUtils.isEmpty(photoStat.clickUrl)) {
						    photo.clickUrl = photoStat.clickUrl;
						}
						if(!TextUtils.isEmpty(photoStat.threadId)) {
						    photo.threadId = photoStat.threadId;
						}
						if (mCurrentUserId.equals(photo.ownerId)) {
							photoStat.isLikeable = false;
						}
					}
				}

				// The panels are refreshed only if the response belongs to the photo still on
				// screen; otherwise the stat is just stored for when that page is shown.
				final PhotoInfo currentPhoto = mAdapter.getPhoto(mPager.getCurrentItem());
				if (currentPhoto != null && 
                    (isThreadIdUsed && currentPhoto.threadId != null && currentPhoto.threadId.equals(key) ||
                    !isThreadIdUsed && currentPhoto.pid != null && currentPhoto.pid.equals(key))) 
                {
					initLikesAndComments(currentPhoto, photoStat);
					mInfoPanel.setVisibility(View.VISIBLE);
					setPanelsVisible(initialPanelsVisible);
					setShareButtonVisibility(currentPhoto);
				}
				
				break;
			case POST_STREAM_LIKE:
			case POST_STREAM_UNLIKE:
				mLikeHelper.onRequestSuccess(type, result, initialParams);
				break;
			case GET_USERS_INFO:
                // Only the first user of the result is used; every photo by that owner gets the
                // User object, and the owner line is redrawn if the shown photo is theirs.
                List<User> users = (List<User>) result;
                if (!users.isEmpty()) {
                    User owner = users.get(0);
                    
                    for (PhotoInfo photo : mPhotos) {
                        if (photo.ownerId.equals(owner.uid)) {
                            photo.owner = owner;
                        }
                    }
                    
                    PhotoInfo shownPhoto = mAdapter.getPhoto(mPager.getCurrentItem());
                    if (shownPhoto != null && shownPhoto.ownerId != null && shownPhoto.ownerId.equals(owner.uid)) {
                        displayOwnerInfo(owner);
                    }
                }
				break;
			default:
				// An append response; its offset parameter tells whether it extended the list
				// backward or forward, and a missing offset counts as 0.
				if (type == mStrategy.getAppendingRequestType()) {
					List<PhotoInfo> photos = mStrategy.obtainPhotos(result);
					String offsetStr = initialParams.get("offset");
					int offset = 0;
					if (!TextUtils.isEmpty(offsetStr)) {
						offset = Integer.parseInt(offsetStr);
					}

					// Backward page: photos are inserted at the front of the list and the pager is
					// moved so the same photo stays on screen.
					if (offset < mPositionOffset) {
						isBackAppending = false;
						mBackOffset = offset;
						if (photos == null || photos.isEmpty()) {
							mAdapter.setBackAppendingEnabled(false);
							mAdapter.notifyDataSetChanged();
							break;
						}

						// Example: on page 5 with 15 photos prepended, the pager moves to page 20;
						// from page 0 it moves to page 15, and when offset reached 0 back
						// appending is switched off on the adapter, so the target is lowered by
						// one (to 14).
						int page = mPager.getCurrentItem();
						mPhotos.addAll(0, photos);
						if (offset <= 0) {
							mAdapter.setBackAppendingEnabled(false);
						}
						mAdapter.notifyDataSetChanged();
						if (page != 0) {
							page += photos.size();
						} else {
							page = photos.size();
						}

						if (offset <= 0) {
							page--;
						}

						mPager.setCurrentItem(page, false);
					} else if (offset > mPositionOffset) {   //forward
						isForwardAppending = false;
						mForwardOffset = offset;
						if (photos == null || photos.isEmpty()) {
							mAdapter.setForwardAppendingEnabled(false);
						} else {
							mPhotos.addAll(photos);
						}

						mAdapter.notifyDataSetChanged();
					} else {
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
	public void onDataObtainedFromCache(RequestType type, Object result, TreeMap<String, String> initialParams) {
		
	}

	/**
	 * Ignores callbacks once detached, then resets the matching UI and reports the error through
	 * the handler.
	 */
	@Override
	public void onRequestFailure(RequestType type, Exception e, TreeMap<String, String> initialParams) {
        if(!isAdded()) {
            return;
        }

        switch (type) {
            case GET_PHOTO_STAT:
                final PhotoInfo currentPhoto = mAdapter.getPhoto(mPager.getCurrentItem());
                boolean isThreadIdUsed = true;
                String key  = initialParams.get("thread_id");
                if (TextUtils.isEmpty(key)) {
                    key = initialParams.get("pid");
                    isThreadIdUsed = false;
                }

                if (currentPhoto != null &&
                    (isThreadIdUsed && currentPhoto.threadId != null && currentPhoto.threadId.equals(key) ||
                    !isThreadIdUsed && currentPhoto.pid != null && currentPhoto.pid.equals(key)))
                {
                    // Without stat data the like and comment panel is hidden, but the info panel
                    // is shown so the date is still visible.
                    initLikesAndComments(currentPhoto, null);
                    mInfoPanel.setVisibility(View.VISIBLE);
                    mErrorHander.handleError(e);
                }
                break;
            case POST_STREAM_LIKE:
            case POST_STREAM_UNLIKE:
                mLikeHelper.onRequestFailure(type, e, initialParams);
                mErrorHander.handleError(e);
                break;
            case GET_USERS_INFO:
                DebugLog.e(TAG, "get user info failed", e);
                mErrorHander.handleError(e);
                break;
            default:
                // A failed append turns appending off in the direction given by the request
                // offset, so the adapter stops asking for that side.
                if (type == mStrategy.getAppendingRequestType()) {
                    String offsetStr = initialParams.get("offset");
                    int offset = 0;
                    if (!TextUtils.isEmpty(offsetStr)) {
                        offset = Integer.parseInt(offsetStr);
                    }
                    if (offset < mPositionOffset) {
                        isBackAppending = false;
                        mAdapter.setBackAppendingEnabled(false);
                        mAdapter.notifyDataSetChanged();
                    } else if (offset > mPositionOffset) {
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

                mErrorHander.handleError(e);
                break;
        }
	}
	
	/**
	 * LikeHelper calls back after a like changes; the buttons are redrawn only for the photo now
	 * on screen.
	 */
	@Override
	public void onUpdateLikeView(PhotoInfo likeable) {
		if (likeable == mAdapter.getPhoto(mPager.getCurrentItem())) {
			initLikesAndComments(likeable, likeable.photoStat);
		}
	}

    /**
     * Visibility of the top bar alone decides the reported panel state.
     */
    public boolean isPanelsVisible() {
	    return mTopBar.getVisibility() == View.VISIBLE;
	}

	/**
	 * Showing never makes the bottom panel visible in hide-owner mode; hiding uses INVISIBLE so
	 * the layout keeps its size.
	 */
	public void setPanelsVisible(boolean isVisible) {
		if (isVisible) {
			if (!mHideOwnerInfo) {
				mBottomPanel.setVisibility(View.VISIBLE);
			}
			mTopBar.setVisibility(View.VISIBLE);
			initialPanelsVisible = true;
		} else {
			initialPanelsVisible = false;
			mBottomPanel.setVisibility(View.INVISIBLE);
			mTopBar.setVisibility(View.INVISIBLE);
		}
	}

	public void togglePanels() {
		setPanelsVisible(!isPanelsVisible());
	}

	/**
	 * Used on non-photo pages; GONE removes the bottom panel until setPanelsVisible shows it
	 * again.
	 */
	public void removePanels() {
		mBottomPanel.setVisibility(View.GONE);
	}
	
	/**
	 * Buttons act only on photo pages, since the adapter also has non-photo pages.
	 */
	@Override
	public void onClick(View v) {
		if (!mAdapter.isPhotoPage(mPager.getCurrentItem())) {
			return;
		}
		
		switch (v.getId()) {
		case R.id.like_btn:
			PhotoInfo photoInfo = mAdapter.getPhoto(mPager.getCurrentItem());
            
			if (PrefUtils.isUnregUser()) {
                UnregPopupActivity.show(getActivity(), R.string.unreg_popup_photo_like);
			} else if (photoInfo.photoStat != null) {
				if (mCurrentUserId.equals(photoInfo.photoStat.ownerId)) {
					Intent intent = new Intent(getActivity(), LikesActivity.class);
					String photoThreadId = photoInfo.threadId != null
					                       ? photoInfo.threadId : photoInfo.photoStat.threadId;
					intent.putExtra("thread_id", photoThreadId);
					getActivity().startActivity(intent);
				} else {
					mLikeHelper.onLike(photoInfo);
				}
			}
			break;
			
		// Builds a photo-post FeedEvent from the photo and its stat and opens the comments screen;
		// it returns early while stats are not yet loaded.
		case R.id.comment_btn:
			FeedEvent event = new FeedEvent();
			PhotoInfo photo = mAdapter.getPhoto(mPager.getCurrentItem());
			PhotoStat stat = photo.photoStat;

			if (stat == null) {
				return;
			}
		
			event.time = photo.created;
			event.authors.add(photo.owner);
			event.type = FeedEvent.TYPE_POST_PHOTO;
			event.attachedPhotos.add(photo);
			event.threadId = stat.threadId;
			event.likesCount = stat.likesCount;
			event.commentsCount = stat.commentsCount;
			event.isLikedByMe = stat.isLikedByMe;
			event.isLikeable = true;
			event.isCommentable = true;
			Bundle bndl = new Bundle();
			bndl.putParcelable("event", event);
			Intent intent = new Intent(getActivity(), CommentsActivity.class);
			intent.putExtras(bndl);
			intent.putExtra("hide_event", true);
			intent.putExtra("do_first_scroll", true);
			startActivity(intent);
			break;
		case R.id.user_name_panel:
            User owner = mAdapter.getPhoto(mPager.getCurrentItem()).owner;
            if (owner != null) {
                startActivity(new Intent(getActivity(), ProfileActivity.class)
                        .putExtra("user_id", owner.uid)
                        .putExtra("is_community", owner instanceof Community));
            }
			break;
		case R.id.share_btn:
			int pos = mAdapter.pageToPhoto(mPager.getCurrentItem());
			PhotoInfo info = mPhotos.get(pos);
			String threadId = info.threadId;
			ShareTool.sharePhoto(getActivity(), info.clickUrl, threadId, info.pid);
			break;
		// Looks among the pager's live child pages for the tag of the current photo that has
		// finished downloading and takes its bitmap from the FastBitmapDrawable.
		case R.id.save_photo_btn:
			Bitmap image = null;
			
			if (mPager.getChildCount() > 0) {
				int pages = mPager.getChildCount();
				
				for (int i = 0; i < pages; i++) {
					View view = mPager.getChildAt(i);
					if (view.getTag() == null) {
						continue;
					}
					GalleryAdapter.PhotoTag photoTag = (GalleryAdapter.PhotoTag) view.getTag();
					if (photoTag.position == mAdapter.pageToPhoto(mPager.getCurrentItem())
						&& photoTag.isImageDownloaded) 
					{
						Drawable drawable = photoTag.photoView.getDrawable();
						if (drawable != null && drawable instanceof FastBitmapDrawable) {
							image = ((FastBitmapDrawable) drawable).getBitmap();
						}
					}
				}
			}

			
			// The non-cancelable progress dialog is passed to SavePhotoTask, and save is disabled
			// so the same photo is not saved twice.
			if (image != null) {
				mProgressDialog = new SimpleProgressDialog();
				mProgressDialog.setCancelable(false);
				mProgressDialog.show(getActivity().getSupportFragmentManager(), "simple_progress");
				
				new SavePhotoTask(getActivity(), image, mProgressDialog).executeParallel((Void)null, null);
				mSaveBtn.setEnabled(false);
			}
			break;
		}
	}

	/**
	 * Vertical swipes, which close the screen, are allowed only while no horizontal scroll is in
	 * progress.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
		mPager.setVerticalSwipesEnabled(state == ViewPager.SCROLL_STATE_IDLE);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    /**
     * Enables save only if the selected photo's page is attached and its image is downloaded;
     * photo info loads only when owner info is not hidden, while non-photo pages hide the bottom
     * panel and drop any pending stat request.
     */
    @Override
	public void onPageSelected(int position) {
		logPhotoEvent();
		if (mPhotos != null && mAdapter.isPhotoPage(position) && mPager.getChildCount() > 0) {
			int pages = mPager.getChildCount();
			
			for (int i = 0; i < pages; i++) {
				View view = mPager.getChildAt(i);
				if (view.getTag() == null) {
					continue;
				}
				GalleryAdapter.PhotoTag photoTag = (GalleryAdapter.PhotoTag) view.getTag();
				if (photoTag.position == mAdapter.pageToPhoto(position)) {
					if (!photoTag.isImageDownloaded) {
						mSaveBtn.setEnabled(false);
						break;
					}
					
					mSaveBtn.setEnabled(true);
				}
			}
		} else {
			mSaveBtn.setEnabled(false);
		}
		if (mPhotos != null && !mHideOwnerInfo) {
			if (mAdapter.isPhotoPage(position)) {
				int photoPos = mAdapter.pageToPhoto(position);
				PhotoInfo photo = mPhotos.get(photoPos);
				setShareButtonVisibility(photo);
				loadImageInfo(photoPos);
			} else {
				removePanels();
				if (mGetStatTask != null) {
					mGetStatTask.cancel(false);
					mGetStatTask = null;
				}
			}
		}
	}

	/**
	 * Share is hidden when there is no click URL to share or the user is unregistered.
	 */
	private void setShareButtonVisibility(PhotoInfo info) {
		if (TextUtils.isEmpty(info.clickUrl) || PrefUtils.isUnregUser()) {
			mShareBtn.setVisibility(View.GONE);
		} else {
			mShareBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Logs a photo view analytics event with the current user id on each page selection.
	 */
	private void logPhotoEvent() {
		FlurryHelper.logEvent("Просмотр фото", "uid", PrefUtils.getUid());
	}

	/**
	 * Fills the counter and owner line for the photo at index position, then shows cached stats or
	 * requests them; an owner request is sent whenever the photo has no owner object yet.
	 */
	private void loadImageInfo(int position) {
		int photosSize = mAlbumSize != 0 ? mAlbumSize : mPhotos.size();
		if (mCustomTitle == null) {
			// The counter is absolute within the album: with mBackOffset 15 and position 2 it
			// reads 18 of the album size, joined by non-breaking spaces.
			StringBuilder pagesSb = new StringBuilder();
			pagesSb.append(mBackOffset + position + 1).append("\u00A0").append(
					getString(R.string.from));
			pagesSb.append("\u00A0").append(photosSize);
			mPagesView.setText(pagesSb.toString());
		}

		DebugLog.d(TAG, "loadImageInfo(position = %d) [photos = %d]", position, photosSize);

		PhotoInfo photo = mPhotos.get(position);
		User user = photo.owner;

		if (user == null) {
			MyWorldServerManager.getInstance().usersGetInfo(this, 0, photo.ownerId);
		}

		PhotoStat photoStat = photo.photoStat;
		// Unregistered users get a local stat holding only owner and upload time, so no stat
		// request is sent for them.
		if (PrefUtils.isUnregUser()) {
			photoStat = new PhotoStat();
			photoStat.ownerId = photo.ownerId;
			photoStat.uploadedAt = photo.created;
		}

		if (photoStat != null) {
		    setPanelsVisible(initialPanelsVisible);
			initLikesAndComments(photo, photoStat);
			mInfoPanel.setVisibility(View.VISIBLE);
		} else {
			// The previous stat request is cancelled so only one is in flight; thread id is
			// preferred, else pid with the owner's uid, and if both are empty no request is made.
			if (mGetStatTask != null) {
				mGetStatTask.cancel(false);
			}
			if (!TextUtils.isEmpty(photo.threadId)) {
				mGetStatTask = MyWorldServerManager.getInstance().photosGetStat(this, photo.threadId);
			} else if (!TextUtils.isEmpty(photo.pid)) {
				String uid = null;
				if (photo.owner != null) {
					uid = photo.owner.uid;
				} else if(!TextUtils.isEmpty(photo.ownerId)) {
					uid = photo.ownerId;
				}

				mGetStatTask = MyWorldServerManager.getInstance().photosGetStat(this, uid, photo.pid);
			}
			// The info panel stays hidden until the stat response or failure callback shows it.
			mInfoPanel.setVisibility(View.GONE);
		}
		displayOwnerInfo(user);
	}

	/**
	 * Writes the bold full name, a gendered word picked from a two-item array (0 for male, 1 for
	 * female) and the singular plural form for one photo; a community owner has the like button
	 * disabled.
	 */
	private void displayOwnerInfo(User owner) {
        if (owner != null) {
            mAvatarView.setAvatar(owner, User.AVATAR_SMALL);
            
            StringBuilder sb = new StringBuilder();
            sb.append("<b>").append(owner.fullName).append("</b>").append(" ");
            sb.append(getResources().getStringArray(R.array.added_male_female)[owner.isMale ? 0 : 1]);
            sb.append(" ");
            sb.append(PluralsHelper.getInstance().getPluralResources()
                    .getQuantityString(R.plurals.photos, 1, 1));
            
            mUserNameView.setText(Html.fromHtml(sb.toString()));
            
            if (owner instanceof Community) {
                mLikeBtn.setEnabled(false);
                mLikeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_like_white_disabled));
                mLikeText.setTextColor(mDisabledTextColor);
            }
        } else {
            mUserNameView.setText("");
            mAvatarView.setImageDrawable(null);
        }
	}
	
	/**
	 * Chooses one of three like-button states: the owner sees the like count, disabled at zero; a
	 * likeable photo not owned by a community shows liked or unliked styling; any other case is
	 * disabled.
	 */
	private void initLikesAndComments(PhotoInfo photo, PhotoStat photoStat) {
		if (photoStat != null) {
			mLikeAndCommentPanel.setVisibility(View.VISIBLE);
			
			// A zero count shows the button title instead of the number; the comment label follows
			// the same rule.
			String likeBtnText = photoStat.likesCount == 0 ? mLikeBtnTitle : String.valueOf(photoStat.likesCount);
			mLikeBtn.setEnabled(true);
			
			if (mCurrentUserId.equals(photoStat.ownerId)) {
				mLikeBtn.setVisibility(View.VISIBLE);
				mLikeText.setText(likeBtnText);

				if (photoStat.likesCount == 0) {
					mLikeBtn.setEnabled(false);
					mLikeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_like_white_disabled));
					mLikeText.setTextColor(mDisabledTextColor);
				} else {
					mLikeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_like_white));
					mLikeText.setTextColor(mLikeTextColor);
				}
			} else if (photoStat.isLikeable && !(photo.owner instanceof Community)) {
				mLikeBtn.setVisibility(View.VISIBLE);
				if (photoStat.isLikedByMe) {
					mLikeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_like_blue));
					mLikeText.setTextColor(mLikedTextColor);
					mLikeText.setText(likeBtnText);
				} else {
					mLikeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_like_white));
					mLikeText.setTextColor(mLikeTextColor);
					mLikeText.setText(likeBtnText);
				}
			} else {
                mLikeBtn.setEnabled(false);
				mLikeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_like_white_disabled));
				mLikeText.setTextColor(mDisabledTextColor);
				mLikeText.setText(likeBtnText);
			}
			
			if (photoStat.commentsCount > 0) {
				mCommentText.setText(String.valueOf(photoStat.commentsCount));
			} else {
				mCommentText.setText(mCommentBtnTitle);
			}
			mCommentBtn.setVisibility(View.VISIBLE);
			// Comments hidden as INVISIBLE keep the button's space in the panel.
			if (photoStat.isCommentable) {
				mCommentBtn.setVisibility(View.VISIBLE);
			} else {
				mCommentBtn.setVisibility(View.INVISIBLE);
			}
		} else {
			mLikeAndCommentPanel.setVisibility(View.GONE);
		}
		// The stat's upload time, when nonzero, overrides the photo's creation time for the date
		// line.
		long photoTime = photo.created;
		
		if (photoStat != null && photoStat.uploadedAt != 0) {
			photoTime = photoStat.uploadedAt;
		}
		mTimeView.setText(DateUtil.formatFeedDate(photoTime));
	}

	/**
	 * Called by the adapter when the first page is reached; when the start is already reached it
	 * just turns back appending off.
	 */
	@Override
	public void appendPrevious() {
		if (!isBackAppending) {
			if (mBackOffset <= 0) {
				mAdapter.setBackAppendingEnabled(false);
				mAdapter.notifyDataSetChanged();
			} else {
				isBackAppending = true;
				int limit = PHOTOS_LIMIT;
				// Example: mBackOffset 30 requests offset 15 limit 15; mBackOffset 10 requests
				// offset 0 limit 10 so no photo is fetched twice.
				int offset = mBackOffset - PHOTOS_LIMIT;
				if (offset < 0) {
					offset = 0;
					limit = mBackOffset;
				}
                mBackAppendingTask = mStrategy.startAppendRequest(GalleryFragment.this, offset, limit);
			}
		}
	}

	/**
	 * Requests the page after the last requested one; an empty response turns forward appending
	 * off.
	 */
	@Override
	public void appendNext() {
		if (!isForwardAppending) {
			isForwardAppending = true;
			int offset = mForwardOffset + PHOTOS_LIMIT;
            mForwardAppendingTask = mStrategy.startAppendRequest(GalleryFragment.this, offset, PHOTOS_LIMIT);
		}
	}

	/**
	 * Factory methods the adapter calls for each page so the listeners can reach this fragment's
	 * pager and panels.
	 */
	@Override
	public SingleTapListener buildSingleTapListener(ImageViewTouch photoView) {
		return new SingleTapListener(photoView);
	}

	@Override
	public ZoomListener buildZoomListener() {
		return new ZoomListener();
	}

	@Override
	public PhotoLoadingListener buildPhotoLoadingListener(View progressBar) {
		return new PhotoLoadingListener(progressBar);
	}

    @Override
    public void onSwipe(float delta) {}

    /**
     * A completed vertical swipe closes the screen.
     */
    @Override
    public void onSwipeEnd(float delta) {
        getActivity().finish();
    }

}
