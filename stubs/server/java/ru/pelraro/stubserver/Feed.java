// Stand-in for the app's servers (test replacement server): what feed events carry besides their text
// (photos, videos, music, a link, a game), and the like and comment events.
package ru.pelraro.stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reached through {@code store.feed}; FeedApi serves it. Every feed event is a {@link Post} of one of
 * the feed types below; its {@link Extra} holds the rest. Photos of events are real photos of the
 * author ({@code store.photos}, album "_myphoto", or "_publisher" for posts from the app), named by
 * the event's huid for stream.attachments. Videos are clips of the video data (VideoApi), with a
 * thread of their own for likes and comments.
 */
public class Feed {
    /** Feed types as the app reads them ("A-B" = A*100+B). */
    public static final String STATUS = Post.TYPE_STATUS;
    public static final String PHOTO = "1-1";
    public static final String VIDEO = "1-2";
    public static final String MUSIC = "1-7";
    public static final String LINK = "5-26";
    public static final String LIKE = "5-27";
    public static final String COMMENT_STATUS = "5-32";
    public static final String COMMUNITY = "5-39";
    public static final String MULTIPOST = "5-41";
    public static final String GAME = "5-49";

    /** Host of the pictures and tracks that events point at (FeedApi serves them). */
    public static final String MEDIA_HOST = "media.feed.example";

    /** A track attached to an event, streamed from MEDIA_HOST/track?mid=. */
    public static class Track {
        public final String mid;
        public final String artist;
        public final String title;
        public final int seconds;

        Track(String mid, String artist, String title, int seconds) {
            this.mid = mid;
            this.artist = artist;
            this.title = title;
            this.seconds = seconds;
        }
    }

    /** A game an event comes from; url opens it. */
    public static class Game {
        public final int id;
        public final String name;
        public final String url;

        Game(int id, String name, String url) {
            this.id = id;
            this.name = name;
            this.url = url;
        }
    }

    /** What an event shows besides its text. */
    public static class Extra {
        public String title;
        public String description;
        /** A shared link (LINK events). */
        public String url;
        public final List<String> pids = new ArrayList<>();
        /** Clips of the video data; each thread takes its likes and comments. */
        final List<VideoApi.Clip> videos = new ArrayList<>();
        public final List<Track> music = new ArrayList<>();
        public Game game;
        /** Like and comment events: the post liked or commented on, and the comment. */
        public Post subject;
        public Post.Comment comment;
    }

    private final Store mStore;
    private final Map<Long, Extra> mExtras = new HashMap<>();
    /** Reports of events (stream.abuse): reporter, thread_id, disturber; oldest first. */
    public final List<Map<String, String>> reports = new ArrayList<>();
    private long mNextCommentId = 1;
    private int mNextMid = 1;

