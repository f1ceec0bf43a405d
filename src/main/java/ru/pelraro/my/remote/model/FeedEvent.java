/*
 * Feed item model for posts, comments, likes, banners and blocks, told apart by a numeric type
 * code and identified by a thread id. It is Parcelable on top of SyncedObject, writing and reading
 * every field in one fixed order, and implements Likeable by acting on a nested subevent when one
 * is set. Attachment lists may be only partly loaded; the announced counts let callers detect
 * pending attachments, which onPendingAttachesLoaded later fills from a freshly fetched event.
 */
package ru.pelraro.my.remote.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.pelraro.my.remote.model.block.Block;
import ru.pelraro.my.util.Utils;

public class FeedEvent extends SyncedObject implements Likeable, Parcelable {

    public static final int SUBTYPE_EVENT = 0;
    public static final int SUBTYPE_LIKE = 1;
    public static final int SUBTYPE_COMMENT = 2;

    /**
     * Number of non-negative subtype constants, 0 to 2; SUBTYPE_UNKNOWN lies outside that range.
     */
    public static final int COUNT_SUBTYPES = 3;
    public static final int SUBTYPE_UNKNOWN = -1;

    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_INFO_BLOCK = 1;
    public static final int TYPE_PROMO_BLOCK = 2;
    public static final int TYPE_LOCAL_BANNER = 3;
    public static final int TYPE_MY_TARGET_BANNER = 4;
    public static final int TYPE_BANNER = 5;
    public static final int TYPE_COMMENT_PHOTO = 108;
    public static final int TYPE_COMMENT_STATUS = 532;
    public static final int TYPE_POST_STATUS = 323;
    public static final int TYPE_MULTIPOST = 541;
    public static final int TYPE_COMMUNITY = 539;
    public static final int TYPE_GAME_EVENT = 549;
    public static final int TYPE_GAME_EVENT_LEGACY = 528;
    public static final int TYPE_POST_PHOTO = 101;
    public static final int TYPE_VIDEO = 102;
    public static final int TYPE_VIDEO_SHARE = 529;
    public static final int TYPE_AUDIO = 107;
    public static final int TYPE_POST_LINK = 526;
    public static final int TYPE_COMMENT_LINK = 530;
    public static final int TYPE_LIKE = 527;
    public static final int TYPE_COMMUNITY_PHOTO = 547;
    public static final int TYPE_COMMUNITY_VIDEO = 544;

    public int type;

    public String virginType;

    public int subtype = SUBTYPE_EVENT;

    public long time;

    public String id;

    public String threadId;
    public String huid;
    public String title;
    public String description;

    public String userText;

    /**
     * Lists are final, so they are cleared and refilled in place rather than replaced.
     */
    public final List<PhotoInfo> attachedPhotos = new ArrayList<>();

    public final List<MusicTrack> attachedMusic = new ArrayList<>();

    public final List<VideoAttachment> attachedVideos = new ArrayList<>();

    /**
     * Counts announced by the server; when one exceeds its list's size the hasPending methods
     * report attachments still to load, e.g. attachedPhotosCount 5 with 2 loaded photos is
     * pending.
     */
    public int attachedPhotosCount;
    public int attachedVideosCount;
    public int attachedMusicCount;

    public Link attachedLink;

    public int likesCount;

    public int commentsCount;


    public String orig_id;

    public String externalUrl;

    public List<User> likes;

    public boolean isCommentable;

    /**
     * Defaults to true, unlike the other permission flags, which start false.
     */
    public boolean canReadComments = true;

    public boolean isLikeable;

    public boolean isLikedByMe;

    public List<ActionLink> actionLinks;

    public Map<String, String> abuseParams;

    public int savedGalleryPosition;
    public int measuredTextSize;

    public String measuredUserText;

    public Game generator;
    public Block block;
    public String clickUrl;
    /**
     * canDelete reads authors.get(0), so deletion checks need at least one author; the parcel
     * constructor replaces this LinkedList with an ArrayList.
     */
    public List<User> authors = new LinkedList<>();
    public TYPE_NAME typeName;
    public final List<Person> attachedUsers = new ArrayList<>();

    public enum TYPE_NAME {
        UNKNOWN,
        MULTIPOST_APP
    }

    public FeedEvent() {
    }

