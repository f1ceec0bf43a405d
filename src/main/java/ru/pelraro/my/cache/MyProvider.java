/*
 * Serves a content provider backed by a local SQLite database of people, dialogs, messages, visit
 * records, photos and a country, region, city and district hierarchy. Query, insert, update and
 * delete all do nothing when PrefUtils.getUid() is empty, and each otherwise matches its URI to an
 * integer code that picks the table or join. Dialog, message and photo calls also get an
 * account_id=? filter bound to that uid, so they see only the current account's rows. Writes go
 * through mDb, inherited from SQLiteContentProvider, and queue the URIs they touched in a shared
 * set. notifyChange later sends one notification per queued URI and then empties the set.
 */
package ru.pelraro.my.cache;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.HashSet;

import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.PrefUtils;

public class MyProvider extends SQLiteContentProvider {

    private static final String AUTHORITY = "ru.pelraro.my.provider";

    /**
     * SQL fragments that are concatenated into table expressions and lookup queries; the spaces
     * inside them keep neighbouring words apart.
     */
    private static final String SELECT = "SELECT ";
    private static final String COMMA = ",";
    private static final String WHERE = " WHERE ";
    private static final String JOIN = " JOIN ";
    private static final String LEFT_JOIN = " LEFT JOIN ";
    /**
     * Opens the parenthesised join condition; every use must be followed by ON_CLOSE, or the
     * generated SQL is unbalanced.
     */
    private static final String ON = " ON (";
    private static final String ON_CLOSE = ")";
    private static final String FROM = " FROM ";
    private static final String AND = " AND ";

    private static final String EQ = "=";
    /**
     * EQ puts two column names side by side for joins, while EQ_PARAM leaves a ? that must be
     * matched by exactly one entry appended to the selection arguments.
     */
    private static final String EQ_PARAM = "=?";

    /**
     * Collection URIs waiting for a change notification; the set keeps one copy however many
     * writes touch the same URI, and every access locks on the set itself.
     */
    private HashSet<Uri> mUrisToNotify = new HashSet<Uri>();

    /**
     * Maps each incoming URI to one of the codes below; the plain code addresses a whole table and
     * the _ID code a single row whose numeric id is the last path segment.
     */
    private UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int PERSON = 1;
    private static final int PERSON_ID = 2;
    private static final int DIALOG = 3;
    private static final int DIALOG_ID = 4;
    private static final int MESSAGE = 5;
    private static final int MESSAGE_ID = 6;
    private static final int VISIT = 7;
    private static final int VISIT_ID = 8;
    private static final int SAFE_PHOTO = 9;
    private static final int SAFE_PHOTO_ID = 10;
    private static final int SAFE_PHOTO_JOINED = 11;
    private static final int SAFE_PHOTO_GROUP_GEO = 12;
    private static final int SAFE_PHOTO_GROUP_DATE = 13;
    private static final int LOCATION_COUNTRY = 14;
    private static final int LOCATION_REGION = 15;
    private static final int LOCATION_CITY = 16;
    private static final int LOCATION_DISTRICT = 17;
    private static final int LOCATION_COUNTRY_ID = 18;
    private static final int LOCATION_REGION_ID = 19;
    private static final int LOCATION_CITY_ID = 20;
    private static final int LOCATION_DISTRICT_ID = 21;

