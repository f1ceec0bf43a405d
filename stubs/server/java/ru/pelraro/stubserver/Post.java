// Stand-in for the app's servers (test replacement server): a feed event.
package ru.pelraro.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A status ("micropost", feed type 3-23) with its likes. Ids grow, so newer posts have larger ids. */
public class Post {
    public static final String TYPE_STATUS = "3-23";

    public final long id;
    public final String threadId;
    public final String authorUid;
    public final String type;
    public final String text;
    /** Seconds since the epoch. */
    public final long time;
    public final Set<String> likedBy = new LinkedHashSet<>();
    /** Oldest first (stream.comment, FeedApi). */
    public final List<Comment> comments = new ArrayList<>();

    /** A comment on the post; replyTo is the comment it answers, or null. */
    public static class Comment {
        public final String id;
        public final String authorUid;
        public final String text;
        public final long time;
        public final Comment replyTo;

        public Comment(String id, String authorUid, String text, long time, Comment replyTo) {
            this.id = id;
            this.authorUid = authorUid;
            this.text = text;
            this.time = time;
            this.replyTo = replyTo;
        }
    }

    public Post(long id, String authorUid, String type, String text, long time) {
        this.id = id;
        this.threadId = "thread" + id;
        this.authorUid = authorUid;
        this.type = type;
        this.text = text;
        this.time = time;
    }
}
