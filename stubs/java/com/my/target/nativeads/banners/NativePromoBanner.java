// Stand-in for com.my.target.nativeads.banners.NativePromoBanner (the ads SDK, not
// served by any registry here). Written for this project from its callers: the texts and images
// of a native ad, read from the ad's JSON description. The stand-in ad network serves none.
package com.my.target.nativeads.banners;

import com.my.target.common.models.ImageData;

import org.json.JSONObject;

public class NativePromoBanner {

    private final JSONObject mJson;

    public NativePromoBanner(JSONObject json) {
        mJson = json;
    }

    private ImageData image(String key) {
        String url = mJson.optString(key, null);
        return url == null ? null : new ImageData(url);
    }

    public String getTitle() {
        return mJson.optString("title");
    }

    public String getDescription() {
        return mJson.optString("description");
    }

    public String getAgeRestrictions() {
        return mJson.optString("ageRestrictions");
    }

    public String getDisclaimer() {
        return mJson.optString("disclaimer");
    }

    public String getAdvertisingLabel() {
        return mJson.optString("advertisingLabel");
    }

    public ImageData getIcon() {
        return image("icon");
    }

    public ImageData getImage() {
        return image("image");
    }

    public String getCtaText() {
        return mJson.optString("ctaText");
    }

    /** "store" for an app in a store, "web" for a site. */
    public String getNavigationType() {
        return mJson.optString("navigationType", "web");
    }

    public float getRating() {
        return (float) mJson.optDouble("rating", 0);
    }

    public int getVotes() {
        return mJson.optInt("votes");
    }

    public String getCategory() {
        return mJson.optString("category");
    }

    public String getSubCategory() {
        return mJson.optString("subCategory");
    }

    public String getDomain() {
        return mJson.optString("domain");
    }
}
