/*
 * Abstract user model for the cache and IPC layers. It can be filled from a database Cursor row,
 * written back with writeToContentValues using the same column names, or sent between components
 * as a Parcel. Avatar URLs sit in a fixed-size array indexed by the AVATAR_* constants; only five
 * of the slots have cache columns. Identity depends on uid alone, and the Parcel constructor must
 * read fields in exactly the order writeToParcel writes them, after the SyncedObject portion.
 */
package ru.pelraro.my.remote.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.math.BigInteger;

import ru.pelraro.my.cache.Content;
import ru.pelraro.my.util.UserInfoHelper;

public abstract class User extends SyncedObject implements Parcelable, Content, Cloneable {

    /**
     * Indices into avatars. AVATARS_COUNT sizes the array, so AVATAR_INFOBLOCK_BIG (5) is the last
     * valid slot. It is the one slot with no cache column.
     */
    public static final int AVATAR_SMALL = 0;
    public static final int AVATAR_MIDDLE = 1;
    public static final int AVATAR_BIG = 2;
    public static final int AVATAR_FULL = 3;
    public static final int AVATAR_FEED = 4;
    public static final int AVATAR_INFOBLOCK_BIG = 5;
    public static final int AVATARS_COUNT = 6;

    /**
     * Parceled by name(). A null state is written as an empty string, which valueOf rejects, so it
     * reads back as null.
     */
    public enum FriendshipState {
        None,
        InvitationSent,
        InvitationReceived,
        Friend,
        Accepted
    }

    public String uid;

    public String link;

    public String picId;
    public String picBig;
    /**
     * Starts with AVATARS_COUNT empty slots. The Parcel constructor replaces it with whatever
     * array was written.
     */
    private String[] avatars = new String[AVATARS_COUNT];

    public String firstName;
    public String lastName;
    public String fullName;
    public String email;

    public boolean isInvisible;
    public boolean isVerified;

    /**
     * Defaults to true, which is the value kept when a Cursor has no is_male column.
     */
    public boolean isMale = true;
    public boolean isVip;
    public boolean isOnline;
    public boolean dialogsAllowed;
    public boolean hasPic;
    public int age;

    public String country;
    public int countryId;
    public String region;
    public int regionId;
    public String city;
    public int cityId;

    public Phone phone;
    public String nick;
    public String desc;

    public long lastVisit;
    public long visitTime;
    public long birthday;
    public String statusText;

    public int friendsCount;

    public int commonFriendsCount;
    public int groupsCount;
    public int publicPhotoCount;
    public int audioCount;
    public int appsCount;
    public int videoCount;

    public boolean isSuspended;
    public boolean isDeleted;
    public boolean isOnlyForFriends;

    public boolean isBlacklistedMe;

    public boolean viralForced;
    public FriendshipState friendshipState;


    public String avatarBigFiled;
    public String avatarHiresFiled;
    public String avatarThreadId;

    public User() {
    }

