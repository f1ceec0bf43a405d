/*
 * SQLite cache that stores raw server response strings, one table per kind of content, and parses
 * them back into model objects on read. Each write method that stores data clears the target rows
 * before inserting, so a table holds one row, or one row per user id in the keyed tables, and
 * reads take the first matching row. All public methods are synchronized on the single shared
 * instance. Each low-level read, write or delete opens and closes the database itself. Read
 * methods return null when nothing is stored or parsing fails, except guests and events, which
 * fall back to an empty list.
 */
package ru.pelraro.my.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.my.remote.impl.MyWorldResponseParserImpl;
import ru.pelraro.my.remote.model.Album;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.MusicTrack;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.util.PaginationResponse;
import ru.pelraro.my.util.DebugLog;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = DatabaseHelper.class.getSimpleName();

    /**
     * Table names are public so DataCache.clearCache can empty each one through clearTable.
     */
    public static final String TABLE_COMMUNITIES = "communities";
    public static final String TABLE_MUSIC = "music";
    public static final String TABLE_FRIENDS = "friends";
    public static final String TABLE_GUESTS = "guests";
    public static final String TABLE_PHOTOSTREAM = "photostream";
    public static final String TABLE_PHOTO_ALBUM = "photoalbum";
    public static final String TABLE_FEED = "feed";
    public static final String TABLE_BLOCKED_USER_IDS = "blocked_users";

    /**
     * data holds the raw response text; user_id, present only in the music, friends, guests,
     * photostream and photo album tables, keys rows by user.
     */
    private static final String COLUMN_DATA = "data";
    private static final String COLUMN_USER_ID = "user_id";

    private static final String DATABASE_NAME = "my_world_db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops and recreates every
     * table, so all cached content is lost.
     */
    private static final int DATABASE_VERSION = 4;

    private static volatile DatabaseHelper sInstance;

    private static final String SQL_CREATE_COMMUNITIES =
            "CREATE TABLE IF NOT EXISTS " + TABLE_COMMUNITIES + " (" +
            COLUMN_DATA + " TEXT);";

    private static final String SQL_CREATE_MUSIC =
            "CREATE TABLE IF NOT EXISTS " + TABLE_MUSIC + " (" +
                    COLUMN_USER_ID + " TEXT, " +
                    COLUMN_DATA + " TEXT);";

    private static final String SQL_CREATE_FRIENDS =
            "CREATE TABLE IF NOT EXISTS " + TABLE_FRIENDS + " (" +
                    COLUMN_USER_ID + " TEXT, " +
                    COLUMN_DATA + " TEXT);";

    private static final String SQL_CREATE_GUESTS =
            "CREATE TABLE IF NOT EXISTS " + TABLE_GUESTS + " (" +
                    COLUMN_USER_ID + " TEXT, " +
                    COLUMN_DATA + " TEXT);";

    private static final String SQL_CREATE_PHOTOSTREAM =
            "CREATE TABLE IF NOT EXISTS " + TABLE_PHOTOSTREAM + " (" +
                    COLUMN_USER_ID + " TEXT, " +
                    COLUMN_DATA + " TEXT);";

    private static final String SQL_CREATE_PHOTO_ALBUM =
            "CREATE TABLE IF NOT EXISTS " + TABLE_PHOTO_ALBUM + " (" +
                    COLUMN_USER_ID + " TEXT, " +
                    COLUMN_DATA + " TEXT);";

    private static final String SQL_CREATE_FEED =
            "CREATE TABLE IF NOT EXISTS " + TABLE_FEED + " (" +
                    COLUMN_DATA + " TEXT);";

    private static final String SQL_CREATE_BLOCKED_USERS =
            "CREATE TABLE IF NOT EXISTS " + TABLE_BLOCKED_USER_IDS + " (" +
            COLUMN_DATA + " TEXT);";

    private static final String SQL_DROP_COMMUNITIES = "DROP TABLE IF EXISTS " + TABLE_COMMUNITIES;
    private static final String SQL_DROP_MUSIC = "DROP TABLE IF EXISTS " + TABLE_MUSIC;
    private static final String SQL_DROP_FRIENDS = "DROP TABLE IF EXISTS " + TABLE_FRIENDS;
    private static final String SQL_DROP_GUESTS = "DROP TABLE IF EXISTS " + TABLE_GUESTS;
    private static final String SQL_DROP_PHOTOSTREAM = "DROP TABLE IF EXISTS " + TABLE_PHOTOSTREAM;
    private static final String SQL_DROP_PHOTO_ALBUM = "DROP TABLE IF EXISTS " + TABLE_PHOTO_ALBUM;
    private static final String SQL_DROP_FEED = "DROP TABLE IF EXISTS " + TABLE_FEED;
    private static final String SQL_DROP_BLOCKED_USERS = "DROP TABLE IF EXISTS " + TABLE_BLOCKED_USER_IDS;

    /**
     * Double-checked locking: the unsynchronized read is the fast path, and the second read under
     * the lock stops two threads from both constructing a helper.
     */
    public static DatabaseHelper getInstance(Context context) {
        DatabaseHelper instance = sInstance;
        if(instance == null) {
            synchronized (DatabaseHelper.class) {
                instance = sInstance;
                if(instance == null) {
                    instance = new DatabaseHelper(context);
                    sInstance = instance;
                }
            }
        }

        return instance;
    }

    private DatabaseHelper(Context context){
        // A null cursor factory selects the default cursor.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs when the database file is first created, and again from onUpgrade after the drops.
     */
    @Override
    public void onCreate(SQLiteDatabase db){
        db.execSQL(SQL_CREATE_COMMUNITIES);
        db.execSQL(SQL_CREATE_MUSIC);
        db.execSQL(SQL_CREATE_FRIENDS);
        db.execSQL(SQL_CREATE_GUESTS);
        db.execSQL(SQL_CREATE_PHOTOSTREAM);
        db.execSQL(SQL_CREATE_PHOTO_ALBUM);
        db.execSQL(SQL_CREATE_FEED);
        db.execSQL(SQL_CREATE_BLOCKED_USERS);
    }

    /**
     * Ignores both version numbers: an upgrade from any older version discards all cached data and
     * rebuilds the schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        db.execSQL(SQL_DROP_COMMUNITIES);
        db.execSQL(SQL_DROP_MUSIC);
        db.execSQL(SQL_DROP_FRIENDS);
        db.execSQL(SQL_DROP_GUESTS);
        db.execSQL(SQL_DROP_PHOTOSTREAM);
        db.execSQL(SQL_DROP_PHOTO_ALBUM);
        db.execSQL(SQL_DROP_FEED);
        db.execSQL(SQL_DROP_BLOCKED_USERS);

        onCreate(db);
    }

    public synchronized void writeCommunities(String data){
        long start = System.currentTimeMillis();
        // Clearing before inserting keeps a single row, so the first-row read in readData returns
        // the latest write.
        clearTable(TABLE_COMMUNITIES);
        writeData(TABLE_COMMUNITIES, data);
        long end = System.currentTimeMillis();
        DebugLog.d(TAG, "[insert communities] time: " + (end - start) + " ms");
    }

    public synchronized PaginationResponse<ArrayList<User>> readCommunities(){
        long start = System.currentTimeMillis();
        String readData = readData(TABLE_COMMUNITIES);
        PaginationResponse<ArrayList<User>> result = null;
        MyWorldResponseParserImpl parser = new MyWorldResponseParserImpl();

        // Empty text means no row or a read error, and result then stays null; a parse failure is
        // logged and also leaves null.
        if(!TextUtils.isEmpty(readData)){
            try{
                result = parser.parseGroups(readData);
                long end = System.currentTimeMillis();
                // The size is logged inside the try, so a null from the parser is caught here and
                // the method still returns null.
                DebugLog.d(TAG, "[read communities] time: " + (end - start) + " ms,  count: " + result.data.size());
            } catch (Exception e){
                DebugLog.printStackTrace(e);
            }
        }

        return result;
    }

    public synchronized void writeMusic(String uid, String data){
        long start = System.currentTimeMillis();
        // Only this user's row is replaced; music cached under other ids stays.
        clearTable(TABLE_MUSIC, uid);
        writeData(TABLE_MUSIC, data, uid);
        long end = System.currentTimeMillis();
        DebugLog.d(TAG, "[insert music] time: " + (end - start) + " ms");
    }

    public synchronized PaginationResponse<ArrayList<MusicTrack>> readMusic(String uid){
        long start = System.currentTimeMillis();
        // Selects by user_id, so a uid never written yields empty text and a null result.
        String readData = readData(TABLE_MUSIC, uid);
        PaginationResponse<ArrayList<MusicTrack>> result = null;
        MyWorldResponseParserImpl parser = new MyWorldResponseParserImpl();

        if(!TextUtils.isEmpty(readData)){
            try{
                result = parser.parsePaginatedAudioGet(readData);
                long end = System.currentTimeMillis();
                DebugLog.d(TAG, "[read music] time: " + (end - start) + " ms,  count: " + result.data.size());
            } catch (Exception e){
                DebugLog.printStackTrace(e);
            }
        }

        return result;
    }

    public synchronized void writeFriends(String uid2, String data){
        long start = System.currentTimeMillis();
        clearTable(TABLE_FRIENDS, uid2);
        writeData(TABLE_FRIENDS, data, uid2);
        long end = System.currentTimeMillis();
        DebugLog.d(TAG, "[insert friends] time: " + (end - start) + " ms");
    }

    /**
     * Appends an id to the comma-separated string held in this table's single row. Example: with
     * "12,34" stored, adding "56" splits into 12 and 34, finds no match and rewrites the row as
     * "12,34,56". Adding "34" returns early, leaving the row untouched and skipping the timing
     * log.
     */
    public synchronized void writeBlockedUserIds(String uid2){
        long start = System.currentTimeMillis();
        String ids = readData(TABLE_BLOCKED_USER_IDS);
        // An empty store skips the separator, so the first id is written alone rather than as
        // ",56".
        if(!ids.isEmpty()) {
            String[] arr = ids.split(",");
            for (int i = 0; i < arr.length; i++) {
                // Exact string match; a duplicate id leaves the stored list as it is.
                if (arr[i].equals(uid2)) {
                    return;
                }
            }
            ids = ids + ",";
        }
        clearTable(TABLE_BLOCKED_USER_IDS);
        writeData(TABLE_BLOCKED_USER_IDS, ids + uid2);
        long end = System.currentTimeMillis();
        DebugLog.d(TAG, "[insert blocked user] time: " + (end - start) + " ms");
    }

    /**
     * Splits the stored list on commas; with nothing stored, the empty string splits into a
     * one-element array holding the empty string.
     */
    public synchronized String[] readBlockedUserIds() {
        String readData = readData(TABLE_BLOCKED_USER_IDS);
        return readData.split(",");
    }

    /**
     * Keyed by uid2, the same param DataCache uses when writing friends.
     */
    public synchronized PaginationResponse<ArrayList<User>> readFriends(String uid2){
        long start = System.currentTimeMillis();
        String readData = readData(TABLE_FRIENDS, uid2);
        PaginationResponse<ArrayList<User>> result = null;
        MyWorldResponseParserImpl parser = new MyWorldResponseParserImpl();

        if(!TextUtils.isEmpty(readData)){
            try{
                result = parser.parseFriends(readData);
                long end = System.currentTimeMillis();
                DebugLog.d(TAG, "[read friends] time: " + (end - start) + " ms,  count: " + result.data.size());
            } catch (Exception e){
                DebugLog.printStackTrace(e);
            }
        }

        return result;
    }

    public synchronized void writeGuests(String data){
        long start = System.currentTimeMillis();
        // Guests go into one row with no user id, although the table has a user_id column.
        clearTable(TABLE_GUESTS);
        writeData(TABLE_GUESTS, data);
        long end = System.currentTimeMillis();
        DebugLog.d(TAG, "[insert guests] time: " + (end - start) + " ms");
    }

    /**
     * Starts from an empty list, so callers get an empty list rather than null when nothing is
     * cached or the parser throws.
     */
    public synchronized List<User> readGuests(){
        long start = System.currentTimeMillis();
        String readData = readData(TABLE_GUESTS);
        List<User> result = new ArrayList<User>();
        MyWorldResponseParserImpl parser = new MyWorldResponseParserImpl();

        if(!TextUtils.isEmpty(readData)){
            try{
                result = parser.parseGuestsInfo(readData);
            } catch (Exception e){
                DebugLog.printStackTrace(e);
            }
        }

        long end = System.currentTimeMillis();
        DebugLog.d(TAG, "[read guests] time: " + (end - start) + " ms,  count: " + result.size());
        return result;
    }

    public synchronized void writePhotoStream(String uid2, String data){
        long start = System.currentTimeMillis();
        clearTable(TABLE_PHOTOSTREAM, uid2);
        writeData(TABLE_PHOTOSTREAM, data, uid2);
        long end = System.currentTimeMillis();
        DebugLog.d(TAG, "[insert photostream] time: " + (end - start) + " ms");
    }

    /**
     * Keyed by uid2 like music and friends, so each user's photo stream is cached separately.
     */
    public synchronized Pair<Integer, List<PhotoInfo>> readPhotoStream(String uid2){
        long start = System.currentTimeMillis();
        String readData = readData(TABLE_PHOTOSTREAM, uid2);
        Pair<Integer, List<PhotoInfo>> result = null;
        MyWorldResponseParserImpl parser = new MyWorldResponseParserImpl();

        if(!TextUtils.isEmpty(readData)){
            try{
                result = parser.parsePhotosGetStream(readData);
                long end = System.currentTimeMillis();
                DebugLog.d(TAG, "[read photostream] time: " + (end - start) + " ms,  count: " + result.second.size());
            } catch (Exception e){
                DebugLog.printStackTrace(e);
            }
        }

        return result;
    }

    public synchronized void writePhotoAlbum(String uid2, String data){
        long start = System.currentTimeMillis();
        clearTable(TABLE_PHOTO_ALBUM, uid2);
        writeData(TABLE_PHOTO_ALBUM, data, uid2);
        long end = System.currentTimeMillis();
        DebugLog.d(TAG, "[insert album] time: " + (end - start) + " ms");
    }

    /**
     * Album rows are keyed by the uid DataCache resolves, which is the PrefUtils.getUid() value
     * when the request had no uid2.
     */
    public synchronized List<Album> readPhotoAlbum(String uid2){
        long start = System.currentTimeMillis();
        String readData = readData(TABLE_PHOTO_ALBUM, uid2);
        List<Album> result = null;
        MyWorldResponseParserImpl parser = new MyWorldResponseParserImpl();

        if(!TextUtils.isEmpty(readData)){
            try{
                result = parser.parseAlbums(readData);
                long end = System.currentTimeMillis();
                DebugLog.d(TAG, "[read album] time: " + (end - start) + " ms,  count: " + result.size());
            } catch (Exception e){
                DebugLog.printStackTrace(e);
            }
        }

        return result;
    }

    public synchronized void writeEvents(String data){
        long start = System.currentTimeMillis();
        // The feed table has no user column, so GET_STREAM_LAST and GET_STREAM_FREE_LAST responses
        // share one row and the later write wins.
        clearTable(TABLE_FEED);
        writeData(TABLE_FEED, data);
        long end = System.currentTimeMillis();
        DebugLog.d(TAG, "[insert events] time: " + (end - start) + " ms");
    }

    /**
     * Like readGuests, this falls back to an empty list instead of null.
     */
    public synchronized List<FeedEvent> readEvents(){
        long start = System.currentTimeMillis();
        String readData = readData(TABLE_FEED);
        List<FeedEvent> result = new ArrayList<FeedEvent>();
        MyWorldResponseParserImpl parser = new MyWorldResponseParserImpl();

        if(!TextUtils.isEmpty(readData)){
            try{
                result = parser.parseStreamGet(readData);
            } catch (Exception e){
                DebugLog.printStackTrace(e);
            }
        }

        long end = System.currentTimeMillis();
        DebugLog.d(TAG, "[read events] time: " + (end - start) + " ms,  count: " + result.size());
        return result;
    }

    /**
     * Overload for tables written without a user id.
     */
    private synchronized void writeData(String table, String data){
        writeData(table, data, null);
    }

    /**
     * Opens the database, inserts one row and closes it. Failures are logged and swallowed, so a
     * caller that has already cleared the table is left with no row.
     */
    private synchronized void writeData(String table, String data, String uid2){
        SQLiteDatabase database = null;
        try {

            database = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COLUMN_DATA, data);
            // user_id is set only when given, so the unkeyed tables never receive a column they
            // lack.
            if(uid2 != null){
                values.put(COLUMN_USER_ID, uid2);
            }

            database.insert(table, null, values);

        } catch(Exception e){
            DebugLog.printStackTrace(e);
        } finally {
            if(database != null){
                // Closed in finally so the handle is released even when the insert throws.
                database.close();
            }
        }
    }

    private synchronized String readData(String table){
        return readData(table, null, null);
    }

    /**
     * Matches rows by user_id through a bound argument instead of putting the id into the SQL
     * text.
     */
    private synchronized String readData(String table, String uid2){
        return readData(table, COLUMN_USER_ID + "=?", new String[] {uid2});
    }

    /**
     * The third parameter holds the selection arguments. Returns the data column of the first row
     * only, or "" when there is no row or the query fails, which is why callers test with isEmpty.
     */
    private synchronized String readData(String table, String selection, String[] uid2){
        String result = "";
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try{
            database = getReadableDatabase();
            cursor = database.query(table, new String[] {COLUMN_DATA}, selection, uid2, null, null, null);

            // moveToFirst returns false on an empty result, leaving the empty-string default.
            if(cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(COLUMN_DATA));
            }

        } catch(Exception e) {
            DebugLog.printStackTrace(e);
        } finally {
            // The cursor is closed before the database it came from.
            if(cursor != null) {
                cursor.close();
            }
            if(database != null) {
                database.close();
            }
        }

        return result;
    }


    /**
     * A null where clause deletes every row in the table.
     */
    public synchronized void clearTable(String table){
        clearTable(table, null, null);
    }

    /**
     * Deletes only the rows whose user_id equals uid2.
     */
    public synchronized void clearTable(String table, String uid2){
        clearTable(table, COLUMN_USER_ID + "=?", new String[] {uid2});
    }

    public synchronized void clearTable(String table, String selection, String[] uid2){
        long start = System.currentTimeMillis();

        try{
            SQLiteDatabase database = getWritableDatabase();
            // Failures are logged rather than thrown, so a caller such as DataCache.clearCache
            // goes on to the next table.
            database.delete(table, selection, uid2);
            database.close();
        } catch(Exception e){
            DebugLog.printStackTrace(e);
        }

        long end = System.currentTimeMillis();
        DebugLog.d(TAG, "[clear " + table + "] time: " + (end - start) + " ms");
    }
}
