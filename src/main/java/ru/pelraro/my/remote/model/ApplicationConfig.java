package ru.pelraro.my.remote.model;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.my.remote.model.block.BannerBlock;
import ru.pelraro.my.remote.model.block.PromoBlock;

/**
 * The app settings the server hands out with the version info (SessionTrackingService loads them
 * once a session): the current and mandatory versions, ads (adman, promoted games, feed banner
 * blocks, RB banners), the guests' promo blocks and the promo banners of the feed and music.
 */
public class ApplicationConfig {

    /**
     * Music (the profile button, friends' music, the guests' music promo) is on in this build.
     */
    private static final boolean MUSIC_ENABLED = true;

    private String version;
    private String mandatoryVersion;
    private String description;
    private boolean admanEnabled;
    private boolean showRecommendedVideo;
    private int viralRate;
    private int maxAdmanBanners;
    private List<AdBanner> promotedGames;
    private ArrayList<PromoBlock.PromoBlockConfig> promoConfigs = new ArrayList<PromoBlock.PromoBlockConfig>();
    private BannerBlock feedBanner;
    private BannerBlock musicBanner;

    private int bannerFirstPosition;
    private int bannerOffset;
    private int bannerTotalCount;
    private boolean bannerShowInUserFeed;
    private boolean bannerShowForUnreg;
    private List<String> bannerForFeedFilters = new ArrayList<String>();

    private boolean rbBannersEnabled;
    private long rbReopenTimeMs;
    private int rbFeedBannerPosition;

    public static boolean isMusicEnabled() {
        return MUSIC_ENABLED;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getMandatoryVersion() {
        return mandatoryVersion;
    }

    public void setMandatoryVersion(String mandatoryVersion) {
        this.mandatoryVersion = mandatoryVersion;
    }

    /**
     * What is new in the current version, one line per item.
     */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isAdmanEnabled() {
        return admanEnabled;
    }

    public void setAdmanEnabled(boolean admanEnabled) {
        this.admanEnabled = admanEnabled;
    }

    public boolean isShowRecommendedVideo() {
        return showRecommendedVideo;
    }

    public void setShowRecommendedVideo(boolean showRecommendedVideo) {
        this.showRecommendedVideo = showRecommendedVideo;
    }

    public int getViralRate() {
        return viralRate;
    }

    public void setViralRate(int viralRate) {
        this.viralRate = viralRate;
    }

    /**
     * 0 when the server gives no limit.
     */
    public int getMaxAdmanBanners() {
        return maxAdmanBanners;
    }

    public void setMaxAdmanBanners(int maxAdmanBanners) {
        this.maxAdmanBanners = maxAdmanBanners;
    }

    /**
     * Null unless adman is enabled.
     */
    public List<AdBanner> getPromotedGames() {
        return promotedGames;
    }

    public void setPromotedGames(List<AdBanner> promotedGames) {
        this.promotedGames = promotedGames;
    }

    public ArrayList<PromoBlock.PromoBlockConfig> getPromoConfigs() {
        return promoConfigs;
    }

    public void setPromoConfigs(ArrayList<PromoBlock.PromoBlockConfig> promoConfigs) {
        this.promoConfigs = promoConfigs;
    }

    public BannerBlock getFeedBanner() {
        return feedBanner;
    }

    public void setFeedBanner(BannerBlock feedBanner) {
        this.feedBanner = feedBanner;
    }

    public BannerBlock getMusicBanner() {
        return musicBanner;
    }

    public void setMusicBanner(BannerBlock musicBanner) {
        this.musicBanner = musicBanner;
    }

    public int getBannerFirstPosition() {
        return bannerFirstPosition;
    }

    public void setBannerFirstPosition(int bannerFirstPosition) {
        this.bannerFirstPosition = bannerFirstPosition;
    }

    public int getBannerOffset() {
        return bannerOffset;
    }

    public void setBannerOffset(int bannerOffset) {
        this.bannerOffset = bannerOffset;
    }

    public int getBannerTotalCount() {
        return bannerTotalCount;
    }

    public void setBannerTotalCount(int bannerTotalCount) {
        this.bannerTotalCount = bannerTotalCount;
    }

    public boolean isBannerShowInUserFeed() {
        return bannerShowInUserFeed;
    }

    public void setBannerShowInUserFeed(boolean bannerShowInUserFeed) {
        this.bannerShowInUserFeed = bannerShowInUserFeed;
    }

    public boolean isBannerShowForUnreg() {
        return bannerShowForUnreg;
    }

    public void setBannerShowForUnreg(boolean bannerShowForUnreg) {
        this.bannerShowForUnreg = bannerShowForUnreg;
    }

    /**
     * The feed filters (filter links) whose feeds get ad banners. Empty when the server sent no
     * ad blocks.
     */
    public List<String> getBannerForFeedFilters() {
        return bannerForFeedFilters;
    }

    public void setBannerForFeedFilters(List<String> bannerForFeedFilters) {
        this.bannerForFeedFilters = bannerForFeedFilters;
    }

    public boolean isRbBannersEnabled() {
        return rbBannersEnabled;
    }

    public void setRbBannersEnabled(boolean rbBannersEnabled) {
        this.rbBannersEnabled = rbBannersEnabled;
    }

    /**
     * How long a closed RB banner stays away, in milliseconds.
     */
    public long getRbReopenTimeMs() {
        return rbReopenTimeMs;
    }

    public void setRbReopenTimeoutMs(long rbReopenTimeMs) {
        this.rbReopenTimeMs = rbReopenTimeMs;
    }

    public int getRbFeedBannerPosition() {
        return rbFeedBannerPosition;
    }

    public void setRbFeedBannerPosition(int rbFeedBannerPosition) {
        this.rbFeedBannerPosition = rbFeedBannerPosition;
    }
}