    /**
     * Reads the cursor's current row, so the caller must position it first. Each column is read on
     * its own: getColumnIndexOrThrow throws IllegalArgumentException for an absent column, and
     * catching it leaves that field at its default. This lets partial projections work. Integer
     * flags become true only when the value is exactly 1, e.g. 2 gives false.
     */
    public User(final Cursor cursor) {
        try {
            uid = cursor.getString(cursor.getColumnIndexOrThrow("uid"));
        } catch (IllegalArgumentException e) {
            //EMPTY
        }
        try {
            firstName = cursor.getString(cursor.getColumnIndexOrThrow("first_name"));
        } catch (IllegalArgumentException e) {
            //EMPTY
        }
        try {
            lastName = cursor.getString(cursor.getColumnIndexOrThrow("last_name"));
        } catch (IllegalArgumentException e) {
            //EMPTY
        }
        try {
            fullName = cursor.getString(cursor.getColumnIndexOrThrow("full_name"));
        } catch (IllegalArgumentException e) {
            //EMPTY
        }
        try {
            isMale = cursor.getInt(cursor.getColumnIndexOrThrow("is_male")) == 1;
        } catch (IllegalArgumentException e) {
            //EMPTY
        }
        try {
            isVip = cursor.getInt(cursor.getColumnIndexOrThrow("is_vip")) == 1;
        } catch (IllegalArgumentException e) {
            //EMPTY
        }
        try {
            isOnline = cursor.getInt(cursor.getColumnIndexOrThrow("is_online")) == 1;
        } catch (IllegalArgumentException e) {
            //EMPTY
        }
        try {
            age = cursor.getInt(cursor.getColumnIndexOrThrow("age"));
        } catch (IllegalArgumentException e) {
            //EMPTY
        }
        try {
            country = cursor.getString(cursor.getColumnIndexOrThrow("country"));
        } catch (IllegalArgumentException e) {
            //EMPTY
        }
        try {
            countryId = cursor.getInt(cursor.getColumnIndexOrThrow("country_id"));
        } catch (IllegalArgumentException e) {
            //EMPTY
        }
        try {
            region = cursor.getString(cursor.getColumnIndexOrThrow("region"));
        } catch (IllegalArgumentException e) {
            //EMPTY
        }
        try {
            regionId = cursor.getInt(cursor.getColumnIndexOrThrow("region_id"));
        } catch (IllegalArgumentException e) {
            //EMPTY
        }
        try {
            city = cursor.getString(cursor.getColumnIndexOrThrow("city"));
        } catch (IllegalArgumentException e) {
            //EMPTY
        }
        try {
            cityId = cursor.getInt(cursor.getColumnIndexOrThrow("city_id"));
        } catch (IllegalArgumentException e) {
            //EMPTY
        }
        try {
            nick = cursor.getString(cursor.getColumnIndexOrThrow("nick"));
        } catch (IllegalArgumentException e) {
            //EMPTY
        }
        try {
            email = cursor.getString(cursor.getColumnIndexOrThrow("email"));
        } catch (IllegalArgumentException e) {
            //EMPTY
        }
        try {
            // The stored value is the string produced by Phone.getHumanFormat in
            // writeToContentValues.
            phone = new Phone(cursor.getString(cursor.getColumnIndexOrThrow("phone")));
        } catch (IllegalArgumentException e) {
            //EMPTY
        }
        try {
            hasPic = cursor.getInt(cursor.getColumnIndexOrThrow("has_pic")) == 1;
        } catch (IllegalArgumentException e) {
            //EMPTY
        }
        try {
            lastVisit = cursor.getLong(cursor.getColumnIndexOrThrow("last_visit"));
        } catch (IllegalArgumentException e) {
            //EMPTY
        }
        try {
            desc = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        } catch (IllegalArgumentException e) {
            //EMPTY
        }
        try {
            // Only the small, middle, big, full and feed slots come from the cache, and picBig is
            // not filled here.
            avatars[AVATAR_SMALL] = cursor.getString(cursor.getColumnIndexOrThrow("avatar_small"));
        } catch (IllegalArgumentException e) {
            //EMPTY
        }
        try {
            avatars[AVATAR_MIDDLE] = cursor.getString(cursor.getColumnIndexOrThrow("avatar_middle"));
        } catch (IllegalArgumentException e) {
            //EMPTY
        }
        try {
            avatars[AVATAR_BIG] = cursor.getString(cursor.getColumnIndexOrThrow("avatar_big"));
        } catch (IllegalArgumentException e) {
            //EMPTY
        }
        try {
            avatars[AVATAR_FULL] = cursor.getString(cursor.getColumnIndexOrThrow("avatar_full"));
        } catch (IllegalArgumentException e) {
            //EMPTY
        }
        try {
            avatars[AVATAR_FEED] = cursor.getString(cursor.getColumnIndexOrThrow("avatar_feed"));
        } catch (IllegalArgumentException e) {
            //EMPTY
        }
    }

    /**
     * The dpi parameter is ignored.
     */
    @Deprecated
    public String getSmallAvatarUrl(int dpi) {
        return avatars[AVATAR_SMALL];
    }

    /**
     * The dpi parameter is ignored.
     */
    @Deprecated
    public String getBigAvatarUrl(int dpi) {
        return avatars[AVATAR_BIG];
    }

