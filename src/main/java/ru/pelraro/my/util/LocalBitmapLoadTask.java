package ru.pelraro.my.util;

import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.request.AsyncTask;

/**
 * Loads a local (content or file) image into an ImageView at about the screen size, the way
 * ThumbnailLoadTask loads thumbnails: the view's tag names the one load that may still set its
 * image, so late results are dropped, and loaded bitmaps are kept in BitmapCache.
 */
public class LocalBitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {

	/**
	 * Stored on the view under R.id.local_bitmap_load; task becomes null once its result is shown.
	 */
	private static class Tag {
		Uri imageUri;
		LocalBitmapLoadTask task;

		Tag(Uri imageUri, LocalBitmapLoadTask task) {
			this.imageUri = imageUri;
			this.task = task;
		}
	}

	private final Uri imageUri;
	private final ImageView imageView;
	private final String key;
	private final Runnable onErrorListener;

	public LocalBitmapLoadTask(Uri imageUri, ImageView imageView, Runnable onErrorListener) {
		this.imageUri = imageUri;
		this.imageView = imageView;
		this.onErrorListener = onErrorListener;
		this.key = "local_" + imageUri.toString();
	}

	public static void cancelLoading(ImageView imageView) {
		Tag oldTag = (Tag) imageView.getTag(R.id.local_bitmap_load);
		if (oldTag != null) {
			if (oldTag.task != null) {
				oldTag.task.cancel(true);
			}
			imageView.setTag(R.id.local_bitmap_load, null);
		}
	}

	@Override
	protected void onPreExecute() {
		Tag oldTag = (Tag) imageView.getTag(R.id.local_bitmap_load);
		if (oldTag != null) {
			// The same image is already loading or shown.
			if (oldTag.imageUri.equals(imageUri)) {
				cancel(false);
				return;
			} else if (oldTag.task != null) {
				oldTag.task.cancel(true);
			}
		}
		Bitmap bitmap = BitmapCache.getBitmap(key);
		// A reused view must not show its previous image while the new one loads.
		imageView.setImageBitmap(bitmap);
		if (bitmap != null) {
			cancel(false);
		}
		imageView.setTag(R.id.local_bitmap_load, new Tag(imageUri, bitmap != null ? null : this));
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		Bitmap bitmap = ImageUtils.getBitmapByUri(imageUri, DeviceMetrics.displayWidth, DeviceMetrics.displayHeight);
		// Media store images carry their orientation in the store.
		if (bitmap != null && MediaStore.AUTHORITY.equals(imageUri.getAuthority())) {
			bitmap = ImageUtils.rotate(imageUri, bitmap);
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (result != null) {
			BitmapCache.putBitmap(key, result);
		} else if (onErrorListener != null) {
			onErrorListener.run();
		}
		Tag tag = (Tag) imageView.getTag(R.id.local_bitmap_load);
		if (tag != null && tag.task == this) {
			imageView.setImageBitmap(result);
			tag.task = null;
		}
	}
}
