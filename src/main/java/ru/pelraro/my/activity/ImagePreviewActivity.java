package ru.pelraro.my.activity;

import android.app.ActionBar;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.request.AsyncTask;
import ru.pelraro.my.remote.volley.VolleySingleton;
import ru.pelraro.my.ui.imagezoom.ImageViewTouch;
import ru.pelraro.my.ui.imagezoom.graphics.FastBitmapDrawable;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.ImageUtils;
import ru.pelraro.my.util.Utils;

/**
 * Base of the full screen image previews. It loads images into zoomable views, draws the crop
 * frame when the caller asked for one ("draw_highlight") and turns the frame into the crop extras
 * "left", "top" and "width" in pixels of the original image. Remote images are downloaded into the
 * cache first, so the previewed image can always be handed back as a local file.
 */
public abstract class ImagePreviewActivity extends SessionTrackingActivity {
    protected static final String TAG = ImagePreviewActivity.class.getSimpleName();

    /**
     * Share of the shorter view side taken by the square crop frame.
     */
    private static final float HIGHLIGHT_SIZE = 0.9f;

    private static final String PREVIEW_CACHE_DIR = "preview";

    /**
     * Original image pixels per loaded bitmap pixel, for the image shown last. Loaded bitmaps are
     * subsampled to the screen size, the crop extras are in original pixels.
     */
    private float mLoadedImageScale = 1f;

    protected abstract int getLayoutResId();

    /**
     * Called on back and on Up. Subclasses set their result and finish.
     */
    protected abstract void quit(boolean doPreview);

    protected abstract Uri getCurrentImageUri();

    /**
     * Called on the main thread when a remote image was downloaded and is now shown from a local
     * file.
     */
    protected void onImageUriChanged(Uri previousImageUri, Uri imageUri) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ac_image_preview, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            quit(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        quit(false);
    }

