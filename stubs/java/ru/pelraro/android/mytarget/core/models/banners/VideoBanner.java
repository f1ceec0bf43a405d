// Stand-in for a video banner of the maker's ad SDK
// (ru.pelraro.android.mytarget.core.models.banners; not here). Written for this project from its
// callers (VASTParser, the rb parsers, FSPromoView, FSVideoView).
package ru.pelraro.android.mytarget.core.models.banners;

import java.util.ArrayList;

import ru.pelraro.android.mytarget.core.models.MediaFile;
import ru.pelraro.android.mytarget.nativeads.models.ImageData;

public class VideoBanner extends Banner {

    private float duration;
    private ArrayList<MediaFile> mediaFiles = new ArrayList<MediaFile>();
    private boolean allowClose;
    private float allowCloseDelay;
    private String trackingLink;
    private boolean hasCtaButton;
    private boolean autoPlay;
    private ImageData preview;

    public VideoBanner(String id, String type) {
        super(id, type);
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public ArrayList<MediaFile> getMediaFiles() {
        return mediaFiles;
    }

    public void setMediaFiles(ArrayList<MediaFile> mediaFiles) {
        this.mediaFiles = mediaFiles;
    }

    public boolean getAllowClose() {
        return allowClose;
    }

    public void setAllowClose(boolean allowClose) {
        this.allowClose = allowClose;
    }

    public void setAllowCloseDelay(float allowCloseDelay) {
        this.allowCloseDelay = allowCloseDelay;
    }

    public void setTrackingLink(String trackingLink) {
        this.trackingLink = trackingLink;
    }

    public boolean isHasCtaButton() {
        return hasCtaButton;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public ImageData getPreview() {
        return preview;
    }
}
