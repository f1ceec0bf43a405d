/*
 * Carries one category's id, name, group count, image address and selection flag, with getters and
 * setters. It flattens them to a Parcel in the order int, string, int, string, byte, which the
 * Parcel constructor reads back the same way.
 */
package ru.pelraro.my.remote.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A community category offered to a guest as an interest. selected is the guest's choice on the
 * welcome screen and is kept across a Parcel.
 */
public class Category implements Parcelable {

    private int id;
    private String name;
    private int groupsCount;
    private String filedUrl;
    private boolean selected;

    public Category() {
    }

    /**
     * Reads in writeToParcel's order; changing one side alone would make later reads pick up the
     * wrong values.
     */
    protected Category(Parcel in) {
        id = in.readInt();
        name = in.readString();
        groupsCount = in.readInt();
        filedUrl = in.readString();
        selected = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(groupsCount);
        dest.writeString(filedUrl);
        // Stored as 1 or 0; the constructor treats any nonzero byte as selected.
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getGroupsCount() {
        return groupsCount;
    }

    public void setGroupsCount(int groupsCount) {
        this.groupsCount = groupsCount;
    }

    public String getFiledUrl() {
        return filedUrl;
    }

    public void setFiledUrl(String filedUrl) {
        this.filedUrl = filedUrl;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Found by name when Android unparcels a Category; newArray gives a null-filled array of the
     * size asked for.
     */
    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
