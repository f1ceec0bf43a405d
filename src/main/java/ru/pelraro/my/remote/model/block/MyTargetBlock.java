/*
 * Wraps a myTarget NativeAd as a stream block. The constructor attaches a MyTargetBlockConfig
 * tagged BANNER, the same Type that BannerBlock uses, so only the config class tells the two
 * apart. Only the base config is parcelled, so a block rebuilt from a parcel has a null ad until
 * setAd is called.
 */
package ru.pelraro.my.remote.model.block;

import android.os.Parcel;

import com.my.target.nativeads.NativeAd;

public class MyTargetBlock extends Block {

    /**
     * Gives this block its own config class and CREATOR, which Block uses when it reads the config
     * back.
     */
    public static class MyTargetBlockConfig extends BlockConfig {

        public MyTargetBlockConfig(int streamPosition, BlockConfig.Type type) {
            super(streamPosition, type);
        }

        public MyTargetBlockConfig(Parcel in) {
            super(in);
        }

        public static final Creator<MyTargetBlockConfig> CREATOR = new Creator<MyTargetBlockConfig>() {

            @Override
            public MyTargetBlockConfig createFromParcel(Parcel source) {
                return new MyTargetBlockConfig(source);
            }

            @Override
            public MyTargetBlockConfig[] newArray(int size) {
                return new MyTargetBlockConfig[size];
            }
        };

    }

    private NativeAd mAd;

    public MyTargetBlock(int streamPosition, NativeAd ad) {
        mAd = ad;
        setConfig(new MyTargetBlockConfig(streamPosition, BlockConfig.Type.BANNER));
    }

    public MyTargetBlock(Parcel in) {
        super(in);
    }

    public NativeAd getAd() {
        return mAd;
    }

    public void setAd(NativeAd ad) {
        mAd = ad;
    }

        public static final Creator<MyTargetBlock> CREATOR = new Creator<MyTargetBlock>() {

            @Override
            public MyTargetBlock createFromParcel(Parcel source) {
                return new MyTargetBlock(source);
            }

            @Override
            public MyTargetBlock[] newArray(int size) {
                return new MyTargetBlock[size];
            }

        };
}
