// Stand-in for the app's servers (test replacement server): the messages.* platform methods and the
// online-status endpoint, in the formats MyWorldResponseParserImpl and service/comet read.
package ru.pelraro.stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dialogs list, history, posting (also typing and read marks, which the app sends as
 * messages.post with an action), deleting, and who is online. The data is Store.dialogues.
 */
final class MessagesApi {
    /** A photo as the app posts it: &lt;foto author_email album_url image_id width height&gt;. */
    private static final Pattern POSTED_PHOTO = Pattern.compile("<foto\\s[^>]*>");
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    /** Answered to a message for someone who blocked the writer. */
    private static final int ACCESS_DENIED = 202;

    private final StubServer mServer;
    private final Store mStore;
    private final PlatformApi mApi;

    private MessagesApi(StubServer server, Store store, PlatformApi api) {
        mServer = server;
        mStore = store;
        mApi = api;
    }

    static void install(StubServer server, PlatformApi api, Store store) {
        MessagesApi m = new MessagesApi(server, store, api);
        api.register("messages.getThreadsList", false, m::threadsList);
        api.register("messages.getThread", false, m::thread);
        api.register("messages.post", false, m::post);
        api.register("messages.post_deferred", false, m::postDeferred);
        api.register("messages.delete", false, m::delete);
        api.register("messages.deleteThread", false, m::deleteThread);
        server.route("status.example", "/online_status", m::onlineStatus);
        server.route("status.social.example", "/online_status", m::onlineStatus);
    }

    /** uid (me), offset, limit: my dialogs, the latest first, as parseMessagesThreads reads them. */
    private Object threadsList(Call call, User me) {
        Dialogues d = mStore.dialogues;
        List<String> peers = d.peers(me.uid);
        int offset = Math.max(0, call.intParam("offset", 0));
        int limit = Math.max(1, call.intParam("limit", 50));
        List<Object> threads = new ArrayList<>();
        for (int i = offset; i < peers.size() && threads.size() < limit; i++) {
            User peer = mStore.user(peers.get(i));
            if (peer == null) {
                continue;
            }
            List<Dialogues.Msg> messages = d.thread(me.uid, peer.uid);
            int incoming = 0;
            for (Dialogues.Msg msg : messages) {
                if (msg.incomingFor(me.uid)) {
                    incoming++;
                }
            }
            Dialogues.Msg last = messages.get(messages.size() - 1);
            threads.add(Json.obj(
                    "ID", peer.uid,
                    "incoming", incoming,
                    "outgoing", messages.size() - incoming,
                    "time", last.time,
                    "unread", d.unread(me.uid, peer.uid),
                    "user", mApi.userJson(peer, me),
                    "is_friend", me.friends.contains(peer.uid) ? "1" : "0",
                    "last_message", Json.obj(
                            "ID", last.id,
                            "filtered_message", last.text,
                            "type", last.incomingFor(me.uid) ? 1 : 0,
                            "is_read", last.read ? 1 : 0)));
        }
        return threads;
    }

