// Stand-in for the app's servers (test replacement server): the long-poll message channel
// (comet.example/v3/get_comet) that service/comet/CometThread reads.
package ru.pelraro.stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Events wait per user until a poll of that user takes them; a poll with nothing waiting is held
 * for a while and then answered with an empty body. The poller is known by its login cookie (the
 * one the login page sets, renewed by the app on 403); the poll carries the device's install id
 * (sid) and a sequence number (seq) that the app moves on after each answer it got: a poll that
 * repeats the seq of the device's last answer gets that answer's events again, since the app
 * never saw them. A device's first poll starts its channel: seq is then the time (in seconds) the
 * app started listening, and older events are left out, as the app loads the dialogs afresh.
 */
public class Comet {
    /** What a device was last answered. */
    private static class Answer {
        final String uid;
        final String seq;
        final List<String> lines;

        Answer(String uid, String seq, List<String> lines) {
            this.uid = uid;
            this.seq = seq;
            this.lines = lines;
        }
    }

    /** An event line and when it happened. */
    private static class Event {
        final long timeMs = System.currentTimeMillis();
        final String line;

        Event(String line) {
            this.line = line;
        }
    }

    /** uid -> events not yet answered. */
    private final Map<String, List<Event>> mWaiting = new HashMap<>();
    /** sid -> last answer. */
    private final Map<String, Answer> mAnswered = new HashMap<>();
    private volatile long mHoldMs = 1500;

    public void setHoldMs(long holdMs) {
        mHoldMs = holdMs;
    }

    /**
     * One event for a user as CometThread reads it, e.g. {"service":"dialogues","version":1,
     * "type":"message",...}; it goes out as one line.
     */
    public synchronized void push(String uid, Map<String, Object> event) {
        mWaiting.computeIfAbsent(uid, k -> new ArrayList<>()).add(new Event(Json.write(event)));
        notifyAll();
    }

    /** The poll route: 403 without a known login cookie or without sid and seq. */
    Reply poll(Call call, Store store) throws InterruptedException {
        String uid = store.uidForLoginCookie(call.cookies.get(AuthRoutes.LOGIN_COOKIE));
        String sid = call.param("sid");
        String seq = call.param("seq");
        if (uid == null || sid == null || sid.isEmpty() || seq == null) {
            return Reply.text(403, "text/plain; charset=utf-8", "");
        }
        return Reply.text(200, "text/plain; charset=utf-8", String.join("\n", poll(uid, sid, seq)));
    }

    /**
     * The lines for a poll of uid from device sid: those of the device's last answer again when
     * seq repeats it, and every line waiting for uid (on the device's first poll, those since seq
     * seconds), waiting up to the hold time for one.
     */
    public synchronized List<String> poll(String uid, String sid, String seq) throws InterruptedException {
        List<String> out = new ArrayList<>();
        Answer last = mAnswered.get(sid);
        if (last != null && last.uid.equals(uid) && last.seq.equals(seq)) {
            out.addAll(last.lines);
        } else if (last == null || !last.uid.equals(uid)) {
            // seq is in whole seconds: events of that second may already be in the dialogs the
            // app loads afresh, so they count as older too.
            long since = (parseSeconds(seq) + 1) * 1000;
            mWaiting.getOrDefault(uid, new ArrayList<>()).removeIf(e -> e.timeMs < since);
        }
        long end = System.currentTimeMillis() + mHoldMs;
        while (out.isEmpty() && mWaiting.getOrDefault(uid, List.of()).isEmpty()) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                break;
            }
            wait(left);
        }
        List<Event> waiting = mWaiting.remove(uid);
        if (waiting != null) {
            for (Event e : waiting) {
                out.add(e.line);
            }
        }
        mAnswered.put(sid, new Answer(uid, seq, out));
        return out;
    }

    private static long parseSeconds(String seq) {
        try {
            return Long.parseLong(seq.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
