// Stand-in for a video file of the maker's ad SDK (ru.pelraro.android.mytarget.core.models; not
// here). Written for this project from its callers (the parsers, FSVideoView).
package ru.pelraro.android.mytarget.core.models;

public class MediaFile {

    private final String url;
    private final int width;
    private final int height;
    private final int bitrate;

    public MediaFile(String url, int width, int height, int bitrate) {
        this.url = url;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
