/*
 * Static helpers shared across the app. The Parcel methods write an int flag, 0 for null or 1
 * followed by the value, and each read method consumes that flag first, so every write must be
 * matched by the corresponding read at the same point in the parcel. Other helpers hex-encode
 * SHA-1 digests through a lowercase digit table, join collections into strings, compare nullable
 * strings, start the music service, player and settings screens, derive a device id and check
 * Google Play Services.
 */
package ru.pelraro.my.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

import ru.pelraro.my.activity.PlayerActivity;
import ru.pelraro.my.remote.model.MusicTrack;
import ru.pelraro.my.service.MusicService;

public final class Utils {
    /**
     * Maps each value 0 to 15 to its lowercase hex digit, indexed by a four-bit nibble in
     * getHexString.
     */
    static final byte[] HEX_CHAR_TABLE = {
            (byte) '0', (byte) '1', (byte) '2', (byte) '3',
            (byte) '4', (byte) '5', (byte) '6', (byte) '7',
            (byte) '8', (byte) '9', (byte) 'a', (byte) 'b',
            (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f'
    };
    private static Random rand;

    /**
     * Unboxes in iteration order; a null element in c throws NullPointerException during unboxing.
     */
    public static long[] longCollectionToPrimitive(Collection<Long> c) {
        int i = 0;
        long[] longs = new long[c.size()];
        for (Long aLong : c) {
            longs[i++] = aLong;
        }
        return longs;
    }

    public static void longPrimitiveToCollection(long[] longs, Collection<Long> collection) {
        for (int i = 0; i < longs.length; i++) {
            collection.add(longs[i]);
        }
    }

    /**
     * Writes flag 0 for null, or 1 followed by the string; must be read back with readStringSafely
     * at the same point in the parcel.
     */
    public static void writeToParcelSafely(Parcel dest, String str) {
        if (str == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(str);
        }
    }

    public static String readStringSafely(Parcel dest) {
        int empty = dest.readInt();
        if (empty == 0) {
            return null;
        } else {
            return dest.readString();
        }
    }

    public static void writeToParcelSafely(Parcel dest, Parcelable parcelable, int flags) {
        if (parcelable == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeParcelable(parcelable, flags);
        }
    }

    /**
     * The cast to T is unchecked, so a mismatched type fails only where the caller uses the
     * result.
     */
    public static <T extends Parcelable> T readParcelableSafely(Parcel dest, ClassLoader loader) {
        int empty = dest.readInt();
        if (empty == 0) {
            return null;
        } else {
            Parcelable parcelable = dest.readParcelable(loader);
            return (T) parcelable;
        }
    }

    public static <T extends Parcelable> void writeToParcelSafely(Parcel dest, T[] parcelables, int flags) {
        if (parcelables == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeTypedArray(parcelables, flags);
        }
    }

    /**
     * Reads the flag written by the array overload of writeToParcelSafely, returning null for flag
     * 0 and otherwise rebuilding the array with creator.
     */
    public static <T extends Parcelable> T[] readParcelableArraySafely(Parcel dest, Parcelable.Creator<T> creator) {
        int empty = dest.readInt();
        if (empty == 0)
            return null;
        else
            return dest.createTypedArray(creator);
    }

    public static String getHexString(byte[] bin) {
        int j = 0;
        byte[] hex = new byte[2 * bin.length];
        for (int b : bin) {
            // Masking turns negative bytes into 0..255 so the shift gives a valid index; for byte
            // -1, 255 >>> 4 is 15 and 255 & 0xF is 15, giving "ff".
            b = b & 0xFF;
            hex[j++] = HEX_CHAR_TABLE[b >>> 4];
            hex[j++] = HEX_CHAR_TABLE[b & 0xF];
        }
        try {
            return new String(hex, "ASCII");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Returns a value in min..max inclusive: randInt(1, 6) calls nextInt(6) for 0..5 and adds 1.
     * max below min throws IllegalArgumentException, and each call replaces the shared field with
     * a new Random.
     */
    public static int randInt(int min, int max) {
        rand = new Random();
        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        return rand.nextInt((max - min) + 1) + min;
    }

    /**
     * Orders null before any non-null string and treats two nulls as equal; otherwise uses
     * String.compareTo.
     */
    public static int compareStrings(final String s, final String s2) {
        if (s == null || s2 == null) {
            if (s == null && s2 == null) {
                return 0;
            } else if (s == null) {
                return -1;
            } else {
                return 1;
            }
        }
        return s.compareTo(s2);
    }

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * On failure it shows the Play Services resolution dialog, or a toast when no dialog is
     * available, and returns false; when services are ready it returns true with no UI.
     */
    public static boolean checkGooglePlayServices(Activity activity) {
        final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (status != ConnectionResult.SUCCESS) {
            final Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, activity, 0);
            if (dialog != null) {
                dialog.show();
            } else {
                Toast.makeText(activity, "Google Play Services error", Toast.LENGTH_LONG).show();
            }
            return false;
        }
        return true;
    }

    public static Uri appendUriWithPaths(Uri uri, String... paths) {
        Uri.Builder builder = uri.buildUpon();
        for (String path : paths) {
            builder.appendPath(path);
        }
        return builder.build();
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns 40 lowercase hex
     * characters; null or empty input returns null.
     */
    public static String getStringSHA1(String s) {
        if (!TextUtils.isEmpty(s)) {
            try {
                MessageDigest sha = MessageDigest.getInstance("SHA-1");
                byte[] hashValue = sha.digest(s.getBytes());

                return getHexString(hashValue);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Nulls become empty strings before the parts are joined and hashed, so ("a", "bc") and ("ab",
     * "c") give the same result and two nulls give null.
     */
    public static String getStringSHA1(String s, String s2) {
        return getStringSHA1((s == null ? "" : s) + (s2 == null ? "" : s2));
    }

    public static String collectionToString(Collection<?> objs, char delim) {
        if (objs == null) {
            return null;
        }
        final StringBuilder stringBuilder = new StringBuilder();
        final int size = objs.size();
        int i = 0;
        for (Object obj : objs) {
            stringBuilder.append(obj);
            // The delimiter goes after every element but the last, so [1, 2, 3] with ',' gives
            // "1,2,3" and an empty collection gives "".
            if (i++ < size - 1)
                stringBuilder.append(delim);
        }
        return stringBuilder.toString();
    }

    public static String arrayToString(Object[] objs, char delim) {
        if (objs == null) {
            return null;
        }
        return collectionToString(Arrays.asList(objs), delim);
    }

    public static String formatAction(Class<?> forClass, String action) {
        // Example: formatAction(Utils.class, "X") gives "ru.pelraro.my.Utils.action.X".
        return "ru.pelraro.my." + forClass.getSimpleName() + ".action." + action;
    }

    public static String formatExtra(Class<?> forClass, String extra) {
        return "ru.pelraro.my." + forClass.getSimpleName() + ".extra." + extra;
    }

    /**
     * True only for content and file schemes; a null scheme gives false.
     */
    public static boolean isUriLocal(Uri uri) {
        String scheme = uri.getScheme();
        return ContentResolver.SCHEME_CONTENT.equals(scheme) || ContentResolver.SCHEME_FILE.equals(scheme);
    }

    /**
     * Calls equals on each element, so elements must be non-null; returns -1 when nothing matches.
     */
    public static int indexOf(Object needle, Object[] objects) {
        for (int i = 0; i < objects.length; ++i) {
            if (objects[i].equals(needle)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Dumps the contents of a bundle into a string
     * <p/>
     * It is somewhat similar to {@link android.os.Bundle#toString()}, but is debug oriented.
     *
     * @param bundle the bundle
     * @return the dumped string of a bundle
     */
    public static CharSequence bundleToString(Bundle bundle) {
        final StringBuilder sb = new StringBuilder();

        sb.append('{');
        final Set<String> keys = bundle.keySet();
        for (Iterator< String > it = keys.iterator(); it.hasNext(); ) {
            String key = it.next();
            sb.append('"').append(key).append("\":");
            Object value = bundle.get(key);
            // Every value, including a nested bundle's output, is wrapped in double quotes, so a
            // nested bundle appears as "{...}" inside quotes.
            sb.append('"');
            if (null == value) {
                sb.append("null");
            } else if (value instanceof Bundle) {
                sb.append(bundleToString((Bundle) value));
            } else {
                sb.append(value.toString());
            }
            sb.append('"');
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append('}');

        return sb;
    }

    /**
     * Asks for the package info and treats NameNotFoundException as not installed.
     */
    public static boolean isAppInstalled(Context ctx, String packageName) {
        PackageManager pm = ctx.getPackageManager();
        try {
            pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public static void playMusicTrack(Context context, MusicTrack track) {
        Intent playIntent = new Intent(context, MusicService.class);
        playIntent.setAction("ru.pelraro.my.action.MUSIC_PLAY");
        playIntent.putExtra("mid", track.mid);
        context.startService(playIntent);
    }

    public static void pauseMusic(Context context) {
        Intent pauseIntent = new Intent(context, MusicService.class);
        pauseIntent.setAction("ru.pelraro.my.action.MUSIC_PAUSE");
        context.startService(pauseIntent);
    }

    public static void showPlayer(Context context) {
        context.startActivity(new Intent(context, PlayerActivity.class));
    }

    public static void openAppSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK lets a non-Activity context start the settings screen, and the other two flags
        // keep that screen out of the back stack and the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    /**
     * Prefers Settings.Secure.ANDROID_ID and falls back to getUniquePsuedoID only when that value
     * is null or empty.
     */
    public static String getDeviceId(final Context context) {
        final String androidId = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        if (TextUtils.isEmpty(androidId)) {
            return getUniquePsuedoID();
        } else {
            return androidId;
        }
    }

    public static String getUniquePsuedoID() {
        // Builds "35" followed by seven digits, each the length of a Build field modulo 10; a
        // field of length 12 contributes the digit 2.
        String m_szDevIDShort = "35"
                + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10)
                + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10)
                + (Build.MANUFACTURER.length() % 10)
                + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);

        String serial;
        try {
            // SERIAL is read by reflection; any exception, including one from a null value,
            // substitutes a fixed string.
            serial = Build.class.getField("SERIAL").get(null).toString();
        } catch (Exception exc) {
            serial = "2f8ab2c67788e3d7";
        }

        String uniqueId = null;
        try {
            // Hashes the short id plus serial through MD5.digest_hex; if the algorithm is missing
            // the method returns "INVALID_DEVICE_ID".
            uniqueId = MD5.digest_hex(m_szDevIDShort + serial);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            uniqueId = "INVALID_DEVICE_ID";
        }

        return uniqueId;
    }

    /**
     * Same availability test as checkGooglePlayServices but shows no UI.
     */
    public static boolean isPlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static boolean needsTransactionTooLargeExWorkaround() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Clamps into 0..arrayLen-1, so index 7 with arrayLen 5 gives 4 and -3 gives 0; with arrayLen
     * 0 a non-negative index gives -1.
     */
    public static int clipIndexToArrayBounds(int index, int arrayLen) {
        if(index < 0)
            return 0;
        else if(index >= arrayLen)
            return arrayLen - 1;
        else
            return index;
    }
}
