// Stand-in for the app's servers (test replacement server): communities (groups.show,
// groups.search, groups.subscribe by community), in the form the app's parsers read.
package ru.pelraro.stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * A community is a User with the community flag, in a category; its "friends" are its
 * subscribers, so friends.get of a community lists them. Every community is open: subscribing
 * takes effect at once.
 */
final class CommunitiesApi {
    private final PlatformApi mApi;
    private final Store mStore;

    private CommunitiesApi(PlatformApi api, Store store) {
        mApi = api;
        mStore = store;
    }

    /**
     * Installed after the sign-up area, whose groups.subscribe by category (the interests of a new
     * user) stays the answer to a call with "category"; such a call also subscribes the user to
     * every community of those categories.
     */
    static void install(StubServer server, PlatformApi api, Store store) {
        CommunitiesApi c = new CommunitiesApi(api, store);
        api.register("groups.show", true, c::show);
        api.register("groups.search", true, c::search);
        PlatformApi.Method byCategory = api.method("groups.subscribe");
        api.register("groups.subscribe", false, (call, me) -> {
            if (call.param("uid2") != null || byCategory == null) {
                return c.subscribe(call, me);
            }
            Object answer = byCategory.answer(call, me);
            for (String id : call.param("category").split(",")) {
                for (User community : store.users()) {
                    if (community.community && String.valueOf(community.categoryId).equals(id.trim())) {
                        community.friends.add(me.uid);
                    }
                }
            }
            return answer;
        });
    }

    /** A new community in the category (a Category id; 0 = none). */
    static User addCommunity(Store store, String name, int categoryId) {
        User community = store.addUser("community" + (store.users().size() + 1) + "@groups.example", "", name, "");
        community.community = true;
        community.categoryId = categoryId;
        return community;
    }

    /**
     * uid2 (none = me): the communities the user is subscribed to; a guest gets those of the
     * categories chosen on the welcome screen (category). offset, limit.
     */
    private Object show(Call call, User me) throws ApiError {
        String uid = call.param("uid2");
        if (uid == null && me == null) {
            List<String> categories = List.of(call.param("category") == null ? new String[0]
                    : call.param("category").split(","));
            return page(call, me, u -> categories.contains(String.valueOf(u.categoryId)));
        }
        User owner = uid == null ? me : mStore.user(uid);
        if (owner == null) {
            throw new ApiError(ApiError.NOT_FOUND, "No such user: " + uid);
        }
        return page(call, me, u -> u.friends.contains(owner.uid));
    }

    /** query: communities whose name has a word starting with it. offset, limit. */
    private Object search(Call call, User me) throws ApiError {
        String query = call.param("query") == null ? "" : call.param("query").trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) {
            throw new ApiError(ApiError.BAD_PARAM, "query is required");
        }
        return page(call, me, u -> (" " + u.firstName.toLowerCase(Locale.ROOT)).contains(" " + query));
    }

    /** uid2: the community to join. */
    private Object subscribe(Call call, User me) throws ApiError {
        User community = mStore.user(call.param("uid2"));
        if (community == null || !community.community) {
            throw new ApiError(ApiError.NOT_FOUND, "No such community: " + call.param("uid2"));
        }
        community.friends.add(me.uid);
        return Json.obj("status", "OK", "subscribe", 1);
    }

    private Object page(Call call, User viewer, Predicate<User> filter) {
        List<User> found = new ArrayList<>();
        for (User u : mStore.users()) {
            if (u.community && filter.test(u)) {
                found.add(u);
            }
        }
        found.sort(Comparator.comparing((User u) -> u.firstName.toLowerCase(Locale.ROOT)));
        int offset = Math.max(0, call.intParam("offset", 0));
        int limit = call.intParam("limit", 0);
        int end = limit > 0 ? Math.min(found.size(), offset + limit) : found.size();
        List<Object> groups = new ArrayList<>();
        for (int i = offset; i < end; i++) {
            groups.add(mApi.userJson(found.get(i), viewer));
        }
        return Json.obj("groups", groups, "groups_count", found.size(), "next_offset", Math.max(offset, end));
    }
}