    /**
     * Registers every path pattern. "#" matches only digits and "*" any single segment, so
     * safe_photo/join and safe_photo/5 can never be confused; the group patterns carry their
     * grouping key as the last segment.
     */
    public MyProvider() {
        mUriMatcher.addURI(AUTHORITY, "person", PERSON);
        mUriMatcher.addURI(AUTHORITY, "person" + "/#", PERSON_ID);
        mUriMatcher.addURI(AUTHORITY, "dialog", DIALOG);
        mUriMatcher.addURI(AUTHORITY, "dialog" + "/#", DIALOG_ID);
        mUriMatcher.addURI(AUTHORITY, "message", MESSAGE);
        mUriMatcher.addURI(AUTHORITY, "message" + "/#", MESSAGE_ID);
        mUriMatcher.addURI(AUTHORITY, "visited_users", VISIT);
        mUriMatcher.addURI(AUTHORITY, "visited_users" + "/#", VISIT_ID);
        mUriMatcher.addURI(AUTHORITY, "safe_photo" + "/join", SAFE_PHOTO_JOINED);
        mUriMatcher.addURI(AUTHORITY, "safe_photo/group/geo" + "/*", SAFE_PHOTO_GROUP_GEO);
        mUriMatcher.addURI(AUTHORITY, "safe_photo/group/date" + "/*", SAFE_PHOTO_GROUP_DATE);
        mUriMatcher.addURI(AUTHORITY, "safe_photo" + "/#", SAFE_PHOTO_ID);
        mUriMatcher.addURI(AUTHORITY, "safe_photo", SAFE_PHOTO);
        mUriMatcher.addURI(AUTHORITY, "country", LOCATION_COUNTRY);
        mUriMatcher.addURI(AUTHORITY, "country" + "/#", LOCATION_COUNTRY_ID);
        mUriMatcher.addURI(AUTHORITY, "region", LOCATION_REGION);
        mUriMatcher.addURI(AUTHORITY, "region" + "/#", LOCATION_REGION_ID);
        mUriMatcher.addURI(AUTHORITY, "city", LOCATION_CITY);
        mUriMatcher.addURI(AUTHORITY, "city" + "/#", LOCATION_CITY_ID);
        mUriMatcher.addURI(AUTHORITY, "district", LOCATION_DISTRICT);
        mUriMatcher.addURI(AUTHORITY, "district" + "/#", LOCATION_DISTRICT_ID);
    }