    protected FeedEvent(Parcel in) {
        // Every read below must mirror writeToParcel in type and order, otherwise all later fields
        // shift and decode wrongly.
        super(in);
        id = in.readString();
        authors = new ArrayList<>();
        in.readList(authors, User.class.getClassLoader());
        type = in.readInt();
        virginType = in.readString();
        subtype = in.readInt();
        time = in.readLong();
        threadId = in.readString();
        huid = in.readString();
        title = in.readString();
        description = in.readString();
        userText = in.readString();
        in.readTypedList(attachedPhotos, PhotoInfo.CREATOR);
        in.readTypedList(attachedMusic, MusicTrack.CREATOR);
        in.readTypedList(attachedVideos, VideoAttachment.CREATOR);
        attachedPhotosCount = in.readInt();
        attachedVideosCount = in.readInt();
        attachedMusicCount = in.readInt();
        attachedLink = in.readParcelable(Link.class.getClassLoader());
        subevent = in.readParcelable(FeedEvent.class.getClassLoader());
        likesCount = in.readInt();
        commentsCount = in.readInt();
        orig_id = in.readString();
        likes = new ArrayList<>();
        in.readList(likes, User.class.getClassLoader());
        // An empty likes list is turned into null, so a null and an empty list both read back as
        // null.
        if (likes.isEmpty()) {
            likes = null;
        }
        isCommentable = in.readByte() != 0;
        canReadComments = in.readByte() != 0;
        isLikeable = in.readByte() != 0;
        isLikedByMe = in.readByte() != 0;
        abuseParams = new HashMap<>();
        in.readMap(abuseParams, Map.class.getClassLoader());
        // Same normalisation as likes: an empty abuse map becomes null, which canAbuse treats as
        // not abusable.
        if (abuseParams.isEmpty()) {
            abuseParams = null;
        }
        savedGalleryPosition = in.readInt();
        measuredTextSize = in.readInt();
        measuredUserText = in.readString();
        block = in.readParcelable(Block.class.getClassLoader());
        clickUrl = in.readString();
        // Pairs with Utils.writeToParcelSafely in writeToParcel for the generator.
        generator = (Game) Utils.readParcelableSafely(in, Game.class.getClassLoader());

        // Pairs with the writer's 0 marker for a null list or its Utils.writeToParcelSafely array;
        // the field is rebuilt as a mutable ArrayList only when an array comes back.
        ActionLink[] actionLinks = Utils.readParcelableArraySafely(in, ActionLink.CREATOR);
        if (actionLinks != null) {
            this.actionLinks = new ArrayList<>(Arrays.asList(actionLinks));
        }

        externalUrl = in.readString();
        // The writer maps a null typeName to ordinal 0, so a null typeName reads back as UNKNOWN.
        typeName = TYPE_NAME.values()[in.readInt()];
        in.readTypedList(attachedUsers, Person.CREATOR);
    }

    /**
     * Deletable only for the listed post, comment, community, multipost, game, link, like and
     * video-share types; banners, blocks, audio and community media are not.
     */
    public boolean isDeletablePostType() {
        return type == TYPE_POST_PHOTO
                || type == TYPE_VIDEO
                || type == TYPE_COMMENT_PHOTO
                || type == TYPE_POST_STATUS
                || type == TYPE_COMMENT_STATUS
                || type == TYPE_COMMUNITY
                || type == TYPE_MULTIPOST
                || type == TYPE_GAME_EVENT
                || type == TYPE_POST_LINK
                || type == TYPE_LIKE
                || type == TYPE_VIDEO_SHARE
                || type == TYPE_COMMENT_LINK;
    }

    /**
     * Needs a non-empty thread id, the sender being the first author and a deletable type; an
     * empty authors list throws IndexOutOfBoundsException and a null senderId throws
     * NullPointerException.
     */
    public boolean canDelete(String senderId) {
        final User user = authors.get(0);
        return !TextUtils.isEmpty(threadId) && senderId.equals(user.uid) && isDeletablePostType();
    }

    /**
     * True only when abuse parameters exist and are non-empty.
     */
    public boolean canAbuse() {
        return !(abuseParams == null || abuseParams.isEmpty());
    }

    /**
     * The Likeable methods below all act on subevent when it is set, so liking a wrapper event
     * changes the wrapped event's counters and flag.
     */
    @Override
    public String getThreadId() {
        return subevent == null ? threadId : subevent.threadId;
    }

    @Override
    public int getLikesCount() {
        return subevent != null ? subevent.likesCount : likesCount;
    }

    @Override
    public boolean isLikedByMe() {
        return subevent != null ? subevent.isLikedByMe : isLikedByMe;
    }

    @Override
    public void setLikedByMe(final boolean value) {
        if (subevent != null) {
            subevent.isLikedByMe = value;
        } else {
            isLikedByMe = value;
        }
    }

    @Override
    public void incrementLikesCount() {
        if (subevent != null) {
            subevent.likesCount++;
        } else {
            likesCount++;
        }
    }

    /**
     * Clamps at zero: a count of 0 goes to -1 and is reset to 0, so extra unlikes never produce a
     * negative count.
     */
    @Override
    public void decrementLikesCount() {
        if (subevent != null) {
            subevent.likesCount--;
            if (subevent.likesCount < 0) {
                subevent.likesCount = 0;
            }
        } else {
            likesCount--;
            if (likesCount < 0) {
                likesCount = 0;
            }
        }
    }

