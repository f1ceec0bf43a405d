// Stand-in for com.my.target.common.models.ImageData (the ads SDK, not served by any
// registry here). Written for this project from its callers: an ad image by its URL.
package com.my.target.common.models;

public class ImageData {

    private final String mUrl;

    public ImageData(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }
}
