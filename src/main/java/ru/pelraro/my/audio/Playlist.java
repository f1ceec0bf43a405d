/*
 * Holds the single active track list, a map from each track's mid to its position, and a shuffled
 * order for random play. setPlaylist rebuilds all three at once, writing the shuffled order into
 * the tracks as previous and next mid links. Navigation follows list order or those links, and
 * AudioSettings decides whether moving past the last track wraps to the first. Public instance
 * methods synchronize on the instance.
 */
package ru.pelraro.my.audio;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import ru.pelraro.my.remote.model.MusicTrack;

public class Playlist {

    public static final String PLAYLIST_ID_POPULAR = "popular";
    public static final String PLAYLIST_ID_FRIEND = "friend";
    public static final String PLAYLIST_ID_SEARCH = "search";
    public static final String PLAYLIST_ID_USER = "user";
    public static final String PLAYLIST_ID_CHAT = "chat";

    public final static int SOURCE_USER_PLAYLIST = 0;
    public final static int SOURCE_SEARCH = 1;
    public final static int SOURCE_OTHER = 2;
    public final static int SOURCE_POPULAR = 3;
    public final static int SOURCE_FRIEND = 4;
    public final static int SOURCE_CHAT = 5;

    private static Playlist sInstance;

    private List<MusicTrack> mTracks = new ArrayList<MusicTrack>();
    /**
     * mid to position in mTracks. With duplicate mids the later position wins, since setIndexes
     * overwrites in list order.
     */
    private Map<String, Integer> mIndexes = new HashMap<String, Integer>();
    private int mSource = SOURCE_OTHER;
    private String mPlaylistId;
    private MusicTrack mFirstRandomTrack;
    private MusicTrack mLastRandomTrack;

    private Context mContext;

    private Playlist(Context context) {
        mContext = context;
    }

