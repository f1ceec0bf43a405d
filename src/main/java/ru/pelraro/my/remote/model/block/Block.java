/*
 * Base for stream blocks that owns one BlockConfig. Subclasses call this class's parcel
 * constructor and writeToParcel first, so the config always leads the parcel.
 */
package ru.pelraro.my.remote.model.block;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class Block implements Parcelable {

    private BlockConfig config;

    public Block() {

    }

    public Block(Parcel in) {
        // writeParcelable stores the config's class name, so readParcelable can find the matching
        // subclass CREATOR through this class loader.
        config = in.readParcelable(getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(config, flags);
    }

    public BlockConfig getConfig() {
        return config;
    }

    public void setConfig(BlockConfig config) {
        this.config = config;
    }
}
