/*
 * Represents a banner in a block stream. The public constructor stores the image and click URLs,
 * the package names and a rate limit, and attaches a BannerBlockConfig of type BANNER. Parcelling
 * first writes the base Block config, then the two URLs and the package array. The rate limit and
 * the counted flag are not parcelled, so a restored banner reports 0 and false.
 */
package ru.pelraro.my.remote.model.block;

import android.os.Parcel;

public class BannerBlock extends Block {

    /**
     * Adds nothing to BlockConfig except its own CREATOR, which Block needs to rebuild the config
     * from a parcel. Its distinct class also makes it unequal to other configs with the same
     * position and type.
     */
    public static class BannerBlockConfig extends BlockConfig {

        public BannerBlockConfig(int streamPosition, BlockConfig.Type type) {
            super(streamPosition, type);
        }

        public BannerBlockConfig(Parcel in) {
            super(in);
        }

        public static final Creator<BannerBlockConfig> CREATOR = new Creator<BannerBlockConfig>() {

            @Override
            public BannerBlockConfig createFromParcel(Parcel source) {
                return new BannerBlockConfig(source);
            }

            @Override
            public BannerBlockConfig[] newArray(int size) {
                return new BannerBlockConfig[size];
            }
        };

    }

    public static final int DEFAULT_STREAM_POSITION = 5;

    private String imgUrl;
    private String clickUrl;
    private String[] packages;
    private int mRateLimit;
    private boolean mCounted;

    public BannerBlock(int streamPosition, String imgUrl, String clickUrl, String[] packages, int rateLimit) {
        this.imgUrl = imgUrl;
        this.clickUrl = clickUrl;
        this.packages = packages;
        mRateLimit = rateLimit;
        setConfig(new BannerBlockConfig(streamPosition, BlockConfig.Type.BANNER));
    }

    /**
     * Reads its fields after super(in), in the same order writeToParcel writes them after
     * super.writeToParcel.
     */
    public BannerBlock(Parcel in) {
        super(in);
        imgUrl = in.readString();
        clickUrl = in.readString();
        packages = in.createStringArray();
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String[] getPackages() {
        return packages;
    }

    public int getRateLimit() {
        return mRateLimit;
    }

    public boolean isCounted() {
        return mCounted;
    }

    public void setCounted(boolean counted) {
        mCounted = counted;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(imgUrl);
        dest.writeString(clickUrl);
        dest.writeStringArray(packages);
    }

    public static final Creator<BannerBlock> CREATOR = new Creator<BannerBlock>() {

        @Override
        public BannerBlock createFromParcel(Parcel source) {
            return new BannerBlock(source);
        }

        @Override
        public BannerBlock[] newArray(int size) {
            return new BannerBlock[size];
        }

    };
}
