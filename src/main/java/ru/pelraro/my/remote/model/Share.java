/*
 * Wraps one image URL and carries it through a Parcel. There is no no-argument constructor, so
 * each Share either gets its URL when built or is read from a Parcel.
 */
package ru.pelraro.my.remote.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A shared item that a share notification refers to. Only its preview image is known.
 */
public class Share implements Parcelable {

    public String imageUrl;

    public Share(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * A null URL written by writeToParcel reads back as null.
     */
    protected Share(Parcel in) {
        imageUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Share> CREATOR = new Creator<Share>() {
        @Override
        public Share createFromParcel(Parcel in) {
            return new Share(in);
        }

        @Override
        public Share[] newArray(int size) {
            return new Share[size];
        }
    };
}
