// Stand-in for the app wall section of the maker's ad SDK
// (ru.pelraro.android.mytarget.core.models.sections; not here). Written for this project from its
// callers (RBParserCommonObjects, AdmanBannersParser): its app banners and the icons of banner
// statuses, one per status value.
package ru.pelraro.android.mytarget.core.models.sections;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.android.mytarget.core.models.IconStatus;
import ru.pelraro.android.mytarget.core.models.banners.AppwallBanner;
import ru.pelraro.android.mytarget.core.models.banners.Banner;

public class AppwallSection extends Section {

    private final ArrayList<IconStatus> iconStatuses = new ArrayList<IconStatus>();

    public AppwallSection(String name, int index) {
        super(name, index);
    }

    public List<AppwallBanner> getBanners() {
        List<AppwallBanner> result = new ArrayList<AppwallBanner>();
        for (Banner banner : banners) {
            result.add((AppwallBanner) banner);
        }
        return result;
    }

    public void addIconStatus(IconStatus iconStatus) {
        if (getIconStatus(iconStatus.getValue()) == null) {
            iconStatuses.add(iconStatus);
        }
    }

    public IconStatus getIconStatus(String value) {
        for (IconStatus status : iconStatuses) {
            if (status.getValue().equals(value)) {
                return status;
            }
        }
        return null;
    }
}
