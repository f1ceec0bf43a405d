/*
 * Holds a photo's counters and permission flags as a Likeable with plain field access, and can be
 * carried in a Parcel; PhotoInfo defers its like getters to an attached instance.
 */
package ru.pelraro.my.remote.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PhotoStat implements Likeable, Parcelable {

    public int likesCount;
    public int commentsCount;
    public boolean isLikedByMe;
    /**
     * Starts true for the no-argument constructor; the Parcel constructor overwrites it with the
     * stored value.
     */
    public boolean isLikeable = true;
    public boolean isCommentable;
    public boolean canReadComments;
    public long uploadedAt;
    public String threadId;
    public String ownerId;
    public String clickUrl;

    public PhotoStat() {

    }

    @Override
    public String getThreadId() {
        return threadId;
    }

    @Override
    public int getLikesCount() {
        return likesCount;
    }

    @Override
    public boolean isLikedByMe() {
        return isLikedByMe;
    }

    @Override
    public void setLikedByMe(boolean isLikedByMe) {
        this.isLikedByMe = isLikedByMe;
    }

    @Override
    public void incrementLikesCount() {
        likesCount++;
    }

    /**
     * Clamped at zero, so decrementing 0 leaves 0.
     */
    @Override
    public void decrementLikesCount() {
        if (--likesCount < 0) {
            likesCount = 0;
        }
    }

    /**
     * Field order must match writeToParcel exactly, e.g. threadId sits between isLikedByMe and
     * isLikeable in both; a mismatch shifts every later read.
     */
    protected PhotoStat(Parcel in) {
        likesCount = in.readInt();
        commentsCount = in.readInt();
        isLikedByMe = in.readByte() != 0;
        threadId = in.readString();
        isLikeable = in.readByte() != 0;
        ownerId = in.readString();
        isCommentable = in.readByte() != 0;
        // Booleans travel as bytes 1 or 0; any nonzero byte reads as true.
        canReadComments = in.readByte() > 0;
        uploadedAt = in.readLong();
        clickUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(likesCount);
        dest.writeInt(commentsCount);
        dest.writeByte((byte) (isLikedByMe ? 1 : 0));
        dest.writeString(threadId);
        dest.writeByte((byte) (isLikeable ? 1 : 0));
        dest.writeString(ownerId);
        dest.writeByte((byte) (isCommentable ? 1 : 0));
        dest.writeByte((byte) (canReadComments ? 1 : 0));
        dest.writeLong(uploadedAt);
        dest.writeString(clickUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PhotoStat> CREATOR = new Creator<PhotoStat>() {
        @Override
        public PhotoStat createFromParcel(Parcel in) {
            return new PhotoStat(in);
        }

        @Override
        public PhotoStat[] newArray(int size) {
            return new PhotoStat[size];
        }
    };
}
