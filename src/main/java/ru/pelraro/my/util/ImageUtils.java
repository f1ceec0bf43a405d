package ru.pelraro.my.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.util.FiledUtil;
import ru.pelraro.my.remote.volley.FiledImageView;
import ru.pelraro.my.remote.volley.NetworkImageView;
import ru.pelraro.my.remote.volley.VolleySingleton;

public class ImageUtils {

	/**
	 * Volley matches tags by this object's identity in cancelAll.
	 */
	private static final Object PRECACHE_TAG = new Object();

	/**
	 * Large photo size. Determines photo quality on WiFi only
	 */
	public static final int BIG_PHOTO_SIZE = 600;

	public static final int THUMBNAIL_KIND_MINI = MediaStore.Images.Thumbnails.MINI_KIND;
	public static final int THUMBNAIL_KIND_MICRO = MediaStore.Images.Thumbnails.MICRO_KIND;

	private ImageUtils() {
	}

	/**
	 * Returns {@code float} photo aspect ratio.
	 * On tablets default photo size is 4:3.
	 *
	 * @return photo aspect ratio
	 */
	public static float getPhotoAspect() {
		// getMaxPhotoHeight uses this ratio; for example, a shorter screen side of 800 gives 600
		// on a tablet.
		if (UIUtils.isTablet()) {
			// rows:columns 4:3 aspect on tablets
			return 0.75f;
		}
		return 1f;
	}

	/**
	 * Gets the corresponding path to a file from the given content:// or file:// URI
	 *
	 * @param context          context whose content resolver performs the query
	 * @param selectedVideoUri The URI to find the file path from
	 * @return the file path as a string
	 */
	public static String getImagePath(Context context, Uri selectedVideoUri) {
		// Schemes other than content and file, such as http, give null, as does a content query
		// with no rows.
		String filemanagerstring = null;

		if (ContentResolver.SCHEME_CONTENT.equals(selectedVideoUri.getScheme())) {
			// Gets the content image path for later decoding
			String[] proj = {MediaStore.Images.Media.DATA};

			Cursor cursor = context.getContentResolver().query(selectedVideoUri, proj, null, null, null);
			if (cursor != null) {
				try {
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

					if (cursor.moveToFirst()) {
						filemanagerstring = cursor.getString(column_index);
					}
				} finally {
					cursor.close();
				}
			}
		} else if (ContentResolver.SCHEME_FILE.equals(selectedVideoUri.getScheme())) {
			filemanagerstring = selectedVideoUri.getPath();
		}
		return filemanagerstring;
	}

