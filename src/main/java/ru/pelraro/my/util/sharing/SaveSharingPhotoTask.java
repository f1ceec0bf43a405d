/*
 * Saves a bitmap as a JPEG in an album folder under the public Pictures directory, has the media
 * scanner index it, and hands the resulting Uri to a listener. doInBackground gets the target path
 * from prepareTargetFile and encodes the bitmap only if that file is absent. It then blocks on a
 * latch until the scanner callback stores its Uri under mLock, or until five seconds pass.
 * onPostExecute reports the scanned Uri, a plain file Uri as fallback, or null on failure.
 */
package ru.pelraro.my.util.sharing;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.request.AsyncTask;
import ru.pelraro.my.util.DateUtil;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.MD5;
import ru.pelraro.my.util.SdCardUtil;
import ru.pelraro.my.util.StreamUtil;

public class SaveSharingPhotoTask extends AsyncTask<Void, Void, Uri> {
	private static final String CONFIG_FILE = ".nomedia";
	private static final String TEMP_DIRECTORY = "temp";

	private Context mContext;
	private Bitmap mPhoto;
	private String mUrl;
	private OnSavePhotoListener mListener;

	// Media scan result, guarded by mLock
	private CountDownLatch mScanLatch = new CountDownLatch(1);
	private final Object mLock = new Object();
	private Uri mResultUri;

	public SaveSharingPhotoTask(final Context context, final Bitmap photo, final String url, OnSavePhotoListener listener) {
		mContext = context;
		mPhoto = photo;
		mUrl = url;
		mListener = listener;
	}

	@Override
	protected Uri doInBackground(Void... params) {
		// With no bitmap, or when SdCardUtil reports no card, nothing is written and null is
		// delivered.
		if (mPhoto != null && SdCardUtil.isCardAvailable()) {
			FileOutputStream fout = null;
			BufferedOutputStream output = null;
			Uri result = null;
			try {
				File localCopy = prepareTargetFile();
				if (isCancelled()) {
					return null;

				} else if (!localCopy.exists()) {
					// An existing file with the same name is reused without re-encoding, so
					// sharing the same URL twice writes the JPEG only once.
					fout = new FileOutputStream(localCopy);
					output = new BufferedOutputStream(fout);
					// Quality 100 is the highest JPEG quality, and flush pushes the buffered bytes
					// to disk before the scanner reads the file.
					mPhoto.compress(Bitmap.CompressFormat.JPEG, 100, output);
					output.flush();
				}

				// The scan callback runs on another thread, so it stores the Uri under mLock and
				// then releases the latch that the background thread waits on.
				MediaScannerConnection.scanFile(mContext, new String[] { localCopy.toString() }, null, new MediaScannerConnection.OnScanCompletedListener() {

					@Override
					public void onScanCompleted(String path, Uri uri) {
						synchronized (mLock) {
							mResultUri = uri;
						}
						mScanLatch.countDown();
					}
				});

				// On timeout the wait simply ends, and mResultUri may still be null, either
				// because the scan had not finished or because it reported a null Uri.
				mScanLatch.await(5000, TimeUnit.MILLISECONDS);

				synchronized (mLock) {
					result = mResultUri;
				}

				// Fallback when the scanner gave no content Uri in time: a file Uri pointing at
				// the saved JPEG.
				if (result == null) {
					result = Uri.fromFile(localCopy);
				}
				return result;

			} catch (Exception e) {
				// Any failure, such as an I/O error or an interrupted wait, is logged and the task
				// yields null.
				DebugLog.printStackTrace(e);

			} finally {
				// Both streams stay null when the file already existed or the task was cancelled
				// before writing.
				StreamUtil.closeStream(fout);
				StreamUtil.closeStream(output);
			}
		}
		return null;
	}

	/**
	 * Builds the destination File without creating it; only the album directory is created on
	 * disk.
	 */
	private File prepareTargetFile() {
		String name;
		File temp;

		// File name from the URL hash, or from the current date if hashing fails
		try {
			// Naming by a hash of the URL gives a stable name per URL, which is what lets an
			// existing file be reused.
			name = MD5.digest_hex(mUrl) + ".jpg";
		} catch (Exception e) {
			DebugLog.printStackTrace(e);
			// Fallback name from the current time, for use when hashing throws.
			name = String.format("%s.jpg", DateUtil.formatPhotoDate(System.currentTimeMillis()));
		}

		// Album directory inside the public pictures directory
		File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		temp = new File(directory, mContext.getString(R.string.default_photo_album));
		// The mkdirs result is not checked; if the directory is missing, opening the
		// FileOutputStream later throws, and the exception is logged in doInBackground.
		temp.mkdirs();

		// Get a file object
		File result = new File(temp, name);
		return result;
	}

	@Override
	protected void onPostExecute(Uri result) {
		// Nothing is delivered after cancellation, but a null result is still passed on, so the
		// listener has to handle a failed save.
		if (mListener != null && !isCancelled()) {
			mListener.onSharingPhotoSaved(result);
		}
	}

	/**
	 * Receives the saved photo's Uri, or null when nothing could be saved.
	 */
	public interface OnSavePhotoListener {
		public void onSharingPhotoSaved(Uri uri);
	}
}
