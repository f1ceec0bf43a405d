// Stand-in for a section's status icon of the maker's ad SDK
// (ru.pelraro.android.mytarget.core.models; not here). Written for this project from its callers
// (RBParserCommonObjects, AdmanBannersParser): the icon shown for a banner status value.
package ru.pelraro.android.mytarget.core.models;

public class IconStatus {

    private final String value;
    private String iconUrl;
    private String iconHDUrl;

    public IconStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setIconHDUrl(String iconHDUrl) {
        this.iconHDUrl = iconHDUrl;
    }
}
