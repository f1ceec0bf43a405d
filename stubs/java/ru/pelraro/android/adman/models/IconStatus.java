// Stand-in for a section's status icon in the maker's ad SDK
// (ru.pelraro.android.adman.models.IconStatus; not here). Written for this project from its
// caller (Section): a status value that keys the icon.
package ru.pelraro.android.adman.models;

public class IconStatus {

    private final String value;

    public IconStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