    /**
     * Only the upper bound is checked. A type of AVATARS_COUNT (6) or more returns null, while a
     * negative type reaches the array access and throws ArrayIndexOutOfBoundsException.
     */
    public String getAvatar(int type) {
        if (type < avatars.length) {
            return avatars[type];
        }
        return null;
    }

    /**
     * Out-of-range types skip the array but still reach the next check. A big avatar is also
     * copied into picBig, keeping the two in step when set through this method.
     */
    public void setAvatar(String url, int type) {
        if (type < avatars.length) {
            avatars[type] = url;
        }
        if (type == AVATAR_BIG) {
            picBig = url;
        }
    }

    /**
     * @return Id truncated to a 32-bit int
     */
    public int getShortId() {
        // uid must be a decimal integer string: a non-numeric uid throws NumberFormatException and
        // a null one throws NullPointerException. longValue keeps the low 64 bits and the int cast
        // keeps the low 32, e.g. "4294967297" (2^32 + 1) gives 1.
        long longVal = new BigInteger(uid).longValue();
        return (int)longVal;
    }

    public abstract String getFormUrl();

    /**
     * The lookahead requires the matched run to end right before a slash that ends link, e.g. a
     * link ending "/john/" yields "john"; the search itself is done by UserInfoHelper.regExSearch.
     */
    public String getLatinNickname() {
        return UserInfoHelper.regExSearch("[a-zA-Z0-9-_.]+(?=/$)", link);
    }

    @Override
    public int hashCode() {
        // Hashes uid only, matching equals. A null uid gives 31 * 1 + 0 = 31.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((uid == null) ? 0 : uid.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison: two different User subclasses with the same uid are never equal.
        if (getClass() != obj.getClass())
            return false;
        User other = (User) obj;
        if (uid == null) {
            if (other.uid != null)
                return false;
        } else if (!uid.equals(other.uid))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "User [firstName=" + firstName + ", lastName=" + lastName + ", fullName=" + fullName + ", uid=" + uid + ", email=" + email + "]";
    }

    /**
     * Reads the superclass fields first, then each field in writeToParcel's order; any change to
     * one method must be mirrored in the other. phone, desc, commonFriendsCount and viralForced
     * are not in the parcel, so a rebuilt object holds their defaults.
     */
    protected User(Parcel in) {
        super(in);
        firstName = in.readString();
        lastName = in.readString();
        fullName = in.readString();
        uid = in.readString();
        isMale = in.readByte() != 0;
        isVip = in.readByte() != 0;
        isOnline = in.readByte() != 0;
        friendsCount = in.readInt();
        age = in.readInt();
        country = in.readString();
        countryId = in.readInt();
        region = in.readString();
        regionId = in.readInt();
        city = in.readString();
        cityId = in.readInt();
        // The empty string written for a null state makes valueOf throw IllegalArgumentException,
        // which is turned back into null here.
        try {
            String stateName = in.readString();
            friendshipState = FriendshipState.valueOf(stateName);
        } catch (IllegalArgumentException e) {
            friendshipState = null;
        }
        nick = in.readString();
        email = in.readString();

        isInvisible = in.readByte() != 0;
        isVerified = in.readByte() != 0;

        lastVisit = in.readLong();
        visitTime = in.readLong();
        statusText = in.readString();

        link = in.readString();

        picBig = in.readString();
        // Replaces the default array, so the length becomes whatever was parceled.
        avatars = in.createStringArray();

        audioCount = in.readInt();
        publicPhotoCount = in.readInt();

        isSuspended = in.readByte() != 0;
        isDeleted = in.readByte() != 0;
        isOnlyForFriends = in.readByte() != 0;
        isBlacklistedMe = in.readByte() != 0;

        dialogsAllowed = in.readByte() != 0;
        hasPic = in.readByte() != 0;
        picId = in.readString();
        birthday = in.readLong();

        avatarBigFiled = in.readString();
        avatarHiresFiled = in.readString();
        avatarThreadId = in.readString();

        groupsCount = in.readInt();
        appsCount = in.readInt();
        videoCount = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(fullName);
        dest.writeString(uid);
        dest.writeByte((byte)(isMale ? 1 : 0));
        dest.writeByte((byte)(isVip ? 1 : 0));
        dest.writeByte((byte)(isOnline ? 1 : 0));
        dest.writeInt(friendsCount);
        dest.writeInt(age);
        dest.writeString(country);
        dest.writeInt(countryId);
        dest.writeString(region);
        dest.writeInt(regionId);
        dest.writeString(city);
        dest.writeInt(cityId);
        // An empty string stands for a null friendshipState because an enum name cannot be written
        // for null.
        String state = "";
        if (friendshipState != null) {
            state = friendshipState.name();
        }
        dest.writeString(state);
        dest.writeString(nick);
        dest.writeString(email);

        dest.writeByte((byte) (isInvisible ? 1 : 0));
        dest.writeByte((byte) (isVerified ? 1 : 0));

        dest.writeLong(lastVisit);
        dest.writeLong(visitTime);
        dest.writeString(statusText);

        dest.writeString(link);

        dest.writeString(picBig);
        dest.writeStringArray(avatars);

        dest.writeInt(audioCount);
        dest.writeInt(publicPhotoCount);

        dest.writeByte((byte) (isSuspended ? 1 : 0));
        dest.writeByte((byte) (isDeleted ? 1 : 0));
        dest.writeByte((byte) (isOnlyForFriends ? 1 : 0));
        dest.writeByte((byte) (isBlacklistedMe ? 1 : 0));

        dest.writeByte((byte) (dialogsAllowed ? 1 : 0));
        dest.writeByte((byte) (hasPic ? 1 : 0));
        dest.writeString(picId);
        dest.writeLong(birthday);

        dest.writeString(avatarBigFiled);
        dest.writeString(avatarHiresFiled);
        dest.writeString(avatarThreadId);

        dest.writeInt(groupsCount);
        dest.writeInt(appsCount);
        dest.writeInt(videoCount);
    }

