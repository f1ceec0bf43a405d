/*
 * Reads and writes the app's settings and session data in one private SharedPreferences file,
 * through static getters and setters that each map to a fixed key. Login state comes in through
 * saveAuthInfo, setPassword and saveUserInfo. isAuthorized checks it, and clearAuthorizationInfo
 * and clearUserInfo wipe it. The uid and two avatar keys are also cached in static fields; getters
 * read the file only when the field is not yet filled. setUnreg, saveAuthInfo and
 * clearAuthorizationInfo update the uid cache together with the stored uid. Lists are stored as
 * JSON array strings, push switches are packed into an integer bit mask, and the photo-safe
 * password is kept only as a salted digest from Utils.getStringSHA1.
 */
package ru.pelraro.my.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.R;
import ru.pelraro.my.fragment.photosafe.PhotoSafeFragment;
import ru.pelraro.my.remote.model.AuthorizationInfo;
import ru.pelraro.my.remote.model.Person;
import ru.pelraro.my.remote.model.User;

/**
 * All members are static and the constructor is private, so the class is never instantiated; every
 * method looks up the preferences file through getPref on each call.
 */
public class PrefUtils {
    /**
     * Uid that setUnreg(true) stores and caches, so that getUid returns a non-empty value during
     * an unregistered session.
     */
    private static final String UNREG_UID = "11111111";
    /**
     * Salt that getPasswordSHA combines with every photo-safe password; changing it makes every
     * stored digest stop matching, so checkPhotoSafePassword would reject all existing passwords.
     */
    private static final String PHOTOSAFE_PASSWORD_SALT = "5rJyfPmQAO2r4FwkPqEJ";
    /**
     * Prepended to a permission name to build a per-permission key, so each permission gets its
     * own boolean flag.
     */
    private static final String PREFIX_PERMISSION_REQUESTED = "permission:";

    // pref keys START
    private static final String PREF_UID = "uid";
    private static final String PREF_FIRST_NAME = "first_name";
    private static final String PREF_LAST_NAME = "last_name";
    private static final String PREF_FULL_NAME = "full_name";
    /**
     * Written by saveAuthInfo from AuthorizationInfo.expireIn and read back by loadAuthInfo
     * together with the save time in PREF_TOKEN_TIME.
     */
    private static final String PREF_EXPIRY_TIME = "expire_in";
    private static final String PREF_TOKEN_TIME = "auth_taken_timestamp";
    private static final String PREF_ACCESS_TOKEN = "access_token";
    private static final String PREF_REFRESH_TOKEN = "refresh_token";
    private static final String PREF_AVATAR = "avatar";
    private static final String PREF_AVATAR_MID_URL = "avatar_mid_url";
    private static final String PREF_IS_MALE = "is_male";
    private static final String PREF_FRIENDS_COUNT = "friends_count";
    private static final String PREF_USER_EMAIL = "email";
    private static final String PREF_AGE = "age";
    private static final String PREF_IS_UNREG = "is_unreg";
    private static final String PREF_USER_AVATAR_URL_RANDOM_KEY = "user_ava_random_key";
    private static final String PREF_PUSH_APPS = "push_apps";
    private static final String PREF_PUSH_NEW_MESSAGES = "push_new_messages";
    private static final String PREF_PUSH_FRIEND_REQUEST = "push_friend_request";
    private static final String PREF_PUSH_FRIEND_COMFIRM = "push_friend_confirm";
    private static final String PREF_PUSH_NEW_COMMENT = "push_new_comment";
    private static final String PREF_PUSH_BIRTHDAY = "push_birthday";
    private static final String PREF_PUSH_LIKES = "push_likes";
    private static final String PREF_GCM_ERROR_DISPLAYED = "gcm_error_displayed";
    private static final String PREF_VIRAL_PASSED = "viral_passed";
    private static final String PREF_PHONE_VERIFIED = "phone_verified";
    private static final String PREF_COVER_URL = "key_cover_url";
    private static final String PREF_REG_TOKEN = "mpop";
    private static final String PREF_LAST_RB_CLOSE_TIME_MS = "last_rb_close_time";
    private static final String PREF_LAST_VER_NOTIF_TIME_MS = "check_ver_last_notif_time";
    private static final String PREF_MASK = "mask";
    private static final String PREF_CODE_VERSION = "code_version";
    private static final String PREF_RE_REGISTRATION_STARTED = "re_registration_started";
    /**
     * Holds the password in the XOR-transformed form written by setPassword, not the plain text;
     * getPassword reverses the transform.
     */
    private static final String PREF_PASSWORD = "config";
    private static final String PREF_LOGIN = "login";
    private static final String PREF_COOKIE_FOR_IMAGES = "cookie_for_image";
    private static final String PREF_LAST_SUCCESSFUL_LOGIN = "last_successful_login";
    private static final String PREF_EMAIL_VERIF_TIME_MS = "check_verif_notif_time";
    private static final String PREF_IS_VIDEO_FIRST_PLAY = "first_video_playback";
    private static final String PREF_DIALOGS_LAST_SYNC = "dialog.last_sync";
    private static final String PREF_DIALOGS_COMET_SYNC = "dialog.comet_time";
    private static final String PREF_AVA_RANDOM_KEY = "ava_random_key";
    private static final String PREF_VIDEO_KEY = "video_key";
    private static final String PREF_INSTALL_UUID = "install_uuid";
    private static final String PREF_USE_CUSTOM_LOCALE = "custom_locale";
    private static final String PREF_EMAIL_LOADED = "email_loaded";
    private static final String PREF_IS_PHOTOSAFE_ENABLED = "is_photosafe_enabled";
    private static final String PREF_PS_ENABLED_DATE = "ps_enabled_date";
    private static final String PREF_PS_LAST_INDEXED = "ps_last_indexed";
    private static final String PREF_PS_CELL_UPLOAD = "ps_cell_upload";
    private static final String PREF_PS_NEXT_REQUEST_XID = "ps_next_req_xid";
    private static final String PREF_PS_NEXT_REQUEST_PRIMARY_ID = "ps_next_req_pid";
    /**
     * Holds only the salted digest; hasPhotoSafePassword treats the mere presence of this key as a
     * password being set.
     */
    private static final String PREF_PHOTOSAFE_PASSWORD_SHA = "photosafe_password_sha";
    private static final String PREF_PHOTOSAFE_GROUP_MODE = "photosafe_group_mode";
    private static final String PREF_TUTORIAL_SWIPE_SELECTION_SHOWN = "key_tutorial_sipe_selection_shown";
    private static final String PREF_MRIM_DISABLED_REDIRECT_URL = "mrim_disabled_url";
    private static final String SEC_STEP_CONTINUE_URL = "sec_step_continue_url";
    private static final String IS_IN_SEC_STEP = "is_in_sec_step";
    private static final String TSA_COOKIE = "tsa_cookie";
    private static final String GARAGE_ID_COOKIE = "garage_id_cookie";
    private static final String ACTIVE_PROMOBLOCKS = "active_promoblocks";
    private static final String SELECTED_CATEGORIES = "selected_categories";
    /**
     * Last phone book hash saved by setPhoneBookHashCode; isPhoneBookChanged compares against it,
     * with 0 as the default.
     */
    private static final String PHONE_BOOK_HASH_CODE = "phone_book_hash_code";
    private static final String PHONE_BOOK_READ_ALLOWED = "phone_book_read_allowed";
    // pref keys END

