/*
 * Carries a photo id together with a flag saying whether it comes from PhotoSafe. It is Parcelable
 * so it can travel in the photo lists that go into Intent extras, and copyByPid uses the flag to
 * choose the copy request.
 */
package ru.pelraro.my.service.upload;

import android.os.Parcel;
import android.os.Parcelable;

public class Pid implements Parcelable {

    private final String mValue;
    private final boolean mFromPhotoSafe;

    public Pid(String value, boolean fromPhotoSafe) {
        mValue = value;
        mFromPhotoSafe = fromPhotoSafe;
    }

    private Pid(Parcel parcel) {
        mValue = parcel.readString();
        // Reads the fields in the same order writeToParcel writes them, string first and then the
        // flag byte, 1 for true. Changing one order without the other corrupts the value.
        mFromPhotoSafe = parcel.readByte() == 1;
    }

    public String getValue() {
        return mValue;
    }

    public boolean isFromPhotoSafe() {
        return mFromPhotoSafe;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mValue);
        dest.writeByte((byte) (mFromPhotoSafe ? 1 : 0));
    }

    public static final Creator<Pid> CREATOR = new Creator<Pid>() {

        @Override
        public Pid createFromParcel(Parcel source) {
            return new Pid(source);
        }

        @Override
        public Pid[] newArray(int size) {
            return new Pid[size];
        }
    };
}
