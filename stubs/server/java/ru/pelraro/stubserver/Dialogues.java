// Stand-in for the app's servers (test replacement server): private messages between users, kept
// per dialog and delivered to both sides through the comet channel.
package ru.pelraro.stubserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every user has a box per peer holding the messages of that dialog, oldest first; a message
 * posted from A to B lands in both boxes (the same object, so a read mark shows on both sides).
 * Deleting a message or a dialog empties the deleter's box only. Each change is announced to the
 * users concerned as a comet event, in the form service/comet/CometThread reads.
 */
public class Dialogues {
    /** One message. */
    public static class Msg {
        public final String id;
        public final long numericId;
        public final String from;
        public final String to;
        public final String text;
        /** Seconds. */
        public final long time;
        /** Read by the recipient. */
        public boolean read;

        Msg(long numericId, String from, String to, String text, long time) {
            this.id = "msg" + numericId;
            this.numericId = numericId;
            this.from = from;
            this.to = to;
            this.text = text;
            this.time = time;
        }

        /** The other side of the message for owner. */
        public String peerOf(String owner) {
            return owner.equals(from) ? to : from;
        }

        public boolean incomingFor(String owner) {
            return owner.equals(to);
        }
    }

    /** A message to a phone number (messages.post_deferred), kept until the number signs up. */
    public static class Deferred {
        public final String id;
        public final String from;
        public final String phone;
        public final String text;

        Deferred(String id, String from, String phone, String text) {
            this.id = id;
            this.from = from;
            this.phone = phone;
            this.text = text;
        }
    }

    private final Comet mComet;
    /** owner uid -> peer uid -> messages, oldest first. */
    private final Map<String, Map<String, List<Msg>>> mBoxes = new HashMap<>();
    public final List<Deferred> deferred = new ArrayList<>();
    private long mNextId = 1;

    public Dialogues(Comet comet) {
        mComet = comet;
    }

    /** Stores a message from one user to another and tells both of them. */
    public synchronized Msg send(String from, String to, String text) {
        return send(from, to, text, System.currentTimeMillis() / 1000);
    }

    public synchronized Msg send(String from, String to, String text, long timeSeconds) {
        Msg msg = new Msg(mNextId++, from, to, text, timeSeconds);
        box(from, to).add(msg);
        box(to, from).add(msg);
        mComet.push(to, messageEvent(msg, to));
        mComet.push(from, messageEvent(msg, from));
        return msg;
    }

    public synchronized Deferred sendDeferred(String from, String phone, String text) {
        Deferred message = new Deferred("d" + mNextId++, from, phone, text);
        deferred.add(message);
        return message;
    }

    /** The dialog of owner with peer, oldest first (a copy). */
    public synchronized List<Msg> thread(String owner, String peer) {
        return new ArrayList<>(box(owner, peer));
    }

    /** The peers owner has messages with, the latest dialog first. */
    public synchronized List<String> peers(String owner) {
        List<String> peers = new ArrayList<>();
        Map<String, List<Msg>> boxes = mBoxes.get(owner);
        if (boxes != null) {
            for (Map.Entry<String, List<Msg>> e : boxes.entrySet()) {
                if (!e.getValue().isEmpty()) {
                    peers.add(e.getKey());
                }
            }
        }
        peers.sort(Comparator.comparingLong((String p) -> last(owner, p).numericId).reversed());
        return peers;
    }

    public synchronized Msg last(String owner, String peer) {
        List<Msg> box = box(owner, peer);
        return box.isEmpty() ? null : box.get(box.size() - 1);
    }

    public synchronized int unread(String owner, String peer) {
        int count = 0;
        for (Msg msg : box(owner, peer)) {
            if (msg.incomingFor(owner) && !msg.read) {
                count++;
            }
        }
        return count;
    }

    /**
     * Marks as read the messages of peer to reader among ids (all of them when ids is null) and
     * tells peer which of its messages were read; returns their ids.
     */
    public synchronized List<String> markRead(String reader, String peer, Collection<String> ids) {
        List<String> done = new ArrayList<>();
        for (Msg msg : box(reader, peer)) {
            if (msg.incomingFor(reader) && !msg.read && (ids == null || ids.contains(msg.id))) {
                msg.read = true;
                done.add(msg.id);
            }
        }
        if (!done.isEmpty()) {
            mComet.push(peer, event("readed", "ids", done, "user_id", reader));
        }
        return done;
    }

    /** Tells peer that writer starts or stops typing to it. */
    public synchronized void typing(String writer, String peer, boolean on) {
        mComet.push(peer, event(on ? "write_on" : "write_off", "user_id", writer));
    }

    /** Removes a message from owner's side of the dialog; false if it is not there. */
    public synchronized boolean delete(String owner, String peer, String id) {
        List<Msg> box = box(owner, peer);
        for (Msg msg : box) {
            if (msg.id.equals(id)) {
                box.remove(msg);
                mComet.push(owner, event("delete", "id", id, "opponent_id", peer));
                return true;
            }
        }
        return false;
    }

    /** Empties owner's side of the dialog with peer; returns how many messages went. */
    public synchronized int deleteThread(String owner, String peer) {
        List<Msg> box = box(owner, peer);
        int count = box.size();
        box.clear();
        return count;
    }

    private List<Msg> box(String owner, String peer) {
        return mBoxes.computeIfAbsent(owner, k -> new LinkedHashMap<>()).computeIfAbsent(peer, k -> new ArrayList<>());
    }

    /** A new message as the comet channel tells it to owner. */
    private static Map<String, Object> messageEvent(Msg msg, String owner) {
        Map<String, Object> event = event("message",
                "id", msg.id,
                "numeric_id", msg.numericId,
                "text", msg.text,
                "date", msg.time,
                "incoming", msg.incomingFor(owner) ? 1 : 0,
                "user_id", msg.from,
                "opponent_id", msg.peerOf(owner));
        return event;
    }

    private static Map<String, Object> event(String type, Object... fields) {
        Map<String, Object> event = Json.obj("service", "dialogues", "version", 1, "type", type,
                "date", System.currentTimeMillis() / 1000);
        event.putAll(Json.obj(fields));
        return event;
    }
}
