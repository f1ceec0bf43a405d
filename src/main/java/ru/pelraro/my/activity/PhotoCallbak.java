/*
 * Callback that receives the Uri of an image captured with the camera.
 */
package ru.pelraro.my.activity;

import android.net.Uri;

public interface PhotoCallbak {
    void  saveCapturedImageUri(Uri capturedImageUri);
}