    private static String sUid;
    /**
     * Filled lazily by getAvatarRandomKey. Null means not loaded yet; an empty stored value is
     * cached as "" and not re-read.
     */
    private static String sAvatarRandomKey;
    /**
     * Same lazy cache as sAvatarRandomKey, for the user avatar key, filled by
     * getUserAvatarRandomKey.
     */
    private static String sUserAvatarRandomKey;

    private PrefUtils() {
    }

    /**
     * False until setUnreg(true) has been applied.
     */
    public static boolean isUnregUser() {
        return getPref().getBoolean(PREF_IS_UNREG, false);
    }

    /**
     * Writes the flag and the uid in one edit. Entering unregistered mode stores UNREG_UID and
     * caches it in sUid. Leaving it removes the stored uid and clears the cache, so the next
     * getUid reads the file again and gets an empty string.
     */
    public static void setUnreg(boolean isUnreg) {
        SharedPreferences.Editor editor = getPref().edit();
        editor.putBoolean(PREF_IS_UNREG, isUnreg);

        if (isUnreg) {
            sUid = UNREG_UID;
            editor.putString(PREF_UID, UNREG_UID);
        } else {
            sUid = null;
            editor.remove(PREF_UID);
        }

        editor.apply();
    }

    /**
     * Stores the tokens, uid and expiry in one commit and stamps PREF_TOKEN_TIME with the current
     * wall-clock time, so the expiry can be measured from the moment of saving. sUid is updated at
     * once so getUid does not return an older cached uid. info must be non-null.
     */
    public static void saveAuthInfo(AuthorizationInfo info) {
        SharedPreferences.Editor editor = getPref().edit();
        editor.putString(PREF_ACCESS_TOKEN, info.accessToken);
        editor.putString(PREF_REFRESH_TOKEN, info.refreshToken);
        editor.putString(PREF_UID, info.uid);
        editor.putInt(PREF_EXPIRY_TIME, info.expireIn);
        editor.putLong(PREF_TOKEN_TIME, System.currentTimeMillis());
        sUid = info.uid;
        editor.apply();
    }

    /**
     * Missing keys come back as empty strings and zeros rather than nulls, so a session that was
     * never saved yields an AuthorizationInfo with authTimestamp 0.
     */
    public static AuthorizationInfo loadAuthInfo() {
        SharedPreferences pref = getPref();
        AuthorizationInfo info = new AuthorizationInfo();
        info.accessToken = pref.getString(PREF_ACCESS_TOKEN, "");
        info.refreshToken = pref.getString(PREF_REFRESH_TOKEN, "");
        info.uid = pref.getString(PREF_UID, "");
        info.expireIn = pref.getInt(PREF_EXPIRY_TIME, 0);
        info.authTimestamp = pref.getLong(PREF_TOKEN_TIME, 0L);
        return info;
    }

    /**
     * All three conditions must hold: a saved timestamp, a non-empty access token and the "new_a"
     * flag. setPassword is the only method here that writes that flag, and clearAuthorizationInfo
     * leaves it in place.
     */
    public static boolean isAuthorized() {
        SharedPreferences pref = getPref();
        String access = pref.getString(PREF_ACCESS_TOKEN, null);
        long tokenTaken = pref.getLong(PREF_TOKEN_TIME, 0);
        boolean newAuth = pref.getBoolean("new_a", false);
        return tokenTaken != 0 && !TextUtils.isEmpty(access) && newAuth;
    }

    /**
     * Removes the session tokens, uid, stored login and password, the image cookie and the
     * phone-book permission flag in one commit, then drops the cached uid. Profile fields,
     * previous logins and the "new_a" flag are kept; clearUserInfo handles the profile.
     */
    public static void clearAuthorizationInfo() {
        SharedPreferences.Editor editor = getPref().edit();
        editor.remove(PREF_ACCESS_TOKEN);
        editor.remove(PREF_REFRESH_TOKEN);
        editor.remove(PREF_UID);
        editor.remove(PREF_EXPIRY_TIME);
        editor.remove(PREF_TOKEN_TIME);
        editor.remove(PREF_MASK);
        editor.remove(PREF_PASSWORD);
        editor.remove(PREF_LOGIN);
        editor.remove(PREF_COOKIE_FOR_IMAGES);
        editor.remove(PHONE_BOOK_READ_ALLOWED);
        editor.apply();

        sUid = null;
    }

