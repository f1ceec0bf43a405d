/*
 * Keeps one process-wide table of long values keyed by the int constants below, read and written
 * through the single instance from getInstance.
 */
package ru.pelraro.my.cache;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public class TimeController {
    public static final int TIME_EVENTS_CLEAR = 1;
    public static final int TIME_EVENTS_APPEND_START = 2;
    public static final int TIME_COMMENTS_CLEAR = 3;
    public static final int TIME_COMMENTS_APPEND_START = 4;
    public static final int TIME_AUTHOR_EVENTS_CLEAR = 5;
    public static final int TIME_AUTHOR_EVENTS_APPEND_START = 6;
    public static final int TIME_FRIENDS_CLEAR = 7;
    public static final int TIME_FRIENDS_APPEND_START = 8;
    public static final int TIME_GUESTS_CLEAR = 9;
    public static final int TIME_GUESTS_APPEND_START = 10;
    public static final int TIME_SEARCH_START = 11;
    public static final int TIME_SEARCH_APPEND_START = 12;

    private static TimeController sInstance = new TimeController();

    /**
     * Shared by every caller and read or written only inside the synchronized methods.
     */
    private Map<Integer, Long> sTimes = new HashMap<Integer, Long>();

    public static TimeController getInstance() {
        return sInstance;
    }

    private TimeController() {
    }

    /**
     * Returns 0 for a key that was never set, so callers cannot tell an unset key from a stored 0.
     */
    public synchronized long getTime(int name) {
        Long v = sTimes.get(name);
        return v != null ? v : 0;
    }

    /**
     * Overwrites any earlier value for the key.
     */
    public synchronized void setTime(int name, long value) {
        sTimes.put(name, value);
    }

}
