/*
 * A promo card built from four resource IDs for image, heading, text and button, with a listener
 * interface for reacting when a block is opened. The public constructor sets no config, so
 * getConfig stays null and is parcelled as null until setConfig is called. Parcelling writes
 * heading, text, image, button, which differs from the constructor's argument order.
 */
package ru.pelraro.my.remote.model.block;

import android.os.Parcel;

public class PromoBlock extends Block {

    /**
     * Own config subclass and CREATOR, so Block can restore a PromoBlockConfig; it carries only
     * position and type.
     */
    public static class PromoBlockConfig extends BlockConfig {

        public PromoBlockConfig(int streamPosition, BlockConfig.Type type) {
            super(streamPosition, type);
        }

        public PromoBlockConfig(Parcel in) {
            super(in);
        }

        public static final Creator<PromoBlockConfig> CREATOR = new Creator<PromoBlockConfig>() {

            @Override
            public PromoBlockConfig createFromParcel(Parcel source) {
                return new PromoBlockConfig(source);
            }

            @Override
            public PromoBlockConfig[] newArray(int size) {
                return new PromoBlockConfig[size];
            }

        };

    }

    /**
     * Callback through which a click handler receives the block that was opened.
     */
    public interface PromoBlockClickListener {

        void onOpen(PromoBlock block);

    }

    private int headingRes;
    private int textRes;
    private int imageRes;
    private int buttonRes;

    public PromoBlock(int imageRes, int headingRes, int textRes, int buttonRes) {
        this.imageRes = imageRes;
        this.headingRes = headingRes;
        this.textRes = textRes;
        this.buttonRes = buttonRes;
    }

    /**
     * The read order must mirror writeToParcel below, not the order of the constructor parameters.
     */
    public PromoBlock(Parcel in) {
        super(in);
        headingRes = in.readInt();
        textRes = in.readInt();
        imageRes = in.readInt();
        buttonRes = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(headingRes);
        dest.writeInt(textRes);
        dest.writeInt(imageRes);
        dest.writeInt(buttonRes);
    }

    public int getHeadingRes() {
        return headingRes;
    }

    public void setHeadingRes(int headingRes) {
        this.headingRes = headingRes;
    }

    public int getTextRes() {
        return textRes;
    }

    public void setTextRes(int textRes) {
        this.textRes = textRes;
    }

    public int getImageRes() {
        return imageRes;
    }

    public void setImageRes(int imageRes) {
        this.imageRes = imageRes;
    }

    public int getButtonRes() {
        return buttonRes;
    }

    public void setButtonRes(int buttonRes) {
        this.buttonRes = buttonRes;
    }

    public static final Creator<PromoBlock> CREATOR = new Creator<PromoBlock>() {

        @Override
        public PromoBlock createFromParcel(Parcel source) {
            return new PromoBlock(source);
        }

        @Override
        public PromoBlock[] newArray(int size) {
            return new PromoBlock[size];
        }

    };
}
