/*
 * Keeps an in-memory record of values the user changed locally, such as comment, like and review
 * counts, liked-by-me flags, album photo counts and subscription states, each stamped with the
 * time it was recorded. The log methods write entries keyed by thread id, uid or album id. The
 * update methods later apply an entry to a model only when it is newer than that model's creation
 * time, and return whether anything changed. All maps are static, so the record is shared
 * process-wide until clear() empties it.
 */
package ru.pelraro.my.util.data;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ru.pelraro.my.remote.model.Album;
import ru.pelraro.my.remote.model.Community;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.model.VideoClip;

public class Sync {
    
    private static Map<String, TimeValue<Integer>> sComments = new HashMap<String, TimeValue<Integer>>();
    private static Map<String, TimeValue<Integer>> sReviews = new HashMap<String, TimeValue<Integer>>();
    private static Map<String, TimeValue<Integer>> sLikes = new HashMap<String, TimeValue<Integer>>();

    private static Map<String, TimeValue<Boolean>> sLikedByMe = new HashMap<String, TimeValue<Boolean>>();

    private static Map<String, TimeValue<User.FriendshipState>> sFriendshipState = new HashMap<String, TimeValue<User.FriendshipState>>();

    private static Map<String, TimeValue<Integer>> sAlbumPhotoCount = new HashMap<String, TimeValue<Integer>>();

    private static Map<String, TimeValue<Community.SubscriptionState>> sGroupSubscriptionState = new HashMap<String, TimeValue<Community.SubscriptionState>>();

    /**
     * time comes from System.currentTimeMillis() at construction, so an entry overrides a model
     * only when the model's getCreationTime() is smaller in the same units.
     */
    private static class TimeValue<T> {
        long time;
        T value;
        TimeValue(T value) {
            this.value = value;
            this.time = System.currentTimeMillis();
        }
    }

    /**
     * After this, no update method changes anything until new values are logged.
     */
    public static void clear() {
        sComments.clear();
        sReviews.clear();
        sLikes.clear();
        sLikedByMe.clear();
        sFriendshipState.clear();
        sAlbumPhotoCount.clear();
        sGroupSubscriptionState.clear();
    }

    // ================== Update logic ==================
    public static boolean updatePhoto(PhotoInfo photo) {
        // Example: a like logged at 1000 with count 5 and a photo created at 900 gives likesCount
        // 5; a photo created at 1000 or later keeps its own value because the check is strictly
        // greater.
        String threadId = photo.threadId;
        long time = photo.getCreationTime();

        boolean updated = false;

        TimeValue<Integer> commentsCount = sComments.get(threadId);
        // The comment count lives only in photoStat, so without photoStat the logged count is
        // skipped and does not mark the photo updated, while like values still go to the top-level
        // fields.
        if (commentsCount != null && commentsCount.time > time && photo.photoStat != null) {
            photo.photoStat.commentsCount = commentsCount.value;
            updated = true;
        }

        TimeValue<Integer> likesCount = sLikes.get(threadId);
        if (likesCount != null && likesCount.time > time) {
            photo.likesCount = likesCount.value;
            if (photo.photoStat != null) {
                photo.photoStat.likesCount = likesCount.value;
            }
            updated = true;
        }

        TimeValue<Boolean> likedByMe = sLikedByMe.get(threadId);
        if (likedByMe != null && likedByMe.time > time) {
            photo.isLikedByMe = likedByMe.value;
            if (photo.photoStat != null) {
                photo.photoStat.isLikedByMe = likedByMe.value;
            }
            updated = true;
        }

        return updated;
    }

    public static boolean updatePhotos(Collection<PhotoInfo> photos) {
        boolean updated = false;
        for (PhotoInfo photo : photos) {
            // The call sits before the ||, so it runs for every photo even after an earlier one
            // reported a change; swapping the operands would short-circuit and skip the rest.
            updated = updatePhoto(photo) || updated;
        }
        return updated;
    }

    public static boolean updateFeedEvent(FeedEvent event) {
        String threadId = event.threadId;
        long time = event.getCreationTime();

        boolean updated = false;

        TimeValue<Integer> commentsCount = sComments.get(threadId);
        if (commentsCount != null && commentsCount.time > time) {
            event.commentsCount = commentsCount.value;
            updated = true;
        }

        TimeValue<Integer> likesCount = sLikes.get(threadId);
        if (likesCount != null && likesCount.time > time) {
            event.likesCount = likesCount.value;
            updated = true;
        }

        TimeValue<Boolean> likedByMe = sLikedByMe.get(threadId);
        if (likedByMe != null && likedByMe.time > time) {
            event.isLikedByMe = likedByMe.value;
            updated = true;
        }

        // Recurses into the nested subevent and the attached photos, so their counters are
        // refreshed too and their changes count toward the returned flag.
        if (event.subevent != null) {
            updated = updateFeedEvent(event.subevent) || updated;
        }

        if (event.attachedPhotos != null) {
            updated =  updatePhotos(event.attachedPhotos) || updated;
        }

        return updated;
    }

