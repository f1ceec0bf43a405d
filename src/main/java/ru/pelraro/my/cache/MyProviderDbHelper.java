/*
 * Defines and migrates the SQLite schema for a local cache: people, dialogs, messages, visited and
 * blocked users, and photo-safe records with country, region, city and district lookup tables.
 * onCreate builds the schema from scratch, while onUpgrade applies version steps in turn from the
 * stored version up to VERSION. If any upgrade step throws SQLiteException, the handler drops the
 * tables and calls onCreate again, so cached rows are lost rather than left half-migrated.
 */
package ru.pelraro.my.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.R;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.PrefUtils;

public class MyProviderDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "provider.db";
    /**
     * Schema version 7; each branch in onUpgrade is keyed to an older version, so raising this
     * number needs a matching branch there.
     */
    private static final int VERSION = 0x7;

    /**
     * SQLiteOpenHelper opens or creates the file only when a database is first requested, so
     * onCreate and onUpgrade run then, not here.
     */
    public MyProviderDbHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    /**
     * Runs when no database exists, and is also called from onUpgrade after tables are dropped.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createPersonTable(db);

        db.execSQL("CREATE TABLE IF NOT EXISTS dialog (_ID INTEGER PRIMARY KEY AUTOINCREMENT, account_id TEXT, uid TEXT, unread_count INTEGER, last_message_id TEXT, last_message TEXT, last_time INTEGER, is_incoming INTEGER, state INTEGER);");
        // The unique pair keeps at most one dialog row per peer uid within an account; a second
        // plain insert with the same pair fails.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_dialog_account_uid ON dialog(account_id,uid)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_dialog_last_message_id ON dialog(last_message_id)");

        db.execSQL("CREATE TABLE IF NOT EXISTS message (_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                   "account_id TEXT, id TEXT, numeric_id INTEGER, text TEXT, " +
                   "time INTEGER, user_id TEXT, is_incoming INTEGER, state INTEGER, " +
                   "game_id INTEGER, game_title TEXT, game_icon TEXT, game_url TEXT" +
                   ");");
        // Messages are unique per account by numeric_id, not by the text id column.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_message_account_numeric_id ON message(account_id,numeric_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_message_account_uid ON message(account_id,user_id)");

        createVisitedUsersTable(db);
        createPhotoSafeTables(db);
        createBlockedUserIdsTable(db);
    }

    /**
     * Runs from onCreate and from onUpgrade when the old version is 3. The CREATE statements are
     * idempotent, but the seed INSERTs rely on the lookup tables starting empty.
     */
    private void createPhotoSafeTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS safe_photo (_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "account_id TEXT, " +
                "creation_date INTEGER, " +
                "pid TEXT, sha TEXT, url TEXT, local_id INTEGER, " +
                "width INTEGER, height INTEGER, gps_lat REAL, gps_long REAL, " +
                "state INTEGER, " +
                "year INTEGER, " +
                "month INTEGER, " +
                "week INTEGER, " +
                "day INTEGER, " +
                "country_id INTEGER, " +
                "region_id INTEGER, " +
                "city_id INTEGER, " +
                "district_id INTEGER" +
                ");");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_safephoto_pid ON safe_photo(pid)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_safephoto_sha ON safe_photo(sha)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_safephoto_year ON safe_photo(year)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_safephoto_month ON safe_photo(month)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_safephoto_week ON safe_photo(week)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_safephoto_day ON safe_photo(day)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_safephoto_country ON safe_photo(country_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_safephoto_region ON safe_photo(region_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_safephoto_city ON safe_photo(city_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_safephoto_district ON safe_photo(district_id)");

        // The placeholder name comes from app resources through the application singleton, so that
        // instance must exist whenever the schema is created.
        String p = MyWorldApp.getInstance().getApplicationContext().getString(R.string.unknown_geo_place);
        db.execSQL("CREATE TABLE IF NOT EXISTS country (_ID INTEGER PRIMARY KEY AUTOINCREMENT, country_name TEXT UNIQUE);");
        db.execSQL("INSERT INTO country (country_name) VALUES(?);", new Object[]{p}); //id=1 значение в случае отсутствия
        db.execSQL("CREATE TABLE IF NOT EXISTS region (_ID INTEGER PRIMARY KEY AUTOINCREMENT, country_id INTEGER, region_name TEXT);");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_region ON region(country_id,region_name)");
        // The seeded rows form one placeholder chain. Region 1 points to country 1, city 1 points
        // to region 1 and district 1 points to city 1, so a photo with no geo data can use id 1 at
        // every level.
        db.execSQL("INSERT INTO region (country_id,region_name) VALUES('1', ?);", new Object[]{p}); //id=1 значение в случае отсутствия
        db.execSQL("CREATE TABLE IF NOT EXISTS city (_ID INTEGER PRIMARY KEY AUTOINCREMENT, region_id INTEGER, city_name TEXT);");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_city ON city(region_id,city_name)");
        db.execSQL("INSERT INTO city (region_id,city_name) VALUES('1', ?);", new Object[]{p}); //id=1 значение в случае отсутствия
        db.execSQL("CREATE TABLE IF NOT EXISTS district (_ID INTEGER PRIMARY KEY AUTOINCREMENT, city_id INTEGER, district_name TEXT);");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_district ON district(city_id,district_name)");
        db.execSQL("INSERT INTO district (city_id,district_name) VALUES('1', ?);", new Object[]{p}); //id=1 значение в случае отсутствия
    }

    private void createPersonTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS person (_ID INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, first_name TEXT, last_name TEXT, full_name TEXT, full_name_lower TEXT, "
                + "is_male INTEGER, is_vip INTEGER, is_online INTEGER, age INTEGER, "
                + "country TEXT, country_id INTEGER, region TEXT, region_id INTEGER, city TEXT, city_id INTEGER, education TEXT, job TEXT, nick TEXT, email TEXT, phone TEXT, "
                + "has_pic INTEGER, last_visit INTEGER, proto_user_type INTEGER DEFAULT 0, description TEXT, avatar_small TEXT, avatar_middle TEXT, avatar_big TEXT, avatar_full TEXT, avatar_feed TEXT);");
        // uid is unique, so each remote user has one person row.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_person_uid ON person(uid)");
    }
    
    private void createVisitedUsersTable(SQLiteDatabase db) {
        // user_id is NOT NULL UNIQUE, so recording the same visited user twice fails unless the
        // insert uses a conflict strategy.
        db.execSQL("CREATE TABLE IF NOT EXISTS visited_users (_ID INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER NOT NULL UNIQUE);");
    }

    private void createBlockedUserIdsTable(SQLiteDatabase db) {
        // A single unconstrained column, so the same id can appear more than once.
        db.execSQL("CREATE TABLE IF NOT EXISTS blocked_users (_ID INTEGER);");
    }

    /**
     * The schema declares no foreign keys, so the order of these drops does not matter.
     */
    private void dropAllTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS dialog");
        db.execSQL("DROP TABLE IF EXISTS message");
        db.execSQL("DROP TABLE IF EXISTS person");
        db.execSQL("DROP TABLE IF EXISTS visited_users");
        db.execSQL("DROP TABLE IF EXISTS safe_photo");
        db.execSQL("DROP TABLE IF EXISTS country");
        db.execSQL("DROP TABLE IF EXISTS region");
        db.execSQL("DROP TABLE IF EXISTS city");
        db.execSQL("DROP TABLE IF EXISTS district");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Databases at version 2 or below are rebuilt from scratch and lose their cached data.
            if (oldVersion <= 2) {
                dropAllTables(db);
                onCreate(db);
            } else {

                // These are separate ifs, not else-ifs, so every later step also runs. For
                // example, oldVersion 4 skips the photo tables, then adds the game columns, resets
                // the password and creates blocked_users.
                if (oldVersion <= 0x3) {
                    createPhotoSafeTables(db);
                }

                if (oldVersion <= 0x4) {
                    //чтобы не пересоздавать таблицу message добавляем недостающие колонки
                    db.execSQL("ALTER TABLE message ADD COLUMN game_id INTEGER");
                    // ADD COLUMN fails if the column already exists, and that SQLiteException
                    // sends the upgrade to the catch block below.
                    db.execSQL("ALTER TABLE message ADD COLUMN game_title TEXT");
                    db.execSQL("ALTER TABLE message ADD COLUMN game_icon TEXT");
                    db.execSQL("ALTER TABLE message ADD COLUMN game_url TEXT");
                }

                if (oldVersion <= 0x5) {
                    // This step changes stored preferences, not the database, and clears any
                    // photo-safe password saved by versions up to 5.
                    if (PrefUtils.hasPhotoSafePassword()) {
                        PrefUtils.setPhotoSafePassword(null);
                    }
                }

                if (oldVersion <= 0x6) {
                    createBlockedUserIdsTable(db);
                }
            }
        } catch (SQLiteException e) {
            // Any SQLiteException from the steps above is first passed to DebugLog.safeThrow, and
            // then the schema is reset.
            DebugLog.safeThrow(e);
            dropAllTables(db);
            onCreate(db);
        }
    }
}