    public static Playlist getInstance(Context context) {
        if (sInstance == null) {
            synchronized (Playlist.class) {
                if (sInstance == null) {
                    sInstance = new Playlist(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    public synchronized void setPlaylist(List<MusicTrack> tracks, int source) {
        String playlistId = null;
        // Sources without a case here, such as SOURCE_OTHER, leave the playlist id null.
        switch (source) {
            case SOURCE_POPULAR:
                playlistId = PLAYLIST_ID_POPULAR;
                break;
            case SOURCE_FRIEND:
                playlistId = PLAYLIST_ID_FRIEND;
                break;
            case SOURCE_CHAT:
                playlistId = PLAYLIST_ID_CHAT;
                break;
            case SOURCE_SEARCH:
                playlistId = PLAYLIST_ID_SEARCH;
                break;
            case SOURCE_USER_PLAYLIST:
                playlistId = PLAYLIST_ID_USER;
                break;
        }

        setPlaylist(tracks, source, playlistId);
    }

    public synchronized void setPlaylist(List<MusicTrack> tracks, int source, String playlistId) {
        // A null list changes nothing, keeping the previous tracks, source and id.
        if (tracks != null) {
            // The copy is shallow: the track objects are shared with the caller's list, and
            // shuffle writes its links into them.
            mTracks = new ArrayList<MusicTrack>(tracks); // add clone
            mFirstRandomTrack = null;
            mLastRandomTrack = null;
            mIndexes.clear();

            setIndexes(mTracks, mIndexes, 0);
            Pair<MusicTrack, MusicTrack> pair = shuffle(mTracks);
            if (pair != null) {
                mFirstRandomTrack = pair.first;
                mLastRandomTrack = pair.second;
            }

            mSource = source;
            mPlaylistId = playlistId;
        }
    }

    public synchronized String getPlaylistId() {
        return mPlaylistId;
    }

    public synchronized List<MusicTrack> getPlaylist() {
        // Returns the internal list itself; adding or removing through it does not update
        // mIndexes.
        return mTracks;
    }

    public synchronized int getSource() {
        return mSource;
    }

    /**
     * Empties the tracks and index map but leaves the source, id and the stored shuffled ends in
     * place.
     */
    public synchronized void clear() {
        if (mTracks != null) {
            mTracks.clear();
            mIndexes.clear();
        }
    }

    private void setIndexes(List<MusicTrack> tracks, Map<String, Integer> indexes, int startIndex) {
        int size = tracks.size();
        for (int i = startIndex; i < size; i++) {
            indexes.put(tracks.get(i).mid, i);
        }
    }

    /**
     * Inside-out Fisher–Yates shuffle: at step i a random j in 0..i is chosen, slot i takes the
     * element at j and slot j takes original element i. Returns null for an empty list, otherwise
     * the first and last tracks of the new order.
     */
    private Pair<MusicTrack, MusicTrack> shuffle(List<MusicTrack> origList) {
        if (origList.isEmpty()) {
            return null;
        }

        int size = origList.size();
        Random rnd = new Random();
        List<MusicTrack> shuffled = new ArrayList<MusicTrack>(origList);

        for (int i = 0; i < size; i++) {
            int j = rnd.nextInt(i + 1);
            shuffled.set(i, shuffled.get(j));
            shuffled.set(j, origList.get(i));
        }

        // The loop below sets every prev link except that of the first track, so it is cleared
        // here.
        shuffled.get(0).prevRandomMid = null;

        // Links neighbours in shuffled order. Example: A, B, C shuffled to B, C, A gives B.next C,
        // C.prev B, C.next A, A.prev C, and A.next null, with B first and A last.
        for (int i = 0; i < size; i++) {
            MusicTrack nextTrack = i + 1 < size ? shuffled.get(i + 1) : null;
            MusicTrack track = shuffled.get(i);
            if (nextTrack != null) {
                track.nextRandomMid = nextTrack.mid;
                nextTrack.prevRandomMid = track.mid;
            } else {
                track.nextRandomMid = null;
            }
        }

        return new Pair<MusicTrack, MusicTrack>(shuffled.get(0), shuffled.get(size - 1));
    }

    public synchronized MusicTrack getTrack(String mid) {
        if (mTracks == null || mTracks.isEmpty() || mid == null) {
            return null;
        }

        // The mid at the stored position is checked again, so a map entry pointing at a different
        // track yields null instead of a wrong track.
        Integer index = mIndexes.get(mid);
        if (index != null) {
            MusicTrack track = mTracks.get(index);
            if (track != null && track.mid.equals(mid)) {
                return track;
            }
        }

        return null;
    }

    /**
     * With three tracks, index 1 gives index 2; from index 2 the next index 3 is past the end, so
     * it wraps to index 0 only when endOfTrack is true or repeat mode is on. An unknown mid
     * returns null.
     */
    public synchronized MusicTrack getNextTrack(String mid, boolean endOfTrack) {
        if (mTracks == null || mTracks.isEmpty()) {
            return null;
        }

        Integer index = mIndexes.get(mid);
        if (index != null) {
            int newIndex = index + 1;
            if (newIndex >= 0) {
                if (newIndex < mTracks.size()) {
                    return mTracks.get(newIndex);
                } else if (endOfTrack || AudioSettings.isRepeatePlaylistMode(mContext)) {
                    return mTracks.get(0);
                }
            }
        }

        return null;
    }

    public synchronized MusicTrack getPrevTrack(String mid, boolean endOfTrack) {
        if (mTracks == null || mTracks.isEmpty()) {
            return null;
        }

        Integer index = mIndexes.get(mid);
        if (index != null) {
            int newIndex = index - 1;
            if (newIndex < mTracks.size()) {
                if (newIndex >= 0) {
                    return mTracks.get(newIndex);
                } else if (endOfTrack) {
                    return mTracks.get(mTracks.size() - 1);
                }
            }
        }

        return null;
    }

    public synchronized MusicTrack getNextRandomTrack(MusicTrack current, boolean endOfTrack) {
        if (mTracks == null || mTracks.isEmpty()) {
            return null;
        }

        MusicTrack nextTrack = null;
        // current must not be null. A null link marks the last shuffled track, which wraps to the
        // first only at end of track or in repeat mode.
        String nextRndId = current.nextRandomMid;

        if (nextRndId != null) {
            Integer index = mIndexes.get(nextRndId);
            if (index != null) {
                nextTrack = mTracks.get(index);
            }
        } else if (endOfTrack || AudioSettings.isRepeatePlaylistMode(mContext)) {
            nextTrack = mFirstRandomTrack;
        }

        return nextTrack;
    }

    public synchronized MusicTrack getPrevRandomTrack(MusicTrack current, boolean endOfTrack) {
        if (mTracks == null || mTracks.isEmpty()) {
            return null;
        }

        MusicTrack prevTrack = null;
        String prevRndId = current.prevRandomMid;

        if (prevRndId != null) {
            Integer index = mIndexes.get(prevRndId);
            if (index != null) {
                prevTrack = mTracks.get(index);
            }
        } else if (endOfTrack) {
            prevTrack = mLastRandomTrack;
        }

        return prevTrack;
    }

    /**
     * Never wraps and ignores repeat mode; true only when a following position exists in list
     * order.
     */
    public synchronized boolean hasNextTrack(String mid) {
        Integer index = mIndexes.get(mid);
        if (index != null) {
            int newIndex = index + 1;
            if (newIndex >= 0 && newIndex < mTracks.size()) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean hasPrevTrack(String mid) {
        Integer index = mIndexes.get(mid);
        if (index != null) {
            int newIndex = index - 1;
            if (newIndex >= 0 && newIndex < mTracks.size()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns -1 for an empty list or a mid not in the index map.
     */
    public synchronized int getTrackPosition(String mid) {
        if (mTracks == null || mTracks.isEmpty()) {
            return -1;
        }

        Integer index = mIndexes.get(mid);
        if (index != null) {
            return index;
        }
        return -1;
    }
}