    /**
     * uid (the peer), limit, after_id (the oldest message the app holds: the page before it),
     * set_read=1 (marks the peer's messages read first): newest first, as parseThread reads it.
     */
    private Object thread(Call call, User me) throws ApiError {
        User peer = peer(call.param("uid"));
        if ("1".equals(call.param("set_read"))) {
            mStore.dialogues.markRead(me.uid, peer.uid, null);
        }
        List<Dialogues.Msg> messages = mStore.dialogues.thread(me.uid, peer.uid);
        int end = messages.size();
        String afterId = call.param("after_id");
        if (afterId != null) {
            end = 0;
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).id.equals(afterId)) {
                    end = i;
                }
            }
        }
        int limit = Math.max(1, call.intParam("limit", 50));
        List<Object> page = new ArrayList<>();
        for (int i = end - 1; i >= 0 && page.size() < limit; i--) {
            page.add(messageJson(messages.get(i), me));
        }
        return page;
    }

    /**
     * uid, message: a new message, answered {"post": message}; error 202 when the peer blocked me
     * (ProfileApi). With action=write_on|write_off the
     * peer learns that I type; with action=readed and ids the peer's messages are marked read.
     */
    private Object post(Call call, User me) throws ApiError {
        User peer = peer(call.param("uid"));
        String action = call.param("action");
        if (action != null) {
            switch (action) {
                case "write_on":
                case "write_off":
                    mStore.dialogues.typing(me.uid, peer.uid, action.equals("write_on"));
                    break;
                case "readed":
                    String ids = call.param("ids");
                    mStore.dialogues.markRead(me.uid, peer.uid,
                            ids == null ? List.of() : new HashSet<>(Arrays.asList(ids.split(","))));
                    break;
                default:
                    throw new ApiError(ApiError.BAD_PARAM, "unknown action " + action);
            }
            return Json.obj("status", "OK");
        }
        String text = call.param("message");
        if (text == null || text.isBlank()) {
            throw new ApiError(ApiError.BAD_PARAM, "message is empty");
        }
        if (peer == me) {
            throw new ApiError(ApiError.BAD_PARAM, "can't write to yourself");
        }
        if (mServer.profiles().blocks(peer.uid, me.uid)) {
            throw new ApiError(ACCESS_DENIED, "The user does not accept your messages");
        }
        Dialogues.Msg msg = mStore.dialogues.send(me.uid, peer.uid, filterPhotos(text.trim(), me));
        return Json.obj("post", messageJson(msg, me));
    }

    /** phone, message: a message for someone known only by phone number. */
    private Object postDeferred(Call call, User me) throws ApiError {
        String phone = call.param("phone");
        String text = call.param("message");
        if (phone == null || phone.isBlank() || text == null || text.isBlank()) {
            throw new ApiError(ApiError.BAD_PARAM, "phone and message are required");
        }
        return Json.obj("status", "OK", "id", mStore.dialogues.sendDeferred(me.uid, phone, text.trim()).id);
    }

    /** uid2 (the peer), post (the message id): removes it from my side. */
    private Object delete(Call call, User me) throws ApiError {
        User peer = peer(call.param("uid2"));
        if (!mStore.dialogues.delete(me.uid, peer.uid, call.param("post"))) {
            throw new ApiError(ApiError.NOT_FOUND, "No such message: " + call.param("post"));
        }
        return Json.obj("deleted", 1);
    }

    /** uid (the peer): empties my side of the dialog. */
    private Object deleteThread(Call call, User me) throws ApiError {
        User peer = peer(call.param("uid"));
        mStore.dialogues.deleteThread(me.uid, peer.uid);
        return Json.obj("deleted", 1);
    }

    /** online_status?uids=a,b: {"users":{uid:{"online":0|1,"last_visit":seconds}}}; unknown uids are left out. */
    private Reply onlineStatus(Call call) {
        Map<String, Object> users = Json.obj();
        String uids = call.param("uids");
        if (uids != null) {
            for (String uid : uids.split(",")) {
                User user = mStore.user(uid);
                if (user != null) {
                    users.put(user.uid, Json.obj("online", user.isOnline() ? 1 : 0, "last_visit", user.lastOnline));
                }
            }
        }
        return Reply.json(Json.obj("users", users));
    }

    private User peer(String uid) throws ApiError {
        User peer = mStore.user(uid);
        if (peer == null) {
            throw new ApiError(ApiError.NOT_FOUND, "No such user: " + uid);
        }
        return peer;
    }

    /** A message as parseMessage reads it; type 1 is incoming for viewer. */
    private static Map<String, Object> messageJson(Dialogues.Msg msg, User viewer) {
        return Json.obj(
                "ID", msg.id,
                "numeric_id", String.valueOf(msg.numericId),
                "filtered_message", msg.text,
                "time", msg.time,
                "is_read", msg.read ? 1 : 0,
                "author_id", msg.from,
                "type", msg.incomingFor(viewer.uid) ? 1 : 0);
    }

    /**
     * Posted photos (&lt;foto ... image_id="pid"&gt;, uploaded by the poster) become what
     * MessageDivider shows: &lt;foto image_url image_url_hires width height&gt;.
     */
    private String filterPhotos(String text, User me) throws ApiError {
        Matcher m = POSTED_PHOTO.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            Map<String, Object> attrs = Json.obj();
            Matcher a = ATTRIBUTE.matcher(m.group());
            while (a.find()) {
                attrs.put(a.group(1), a.group(2));
            }
            Photos.Photo photo = mStore.photos.photo((String) attrs.get("image_id"));
            if (photo == null || !photo.ownerUid.equals(me.uid)) {
                throw new ApiError(ApiError.BAD_PARAM, "No such photo: " + attrs.get("image_id"));
            }
            String url = Photos.PHOTO_URL + "?pid=" + photo.pid;
            m.appendReplacement(out, Matcher.quoteReplacement("<foto image_url=\"" + url + "\" image_url_hires=\"" + url
                    + "\" width=\"" + photo.width + "\" height=\"" + photo.height + "\">"));
        }
        m.appendTail(out);
        return out.toString();
    }
}
