// Stand-in for an app banner of the app wall of the maker's ad SDK
// (ru.pelraro.android.mytarget.core.models.banners; not here). Written for this project from its
// caller (AdmanBannersParser), which reads these fields. Banners are not parsed in this build
// (see RBParserBanners), so none is made.
package ru.pelraro.android.mytarget.core.models.banners;

import ru.pelraro.android.mytarget.nativeads.models.ImageData;

public class AppwallBanner extends Banner {

    private String title;
    private String description;
    private String status;
    private String trackingLink;
    private boolean subItem;
    private boolean hasNotification;
    private ImageData icon;

    public AppwallBanner(String id, String type) {
        super(id, type);
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getStatus() {
        return status;
    }

    public String getTrackingLink() {
        return trackingLink;
    }

    public boolean isSubItem() {
        return subItem;
    }

    public boolean isHasNotification() {
        return hasNotification;
    }

    public ImageData getIcon() {
        return icon;
    }
}
