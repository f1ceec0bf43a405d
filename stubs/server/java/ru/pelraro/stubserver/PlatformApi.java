// Stand-in for the app's servers (test replacement server): the platform API
// (<platform host>/platform/api?method=...), in the formats MyWorldResponseParserImpl reads.
package ru.pelraro.stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * One method per call, named by the "method" parameter (query or form body). A logged-in call
 * carries session_key (an access token); guests call the "_free" variant of a method with no
 * session. Signatures (sig) are not checked.
 */
class PlatformApi {
    /** Feed filter groups (stream.filters); "" and unknown groups read as the default. */
    static final String FILTER_ALL = "android3";
    static final String FILTER_FRIENDS = "friends";
    static final String FILTER_MINE = "my";

    /** Methods that have a "_free" variant for guests. */
    private static final Set<String> FREE_METHODS =
            Set.of("users.getInfo", "stream.get", "groups.category");

    /** One platform method: the answer for a call by me (null for a guest's "_free" call). */
    interface Method {
        Object answer(Call call, User me) throws ApiError;
    }

    private final Store mStore;
    private final Map<String, Method> mMethods = new java.util.HashMap<>();
    private final Set<String> mFreeMethods = new java.util.HashSet<>(FREE_METHODS);
    /** Methods that act for the user (requireVerified). */
    private final Set<String> mActingMethods = new java.util.HashSet<>();
    /** Renders every kind of feed event once installed (FeedApi); statuses only without it. */
    FeedApi feed;
    /** Names each user's pictures once installed (ProfileApi). */
    ProfileApi profiles;

    PlatformApi(Store store) {
        mStore = store;
    }

    /** Adds a method (areas beyond the account and feed basics register theirs here); free: guests may call it. */
    void register(String name, boolean free, Method method) {
        mMethods.put(name, method);
        if (free) {
            mFreeMethods.add(name);
        }
    }

    /** The method registered under the name so far, or null (to build on it). */
    Method method(String name) {
        return mMethods.get(name);
    }

    /**
     * Marks methods that act for the user: while the user's phone is not verified they answer
     * error 107, while the user's mail account is disabled error 108.
     */
    void requireVerified(String... names) {
        mActingMethods.addAll(List.of(names));
    }

    Reply handle(Call call) {
        try {
            String method = call.param("method");
            if (method == null) {
                throw new ApiError(ApiError.UNKNOWN_METHOD, "method is not set");
            }
            boolean guest = method.endsWith("_free");
            String name = guest ? method.substring(0, method.length() - "_free".length()) : method;
            if (guest && !mFreeMethods.contains(name)) {
                throw new ApiError(ApiError.UNKNOWN_METHOD, "Unknown method called: " + method);
            }
            User me = guest ? null : me(call);
            if (me != null && mActingMethods.contains(name)) {
                if (me.mrimDisabled) {
                    throw new ApiError(ApiError.MRIM_DISABLED, "Mail account disabled");
                }
                if (!me.verified) {
                    throw new ApiError(ApiError.NOT_VERIFIED, "User not verified");
                }
            }
            return Reply.json(answer(name, call, me));
        } catch (ApiError e) {
            return e.toReply();
        }
    }

    private Object answer(String method, Call call, User me) throws ApiError {
        Method registered = mMethods.get(method);
        if (registered != null) {
            return registered.answer(call, me);
        }
        switch (method) {
            case "users.createMy":
                me.createdMy = true;
                return Json.obj("create_my", 1);
            case "users.getInfo":
                return usersGetInfo(call, me);
            case "users.setOnline":
                me.lastOnline = System.currentTimeMillis() / 1000;
                return Json.obj("status", "OK");
            case "mobile.register":
                me.pushToken = call.param("token");
                me.pushFlags = call.param("flags");
                return Json.obj("status", "OK");
            case "stream.filters":
                return Json.list(
                        Json.obj("default", 1, "filter_group", FILTER_ALL, "name", "All events"),
                        Json.obj("default", 0, "filter_group", FILTER_FRIENDS, "name", "Friends"),
                        Json.obj("default", 0, "filter_group", FILTER_MINE, "name", "My posts"));
            case "stream.get":
                return streamGet(call, me);
            case "stream.getInfoBlocks":
                return Json.obj("config", List.of(), "data", List.of());
            case "stream.postText":
            case "multipost.send":
                return post(call, me);
            case "stream.like":
                return like(call, me, true);
            case "stream.unlike":
                return like(call, me, false);
            case "groups.category":
                List<Object> categories = new ArrayList<>();
                for (Category c : mStore.categories) {
                    categories.add(Json.obj("category_id", c.id, "category_name", c.name,
                            "groups_cnt", c.groupsCount, "pic_filed", ""));
                }
                return categories;
            default:
                throw new ApiError(ApiError.UNKNOWN_METHOD, "Unknown method called: " + call.param("method"));
        }
    }

    /** The owner of session_key; error 102 for a missing, unknown or expired key. */
    User me(Call call) throws ApiError {
        Session session = mStore.sessionForAccess(call.param("session_key"));
        User user = session == null ? null : mStore.user(session.uid);
        if (user == null) {
            throw new ApiError(ApiError.BAD_SESSION, "Invalid session key");
        }
        return user;
    }

