/*
 * Holds one remote photo's metadata, built either from a server JSON object or from a Parcel, and
 * acts as a Likeable whose like state can live in two places. When photoStat is attached, the
 * getters read from it, while the setter and counters update both it and this object's own fields.
 * Parcel reading and writing follow one fixed field order after the superclass's data. Equality
 * rests on url alone, and getFeedSinglePhotoHeight derives a display height from width and height.
 */
package ru.pelraro.my.remote.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.my.adapter.feed.FeedImageSizeCalculator;
import ru.pelraro.my.util.JSONUtils;

public class PhotoInfo extends SyncedObject implements Likeable, Parcelable {

    /**
     * When non-null, getThreadId, getLikesCount and isLikedByMe return its values instead of this
     * object's threadId, likesCount and isLikedByMe.
     */
    public PhotoStat photoStat;

    public String pid;
    public String aid;
    public String ownerId;
    public int width;
    public int height;

    public String title;
    public String threadId;
    public String eventId;
    public String clickUrl;
    public long created;

    public String url;
    public String urlFiled;
    public String urlSmall;
    public String urlBig;
    public String urlHiRes;
    public String urlHiResFiled;

    public Album album;

    public User owner;

    public boolean isLikedByMe;
    public int likesCount;

    public boolean isLocal;
    public boolean isSelected;

    public String description;

    /**
     * Hashes url only, matching equals; a null url hashes to 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((url == null) ? 0 : url.hashCode());
        return result;
    }

    /**
     * Two distinct instances are equal only when both urls are non-null and identical; an instance
     * with a null url equals only itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PhotoInfo)) {
            return false;
        }
        String url = this.url;
        return (url != null) && url.equals(((PhotoInfo) obj).url);
    }

    @Override
    public String getThreadId() {
        if (photoStat != null) {
            return photoStat.threadId;
        }
        return threadId;
    }

    @Override
    public int getLikesCount() {
        if (photoStat != null) {
            return photoStat.likesCount;
        }
        return likesCount;
    }

    @Override
    public boolean isLikedByMe() {
        if (photoStat != null) {
            return photoStat.isLikedByMe;
        }
        return isLikedByMe;
    }

    /**
     * Updates both copies so the getters give the same answer with or without photoStat.
     */
    @Override
    public void setLikedByMe(boolean isLikedByMe) {
        if (photoStat != null) {
            photoStat.isLikedByMe = isLikedByMe;
        }
        this.isLikedByMe = isLikedByMe;
    }

    @Override
    public void incrementLikesCount() {
        if (photoStat != null) {
            photoStat.likesCount++;
        }
        likesCount++;
    }

    /**
     * Each counter is clamped at zero on its own: 0 goes to -1 and is reset to 0, while 3 becomes
     * 2.
     */
    @Override
    public void decrementLikesCount() {
        if (photoStat != null) {
            if (--photoStat.likesCount < 0) {
                photoStat.likesCount = 0;
            }
        }
        if (--likesCount < 0) {
            likesCount = 0;
        }
    }

    public PhotoInfo() {
    }

