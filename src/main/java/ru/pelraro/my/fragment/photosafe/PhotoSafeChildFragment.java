/*
 * Base for fragments shown inside the photo safe container. Activity launches are routed through
 * the parent fragment, so results arrive there. A child sees a result only through
 * onCustomActivityResult.
 */
package ru.pelraro.my.fragment.photosafe;

import android.content.Intent;

import ru.pelraro.my.fragment.BaseFragment;

abstract class PhotoSafeChildFragment extends BaseFragment {

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        getParentFragment().startActivityForResult(intent, requestCode);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returning false lets the container fall back to default result handling.
     */
    public boolean onCustomActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
