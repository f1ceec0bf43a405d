/*
 * Shows a row of avatars of users who liked something, up to a fixed count or as many as fit the
 * width. Avatars are built only after the first layout, either by a task posted from onLayout or
 * directly by a later setLikes. addMyLike and removeMyLike edit the shared like list and update
 * the row, using the current user's avatar position remembered while avatars are added. Clicks
 * report the user stored in the tapped avatar's tag.
 */
package ru.pelraro.my.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.volley.AvatarImageView;
import ru.pelraro.my.util.PrefUtils;

public class LikesPanel extends LinearLayout implements OnClickListener {

	private int mAvatarSize;
	private int mSpace;
	private int mMaxAvatarsCount;
	private List<User> mLikes;
	private String mCurrentUid;
	private boolean mIsMeasured;
	private OnAvatarClickListener mClickListener;
	private BitmapDrawable mask;
	/**
	 * Index of the current user's like in the list, or -1 when unknown; it is reset on each
	 * rebuild and after a removal.
	 */
	private int mMyLikePosition = -1;
	/**
	 * Number of avatars that fit the width, computed only when no fixed count is set, and 0 until
	 * then.
	 */
	private int mMaxVisibleLikes;

	public LikesPanel(Context context) {
		super(context);
		init(context, null, 0);
	}

	public LikesPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public LikesPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		setOrientation(HORIZONTAL);

		if (attrs != null) {
			final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LikesPanel, defStyle, 0);
			// attribute indices: avatar size, mask drawable, max count, space
			mAvatarSize = a.getDimensionPixelOffset(R.styleable.LikesPanel_avatarSize, 0);
			mSpace = a.getDimensionPixelOffset(R.styleable.LikesPanel_spacing, 0);
			// A value of -1 means the count is derived from the width in addAvatars.
			mMaxAvatarsCount = a.getInteger(R.styleable.LikesPanel_maxAvatarsCount, -1);
			mask = (BitmapDrawable) a.getDrawable(R.styleable.LikesPanel_mask);
			a.recycle();
		}

		mCurrentUid = PrefUtils.getUid();
	}

	public void setOnAvatarClickListener(OnAvatarClickListener clickListener) {
		mClickListener = clickListener;
	}

	public void setLikes(List<User> likes) {
		mLikes = likes;
		// Before the first layout the list is only stored, and onLayout builds the avatars later.
		if (mIsMeasured) {
			if (likes != null && !likes.isEmpty()) { // layout measured
				addAvatars();
			}
		}
	}

	public List<User> getLikes() {
		return mLikes;
	}

	public void addMyLike() {
		if (mLikes == null) {
			mLikes = new ArrayList<User>();
		}

		User user = PrefUtils.getUserInfo();
		mLikes.add(user);
		// The new avatar is appended only if the capacity is known and the list still fits it, and
		// it gets no left margin when it is the only one.
		if (mMaxVisibleLikes != 0 && mMaxVisibleLikes >= mLikes.size()) {
			addAvatar(user, mLikes.size() == 1);
			configGravity();
		}
	}

	public void removeMyLike() {
		if (mMyLikePosition < 0) {
			mMyLikePosition = findMyLikePosition();
		}
		// Returns when the current user has no like in the list.
		if (mMyLikePosition < 0 || !hasLikes()) {
			return;
		}

		mLikes.remove(mMyLikePosition);

		// The row is rebuilt only when the removed like was visible; a like beyond the shown count
		// changes nothing on screen.
		if (mMyLikePosition < (mMaxAvatarsCount != -1 ? mMaxAvatarsCount : mMaxVisibleLikes)) {
			addAvatars();
		}

		mMyLikePosition = -1;
	}

	public boolean hasLikes() {
		return mLikes != null && !mLikes.isEmpty(); 
	}

	private int findMyLikePosition() {
		if (mLikes != null) {
			for (int i = 0; i < mLikes.size(); ++i) {
				if (mCurrentUid.equals(mLikes.get(i).uid)) {
					return i;
				}
			}
		}
		return -1;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		mIsMeasured = true;

		if (getChildCount() == 0 && mLikes != null && !mLikes.isEmpty()) {
			// layout measured
			// post addingTask since we are about to resize this panel in it, so any resizing can't be done here
			getHandler().post(addingTask);
		}
	}

	private Runnable addingTask = new Runnable() {
		@Override
		public void run() {
			addAvatars();
		}
	};

	private void addAvatars() {
		removeAllViews();
		mMyLikePosition = -1;

		if (!hasLikes()) {
			return;
		}

		int maxLikesAvailable = mMaxAvatarsCount;
		if (mMaxAvatarsCount == -1) {
			int contW = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
			// Width plus one spacing is divided by avatar size plus spacing: for 300 px of width,
			// 40 px avatars and 10 px spacing, 310 / 50 gives 6.
			maxLikesAvailable = (contW + mSpace) / (mAvatarSize + mSpace);
			mMaxVisibleLikes = maxLikesAvailable;
		}

		if (maxLikesAvailable > mLikes.size()) {
			maxLikesAvailable = mLikes.size();
		}

		for (int a = 0; a < maxLikesAvailable; ++a) {
			addAvatar(mLikes.get(a), a == 0);
		}
		configGravity();
	}

	private void configGravity() {
		if (hasLikes()) {
			// A row with spare room is left-aligned and a full row is centred.
			if (mLikes.size() < mMaxVisibleLikes) {
				setGravity(Gravity.LEFT);
			} else {
				setGravity(Gravity.CENTER_HORIZONTAL);
			}
		}
	}

	private void addAvatar(User user, boolean first) {
		addView(buildAvatarView(user, first));
		if (mCurrentUid.equals(user.uid)) {
			mMyLikePosition = getChildCount() - 1;
		}
	}

	private ImageView buildAvatarView(User user, boolean first) {
		AvatarImageView avatarView = new AvatarImageView(getContext());
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(mAvatarSize, mAvatarSize);
		// Every avatar but the first gets a left margin of mSpace.
		if (!first) {
			llp.setMargins(mSpace, 0, 0, 0);
		}
		avatarView.setLayoutParams(llp);
		avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		avatarView.setId(R.id.like_avatar);
		avatarView.setTag(user);
		avatarView.setOnClickListener(LikesPanel.this);
		avatarView.setAvatar(user, User.AVATAR_SMALL);

		if (mask != null) {
			avatarView.setMask(mask);
		}
		return avatarView;
	}

	@Override
	public void onClick(View v) {
		if (mClickListener != null && v.getTag() != null) {
			mClickListener.onAvatarClick((User) v.getTag());
		}
	}

	public static interface OnAvatarClickListener {
		public void onAvatarClick(User user);
	}

}
