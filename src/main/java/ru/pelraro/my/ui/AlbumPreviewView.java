/*
 * Builds an album preview from two overlapping FiledImageView children: a tilted back image and a
 * front image with an empty-album placeholder. init creates both, and callers load images through
 * the getters. onLayout places both as vertically centred squares sized from the smaller side of
 * the padded area. The front image sits against the right edge, and the smaller back image sits
 * near the left edge.
 */
package ru.pelraro.my.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.volley.FiledImageView;

public class AlbumPreviewView extends ViewGroup {

    private FiledImageView imageView1;
    private FiledImageView imageView2;
    private int padding2;

    public AlbumPreviewView(final Context context) {
        super(context);
        init();
    }

    public AlbumPreviewView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AlbumPreviewView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * imageView2 is added first, so it is drawn beneath imageView1. In each block the later
     * CENTER_CROP call is the scale type that takes effect.
     */
    private void init() {
        imageView2 = new FiledImageView(getContext());
        imageView2.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView2.setBackgroundResource(R.drawable.bg_album_preview);
        imageView2.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView2.setRotation(-9.5F);
        addView(imageView2);

        imageView1 = new FiledImageView(getContext());
        imageView1.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView1.setBackgroundResource(R.drawable.bg_album_preview);
        imageView1.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView1.setDefaultImageResId(R.drawable.ph_album_empty);
        addView(imageView1);
    }

    public FiledImageView getImageView1() {
        return imageView1;
    }

    public FiledImageView getImageView2() {
        return imageView2;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Children are measured with the parent's own specs, but their final sizes come from the
        // explicit layout() calls in onLayout.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        // right and bottom reduce to width minus right padding and height minus bottom padding, so
        // all coordinates stay inside the padded box.
        final int left = getPaddingLeft();
        final int top = getPaddingTop();
        final int right = left + getWidth() - getPaddingLeft() - getPaddingRight();
        final int bottom = top + getHeight() - getPaddingTop() - getPaddingBottom();
        final int y = top + (bottom - top) / 2;
        // Example with no padding and a 300x200 view: minDimension is 200 and y is 100, so
        // imageView1 spans x 100..300 and y 0..200.
        final int minDimension = Math.min(right - left, bottom - top);
        final int dx1 = minDimension / 2;
        imageView1.layout(right - minDimension, y - dx1, right, y + dx1);

        // Same example: dimension2 is 160, dx2 is 80 and l2 is 200/18 = 11, so imageView2 spans x
        // 11..171 and y 20..180, partly hidden behind the front image.
        final int dimension2 = minDimension * 4 / 5;
        final int dx2 = dimension2 / 2;
        final int l2 = minDimension / 18;
        imageView2.layout(left + l2, y - dx2, left + l2 + dimension2, y + dx2);
    }
}
