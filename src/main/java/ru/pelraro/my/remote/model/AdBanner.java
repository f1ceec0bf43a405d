/*
 * Holds one banner's display data as plain fields with a getter and setter each, and flattens them
 * to an Android Parcel and back. writeToParcel and the Parcel constructor share one fixed order:
 * nine strings, then the int color, the long time and four flag bytes. The two must therefore
 * change together. CREATOR is the entry point the platform calls to rebuild an instance, and it
 * hands the Parcel to that constructor.
 */
package ru.pelraro.my.remote.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An advertised app or site shown in the side menu or under the feed. It comes from the appwall,
 * from the promoted games of the app config or from an RB banner page. A text color of 0 means
 * none was given; the load time (milliseconds) is set only for cached RB banners. A feed keeps its
 * bottom banner across recreation through the Parcel.
 */
public class AdBanner implements Parcelable {

    private String id;
    private String name;
    private String link;
    private String iconUrl;
    private String description;
    private String status;
    private String crossNotifIcon;
    private String section;
    private String statusIconUrl;
    private int textColor;
    private long loadTime;
    private boolean subItem;
    private boolean isNew;
    private boolean hasNotification;
    private boolean showDescription;

    public AdBanner() {
    }

    /**
     * Must read exactly what writeToParcel wrote, in the same order. A field added, dropped or
     * moved on one side only shifts every later read, so for example the color int would be taken
     * from string data.
     */
    protected AdBanner(Parcel in) {
        id = in.readString();
        name = in.readString();
        link = in.readString();
        iconUrl = in.readString();
        description = in.readString();
        status = in.readString();
        crossNotifIcon = in.readString();
        section = in.readString();
        statusIconUrl = in.readString();
        textColor = in.readInt();
        loadTime = in.readLong();
        // Each flag is one byte; any nonzero byte reads as true, matching the 1 or 0 that
        // writeToParcel writes.
        subItem = in.readByte() != 0;
        isNew = in.readByte() != 0;
        hasNotification = in.readByte() != 0;
        showDescription = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null string is written as null and read back as null, so fields left unset survive a
        // round trip unchanged.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(link);
        dest.writeString(iconUrl);
        dest.writeString(description);
        dest.writeString(status);
        dest.writeString(crossNotifIcon);
        dest.writeString(section);
        dest.writeString(statusIconUrl);
        dest.writeInt(textColor);
        dest.writeLong(loadTime);
        dest.writeByte((byte) (subItem ? 1 : 0));
        dest.writeByte((byte) (isNew ? 1 : 0));
        dest.writeByte((byte) (hasNotification ? 1 : 0));
        dest.writeByte((byte) (showDescription ? 1 : 0));
    }

    /**
     * Zero says the flattened banner holds no file descriptors; every field is a string or a
     * primitive.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCrossNotifIcon() {
        return crossNotifIcon;
    }

    public void setCrossNotifIcon(String crossNotifIcon) {
        this.crossNotifIcon = crossNotifIcon;
    }

    /** The ad SDK section the banner came from (the older ad SDK's app wall). */
    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public void setStatusIconUrl(String statusIconUrl) {
        this.statusIconUrl = statusIconUrl;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public long getLoadTime() {
        return loadTime;
    }

    public void setLoadTime(long loadTime) {
        this.loadTime = loadTime;
    }

    public boolean isSubItem() {
        return subItem;
    }

    public void setSubItem(boolean subItem) {
        this.subItem = subItem;
    }

    public boolean isNew() {
        return isNew;
    }

    /**
     * The field and the getter are both named isNew, so the setter drops the prefix.
     */
    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public boolean hasNotification() {
        return hasNotification;
    }

    public void setHasNotification(boolean hasNotification) {
        this.hasNotification = hasNotification;
    }

    /**
     * Getter without an is prefix for the showDescription flag; it returns what setShowDescription
     * stored, or false by default.
     */
    public boolean showDescription() {
        return showDescription;
    }

    public void setShowDescription(boolean showDescription) {
        this.showDescription = showDescription;
    }

    /**
     * Lists only id, name, link, iconUrl, status and the new and subItem flags; description,
     * section, color, load time and the other fields are left out.
     */
    @Override
    public String toString() {
        return "AdBanner [id=" + id + ", name=" + name + ", link=" + link + ", iconUrl=" + iconUrl
                + ", status=" + status + ", new=" + isNew + ", subItem=" + subItem + "]";
    }

    /**
     * Android looks this field up by name when it unparcels a banner. createFromParcel delegates
     * to the protected constructor, and newArray returns an array of the given size filled with
     * nulls.
     */
    public static final Creator<AdBanner> CREATOR = new Creator<AdBanner>() {
        @Override
        public AdBanner createFromParcel(Parcel in) {
            return new AdBanner(in);
        }

        @Override
        public AdBanner[] newArray(int size) {
            return new AdBanner[size];
        }
    };
}