    public static String getAccessToken() {
        return getPref().getString(PREF_ACCESS_TOKEN, "");
    }

    public static String getRefreshToken() {
        return getPref().getString(PREF_REFRESH_TOKEN, "");
    }

    /**
     * Same as getRefreshToken() but reads through the given context instead of the application
     * instance.
     */
    public static String getRefreshToken(Context context) {
        return getPref(context).getString(PREF_REFRESH_TOKEN, "");
    }

    /**
     * Returns the cached uid when it is non-empty; otherwise reads the file and caches the result.
     * Because the check uses isEmpty, an empty stored uid makes every call read the file again
     * until a uid is saved. saveUserInfo writes PREF_UID without touching this cache.
     */
    public static String getUid() {
        String uid = sUid;
        if (TextUtils.isEmpty(uid)) {
            uid = getPref().getString(PREF_UID, "");
            sUid = uid;
        }
        return uid;
    }

    /**
     * Same lookup and caching as getUid(), reading through the supplied context; both overloads
     * share sUid.
     */
    public static String getUid(Context context) {
        String uid = sUid;
        if (TextUtils.isEmpty(uid)) {
            uid = getPref(context).getString(PREF_UID, "");
            sUid = uid;
        }
        return uid;
    }

    /**
     * Calls equals on the current uid, so a null srcUid gives false and an empty stored uid
     * matches only an empty argument.
     */
    public static boolean isCurrentUser(String srcUid) {
        return getUid().equals(srcUid);
    }

