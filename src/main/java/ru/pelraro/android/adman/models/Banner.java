/*
 * Holds the properties of one banner entry, keyed by an id that is fixed at construction. Every
 * other scalar field is set only through its setter and keeps the Java default (false, 0 or null)
 * until then. No setter validates or rejects its value. The only logic is the Stat list: adding
 * skips duplicates, and reading returns a copy of the list. Section relies on getId to deduplicate
 * banners and on isHasNotification to derive its own notification flag.
 */
package ru.pelraro.android.adman.models;

import java.util.ArrayList;

public class Banner extends AbstractModel {

    private boolean isMain;
    private boolean isSubItem;
    /**
     * Section reads this flag when a banner is added and whenever it recomputes its own flag.
     */
    private boolean hasNotification;
    private boolean isBanner;
    private boolean isItemHighlight;
    private boolean isRequireCategoryHighlight;
    private boolean isRequireWifi;

    /**
     * Like the other int fields, this stays 0 until it is set, and no range is checked.
     */
    private int timeout;

    private int height;
    private int width;

    private int imageHeight;
    private int imageWidth;

    /**
     * Set only by the constructor and has no setter, so a banner's identity never changes. Section
     * calls getId().equals(...) on stored banners, so a banner with a null id makes those lookups
     * throw NullPointerException.
     */
    private String id;
    private String externId;
    private int mrgsId;
    private String bundleId;

    private String type;
    private String status;
    private String ageRestrictions;
    private String disclaimer;
    private String labelType;

    private String title;
    private String description;

    /**
     * The icon URL fields are independent strings. Nothing here falls back from one to another
     * when a field is null.
     */
    private String iconHDUrl;
    private String iconUrl;
    private String icon23x23Url;
    private String icon46x46Url;
    private String icon57x57Url;
    private String icon114x114Url;

    private String html;

    private String imageLink;
    private String finalLink;
    private String trackingLink;
    private String urlScheme;

    private String bubbleId;

    /**
     * Created eagerly so that addStat and getStats never meet a null list.
     */
    private ArrayList<Stat> stats = new ArrayList<Stat>();

    /**
     * Only the id is required. All flags start false and all numbers start at 0.
     */
    public Banner(String id) {
        super();
        this.id = id;
    }

    /**
     * Returns true when the stat is appended. It returns false, leaving the list unchanged, when
     * an equal Stat (by equals) is already there. The check is a linear contains over the list, so
     * adding n stats costs O(n²). A null stat is accepted once, and a second null returns false.
     */
    public boolean addStat(Stat stat) {
        boolean res = false;

        if (!stats.contains(stat)) {
            res = true;
            stats.add(stat);
        }

        return res;
    }

    public String getAgeRestrictions() {
        return ageRestrictions;
    }

    public String getBubbleId() {
        return bubbleId;
    }

    public String getBundleId() {
        return bundleId;
    }

    public String getDescription() {
        return description;
    }

    public String getDisclaimer() {
        return disclaimer;
    }

    public String getExternId() {
        return externId;
    }

    public String getFinalLink() {
        return finalLink;
    }

    public int getHeight() {
        return height;
    }

    public String getHtml() {
        return html;
    }

    public String getIcon114x114Url() {
        return icon114x114Url;
    }

    public String getIcon23x23Url() {
        return icon23x23Url;
    }

    public String getIcon46x46Url() {
        return icon46x46Url;
    }

    public String getIcon57x57Url() {
        return icon57x57Url;
    }

    public String getIconHDUrl() {
        return iconHDUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getId() {
        return id;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public String getImageLink() {
        return imageLink;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public String getLabelType() {
        return labelType;
    }

    public int getMrgsId() {
        return mrgsId;
    }

    /**
     * Returns a new list holding the same Stat references. Adding to or removing from the result
     * does not change the banner, but changes made to a Stat object are shared.
     */
    public ArrayList<Stat> getStats() {
        ArrayList<Stat> res = new ArrayList<Stat>();
        res.addAll(stats);

        return res;
    }

    public String getStatus() {
        return status;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getTitle() {
        return title;
    }

    public String getTrackingLink() {
        return trackingLink;
    }

    public String getType() {
        return type;
    }

    public String getUrlScheme() {
        return urlScheme;
    }

    public int getWidth() {
        return width;
    }

    public boolean isBanner() {
        return isBanner;
    }

    /**
     * The Section that owns this banner reads the flag, so it matters when the banner is added and
     * when Section recomputes its flag.
     */
    public boolean isHasNotification() {
        return hasNotification;
    }

    public boolean isItemHighlight() {
        return isItemHighlight;
    }

    public boolean isMain() {
        return isMain;
    }

    public boolean isRequireCategoryHighlight() {
        return isRequireCategoryHighlight;
    }

    public boolean isRequireWifi() {
        return isRequireWifi;
    }

    public boolean isSubItem() {
        return isSubItem;
    }

    /**
     * Like every setter here, this stores the value as given, null included.
     */
    public void setAgeRestrictions(String ageRestrictions) {
        this.ageRestrictions = ageRestrictions;
    }

    public void setBanner(boolean isBanner) {
        this.isBanner = isBanner;
    }

    public void setBubbleId(String bubbleId) {
        this.bubbleId = bubbleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDisclaimer(String disclaimer) {
        this.disclaimer = disclaimer;
    }

    public void setExternId(String externId) {
        this.externId = externId;
    }

    public void setFinalLink(String finalLink) {
        this.finalLink = finalLink;
    }

    /**
     * Changing this after the banner is in a Section does not update the section's flag.
     * Section.setBannerHasNotification changes it and recomputes the flag.
     */
    public void setHasNotification(boolean hasNotification) {
        this.hasNotification = hasNotification;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public void setIcon114x114Url(String icon114x114Url) {
        this.icon114x114Url = icon114x114Url;
    }

    public void setIcon23x23Url(String icon23x23Url) {
        this.icon23x23Url = icon23x23Url;
    }

    public void setIcon46x46Url(String icon46x46Url) {
        this.icon46x46Url = icon46x46Url;
    }

    public void setIcon57x57Url(String icon57x57Url) {
        this.icon57x57Url = icon57x57Url;
    }

    public void setIconHDUrl(String iconHDUrl) {
        this.iconHDUrl = iconHDUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public void setItemHighlight(boolean isItemHighlight) {
        this.isItemHighlight = isItemHighlight;
    }

    public void setLabelType(String labelType) {
        this.labelType = labelType;
    }

    public void setMain(boolean isMain) {
        this.isMain = isMain;
    }

    /**
     * This is plain storage with no range check. A value that was never set reads back as 0.
     */
    public void setMrgsId(int mrgsId) {
        this.mrgsId = mrgsId;
    }

    public void setRequireCategoryHighlight(boolean isRequireCategoryHighlight) {
        this.isRequireCategoryHighlight = isRequireCategoryHighlight;
    }

    public void setRequireWifi(boolean isRequireWifi) {
        this.isRequireWifi = isRequireWifi;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSubItem(boolean isSubItem) {
        this.isSubItem = isSubItem;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTrackingLink(String trackingLink) {
        this.trackingLink = trackingLink;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrlScheme(String urlScheme) {
        this.urlScheme = urlScheme;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