    /** uids (comma separated; none = me); unknown uids are left out. */
    private Object usersGetInfo(Call call, User me) throws ApiError {
        String uids = call.param("uids");
        List<Object> users = new ArrayList<>();
        if (uids == null || uids.isBlank()) {
            if (me == null) {
                throw new ApiError(ApiError.BAD_PARAM, "uids is required");
            }
            users.add(userJson(me, me));
        } else {
            for (String uid : uids.split(",")) {
                User user = mStore.user(uid);
                if (user != null) {
                    users.add(userJson(user, me));
                }
            }
        }
        return users;
    }

    /**
     * filter_group, skip (id of the last event already shown), limit (default 20). A user sees
     * their own and their friends' posts; a guest sees every post.
     */
    private Object streamGet(Call call, User me) {
        Predicate<Post> filter;
        if (me == null) {
            filter = p -> true;
        } else {
            String group = call.param("filter_group");
            if (FILTER_FRIENDS.equals(group)) {
                filter = p -> me.friends.contains(p.authorUid);
            } else if (FILTER_MINE.equals(group)) {
                filter = p -> p.authorUid.equals(me.uid);
            } else {
                filter = p -> p.authorUid.equals(me.uid) || me.friends.contains(p.authorUid);
            }
        }
        long skip = 0;
        try {
            skip = Long.parseLong(call.param("skip"));
        } catch (RuntimeException e) {
            // no or unreadable skip: from the newest
        }
        int limit = Math.max(1, Math.min(100, call.intParam("limit", 20)));
        List<Object> events = new ArrayList<>();
        for (Post post : mStore.stream(filter, skip, limit)) {
            events.add(eventJson(post, me));
        }
        return events;
    }

    private Object post(Call call, User me) throws ApiError {
        String text = call.param("text");
        if (text == null || text.isBlank()) {
            throw new ApiError(ApiError.BAD_PARAM, "text is empty");
        }
        Post post = mStore.addPost(me.uid, text);
        return Json.obj("status", "OK", "id", String.valueOf(post.id), "thread_id", post.threadId);
    }

    private Object like(Call call, User me, boolean like) throws ApiError {
        Post post = mStore.postByThread(call.param("thread_id"));
        if (post == null) {
            throw new ApiError(ApiError.NOT_FOUND, "No such thread: " + call.param("thread_id"));
        }
        if (like) {
            post.likedBy.add(me.uid);
            return Json.obj("like", "1");
        }
        post.likedBy.remove(me.uid);
        return Json.obj("unlike", "1");
    }

    /** A user as parseUser reads it; viewer may be null (guest). has_pic 0 unless ProfileApi knows an avatar. */
    Map<String, Object> userJson(User user, User viewer) {
        Map<String, Object> json = Json.obj(
                "uid", user.uid,
                "first_name", user.firstName,
                "last_name", user.lastName,
                "nick", user.firstName,
                "sex", user.sex,
                "is_verified", user.verified ? 1 : 0,
                "has_pic", 0,
                "is_online", user.isOnline() ? 1 : 0,
                "last_visit", user.lastOnline,
                "is_friend", viewer != null && viewer.friends.contains(user.uid) ? 1 : 0,
                "friends_count", user.friends.size());
        String status = mStore.statusText(user.uid);
        if (status != null) {
            json.put("status_text", status);
        }
        json.put("email", user.login);
        if (profiles != null) {
            profiles.pictures(user, json);
        }
        if (viewer != null && FriendsApi.asked(mStore, viewer.uid, user.uid)) {
            json.put("friendship_waited", 1);
        } else if (viewer != null && FriendsApi.asked(mStore, user.uid, viewer.uid)) {
            json.put("friendship_received", 1);
        }
        if (!user.apps.isEmpty()) {
            json.put("app_count", Json.obj("mob_web", user.apps.size()));
        }
        if (user.birthday != null) {
            json.put("birthday", user.birthday);
        }
        Map<String, Object> location = mStore.geo.locationJson(user.placeId);
        if (location != null) {
            json.put("location", location);
        }
        if (user.community) {
            Category category = mStore.category(user.categoryId);
            json.put("subscribe", viewer != null && user.friends.contains(viewer.uid) ? 1 : 0);
            json.put("group_info", Json.obj("category_id", user.categoryId,
                    "category_name", category == null ? "" : category.name,
                    "short_description", "", "full_description", ""));
        }
        return json;
    }

    /** A feed event as parseFeedEvent reads it (type "3-23" is a status). */
    Map<String, Object> eventJson(Post post, User viewer) {
        Map<String, Object> event = feed == null ? null : feed.eventJson(post, viewer);
        if (event != null) {
            return event;
        }
        return Json.obj(
                "id", String.valueOf(post.id),
                "type", post.type,
                "subtype", "event",
                "thread_id", post.threadId,
                "time", post.time,
                "user_text", post.text,
                "authors", List.of(userJson(mStore.user(post.authorUid), viewer)),
                "likes_count", post.likedBy.size(),
                "comments_count", 0,
                "is_commentable", 1,
                "is_likeable", 1,
                "is_liked_by_me", viewer != null && post.likedBy.contains(viewer.uid) ? 1 : 0);
    }
}