    /**
     * Looks up the private preferences file by name on every call. MyWorldApp.getInstance() must
     * already return the application, since every method without a Context parameter goes through
     * here.
     */
    public static SharedPreferences getPref() {
        return MyWorldApp.getInstance().getSharedPreferences("ru.pelraro.my.shared-pref", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences("ru.pelraro.my.shared-pref", Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor editPref() {
        return getPref().edit();
    }

    // ***********************************************************
    //                     Saved logins
    // ***********************************************************
    private static final String PREF_PREVIOUS_LOGINS = "auth_logins_list";

    /**
     * Key for the older string-set format of saved logins; checkOldPreviousLogins reads it once
     * and then removes it.
     */
    @Deprecated
    private static final String PREF_OLD_PREVIOUS_LOGINS = "auth_previous_logins";

    /**
     * Moves logins from the old string-set key into the JSON list key, then deletes the old key,
     * so the move happens at most once. A set has no order, so migrated logins are saved in the
     * set's iteration order. Any list already stored under the new key is overwritten.
     */
    private static void checkOldPreviousLogins() {
        SharedPreferences pref = getPref();
        if (pref.contains(PREF_OLD_PREVIOUS_LOGINS)) {
            Set<String> oldLogins = pref.getStringSet(PREF_OLD_PREVIOUS_LOGINS, null);
            if (oldLogins != null) {
                savePreviousLogins(new ArrayList<String>(oldLogins));
            }

            pref.edit().remove(PREF_OLD_PREVIOUS_LOGINS).apply();
        }
    }

    /**
     * Runs the migration first so old-format logins are included; returns null when nothing is
     * stored.
     */
    public static ArrayList<String> getPreviousAuthLogins() {
        checkOldPreviousLogins();
        return getArrayList(PREF_PREVIOUS_LOGINS);
    }

    /**
     * Replaces the whole stored list, so callers must pass the full list, not just a new entry.
     */
    public static void savePreviousLogins(ArrayList<String> logins) {
        saveArrayList(PREF_PREVIOUS_LOGINS, logins);
    }

    /**
     * Overwrites only the access token, leaving PREF_TOKEN_TIME and the other session keys
     * unchanged.
     */
    @Deprecated
    public static void saveInvalidAccessToken(String token) {
        SharedPreferences.Editor editor = getPref().edit();
        editor.putString(PREF_ACCESS_TOKEN, token);
        editor.apply();
    }

    public static String getCoverUrl() {
        return getPref().getString(PREF_COVER_URL, null);
    }

    public static void setCoverUrl(String url) {
        getPref().edit().putString(PREF_COVER_URL, url).apply();
    }

    /**
     * Writes the profile fields in one commit. Avatar URLs are written only when present, so a
     * user without avatars keeps any URLs stored earlier. PREF_UID is written here too, but sUid
     * is not updated.
     */
    public static void saveUserInfo(User user) {
        SharedPreferences.Editor editor = getPref().edit();
        editor.putString(PREF_FIRST_NAME, user.firstName);
        editor.putString(PREF_LAST_NAME, user.lastName);
        editor.putString(PREF_FULL_NAME, user.fullName);
        editor.putString(PREF_UID, user.uid);
        editor.putBoolean(PREF_IS_MALE, user.isMale);

        String avatarUrl = user.getAvatar(User.AVATAR_SMALL);
        if (avatarUrl != null) {
            editor.putString(PREF_AVATAR, avatarUrl);
        }

        String midAvatarUrl = user.getAvatar(User.AVATAR_MIDDLE);
        if (midAvatarUrl != null) {
            editor.putString(PREF_AVATAR_MID_URL, midAvatarUrl);
        }

        editor.putInt(PREF_FRIENDS_COUNT, user.friendsCount);

        editor.putInt(PREF_AGE, user.age);

        editor.putString(PREF_USER_EMAIL, user.email);
        editor.apply();
    }

    /**
     * Builds a Person from the stored fields, each with its own fallback: names are null except
     * fullName, which defaults to "", isMale is true and age is 0. hasPic is set only when a small
     * avatar URL is stored. friendsCount is not read back here; getFriendsCount returns it.
     */
    public static User getUserInfo() {
        User user = new Person();
        SharedPreferences pref = getPref();
        user.firstName = pref.getString(PREF_FIRST_NAME, null);
        user.lastName = pref.getString(PREF_LAST_NAME, null);
        user.fullName = pref.getString(PREF_FULL_NAME, "");
        user.uid = pref.getString(PREF_UID, null);

        String avatar = pref.getString(PREF_AVATAR, null);
        if (avatar != null) {
            user.setAvatar(avatar, User.AVATAR_SMALL);
            user.hasPic = true;
        }

        String midAvatar = pref.getString(PREF_AVATAR_MID_URL, null);
        if (midAvatar != null) {
            user.setAvatar(midAvatar, User.AVATAR_MIDDLE);
        }

        user.isMale = pref.getBoolean(PREF_IS_MALE, true);
        user.age = pref.getInt(PREF_AGE, 0);
        user.email = pref.getString(PREF_USER_EMAIL, null);
        return user;
    }

    public static String getUserEmail() {
        return getPref().getString(PREF_USER_EMAIL, null);
    }

    public static void setUserEmail(String email) {
        getPref().edit().putString(PREF_USER_EMAIL, email).apply();
    }

    public static int getFriendsCount() {
        return getPref().getInt(PREF_FRIENDS_COUNT, 0);
    }

    /**
     * Overwrites the profile keys with the values of a newly built Person. Avatar keys stay when
     * that Person has no avatar URL, because saveUserInfo skips null avatars.
     */
    public static void clearUserInfo() {
        saveUserInfo(new Person());
    }

    /**
     * Resets both dialog sync timestamps, so getLastDialogSync and getLastCometResponseTime return
     * 0 afterwards.
     */
    public static void clearSessionRelatedPrefs() {
        SharedPreferences.Editor editor = getPref().edit();
        editor.remove(PREF_DIALOGS_LAST_SYNC);
        editor.remove(PREF_DIALOGS_COMET_SYNC);
        editor.apply();
    }

    public static boolean isGcmErrorDisplayed() {
        return getPref().getBoolean(PREF_GCM_ERROR_DISPLAYED, false);
    }

    public static void setGcmErrorDisplayed(boolean gcmErrorDisplayed) {
        SharedPreferences.Editor editor = getPref().edit();
        editor.putBoolean(PREF_GCM_ERROR_DISPLAYED, gcmErrorDisplayed);
        editor.apply();
    }

    /**
     * -1 means no code version has been stored yet.
     */
    public static int getCodeVersion() {
        return getPref().getInt(PREF_CODE_VERSION, -1);
    }

    public static void setCodeVersion(int version) {
        SharedPreferences.Editor editor = getPref().edit();
        editor.putInt(PREF_CODE_VERSION, version);
        editor.apply();
    }

    public static boolean isReRegistrationStarted() {
        return getPref().getBoolean(PREF_RE_REGISTRATION_STARTED, false);
    }

    public static void setReRegistrationStarted(boolean reRegistrationStarted) {
        SharedPreferences.Editor editor = getPref().edit();
        editor.putBoolean(PREF_RE_REGISTRATION_STARTED, reRegistrationStarted);
        editor.apply();
    }

    public static String getLogin() {
        return getPref().getString(PREF_LOGIN, "");
    }

    public static void setLogin(String login) {
        SharedPreferences.Editor editor = getPref().edit();
        editor.putString(PREF_LOGIN, login);
        editor.apply();
    }

    public static String getLogin(Context context) {
        return getPref(context).getString(PREF_LOGIN, "");
    }

    /**
     * Also writes the login to the debug log at error level.
     */
    public static void setLastSuccessfulLogin(String login) {
        DebugLog.e("TEMP", "set last successful login: " + login);
        getPref().edit().putString(PREF_LAST_SUCCESSFUL_LOGIN, login).apply();
    }

    public static String getLastSuccessfulLogin() {
        return getPref().getString(PREF_LAST_SUCCESSFUL_LOGIN, null);
    }

    /**
     * Reverses setPassword. The stored string is turned back into bytes, each byte is XORed with 3
     * again, and the bytes are turned back into a string. XOR with the same value undoes itself:
     * 0x61 ^ 3 = 0x62 and 0x62 ^ 3 = 0x61. Any exception is logged and the empty string is
     * returned.
     */
    public static String getPassword() {
        String sPw = "";
        try {
            String password = getPref().getString(PREF_PASSWORD, "");
            byte[] bPW = SimpleCrypto.toByte(password);

            for (int i = 0, ln = bPW.length; i < ln; ++i) {
                bPW[i] = (byte) (bPW[i] ^ 3);
            }

            sPw = SimpleCrypto.fromHex(SimpleCrypto.toHex(bPW));
        } catch (Exception e) {
            DebugLog.printStackTrace(e);
        }

        return sPw;
    }

    /**
     * Converts the password to bytes through SimpleCrypto, XORs each byte with 3 and stores
     * SimpleCrypto.toHex of the result. It then sets the "new_a" flag that isAuthorized requires.
     * If a conversion throws, nothing is written and the flag stays as it was.
     */
    public static void setPassword(String pw) {
        try {
            byte[] bPW = SimpleCrypto.toByte(SimpleCrypto.toHex(pw));

            for (int i = 0, ln = bPW.length; i < ln; ++i) {
                bPW[i] = (byte) (bPW[i] ^ 3);
            }

            String password = SimpleCrypto.toHex(bPW);

            SharedPreferences.Editor editor = getPref().edit();
            editor.putString(PREF_PASSWORD, password);
            editor.putBoolean("new_a", true);
            editor.apply();
        } catch (Exception e) {
            DebugLog.printStackTrace(e);
        }
    }

    private static String getKey(Context context) {
        String key = null;
        try {
            String mask = getKeyPart();
            if (TextUtils.isEmpty(mask)) {
                mask = String.valueOf(new SecureRandom().nextLong());
                setKeyPart(mask);
            }

            StringBuilder keyBuild = new StringBuilder("");
            keyBuild.append(mask).append(android.R.drawable.list_selector_background);

            if (!TextUtils.isEmpty(Build.ID)) {
                keyBuild.append(Build.ID);
            }
            key = keyBuild.toString();
        } catch (Exception e) {
            DebugLog.printStackTrace(e);
        }

        return key;
    }

    private static String getKeyPart() {
        return getPref().getString(PREF_MASK, "");
    }

    private static void setKeyPart(String key) {
        SharedPreferences.Editor editor = getPref().edit();
        editor.putString(PREF_MASK, key);
        editor.apply();
    }

    /**
     * Returns 0 when no time has been stored.
     */
    public static Long getLastNewVersionNotifTime() {
        return getPref().getLong(PREF_LAST_VER_NOTIF_TIME_MS, 0);
    }

    /**
     * A null timeMs throws when it is unboxed for putLong.
     */
    public static void setLastNewVersionNotifTime(Long timeMs) {
        getPref().edit().putLong(PREF_LAST_VER_NOTIF_TIME_MS, timeMs).apply();
    }

    public static Long getLastVerifNotifTime() {
        return getPref().getLong(PREF_EMAIL_VERIF_TIME_MS, 0);
    }

    public static void setLastVerifNotifTime(Long timeMs) {
        getPref().edit().putLong(PREF_EMAIL_VERIF_TIME_MS, timeMs).apply();
    }

    public static void setLastRbBannerCloseTimeMs(long time) {
        editPref().putLong(PREF_LAST_RB_CLOSE_TIME_MS, time).apply();
    }

    public static Long getLastRbBannerCloseTimeMs() {
        return getPref().getLong(PREF_LAST_RB_CLOSE_TIME_MS, 0);
    }

    /**
     * Cookie header sent with requests for private images.
     */
    public static String getCookieForPrivateImage() {
        return getPref().getString(PREF_COOKIE_FOR_IMAGES, null);
    }

    public static String getMpopToken() {
        return getPref().getString(PREF_REG_TOKEN, "");
    }

    public static void setMpopToken(String mpopToken) {
        getPref().edit().putString(PREF_REG_TOKEN, mpopToken).apply();
    }

    public static boolean isPhoneVerified() {
        return getPref().getBoolean(PREF_PHONE_VERIFIED, false);
    }

    public static void setPhoneVerified(boolean phoneVerified) {
        getPref().edit().putBoolean(PREF_PHONE_VERIFIED, phoneVerified).apply();
    }

    /**
     * Packs the push switches into a bit mask and returns it as a decimal string; a switch that
     * was never saved counts as on.
     */
    public static String getPushSettings() {
        SharedPreferences pref = getPref();

        // 2047 has bits 0 to 10 set. Bits 6, 7 and 8 are never changed below, so they are always 1
        // in the result.
        int result = 2047;

        result = setNbit(result, pref.getBoolean(PREF_PUSH_NEW_MESSAGES, true), 0);
        result = setNbit(result, pref.getBoolean(PREF_PUSH_FRIEND_REQUEST, true), 1);
        result = setNbit(result, pref.getBoolean(PREF_PUSH_FRIEND_COMFIRM, true), 2);
        result = setNbit(result, pref.getBoolean(PREF_PUSH_NEW_COMMENT, true), 3);
        result = setNbit(result, pref.getBoolean(PREF_PUSH_BIRTHDAY, true), 4);
        result = setNbit(result, pref.getBoolean(PREF_PUSH_LIKES, true), 5);

        // One switch controls three bits. Bit 11 starts clear in 2047 and is set only when apps is
        // true. With every switch on the result is 4095; with only apps off it is 2047 minus 512
        // and 1024, which is 511.
        boolean apps = pref.getBoolean(PREF_PUSH_APPS, true);
        result = setNbit(result, apps, 9);
        result = setNbit(result, apps, 10);
        result = setNbit(result, apps, 11);

        return Integer.toString(result);
    }

    public static boolean isPushVibrationEnabled() {
        return getPref().getBoolean("push_vibro", true);
    }

    /**
     * Returns number with bit idx set when bit is true and cleared otherwise; for example,
     * setNbit(2047, false, 0) gives 2046 and setNbit(2047, true, 11) gives 4095.
     */
    private static int setNbit(int number, boolean bit, int idx) {
        if (bit) {
            number = number | (1 << idx);
        } else {
            number = number & ~(1 << idx);
        }

        return number;
    }

    // avatar
    public static String getAvatarRandomKey() {
        // A null field means not loaded. Once loaded, even "" is kept, and the file is not read
        // again until setAvatarRandomKey runs.
        String key = sAvatarRandomKey;
        if (key == null) {
            key = getPref().getString(PREF_AVA_RANDOM_KEY, "");
            sAvatarRandomKey = key;
        }
        return key;
    }

    /**
     * Writes the file and the cache together, so later getAvatarRandomKey calls see the new key
     * without rereading.
     */
    public static void setAvatarRandomKey(String key) {
        SharedPreferences.Editor editor = getPref().edit();
        editor.putString(PREF_AVA_RANDOM_KEY, key);
        editor.apply();
        sAvatarRandomKey = key;
    }

    /**
     * Same caching as getAvatarRandomKey, on its own key and field.
     */
    public static String getUserAvatarRandomKey() {
        String key = sUserAvatarRandomKey;
        if (key == null) {
            key = getPref().getString(PREF_USER_AVATAR_URL_RANDOM_KEY, "");
            sUserAvatarRandomKey = key;
        }
        return key;
    }

    public static void setUserAvatarRandomKey(String key) {
        SharedPreferences.Editor editor = getPref().edit();
        editor.putString(PREF_USER_AVATAR_URL_RANDOM_KEY, key);
        editor.apply();
        sUserAvatarRandomKey = key;
    }

    /**
     * Entries are stored as ";" + uid, for example ";42;77". Appending ";" gives ";42;77;", so
     * searching for ";77;" matches whole uids only, and uid "7" does not match "77".
     */
    public static boolean isViralPassed() {
        return (getPref().getString(PREF_VIRAL_PASSED, "") + ";").contains(";" + getUid() + ";");
    }

    /**
     * Appends the current uid without checking for an existing entry, so repeated calls add
     * duplicate entries.
     */
    public static void recordViralPass() {
        SharedPreferences pref = getPref();
        String passed = pref.getString(PREF_VIRAL_PASSED, "");
        pref.edit().putString(PREF_VIRAL_PASSED, passed + ";" + getUid()).apply();
    }

    /**
     * Serialises the list with JSONArray and stores it as one string, replacing any previous
     * value.
     */
    private static <T> void saveArrayList(String key, ArrayList<T> arr) {
        JSONArray array = new JSONArray(arr);
        getPref().edit()
                .putString(key, array.toString())
                .apply();
    }

    /**
     * Returns null when the key is missing or empty. When the JSON does not parse, it returns an
     * empty or partly filled list, keeping the items collected before the exception. Elements are
     * cast unchecked to T, so a wrong element type shows up only where the caller uses the
     * element.
     */
    private static <T> ArrayList<T> getArrayList(String key) {
        String jsonArray = getPref().getString(key, null);

        ArrayList<T> items = new ArrayList<>();
        if (TextUtils.isEmpty(jsonArray)) {
            return null;
        }
        JSONArray array;
        try {
            array = new JSONArray(jsonArray);
            for (int i = 0; i < array.length(); i++) {
                items.add((T) array.get(i));
            }
        } catch (JSONException e) {
            DebugLog.d("PrefUtils", "Failed to parse promoblocks", e);
        }
        return items;
    }

    private static void removePref(String key) {
        getPref().edit().remove(key).apply();
    }


    public static void saveActivePromoBlocks(ArrayList<Integer> promoBlocks) {
        saveArrayList(ACTIVE_PROMOBLOCKS, promoBlocks);
    }

    /**
     * Returns null when no promo blocks have been saved, or after clearActivePromoBlocks.
     */
    public static ArrayList<Integer> getActivePromoBlocks() {
        return getArrayList(ACTIVE_PROMOBLOCKS);
    }

    public static void clearActivePromoBlocks() {
        removePref(ACTIVE_PROMOBLOCKS);
    }

    public static void saveCategories(ArrayList<Integer> arr) {
        saveArrayList(SELECTED_CATEGORIES, arr);
    }

    /**
     * Unlike getActivePromoBlocks, returns an empty list rather than null when nothing is stored,
     * and casts each parsed element to Integer directly.
     */
    public static ArrayList<Integer> getCategories() {
        ArrayList<Integer> items = new ArrayList<>();
        JSONArray array;
        String jsonArray = getPref().getString(SELECTED_CATEGORIES, null);
        if (TextUtils.isEmpty(jsonArray)) {
            return items;
        }
        try {
            array = new JSONArray(jsonArray);
            for (int i = 0; i < array.length(); i++) {
                items.add((Integer) array.get(i));
            }
        } catch (JSONException e) {
            DebugLog.d("PrefUtils", "Failed to parse categories", e);
        }
        return items;
    }

    public static void clearCategories() {
        removePref(SELECTED_CATEGORIES);
    }

    /**
     * Removes the first entry for uid and keeps the ";"-prefixed format. With ";42;77" and uid
     * "77", the search in ";42;77;" finds index 3; the result is ";42" plus the text after index 3
     * + 2 + 1, so ";42". Any duplicates that recordViralPass added after the first are left in
     * place.
     */
    public static void clearViralPass(String uid) {
        SharedPreferences pref = getPref();
        String passed = pref.getString(PREF_VIRAL_PASSED, "");
        // entries are stored as ";" + uid
        int idx = (passed + ";").indexOf(";" + uid + ";");
        // When the uid has no entry, the stored value is left untouched.
        if (idx < 0) {
            return;
        }
        StringBuilder builder = new StringBuilder(passed.length())
                .append(passed.substring(0, idx))
                .append(passed.substring(idx + uid.length() + 1));
        pref.edit().putString(PREF_VIRAL_PASSED, builder.toString()).apply();
    }

    public static void clearViralPasses() {
        getPref().edit().remove(PREF_VIRAL_PASSED).apply();
    }

    /**
     * 0 when no sync has been logged yet or after clearSessionRelatedPrefs.
     */
    public static long getLastDialogSync() {
        return getPref().getLong(PREF_DIALOGS_LAST_SYNC, 0);
    }

    /**
     * Records the device's wall-clock time.
     */
    public static void logDialogSync() {
        getPref().edit().putLong(PREF_DIALOGS_LAST_SYNC, System.currentTimeMillis()).apply();
    }

    public static long getLastCometResponseTime() {
        return getPref().getLong(PREF_DIALOGS_COMET_SYNC, 0);
    }

    public static void logCometSync() {
        getPref().edit().putLong(PREF_DIALOGS_COMET_SYNC, System.currentTimeMillis()).apply();
    }

    /**
     * Generates a random UUID on the first call and returns the same value afterwards. apply
     * updates the in-memory preferences at once, so the getString below already sees the new
     * value.
     */
    public static String getInstallUUID() {
        SharedPreferences pref = getPref();
        if (!pref.contains(PREF_INSTALL_UUID)) {
            pref.edit().putString(PREF_INSTALL_UUID, UUID.randomUUID().toString()).apply();
        }
        return pref.getString(PREF_INSTALL_UUID, "");
    }

    public static String getVideoKey() {
        return getPref().getString(PREF_VIDEO_KEY, "");
    }

    public static void setVideoKey(String key) {
        getPref().edit().putString(PREF_VIDEO_KEY, key).apply();
    }

    /**
     * True until setFirstVideoPlayback(false) has been stored.
     */
    public static boolean isFirstVideoPlayback() {
        return getPref().getBoolean(PREF_IS_VIDEO_FIRST_PLAY, true);
    }

    public static void setFirstVideoPlayback(boolean isFirst) {
        getPref().edit().putBoolean(PREF_IS_VIDEO_FIRST_PLAY, isFirst).apply();
    }

    public static void setIsEmailLoaded(boolean isEmailLoaded) {
        getPref().edit().putBoolean(PREF_EMAIL_LOADED, isEmailLoaded).apply();
    }

    public static boolean isEmailLoaded() {
        return getPref().getBoolean(PREF_EMAIL_LOADED, false);
    }

    /**
     * Returns -1 unless setLanguageIndex has turned on the custom-locale flag. It then parses the
     * string stored under the key from R.string.prefs_language_key, with "-1" as the fallback. A
     * stored value that is not an integer makes parseInt throw NumberFormatException.
     */
    public static int getLanguageIndex() {
        boolean useCustomLocale = getPref().getBoolean(PREF_USE_CUSTOM_LOCALE, false);
        if (useCustomLocale) {
            Context applicationContext = MyWorldApp.getInstance().getApplicationContext();
            Resources resources = applicationContext.getResources();
            return Integer.parseInt(getPref().getString(resources.getString(R.string.prefs_language_key), "-1"));
        } else {
            return -1;
        }
    }

    /**
     * Stores the index as a string under the resource-defined key and turns on the custom-locale
     * flag in the same commit, matching how getLanguageIndex reads it.
     */
    public static void setLanguageIndex(int languageIndex) {
        getPref().edit().putBoolean(PREF_USE_CUSTOM_LOCALE, true).putString(MyWorldApp.getInstance().getApplicationContext().getResources().getString(R.string.prefs_language_key), String.valueOf(languageIndex)).apply();
    }

    // photosafe
    public static boolean isPhotoSafeEnabled() {
        return getPref().getBoolean(PREF_IS_PHOTOSAFE_ENABLED, false);
    }

    /**
     * Disabling also resets the upload start date, the last indexed id, the cellular upload flag
     * and the pending request ids; enabling leaves them as they are.
     */
    public static void setPhotoSafeEnabled(boolean v) {
        editPref().putBoolean(PREF_IS_PHOTOSAFE_ENABLED, v).apply();

        if (!v) { // clear photo-safe data
            setPsAutouploadEnabledDate(0);
            setPhotoSafeLastIndexedId(0);
            setPsCellularUploadEnabled(false);
            setPsLastRequest(new Pair<String, String>(null, null));
        }
    }

    /**
     * 0 means unset; setPhotoSafeEnabled(false) writes 0 here.
     */
    public static int getPsAutouploadEnabledDate() {
        return getPref().getInt(PREF_PS_ENABLED_DATE, 0);
    }

    public static void setPsAutouploadEnabledDate(int v) {
        getPref().edit().putInt(PREF_PS_ENABLED_DATE, v).apply();
    }

    public static boolean isPsCellularUploadEnabled() {
        return getPref().getBoolean(PREF_PS_CELL_UPLOAD, false);
    }

    public static void setPsCellularUploadEnabled(boolean v) {
        getPref().edit().putBoolean(PREF_PS_CELL_UPLOAD, v).apply();
    }

    /**
     * Either element can be null when unset or after setPsLastRequest was given null parts.
     */
    public static Pair<String, String> getPsLastRequest() {
        String xid = getPref().getString(PREF_PS_NEXT_REQUEST_XID, null);
        String pid = getPref().getString(PREF_PS_NEXT_REQUEST_PRIMARY_ID, null);

        return new Pair<>(xid, pid);
    }

    /**
     * Writes the two ids in separate commits; a null element removes its key, since putString with
     * null acts as remove.
     */
    public static void setPsLastRequest(Pair<String, String> req) {
        getPref().edit().putString(PREF_PS_NEXT_REQUEST_XID, req.first).apply();
        getPref().edit().putString(PREF_PS_NEXT_REQUEST_PRIMARY_ID, req.second).apply();
    }

    public static long getPhotoSafeLastIndexedId() {
        return getPref().getLong(PREF_PS_LAST_INDEXED, 0);
    }

    public static void setPhotoSafeLastIndexedId(long v) {
        getPref().edit().putLong(PREF_PS_LAST_INDEXED, v).apply();
    }

    /**
     * An empty or null password removes the digest, which makes hasPhotoSafePassword return false;
     * otherwise only the salted digest is stored.
     */
    public static void setPhotoSafePassword(String pwd) {
        if (TextUtils.isEmpty(pwd)) {
            getPref().edit().remove(PREF_PHOTOSAFE_PASSWORD_SHA).apply();
        } else {
            getPref().edit().putString(PREF_PHOTOSAFE_PASSWORD_SHA, getPasswordSHA(pwd)).apply();
        }
    }

    /**
     * Compares the stored digest with the digest of the input. getPasswordSHA maps empty input to
     * null, and TextUtils.equals treats two nulls as equal, so when no digest is stored an empty
     * or null input returns true.
     */
    public static boolean checkPhotoSafePassword(String password) {
        return TextUtils.equals(getPref().getString(PREF_PHOTOSAFE_PASSWORD_SHA, null), getPasswordSHA(password));
    }

    /**
     * Checks only whether the key is present, not its value.
     */
    public static boolean hasPhotoSafePassword() {
        return getPref().contains(PREF_PHOTOSAFE_PASSWORD_SHA);
    }

    /**
     * The mode is stored as the enum constant's name. A missing, empty or unknown name falls back
     * to GROUP_DATE_DAY, so renaming a constant resets users to that mode instead of failing.
     */
    public static PhotoSafeFragment.GroupMode getPhotoSafeGroupMode() {
        String mode = getPref().getString(PREF_PHOTOSAFE_GROUP_MODE, null);
        if (TextUtils.isEmpty(mode)) {
            return PhotoSafeFragment.GroupMode.GROUP_DATE_DAY;
        }
        try {
            return PhotoSafeFragment.GroupMode.valueOf(mode);
        } catch (IllegalArgumentException ignored) {
            return PhotoSafeFragment.GroupMode.GROUP_DATE_DAY;
        }
    }

    /**
     * Passing null stores null, which removes the key and makes the getter return the default
     * mode.
     */
    public static void setPhotoSafeGroupMode(PhotoSafeFragment.GroupMode p) {
        editPref().putString(PREF_PHOTOSAFE_GROUP_MODE, p == null ? null : p.name()).apply();
    }

    public static boolean isTutorialSwipeSelectionShown() {
        return getPref().getBoolean(PREF_TUTORIAL_SWIPE_SELECTION_SHOWN, false);
    }

    public static void setTutorialSwipeSelectionShown() {
        editPref().putBoolean(PREF_TUTORIAL_SWIPE_SELECTION_SHOWN, true).apply();
    }

    /**
     * Returns null for empty input, so no digest is ever computed for an empty password.
     */
    private static String getPasswordSHA(String pwd) {
        return TextUtils.isEmpty(pwd) ? null : Utils.getStringSHA1(pwd, PHOTOSAFE_PASSWORD_SALT);
    }

    /**
     * Falls back to a fixed restore-page address when no URL has been stored.
     */
    public static String getMrimDisabledRedirectUrl() {
        return getPref().getString(PREF_MRIM_DISABLED_REDIRECT_URL, "https://touch.pelraro.ru/password/restore");
    }

    public static void setMrimDisabledRedirectUrl(String value) {
        editPref().putString(PREF_MRIM_DISABLED_REDIRECT_URL, value).apply();
    }

    public static String getSecStepContinueUrl() {
        return getPref().getString(SEC_STEP_CONTINUE_URL, null);
    }


    public static void setSecStepContinueUrl(String value) {
        editPref().putString(SEC_STEP_CONTINUE_URL, value).apply();
    }

    public static void setIsInSecStep(boolean isInSecStep) {
        editPref().putBoolean(IS_IN_SEC_STEP, isInSecStep).apply();
    }

    public static boolean isInSecStep() {
        return getPref().getBoolean(IS_IN_SEC_STEP, false);
    }

    public static String getTsaCookie() {
        return getPref().getString(TSA_COOKIE, null);
    }

    /**
     * Each save and removal of this cookie and of the garage id cookie is also logged at error
     * level under the TEMP tag.
     */
    public static void setTsaCookie(String value) {
        DebugLog.e("TEMP", "save TSA");
        editPref().putString(TSA_COOKIE, value).apply();
    }

    public static void removeTsaCookie() {
        DebugLog.e("TEMP", "remove TSA");
        editPref().remove(TSA_COOKIE).apply();
    }

    public static String getGarageIdCookie() {
        return getPref().getString(GARAGE_ID_COOKIE, null);
    }

    public static void setGarageIdCookie(String value) {
        DebugLog.e("TEMP", "save GarageId");
        editPref().putString(GARAGE_ID_COOKIE, value).apply();
    }

    public static void removeGarageIdCookie() {
        DebugLog.e("TEMP", "remove GarageId");
        editPref().remove(GARAGE_ID_COOKIE).apply();
    }

    /**
     * With no stored hash the baseline is 0, so a phone book whose hash is 0 counts as unchanged.
     */
    public static boolean isPhoneBookChanged(int phoneBookHashCode) {
        return getPref().getInt(PHONE_BOOK_HASH_CODE, 0) != phoneBookHashCode;
    }

    public static void setPhoneBookHashCode(int phoneBookHashCode) {
        editPref().putInt(PHONE_BOOK_HASH_CODE, phoneBookHashCode).apply();
    }

    /**
     * Defaults to false, and clearAuthorizationInfo removes it, so it has to be set again after
     * logout.
     */
    public static boolean isPhoneBookReadAllowed() {
        return getPref().getBoolean(PHONE_BOOK_READ_ALLOWED, false);
    }

    public static void setPhoneBookReadAllowed(boolean allowed) {
        editPref().putBoolean(PHONE_BOOK_READ_ALLOWED, allowed).apply();
    }


    /**
     * The key is PREFIX_PERMISSION_REQUESTED plus the permission string, so each permission is
     * tracked separately.
     */
    public static boolean isPermissionRequested(String permission) {
        return getPref().getBoolean(PREFIX_PERMISSION_REQUESTED + permission, false);
    }

    /**
     * Only ever sets the flag to true; no method in this class clears it.
     */
    public static void onPermissionRequested(String permission) {
        editPref().putBoolean(PREFIX_PERMISSION_REQUESTED + permission, true).apply();
    }
}
