/*
 * Shows a user's or community's avatar at one of several size types and can draw an online dot
 * over it. The placeholder drawable is chosen from community, gender and size. Both setAvatar
 * overloads set the placeholder first, append a randomKey query (one key for the signed-in user,
 * another for everyone else) and then hand the URL to the loader inherited from NetworkImageView.
 * The dot sits on the edge of the inscribed circle at the lower right, and a non-zero aspect ratio
 * fixes the height from an exact width.
 */
package ru.pelraro.my.remote.volley;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.lanberen.hlplib.Utils;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.model.Community;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.util.PrefUtils;

public class AvatarImageView extends NetworkImageView {
    private static final float SIN_45 = (float) Math.sin(Math.toRadians(45d));
    /**
     * Places the dot at 45 degrees on the circle inscribed in the view, at sin 45° / 2 + 0.5 ≈
     * 0.854 of each side, so a 100 px view puts its centre near (85, 85).
     */
    private static final float STATUS_OFFSET_COEFF = SIN_45 / 2 + .5f;

    private float aspectRatio;
    private boolean mOnline;

    private Paint mStatusPaint;
    /**
     * Radii of the white outer circle and the coloured inner one, 5.5 dp and 4 dp. Drawing the
     * outer one first leaves a 1.5 dp white rim around the dot.
     */
    private float mStatusSizeIn, mStatusSizeOut;
    private int mStatusColorIn, mStatusColorOut;

    public AvatarImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    public AvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public AvatarImageView(Context context) {
        super(context);
        init(null, 0);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // In the layout editor nothing is set up, and onDraw returns early there too, so the
        // still-null paint is never used.
        if (isInEditMode()) {
            return;
        }

        setWillNotDraw(false);
        mStatusPaint = new Paint();
        mStatusPaint.setStyle(Paint.Style.FILL);
        mStatusSizeOut = Utils.dpToPx(getContext(), 5.5f);
        mStatusSizeIn = Utils.dpToPx(getContext(), 4);
        mStatusColorOut = getResources().getColor(R.color.white);
        mStatusColorIn = getResources().getColor(R.color.status);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Applies only with a non-zero ratio, an exact width and a free height. A 300 px width and
        // ratio 1.5 give an exact 200 px height, with no cap from an AT_MOST limit.
        if (aspectRatio != 0 && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(widthMeasureSpec) / aspectRatio), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode()) {
            return;
        }

