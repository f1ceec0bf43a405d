/*
 * Base for block settings that holds a stream position and a Type. Subclasses supply the CREATOR
 * and append their own fields after these two ints.
 */
package ru.pelraro.my.remote.model.block;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class BlockConfig implements Parcelable {

    public static enum Type {
        TOP_USERS, 
        TOP_CONTENT, 
        SUGGESTS, 
        PROMO_MUSIC, 
        PROMO_VIDEO, 
        PROMO_REG, 
        PROMO_WELCOME, 
        BANNER
    }

    private int streamPosition;
    private Type type;

    public BlockConfig(int streamPosition, Type type) {
        this.streamPosition = streamPosition;
        this.type = type;
    }

    public BlockConfig(Parcel in) {
        streamPosition = in.readInt();
        int index = in.readInt();
        // A negative index leaves type null, matching the -1 that writeToParcel stores for a null
        // type.
        if (index >= 0) {
            type = Type.values()[index];
        }
    }

    public int getStreamPosition() {
        return streamPosition;
    }

    public void setStreamPosition(int streamPosition) {
        this.streamPosition = streamPosition;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(streamPosition);
        // The type travels as its ordinal, with -1 for null; BANNER at position 5 is written as 5
        // then 7. Reordering or inserting Type constants therefore changes what earlier parcels
        // decode to.
        if (type != null) {
            dest.writeInt(type.ordinal());
        } else {
            dest.writeInt(-1);
        }
    }
    
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + streamPosition;
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing with getClass makes configs of different subclasses unequal even when position
        // and type match.
        if (getClass() != obj.getClass())
            return false;
        BlockConfig other = (BlockConfig) obj;
        if (streamPosition != other.streamPosition)
            return false;
        if (type != other.type)
            return false;
        return true;
    }

}
