/*
 * Declares the content contract for the provider at authority ru.pelraro.my.provider: table names,
 * column names, MIME types and content URIs for the safe_photo, country, region, city, district,
 * visited_users, dialog, message and person tables. Each nested class holds one table's constants.
 * Beside plain column names, many tables offer a qualified form ("table.column") and an aliased
 * form ("table.column AS column"). Joined queries use the qualified form to name a column that
 * several tables share, and the aliased form so the cursor still exposes it under the plain name.
 * Each URI is CONTENT + AUTHORITY + SLASH + table name, with an optional further path segment.
 */
package ru.pelraro.my.cache;

import android.net.Uri;
import android.provider.BaseColumns;

public class MyContract {

    public static final String CONTENT = "content://";
    public static final String SLASH = "/";
    public static final String AUTHORITY = "ru.pelraro.my.provider";

    /**
     * Supplies ACCOUNT_ID to SafePhoto, Dialog and Message, which implement it; the
     * ACCOUNT_ID_QUALIFIED constants below are built from it.
     */
    private interface AccountColumns {
        String ACCOUNT_ID = "account_id";
    }

    public static final class SafePhoto implements BaseColumns, AccountColumns {

        static final String TABLE_NAME = "safe_photo";
        /**
         * Follows the Android MIME convention: the "dir" type describes a cursor of many rows and
         * the "item" type one row; every table class repeats this pair with its own suffix.
         */
        static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ru.mail.my.safe_photo";
        static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ru.mail.my.safe_photo";
        /**
         * BaseColumns._ID is "_id", so this yields "safe_photo._id"; country, region, city and
         * district also have an _id, so a join needs the table prefix.
         */
        public static final String _ID_QUALIFIED = TABLE_NAME + "." + _ID;
        public static final String ACCOUNT_ID_QUALIFIED =
                TABLE_NAME + "." + AccountColumns.ACCOUNT_ID;
        public static final String CREATION_DATE = "creation_date";
        public static final String SHA = "sha";
        public static final String PID = "pid";
        public static final String STATE = "state";
        public static final String WIDTH = "width";
        public static final String HEIGHT = "height";
        public static final String GPS_LAT = "gps_lat";
        public static final String GPS_LONG = "gps_long";
        public static final String YEAR = "year";
        public static final String MONTH = "month";
        public static final String WEEK = "week";
        public static final String DAY = "day";
        public static final String COUNTRY_ID = "country_id";
        public static final String REGION_ID = "region_id";
        public static final String CITY_ID = "city_id";
        public static final String DISTRICT_ID = "district_id";
        /**
         * Yields "safe_photo.country_id"; Region declares a column with the same name, so a join
         * of both tables would be ambiguous without the prefix.
         */
        public static final String COUNTRY_ID_QUALIFIED =
                TABLE_NAME + "." + COUNTRY_ID;
        /**
         * Yields "safe_photo.country_id AS country_id", a projection entry that reads the photo's
         * own column but names the cursor column plainly, so code that looks up "country_id" by
         * name keeps working under a join.
         */
        public static final String COUNTRY_ID_ALIASED =
                TABLE_NAME + "." + COUNTRY_ID + " AS " + COUNTRY_ID;
        public static final String REGION_ID_QUALIFIED =
                TABLE_NAME + "." + REGION_ID;
        public static final String REGION_ID_ALIASED =
                TABLE_NAME + "." + REGION_ID + " AS " + REGION_ID;
        public static final String CITY_ID_QUALIFIED =
                TABLE_NAME + "." + CITY_ID;
        public static final String CITY_ID_ALIASED =
                TABLE_NAME + "." + CITY_ID + " AS " + CITY_ID;
        public static final String DISTRICT_ID_QUALIFIED =
                TABLE_NAME + "." + DISTRICT_ID;
        public static final String DISTRICT_ID_ALIASED =
                TABLE_NAME + "." + DISTRICT_ID + " AS " + DISTRICT_ID;
        public static final String URL = "url";
        /**
         * Same string as Country.NAME, and REGION, CITY and DISTRICT likewise match the NAME of
         * their tables, so a joined cursor carries the name columns of those tables under these
         * keys.
         */
        public static final String COUNTRY = "country_name";
        public static final String REGION = "region_name";
        public static final String CITY = "city_name";
        public static final String DISTRICT = "district_name";
        /**
         * Column name "cnt"; no table class here declares it, so it names a computed column rather
         * than a stored one.
         */
        public static final String COUNT = "cnt";
        public static final String LOCAL_ID = "local_id";
        /**
         * JOINED_PATH and GROUP_PATH are extra path segments after the table name and give the two
         * URIs below.
         */
        public static final String JOINED_PATH = "join";
        public static final String GROUP_PATH = "group";

