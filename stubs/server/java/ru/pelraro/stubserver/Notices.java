// Stand-in for the app's servers (test replacement server): the notices each user gets
// (notify.get): friend requests and answers, likes and comments on what the user owns, game notices.
package ru.pelraro.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reached through {@code store.notices}. Other areas report what happened to a user's things here
 * (a like, a comment, a friend request); likes and comments on one thing gather in one notice,
 * with everyone who took part. A notice is fresh until the owner has fetched it once; the owner's
 * newNotices counter counts the fresh ones. Calls hold the store's lock, as the routes do.
 */
public class Notices {
    /** Notice types with a friend request or answer; the app tells them apart by is_friend. */
    public static final String FRIENDSHIP = "friendship";

    /** The thing a like or comment is about, with what the notice shows of it. */
    public static final class Target {
        /** Server name of the kind: micropost, user_multipost, share, photo or video. */
        final String kind;
        final String threadId;
        final String ownerUid;
        /** The picture the row shows: photo, share image, first multipost preview, video preview. */
        final String[] images;
        final String pid;
        final String aid;
        final String title;

        private Target(String kind, String threadId, String ownerUid, String pid, String aid, String title,
                String... images) {
            this.kind = kind;
            this.threadId = threadId;
            this.ownerUid = ownerUid;
            this.pid = pid;
            this.aid = aid;
            this.title = title;
            this.images = images;
        }

        public static Target post(Post post) {
            return new Target("micropost", post.threadId, post.authorUid, null, null, post.text);
        }

        public static Target multipost(String threadId, String ownerUid, String... previews) {
            return new Target("user_multipost", threadId, ownerUid, null, null, null, previews);
        }

        public static Target share(String threadId, String ownerUid, String imageUrl) {
            return new Target("share", threadId, ownerUid, null, null, null, imageUrl);
        }

        public static Target photo(String pid, String aid, String ownerUid, String threadId, String imageUrl) {
            return new Target("photo", threadId, ownerUid, pid, aid, null, imageUrl);
        }

        public static Target photo(Photos.Photo photo) {
            return photo(photo.pid, photo.album.aid, photo.ownerUid, photo.threadId(),
                    Photos.PHOTO_URL + "?pid=" + photo.pid + "&size=small");
        }

        public static Target video(String threadId, String ownerUid, String title, String previewUrl) {
            return new Target("video", threadId, ownerUid, null, null, title, previewUrl);
        }
    }

    /** A game as notices and game links show it. */
    public static final class App {
        public final int id;
        public final String name;
        public final String iconUrl;
        public final String url;
        public final boolean fullscreen;
        public final boolean lockRotation;

        public App(int id, String name, String iconUrl, String url, boolean fullscreen, boolean lockRotation) {
            this.id = id;
            this.name = name;
            this.iconUrl = iconUrl;
            this.url = url;
            this.fullscreen = fullscreen;
            this.lockRotation = lockRotation;
        }
    }

    /** A comment as the notice quotes it; replyToUid is set for an answer to someone's comment. */
    static final class Comment {
        final String id;
        final String authorUid;
        final String text;
        final String replyToUid;
        final long time;

        Comment(String id, String authorUid, String text, String replyToUid, long time) {
            this.id = id;
            this.authorUid = authorUid;
            this.text = text;
            this.replyToUid = replyToUid;
            this.time = time;
        }
    }

    public static final class Notice {
        public final String id;
        public final String ownerUid;
        /** The notify.get type, e.g. friendship, like_photo, comment_micropost, app_invite_mobile. */
        public final String type;
        /** Who the notice is from: the requester, the last liker or commenter, the inviting player. */
        public String fromUid;
        final Target target;
        /** Everyone who liked, in order. */
        final Set<String> likers = new LinkedHashSet<>();
        final List<Comment> comments = new ArrayList<>();
        final App app;
        final String text;
        /** Seconds since the epoch. */
        public long time;
        public boolean fresh = true;

        Notice(String id, String ownerUid, String type, String fromUid, Target target, App app, String text) {
            this.id = id;
            this.ownerUid = ownerUid;
            this.type = type;
            this.fromUid = fromUid;
            this.target = target;
            this.app = app;
            this.text = text;
            this.time = now();
        }
    }

    private final Store mStore;
    private final Map<String, List<Notice>> mByOwner = new LinkedHashMap<>();
    private final Map<Integer, App> mApps = new LinkedHashMap<>();
    private long mNextId = 1;
    private long mNextCommentId = 1;

