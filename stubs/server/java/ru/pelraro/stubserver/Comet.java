// Stand-in for the app's servers (test replacement server): the long-poll message channel
// (comet.example/v3/get_comet) that service/comet/CometThread reads.
package ru.pelraro.stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Events wait here until the next poll takes them; a poll with nothing waiting is held for a
 * while and then answered with an empty body. The poll carries only the install id (sid), so
 * there is one queue for the one device under test.
 */
public class Comet {
    private final List<String> mLines = new ArrayList<>();
    private volatile long mHoldMs = 1500;

    public void setHoldMs(long holdMs) {
        mHoldMs = holdMs;
    }

    /**
     * One event as CometThread reads it, e.g. {"service":"dialogues","version":1,"type":"message",
     * ...}; it goes out as one line.
     */
    public synchronized void push(Map<String, Object> event) {
        mLines.add(Json.write(event));
        notifyAll();
    }

    /** Takes every waiting line, waiting up to the hold time for the first one. */
    public synchronized List<String> poll() throws InterruptedException {
        long end = System.currentTimeMillis() + mHoldMs;
        while (mLines.isEmpty()) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                break;
            }
            wait(left);
        }
        List<String> taken = new ArrayList<>(mLines);
        mLines.clear();
        return taken;
    }
}