    @Override
    protected SQLiteOpenHelper getDatabaseHelper(Context context) {
        // The returned helper creates and opens the database; query takes its writable database
        // from mOpenHelper before each read.
        return new MyProviderDbHelper(getContext());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // query refreshes the inherited mDb itself before building anything.
        mDb = mOpenHelper.getWritableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        String dbUid = PrefUtils.getUid();
        // With no uid there is no account to filter by, so an empty cursor with the requested
        // columns is returned instead of touching the database; a null projection gives a cursor
        // with no columns.
        if(TextUtils.isEmpty(dbUid))
            //refuse to give the empty data
            return new MatrixCursor(projection != null ? projection : new String[0]);

        // Stays null except for the two grouping URIs, in which case the query has no GROUP BY.
        String groupBy = null;

        // First pass picks the table expression and adds per-account filters; the row-id filter is
        // added in a second pass further down.
        switch (mUriMatcher.match(uri)) {
            case PERSON_ID:
            case PERSON:
                queryBuilder.setTables("person");
                break;
            case DIALOG_ID:
            case DIALOG:
                // Inner join, so a dialog whose uid has no person row is left out of the result.
                queryBuilder.setTables("dialog"
                        + JOIN + "person" + ON + "dialog" + "." + "uid"
                        + EQ + "person" + "." + "uid" + ON_CLOSE);
                // concatenateWhere wraps both sides in parentheses and joins them with AND, so the
                // caller's clause cannot widen the account filter; the uid is appended last to
                // line up with the ? added last.
                selection = DatabaseUtils.concatenateWhere(selection, "dialog"+"."+"account_id"+ EQ_PARAM);
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{dbUid});
                break;
            case MESSAGE_ID:
            case MESSAGE:
                queryBuilder.setTables("message");
                selection = DatabaseUtils.concatenateWhere(selection, "account_id" +EQ_PARAM);
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{dbUid});
                break;
            case VISIT_ID:
            case VISIT:
                // visited_users.user_id points at person._id here, unlike dialog, which joins on
                // the uid column.
                queryBuilder.setTables("visited_users"
                        + JOIN + "person" + ON + "visited_users" + "." + "user_id"
                        + EQ + "person" + "."+ BaseColumns._ID + ON_CLOSE);
                break;
            case SAFE_PHOTO_ID:
            case SAFE_PHOTO:
                queryBuilder.setTables("safe_photo");
                selection = DatabaseUtils.concatenateWhere(selection, "safe_photo" +"."+ "account_id" +EQ_PARAM);
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{dbUid});
                break;
            case SAFE_PHOTO_JOINED:
                // LEFT JOINs keep photos that lack some or all location ids; the missing country,
                // region or city columns come back as null.
                queryBuilder.setTables("safe_photo"
                        +LEFT_JOIN+"country"
                        +ON + "country"+"."+BaseColumns._ID+EQ+"safe_photo"+"."+"country_id" +ON_CLOSE
                        +LEFT_JOIN+"region"
                        +ON + "region"+"."+BaseColumns._ID+EQ+"safe_photo"+"."+"region_id" +ON_CLOSE
                        +LEFT_JOIN+"city"
                        +ON + "city"+"."+BaseColumns._ID+EQ+"safe_photo"+"."+"city_id" +ON_CLOSE);
                selection = DatabaseUtils.concatenateWhere(selection, "safe_photo" +"."+ "account_id" +EQ_PARAM);
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{dbUid});
                break;
            // Each level joins its own table and every coarser one, then groups by all their name
            // columns. Example: safe_photo/group/geo/region joins region and country and groups by
            // country_name,region_name. The joins are inner, so photos without an id for any
            // joined level are not counted.
            case SAFE_PHOTO_GROUP_GEO:
                //TODO probably some kind of hierarchial variant would be better
                String grouping = uri.getLastPathSegment();

                StringBuilder query = new StringBuilder();
                query.append("safe_photo");

                if(grouping.equals("country")){
                    query.append(JOIN).append("country")
                            .append(ON)
                            .append("safe_photo").append(".").append("country_id")
                            .append(EQ)
                            .append("country").append(".").append(BaseColumns._ID)
                            .append(ON_CLOSE);
                    groupBy = "country_name";
                }
                else if(grouping.equals("region")){
                    query.append(JOIN).append("region")
                            .append(ON)
                            .append("safe_photo").append(".").append("region_id")
                            .append(EQ)
                            .append("region").append(".").append(BaseColumns._ID)
                            .append(ON_CLOSE)//region
                            .append(JOIN).append("country")
                            .append(ON)
                            .append("safe_photo").append(".").append("country_id")
                            .append(EQ)
                            .append("country").append(".").append(BaseColumns._ID)
                            .append(ON_CLOSE);
                    groupBy = "country_name" + COMMA + "region_name";
                }
                else if(grouping.equals("city")){
                    query.append(JOIN).append("city")
                            .append(ON)
                            .append("safe_photo").append(".").append("city_id")
                            .append(EQ)
                            .append("city").append(".").append(BaseColumns._ID)
                            .append(ON_CLOSE)//city
                            .append(JOIN).append("region")
                            .append(ON)
                            .append("safe_photo").append(".").append("region_id")
                            .append(EQ)
                            .append("region").append(".").append(BaseColumns._ID)
                            .append(ON_CLOSE)//region
                            .append(JOIN).append("country")
                            .append(ON)
                            .append("safe_photo").append(".").append("country_id")
                            .append(EQ)
                            .append("country").append(".").append(BaseColumns._ID)
                            .append(ON_CLOSE);
                    groupBy = "country_name" + COMMA + "region_name" + COMMA + "city_name";
                }
                else if(grouping.equals("district")){
                    query.append(JOIN).append("district")
                            .append(ON)
                            .append("safe_photo").append(".").append("district_id")
                            .append(EQ)
                            .append("district").append(".").append(BaseColumns._ID)
                            .append(ON_CLOSE)//district
                            .append(JOIN).append("city")
                            .append(ON)
                            .append("safe_photo").append(".").append("city_id")
                            .append(EQ)
                            .append("city").append(".").append(BaseColumns._ID)
                            .append(ON_CLOSE)//city
                            .append(JOIN).append("region")
                            .append(ON)
                            .append("safe_photo").append(".").append("region_id")
                            .append(EQ)
                            .append("region").append(".").append(BaseColumns._ID)
                            .append(ON_CLOSE)//region
                            .append(JOIN).append("country")
                            .append(ON)
                            .append("safe_photo").append(".").append("country_id")
                            .append(EQ)
                            .append("country").append(".").append(BaseColumns._ID)
                            .append(ON_CLOSE);
                    groupBy = "country_name" + COMMA + "region_name" + COMMA + "city_name" + COMMA + "district_name";
                }
                else
                    throw new IllegalArgumentException("Incorrect geo grouping param in uri: " + uri);

                //replace the COUNT(*) column to get the correct count
                if(projection != null)
                    for (int i = 0; i < projection.length; i++) {
                        // A caller asks for a column named cnt; the entry is rewritten in place to
                        // COUNT(*) AS cnt so each group row carries its photo count under the same
                        // name.
                        if(projection[i].equals("cnt"))
                            projection[i] = "COUNT(*) AS " + "cnt";
                    }

                // Added after the grouping branches so it also applies when only a geo join is
                // present; the table is qualified because the joined tables are also named in the
                // query.
                selection = DatabaseUtils.concatenateWhere(selection, "safe_photo" +"."+ "account_id" +EQ_PARAM);
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{dbUid});

                queryBuilder.setTables(query.toString());
                break;
            case SAFE_PHOTO_GROUP_DATE: {
                // Reuses the grouping variable declared in the geo case, since all case labels
                // share one scope.
                grouping = uri.getLastPathSegment();
                // Grouping always starts at year and adds finer keys: month gives year,month, week
                // gives year,week, day gives year,month,day; any other segment throws.
                groupBy = "year";

                if (!grouping.equals("year")) {
                    if (grouping.equals("month"))
                        groupBy += COMMA + "month";
                    else if(grouping.equals("week"))
                        groupBy += COMMA + "week";
                    else if(grouping.equals("day"))
                        groupBy += COMMA + "month" + COMMA + "day";
                    else
                        throw new IllegalArgumentException("Incorrect date grouping param in uri: " + uri);
                }

                // Date grouping needs no join, but still qualifies account_id with the table name.
                queryBuilder.setTables("safe_photo");

                //replace the COUNT(*) column to get the correct count
                if(projection != null)
                    for (int i = 0; i < projection.length; i++) {
                        if(projection[i].equals("cnt"))
                            projection[i] = "COUNT(*) AS " + "cnt";
                    }

                selection = DatabaseUtils.concatenateWhere(selection, "safe_photo" +"."+ "account_id" +EQ_PARAM);
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{dbUid});
            }
                break;
            default:
                // Location URIs are not listed in this switch, so querying them ends here with an
                // exception.
                throw new IllegalArgumentException("Unknown URI "+ uri);
        }
        // Row-id URIs get their filter through appendWhere, which SQLiteQueryBuilder places ahead
        // of the selection in the WHERE clause.
        switch (mUriMatcher.match(uri)){
            case PERSON_ID:
            case DIALOG_ID:
            case MESSAGE_ID:
            case VISIT_ID:
            case SAFE_PHOTO_ID:
                // The first path segment is the table name, so message/42 yields message._id=?;
                // for dialog and visit URIs this qualifies the id of the main table rather than
                // the joined person table.
                queryBuilder.appendWhere(uri.getPathSegments().get(0)+"."+BaseColumns._ID+EQ_PARAM);
                //put id as the first to be consistent with the ordering of specific clause arguments in queryBuilder#appendWhere
                selectionArgs = DatabaseUtils.appendSelectionArgs(new String[]{uri.getLastPathSegment()}, selectionArgs);
        }

        // Example for message/42 with selection read=? and args ["0"]: WHERE message._id=? AND
        // ((read=?) AND (account_id=?)) bound to ["42","0",uid].
        Cursor cursor = queryBuilder.query(mDb, projection, selection, selectionArgs, groupBy, null, sortOrder);

        // Lets the cursor observe this URI, so a later notifyChange on it tells the holder to
        // reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // The joined and grouped photo URIs report the same directory type as the plain photo
        // list, since they all return many rows.
        switch (mUriMatcher.match(uri)) {
            case PERSON_ID:
                return "vnd.android.cursor.item/vnd.ru.mail.my.person";
            case PERSON:
                return "vnd.android.cursor.dir/vnd.ru.mail.my.person";
            case DIALOG_ID:
                return "vnd.android.cursor.item/vnd.ru.mail.my.dialog";
            case DIALOG:
                return "vnd.android.cursor.dir/vnd.ru.mail.my.dialog";
            case MESSAGE_ID:
                return "vnd.android.cursor.item/vnd.ru.mail.my.message";
            case MESSAGE:
                return "vnd.android.cursor.dir/vnd.ru.mail.my.message";
            case VISIT_ID:
                return "vnd.android.cursor.item/vnd.ru.mail.my.visited_user";
            case VISIT:
                return "vnd.android.cursor.dir/vnd.ru.mail.my.visited_user";
            case SAFE_PHOTO:
            case SAFE_PHOTO_JOINED:
            case SAFE_PHOTO_GROUP_GEO:
            case SAFE_PHOTO_GROUP_DATE:
                return "vnd.android.cursor.dir/vnd.ru.mail.my.safe_photo";
            case SAFE_PHOTO_ID:
                return "vnd.android.cursor.item/vnd.ru.mail.my.safe_photo";
            case LOCATION_COUNTRY:
                return "vnd.android.cursor.dir/vnd.ru.mail.my.country";
            case LOCATION_REGION:
                return "vnd.android.cursor.dir/vnd.ru.mail.my.region";
            case LOCATION_CITY:
                return "vnd.android.cursor.dir/vnd.ru.mail.my.city";
            case LOCATION_DISTRICT:
                return "vnd.android.cursor.dir/vnd.ru.mail.my.district";
            case LOCATION_COUNTRY_ID:
                return "vnd.android.cursor.item/vnd.ru.mail.my.country";
            case LOCATION_REGION_ID:
                return "vnd.android.cursor.item/vnd.ru.mail.my.region";
            case LOCATION_CITY_ID:
                return "vnd.android.cursor.item/vnd.ru.mail.my.city";
            case LOCATION_DISTRICT_ID:
                return "vnd.android.cursor.item/vnd.ru.mail.my.district";
        }
        // Reached for any URI the matcher does not know.
        throw new IllegalArgumentException("Unknown URI "+ uri);
    }

    @Override
    protected Uri insertInTransaction(Uri uri, ContentValues values) {
        long id;

        // The uid is read before matching so a missing account short-circuits every table alike.
        String accountId = PrefUtils.getUid();
        final int uriMatch = mUriMatcher.match(uri);

        // Returns the URI with id 0 without inserting anything or queueing a notification.
        if(TextUtils.isEmpty(accountId))
            return ContentUris.withAppendedId(uri, 0);

        switch (uriMatch){
            case PERSON:
                // Insert first, and on a constraint failure treat the call as an update of the row
                // that already has this uid.
                try {
                    id = mDb.insertOrThrow("person", null, values);
                }
                catch (SQLException e){
                    // uid must be read before it is removed from values; it is removed so the
                    // update does not rewrite the key used to find the row.
                    String uid = values.getAsString("uid");
                    id = DatabaseUtils.longForQuery(mDb, SELECT + BaseColumns._ID+ FROM+ "person" + WHERE + "uid" + EQ_PARAM, new String[]{uid});
                    values.remove("uid");
                    mDb.update("person", values, BaseColumns._ID + EQ_PARAM,new String[]{String.valueOf(id)});
                }
                break;
            case DIALOG:
                // Callers may give their own account_id; otherwise the row is stamped with the
                // current uid.
                if(!values.containsKey("account_id"))
                    values.put("account_id", accountId);
                try {
                    id = mDb.insertOrThrow("dialog", null, values);
                }
                catch (SQLException e){
                    String uid = values.getAsString("uid");
                    // The existing row is found by uid and the current account, then updated with
                    // the remaining values minus both key columns.
                    id = DatabaseUtils.longForQuery(mDb, SELECT + BaseColumns._ID + FROM + "dialog" + WHERE + "uid" + EQ_PARAM + AND + "account_id" + EQ_PARAM, new String[]{uid, accountId});
                    values.remove("uid");
                    values.remove("account_id");
                    mDb.update("dialog", values, BaseColumns._ID + EQ_PARAM,new String[]{String.valueOf(id)});
                }
                break;
            case MESSAGE:
                if(!values.containsKey("account_id"))
                    values.put("account_id", accountId);
                try {
                    id = mDb.insertOrThrow("message", null, values);
                }
                catch (SQLException e){//if message with such id has already been inserted
                    // An existing message is only looked up by numeric_id and returned; its stored
                    // values are left unchanged.
                    String messageId = values.getAsString("numeric_id");
                    id = DatabaseUtils.longForQuery(mDb, SELECT + BaseColumns._ID + FROM + "message" + WHERE + "numeric_id" + EQ_PARAM, new String[]{messageId});
                }
                break;
            case VISIT:
                // CONFLICT_REPLACE deletes a clashing row and inserts the new one, so the returned
                // id is that of the fresh row.
                id = mDb.insertWithOnConflict("visited_users", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case SAFE_PHOTO:
                if(!values.containsKey("account_id"))
                    values.put("account_id", accountId);
                try {
                    id = mDb.insertOrThrow("safe_photo", null, values);
                }
                catch (SQLException e){
                    // Failures are only logged; id 0 sends the call to the SQLException thrown at
                    // the end of this method.
                    DebugLog.e("DB", "safe photo insert fatal exception", e);
                    id = 0;
                }
                break;
            case LOCATION_COUNTRY:
                try {
                    // Location rows are deduplicated: a failed insert returns the id of the row
                    // with the same name, and for region, city and district the same parent id.
                    id = mDb.insertOrThrow("country", null, values);
                }
                catch (SQLException e){//if country with such name has already been inserted
                    String countryName = values.getAsString("country_name");
                    // If no row matches the lookup, longForQuery throws, so the insert fails
                    // instead of returning an id.
                    id = DatabaseUtils.longForQuery(mDb, SELECT + BaseColumns._ID + FROM+ "country" + WHERE + "country_name" + EQ_PARAM, new String[]{countryName});
                }
                break;
            case LOCATION_REGION:
                try {
                    id = mDb.insertOrThrow("region", null, values);
                }
                catch (SQLException e){//if region with such name has already been inserted
                    String regionName = values.getAsString("region_name");
                    String countryId = values.getAsString("country_id");
                    id = DatabaseUtils.longForQuery(mDb, SELECT + BaseColumns._ID + FROM + "region"
                            + WHERE + "region_name" + EQ_PARAM + AND + "country_id" + EQ_PARAM,
                            new String[]{regionName, countryId});
                }
                break;
            case LOCATION_CITY:
                try {
                    id = mDb.insertOrThrow("city", null, values);
                }
                catch (SQLException e){//if city with such name has already been inserted
                    String cityName = values.getAsString("city_name");
                    String regionId = values.getAsString("region_id");
                    id = DatabaseUtils.longForQuery(mDb, SELECT + BaseColumns._ID + FROM + "city"
                            + WHERE + "city_name" + EQ_PARAM + AND + "region_id" + EQ_PARAM,
                            new String[]{cityName, regionId});
                }
                break;
            case LOCATION_DISTRICT:
                try {
                    id = mDb.insertOrThrow("district", null, values);
                }
                catch (SQLException e){//if district with such name has already been inserted
                    String disttrictName = values.getAsString("district_name");
                    String cityId = values.getAsString("city_id");
                    id = DatabaseUtils.longForQuery(mDb, SELECT + BaseColumns._ID + FROM + "district"
                                    + WHERE + "district_name" + EQ_PARAM + AND + "city_id" + EQ_PARAM,
                            new String[]{disttrictName, cityId});
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI "+ uri);
        }

        // Any id from an insert or a successful lookup is positive here; zero or a negative value
        // means nothing was written or found.
        if(id > 0) {
            Uri insertedUri = ContentUris.withAppendedId(uri, id);
            synchronized (mUrisToNotify){
                // The collection URI is queued, not the row URI that is returned, so observers of
                // the whole table are told.
                mUrisToNotify.add(uri);
                switch (uriMatch){
                    case SAFE_PHOTO:
                        // A new photo changes the counts on the grouped views, so their URI is
                        // queued as well.
                        mUrisToNotify.add(MyContract.SafePhoto.GROUP_CONTENT_URI);
                        break;
                }
            }
            return insertedUri;
        }
        else
            throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    protected int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        String accountId = PrefUtils.getUid();

        // No account means nothing is updated and 0 is reported to the caller.
        if(TextUtils.isEmpty(accountId))
            return 0;

        // Row-id URIs first add _id=? bound to the parsed id, after any caller arguments, so the
        // clause and its argument keep the same position.
        switch (mUriMatcher.match(uri)) {
            case PERSON_ID:
            case DIALOG_ID:
            case MESSAGE_ID:
            case VISIT_ID:
            case SAFE_PHOTO_ID:
                selection = DatabaseUtils.concatenateWhere(selection, BaseColumns._ID + EQ_PARAM);
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{String.valueOf(ContentUris.parseId(uri))});
        }

        int updatedRowsCount;

        // Location URIs are not listed in this switch and throw; person and visit updates carry no
        // account filter.
        switch (mUriMatcher.match(uri)){
            case PERSON_ID:
            case PERSON:
                updatedRowsCount = mDb.update("person", values, selection, selectionArgs);
                break;
            case DIALOG_ID:
            case DIALOG:
                // Example for message/7 with selection read=? and args ["0"]: (((read=?) AND
                // (_id=?)) AND (account_id=?)) bound to ["0","7",uid], the account filter going
                // last in both clause and arguments.
                selection = DatabaseUtils.concatenateWhere(selection, "account_id" + EQ_PARAM);
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{accountId});
                updatedRowsCount = mDb.update("dialog", values, selection, selectionArgs);
                break;
            case MESSAGE_ID:
            case MESSAGE:
                selection = DatabaseUtils.concatenateWhere(selection, "account_id" + EQ_PARAM);
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{accountId});
                updatedRowsCount = mDb.update("message", values, selection, selectionArgs);
                break;
            case VISIT_ID:
            case VISIT:
                updatedRowsCount = mDb.update("visited_users", values, selection, selectionArgs);
                break;
            case SAFE_PHOTO_ID:
            case SAFE_PHOTO:
                selection = DatabaseUtils.concatenateWhere(selection, "account_id" + EQ_PARAM);
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{accountId});
                updatedRowsCount = mDb.update("safe_photo", values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI "+ uri);
        }

        if (updatedRowsCount > 0) {
            synchronized (mUrisToNotify){
                mUrisToNotify.add(uri);
                // Dialog queries join person, so a person change also queues the dialog list URI
                // to refresh cursors showing names from that table.
                if(mUriMatcher.match(uri) == PERSON || mUriMatcher.match(uri) == PERSON_ID)
                    mUrisToNotify.add(MyContract.Dialog.CONTENT_URI);//dialog may be joined with person table
                switch (mUriMatcher.match(uri)){
                    // Falls through on purpose: both photo URIs must also queue the grouped URI,
                    // since the counts may change.
                    case SAFE_PHOTO_ID:
                        // a break is missing here for a reason
                    case SAFE_PHOTO:
                        mUrisToNotify.add(MyContract.SafePhoto.GROUP_CONTENT_URI);
                        break;
                }
            }
        }
        else{
            // Zero rows is not an error; it is only logged and 0 is returned.
            DebugLog.v("DB", "DB update failed: "+selection+selectionArgs+values);
        }

        return updatedRowsCount;
    }

    @Override
    protected int deleteInTransaction(Uri uri, String selection, String[] selectionArgs) {

        String dbUid = PrefUtils.getUid();

        // Without an account nothing is deleted and 0 is returned.
        if(TextUtils.isEmpty(dbUid))
            return 0;

        // Unlike update, row deletes are also allowed on the location tables, so their _ID codes
        // get the id filter too.
        switch (mUriMatcher.match(uri)) {
            case PERSON_ID:
            case DIALOG_ID:
            case MESSAGE_ID:
            case VISIT_ID:
            case SAFE_PHOTO_ID:
            case LOCATION_COUNTRY_ID:
            case LOCATION_REGION_ID:
            case LOCATION_CITY_ID:
            case LOCATION_DISTRICT_ID:
                selection = DatabaseUtils.concatenateWhere(selection, BaseColumns._ID + EQ_PARAM);
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{String.valueOf(ContentUris.parseId(uri))});
        }

        int deletedRowsCount;
        // Only dialog, message and photo deletes are limited to the current account; person, visit
        // and location rows are deleted by selection alone.
        switch (mUriMatcher.match(uri)){
            case PERSON_ID:
            case PERSON:
                deletedRowsCount = mDb.delete("person", selection, selectionArgs);
                break;
            case DIALOG:
            case DIALOG_ID:
                selection = DatabaseUtils.concatenateWhere(selection, "account_id" + EQ_PARAM);
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{dbUid});
                deletedRowsCount = mDb.delete("dialog", selection, selectionArgs);
                break;
            case MESSAGE:
            case MESSAGE_ID:
                selection = DatabaseUtils.concatenateWhere(selection, "account_id" + EQ_PARAM);
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{dbUid});
                deletedRowsCount = mDb.delete("message", selection, selectionArgs);
                break;
            case VISIT:
            case VISIT_ID:
                deletedRowsCount = mDb.delete("visited_users", selection, selectionArgs);
                break;
            case SAFE_PHOTO:
            case SAFE_PHOTO_ID:
                selection = DatabaseUtils.concatenateWhere(selection, "account_id" + EQ_PARAM);
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{dbUid});
                deletedRowsCount = mDb.delete("safe_photo", selection, selectionArgs);
                break;
            case LOCATION_COUNTRY_ID:
            case LOCATION_COUNTRY:
                deletedRowsCount = mDb.delete("country", selection, selectionArgs);
                break;
            case LOCATION_REGION_ID:
            case LOCATION_REGION:
                deletedRowsCount = mDb.delete("region", selection, selectionArgs);
                break;
            case LOCATION_CITY_ID:
            case LOCATION_CITY:
                deletedRowsCount = mDb.delete("city", selection, selectionArgs);
                break;
            case LOCATION_DISTRICT_ID:
            case LOCATION_DISTRICT:
                deletedRowsCount = mDb.delete("district", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI "+ uri);
        }

        if (deletedRowsCount > 0) {
            synchronized (mUrisToNotify){
                // Only the URI passed in is queued here; delete adds no related URIs.
                mUrisToNotify.add(uri);
            }
        }
        return deletedRowsCount;
    }

    @Override
    protected void notifyChange(){
        synchronized (mUrisToNotify){
            final ContentResolver resolver = getContext().getContentResolver();
            for (Uri uri: mUrisToNotify) {
                // The null observer means no observer is left out of the notification.
                resolver.notifyChange(uri, null);
            }
            mUrisToNotify.clear();
        }
    }
}