        public static final Uri CONTENT_URI = Uri.parse(CONTENT + MyContract.AUTHORITY + SLASH + TABLE_NAME);
        public static final Uri JOINED_CONTENT_URI =
                Uri.parse(CONTENT + MyContract.AUTHORITY + SLASH + TABLE_NAME + SLASH + JOINED_PATH);
        public static final Uri GROUP_CONTENT_URI =
                Uri.parse(CONTENT + MyContract.AUTHORITY + SLASH + TABLE_NAME + SLASH + GROUP_PATH);

        public static final String GROUP_DATE_PARAM = "date";
        public static final String GROUP_GEO_PARAM = "geo";
        /**
         * Selection "safe_photo._id=?" with one placeholder, so the caller passes exactly one
         * selection argument; the table prefix keeps it valid when the query joins other tables
         * that have _id.
         */
        public static final String SELECT_BY_ID = TABLE_NAME + "." + _ID + "=?";
        public static final String _ID_ALIASED = TABLE_NAME + "." + _ID + " AS " + _ID;
    }

    public static final class Country implements BaseColumns {
        /**
         * Country, Region, City and District each declare their own NULL_ID, all equal to 1;
         * comparisons should use the constant of the matching table, so that each can change on
         * its own.
         */
        public static final int NULL_ID = 1;

        /**
         * Public here, as in Region, City and District, while TABLE_NAME in the other classes is
         * package-private and so usable only within ru.pelraro.my.cache.
         */
        public static final String TABLE_NAME = "country";
        static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ru.mail.my.country";
        public static final String _ID_QUALIFIED = TABLE_NAME + "." + _ID;
        public static final String _ID_ALIASED = TABLE_NAME + "." + _ID + " AS " + _ID;
        static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ru.mail.my.country";
        public static final String NAME = "country_name";

        public static final Uri CONTENT_URI =
                Uri.parse(CONTENT + MyContract.AUTHORITY + SLASH + TABLE_NAME);
    }

    public static final class Region implements BaseColumns {
        public static final int NULL_ID = 1;

        public static final String TABLE_NAME = "region";
        static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ru.mail.my.region";
        public static final String _ID_QUALIFIED = TABLE_NAME + "." + _ID;
        public static final String _ID_ALIASED = TABLE_NAME + "." + _ID + " AS " + _ID;
        static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ru.mail.my.region";
        public static final String NAME = "region_name";
        /**
         * Parent link to Country's _id; it has the same name as SafePhoto.COUNTRY_ID, which is why
         * SafePhoto offers qualified and aliased forms. City.REGION_ID and District.CITY_ID repeat
         * this pattern one level down.
         */
        public static final String COUNTRY_ID = "country_id";

        public static final Uri CONTENT_URI =
                Uri.parse(CONTENT + MyContract.AUTHORITY + SLASH + TABLE_NAME);
    }

    public static final class City implements BaseColumns {
        public static final int NULL_ID = 1;

