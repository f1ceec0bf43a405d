/*
 * Holds a video album's id, name, owner, owner directory, preview, count, access flag and privacy,
 * and flattens them into a Parcel in one fixed order that the Parcel constructor reads back. The
 * owner is written as a nested Parcelable. The privacy is written as its enum ordinal, with -1
 * standing for null. Everything else is a plain string, int or byte.
 */
package ru.pelraro.my.remote.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video album. A clip carries its album inline in its own Parcel, so the Parcel constructor is
 * public and every field, including a null privacy, survives the round trip.
 */
public class VideoAlbum implements Parcelable {

    /**
     * Who may watch the album. NONE means no restriction.
     */
    public enum AlbumPrivacy {
        NONE,
        FRIENDS_ONLY,
        PASSWORD,
        ONLY_ME
    }

    private String id;
    private String name;
    private User owner;
    private String ownerDir;
    private String previewFiled;
    private int count;
    private boolean hasAccess;
    private AlbumPrivacy privacy;

    public VideoAlbum() {
    }

    public VideoAlbum(Parcel in) {
        id = in.readString();
        name = in.readString();
        // Passes User's class loader so the nested owner can be rebuilt; a null owner written by
        // writeParcelable reads back as null.
        owner = in.readParcelable(User.class.getClassLoader());
        ownerDir = in.readString();
        previewFiled = in.readString();
        count = in.readInt();
        hasAccess = in.readByte() != 0;
        // -1 stands for a null privacy.
        int privacyOrdinal = in.readInt();
        // The ordinal indexes values(), so the order of the constants above is part of the Parcel
        // format: 2 reads back as PASSWORD, and inserting or reordering constants changes what a
        // written ordinal means.
        privacy = privacyOrdinal < 0 ? null : AlbumPrivacy.values()[privacyOrdinal];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeParcelable(owner, flags);
        dest.writeString(ownerDir);
        dest.writeString(previewFiled);
        dest.writeInt(count);
        dest.writeByte((byte) (hasAccess ? 1 : 0));
        // Writes the ordinal, from 0 for NONE to 3 for ONLY_ME, or -1 when privacy is null; the
        // constructor turns -1 back into null.
        dest.writeInt(privacy == null ? -1 : privacy.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public String getOwnerDir() {
        return ownerDir;
    }

    public void setOwnerDir(String ownerDir) {
        this.ownerDir = ownerDir;
    }

    public String getPreviewFiled() {
        return previewFiled;
    }

    public void setPreviewFiled(String previewFiled) {
        this.previewFiled = previewFiled;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Returns the stored flag as is; nothing here derives it from privacy or owner.
     */
    public boolean getHasAccess() {
        return hasAccess;
    }

    public void setHasAccess(boolean hasAccess) {
        this.hasAccess = hasAccess;
    }

    public AlbumPrivacy getPrivacy() {
        return privacy;
    }

    public void setPrivacy(AlbumPrivacy privacy) {
        this.privacy = privacy;
    }

    public static final Creator<VideoAlbum> CREATOR = new Creator<VideoAlbum>() {
        @Override
        public VideoAlbum createFromParcel(Parcel in) {
            return new VideoAlbum(in);
        }

        @Override
        public VideoAlbum[] newArray(int size) {
            return new VideoAlbum[size];
        }
    };
}
