/*
 * Full-screen preview of one image that lets the user confirm it and return it to the caller. The
 * image URI comes from saved state if present, otherwise from the launching intent, and
 * setImageUri starts an asynchronous bitmap load into the zoomable view. The ready menu item
 * returns the URI, any crop extras, the photo id and a flag for the my-photo album with RESULT_OK,
 * while quit returns RESULT_CANCELED.
 */
package ru.pelraro.my.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import ru.pelraro.my.R;
import ru.pelraro.my.ui.imagezoom.ImageViewTouch;

public class SingleImagePreviewActivity extends ImagePreviewActivity {
	public static final String MY_PHOTO_ALBUM = "_myphoto";
	
	protected static final String STATE_IMAGE_URI = "image_uri";
	
	protected ImageViewTouch mImageView;
	
	protected Uri mImageUri;
	
	private boolean mIsFromMyPhoto;
	
	private String mPhotoId;
	
	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);

		mImageView = (ImageViewTouch) findViewById(R.id.photo);
		setupImageView(mImageView);

		getActionBar().setLogo(getResources().getDrawable(R.drawable.ic_photo_chooser_all));

		// Saved state wins over the intent, so after recreation the image the user last had is
		// shown rather than the one first launched with.
		setImageUri(b != null ? (Uri) b.getParcelable(STATE_IMAGE_URI) : getIntent().getData());
		
		if (MY_PHOTO_ALBUM.equals(getIntent().getStringExtra("album_id")))
			mIsFromMyPhoto = true;
		mPhotoId = getIntent().getStringExtra("photo_id");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelable(STATE_IMAGE_URI, mImageUri);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.ac_single_image_preview;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_ready:
				// Only a local file produces a result; otherwise the item is consumed and the
				// activity stays open.
				if(isLocalFile(mImageUri)) {
					Intent i = new Intent();
					boolean noError = true;
					if(shouldCropImage()) {
						noError = putCropExtras(mImageView, i);
					}
					// If putCropExtras reports failure the activity stays open and no result is
					// set.
					if(noError) {
						i.putExtra("is_my_photo_album", mIsFromMyPhoto);
						i.putExtra("photo_id", mPhotoId);
						i.setData(mImageUri);
						setResult(Activity.RESULT_OK, i);
						finish();
					}
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void quit(boolean doPreview) {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	@Override
	protected synchronized void onImageUriChanged(Uri previousImageUri, Uri imageUri) {
		mImageUri = imageUri;
	}

	@Override
	protected Uri getCurrentImageUri() {
		return mImageUri;
	}

	protected void setImageUri(Uri uri) {
		mImageUri = uri;
		// A null URI clears the view instead of starting a load.
		if(uri == null) {
			mImageView.setImageDrawable(null);
		} else {
			new LoadBitmapAsyncTask(mImageView).execute(uri);
		}
	}
}