    /**
     * Missing numeric keys give 0 through optInt; photoStat, title, eventId, owner, isLocal and
     * isSelected keep their defaults.
     */
    public PhotoInfo(JSONObject json) throws JSONException {
        width = json.optInt("width");
        height = json.optInt("height");

        url = JSONUtils.getStringOrNull(json, "src");
        ownerId = JSONUtils.getStringOrNull(json, "owner_id");
        // The key owner is read only when owner_id yields null; album_id over aid and id over pid
        // below work the same way.
        if (ownerId == null) {
            ownerId = JSONUtils.getStringOrNull(json, "owner");
        }
        // Multiplied as a long, so 12 becomes 12000.
        created = JSONUtils.getLong(json, "created") * 1000L;

        urlFiled = JSONUtils.getStringOrNull(json, "src_filed");
        urlSmall = JSONUtils.getStringOrNull(json, "src_small");
        urlBig = JSONUtils.getStringOrNull(json, "src_big");
        urlHiRes = JSONUtils.getStringOrNull(json, "src_hires");
        urlHiResFiled = JSONUtils.getStringOrNull(json, "src_hires_filed");
        if (urlHiResFiled == null) {
            urlHiResFiled = JSONUtils.getStringOrNull(json, "src_big_filed");
        }

        aid = JSONUtils.getStringOrNull(json, "album_id");
        if (aid == null) {
            aid = JSONUtils.getStringOrNull(json, "aid");
        }
        pid = JSONUtils.getStringOrNull(json, "id");
        if (pid == null) {
            pid = JSONUtils.getStringOrNull(json, "pid");
        }

        threadId = JSONUtils.getStringOrNull(json, "thread_id");

        // Only the value 1 counts as liked; a missing key or any other number gives false.
        isLikedByMe = json.optInt("is_liked_by_me") == 1;
        likesCount = json.optInt("likes_count");

        description = JSONUtils.getStringOrNull(json, "desc");

        clickUrl = JSONUtils.getStringOrNull(json, "click_url");

        // A nested target_album overrides whichever album id was read above with the album's own
        // aid.
        JSONObject targetAlbum = json.optJSONObject("target_album");
        if (targetAlbum != null) {
            album = new Album(targetAlbum);
            aid = album.aid;
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes, after the superclass's data; a field added
     * in one place must be added at the same position in the other.
     */
    protected PhotoInfo(Parcel in) {
        super(in);
        url = in.readString();
        urlBig = in.readString();
        urlSmall = in.readString();
        urlFiled = in.readString();
        urlHiRes = in.readString();
        urlHiResFiled = in.readString();
        width = in.readInt();
        height = in.readInt();
        threadId = in.readString();
        eventId = in.readString();
        ownerId = in.readString();
        owner = in.readParcelable(User.class.getClassLoader());
        aid = in.readString();
        pid = in.readString();
        title = in.readString();
        created = in.readLong();
        isLikedByMe = in.readByte() != 0;
        likesCount = in.readInt();
        photoStat = in.readParcelable(PhotoStat.class.getClassLoader());
        isLocal = in.readByte() != 0;
        isSelected = in.readByte() != 0;
        description = in.readString();
        clickUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(url);
        dest.writeString(urlBig);
        dest.writeString(urlSmall);
        dest.writeString(urlFiled);
        dest.writeString(urlHiRes);
        dest.writeString(urlHiResFiled);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(threadId);
        dest.writeString(eventId);
        dest.writeString(ownerId);
        dest.writeParcelable(owner, flags);
        dest.writeString(aid);
        dest.writeString(pid);
        dest.writeString(title);
        dest.writeLong(created);
        dest.writeByte((byte) (isLikedByMe ? 1 : 0));
        dest.writeInt(likesCount);
        dest.writeParcelable(photoStat, flags);
        dest.writeByte((byte) (isLocal ? 1 : 0));
        dest.writeByte((byte) (isSelected ? 1 : 0));
        dest.writeString(description);
        dest.writeString(clickUrl);
    }

    /**
     * Scales height by singleImageWidthForCalculation / width and caps it at singleImageMaxHeight;
     * e.g. 1000x500 with a calculation width of 600 gives 500 * 0.6 = 300. If either dimension is
     * 0 the max height is returned, which also keeps a zero width out of the divisor.
     */
    public int getFeedSinglePhotoHeight(FeedImageSizeCalculator feedImageSizeCalculator) {
        int height;
        if (width == 0 || this.height == 0) {
            height = feedImageSizeCalculator.singleImageMaxHeight;
        } else {
            // The ratio is computed in double and the product truncated, so 333 * (600 / 1000.0) =
            // 199.8 becomes 199.
            height = (int) (this.height * (feedImageSizeCalculator.singleImageWidthForCalculation / (double) width));
            if (height > feedImageSizeCalculator.singleImageMaxHeight) {
                height = feedImageSizeCalculator.singleImageMaxHeight;
            }
        }
        return height;
    }

    public static final Creator<PhotoInfo> CREATOR = new Creator<PhotoInfo>() {
        @Override
        public PhotoInfo createFromParcel(Parcel in) {
            return new PhotoInfo(in);
        }

        @Override
        public PhotoInfo[] newArray(int size) {
            return new PhotoInfo[size];
        }
    };
}
