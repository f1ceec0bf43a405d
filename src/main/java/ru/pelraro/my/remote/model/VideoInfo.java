/*
 * Lightweight Likeable, Parcelable holder of video fields exposed as public fields. writeToParcel
 * writes them in a fixed order, and the CREATOR builds an empty instance and lets the private read
 * method consume the same order. incrementLikesCount and decrementLikesCount have empty bodies, so
 * likesCount changes only by direct assignment.
 */
package ru.pelraro.my.remote.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoInfo implements Likeable, Parcelable {

    public String threadId;
    public int likesCount;
    public boolean isLikedByMe;
    public String url;
    public User owner;

    public String title;
    public String clickUrl;

    public String previewFiled;
    public int duration;
    public int commentsCount;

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
    public void setLikedByMe(boolean likedByMe) {
        isLikedByMe = likedByMe;
    }

    @Override
    public void incrementLikesCount() {

    }

    @Override
    public void decrementLikesCount() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(threadId);
        parcel.writeInt(likesCount);
        // The flag is written as an int, and read treats any value above zero as true.
        parcel.writeInt(isLikedByMe ? 1 : 0);
        parcel.writeString(url);
        parcel.writeParcelable(owner, i);
        parcel.writeString(title);
        parcel.writeString(clickUrl);
        parcel.writeString(previewFiled);
        parcel.writeInt(duration);
        parcel.writeInt(commentsCount);
    }

    /**
     * Creates a blank instance first, then fills it through read, because there is no Parcel
     * constructor.
     */
    public static final Creator<VideoInfo> CREATOR = new Creator<VideoInfo>() {
        @Override
        public VideoInfo createFromParcel(Parcel parcel) {
            VideoInfo videoInfo = new VideoInfo();
            videoInfo.read(parcel);
            return videoInfo;
        }

        @Override
        public VideoInfo[] newArray(int i) {
            return new VideoInfo[i];
        }
    };


    /**
     * Must mirror writeToParcel's field order. The owner is rebuilt through the concrete class
     * named by writeParcelable.
     */
    private void read(final Parcel in) {
        threadId = in.readString();
        likesCount = in.readInt();
        isLikedByMe = in.readInt() > 0;
        url = in.readString();
        owner = in.readParcelable(User.class.getClassLoader());
        title = in.readString();
        clickUrl = in.readString();
        previewFiled = in.readString();
        duration = in.readInt();
        commentsCount = in.readInt();
    }
}