    @Override
    public ContentValues writeToContentValues() {
        final ContentValues cv = new ContentValues();
        cv.put("uid", uid);
        cv.put("first_name", firstName);
        cv.put("last_name", lastName);
        cv.put("full_name", fullName);
        if (fullName != null) {
            cv.put("full_name_lower", fullName.toLowerCase());

        }
        cv.put("full_name", fullName);
        cv.put("is_male", isMale);
        cv.put("is_vip", isVip);
        cv.put("is_online", isOnline);
        cv.put("age", age);
        cv.put("country", country);
        cv.put("country_id", countryId);
        cv.put("region", region);
        cv.put("region_id", regionId);
        cv.put("city", city);
        cv.put("city_id", cityId);
        cv.put("nick", nick);
        cv.put("email", email);
        // Stores the human-readable phone string, or null when there is no Phone.
        cv.put("phone", phone == null ? null : phone.getHumanFormat());
        cv.put("has_pic", hasPic);
        cv.put("last_visit", lastVisit);
        cv.put("description", desc);
        // Writes the same five avatar slots the Cursor constructor reads; AVATAR_INFOBLOCK_BIG is
        // not stored.
        cv.put("avatar_small", avatars[AVATAR_SMALL]);
        cv.put("avatar_middle", avatars[AVATAR_MIDDLE]);
        cv.put("avatar_big", avatars[AVATAR_BIG]);
        cv.put("avatar_full", avatars[AVATAR_FULL]);
        cv.put("avatar_feed", avatars[AVATAR_FEED]);

        return cv;
    }

    /**
     * Builds a display name from first and last name, separated by one space when both are
     * present. When both are empty it falls back to nick, then email, e.g. firstName "Ann" with no
     * lastName gives "Ann". With every field empty it returns "".
     */
    public String getUserFullName() {
        StringBuilder userName = new StringBuilder();
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            if (!TextUtils.isEmpty(nick)) {
                userName.append(nick);
            } else if (!TextUtils.isEmpty(email)) {
                userName.append(email);
            }
        } else {
            if (!TextUtils.isEmpty(firstName)) {
                userName.append(firstName);
            }
            if (!TextUtils.isEmpty(lastName)) {
                if (userName.length() > 0) {
                    userName.append(" ");
                }
                userName.append(lastName);
            }
        }
        return userName.toString();
    }

}