    /**
     * Hashing and equals use only the threadId field, not getThreadId, so events with the same own
     * thread id are equal and two null thread ids are equal too.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((threadId == null) ? 0 : threadId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FeedEvent other = (FeedEvent) obj;
        if (threadId == null) {
            if (other.threadId != null)
                return false;
        } else if (!threadId.equals(other.threadId))
            return false;
        return true;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass part is written first, matching the constructor's super(in) call.
        super.writeToParcel(dest, flags);
        dest.writeString(id);
        dest.writeList(authors);
        dest.writeInt(type);
        dest.writeString(virginType);
        dest.writeInt(subtype);
        dest.writeLong(time);
        dest.writeString(threadId);
        dest.writeString(huid);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(userText);
        dest.writeTypedList(attachedPhotos);
        dest.writeTypedList(attachedMusic);
        dest.writeTypedList(attachedVideos);
        dest.writeInt(attachedPhotosCount);
        dest.writeInt(attachedVideosCount);
        dest.writeInt(attachedMusicCount);
        dest.writeParcelable(attachedLink, flags);
        dest.writeParcelable(subevent, flags);
        dest.writeInt(likesCount);
        dest.writeInt(commentsCount);
        dest.writeString(orig_id);
        dest.writeList(likes);
        dest.writeByte((byte) (isCommentable ? 1 : 0));
        dest.writeByte((byte) (canReadComments ? 1 : 0));
        dest.writeByte((byte) (isLikeable ? 1 : 0));
        dest.writeByte((byte) (isLikedByMe ? 1 : 0));
        dest.writeMap(abuseParams);
        dest.writeInt(savedGalleryPosition);
        dest.writeInt(measuredTextSize);
        dest.writeString(measuredUserText);
        dest.writeParcelable(block, flags);
        dest.writeString(clickUrl);
        Utils.writeToParcelSafely(dest, generator, flags);
        // A null list is marked with a single 0 int, which the constructor's safe array read pairs
        // with.
        if (actionLinks == null) {
            dest.writeInt(0);
        } else {
            ActionLink[] actionLinksArray = new ActionLink[actionLinks.size()];
            actionLinksArray = actionLinks.toArray(actionLinksArray);
            Utils.writeToParcelSafely(dest, actionLinksArray, flags);
        }
        dest.writeString(externalUrl);

        // Null is written as 0, the UNKNOWN ordinal, so the reader always gets a valid index.
        final int typeNameOrdinal;
        if (typeName != null) {
            typeNameOrdinal = typeName.ordinal();
        } else {
            typeNameOrdinal = 0;
        }
        dest.writeInt(typeNameOrdinal);

        dest.writeTypedList(attachedUsers);
    }

    /**
     * True when music or any visual attachment, meaning videos or photos, is still pending.
     */
    public boolean hasPendingAttachments() {
        return hasPendingAttachedMusic() || hasPendingAttachedImages();
    }

    public boolean hasPendingAttachedImages() {
        return hasPendingAttachedVideos() || hasPendingAttachedPhotos();
    }

    public boolean hasPendingAttachedMusic() {
        return attachedMusicCount > attachedMusic.size();
    }

    public boolean hasPendingAttachedPhotos() {
        return attachedPhotosCount > attachedPhotos.size();
    }

    public boolean hasPendingAttachedVideos() {
        return attachedVideosCount > attachedVideos.size();
    }

    public static final Parcelable.Creator<FeedEvent> CREATOR
            = new Parcelable.Creator<FeedEvent>() {
        public FeedEvent createFromParcel(Parcel in) {
            return new FeedEvent(in);
        }

        public FeedEvent[] newArray(int size) {
            return new FeedEvent[size];
        }
    };

    /**
     * Optional nested event that receives like operations; it is parcelled recursively between
     * attachedLink and likesCount.
     */
    public FeedEvent subevent;

    /**
     * Each list is replaced only when the fresh event has entries of that kind, so empty fresh
     * lists keep what is already loaded; the announced counts are left unchanged.
     */
    public void onPendingAttachesLoaded(final FeedEvent freshFeedEvent) {
        if (!freshFeedEvent.attachedMusic.isEmpty()) {
            attachedMusic.clear();
            attachedMusic.addAll(freshFeedEvent.attachedMusic);
        }
        if (!freshFeedEvent.attachedVideos.isEmpty()) {
            attachedVideos.clear();
            attachedVideos.addAll(freshFeedEvent.attachedVideos);
        }
        if (!freshFeedEvent.attachedPhotos.isEmpty()) {
            attachedPhotos.clear();
            attachedPhotos.addAll(freshFeedEvent.attachedPhotos);
        }
    }
}
