/*
 * Extends the base config with a RequestType method, parcelled as a third int after the base
 * position and type ordinal, again with -1 standing for null. Equality and hash combine the base
 * fields with method.
 */
package ru.pelraro.my.remote.model.block;

import android.os.Parcel;

import ru.pelraro.my.remote.request.RequestType;

public class InfoBlockConfig extends BlockConfig {

    private RequestType method;

    public InfoBlockConfig(int streamPosition, BlockConfig.Type type) {
        super(streamPosition, type);
    }

    public InfoBlockConfig(Parcel in) {
        super(in);
        // Must stay after super(in), because the base constructor consumes the first two ints.
        int index = in.readInt();
        if (index >= 0) {
            // The ordinal lookup ties the parcelled value to the current order of the RequestType
            // constants.
            method = RequestType.values()[index];
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        if (method != null) {
            dest.writeInt(method.ordinal());
        } else {
            dest.writeInt(-1);
        }
    }

    public RequestType getMethod() {
        return method;
    }

    public void setMethod(RequestType method) {
        this.method = method;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Starts from the base hash, so position, type and method all feed the result; a null
        // method adds 0.
        int result = super.hashCode();
        result = prime * result + ((method == null) ? 0 : method.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // super.equals already rejects null and any other class, so by this point obj is a
        // non-null InfoBlockConfig.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        InfoBlockConfig other = (InfoBlockConfig) obj;
        if (method != other.method)
            return false;
        return true;
    }

    public static final Creator<InfoBlockConfig> CREATOR = new Creator<InfoBlockConfig>() {

        @Override
        public InfoBlockConfig createFromParcel(Parcel source) {
            return new InfoBlockConfig(source);
        }

        @Override
        public InfoBlockConfig[] newArray(int size) {
            return new InfoBlockConfig[size];
        }

    };
}
