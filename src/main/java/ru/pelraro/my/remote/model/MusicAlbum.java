/*
 * Holds an album's aid, name, description and filedUrl as four plain strings, and carries them
 * through a Parcel; the Parcel constructor reads them back in the same order writeToParcel writes
 * them.
 */
package ru.pelraro.my.remote.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A music album (a fixed track list) offered to guests. Its tracks are fetched by aid.
 */
public class MusicAlbum implements Parcelable {

    private String aid;
    private String name;
    private String desc;
    private String filedUrl;

    public MusicAlbum() {
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them, so a field added on one side
     * must be added at the same position on the other, or every later field comes back shifted.
     */
    protected MusicAlbum(Parcel in) {
        aid = in.readString();
        name = in.readString();
        desc = in.readString();
        filedUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(aid);
        dest.writeString(name);
        dest.writeString(desc);
        dest.writeString(filedUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getFiledUrl() {
        return filedUrl;
    }

    public void setFiledUrl(String filedUrl) {
        this.filedUrl = filedUrl;
    }

    /**
     * The Parcel framework looks this field up by name to rebuild albums; newArray gives it a
     * typed array of the requested size.
     */
    public static final Creator<MusicAlbum> CREATOR = new Creator<MusicAlbum>() {
        @Override
        public MusicAlbum createFromParcel(Parcel in) {
            return new MusicAlbum(in);
        }

        @Override
        public MusicAlbum[] newArray(int size) {
            return new MusicAlbum[size];
        }
    };
}
