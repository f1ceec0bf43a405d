package com.lanberen.hlplib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {
    private Utils() {
    }

    /**
     * Converts a dip value to pixel (DP -> PX).
     * @param context the application context
     * @param dp      the value in DP to convert
     * @return the value in PX
     */
    public static float dpToPx(Context context, float dp) {
        Resources r = context.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Converts a sp value to pixel (SP -> PX).
     * @param context the application context
     * @param sp      the value in SP to convert
     * @return the value in PX
     */
    public static float spToPx(Context context, float sp) {
        Resources r = context.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, r.getDisplayMetrics());
    }

    /**
     * Truncs a date to day. All day should length 86400000 milliseconds, but some days have 82800000 or 90000000. (
     * daylight savings).
     * @param timeMillis the time in milliseconds.
     * @return time in milliseconds truncated at begining of day
     */
    public static long truncDateToDay(long timeMillis) {
        // Truncates to midnight UTC, not local midnight. Division rounds toward zero, so negative
        // times move up: 90000000 gives 86400000, and -1 gives 0.
        return timeMillis / (1000L * 60 * 60 * 24) * (1000L * 60 * 60 * 24);
    }

    /**
     * Translates a byte array to hex.
     * @param data the byte array to translate.
     * @return hex string.
     */
    public static String byteArrayToHex(byte[] data) {
        char[] hexChars = new char[data.length * 2];
        for (int j = 0; j < data.length; j++) {
            // The byte is sign-extended. The 0x0F masks keep only its two nibbles, so -1 gives
            // "ff". Output is lowercase, and an empty array gives an empty string.
            int v = data[j];
            int upper = ((v >>> 4) & 0x0F);
            int lower = v & 0x0F;
            hexChars[j * 2] = (char) (upper < 10 ? '0' + upper : ('a' + (upper - 10)));
            hexChars[j * 2 + 1] = (char) (lower < 10 ? '0' + lower : ('a' + (lower - 10)));
        }
        return new String(hexChars);
    }

    /**
     * Encrypts a string using SHA in a byte array.
     * @param text the string to encrypt.
     * @return byte array which contains the encrypted text.
     * @throws NoSuchAlgorithmException is SHA algorithm not exists in this environment.
     */
    public static byte[] encryptSHA(String text) throws NoSuchAlgorithmException {
        MessageDigest digest = null;
        // "SHA" is the standard MessageDigest name for SHA-1. Text is encoded with the platform
        // default charset, so hashes match other platforms only if they use the same bytes.
        digest = MessageDigest.getInstance("SHA");
        digest.update(text.getBytes());
        return digest.digest();
    }

    /**
     * Encrypts a string using Base64 encoding.
     * @param text the string to encrypt.
     * @return string which contains the encoded text.
     */
    public static String encryptBase64(String text) {
        // NO_WRAP keeps the output on a single line with no line breaks.
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Shows a alert single choice dialog used to simplify return a number of the selected option.
     * @param context          the context to show the dialog
     * @param title            the title of the dialog
     * @param listaOpciones    a array with the options
     * @param selectClickHandl a listener that will be called when the user select one option from the list
     */
    public static AlertDialog showSingleChoiceDialog(Context context, CharSequence title, CharSequence[] listaOpciones,
            DialogInterface.OnClickListener selectClickHandl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        // -1 leaves no item preselected. The listener gets the index of the item tapped.
        builder.setSingleChoiceItems(listaOpciones, -1, selectClickHandl);
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.show();
    }

    /**
     * Shows a alert dialog with the title, message, a YES option and a NO option.
     * @param context           the context to show the dialog
     * @param title             the title of the dialog
     * @param message           a message to show into the dialog
     * @param clickHandlOkCance a listener that will be called when the user press YES or NO
     */
    public static AlertDialog showYesNoDialog(Context context, CharSequence title, CharSequence message,
            DialogInterface.OnClickListener clickHandlOkCance) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // Both buttons share one listener. Its which argument tells them apart: BUTTON_POSITIVE or
        // BUTTON_NEGATIVE.
        builder.setPositiveButton(android.R.string.yes, clickHandlOkCance);
        builder.setNegativeButton(android.R.string.no, clickHandlOkCance);
        return builder.show();
    }

    /**
     * Shows a message dialog with a text and a title and an OK option (option to close the dialog)
     * @param context the context to show the dialog
     * @param title   the title of the dialog
     * @param message the message to show into the dialog
     * @see #showMessageDialog(Context, int, int)
     */
    public static AlertDialog showMessageDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, null);
        return builder.show();
    }

    /**
     * Shows a message dialog with a text and a title and an OK option (option to close the dialog) obtaining the title
     * and
     * the text message from the resource id.
     * @param context    the context to show the dialog
     * @param resIdTitle the id of the resource to show as title
     * @param resIdText  the id of the resource to show as text in the dialog
     */
    public static AlertDialog showMessageDialog(Context context, int resIdTitle, int resIdText) {
        return showMessageDialog(context, context.getString(resIdTitle), context.getString(resIdText));
    }

    /**
     * Compares strings replacing null objects for its empty strings
     * @param a lhs
     * @param b rhs
     * @return the same value as compareTo, communicating the ordering of the two inputs
     */
    public static int compareStrings(String a, String b) {
        // Null sorts as an empty string, so null and "" compare as equal.
        if (a == null && b == null) {
            return 0;
        } else {
            if (a == null) {
                a = "";
            }
            if (b == null) {
                b = "";
            }
            return a.compareTo(b);
        }
    }

    /**
     * Compares strings IGNORING case and replacing null objects for its empty strings
     * @param a lhs
     * @param b rhs
     * @return the same value as compareTo, communicating the ordering of the two inputs.
     */
    public static int compareStringsIgnoreCase(String a, String b) {
        if (a == null && b == null) {
            return 0;
        } else {
            if (a == null) {
                a = "";
            }
            if (b == null) {
                b = "";
            }
            return a.compareToIgnoreCase(b);
        }
    }

    /**
     * Creates a new intent filter from a list of actions.
     * @param actions the actions to de added into the intent filter
     * @return a new intent filter with the given actions
     */
    public static IntentFilter createIntentFilter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        return filter;
    }

    /**
     * Calculates the topLeftRect size of the final image paiting a boxRect size with another as background.
     * @param boxRect     the size where render.
     * @param bitmapWidth the size of the image to paint.
     * @param expand      if it will be true means that the final image will occupie all possible free space.
     * @return the rect size described into boxRect that image will be painted if it has {@code bitmapWidth} width
     * size.(this function assume that the bitmap height will be getted proportionally)
     */
    public static Rect calcDimensions(Rect boxRect, int bitmapWidth, int bitmapHeight, boolean expand, Rect topLeftRect) {
        float dWidth = boxRect.width();
        float dHeight = boxRect.height();
        float bWidth = bitmapWidth;
        float bHeight = bitmapHeight;
        // Compares aspect ratios. A wider bitmap matched to height overflows horizontally, and
        // matching its width leaves bars above and below.
        boolean bitmapMoreHorizontal = bWidth / bHeight > dWidth / dHeight;

        // expand=true covers the box and may extend past it. expand=false fits inside it. For box
        // 0,0,100,100 and a 200x100 bitmap, true gives left -50 and right 150, while false gives
        // top 25 and bottom 75.
        if (bitmapMoreHorizontal && expand || !bitmapMoreHorizontal && !expand) {
            topLeftRect.top = boxRect.top;
            topLeftRect.bottom = boxRect.bottom;
            float newBitmapWidth = ((dHeight / bHeight) * bWidth);
            topLeftRect.left = (int) ((boxRect.left + boxRect.right - newBitmapWidth) / 2);
            topLeftRect.right = (int) (topLeftRect.left + newBitmapWidth);
        } else {
            topLeftRect.left = boxRect.left;
            topLeftRect.right = boxRect.right;
            float newBitmapHeight = ((dWidth / bWidth) * bHeight);
            topLeftRect.top = (int) ((boxRect.top + boxRect.bottom - newBitmapHeight) / 2);
            topLeftRect.bottom = (int) (topLeftRect.top + newBitmapHeight);
        }
        // The result is written into the caller's topLeftRect, which must be non-null and is
        // returned for chaining.
        return topLeftRect;
    }

    /**
     * Checks the android software api level.
     * @param requestApiLevel for ex: {@linkplain Build.VERSION_CODES#ICE_CREAM_SANDWICH}
     * @return true if the currentVersion api level is equal or >= to required.
     */
    public static boolean checkApiLevel(int requestApiLevel) {
        return Build.VERSION.SDK_INT >= requestApiLevel;
    }

    /**
     * Resolves the attribute resource from the context theme.
     * @param context the context to resolve the theme.
     * @param attrId  the attribute resource Id to find.
     * @return the TypedValue with the attribute resource loaded from theme.
     */
    public static TypedValue resolveAttribute(Context context, int attrId) {
        final TypedValue value = new TypedValue();
        final int id = attrId;
        // Passing true follows resource references to their final value. An attribute missing from
        // the theme returns null instead of an empty value.
        if (!context.getTheme().resolveAttribute(id, value, true)) {
            return null;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] concatArrays(T[]... arrays) {
        // The element type comes from the runtime class of the varargs array: T[][] has component
        // type T[], and that has component type T. Null inner arrays are skipped, and no arrays
        // gives an empty array.
        return (T[]) concatArrays_(Array.newInstance(arrays.getClass().getComponentType().getComponentType(),
                getArraysLength(arrays)), arrays);
    }

    public static int[] concatIntArrays(int[]... arrays) {
        return (int[]) concatArrays_(new int[getPrimitiveArraysLength(arrays)], arrays);
    }

    public static long[] concatLongArrays(long[]... arrays) {
        return (long[]) concatArrays_(new long[getPrimitiveArraysLength(arrays)], arrays);
    }

    public static float[] concatFloatArrays(float[]... arrays) {
        return (float[]) concatArrays_(new float[getPrimitiveArraysLength(arrays)], arrays);
    }

    public static double[] concatDoubleArrays(double[]... arrays) {
        return (double[]) concatArrays_(new double[getPrimitiveArraysLength(arrays)], arrays);
    }

    public static boolean[] concatBooleanArrays(boolean[]... arrays) {
        return (boolean[]) concatArrays_(new boolean[getPrimitiveArraysLength(arrays)], arrays);
    }

    public static String[] concatStringArrays(String[]... arrays) {
        return (String[]) concatArrays_(new String[getArraysLength(arrays)], arrays);
    }

    private static int getArraysLength(Object[]... arrays) {
        int newSize = 0;
        for (Object[] array : arrays) {
            if (array != null)
                newSize += array.length;
        }
        return newSize;
    }

    // Total length of arrays of primitives, which can't be passed as Object[].
    private static int getPrimitiveArraysLength(Object[] arrays) {
        int newSize = 0;
        for (Object array : arrays) {
            if (array != null)
                newSize += Array.getLength(array);
        }
        return newSize;
    }

    private static Object concatArrays_(Object joinedArray, Object[] arrays) {
        int currentLength = 0;
        for (Object array : arrays) {
            if (array != null) {
                int length = Array.getLength(array);
                // joinedArray must be at least as long as the total of the non-null inputs. The
                // length helpers compute exactly that.
                System.arraycopy(array, 0, joinedArray, currentLength, length);
                currentLength += length;
            }
        }
        return joinedArray;
    }

    /**
     * Using Android Connectivity manager is checked whether network connection is available or not.
     * @param context ApplicationContext
     * @return true if network is available else false is returned.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context
                .CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // An interface that is still connecting counts as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Checks if the value is equals to or in the array of values.
     * @param value the value to check
     * @param args  the values to test
     * @param <T>   any Object
     * @return true if any item in the values is equal to the value
     */
    @SuppressWarnings("SuspiciousMethodCalls")
    public static <T> boolean isOneOf(T value, T... args) {
        // A null value matches only null entries. Otherwise equals is used, so a null entry never
        // matches a non-null value.
        if (value == null) {
            for (T arg : args)
                if (arg == null)
                    return true;
        } else {
            for (T arg : args)
                if (value == arg || value.equals(arg))
                    return true;
        }
        return false;
    }

    /**
     * Creates a extra string following the pattern appPackageId.clazz.extra.extraName
     */
    public static String createExtra(String appPackageId, String clazz, String extraName) {
        return appPackageId + "." + clazz + ".extra." + extraName;
    }

    /**
     * Creates a preference string following the pattern appPackageId.clazz.preference.preferenceName
     */
    public static String createPreference(String appPackageId, String clazz, String preferenceName) {
        return appPackageId + "." + clazz + ".preference." + preferenceName;
    }

    /**
     * Creates a action string following the pattern appPackageId.clazz.action.actionName
     */
    public static String createAction(String appPackageId, String clazz, String actionName) {
        return appPackageId + "." + clazz + ".action." + actionName;
    }

    /**
     * Deserializes a parcelable serialized to a string using {@link #parcelableToString(Parcelable)}
     * @param parcelableString string returned by {@link #parcelableToString(Parcelable)}
     */
    public static <T extends Parcelable> T stringToParcelable(String parcelableString) {
        if (parcelableString == null)
            return null;

        // Deparcelize the string
        Parcel parcel = Parcel.obtain();
        try {
            // Flag 0 is Base64.DEFAULT, the same flag parcelableToString encodes with.
            byte[] parcelData = Base64.decode(parcelableString, 0);
            parcel.unmarshall(parcelData, 0, parcelData.length);
            // unmarshall leaves the read position at the end, so it has to be rewound before
            // reading.
            parcel.setDataPosition(0);
            // The class is resolved through this library's class loader. Types only another loader
            // can see need byteArrayToParcelable.
            T p = parcel.readParcelable(Utils.class.getClassLoader());
            return p;
        } finally {
            // Recycling in finally returns the Parcel to the pool even when reading throws.
            parcel.recycle();
        }
    }

    /**
     * Serializes a parcelable instance to a Base64 string using Parcel's marshall function
     */
    public static String parcelableToString(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(parcelable, 0);
            return Base64.encodeToString(parcel.marshall(), 0);

        } finally {
            parcel.recycle();
        }
    }

    /**
     * Serializes a parcelable instance to a byte array using Parcel's marshall function
     */
    public static byte[] parcelableToByteArray(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(parcelable, 0);
            return parcel.marshall();

        } finally {
            parcel.recycle();
        }
    }

    /**
     * Deserializes a parcelable serialized to a byte array using {@link #parcelableToByteArray(Parcelable)}
     * @param bytes the bytes loaded from {@link #parcelableToByteArray(Parcelable)}
     */
    public static <T extends Parcelable> T byteArrayToParcelable(byte[] bytes, ClassLoader classLoader) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            T p = parcel.readParcelable(classLoader);
            return p;
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Sends a broadcast asking the media scanner to scan this file.
     */
    public static void scanMediaFile(Context context, Uri fileUri) {
        Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
        context.sendBroadcast(mediaScannerIntent);
    }

    /**
     * Sends a broadcast asking the media scanner to scan this file.
     */
    public static void scanMediaFile(Context context, File file) {
        scanMediaFile(context, Uri.fromFile(file));
    }

    /**
     * Reads a input stream returning a byte array.
     */
    public static byte[] readAsByteArray(InputStream in) throws IOException {
        // Reads until read returns -1. Zero-length reads just loop again. The input stream is left
        // open for the caller.
        ByteArrayOutputStream out = new ByteArrayOutputStream(1024 * 10);
        try {
            int count;
            byte[] buffer = new byte[1024 * 10];
            while ((count = in.read(buffer)) >= 0)
                out.write(buffer, 0, count);
            out.flush();
            return out.toByteArray();
        } finally {
            out.close();
        }
    }

    /**
     * Reads a input stream returning a string.
     */
    public static String readAsString(InputStream in) throws IOException {
        // Bytes are decoded with the platform default charset.
        return new String(readAsByteArray(in));
    }

    /**
     * Write all input stream to output stream
     */
    public static void inputStreamToOutputStream(InputStream in, OutputStream out) throws IOException {
        int count;
        byte[] buffer = new byte[1024 * 10];
        // Neither stream is flushed or closed. Both stay owned by the caller.
        while ((count = in.read(buffer)) >= 0)
            out.write(buffer, 0, count);
    }

    /**
     * Closes the closeable ignoring any {@link IOException}.
     */
    public static void closeCloseable(Closeable closeable) {
        try {
            // A null closeable throws NullPointerException. Only IOException is swallowed.
            closeable.close();
        } catch (IOException ignore) {
        }
    }

    /**
     * Casts any object to the inferred type without checking it.
     * Use this method with special caution, because sometimes some strange conversions could be done.
     */
    @SuppressWarnings("unchecked")
    public static <V> V checkedCast(Object value) {
        // The cast is erased and unchecked, so a mismatch surfaces as ClassCastException where the
        // caller uses the result.
        return (V) value;
    }

    /**
     * Casts any object to the type of the second argument without checking it.
     * Use this method with special caution, because sometimes some strange conversions could be done.
     */
    @SuppressWarnings("unchecked")
    public static <V> V checkedCast(Object value, V defaultValue) {
        // defaultValue only fixes V for type inference. It is never returned, even when value is
        // null.
        return (V) value;
    }

    /**
     * Compares two integer primitive values.
     */
    public static int compareIntegers(int intA, int intB) {
        // Explicit comparison rather than intA - intB, which overflows for values far apart such
        // as MIN_VALUE and 1.
        return intA < intB ? -1 : intA == intB ? 0 : 1;
    }
}
