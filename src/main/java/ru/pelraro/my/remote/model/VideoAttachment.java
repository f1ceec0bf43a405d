/*
 * Mutable holder for a feed video's thread id, title, preview, click URL, duration, three counters
 * and the viewer's like flag. A Parcel carries it field by field, in the order writeToParcel
 * writes them. The counters and the like flag each have a setter, so they can be changed after
 * loading, but nothing here keeps them consistent with one another.
 */
package ru.pelraro.my.remote.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video attached to a feed post: enough to show its preview and counters and to open the player
 * by thread id. The duration is in milliseconds.
 */
public class VideoAttachment implements Parcelable {

    private String threadId;
    private String title;
    private String previewFiled;
    private String clickUrl;
    /**
     * An int of milliseconds reaches at most Integer.MAX_VALUE, about 596 hours; a 90-second clip
     * is 90000.
     */
    private int duration;
    private int viewCount;
    private int likesCount;
    private int commentsCount;
    private boolean isLikedByMe;

    public VideoAttachment() {
    }

    /**
     * Reads must keep the same order and types as writeToParcel: four strings, then four ints,
     * then one byte for the like flag.
     */
    protected VideoAttachment(Parcel in) {
        threadId = in.readString();
        title = in.readString();
        previewFiled = in.readString();
        clickUrl = in.readString();
        duration = in.readInt();
        viewCount = in.readInt();
        likesCount = in.readInt();
        commentsCount = in.readInt();
        // Any nonzero byte reads back as liked; writeToParcel only ever writes 1 or 0.
        isLikedByMe = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(threadId);
        dest.writeString(title);
        dest.writeString(previewFiled);
        dest.writeString(clickUrl);
        dest.writeInt(duration);
        dest.writeInt(viewCount);
        dest.writeInt(likesCount);
        dest.writeInt(commentsCount);
        dest.writeByte((byte) (isLikedByMe ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPreviewFiled() {
        return previewFiled;
    }

    public void setPreviewFiled(String previewFiled) {
        this.previewFiled = previewFiled;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getViewCount() {
        return viewCount;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    public boolean isLikedByMe() {
        return isLikedByMe;
    }

    /**
     * Only stores the flag and leaves likesCount as it is, so a caller that toggles a like has to
     * update likesCount separately to keep the two in step.
     */
    public void setLikedByMe(boolean isLikedByMe) {
        this.isLikedByMe = isLikedByMe;
    }

    /**
     * The Parcel framework looks this field up by name to rebuild attachments; newArray returns a
     * typed array of the given size.
     */
    public static final Creator<VideoAttachment> CREATOR = new Creator<VideoAttachment>() {
        @Override
        public VideoAttachment createFromParcel(Parcel in) {
            return new VideoAttachment(in);
        }

        @Override
        public VideoAttachment[] newArray(int size) {
            return new VideoAttachment[size];
        }
    };
}
