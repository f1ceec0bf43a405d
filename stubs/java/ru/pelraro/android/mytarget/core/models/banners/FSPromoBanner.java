// Stand-in for a full-screen promo banner of the maker's ad SDK
// (ru.pelraro.android.mytarget.core.models.banners; not here). Written for this project from its
// callers (RBParserCommonObjects, FSPromoView, FSVideoView), which read these fields. Banners are
// not parsed in this build (see RBParserBanners), so none is made.
package ru.pelraro.android.mytarget.core.models.banners;

import ru.pelraro.android.mytarget.nativeads.models.ImageData;

public class FSPromoBanner extends Banner {

    private String title;
    private String description;
    private String ctaText;
    private String navigationType;
    private String category;
    private String subcategory;
    private String domain;
    private String disclaimer;
    private String ageRestrictions;
    private float rating;
    private int votes;
    private ImageData icon;
    private ImageData image;
    private ImageData closeIconHD;
    private ImageData playIconHD;
    private ImageData replayIconHD;
    private VideoBanner videoBanner;
    private String videoBannerLocalPath;

    public FSPromoBanner(String id, String type) {
        super(id, type);
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCtaText() {
        return ctaText;
    }

    public String getNavigationType() {
        return navigationType;
    }

    public String getCategory() {
        return category;
    }

    public String getSubcategory() {
        return subcategory;
    }

    public String getDomain() {
        return domain;
    }

    public String getDisclaimer() {
        return disclaimer;
    }

    public String getAgeRestrictions() {
        return ageRestrictions;
    }

    public float getRating() {
        return rating;
    }

    public int getVotes() {
        return votes;
    }

    public ImageData getIcon() {
        return icon;
    }

    public ImageData getImage() {
        return image;
    }

    public ImageData getCloseIconHD() {
        return closeIconHD;
    }

    public ImageData getPlayIconHD() {
        return playIconHD;
    }

    public ImageData getReplayIconHD() {
        return replayIconHD;
    }

    public VideoBanner getVideoBanner() {
        return videoBanner;
    }

    public void setVideoBanner(VideoBanner videoBanner) {
        this.videoBanner = videoBanner;
    }

    public String getVideoBannerLocalPath() {
        return videoBannerLocalPath;
    }
}
