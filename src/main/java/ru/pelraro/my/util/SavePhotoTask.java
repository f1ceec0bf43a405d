/*
 * Saves a bitmap as a full-quality JPEG in an album folder under the public Pictures directory,
 * asks the media scanner to index it, and passes the file Uri to an optional listener.
 * doInBackground does the writing and returns null on every failure path. onPostExecute then
 * delivers that Uri or null to the listener. The constructor takes all inputs, and nothing is
 * written until the task is executed.
 */
package ru.pelraro.my.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.request.AsyncTask;

public class SavePhotoTask extends AsyncTask<Void, Void, Uri> {
	private Context mContext;
	private OnSavePhotoListener mListener;
	private Bitmap mPhoto;

	public SavePhotoTask(Context context, Bitmap photo, OnSavePhotoListener listener) {
		mContext = context;
		mPhoto = photo;
		mListener = listener;
	}

	@Override
	protected Uri doInBackground(Void... params) {
		// A missing bitmap or storage that is not mounted writable both end in a null Uri for the
		// listener, and storage is not touched.
		if (mPhoto == null) {
			return null;
		}

		if (!SdCardUtil.isCardAvailable()) {
			return null;
		}

		// The file name is the current time as formatted by DateUtil.formatPhotoDate, with a .jpg
		// suffix.
		String filename = String.format("%s.jpg", DateUtil.formatPhotoDate(System.currentTimeMillis()));

		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		if (!path.exists()) {
			path.mkdir();
		}

		File dir = new File(path, mContext.getString(R.string.default_photo_album));
		if (!dir.exists()) {
			dir.mkdir();
		}
		File sdImageMainDirectory = new File(dir, filename);
		FileOutputStream outStream = null;
		BufferedOutputStream bos = null;
		try {
			// mkdirs also creates missing parents, which the single-level mkdir calls above cannot
			// do. Its result is not checked, so a directory that still does not exist surfaces as
			// an exception from the stream and a null result.
			dir.mkdirs();
			outStream = new FileOutputStream(sdImageMainDirectory);
			bos = new BufferedOutputStream(outStream);
			mPhoto.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			// Flushing pushes the buffered JPEG bytes into the file before the scanner is pointed
			// at it.
			bos.flush();
			MediaScannerConnection.scanFile(mContext, new String[]{sdImageMainDirectory.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
			    public void onScanCompleted(String path, Uri uri) {}
			});
			return Uri.fromFile(sdImageMainDirectory);
		} catch (Exception e) {
			DebugLog.printStackTrace(e);
			return null;
		} finally {
			StreamUtil.closeStream(outStream);
			StreamUtil.closeStream(bos);
		}
	}

	@Override
	protected void onPostExecute(Uri result) {
		if (mListener != null) {
			mListener.onPhotoSaved(result);
		}
	}

	public interface OnSavePhotoListener {
		public void onPhotoSaved(Uri uri);
	}
}
