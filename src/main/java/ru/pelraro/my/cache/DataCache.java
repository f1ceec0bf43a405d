/*
 * Maps request types to the DatabaseHelper tables that cache their raw response text, storing
 * fresh responses and reading them back as parsed objects. For each request type, writing and
 * reading pick the cache key from params in the same way, so an entry is found only with params
 * that resolve to the same id. One shared instance exists per process and holds the application
 * context it hands to DatabaseHelper on each call.
 */
package ru.pelraro.my.cache;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.util.PrefUtils;

public class DataCache {

    private static final String TAG = DataCache.class.getSimpleName();

    /**
     * volatile makes the instance published in getInstance visible, fully built, to other threads
     * in the double-checked lock.
     */
    private static volatile DataCache sInstance;

    public static DataCache getInstance(Context context) {
        DataCache instance = sInstance;
        if(instance == null) {
            synchronized (DataCache.class) {
                instance = sInstance;
                if(instance == null) {
                    instance = new DataCache(context);
                    sInstance = instance;
                }
            }
        }

        return instance;
    }

    private Context mContext;

    private DataCache(Context context) {
        // Keeps the application context rather than the caller's, since this singleton outlives
        // any single caller.
        mContext = context.getApplicationContext();
    }

    public void writeToCache(RequestType requestType, String rawData, Map<String, String> params) {

        // Null or empty responses are ignored, so the clear-then-insert in DatabaseHelper never
        // wipes an existing entry and leaves nothing.
        if(TextUtils.isEmpty(rawData)){
            return;
        }

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(mContext);
        switch (requestType){

            case GET_GROUPS_FIRST:
                databaseHelper.writeCommunities(rawData);
                break;

            case AUDIO_GET_FIRST:
               // Unregistered users are keyed by the aid param and others by uid2; readFromCache
               // repeats this rule and the two must stay in step.
               boolean isUnreg = PrefUtils.isUnregUser();
                String id = params.get("uid2");
                if(isUnreg){
                    id = params.get("aid");
                }
                databaseHelper.writeMusic(id, rawData);
                break;

            case GET_GUESTS_LAST:
                databaseHelper.writeGuests(rawData);
                break;

            case GET_FRIENDS_LAST:
                databaseHelper.writeFriends(params.get("uid2"), rawData);
                break;

            case GET_BLOCKED_USERS:
                // The whole raw response is passed as one id to append to the comma-separated
                // blocked list.
                databaseHelper.writeBlockedUserIds(rawData);
                break;

            case PHOTOS_GET_STREAM:
                databaseHelper.writePhotoStream(params.get("uid2"), rawData);
                break;

            case GET_STREAM_LAST:
            case GET_STREAM_FREE_LAST:
                databaseHelper.writeEvents(rawData);
                break;

            case GET_ALBUMS:
                String uid = params.get("uid2");
                // Without uid2 the album is stored under PrefUtils.getUid(), the same fallback
                // readFromCache uses, so both sides resolve the same key.
                if(uid == null){
                    uid = PrefUtils.getUid();
                }
                databaseHelper.writePhotoAlbum(uid, rawData);
                break;
        }
    }

    /**
     * The returned type differs per request type, or is null for types with no cache case, so
     * callers must cast to what the matching DatabaseHelper read method returns. params must be
     * non-null for the cases that look up uid2 or aid.
     */
    public Object readFromCache(RequestType requestType, Map<String, String> params) {

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(mContext);
        switch (requestType) {

            case GET_GROUPS_FIRST:
                return databaseHelper.readCommunities();

            case AUDIO_GET_FIRST:
                boolean isUnreg = PrefUtils.isUnregUser();
                String id = params.get("uid2");
                if(isUnreg){
                    id = params.get("aid");
                }
                return databaseHelper.readMusic(id);

            case GET_GUESTS_LAST:
                return databaseHelper.readGuests();

            case GET_FRIENDS_LAST:
                return databaseHelper.readFriends(params.get("uid2"));

            case GET_BLOCKED_USERS:
                return databaseHelper.readBlockedUserIds();

            case PHOTOS_GET_STREAM:
                return databaseHelper.readPhotoStream(params.get("uid2"));

            case GET_STREAM_LAST:
            case GET_STREAM_FREE_LAST:
                return databaseHelper.readEvents();

            case GET_ALBUMS:
                String uid = params.get("uid2");
                if(uid == null){
                    uid = PrefUtils.getUid();
                }
                return databaseHelper.readPhotoAlbum(uid);
        }

        return null;
    }

    /**
     * Empties each of the eight tables DatabaseHelper creates, each through its own delete.
     */
    public void clearCache() {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(mContext);

        databaseHelper.clearTable(DatabaseHelper.TABLE_COMMUNITIES);
        databaseHelper.clearTable(DatabaseHelper.TABLE_MUSIC);
        databaseHelper.clearTable(DatabaseHelper.TABLE_GUESTS);
        databaseHelper.clearTable(DatabaseHelper.TABLE_FRIENDS);
        databaseHelper.clearTable(DatabaseHelper.TABLE_PHOTOSTREAM);
        databaseHelper.clearTable(DatabaseHelper.TABLE_PHOTO_ALBUM);
        databaseHelper.clearTable(DatabaseHelper.TABLE_FEED);
        databaseHelper.clearTable(DatabaseHelper.TABLE_BLOCKED_USER_IDS);

    }
}
