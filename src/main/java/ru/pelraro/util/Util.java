/*
 * Static helpers for an Android messaging client. They split "host:port" strings, clean phone
 * strings, and convert between Unicode chars and single-byte cp1251 codes. They also convert hex
 * to and from bytes, compare arrays, and read JSON values with fallbacks. Other helpers classify
 * contact ids, measure text with a Paint, and swap a progress view with a content view. The only
 * shared state is a lazily created Random and six lazily decoded byte arrays, all held in static
 * fields and built on first use without locking.
 */
package ru.pelraro.util;

import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;
import android.view.animation.AnimationUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public abstract class Util {
    /**
     * Created on the first getRandomInt call and reused after that.
     */
    private static Random mRandomGenerator;

    public static final String STRING_EMPTY = "";

    /**
     * Accepts only digits, '.' and ':', so IPv4 "host:port" characters pass and letters or hex
     * digits do not.
     */
    public final static boolean isValidInetChar(char ch) {
        return ((ch >= '0' && ch <= '9') || ch == '.' || ch == ':');
    }

    public static String getIpAddressFromFullServiceAddress(String fullServiceAddress) throws IllegalArgumentException {
        int endposition = fullServiceAddress.indexOf(':');
        if (endposition <= 0) {
            throw new IllegalArgumentException();
        }
        return fullServiceAddress.substring(0, endposition);
    }

    /**
     * The same first-colon rule as above, then parses the rest. An empty or non-numeric tail, as
     * in "h:" or "h:1:2", makes parseInt throw NumberFormatException, which is itself an
     * IllegalArgumentException.
     */
    public static int getPortNumberFromFullServiceAddress(String fullServiceAddress) throws IllegalArgumentException {
        int startPosition = fullServiceAddress.indexOf(':');
        if (startPosition <= 0) {
            throw new IllegalArgumentException();
        }
        return Integer.parseInt(fullServiceAddress.substring(startPosition + 1));
    }

    /**
     * Keeps digits and '+', and keeps ',' only once something has been kept, so leading commas
     * vanish. For example " ,+7 (900) 1,2" becomes "+79001,2". A null input gives "".
     */
    public final static String toPhoneString(String str) {
        StringBuffer sb = new StringBuffer();

        if (str != null) {
            for (int i = 0; i < str.length(); ++i) {
                char ch = str.charAt(i);
                if (ch == ',') {
                    if (sb.length() > 0) {
                        sb.append(ch);
                    }
                } else if (ch >= '0' && ch <= '9') {
                    sb.append(ch);
                } else if (ch == '+') {
                    sb.append(ch);
                }
            }
        }

        return sb.toString();
    }

    public final static String getEmptyString() {
        return STRING_EMPTY;
    }

    // Cyrillic letters in cp1251 start at 0xC0 and map to U+0410 (offset 0x350)
    public final static char cp1251ToUnicode(int code) {
        // Only the low byte counts. For example 0xFF becomes 0xFF + 0x350 = 0x44F, while values
        // below 0xC0, other than the two special cases, pass through as Latin-1.
        char retchar = (char) (code & 0xff);
        if ((code & 0xff) >= 0xc0) {
            retchar += 0x350;
        } else if ((code & 0xff) == 0xa8) {
            retchar = 'Ё';
        } else if ((code & 0xff) == 0xb8) {
            retchar = 'ё';
        }
        return retchar;
    }

    public final static String cp1251ToUnicode(String s) {
        StringBuffer sb = new StringBuffer();
        final int ssize = s.length();
        for (int i = 0; i < ssize; i += 1) {
            // The char widens to int and is masked to its low byte, so each char must already hold
            // a single cp1251 code.
            sb.append(cp1251ToUnicode(s.charAt(i)));
        }
        return sb.toString();
    }

    /**
     * Keeps the low byte and subtracts 0x350 in byte arithmetic. For U+0410, low byte 0x10 minus
     * 0x350 wraps to 0xC0. Any other char outside the Cyrillic block is truncated to its low byte.
     */
    public final static byte unicodeToCp1251(char uniChar) {
        byte retbyte = (byte) (uniChar & 0xff);
        if (uniChar >= 0x0410 && uniChar <= 0x044f) {
            retbyte = (byte) (retbyte - 0x350);
        } else if (uniChar == 0x0401) {
            retbyte = (byte) 0xa8;
        } else if (uniChar == 0x0451) {
            retbyte = (byte) 0xb8;
        }

        return retbyte;
    }

    public final static String8 utfToCp1251(String s) {
        // The String8 is built from s and then overwritten byte by byte, one byte per char index.
        final String8 s8 = new String8(s);
        for (int i = 0; i < s.length(); i += 1) {
            s8.setByte(i, unicodeToCp1251(s.charAt(i)));
        }


        return s8;
    }

    public final static String unicodeToCp1251(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i += 1) {
            // The byte is sign-extended when cast to char, so 0xC0 becomes U+FFC0 rather than
            // U+00C0.
            sb.append((char) unicodeToCp1251(s.charAt(i)));
        }
        return sb.toString();
    }

    /**
     * Drops every occurrence of rem and leaves the other chars in order.
     */
    public final static String remove(String message, char rem) {
        final StringBuffer data = new StringBuffer();
        final int count = message.length();
        for (int i = 0; i < count; i += 1) {
            char ch;
            if ((ch = message.charAt(i)) != rem) {
                data.append(ch);
            }
        }

        return data.toString();
    }

    public final static String remove0x0D(String message) {
        return remove(message, (char) 0x0D);
    }

    final static byte[] HEX_CHAR_TABLE =
            {(byte) '0', (byte) '1', (byte) '2', (byte) '3',
                    (byte) '4', (byte) '5', (byte) '6', (byte) '7',
                    (byte) '8', (byte) '9', (byte) 'a', (byte) 'b',
                    (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f'};

    /**
     * Each byte is masked to 0..255 so negative bytes index the table correctly. For example 0xAB
     * gives v=171, 171>>>4=10 for 'a' and 171&0xF=11 for 'b'. The output is twice the input
     * length.
     */
    public static String getHexString(byte[] raw) {
        final byte[] hex = new byte[2 * raw.length];
        int index = 0;

        for (byte b : raw) {
            final int v = b & 0xFF;
            hex[index++] = HEX_CHAR_TABLE[v >>> 4];
            hex[index++] = HEX_CHAR_TABLE[v & 0xF];
        }

        String s = null;
        try {
            s = new String(hex, "ASCII");
        } catch (UnsupportedEncodingException e) {
        }
        return s;
    }

    public static byte[] hexStringToBytesArray(String encoded) {
        final int stringLength = encoded.length();

        // Each byte needs two hex digits, so an odd length cannot be split into pairs.
        if (stringLength % 2 != 0) {
            throw new IllegalArgumentException();
        }

        byte[] result = new byte[encoded.length() / 2];

        for (int i = 0; i < stringLength; i += 2) {
            // A pair like "ff" parses to 255 and narrows to byte -1. A non-hex pair makes parseInt
            // throw NumberFormatException.
            result[i / 2] = (byte) Integer.parseInt(encoded.substring(i, i + 2), 16);
        }

        return result;
    }

    public static int[] hexStringToIntsArray(String encoded) {
        final int stringLength = encoded.length();

        if (stringLength % 2 != 0) {
            throw new IllegalArgumentException();
        }

        int[] result = new int[encoded.length() / 2];

        for (int i = 0; i < stringLength; i += 2) {
            // Unlike the byte variant, values stay unsigned, so "ff" gives 255.
            result[i / 2] = Integer.parseInt(encoded.substring(i, i + 2), 16);
        }

        return result;
    }



    /**
     * Compares from the last index down. Two empty arrays are equal, and a null argument throws
     * NullPointerException on the length read.
     */
    public final static boolean isByteArraysEquals(byte[] a, byte[] b) {
        if (a.length == b.length) {
            int i = a.length;
            while (--i >= 0) {
                if (a[i] != b[i]) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    public final static boolean isIntArraysEquals(int[] a, int[] b) {
        if (a.length == b.length) {
            int i = a.length;
            while (--i >= 0) {
                if (a[i] != b[i]) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * DataOutputStream.writeUTF writes a two-byte big-endian length before the modified UTF-8
     * bytes, so "ab" yields 00 02 61 62. Strings that encode to more than 65535 bytes make
     * writeUTF throw, and that surfaces as a RuntimeException.
     */
    public static byte[] utf8Of(String str) {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;

        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeUTF(str);
            return baos.toByteArray();
        } catch (Throwable e) {
            e.printStackTrace();
            throw new RuntimeException();
        }
    }

    public final static void printStackTrace() {

    }

    public static int getRandomInt() {
        Random r = mRandomGenerator;

        if (r == null) {
            // Seeds with the current time XORed with the calling thread's hash so that separate
            // runs get different sequences.
            r = new Random(System.currentTimeMillis() ^ Thread.currentThread().hashCode());

            mRandomGenerator = r;
        }

        return r.nextInt();
    }

    // ICQ extended status capabilities, lazily decoded from hex
    public static byte[] mIcqExtStatusChat;
    public static byte[] mIcqExtStatusEvil;
    public static byte[] mIcqExtStatusDepression;
    public static byte[] mIcqExtStatusHome;
    public static byte[] mIcqExtStatusWork;
    public static byte[] mIcqExtStatusLunch;

    /**
     * Each getter below decodes its fixed 32-digit hex constant into a 16-byte array once and then
     * returns that same cached array. A caller that changes the array, or assigns the public
     * field, changes what later calls return.
     */
    public final static byte[] getIcqExtStatusChat() {
        if (mIcqExtStatusChat == null) {
            mIcqExtStatusChat = hexStringToBytesArray("b7074378f50c777797775778502d0575");
        }

        return mIcqExtStatusChat;
    }

    public final static byte[] getIcqExtStatusEvil() {
        if (mIcqExtStatusEvil == null) {
            mIcqExtStatusEvil = hexStringToBytesArray("b7074378f50c777797775778502d0579");
        }

        return mIcqExtStatusEvil;
    }

    public final static byte[] getIcqExtStatusDepression() {
        if (mIcqExtStatusDepression == null) {
            mIcqExtStatusDepression = hexStringToBytesArray("b7074378f50c777797775778502d0570");
        }

        return mIcqExtStatusDepression;
    }

    public final static byte[] getIcqExtStatusHome() {
        if (mIcqExtStatusHome == null) {
            mIcqExtStatusHome = hexStringToBytesArray("b7074378f50c777797775778502d0576");
        }

        return mIcqExtStatusHome;
    }

    public final static byte[] getIcqExtStatusWork() {
        if (mIcqExtStatusWork == null) {
            mIcqExtStatusWork = hexStringToBytesArray("b7074378f50c777797775778502d0577");
        }

        return mIcqExtStatusWork;
    }
    public final static byte[] getIcqExtStatusLunch() {
        if (mIcqExtStatusLunch == null) {
            mIcqExtStatusLunch = hexStringToBytesArray("b7074378f50c777797775778502d0578");
        }

        return mIcqExtStatusLunch;
    }

    /**
     * Given a baseline y, the bottom is y+descent and the top is y+descent+top, because of "-
     * -top", so the height reduces to -top. For example descent 5, top -20 and y 100 give bottom
     * 105, top 85 and height 20.
     */
    public static final float getTextHeight(Paint p, float y) {
        float textBottom = y + p.getFontMetrics().descent;
        float textTop = y + p.getFontMetrics().descent - -p.getFontMetrics().top;
        float textHeight = textBottom - textTop;

        return textHeight;
    }

    public static final float getTextBottom(Paint p, float y) {
        return y + p.getFontMetrics().descent;
    }

    public static final float getTextTop(Paint p, float y) {
        return y + p.getFontMetrics().descent - -p.getFontMetrics().top;
    }

    /**
     * Returns null when the key is missing or its value is not an array, since every Throwable is
     * swallowed.
     */
    public static final JSONArray getJsonArrayFromJsonObject(JSONObject json, String key) {
        JSONArray obj = null;

        try {
            obj = json.getJSONArray(key);
        } catch (Throwable ign) {
        }

        return obj;
    }

    /**
     * Any failure, such as a missing key, a non-numeric value or a null json, yields defaultValue.
     */
    public static final int getIntFromJsonObject(JSONObject json, String key, int defaultValue) {
        int obj = defaultValue;

        try {
            obj = json.getInt(key);
        } catch (Throwable ign) {
        }

        return obj;
    }

    public static final long getLongFromJsonObject(JSONObject json, String key, long defaultValue) {
        long obj = defaultValue;

        try {
            obj = json.getLong(key);
        } catch (Throwable ign) {
        }

        return obj;
    }


    public static final String getStringFromJsonObject(JSONObject json, String key, String defaultValue) {
        String obj = defaultValue;

        try {
            obj = json.getString(key);
        } catch (Throwable ign) {
        }

        return obj;
    }

    public static final int getIntFromJsonArray(JSONArray json, int index, int defaultValue) {
        int obj = defaultValue;

        try {
            obj = json.getInt(index);
        } catch (Throwable ign) {
        }

        return obj;
    }


    /**
     * Only Exception subclasses are absorbed here, not every Throwable.
     */
    public static final long getLongFromJsonArray(JSONArray json, int index, long defaultValue) {
        long obj = defaultValue;

        try {
            obj = json.getLong(index);
        } catch (Exception ign) {
        }

        return obj;
    }


    /**
     * Only JSONException is absorbed, so a null json still throws NullPointerException to the
     * caller.
     */
    public static final String getStringFromJsonArray(JSONArray json, int index, String defaultValue) {
        String obj = defaultValue;

        try {
            obj = json.getString(index);
        } catch (JSONException ign) {
        }

        return obj;
    }

    /**
     * True only when id ends with one of six fixed domain suffixes. The match is case-sensitive.
     */
    public static final boolean isImContactIdUnique(String id) {
        return (id.endsWith("@pelraro.ru") || id.endsWith("@corp.pelraro.ru") ||
                id.endsWith("@inbox.ru") || id.endsWith("@bk.ru") ||
                id.endsWith("@list.ru") || id.endsWith("@uin.icq"));
    }

    public static final boolean isEmailSimpleCheck(String id) {
        return id.contains("@");
    }

    /**
     * True when id parses as a 32-bit int. "-5" passes, while "3000000000" overflows and "" fails.
     */
    public static final boolean isImContactIdIcqNumberUin(String id) {
        boolean retval = false;
        try {
            Integer.parseInt(id);
            retval = true;
        } catch (Exception ignore) {
        }

        return retval;
    }

    /**
     * Cuts id at the first occurrence of the suffix. When the suffix is absent, or sits at index
     * 0, the id comes back unchanged.
     */
    public static final String getIcqUinFormIcqInteropContractId(String icqInteropContacId) {
        String uin = icqInteropContacId;
        int index = icqInteropContacId.indexOf("@uin.icq");
        if (index > 0)  {
            uin = icqInteropContacId.substring(0, index);
        }

        return uin;
    }

    public static final boolean icqIcqInteropContactId(String id) {
        return id.contains("@uin.icq");
    }

    /**
     * Reads Build.VERSION.SDK_INT by reflection and returns 3 if the lookup or the read throws.
     */
    public static final int getPlatformSDKVersion() {
        int retval = 3;

        try {
            Field f = Build.VERSION.class.getDeclaredField("SDK_INT");
            f.setAccessible(true);
            retval = (Integer) f.get(Build.VERSION.class);
        } catch (Throwable ignored) {
        }

        return retval;
    }


    /**
     * Showing content hides progress with GONE and reveals content. Hiding content shows progress
     * and makes content INVISIBLE, so it keeps its layout space. The fades start before the
     * visibility changes. Without animation, clearAnimation stops any fade still running from an
     * earlier call.
     */
    public static final void showContentView(Context context, View progressView, View contentView, boolean visible, boolean invokeAnimation) {
        if (visible) {
            if (invokeAnimation) {
                progressView.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
                contentView.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
            } else {
                progressView.clearAnimation();
                contentView.clearAnimation();
            }

            progressView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        } else {
            if (invokeAnimation) {
                progressView.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
                contentView.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
            } else {
                progressView.clearAnimation();
                contentView.clearAnimation();
            }

            progressView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.INVISIBLE);
        }
    }

    public static final boolean isContainsRussianLetters(String s) {
        boolean retval = false;
        if (s != null) {
            final int length = s.length();
            for (int i = 0; i < length; ++i) {
                char ch = s.charAt(i);

                // These ranges cover U+0410–U+044F only, so Ё and ё (U+0401 and U+0451) do not
                // count. A null string gives false.
                if ((ch >= 'а' && ch <= 'я') || (ch >= 'А' && ch <= 'Я')) {
                    retval = true;
                    break;
                }
            }
        }
        return retval;
    }

}
