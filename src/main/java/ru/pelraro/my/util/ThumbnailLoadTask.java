/*
 * Loads a thumbnail for an image Uri into an ImageView and caches it in BitmapCache under a key
 * made from the thumbnail kind and the Uri. A Tag stored on the view under R.id.thumbnail_load
 * records the Uri, kind and task that currently own the view. onPreExecute uses the tag to skip
 * duplicate loads, cancel superseded tasks and show a cached bitmap at once. onPostExecute writes
 * to the view only if this task still owns it. Decoding tries the media store's own thumbnail
 * first and otherwise decodes the image itself at a fixed size.
 */
package ru.pelraro.my.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.R;
import ru.pelraro.my.remote.request.AsyncTask;

public class ThumbnailLoadTask extends AsyncTask<Void, Void, Bitmap> {
	private static final int MICRO_THUMBNAIL_SIZE = 96;
	private static final int THUMBNAIL_SIZE = 300;
	private static class Tag {
		Uri imageUri;
		int thumbnailKind;
		ThumbnailLoadTask task;

		public Tag(Uri imageUri, int thumbnailKind, ThumbnailLoadTask loadTask) {
			this.imageUri = imageUri;
			this.thumbnailKind = thumbnailKind;
			this.task = loadTask;
		}
	}

	private Uri imageUri;
	private int thumbnailKind;
	private ImageView imageView;
	private String key;
	private Runnable onErrorListener;

	public ThumbnailLoadTask(Uri imageUri, int thumbnailKind, ImageView imageView) {
		this.imageUri = imageUri;
		this.thumbnailKind = thumbnailKind;
		this.imageView = imageView;
		// The key joins kind and Uri with an underscore, so the same image cached in two kinds
		// gets two separate cache entries.
		this.key = Integer.toString(thumbnailKind) + "_" + imageUri.toString();
	}

	public ThumbnailLoadTask(Uri imageUri, int thumbnailKind, ImageView imageView, Runnable onErrorListener) {
		this(imageUri,thumbnailKind,imageView);
		this.onErrorListener = onErrorListener;
	}

	public static void cancelLoading(ImageView imageView) {
		// Cancels whichever task owns the view and removes the tag. A later onPostExecute from
		// that task then finds no tag and leaves the view alone.
		Tag oldTag = (Tag) imageView.getTag(R.id.thumbnail_load);
		if (oldTag != null) {
			if (oldTag.task != null) {
				oldTag.task.cancel(true);
			}
			imageView.setTag(R.id.thumbnail_load, null);
		}
	}

    private static Bitmap fallbackToDirectImageLoad(Uri imageUri, int thumbnailKind) {
        // MICRO_KIND is decoded at 96 by 96 and any other kind at 300 by 300; these values are
        // passed to ImageUtils as the target width and height.
        int size = (thumbnailKind == MediaStore.Images.Thumbnails.MICRO_KIND) ? MICRO_THUMBNAIL_SIZE : THUMBNAIL_SIZE;
        return ImageUtils.getBitmapByUri(imageUri,size,size);
    }

	public static Bitmap decodeThumbnail(Uri imageUri, int thumbnailKind) {
		Bitmap bitmap = null;
		String authority = imageUri.getAuthority();
		// Only Uris from the media store authority are looked up in its thumbnail table. Every
		// other Uri goes straight to direct decoding.
		if (MediaStore.AUTHORITY.equals(authority)) {
			bitmap = loadThumbFromMediaStore(imageUri, thumbnailKind);
		}
		if (bitmap == null) { // no thumbnail from the media store, decode the image itself
            try {
                bitmap = fallbackToDirectImageLoad(imageUri, thumbnailKind);
            } catch (Exception e) {
                DebugLog.printStackTrace(e);
            }
		}
		return bitmap;
	}

    private static Bitmap loadThumbFromMediaStore(Uri imageUri, int thumbnailKind) {
        String path = imageUri.getLastPathSegment();
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = 1;
        // parseLong expects the last path segment to be the numeric image id. A non-numeric
        // segment throws NumberFormatException, which is outside the try in decodeThumbnail.
        long id = Long.parseLong(path);
        ContentResolver cr = MyWorldApp.getInstance().getContentResolver();
        Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, id, thumbnailKind, opt);
        return ImageUtils.rotate(cr,path,bitmap);
    }

	@Override
	protected void onPreExecute() {
		Tag oldTag = (Tag) imageView.getTag(R.id.thumbnail_load);
		if (oldTag != null) {
			// The same Uri and kind already own the view, so this task cancels itself and returns
			// without replacing the tag. The earlier task or image stays in place.
			if (oldTag.imageUri.equals(imageUri) && oldTag.thumbnailKind == thumbnailKind) {
				cancel(false);
				return;
			} else if (oldTag.task != null) {
				// A different request owns the view, so its task is interrupted before this one
				// takes over.
				oldTag.task.cancel(true);
			}
		}
		// The view is cleared or filled from the cache only when the Uri changes. When only the
		// kind differs, the old image stays visible while the new kind loads.
		if ((oldTag == null) || !oldTag.imageUri.equals(imageUri)) {
			Bitmap bitmap = BitmapCache.getBitmap(key);
			if (bitmap == null) {
				imageView.setImageBitmap(null);
			} else {
				imageView.setImageBitmap(bitmap);
				cancel(false);
			}
		}
		// The tag is set even after a cache hit cancels this task. A repeated request for the same
		// Uri and kind is therefore skipped as a duplicate.
		imageView.setTag(R.id.thumbnail_load, new Tag(imageUri, thumbnailKind, this));
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
        return ThumbnailLoadTask.decodeThumbnail(imageUri,thumbnailKind);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (result != null) { // caching only if bitmap was obtained 
			BitmapCache.putBitmap(key, result);
		} else if (onErrorListener != null) {
			onErrorListener.run();
		}
		Tag tag = (Tag) imageView.getTag(R.id.thumbnail_load);
		// Only the owning task sets the image. Clearing tag.task afterwards leaves cancelLoading
		// and onPreExecute no finished task to cancel, while the Uri and kind stay recorded for
		// duplicate checks.
		if (tag != null && tag.task == this) {
			imageView.setImageBitmap(result);
			tag.task = null;
		}
	}
}