    Notices(Store store) {
        mStore = store;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private List<Notice> list(String uid) {
        return mByOwner.computeIfAbsent(uid, k -> new ArrayList<>());
    }

    private Notice add(String ownerUid, String type, String fromUid, Target target, App app, String text) {
        Notice notice = new Notice(String.valueOf(mNextId++), ownerUid, type, fromUid, target, app, text);
        list(ownerUid).add(notice);
        counted(ownerUid, 1);
        return notice;
    }

    /** The notice about this thing of this type, or null. */
    private Notice about(String ownerUid, String type, String threadId) {
        for (Notice notice : list(ownerUid)) {
            if (notice.type.equals(type) && notice.target != null && notice.target.threadId.equals(threadId)) {
                return notice;
            }
        }
        return null;
    }

    private void counted(String ownerUid, int change) {
        User owner = mStore.user(ownerUid);
        if (owner != null) {
            owner.newNotices = Math.max(0, owner.newNotices + change);
        }
    }

    /** Brings an older notice back to the top as new. */
    private void renew(Notice notice, String fromUid) {
        notice.fromUid = fromUid;
        notice.time = now();
        if (!notice.fresh) {
            notice.fresh = true;
            counted(notice.ownerUid, 1);
        }
    }

    /** The user has seen all notices: none is fresh any more. */
    public void seen(String uid) {
        synchronized (mStore) {
            for (Notice notice : list(uid)) {
                notice.fresh = false;
            }
            User owner = mStore.user(uid);
            if (owner != null) {
                owner.newNotices = 0;
            }
        }
    }

    /**
     * A friend request from fromUid to toUid, or, once they are friends, the news that fromUid
     * answered yes; one notice per pair.
     */
    public Notice friendship(String toUid, String fromUid) {
        synchronized (mStore) {
            for (Notice notice : list(toUid)) {
                if (notice.type.equals(FRIENDSHIP) && notice.fromUid.equals(fromUid)) {
                    renew(notice, fromUid);
                    return notice;
                }
            }
            return add(toUid, FRIENDSHIP, fromUid, null, null, null);
        }
    }

    /** A like of the target's owner's thing; none for liking one's own. */
    public Notice like(Target target, String likerUid) {
        synchronized (mStore) {
            if (target.ownerUid.equals(likerUid)) {
                return null;
            }
            String type = "like_" + target.kind;
            Notice notice = about(target.ownerUid, type, target.threadId);
            if (notice == null) {
                notice = add(target.ownerUid, type, likerUid, target, null, null);
            } else {
                renew(notice, likerUid);
            }
            notice.likers.add(likerUid);
            return notice;
        }
    }

    /** Takes a like back; the notice goes when nobody likes the thing any more. */
    public void unlike(Target target, String likerUid) {
        synchronized (mStore) {
            Notice notice = about(target.ownerUid, "like_" + target.kind, target.threadId);
            if (notice != null) {
                notice.likers.remove(likerUid);
                if (notice.likers.isEmpty()) {
                    remove(notice);
                } else if (notice.fromUid.equals(likerUid)) {
                    notice.fromUid = new ArrayList<>(notice.likers).get(notice.likers.size() - 1);
                }
            }
        }
    }

    /**
     * A comment on the target's owner's thing; replyToUid (may be null) is the user whose comment
     * it answers. None for commenting one's own thing.
     */
    public Notice comment(Target target, String commenterUid, String text, String replyToUid) {
        synchronized (mStore) {
            if (target.ownerUid.equals(commenterUid)) {
                return null;
            }
            String type = "comment_" + target.kind;
            Notice notice = about(target.ownerUid, type, target.threadId);
            if (notice == null) {
                notice = add(target.ownerUid, type, commenterUid, target, null, null);
            } else {
                renew(notice, commenterUid);
            }
            notice.comments.add(new Comment("c" + mNextCommentId++, commenterUid, text, replyToUid, now()));
            return notice;
        }
    }

    /**
     * A game notice: app_ios_android_notify (from the game itself, fromUid null, with text),
     * app_invite_mobile[_web] (an invitation from fromUid) or app_request_mobile[_web] (a request
     * from fromUid with text). The game becomes known to the game links.
     */
    public Notice game(String toUid, String type, String fromUid, App app, String text) {
        synchronized (mStore) {
            addApp(app);
            return add(toUid, type, fromUid, null, app, text);
        }
    }

    public void addApp(App app) {
        synchronized (mStore) {
            mApps.put(app.id, app);
        }
    }

    public App app(int id) {
        synchronized (mStore) {
            return mApps.get(id);
        }
    }

    /** A user's notices, newest first. */
    public List<Notice> of(String uid) {
        synchronized (mStore) {
            List<Notice> notices = new ArrayList<>(list(uid));
            notices.sort((a, b) -> Long.compare(b.time, a.time) != 0 ? Long.compare(b.time, a.time)
                    : Long.compare(Long.parseLong(b.id), Long.parseLong(a.id)));
            return notices;
        }
    }

    public Notice find(String uid, String id) {
        synchronized (mStore) {
            for (Notice notice : list(uid)) {
                if (notice.id.equals(id)) {
                    return notice;
                }
            }
            return null;
        }
    }

    /**
     * Counters of the fresh notices: friend requests from people not yet friends
     * (friendship_proposals), requests answered yes (friendship), and the people who commented
     * (comments).
     */
    public Map<String, Object> counters(String uid) {
        synchronized (mStore) {
            User owner = mStore.user(uid);
            int requests = 0;
            int accepted = 0;
            Set<String> commenters = new LinkedHashSet<>();
            for (Notice notice : list(uid)) {
                if (!notice.fresh) {
                    continue;
                }
                if (notice.type.equals(FRIENDSHIP)) {
                    if (owner != null && owner.friends.contains(notice.fromUid)) {
                        accepted++;
                    } else {
                        requests++;
                    }
                } else if (notice.type.startsWith("comment_")) {
                    for (Comment comment : notice.comments) {
                        commenters.add(comment.authorUid);
                    }
                }
            }
            return Json.obj("friendship_proposals", requests, "friendship", accepted, "comments", commenters.size());
        }
    }

    public void remove(Notice notice) {
        synchronized (mStore) {
            if (list(notice.ownerUid).remove(notice) && notice.fresh) {
                counted(notice.ownerUid, -1);
            }
        }
    }
}