    Feed(Store store) {
        mStore = store;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** The event's extra, made on first use. */
    public synchronized Extra extra(Post post) {
        return mExtras.computeIfAbsent(post.id, k -> new Extra());
    }

    /** The event's extra, or null when it has none. */
    public synchronized Extra extraOrNull(Post post) {
        return mExtras.get(post.id);
    }

    public synchronized Post.Comment addComment(Post post, String authorUid, String text, Post.Comment replyTo) {
        Post.Comment comment = new Post.Comment(String.valueOf(mNextCommentId++), authorUid, text, now(), replyTo);
        post.comments.add(comment);
        return comment;
    }

    // ---------------------------------------------------------------- making events

    /** A post from the app (multipost.send): text with the author's photos, a multipost. */
    public synchronized Post multipost(String authorUid, String text, List<String> pids) {
        Post post = mStore.addPost(authorUid, MULTIPOST, text, now());
        attach(post, pids);
        return post;
    }

    /** An event of the given type with new photos of the author (one per colour). */
    public synchronized Post photos(String authorUid, String type, String text, long time, Color... colours) {
        List<String> pids = new ArrayList<>();
        for (Color colour : colours) {
            Photos.Album album = mStore.photos.albumForUpload(authorUid, Photos.MY_PHOTO);
            pids.add(mStore.photos.add(album, png(colour), "image/png").pid);
        }
        Post post = mStore.addPost(authorUid, type, text, time);
        attach(post, pids);
        return post;
    }

    private void attach(Post post, List<String> pids) {
        extra(post).pids.addAll(pids);
        mStore.photos.attach(post.threadId, pids);
    }

    public synchronized Post video(String authorUid, String text, String title, int seconds, long time) {
        Post post = mStore.addPost(authorUid, VIDEO, text, time);
        extra(post).videos.add(mStore.video.upload(authorUid, title, null, seconds, false, time, 0));
        return post;
    }

    public synchronized Post music(String authorUid, String text, long time, String[]... artistAndTitle) {
        Post post = mStore.addPost(authorUid, MUSIC, text, time);
        for (String[] track : artistAndTitle) {
            extra(post).music.add(new Track(String.valueOf(mNextMid++), track[0], track[1], 150));
        }
        return post;
    }

    public synchronized Track track(String mid) {
        for (Extra extra : mExtras.values()) {
            for (Track track : extra.music) {
                if (track.mid.equals(mid)) {
                    return track;
                }
            }
        }
        return null;
    }

    public synchronized Post link(String authorUid, String text, String url, String title, String description,
            long time) {
        Post post = mStore.addPost(authorUid, LINK, text, time);
        Extra extra = extra(post);
        extra.url = url;
        extra.title = title;
        extra.description = description;
        return post;
    }

    public synchronized Post game(String authorUid, String text, Game game, long time) {
        Post post = mStore.addPost(authorUid, GAME, text, time);
        extra(post).game = game;
        return post;
    }

    /** authorUid commented on subject: the comment is stored and shows as an event of its own. */
    public synchronized Post commentEvent(String authorUid, Post subject, String text, long time) {
        Post post = mStore.addPost(authorUid, COMMENT_STATUS, null, time);
        extra(post).subject = subject;
        extra(post).comment = addComment(subject, authorUid, text, null);
        return post;
    }

    /** authorUid liked subject: the like counts and shows as an event of its own. */
    public synchronized Post likeEvent(String authorUid, Post subject, long time) {
        subject.likedBy.add(authorUid);
        Post post = mStore.addPost(authorUid, LIKE, null, time);
        extra(post).subject = subject;
        return post;
    }

    /**
     * Friends of the given user who have posted one event of every kind the feed shows: a second
     * friend, a community the user reads, one the user does not read yet, and a user who is no
     * friend yet (a suggestion); returns them as [friend, community, other community, stranger]. The first friend is the known one
     * (StubServer.FRIEND_LOGIN). Twenty old statuses come first, so the feed has a second page.
     */
    public User[] seedSamples(String uid) {
        // the store first, as routes take it, then this feed
        synchronized (mStore) {
            User me = mStore.user(uid);
            User anna = mStore.userByLogin(StubServer.FRIEND_LOGIN);
            User bob = mStore.addUser("bob@example.com", "secret", "Bob", "Second");
            mStore.makeFriends(me.uid, bob.uid);
            User stranger = mStore.addUser("carol@example.com", "secret", "Carol", "Stranger");
            stranger.sex = 1;
            mStore.makeFriends(stranger.uid, anna.uid);
            User community = CommunitiesApi.addCommunity(mStore, "Garden Club", 0);
            community.friends.add(me.uid);
            User readers = CommunitiesApi.addCommunity(mStore, "City News", 0);
            readers.friends.add(anna.uid);

            // Paging: enough older statuses that the feed has a second page.
            long old = now() - 30 * 24 * 60 * 60;
            for (int i = 1; i <= 20; i++) {
                mStore.addPost(bob.uid, STATUS, "Old status " + i, old + i * 60);
            }
            long t = now() - 50 * 60;
            Post bobStatus = mStore.addPost(bob.uid, STATUS, "Bob's first status", t += 60);
            photos(bob.uid, PHOTO, "A photo from the lake", t += 60, Color.BLUE);
            photos(anna.uid, PHOTO, "Holiday album", t += 60, Color.RED, Color.GREEN, Color.ORANGE);
            video(bob.uid, "Watch this", "Lake video", 95, t += 60);
            music(anna.uid, null, t += 60, new String[] {"The Band", "First Song"},
                    new String[] {"The Band", "Second Song"});
            link(bob.uid, "Worth reading", "https://news.example/article", "An article",
                    "What the article is about", t += 60);
            String gameUrl = "https://" + NotifyApi.PAGE_HOST + "/apps/7";
            mStore.notices.addApp(new Notices.App(7, "Farm Game", null, gameUrl, false, false));
            game(anna.uid, "I reached level 5", new Game(7, "Farm Game", gameUrl), t += 60);
            Post multi = photos(bob.uid, MULTIPOST, "A multipost with photos", t += 60, Color.CYAN, Color.MAGENTA);
            Post club = mStore.addPost(community.uid, COMMUNITY, "Garden Club news", t += 60);
            club.likedBy.add(bob.uid);
            commentEvent(anna.uid, bobStatus, "Nice one, Bob", t += 60);
            likeEvent(anna.uid, multi, t += 60);
            return new User[] {bob, community, readers, stranger};
        }
    }

    /** A small PNG of one colour as an image answer (feed pictures, default pictures). */
    static Reply picture(Color colour) {
        Reply reply = new Reply(200, png(colour));
        reply.contentType = "image/png";
        return reply;
    }

    /** A small PNG of one colour, as the photos of the sample events. */
    static byte[] png(Color colour) {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, colour.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
