// Stand-in for the app's servers (test replacement server): all data, kept in memory.
package ru.pelraro.stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Users, login cookies, OAuth sessions, posts and guest categories. The server calls every route
 * except the comet poll while holding this object's lock, so routes may read and change the data
 * freely; code outside a route (tests) goes through the synchronized methods.
 */
public class Store {
    private final Map<String, User> mUsers = new LinkedHashMap<>();
    /** Login-page cookie value -> uid. */
    private final Map<String, String> mLoginCookies = new HashMap<>();
    private final Map<String, Session> mByAccess = new HashMap<>();
    private final Map<String, Session> mByRefresh = new HashMap<>();
    private final List<Post> mPosts = new ArrayList<>();
    /** Threads that are not feed posts (addThread), by thread id. */
    private final Map<String, Post> mThreads = new HashMap<>();
    public final List<Category> categories = new ArrayList<>();
    /** Phone number -> the last text message sent to it (sign-up and verification codes). */
    private final Map<String, String> mSms = new HashMap<>();
    /** Every stat.consumer call's parameters (video views, shares, push clicks), oldest first. */
    public final List<Map<String, String>> stats = new ArrayList<>();
    public final Comet comet = new Comet();
    /** What each user is told about: friend requests, likes, comments, games (NotifyApi). */
    public final Notices notices = new Notices(this);
    /** What feed events carry besides their text, communities' and users' blocks (FeedApi). */
    public final Feed feed = new Feed(this);
    /** Photo albums and photos (PhotosApi). */
    public final Photos photos = new Photos(this);
    /** Private messages; they reach their users through comet. */
    public final Dialogues dialogues = new Dialogues(comet);
    /** Countries, regions and cities (FriendsApi). */
    public final Geo geo = new Geo();
    /** Each user's tracks (set by MusicApi.install). */
    MusicApi music;
    /** The clips, feed videos among them (set by VideoApi.install). */
    VideoApi video;
    private final SecureRandom mRandom = new SecureRandom();
    private long mNextUid = 1000001;
    private long mNextPostId = 1;

    public synchronized User addUser(String login, String password, String firstName, String lastName) {
        if (userByLogin(login) != null) {
            throw new IllegalArgumentException("login taken: " + login);
        }
        User user = new User(String.valueOf(mNextUid++), login.trim(), password, firstName, lastName);
        mUsers.put(user.uid, user);
        return user;
    }

    public synchronized User user(String uid) {
        return uid == null ? null : mUsers.get(uid.trim());
    }

    /** Every user (and community), oldest first. */
    public synchronized List<User> users() {
        return new ArrayList<>(mUsers.values());
    }

    /** Logins match without regard to case or surrounding spaces. */
    public synchronized User userByLogin(String login) {
        if (login == null) {
            return null;
        }
        for (User user : mUsers.values()) {
            if (user.login.equalsIgnoreCase(login.trim())) {
                return user;
            }
        }
        return null;
    }

    public synchronized void sendSms(String phone, String text) {
        mSms.put(phone, text);
    }

    /** The last text message sent to a phone number, or null; a test reads it as the user would. */
    public synchronized String lastSms(String phone) {
        return mSms.get(phone);
    }

    public synchronized Category category(int id) {
        for (Category c : categories) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    public synchronized void makeFriends(String uid1, String uid2) {
        user(uid1).friends.add(uid2);
        user(uid2).friends.add(uid1);
    }

    public synchronized String newLoginCookie(String uid) {
        String value = newToken();
        mLoginCookies.put(value, uid);
        return value;
    }

    public synchronized String uidForLoginCookie(String value) {
        return value == null ? null : mLoginCookies.get(value);
    }

    /** Forgets the login-page cookies only (the comet poll then answers 403); tokens stay good. */
    public synchronized void forgetLoginCookies() {
        mLoginCookies.clear();
    }

    public synchronized Session openSession(String uid) {
        return renewAccess(new Session(uid, newToken()));
    }

    /** A new access token for a known refresh token, or null. */
    public synchronized Session refresh(String refreshToken) {
        Session session = refreshToken == null ? null : mByRefresh.get(refreshToken);
        return session == null ? null : renewAccess(session);
    }

    /** The session of a known, unexpired access token, or null. */
    public synchronized Session sessionForAccess(String accessToken) {
        Session session = accessToken == null ? null : mByAccess.get(accessToken);
        return session != null && session.isAccessValid() ? session : null;
    }

    /** Expires every access token, so the app's next call gets error 102 and refreshes. */
    public synchronized void expireAccessTokens() {
        for (Session session : mByAccess.values()) {
            session.accessExpiresAt = 0;
        }
    }

    /** Forgets every session, so refreshing fails too (the app then logs out). */
    public synchronized void dropSessions() {
        mByAccess.clear();
        mByRefresh.clear();
        mLoginCookies.clear();
    }

    /**
     * A refresh hands out a new access token as a new Session sharing the refresh token; earlier
     * access tokens stay good until they expire, so calls already on their way still pass.
     */
    private Session renewAccess(Session session) {
        Session renewed = new Session(session.uid, session.refreshToken);
        renewed.accessToken = newToken();
        renewed.accessExpiresAt = System.currentTimeMillis() + Session.EXPIRES_IN * 1000L;
        mByAccess.put(renewed.accessToken, renewed);
        mByRefresh.put(renewed.refreshToken, renewed);
        return renewed;
    }

    public synchronized Post addPost(String authorUid, String text) {
        return addPost(authorUid, text, System.currentTimeMillis() / 1000);
    }

    public synchronized Post addPost(String authorUid, String text, long timeSeconds) {
        return addPost(authorUid, Post.TYPE_STATUS, text, timeSeconds);
    }

    /** A feed post of the given feed type ("5-41" multipost...; Feed names them). */
    public synchronized Post addPost(String authorUid, String type, String text, long timeSeconds) {
        Post post = new Post(mNextPostId++, authorUid, type, text, timeSeconds);
        mPosts.add(post);
        return post;
    }

    /** Takes a post out of the feed (stream.delete). */
    public synchronized void removePost(Post post) {
        mPosts.remove(post);
    }

    public synchronized Post postByThread(String threadId) {
        for (Post post : mPosts) {
            if (post.threadId.equals(threadId)) {
                return post;
            }
        }
        return threadId == null ? null : mThreads.get(threadId);
    }

    /**
     * A thread that is not a feed post (a video clip): it takes likes and comments through
     * postByThread like a post, but the feed never shows it.
     */
    public synchronized Post addThread(String authorUid, String type, String text, long timeSeconds) {
        Post post = new Post(mNextPostId++, authorUid, type, text, timeSeconds);
        mThreads.put(post.threadId, post);
        return post;
    }

    /** Newest first: posts passing the filter with an id below skip (0 = from the newest). */
    public synchronized List<Post> stream(Predicate<Post> filter, long skip, int limit) {
        List<Post> page = new ArrayList<>();
        for (int i = mPosts.size() - 1; i >= 0 && page.size() < limit; i--) {
            Post post = mPosts.get(i);
            if ((skip <= 0 || post.id < skip) && filter.test(post)) {
                page.add(post);
            }
        }
        return page;
    }

    /** The user's newest status text, or null. */
    public synchronized String statusText(String uid) {
        List<Post> last = stream(p -> p.authorUid.equals(uid) && Post.TYPE_STATUS.equals(p.type), 0, 1);
        return last.isEmpty() ? null : last.get(0).text;
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
