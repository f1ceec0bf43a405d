/*
 * Mutable holder for one filter's name, link and default flag. The three fields are written to a
 * Parcel and read back in that order, and toString gives a one-line dump of all three.
 */
package ru.pelraro.my.remote.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A feed filter offered by stream.filters: its shown name and the filter group sent with the feed
 * requests. The default filter is the one the feed starts with.
 */
public class StreamFilter implements Parcelable {

    private String name;
    private String link;
    private boolean isDefault;

    public StreamFilter() {
    }

    protected StreamFilter(Parcel in) {
        name = in.readString();
        link = in.readString();
        // The flag travels as a single byte, 1 or 0; any nonzero byte reads back as true.
        isDefault = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(link);
        dest.writeByte((byte) (isDefault ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    @Override
    public String toString() {
        // A default filter with name "Friends" and link "friends" prints as "StreamFilter
        // [name=Friends, link=friends, default=true]"; a null field prints as "null".
        return "StreamFilter [name=" + name + ", link=" + link + ", default=" + isDefault + "]";
    }

    public static final Creator<StreamFilter> CREATOR = new Creator<StreamFilter>() {
        @Override
        public StreamFilter createFromParcel(Parcel in) {
            return new StreamFilter(in);
        }

        @Override
        public StreamFilter[] newArray(int size) {
            return new StreamFilter[size];
        }
    };
}
