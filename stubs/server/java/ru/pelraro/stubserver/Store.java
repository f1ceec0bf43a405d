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
    public final List<Category> categories = new ArrayList<>();
    public final Comet comet = new Comet();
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
        Post post = new Post(mNextPostId++, authorUid, Post.TYPE_STATUS, text, timeSeconds);
        mPosts.add(post);
        return post;
    }

    public synchronized Post postByThread(String threadId) {
        for (Post post : mPosts) {
            if (post.threadId.equals(threadId)) {
                return post;
            }
        }
        return null;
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