	/**
	 * Removes MediaStore rows whose DATA column equals the path, and returns true when at least
	 * one row was deleted.
	 */
	public static boolean removeImageFromStore(Context context, String path) {
		ContentResolver t = context.getContentResolver();
		String where = MediaStore.Images.Media.DATA + "=? ";
		int result = t.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, new String[]{path});
		return result > 0;
	}

	/**
	 * Convert file uri to media store db uri.
	 */
	public static Uri getImageContentUri(Context context, String path) {
		ContentResolver c = context.getContentResolver();
		Cursor contacts = c.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{path}, null);
		try {
			if (contacts != null && contacts.moveToFirst()) {
				int id = contacts.getInt(contacts.getColumnIndex(MediaStore.MediaColumns._ID));
				Uri baseUri = Uri.parse("content://media/external/images/media");
				return Uri.withAppendedPath(baseUri, "" + id);
			} else {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, path);
				return c.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}
		} finally {
			if (contacts != null) {
				contacts.close();
			}
		}
	}

	/**
	 * Rotates and returns the mapped bitmap
	 *
	 * @param imageUri  local uri of the image
	 * @param bitmapIn  the bitmap to rotate
	 * @return modified bitmap
	 */
	public static Bitmap rotate(Uri imageUri, Bitmap bitmapIn) {
		if (bitmapIn == null) {
			return null;
		}
		Bitmap result = null;
		String imageId = imageUri.getLastPathSegment();
		ContentResolver cr = MyWorldApp.getInstance().getContentResolver();
		result = rotate(cr, imageId, bitmapIn);
		return result;
	}


	/**
	 * Rotates and returns the mapped bitmap
	 *
	 * @param cr        content resolver
	 * @param imageId   image id
	 * @param bitmapIn  the bitmap to rotate
	 * @return modified bitmap
	 */
	public static Bitmap rotate(ContentResolver cr, String imageId, Bitmap bitmapIn) {
		if (bitmapIn == null) {
			return null;
		}
		Bitmap result = bitmapIn;
		String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
		Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, orientationColumn,
				MediaStore.Images.Media._ID + "=?", new String[]{imageId}, null);
		if (cur != null) {
			try {
				if (cur.moveToFirst()) {
					int orientation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
					if (orientation != 0) {
						result = rotate(bitmapIn, orientation);
					}
				}
			} finally {
				cur.close();
			}
		}
		return result;
	}

	/**
	 * createBitmap sizes the result to the rotated bounds, so a 100x50 bitmap turned by 90 becomes
	 * 50x100.
	 */
	public static Bitmap rotate(Bitmap bitmap, int angle) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	}

	/**
	 * A request of 0x0 decodes once in RGB_565. Otherwise the first pass reads only the bounds,
	 * and a new stream is opened for the real decode because the first one is used up. Example: a
	 * 4000x3000 source with a 1000x0 request gives bestWidth 1000 and bestHeight 750, then sample
	 * size 4, so the bitmap is 1000x750. Any IOException yields null.
	 */
	public static Bitmap getBitmapByUri(Uri uri, int width, int height) {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		try {
			if (width != 0 || height != 0) {
				options.inJustDecodeBounds = true;
				InputStream is1 = getInputStream(uri);
				BitmapFactory.decodeStream(is1, null, options); // Just decode
				is1.close();

				final int srcWidth = options.outWidth;
				final int srcHeight = options.outHeight;

				int bestWidth = getResizedDimension(width, height, srcWidth, srcHeight);
				int bestHeight = getResizedDimension(height, width, srcHeight, srcWidth);

				options.inJustDecodeBounds = false;

				options.inPreferQualityOverSpeed = true;
				options.inSampleSize = findBestSampleSize(srcWidth, srcHeight, bestWidth, bestHeight);

				InputStream is2 = getInputStream(uri);
				bitmap = BitmapFactory.decodeStream(is2, null, options);
				is2.close();
			} else {
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				InputStream is = getInputStream(uri);
				bitmap = BitmapFactory.decodeStream(is, null, options);
				is.close();
			}
		} catch (IOException e) {
		}

		return bitmap;
	}

	/**
	 * Non-content URIs are opened through the file path that getImagePath returns.
	 */
	private static InputStream getInputStream(Uri uri) throws FileNotFoundException {
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			return MyWorldApp.getInstance().getContentResolver().openInputStream(uri);
		} else {
			return new BufferedInputStream(new FileInputStream(
					getImagePath(MyWorldApp.getInstance(), uri)));
		}
	}

	/**
	 * Keeps the aspect ratio. Example: maxPrimary 1000 and maxSecondary 500 on a 4000x3000 source
	 * give a ratio of 0.75. Since 1000*0.75 = 750 exceeds 500, the result is 500/0.75 = 666.
	 */
	private static int getResizedDimension(
			final int maxPrimary,
			final int maxSecondary,
			final int actualPrimary,
			final int actualSecondary) {
		// If no dominant value at all, just return the actual.
		if ((maxPrimary == 0) && (maxSecondary == 0)) {
			return actualPrimary;
		}

		// If primary is unspecified, scale primary to match secondary's scaling ratio.
		if (maxPrimary == 0) {
			double ratio = (double) maxSecondary / (double) actualSecondary;
			return (int) (actualPrimary * ratio);
		}

		if (maxSecondary == 0) {
			return maxPrimary;
		}

		double ratio = (double) actualSecondary / (double) actualPrimary;
		int resized = maxPrimary;
		if (resized * ratio > maxSecondary) {
			resized = (int) (maxSecondary / ratio);
		}
		return resized;
	}

	/**
	 * Finds the closes power of two to the ratio of the two inputs. Used to find the appropriate
	 * sample size for BitmapFactory.
	 */
	public static int findBestSampleSize(
			int actualWidth, int actualHeight, int desiredWidth, int desiredHeight) {
		// Taking the smaller ratio keeps both sides at least the desired size. Example: 4000x3000
		// into 1000x1000 gives ratios 4 and 3, so the result is 2. The result is never below 1.
		double wr = (double) actualWidth / desiredWidth;
		double hr = (double) actualHeight / desiredHeight;
		double ratio = Math.min(wr, hr);
		float n = 1.0f;
		while ((n * 2) <= ratio) {
			n *= 2;
		}

		return (int) n;
	}

	/**
	 * The pid is used as the MediaStore image id, and 0 if it doesn't parse. Without a
	 * mini-thumbnail row, the remote info.url is returned unchanged.
	 */
	public static String getThumbById(PhotoInfo info, Context context) {
		long id = 0;
		try {
			id = Long.parseLong(info.pid);
		} catch (Exception ignore) {
		}
		Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(context.getContentResolver(), id, THUMBNAIL_KIND_MINI, null);
		String thumbUrl = info.url;
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
			thumbUrl = "file://" + path;
		}
		if (cursor != null) {
			cursor.close();
		}
		return thumbUrl;
	}

	/**
	 * Maps EXIF orientation values. scaleAndRotate compares them as strings because ExifInterface
	 * returns attributes as text.
	 */
	public static enum ROTATION {
		THREE_OCLOCK(ExifInterface.ORIENTATION_ROTATE_90), SIX_OCLOCK(ExifInterface.ORIENTATION_ROTATE_180), NINE_OCLOCK(ExifInterface.ORIENTATION_ROTATE_270);
		private final int value;
		private ROTATION(int v) {
			value = v;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Scale and rotate to orientation
	 */
	public static Bitmap scaleAndRotate(Bitmap image2scale, int width, int height) {
		return scaleAndRotate(new Matrix(), image2scale, width, height);
	}

	/**
	 * Scale and rotate with the given matrix; the source bitmap is recycled
	 *
	 * @param matrix3Image2scale matrix to apply, scale is appended to it
	 * @param image2scale        source bitmap
	 * @param width  - scale to this value
	 * @param height - scale to this value
	 * @return Bitmap image
	 */
	public static Bitmap scaleAndRotate(Matrix matrix3Image2scale, Bitmap image2scale, int width, int height) {
		int scaleX = 0;
		int scaleY = 0;
		int widthIn = image2scale.getWidth();
		int heightIn = image2scale.getHeight();
		float scaleWidth;
		float scaleHeight;
		if (widthIn > heightIn) {//Image is horizontal
			if (width == height) {
				// skip the left part and scale uniformly by the full width
				scaleX = (widthIn - heightIn) / 2;
				scaleWidth = (float) width / widthIn;
				scaleHeight = scaleWidth;
			} else {
				scaleWidth = ((float) width) / heightIn;
				scaleHeight = ((float) height) / widthIn;
			}
		} else { //Image is vertical
			if (width == height) {
				// skip the top part and scale uniformly by the full height
				scaleY = (heightIn - widthIn) / 2;
				scaleWidth = (float) width / heightIn;
				scaleHeight = scaleWidth;
			} else {
				scaleWidth = ((float) width) / widthIn;
				scaleHeight = ((float) height) / heightIn;
			}
		}

		// RECREATE THE NEW BITMAP
		matrix3Image2scale.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(image2scale, scaleX, scaleY, widthIn - scaleX, heightIn - scaleY, matrix3Image2scale, true);
		image2scale.recycle();
		return resizedBitmap;
	}

	/**
	 * Decodes the file, rotates it according to its EXIF orientation and scales it
	 *
	 * @param filepath
	 * @param width  - scale to this value
	 * @param height - scale to this value
	 * @return Bitmap
	 * @throws IOException
	 */
	public static Bitmap scaleAndRotate(String filepath, int width, int height) throws IOException {
		Matrix matrix = new Matrix();
		ExifInterface ei = new ExifInterface(filepath);
		int rotation = 0;
		if (Integer.toString(ROTATION.THREE_OCLOCK.getValue()).equals(ei.getAttribute(ExifInterface.TAG_ORIENTATION))) {
			rotation = 90;
		} else if (Integer.toString(ROTATION.NINE_OCLOCK.getValue()).equals(ei.getAttribute(ExifInterface.TAG_ORIENTATION))) {
			rotation = 270;
		} else if (Integer.toString(ROTATION.SIX_OCLOCK.getValue()).equals(ei.getAttribute(ExifInterface.TAG_ORIENTATION))) {
			rotation = 180;
		}

		if (rotation != 0) {
			matrix.postRotate(rotation);
		}
		Bitmap image2scale = BitmapFactory.decodeFile(filepath);
		return scaleAndRotate(matrix, image2scale, width, height);
	}

	/**
	 * The display size is oriented to match the photo. On a 1080x1920 screen, a landscape photo
	 * asks for 1920x1080. The hi-res URL is used on Wi-Fi when the longer display side exceeds
	 * 600, or at any time if Volley already has that URL cached. Otherwise the sized urlFiled URL
	 * is used, falling back to the plain url.
	 */
	public static String choosePhotoUrl(PhotoInfo info) {
		boolean connectedWifi = ConnectionUtils.isConnectedWifi();
		int width = DeviceMetrics.displayWidth;
		int height = DeviceMetrics.displayHeight;
		int maxDim = Math.max(width, height);
		int minDim = Math.min(width, height);
		boolean lowRes = maxDim <= BIG_PHOTO_SIZE;
		// portrait, landscape
		int w, h;
		if (info.width > info.height) {
			w = maxDim;
			h = minDim;
		} else {
			w = minDim;
			h = maxDim;
		}

		String url;
		if (info.urlHiResFiled != null) {
			url = FiledUtil.buildFiledUrl(info.urlHiResFiled, w, h, false);
			if ((!lowRes && connectedWifi) || VolleySingleton.getRequestQueue().getCache().get(url) != null) {
				return url;
			}
		}

		if (info.urlFiled != null) {
			url = FiledUtil.buildFiledUrl(info.urlFiled, w, h, false);
		} else {
			url = info.url;
		}
		return url;
	}

	public static int getMaxPhotoHeight(int bottomPadding) {
		return (int)(Math.min(DeviceMetrics.displayWidth, DeviceMetrics.displayHeight) * getPhotoAspect()) - bottomPadding;
	}

	/**
	 * Returns null when the contact has no photo; a failure to close the stream is only logged.
	 */
	public static Bitmap loadContactPhoto(ContentResolver cr, long id) {
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
		if (input == null) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeStream(input);
		try {
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Any reference other than "N" makes the value negative, and missing tags give 0.
	 */
	public static double getLatitude(ExifInterface exif) {
		double coordinate = 0D;
		String attributeGPSLatitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
		String attributeGPSLatitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
		if (attributeGPSLatitude != null && attributeGPSLatitudeRef != null) {
			if (attributeGPSLatitudeRef.equals("N")) {
				coordinate = convertToDegree(attributeGPSLatitude);
			} else {
				coordinate = 0 - convertToDegree(attributeGPSLatitude);
			}
		}
		return coordinate;
	}

	public static double getLongitude(ExifInterface exif) {
		double coordinate = 0D;
		String attributeGPSLongitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
		String attributeGPSLongitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
		if (attributeGPSLongitude != null && attributeGPSLongitudeRef != null) {
			if (attributeGPSLongitudeRef.equals("E")) {
				coordinate = convertToDegree(attributeGPSLongitude);
			} else {
				coordinate = 0 - convertToDegree(attributeGPSLongitude);
			}
		}
		return coordinate;
	}

	/**
	 * Reads the EXIF text form of three rationals. Example: "55/1,45/1,3000/100" gives 55 + 45/60
	 * + 30/3600 = 55.7583.
	 */
	private static double convertToDegree(String stringDMS) {
		Double result;
		String[] DMS = stringDMS.split(",", 3);

		String[] stringD = DMS[0].split("/", 2);
		Double d0 = Double.valueOf(stringD[0]);
		Double d1 = Double.valueOf(stringD[1]);
		Double d = d0 / d1;

		String[] stringM = DMS[1].split("/", 2);
		Double m0 = Double.valueOf(stringM[0]);
		Double m1 = Double.valueOf(stringM[1]);
		Double m = m0 / m1;

		String[] stringS = DMS[2].split("/", 2);
		Double s0 = Double.valueOf(stringS[0]);
		Double s1 = Double.valueOf(stringS[1]);
		Double s = s0 / s1;

		result = d + (m / 60) + (s / 3600);
		return result;
	}

	public static void loadThumbnail(NetworkImageView imageView, Uri imageUri, int thumbType) {
		loadThumbnail(imageView, imageUri, thumbType, null);
	}

	/**
	 * Local uris are loaded by a thumbnail task, remote ones by the image view itself.
	 */
	public static void loadThumbnail(NetworkImageView imageView, Uri imageUri, int thumbType, Runnable passiveLoadRequester) {
		imageView.setShouldCleanImageOnEmptyUrl(false);
		if (imageUri == null) {
			imageView.setImageUrl(null);
			ThumbnailLoadTask.cancelLoading(imageView);
			imageView.setImageBitmap(null);
		} else if (Utils.isUriLocal(imageUri)) {
			imageView.setImageUrl(null);
			new ThumbnailLoadTask(imageUri, thumbType, imageView, passiveLoadRequester).executeParallelNonBlocking();
		} else {
			ThumbnailLoadTask.cancelLoading(imageView);
			imageView.setImageUrl(imageUri.toString());
		}
	}

	/**
	 * Local URIs are detected here by content or file scheme, and are decoded by a
	 * LocalBitmapLoadTask instead of a thumbnail task.
	 */
	public static void loadBitmap(FiledImageView imageView, Uri imageUri, Runnable passiveLoadRequester) {
		if (imageUri == null) {
			imageView.setImageUrl(null);
			ThumbnailLoadTask.cancelLoading(imageView);
			imageView.setImageBitmap(null);
		} else {
			String scheme = imageUri.getScheme();
			if (ContentResolver.SCHEME_CONTENT.equals(scheme) || ContentResolver.SCHEME_FILE.equals(scheme)) {
				imageView.setImageUrl(null);
				new LocalBitmapLoadTask(imageUri, imageView, passiveLoadRequester).executeParallelNonBlocking();
			} else {
				LocalBitmapLoadTask.cancelLoading(imageView);
				imageView.setImageUrl(imageUri.toString());
			}
		}
	}

	public static void clearThumbnail(NetworkImageView imageView) {
		loadThumbnail(imageView, null, 0);
	}

	/**
	 * Discards the bitmap; the requests exist only to fill the Volley cache.
	 */
	private static Response.Listener<Bitmap> mEmptyListener = new Response.Listener<Bitmap>() {
		@Override
		public void onResponse(Bitmap response) {
		}
	};

	/**
	 * Prefers the hi-res URL, then urlFiled; a photo with only a plain url is never precached.
	 * URLs already in the cache are skipped. Max sizes of 0,0 make Volley decode at full size.
	 */
	public static void precachePhoto(PhotoInfo info, int width, int height) {
		String url;
		if (!TextUtils.isEmpty(info.urlHiResFiled)) {
			url = FiledUtil.buildFiledUrl(info.urlHiResFiled, width, height, true);
		} else if (!TextUtils.isEmpty(info.urlFiled)) {
			url = FiledUtil.buildFiledUrl(info.urlFiled, width, height, true);
		} else {
			url = null;
		}
		if (url != null) {
			RequestQueue queue = VolleySingleton.getRequestQueue();
			if (queue.getCache().get(url) == null) {
				ImageRequest precacheRequest = new ImageRequest(url, mEmptyListener,
						0, 0, Bitmap.Config.ARGB_8888, null);
				precacheRequest.setTag(PRECACHE_TAG);
				queue.add(precacheRequest);
			}
		}
	}

	public static void cancelImagePrecaching() {
		RequestQueue queue = VolleySingleton.getRequestQueue();
		queue.cancelAll(PRECACHE_TAG);
	}
}
