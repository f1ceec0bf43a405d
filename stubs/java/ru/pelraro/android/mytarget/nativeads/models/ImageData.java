// Stand-in for an ad image of the maker's ad SDK (ru.pelraro.android.mytarget.nativeads.models;
// not here). Written for this project from its callers (RBParserCommonObjects, the views,
// AdmanBannersParser): the image's URL and size; no image is downloaded in this build, so it has
// no bitmap.
package ru.pelraro.android.mytarget.nativeads.models;

import android.graphics.Bitmap;

public class ImageData {

    private final String url;
    private final int width;
    private final int height;
    private Bitmap bitmap;

    public ImageData(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public String getUrl() {
        return url;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
