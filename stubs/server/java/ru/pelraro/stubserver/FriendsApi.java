// Stand-in for the app's servers (test replacement server): friends and friend requests
// (friends.*) and people search and look-up (users.search, users.look), in the forms
// MyWorldResponseParserImpl reads.
package ru.pelraro.stubserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Friendships are kept on both sides (User.friends). A friend request from A to B is B's
 * friendship notice from A (Notices) while the two are not friends: B sees it in notify.get and
 * answers it there (notify.action) or with friends.add / friends.delete here.
 */
final class FriendsApi {
    private final PlatformApi mApi;
    private final Store mStore;
    /** Addresses (phones, emails) invited to the network, with who invited them. */
    final Map<String, List<String>> invitations = new LinkedHashMap<>();
    /** Invitation emails sent to users (friends.sendEmail): uid -> how many. */
    final Map<String, Integer> emailsSent = new LinkedHashMap<>();

    private FriendsApi(PlatformApi api, Store store) {
        mApi = api;
        mStore = store;
    }

    static void install(StubServer server, PlatformApi api, Store store) {
        FriendsApi f = new FriendsApi(api, store);
        api.register("friends.get", true, f::get);
        api.register("friends.getOnline", true, f::getOnline);
        api.register("friends.getCommon", false, f::getCommon);
        api.register("friends.add", false, f::add);
        api.register("friends.delete", false, f::delete);
        api.register("friends.getSuggests", true, f::getSuggests);
        api.register("friends.sendEmail", false, f::sendEmail);
        api.register("friends.incubator", false, f::incubator);
        api.register("users.search", true, f::search);
        api.register("users.look", false, f::look);
    }

