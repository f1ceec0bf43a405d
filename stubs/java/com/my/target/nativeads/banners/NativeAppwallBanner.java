// Stand-in for com.my.target.nativeads.banners.NativeAppwallBanner (the ads SDK, not
// served by any registry here). Written for this project from its callers: one app of the
// "recommended apps" wall, read from its JSON description. The stand-in ad network serves none.
package com.my.target.nativeads.banners;

import com.my.target.common.models.ImageData;

import org.json.JSONObject;

public class NativeAppwallBanner {

    private final JSONObject mJson;

    public NativeAppwallBanner(JSONObject json) {
        mJson = json;
    }

    private ImageData image(String key) {
        String url = mJson.optString(key, null);
        return url == null ? null : new ImageData(url);
    }

    public String getId() {
        return mJson.optString("id");
    }

    public String getTitle() {
        return mJson.optString("title");
    }

    public String getDescription() {
        return mJson.optString("description");
    }

    public String getStatus() {
        return mJson.optString("status");
    }

    public boolean isSubItem() {
        return mJson.optBoolean("subItem");
    }

    public boolean isHasNotification() {
        return mJson.optBoolean("hasNotification");
    }

    public boolean isBanner() {
        return mJson.optBoolean("banner");
    }

    public ImageData getIcon() {
        return image("icon");
    }

    public ImageData getCrossNotifIcon() {
        return image("crossNotifIcon");
    }

    @Override
    public String toString() {
        return "NativeAppwallBanner " + getId() + " " + getTitle();
    }
}