    /**
     * A single tap shows or hides the action bar, and first zooms a zoomed image back out. With
     * cropping on, the crop frame is drawn over the view.
     */
    protected void setupImageView(final ImageViewTouch imageView) {
        // Images are set here as bitmaps, without a url; layout must not clear them.
        imageView.setShouldCleanImageOnEmptyUrl(false);
        imageView.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
            @Override
            public void onSingleTapConfirmed(ImageViewTouch view) {
                if (view.getScale() > 1) {
                    view.zoomTo(1, ImageViewTouch.DEFAULT_ANIMATION_DURATION);
                }
                ActionBar actionBar = getActionBar();
                if (actionBar != null) {
                    if (actionBar.isShowing()) {
                        actionBar.hide();
                    } else {
                        actionBar.show();
                    }
                }
            }
        });

        if (shouldCropImage()) {
            final GradientDrawable highlight = new GradientDrawable();
            highlight.setColor(Color.TRANSPARENT);
            highlight.setStroke((int) Utils.dpToPx(this, 2), Color.WHITE);
            imageView.getOverlay().add(highlight);
            imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    RectF frame = getHighlightRect(imageView);
                    highlight.setBounds((int) frame.left, (int) frame.top, (int) frame.right, (int) frame.bottom);
                }
            });
        }
    }

    /**
     * The caller asks for the crop frame with "draw_highlight" (avatar pickers).
     */
    protected boolean shouldCropImage() {
        return getIntent().getBooleanExtra("draw_highlight", false);
    }

    protected boolean isLocalFile(Uri uri) {
        return uri != null && Utils.isUriLocal(uri);
    }

    /**
     * Puts the part of the image under the crop frame into the result as "left", "top" and
     * "width" (a square) in pixels of the original image. Returns false while no image is shown or
     * the frame lies outside the image.
     */
    protected boolean putCropExtras(ImageViewTouch imageView, Intent result) {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return false;
        }
        Matrix inverse = new Matrix();
        if (!imageView.getImageMatrix().invert(inverse)) {
            return false;
        }
        RectF frame = getHighlightRect(imageView);
        // The image matrix works inside the padding.
        frame.offset(-imageView.getPaddingLeft(), -imageView.getPaddingTop());
        inverse.mapRect(frame);
        // The frame may stick out of a small or panned image; only the covered part is taken.
        if (!frame.intersect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight())) {
            return false;
        }
        int side = (int) (Math.min(frame.width(), frame.height()) * mLoadedImageScale);
        if (side <= 0) {
            return false;
        }
        result.putExtra("left", (int) (frame.left * mLoadedImageScale));
        result.putExtra("top", (int) (frame.top * mLoadedImageScale));
        result.putExtra("width", side);
        return true;
    }

    /**
     * A centered square of HIGHLIGHT_SIZE of the shorter side, inside the view's padding.
     */
    private RectF getHighlightRect(View view) {
        int width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        int height = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
        float side = Math.min(width, height) * HIGHLIGHT_SIZE;
        float left = view.getPaddingLeft() + (width - side) / 2;
        float top = view.getPaddingTop() + (height - side) / 2;
        return new RectF(left, top, left + side, top + side);
    }

    /**
     * Downloads a remote image into the cache dir and returns the file, or null on failure.
     * Blocks on the network.
     */
    private File downloadToCache(Uri uri) {
        Request<byte[]> request = new Request<byte[]>(Request.Method.GET, uri.toString(), null) {
            @Override
            protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                return Response.success(response.data, null);
            }

            @Override
            protected void deliverResponse(byte[] response) {
            }
        };
        FileOutputStream out = null;
        try {
            NetworkResponse response = VolleySingleton.getNetwork().performRequest(request);
            File dir = new File(getCacheDir(), PREVIEW_CACHE_DIR);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, Utils.getStringSHA1(uri.toString()) + ".jpg");
            out = new FileOutputStream(file);
            out.write(response.data);
            return file;
        } catch (Exception e) {
            DebugLog.e(TAG, "Preview download failed: " + uri, e);
            return null;
        } finally {
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Loads a content, file or remote image, turned by its orientation and subsampled to the
     * screen, into the view. A remote image is first saved locally, and onImageUriChanged reports
     * the local uri. On failure the error view, if any, is shown.
     */
    protected class LoadBitmapAsyncTask extends AsyncTask<Uri, Void, Bitmap> {
        private final ImageViewTouch mImageView;
        private final TextView mErrorView;
        private Uri mSourceUri;
        private Uri mLocalUri;
        private float mScale = 1f;

        public LoadBitmapAsyncTask(ImageViewTouch imageView) {
            this(imageView, null);
        }

        public LoadBitmapAsyncTask(ImageViewTouch imageView, TextView errorView) {
            mImageView = imageView;
            mErrorView = errorView;
        }

        @Override
        protected void onPreExecute() {
            if (mErrorView != null) {
                mErrorView.setVisibility(View.GONE);
            }
        }

        @Override
        protected Bitmap doInBackground(Uri... params) {
            mSourceUri = params[0];
            mLocalUri = mSourceUri;
            if (!Utils.isUriLocal(mSourceUri)) {
                File file = downloadToCache(mSourceUri);
                if (file == null) {
                    return null;
                }
                mLocalUri = Uri.fromFile(file);
            }
            if (isCancelled()) {
                return null;
            }

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            Bitmap bitmap = ImageUtils.getBitmapByUri(mLocalUri, metrics.widthPixels, metrics.heightPixels);
            if (bitmap == null) {
                return null;
            }
            int originalWidth = readImageWidth(mLocalUri);

            int rotation = readRotation(mLocalUri);
            if (rotation != 0) {
                Bitmap rotated = ImageUtils.rotate(bitmap, rotation);
                if (rotated != bitmap) {
                    bitmap.recycle();
                }
                bitmap = rotated;
            }
            if (originalWidth > 0) {
                // A quarter turn shows the stored height as the width.
                mScale = (float) originalWidth / (rotation % 180 == 0 ? bitmap.getWidth() : bitmap.getHeight());
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isFinishing()) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
                return;
            }
            if (bitmap == null) {
                if (mErrorView != null) {
                    mErrorView.setText(R.string.image_preview_load_error);
                    mErrorView.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(ImagePreviewActivity.this, R.string.image_preview_load_error,
                            Toast.LENGTH_SHORT).show();
                }
                return;
            }
            mLoadedImageScale = mScale;
            mImageView.setImageDrawable(new FastBitmapDrawable(bitmap));
            if (!mLocalUri.equals(mSourceUri)) {
                onImageUriChanged(mSourceUri, mLocalUri);
            }
        }

        private int readImageWidth(Uri uri) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream is = null;
            try {
                is = getContentResolver().openInputStream(uri);
                BitmapFactory.decodeStream(is, null, options);
            } catch (IOException e) {
                return 0;
            } finally {
                closeQuietly(is);
            }
            return options.outWidth;
        }

        /**
         * MediaStore rows carry the orientation; files carry it in their EXIF data.
         */
        private int readRotation(Uri uri) {
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                String[] projection = {android.provider.MediaStore.Images.ImageColumns.ORIENTATION};
                android.database.Cursor cursor = null;
                try {
                    cursor = getContentResolver().query(uri, projection, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        return cursor.getInt(0);
                    }
                } catch (Exception e) {
                    DebugLog.e(TAG, "No orientation for " + uri, e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return 0;
            }
            try {
                return new ExifInterface(uri.getPath()).getRotationDegrees();
            } catch (IOException e) {
                return 0;
            }
        }
    }
}
