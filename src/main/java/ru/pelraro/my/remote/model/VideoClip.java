/*
 * Parcelable model of a video clip: title, counters, album, owner, metadata and URL maps, with
 * Likeable like tracking. When parceled, the SyncedObject portion goes first, then each field in a
 * fixed order that the Parcel constructor repeats. The album is written inline through its own
 * writeToParcel and read back with the VideoAlbum(Parcel) constructor, so it carries no type
 * marker and must be present when writing. The owner and metadata go through writeParcelable, so
 * they may be null. The nested Metadata type parcels its version and identifiers in the same
 * fixed-order way.
 */
package ru.pelraro.my.remote.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class VideoClip extends SyncedObject implements Likeable, Parcelable {

    private int duration;
    private String title;
    private String ownerDir;
    private VideoAlbum album;
    private String id;
    private Metadata metadata;
    private String previewFiled;
    private int viewCount;
    private String threadId;
    private User owner;
    private String description;
    private long date;
    private int likesCount;
    private int commentsCount;
    private boolean isLikedByMe;
    private boolean isCommentable;
    private boolean canReadComments;
    private boolean isLikeable;
    /**
     * Null until set. The Parcel constructor always gives it a fresh HashMap.
     */
    private Map<String, String> abuseParams;
    private String clickUrl;
    /**
     * A TreeMap keeps keys in sorted order. setUrls may swap in any Map type, but a clip rebuilt
     * from a Parcel gets a TreeMap again.
     */
    private Map<String, String> urls = new TreeMap<String, String>();
    private String metadataUrl;

    public VideoClip() {
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getOwnerDir() {
        return ownerDir;
    }

    public void setOwnerDir(String ownerDir) {
        this.ownerDir = ownerDir;
    }

    public VideoAlbum getAlbum() {
        return album;
    }

    public void setAlbum(VideoAlbum album) {
        this.album = album;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    public String getPreviewFiled() {
        return previewFiled;
    }

    public void setPreviewFiled(String previewFiled) {
        this.previewFiled = previewFiled;
    }

    public int getViewCount() {
        return viewCount;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    @Override
    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    @Override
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

    @Override
    public boolean isLikedByMe() {
        return isLikedByMe;
    }

    @Override
    public void setLikedByMe(boolean isLikedByMe) {
        this.isLikedByMe = isLikedByMe;
    }

    public boolean isCommentable() {
        return isCommentable;
    }

    public void setCommentable(boolean isCommentable) {
        this.isCommentable = isCommentable;
    }

    public boolean isCanReadComments() {
        return canReadComments;
    }

    public void setCanReadComments(boolean canReadComments) {
        this.canReadComments = canReadComments;
    }

    public boolean isLikeable() {
        return isLikeable;
    }

    public void setLikeable(boolean isLikeable) {
        this.isLikeable = isLikeable;
    }

    public Map<String, String> getAbuseParams() {
        return abuseParams;
    }

    public void setAbuseParams(Map<String, String> abuseParams) {
        this.abuseParams = abuseParams;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    /**
     * Returns the live map, not a copy, so changes by callers alter this clip's URLs.
     */
    public Map<String, String> getUrls() {
        return urls;
    }

    public void setUrls(Map<String, String> urls) {
        this.urls = urls;
    }

    public String getMetadataUrl() {
        return metadataUrl;
    }

    public void setMetadataUrl(String metadataUrl) {
        this.metadataUrl = metadataUrl;
    }

    @Override
    public void incrementLikesCount() {
        likesCount++;
    }

    /**
     * Clamps at zero, e.g. 0 becomes -1 and is reset to 0. incrementLikesCount has no upper bound.
     */
    @Override
    public void decrementLikesCount() {
        likesCount--;
        if (likesCount < 0) {
            likesCount = 0;
        }
    }

    /**
     * Field initializers run after super(in) and before this body, so urls is already an empty
     * TreeMap when readMap fills it. Reads must follow writeToParcel's order exactly.
     */
    public VideoClip(Parcel in) {
        super(in);
        duration = in.readInt();
        title = in.readString();
        description = in.readString();
        ownerDir = in.readString();
        // The album has no Parcelable header, so it is rebuilt directly from the stream at this
        // position.
        album = new VideoAlbum(in);
        id = in.readString();
        previewFiled = in.readString();
        viewCount = in.readInt();
        threadId = in.readString();
        // The loader comes from User, but writeParcelable recorded the concrete subclass name, so
        // that class's CREATOR builds the owner.
        owner = in.readParcelable(User.class.getClassLoader());
        metadata = in.readParcelable(Metadata.class.getClassLoader());
        date = in.readLong();
        likesCount = in.readInt();
        commentsCount = in.readInt();
        // Booleans were written as bytes 1 or 0, so only 1 reads as true.
        isLikedByMe = in.readByte() == 1;
        isCommentable = in.readByte() == 1;
        canReadComments = in.readByte() == 1;
        isLikeable = in.readByte() == 1;
        // A new map is created for each read, and readMap adds the parcel's entries into it.
        abuseParams = new HashMap<String, String>();
        in.readMap(abuseParams, HashMap.class.getClassLoader());
        in.readMap(urls, TreeMap.class.getClassLoader());
        clickUrl = in.readString();
        metadataUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(duration);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(ownerDir);
        // Called directly on album, so a clip without an album cannot be parceled; the write ends
        // in NullPointerException.
        album.writeToParcel(dest, flags);
        dest.writeString(id);
        dest.writeString(previewFiled);
        dest.writeInt(viewCount);
        dest.writeString(threadId);
        dest.writeParcelable(owner, flags);
        dest.writeParcelable(metadata, flags);
        dest.writeLong(date);
        dest.writeInt(likesCount);
        dest.writeInt(commentsCount);
        dest.writeByte((byte) (isLikedByMe ? 1 : 0));
        dest.writeByte((byte) (isCommentable ? 1 : 0));
        dest.writeByte((byte) (canReadComments ? 1 : 0));
        dest.writeByte((byte) (isLikeable ? 1 : 0));
        // The maps are written before clickUrl and metadataUrl, which is the order the Parcel
        // constructor reads them.
        dest.writeMap(abuseParams);
        dest.writeMap(urls);
        dest.writeString(clickUrl);
        dest.writeString(metadataUrl);
    }

    /**
     * Lets Android rebuild clips from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<VideoClip> CREATOR = new Parcelable.Creator<VideoClip>() {
        public VideoClip createFromParcel(Parcel in) {
            return new VideoClip(in);
        }

        public VideoClip[] newArray(int size) {
            return new VideoClip[size];
        }
    };

    /**
     * Video identifiers parceled as a plain value: version first, then the key, accid and external
     * id.
     */
    public static class Metadata implements Parcelable {

        private int version;
        private String videoKey;
        private String accid;
        private String externalId;

        public Metadata() {
        }

        public int getVersion() {
            return version;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        public String getVideoKey() {
            return videoKey;
        }

        public void setVideoKey(String videoKey) {
            this.videoKey = videoKey;
        }

        public String getAccid() {
            return accid;
        }

        public void setAccid(String accid) {
            this.accid = accid;
        }

        public String getExternalId() {
            return externalId;
        }

        public void setExternalId(String externalId) {
            this.externalId = externalId;
        }

        /**
         * Reads in the exact order writeToParcel writes.
         */
        public Metadata(Parcel in) {
            version = in.readInt();
            videoKey = in.readString();
            accid = in.readString();
            externalId = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(version);
            dest.writeString(videoKey);
            dest.writeString(accid);
            dest.writeString(externalId);
        }

        public static final Parcelable.Creator<Metadata> CREATOR = new Parcelable.Creator<Metadata>() {
            public Metadata createFromParcel(Parcel in) {
                return new Metadata(in);
            }

            public Metadata[] newArray(int size) {
                return new Metadata[size];
            }
        };
    }
}
