/*
 * Runs the camera and shows the result. On a fresh start it asks for the camera permission. Once
 * the permission is granted, startCamera inserts an empty MediaStore image row and sends the
 * camera app there. A successful shot becomes the preview through setImageUri. Otherwise the row
 * is deleted and the caller gets a cancel. mCaptureUri is shared by these steps and saved with the
 * instance state, so a rebuilt activity still knows which row the camera is writing.
 */
package ru.pelraro.my.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import ru.pelraro.my.R;
import ru.pelraro.my.util.DateUtil;

/**
 * Takes a picture with the camera app into a new MediaStore image, then previews it like
 * SingleImagePreviewActivity and returns its content uri (with crop extras when "draw_highlight"
 * is set).
 */
public class CameraImagePreviewActivity extends SingleImagePreviewActivity {
    /**
     * Keeps mCaptureUri across recreation while the camera app is in front, so the capture result
     * can still be matched to its row.
     */
    private static final String STATE_CAPTURE_URI = "capture_uri";

    private static final int REQUEST_CAPTURE = 1;
    private static final int REQUEST_PERMISSION_CAMERA = 2;

    /**
     * The MediaStore row the camera app writes into. It is removed again when nothing is taken.
     */
    private Uri mCaptureUri;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // A restored instance has already started the camera, so it only takes the row back and
        // waits for the result rather than inserting a second row.
        if (b != null) {
            mCaptureUri = b.getParcelable(STATE_CAPTURE_URI);
        } else if (requestPermissions(REQUEST_PERMISSION_CAMERA, R.string.error_all_permissions,
                Manifest.permission.CAMERA)) {
            // When requestPermissions returns false, the camera starts later from
            // onRequestedPermissionsGranted instead.
            startCamera();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_CAPTURE_URI, mCaptureUri);
    }

    @Override
    protected void onRequestedPermissionsGranted(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestedPermissionsGranted(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_CAMERA) {
            startCamera();
        }
    }

    private void startCamera() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME,
                DateUtil.formatPhotoDate(System.currentTimeMillis()) + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The row exists before the capture so the camera app has a target for EXTRA_OUTPUT. A
        // null insert ends the screen through failCapture.
        mCaptureUri = getContentResolver().insert(PhotoPickerActivity.MEDIA_STORE_IMAGES, values);
        if (mCaptureUri == null) {
            failCapture();
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCaptureUri);
        // Without this grant the camera app could not write into the row this app owns.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivityForResult(intent, REQUEST_CAPTURE);
        } catch (ActivityNotFoundException e) {
            failCapture();
        }
    }

    private void failCapture() {
        Toast.makeText(this, R.string.camera_unavailable, Toast.LENGTH_SHORT).show();
        discardCapture();
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void discardCapture() {
        if (mCaptureUri != null) {
            getContentResolver().delete(mCaptureUri, null, null);
            mCaptureUri = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAPTURE) {
            // A result that arrives after the row was discarded is treated like a cancel.
            if (resultCode == Activity.RESULT_OK && mCaptureUri != null) {
                setImageUri(mCaptureUri);
            } else {
                // Nothing was taken: the empty row goes and the caller gets a cancel.
                discardCapture();
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    }
}