        public static final String TABLE_NAME = "city";
        static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ru.mail.my.city";
        public static final String _ID_QUALIFIED = TABLE_NAME + "." + _ID;
        public static final String _ID_ALIASED = TABLE_NAME + "." + _ID + " AS " + _ID;
        static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ru.mail.my.city";
        public static final String NAME = "city_name";
        public static final String REGION_ID = "region_id";

        public static final Uri CONTENT_URI =
                Uri.parse(CONTENT + MyContract.AUTHORITY + SLASH + TABLE_NAME);
    }

    public static final class District implements BaseColumns {
        public static final int NULL_ID = 1;

        public static final String TABLE_NAME = "district";
        static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ru.mail.my.district";
        public static final String _ID_QUALIFIED = TABLE_NAME + "." + _ID;
        public static final String _ID_ALIASED = TABLE_NAME + "." + _ID + " AS " + _ID;
        static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ru.mail.my.district";
        public static final String NAME = "district_name";
        public static final String CITY_ID = "city_id";

        public static final Uri CONTENT_URI =
                Uri.parse(CONTENT + MyContract.AUTHORITY + SLASH + TABLE_NAME);
    }

    public static final class VisitedUsers implements BaseColumns {

        static final String TABLE_NAME = "visited_users";
        static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ru.mail.my.visited_user";
        static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ru.mail.my.visited_user";
        public static final String _ID_QUALIFIED = TABLE_NAME + "." + _ID;
        public static final String _ID_ALIASED = TABLE_NAME + "." + _ID + " AS " + _ID;
        public static final String USER_ID = "user_id";
        /**
         * Yields "visited_users.user_id AS user_id"; Message also has a "user_id" column, so the
         * prefix settles which table's value a joined projection returns.
         */
        public static final String USER_ID_ALIASED =
                TABLE_NAME + "." + USER_ID + " AS " + USER_ID;
        public static final String USER_ID_QUALIFIED = TABLE_NAME + "." + USER_ID;

        public static final Uri CONTENT_URI =
                Uri.parse(CONTENT + MyContract.AUTHORITY + SLASH + TABLE_NAME);
    }

    public static final class  Dialog implements BaseColumns, AccountColumns {

        static final String TABLE_NAME = "dialog";
        static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ru.mail.my.dialog";
        static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ru.mail.my.dialog";
        public static final String _ID_ALIASED = TABLE_NAME + "." + _ID + " AS " + _ID;
        /**
         * Yields "dialog.account_id", for selections on the account when dialog is joined with
         * another account-bearing table.
         */
        public static final String ACCOUNT_ID_QUALIFIED =
                TABLE_NAME + "." + AccountColumns.ACCOUNT_ID;
        public static final String LAST_MESSAGE = "last_message";
        /**
         * The column is "uid", not "user_id" as in Message; it matches Person.UID, so a
         * dialog-person join must use USER_ID_QUALIFIED or Person.UID_QUALIFIED.
         */
        public static final String USER_ID = "uid";
        public static final String USER_ID_ALIASED = TABLE_NAME + "." + USER_ID + " AS " + USER_ID;
        public static final String USER_ID_QUALIFIED = TABLE_NAME + "." + USER_ID;
        public static final String LAST_MESSAGE_TIME = "last_time";
        public static final String UNREAD_COUNT = "unread_count";
        public static final String LAST_MESSAGE_ID = "last_message_id";
        /**
         * Reuses the Message column name "is_incoming", so renaming Message.IS_INCOMING also
         * renames this dialog column; LAST_MESSAGE_STATE below is bound to Message.STATE the same
         * way.
         */
        public static final String IS_LAST_MESSAGE_INCOMING = Message.IS_INCOMING;
        public static final String LAST_MESSAGE_STATE = Message.STATE;
        /**
         * Yields "dialog.state AS state"; message and safe_photo also have a "state" column, so
         * the prefix picks the dialog's copy in a join.
         */
        public static final String LAST_MESSAGE_STATE_ALIASED =
                TABLE_NAME + "." + LAST_MESSAGE_STATE + " AS " + LAST_MESSAGE_STATE;