        if (mOnline) {
            float cx = canvas.getWidth() * STATUS_OFFSET_COEFF;
            float cy = canvas.getHeight() * STATUS_OFFSET_COEFF;
            mStatusPaint.setColor(mStatusColorOut);
            canvas.drawCircle(cx, cy, mStatusSizeOut, mStatusPaint);
            mStatusPaint.setColor(mStatusColorIn);
            canvas.drawCircle(cx, cy, mStatusSizeIn, mStatusPaint);
        }
    }

    public void setAspectRatio(float ratio) {
        aspectRatio = ratio;
        // requestLayout makes onMeasure apply the new ratio.
        requestLayout();
    }

    public boolean isOnline() {
        return mOnline;
    }

    public void setOnline(boolean online) {
        mOnline = online;
        invalidate();
    }

    public void setAvatar(User user, int sizeType) {
        // An out-of-range size or a null user returns at once and leaves the current image and
        // placeholders as they were.
        if (sizeType >= User.AVATARS_COUNT || user == null) {
            return;
        }

        String url = user.getAvatar(sizeType);

        // Placeholders are set before the URL, so this user's default and error images are in
        // place when the load starts.
        setDefaultAvatar(user instanceof Community, user.isMale, sizeType);

        if (url != null) {
            String currentUserUid = PrefUtils.getUid();
            StringBuilder imgBuilder = new StringBuilder(url);
            imgBuilder.append("?randomKey=");
            // The signed-in user's avatar uses its own random key and everyone else shares the
            // other one. Either key is appended as ?randomKey=<key>.
            if (currentUserUid != null && currentUserUid.equals(user.uid)) {
                imgBuilder.append(PrefUtils.getUserAvatarRandomKey());
            } else {
                imgBuilder.append(PrefUtils.getAvatarRandomKey());
            }
            url = imgBuilder.toString();
        }
        // A null URL is passed on too, so a reused view drops the previous avatar for the default.
        setImageUrl(url);
    }

    public void setAvatar(Cursor userInCursor, int imgSize) {
        // The cursor must already be on a row that has is_male, uid and the avatar column for this
        // size, or getColumnIndexOrThrow throws. A closed cursor returns early.
        if (imgSize >= User.AVATARS_COUNT || userInCursor.isClosed()) {
            return;
        }

        // Cursor rows are always treated as people, so community placeholders are never chosen
        // here.
        boolean isCommunity = false;
        boolean isMale = userInCursor.getInt(userInCursor.getColumnIndexOrThrow("is_male")) == 1;
        String uid = userInCursor.getString(userInCursor.getColumnIndexOrThrow("uid"));

        setDefaultAvatar(isCommunity, isMale, imgSize);

        // Size types: 0 small, 1 middle, 2 big, 3 full, 4 feed
        String column;
        switch (imgSize) {
            case User.AVATAR_FULL:
                column = "avatar_full";
                break;
            case User.AVATAR_BIG:
                column = "avatar_big";
                break;
            case User.AVATAR_MIDDLE:
                column = "avatar_middle";
                break;
            case User.AVATAR_SMALL:
                column = "avatar_small";
                break;
            case User.AVATAR_FEED:
                column = "avatar_feed";
                break;
            // Other size types, such as the info block one, keep the placeholders just set but
            // load no new URL.
            default: return;
        }

        String url = userInCursor.getString(userInCursor.getColumnIndexOrThrow(column));
        if (url != null) {
            StringBuilder imgBuilder = new StringBuilder(url);
            imgBuilder.append("?randomKey=");
            if (PrefUtils.isCurrentUser(uid)) {
                imgBuilder.append(PrefUtils.getUserAvatarRandomKey());
            } else {
                imgBuilder.append(PrefUtils.getAvatarRandomKey());
            }
            url = imgBuilder.toString();
        }
        setImageUrl(url);
    }

    /**
     * The same drawable serves as both the loading placeholder and the error image.
     */
    public void setDefaultAvatar(boolean isCommunity, boolean isMale, int imgType) {
        int defaultAvatarResId = getDefaultAvatar(isCommunity, isMale, imgType);
        setErrorImageResId(defaultAvatarResId);
        setDefaultImageResId(defaultAvatarResId);
    }

    // Size types: 0 small, 1 middle, 2 big, 3 full, 4 feed, 5 info block
    private int getDefaultAvatar(boolean isCommunity, boolean isMale, int imgType) {
        // Fallback for size types without a case in a branch; it is also the male middle
        // placeholder.
        int defaultAvatar = R.drawable.no_photo_middle; // default mans avatar

        // Community is checked before gender, and in every branch the full size maps to no_image.
        if (isCommunity) {
            switch (imgType) {
                case User.AVATAR_FULL:
                    return R.drawable.no_image;
                case User.AVATAR_BIG:
                    return R.drawable.no_photo_group_big;
                case User.AVATAR_MIDDLE:
                    return R.drawable.no_photo_group_middle;
                case User.AVATAR_SMALL:
                    return R.drawable.no_photo_group_small;
                case User.AVATAR_INFOBLOCK_BIG:
                    return R.drawable.no_photo_info_block_group;
                case User.AVATAR_FEED:
                    return R.drawable.no_photo_group_feed;
                default:
                    return defaultAvatar;
            }
        }

        if (isMale) {
            switch (imgType) {
                case User.AVATAR_FULL:
                    return R.drawable.no_image;
                case User.AVATAR_BIG:
                    return R.drawable.no_photo_big;
                case User.AVATAR_MIDDLE:
                    return defaultAvatar;
                case User.AVATAR_SMALL:
                    return R.drawable.no_photo_small;
                case User.AVATAR_INFOBLOCK_BIG:
                    return R.drawable.no_photo_infoblock;
                case User.AVATAR_FEED:
                    return R.drawable.no_photo_feed;
                default:
                    return defaultAvatar;
            }
        } else {
            switch (imgType) {
                case User.AVATAR_FULL:
                    return R.drawable.no_image;
                case User.AVATAR_BIG:
                    return R.drawable.no_photo_female_big;
                case User.AVATAR_MIDDLE:
                    return R.drawable.no_photo_female_middle;
                case User.AVATAR_SMALL:
                    return R.drawable.no_photo_female_small;
                case User.AVATAR_INFOBLOCK_BIG:
                    return R.drawable.no_photo_infoblock_female;
                case User.AVATAR_FEED:
                    return R.drawable.no_photo_female_feed;
                default:
                    return defaultAvatar;
            }
        }
    }
}