    public static boolean updateFeedEvents(Collection<FeedEvent> events) {
        boolean updated = false;
        for (FeedEvent event : events) {
            updated = updateFeedEvent(event) || updated;
        }
        return updated;
    }

    /**
     * Communities are matched by uid, and only the subscription state is refreshed.
     */
    public static boolean updateCommunity(Community community) {
        String uid = community.uid;
        long time = community.getCreationTime();

        boolean updated = false;

        TimeValue<Community.SubscriptionState> subscriptionState = sGroupSubscriptionState.get(uid);
        if (subscriptionState != null && subscriptionState.time > time) {
            community.subscriptionState = subscriptionState.value;
            updated = true;
        }

        return updated;
    }

    public static boolean updateCommunities(Collection<Community> communities) {
        boolean updated = false;
        for (Community community : communities) {
            updated = updateCommunity(community) || updated;
        }
        return updated;
    }

    public static boolean updateUser(User user) {
        String uid = user.uid;
        long time = user.getCreationTime();

        boolean updated = false;

        // Users are matched by uid against the friendship state map.
        TimeValue<User.FriendshipState> friendshipState = sFriendshipState.get(uid);
        if (friendshipState != null && friendshipState.time > time) {
            user.friendshipState = friendshipState.value;
            updated = true;
        }

        return updated;
    }

    public static boolean updateUsers(Collection<? extends User> users) {
        boolean updated = false;
        for (User user : users) {
            updated = updateUser(user) || updated;
        }
        return updated;
    }

    public static boolean updateVideo(VideoClip videoClip) {
        // Videos share the thread-keyed maps with photos and feed events, so a value logged for a
        // thread updates any of them that carries that thread id.
        String threadId = videoClip.getThreadId();
        long time = videoClip.getCreationTime();

        boolean updated = false;

        TimeValue<Integer> commentsCount = sComments.get(threadId);
        if (commentsCount != null && commentsCount.time > time) {
            videoClip.setCommentsCount(commentsCount.value);
            updated = true;
        }

        TimeValue<Integer> likesCount = sLikes.get(threadId);
        if (likesCount != null && likesCount.time > time) {
            videoClip.setLikesCount(likesCount.value);
            updated = true;
        }

        TimeValue<Boolean> likedByMe = sLikedByMe.get(threadId);
        if (likedByMe != null && likedByMe.time > time) {
            videoClip.setLikedByMe(likedByMe.value);
            updated = true;
        }

        // The count recorded by logReview is written into the view count.
        TimeValue<Integer> reviewsCount = sReviews.get(threadId);
        if (reviewsCount != null && reviewsCount.time > time) {
            videoClip.setViewCount(reviewsCount.value);
            updated = true;
        }

        return updated;
    }

    public static boolean updateVideos(Collection<VideoClip> videoClips) {
        boolean updated = false;
        for (VideoClip videoClip : videoClips) {
            updated = updateVideo(videoClip) || updated;
        }
        return updated;
    }
    
    public static boolean updateAlbum(Album album) {
        String aid = album.aid;
        long time = album.getCreationTime();

        boolean updated = false;

        // Album counts are keyed by album id rather than thread id, and they replace album.size.
        TimeValue<Integer> photoCount = sAlbumPhotoCount.get(aid);
        if (photoCount != null && photoCount.time > time) {
            album.size = photoCount.value;
            updated = true;
        }

        return updated;
    }

    public static boolean updateAlbums(Collection<Album> albums) {
        boolean updated = false;
        for (Album album : albums) {
            updated = updateAlbum(album) || updated;
        }
        return updated;
    }

    // ================== Log logic ==================

    public static void logSubscription(String uid, Community.SubscriptionState subscriptionState) {
        // Each log call replaces the previous entry for its key and restamps it with the current
        // time, so only the latest value is applied.
        sGroupSubscriptionState.put(uid, new TimeValue<Community.SubscriptionState>(subscriptionState));
    }

    public static void logComment(String threadId, int newCommentsCount) {
        sComments.put(threadId, new TimeValue<Integer>(newCommentsCount));
    }

    /**
     * A like sets both the count and the liked-by-me flag for the thread, and logUnlike does the
     * same with false, so the two stay consistent.
     */
    public static void logLike(String threadId, int newLikesCount) {
        sLikes.put(threadId, new TimeValue<Integer>(newLikesCount));
        sLikedByMe.put(threadId, new TimeValue<Boolean>(true));
    }

    public static void logUnlike(String threadId, int newLikesCount) {
        sLikes.put(threadId, new TimeValue<Integer>(newLikesCount));
        sLikedByMe.put(threadId, new TimeValue<Boolean>(false));
    }

    public static void logAlbumPhotoCount(String aid, int newPhotoCount) {
        sAlbumPhotoCount.put(aid, new TimeValue<Integer>(newPhotoCount));
    }

    public static void logReview(String threadId, int newReviewsCount) {
        sReviews.put(threadId, new TimeValue<Integer>(newReviewsCount));
    }
}