    /** Whether from has asked to for friendship and the two are not friends yet. */
    static boolean asked(Store store, String from, String to) {
        User target = store.user(to);
        if (target == null || target.friends.contains(from)) {
            return false;
        }
        for (Notices.Notice notice : store.notices.of(to)) {
            if (Notices.FRIENDSHIP.equals(notice.type) && from.equals(notice.fromUid)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- lists

    /** uid2 (a user or community; none = me), offset, limit (none or 0 = all). */
    private Object get(Call call, User me) throws ApiError {
        return friendsPage(call, call.owner(mStore, me, ApiError.NOT_FOUND), u -> true, me);
    }

    private Object getOnline(Call call, User me) throws ApiError {
        return friendsPage(call, call.owner(mStore, me, ApiError.NOT_FOUND), User::isOnline, me);
    }

    /** The friends of uid2 that are my friends too. */
    private Object getCommon(Call call, User me) throws ApiError {
        User other = call.owner(mStore, me, ApiError.NOT_FOUND);
        List<User> common = byName(u -> other.friends.contains(u.uid) && me.friends.contains(u.uid));
        List<Object> page = page(common, call, me);
        return Json.obj("common_friends", page, "total_count", common.size());
    }

    private Object friendsPage(Call call, User owner, Predicate<User> filter, User me) {
        List<User> friends = byName(u -> owner.friends.contains(u.uid) && filter.test(u));
        List<Object> page = page(friends, call, me);
        int offset = Math.max(0, call.intParam("offset", 0));
        return Json.obj("data", page,
                "pagination", Json.obj("next_offset", offset + page.size(), "total", friends.size()));
    }

    /** Incoming friend requests, newest first. */
    private Object incubator(Call call, User me) {
        List<User> askers = new ArrayList<>();
        for (Notices.Notice notice : mStore.notices.of(me.uid)) {
            User from = mStore.user(notice.fromUid);
            if (from != null && asked(mStore, from.uid, me.uid) && !askers.contains(from)) {
                askers.add(from);
            }
        }
        List<Object> page = page(askers, call, me);
        int offset = Math.max(0, call.intParam("offset", 0));
        return Json.obj("data", page,
                "pagination", Json.obj("next_offset", offset + page.size(), "total", askers.size()));
    }

    /**
     * People I might know: not me, no friend, no request either way, most common friends first.
     * skip (the invitation screens) answers a plain list; otherwise a page with next_offset.
     */
    private Object getSuggests(Call call, User me) {
        List<User> people = new ArrayList<>();
        for (User u : mStore.users()) {
            if (!u.community && (me == null || (u != me && !me.friends.contains(u.uid)
                    && !asked(mStore, me.uid, u.uid) && !asked(mStore, u.uid, me.uid)))) {
                people.add(u);
            }
        }
        if (me != null) {
            people.sort(Comparator.comparingInt((User u) -> -common(u, me)));
        }
        if (call.param("skip") != null) {
            int skip = Math.max(0, call.intParam("skip", 0));
            List<Object> out = new ArrayList<>();
            for (int i = skip; i < people.size(); i++) {
                out.add(mApi.userJson(people.get(i), me));
            }
            return out;
        }
        List<Object> page = page(people, call, me);
        int offset = Math.max(0, call.intParam("offset", 0));
        return Json.obj("data", page, "next_offset", offset + page.size(), "total_count", people.size());
    }

    // ---------------------------------------------------------------- requests

    /**
     * uid: a request to one user, or the answer yes when that user has asked me. uids (the
     * invitation screen, viral=1): the same for several. phones / emails: invitations to
     * addresses; an email that is someone's login becomes a request to them.
     */
    private Object add(Call call, User me) throws ApiError {
        String uid = call.param("uid");
        if (uid != null) {
            User other = mStore.user(uid);
            if (other == null || other.community || other == me) {
                throw new ApiError(ApiError.NOT_FOUND, "No such user: " + uid);
            }
            boolean already = me.friends.contains(other.uid);
            boolean added = false;
            boolean sent = false;
            if (!already) {
                if (asked(mStore, other.uid, me.uid)) {
                    accept(me, other);
                    added = true;
                } else {
                    mStore.notices.friendship(other.uid, me.uid);
                    sent = true;
                }
            }
            return Json.obj("is_subcribe", 0, "is_request", 0, "added", added ? 1 : 0,
                    "sended", sent ? 1 : 0, "is_friend", already ? 1 : 0);
        }
        List<String> added = new ArrayList<>();
        List<String> sent = new ArrayList<>();
        List<String> alreadyFriends = new ArrayList<>();
        List<String> alreadySent = new ArrayList<>();
        List<User> targets = new ArrayList<>();
        for (String id : list(call.param("uids"))) {
            User other = mStore.user(id);
            if (other == null || other.community || other == me) {
                throw new ApiError(ApiError.NOT_FOUND, "No such user: " + id);
            }
            targets.add(other);
        }
        boolean invited = false;
        for (String address : list(call.param("phones"))) {
            invitations.computeIfAbsent(address, k -> new ArrayList<>()).add(me.uid);
            invited = true;
        }
        for (String address : list(call.param("emails"))) {
            User other = mStore.userByLogin(address);
            if (other != null && !other.community && other != me) {
                targets.add(other);
            } else {
                invitations.computeIfAbsent(address.toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(me.uid);
                invited = true;
            }
        }
        if (targets.isEmpty() && !invited) {
            throw new ApiError(ApiError.BAD_PARAM, "uid, uids, phones or emails is required");
        }
        for (User other : targets) {
            if (me.friends.contains(other.uid)) {
                alreadyFriends.add(other.uid);
            } else if (asked(mStore, other.uid, me.uid)) {
                accept(me, other);
                added.add(other.uid);
            } else if (asked(mStore, me.uid, other.uid)) {
                alreadySent.add(other.uid);
            } else {
                mStore.notices.friendship(other.uid, me.uid);
                sent.add(other.uid);
            }
        }
        return Json.obj("added_uids", added, "request_sent_uids", sent,
                "already_friends_uids", alreadyFriends, "already_request_sent_uids", alreadySent,
                "something_was_sent", invited || !added.isEmpty() || !sent.isEmpty() ? "1" : "0");
    }

    /** The answer yes: friends on both sides, and the asker is told. */
    private void accept(User me, User asker) {
        mStore.makeFriends(me.uid, asker.uid);
        mStore.notices.friendship(asker.uid, me.uid);
    }

    /**
     * uids: ends the friendship with each, withdraws my request to them or turns down theirs to
     * me; the friendship notices between us go too.
     */
    private Object delete(Call call, User me) throws ApiError {
        List<String> uids = list(call.param("uids"));
        if (uids.isEmpty()) {
            throw new ApiError(ApiError.BAD_PARAM, "uids is required");
        }
        for (String uid : uids) {
            User other = mStore.user(uid);
            if (other == null) {
                throw new ApiError(ApiError.NOT_FOUND, "No such user: " + uid);
            }
            me.friends.remove(other.uid);
            other.friends.remove(me.uid);
            dropFriendshipNotice(me.uid, other.uid);
            dropFriendshipNotice(other.uid, me.uid);
        }
        return Json.obj("status", "OK");
    }

    private void dropFriendshipNotice(String owner, String from) {
        for (Notices.Notice notice : mStore.notices.of(owner)) {
            if (Notices.FRIENDSHIP.equals(notice.type) && from.equals(notice.fromUid)) {
                mStore.notices.remove(notice);
            }
        }
    }

    /** uids: invitation emails to users (viral=1); counted per user. */
    private Object sendEmail(Call call, User me) throws ApiError {
        List<String> uids = list(call.param("uids"));
        if (uids.isEmpty()) {
            throw new ApiError(ApiError.BAD_PARAM, "uids is required");
        }
        for (String uid : uids) {
            if (mStore.user(uid) == null) {
                throw new ApiError(ApiError.NOT_FOUND, "No such user: " + uid);
            }
            emailsSent.merge(uid, 1, Integer::sum);
        }
        return Json.obj("status", "OK");
    }

    // ---------------------------------------------------------------- search

    /**
     * query (name), sex (0, 1), age_interval ("18-24"), city (a country, region or city id),
     * is_friend=1 (among the friends of uid2, or mine), offset, limit: {"users", "total_count"}.
     * Communities are not people and never found here.
     */
    private Object search(Call call, User me) throws ApiError {
        String query = call.param("query") == null ? "" : call.param("query").trim().toLowerCase(Locale.ROOT);
        int sex = call.intParam("sex", -1);
        int[] ages = ages(call.param("age_interval"));
        int place = call.intParam("city", 0);
        User among = "1".equals(call.param("is_friend")) ? call.owner(mStore, me, ApiError.NOT_FOUND) : null;
        List<User> found = byName(u -> !u.community
                && (among == null || among.friends.contains(u.uid))
                && (query.isEmpty() || matches(u, query))
                && (sex < 0 || u.sex == sex)
                && (ages == null || inAges(u, ages))
                && (place == 0 || within(mStore.geo.place(u.placeId), place)));
        return Json.obj("users", page(found, call, me), "total_count", found.size());
    }

    /** phones, emails (comma separated): {address: [users]} for the addresses that are someone's. */
    private Object look(Call call, User me) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String email : list(call.param("emails"))) {
            User user = mStore.userByLogin(email);
            if (user != null && user != me && !user.community) {
                out.put(email, List.of(mApi.userJson(user, me)));
            }
        }
        return out;
    }

    /** Whether a person's place (a country or city) lies in the area (a country, region or city). */
    private static boolean within(Geo.Place place, int area) {
        return place != null && (place.id == area || place.countryId == area || place.regionId == area);
    }

    private static boolean matches(User u, String query) {
        String first = u.firstName == null ? "" : u.firstName;
        String last = u.lastName == null ? "" : u.lastName;
        for (String name : new String[] {first + " " + last, last + " " + first}) {
            if (name.trim().toLowerCase(Locale.ROOT).startsWith(query)) {
                return true;
            }
        }
        return last.toLowerCase(Locale.ROOT).startsWith(query);
    }

    /** "18-24" -> {18, 24}; null for none or an unreadable interval. */
    private static int[] ages(String interval) {
        if (interval == null || !interval.matches("\\d+-\\d+")) {
            return null;
        }
        String[] parts = interval.split("-");
        return new int[] {Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
    }

    private static boolean inAges(User u, int[] ages) {
        if (u.birthday == null) {
            return false;
        }
        Calendar born = Calendar.getInstance();
        try {
            born.setTime(new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).parse(u.birthday));
        } catch (ParseException e) {
            return false;
        }
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        if (today.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR)) {
            age--;
        }
        return age >= ages[0] && age <= ages[1];
    }

    // ---------------------------------------------------------------- helpers

    /** Users passing the filter, by first and last name. */
    private List<User> byName(Predicate<User> filter) {
        List<User> out = new ArrayList<>();
        for (User u : mStore.users()) {
            if (filter.test(u)) {
                out.add(u);
            }
        }
        out.sort(Comparator.comparing((User u) -> (u.firstName + " " + u.lastName).toLowerCase(Locale.ROOT)));
        return out;
    }

    /** offset, limit (none or 0 = to the end) of the users, as the viewer sees them. */
    private List<Object> page(List<User> users, Call call, User viewer) {
        int offset = Math.max(0, call.intParam("offset", 0));
        int limit = call.intParam("limit", 0);
        int end = limit > 0 ? Math.min(users.size(), offset + limit) : users.size();
        List<Object> out = new ArrayList<>();
        for (int i = offset; i < end; i++) {
            Map<String, Object> json = mApi.userJson(users.get(i), viewer);
            if ("1".equals(call.param("with_audio"))) {
                json.put("privileges", Json.obj("audio_count", mStore.music.count(users.get(i).uid)));
            }
            out.add(json);
        }
        return out;
    }

    private int common(User u, User me) {
        int n = 0;
        for (String uid : u.friends) {
            if (me.friends.contains(uid)) {
                n++;
            }
        }
        return n;
    }

    private static List<String> list(String commaSeparated) {
        List<String> out = new ArrayList<>();
        if (commaSeparated != null) {
            for (String s : commaSeparated.split(",")) {
                if (!s.isBlank()) {
                    out.add(s.trim());
                }
            }
        }
        return out;
    }
}