        public static final Uri CONTENT_URI =
                Uri.parse(CONTENT + MyContract.AUTHORITY + SLASH + TABLE_NAME);
    }

    public static final class  Message implements BaseColumns, AccountColumns {

        static final String TABLE_NAME = "message";
        static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ru.mail.my.message";
        static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ru.mail.my.message";
        public static final String _ID_ALIASED = TABLE_NAME + "." + _ID + " AS " + _ID;
        public static final String TEXT = "text";
        public static final String USER_ID = "user_id";
        /**
         * "id" is a separate column from BaseColumns._ID ("_id") and from NUMERIC_ID; all three
         * exist in the message table.
         */
        public static final String ID = "id";
        public static final String IS_INCOMING = "is_incoming";
        public static final String STATE = "state";
        public static final String TIME = "time";
        public static final String GAME_ID = "game_id";
        public static final String GAME_TITLE = "game_title";
        public static final String GAME_URL = "game_url";
        public static final String GAME_ICON = "game_icon";
        public static final String NUMERIC_ID = "numeric_id";

        public static final Uri CONTENT_URI =
                Uri.parse(CONTENT + MyContract.AUTHORITY + SLASH + TABLE_NAME);
    }

    public static final class  Person implements BaseColumns {

        static final String TABLE_NAME = "person";
        static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ru.mail.my.person";
        static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ru.mail.my.person";
        public static final String _ID_QUALIFIED = TABLE_NAME + "." + _ID;
        public static final String _ID_ALIASED = TABLE_NAME + "." + _ID + " AS " + _ID;
        public static final String UID = "uid";
        /**
         * Yields "person.uid AS uid", which keeps the person's uid under its plain name when
         * joined with dialog, whose USER_ID is also "uid".
         */
        public static final String UID_ALIASED = TABLE_NAME + "." + UID + " AS " + UID;
        public static final String UID_QUALIFIED = TABLE_NAME + "." + UID;
        /**
         * Separate column from FULL_NAME, so the table stores a lowercased copy of the name as
         * well as the original.
         */
        public static final String FULL_NAME_LOWERCASE = "full_name_lower";
        public static final String FULL_NAME = "full_name";
        public static final String FIRST_NAME = "first_name";
        public static final String LAST_NAME = "last_name";
        public static final String NICK = "nick";
        public static final String AVATAR_SMALL = "avatar_small";
        public static final String AVATAR_MIDDLE = "avatar_middle";
        public static final String AVATAR_BIG = "avatar_big";
        public static final String AVATAR_FULL = "avatar_full";
        public static final String AVATAR_FEED = "avatar_feed";
        public static final String IS_ONLINE = "is_online";
        public static final String HAS_PIC = "has_pic";
        public static final String IS_VIP = "is_vip";
        public static final String IS_MALE = "is_male";
        public static final String AGE = "age";
        public static final String COUNTRY_ID = "country_id";
        /**
         * The name columns here are "country", "region" and "city", not the "*_name" columns of
         * the geographic tables, so person rows carry the names themselves beside the *_ID
         * columns.
         */
        public static final String COUNTRY = "country";
        public static final String REGION_ID = "region_id";
        public static final String REGION = "region";
        public static final String CITY_ID = "city_id";
        public static final String CITY = "city";
        public static final String LAST_VISIT = "last_visit";
        public static final String EMAIL = "email";
        public static final String PHONE = "phone";
        public static final String PROTO_USER_TYPE = "proto_user_type";
        public static final String LAST_JOB_NAME = "job";
        public static final String DESCRIPTION = "description";
        public static final String LAST_EDUCATION_NAME = "education";

        public static final Uri CONTENT_URI =
                Uri.parse(CONTENT + MyContract.AUTHORITY + SLASH + TABLE_NAME);
    }
}
