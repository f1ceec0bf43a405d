/*
 * Groups banners under a type and an index that are fixed at construction, together with display
 * URLs and a list of icon statuses. Banners are kept unique by id and icon statuses by value, with
 * both lookups done by linear search. The section's notification flag is derived from its banners.
 * addBanner can only raise it, while setBannerHasNotification recomputes it from every banner. The
 * getters return copies of the lists but share the contained objects.
 */
package ru.pelraro.android.adman.models;

import java.util.ArrayList;

public class Section extends AbstractModel {
    private int index;
    private String type;
    private String title;

    private String infoUrl;

    private String iconUrl;
    private String iconHDUrl;

    private String labelIconUrl;
    private String labelIconHDUrl;

    private String bubbleIconUrl;
    private String bubbleIconHDUrl;

    /**
     * Raised by addBanner, recomputed by setBannerHasNotification, and set directly by
     * setHasNotification.
     */
    private boolean hasNotification = false;
    private ArrayList<IconStatus> iconStatuses = new ArrayList<IconStatus>();
    private ArrayList<Banner> banners = new ArrayList<Banner>();
    /**
     * Incremented only when addBanner appends, and nothing removes banners, so it always equals
     * banners.size().
     */
    private int bannersCount = 0;

    /**
     * The title and every URL stay null until their setters are called.
     */
    public Section(String type, int index) {
        this.type = type;
        this.index = index;
    }

    /**
     * Looks up the id through getBanner. A duplicate id returns false and the existing banner is
     * kept. Example: adding A, then B with its notification on, gives true and true and raises the
     * section flag. Adding B again returns false and changes nothing.
     */
    public boolean addBanner(Banner banner) {
        boolean res = true;
        Banner curBanner = getBanner(banner.getId());

        if (curBanner == null) {
            banners.add(banner);
            bannersCount++;

            // The section flag is only ever raised here and never lowered.
            if (banner.isHasNotification() && !hasNotification) {
                hasNotification = true;
            }
        } else {
            res = false;
        }

        return res;
    }

    /**
     * Returns true and appends when no stored status has an equal value. Otherwise it returns
     * false and the existing status is kept.
     */
    public boolean addIconStatus(IconStatus iconStatus) {
        boolean res = false;
        IconStatus curIconStatus = getIconStatus(iconStatus.getValue());

        if (curIconStatus == null) {
            res = true;
            iconStatuses.add(iconStatus);
        }

        return res;
    }

	/**
	 * Returns the first banner whose id equals the argument. A null argument finds nothing and
	 * returns null.
	 */
	public Banner getBanner(String id) {
        for (Banner banner : banners) {
			if(banner.getId().equals(id)) {
				return banner;
			}
		}

		return null;
	}
	
	/**
	 * A copy of the list. Changing a returned banner's notification flag directly bypasses the
	 * section flag.
	 */
	public ArrayList<Banner> getBanners() {
		return new ArrayList<Banner>(banners);
	}
	
	public int getBannersCount() {
		return bannersCount;
	}

    public String getBubbleIconHDUrl() {
        return bubbleIconHDUrl;
    }

    public String getBubbleIconUrl() {
        return bubbleIconUrl;
    }

    public String getIconHDUrl() {
        return iconHDUrl;
    }

    /**
     * Calls equals on each stored value, so a status whose value is null makes this throw.
     */
    public IconStatus getIconStatus(String value) {
        for (IconStatus iconStatus : iconStatuses) {
            if (iconStatus.getValue().equals(value)) {
                return iconStatus;
            }
        }

        return null;
    }

    public ArrayList<IconStatus> getIconStatuses() {
        return new ArrayList<IconStatus>(iconStatuses);
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getIndex() {
        return index;
    }

	public String getInfoUrl() {
		return infoUrl;
	}
	
	public String getLabelIconHDUrl() {
		return labelIconHDUrl;
	}
	
	public String getLabelIconUrl() {
		return labelIconUrl;
	}

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public boolean isHasNotification() {
        return hasNotification;
    }

    /**
     * Sets the flag on the banner with this id, then ORs the flags of all banners together.
     * Returns true only when that result differs from the section flag, which is then updated.
     * Example: with A true and B false, calling (A, false) gives false against the current true,
     * so the flag is cleared and the method returns true. An unknown id still triggers the
     * recompute. An empty section gives false.
     */
    public boolean setBannerHasNotification(String bannerId, boolean hasNotification) {
        boolean res = false;
        boolean dynamicHasNotification = false;

        for (Banner banner : banners) {
            if (banner.getId().equals(bannerId)) {
                banner.setHasNotification(hasNotification);
            }
            // Once the value becomes true, the ternary keeps it true. The loop still goes on so
            // that a matching banner later in the list gets updated.
            dynamicHasNotification = dynamicHasNotification == false ? banner.isHasNotification() : dynamicHasNotification;
        }

        if (dynamicHasNotification != isHasNotification()) {
            setHasNotification(dynamicHasNotification);
            res = true;
        }

        return res;
    }

    public void setBubbleIconHDUrl(String bubbleIconHDUrl) {
        this.bubbleIconHDUrl = bubbleIconHDUrl;
    }

    public void setBubbleIconUrl(String bubbleIconUrl) {
        this.bubbleIconUrl = bubbleIconUrl;
    }

    public void setHasNotification(boolean hasNotification) {
        this.hasNotification = hasNotification;
    }

    public void setIconHDUrl(String iconHDUrl) {
        this.iconHDUrl = iconHDUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

	public void setInfoUrl(String infoUrl) {
		this.infoUrl = infoUrl;
	}
	
	public void setLabelIconHDUrl(String labelIconHDUrl) {
		this.labelIconHDUrl = labelIconHDUrl;
	}
	
	public void setLabelIconUrl(String labelIconUrl) {
		this.labelIconUrl = labelIconUrl;
	}

    public void setTitle(String title) {
        this.title = title;
    }
}
