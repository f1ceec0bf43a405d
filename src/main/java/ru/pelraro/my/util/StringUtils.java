package ru.pelraro.my.util;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.R;

public final class StringUtils {

    private static final int THOUSAND = 1000;
    private static final int MILLION = 1000 * 1000;

    /** Below this a count is shown in full by roundNumeralMethod2. */
    private static final int METHOD2_EXACT_LIMIT = 10 * THOUSAND;

    private StringUtils() {
    }

    /**
     * Whether a person's name holds anything besides letters, spaces, hyphens, apostrophes and
     * dots: digits and other symbols are not allowed in names.
     */
    public static boolean hasInvalidChars(String name) {
        if (name == null) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isLetter(c) && c != ' ' && c != '-' && c != '\'' && c != '.') {
                return true;
            }
        }
        return false;
    }

    /**
     * The whole file as UTF-8 text, lines joined with '\n'.
     */
    public static String readTextFile(String path) throws IOException {
        if (path == null) {
            throw new IOException("No file path");
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(path)), "UTF-8"));
        try {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(line);
            }
            return sb.toString();
        } finally {
            StreamUtil.closeStream(reader);
        }
    }

    /**
     * Short form of a counter for small labels: 999 stays "999", 1234 gives "1.2K", 12345 gives
     * "12K", 1234567 gives "1.2M". Without letters the count is only grouped ("12 345").
     */
    public static String roundNumeralMethod1(long count, boolean withLetters) {
        if (!withLetters || Math.abs(count) < THOUSAND) {
            return NumberFormatter.doGrouped(count);
        }
        return abbreviate(count);
    }

    /**
     * Counter for "N people" texts: exact below 10 000 ("9 999"), then short ("12K", "1.2M").
     */
    public static String roundNumeralMethod2(long count) {
        if (Math.abs(count) < METHOD2_EXACT_LIMIT) {
            return NumberFormatter.doGrouped(count);
        }
        return abbreviate(count);
    }

    /**
     * Thousands or millions with one decimal below ten units (the decimal dropped when it is
     * 0) and none from ten units on.
     */
    private static String abbreviate(long count) {
        long unit;
        int suffixRes;
        if (Math.abs(count) >= MILLION) {
            unit = MILLION;
            suffixRes = R.string.numeral_million_suffix;
        } else {
            unit = THOUSAND;
            suffixRes = R.string.numeral_thousand_suffix;
        }
        String suffix = MyWorldApp.getInstance().getString(suffixRes);
        long whole = count / unit;
        if (Math.abs(whole) >= 10) {
            return whole + suffix;
        }
        long tenths = Math.abs(count % unit) * 10 / unit;
        if (tenths == 0) {
            return whole + suffix;
        }
        return String.format(Locale.US, "%d.%d%s", whole, tenths, suffix);
    }

    /**
     * Splits "key1=value1&key2=value2" into its pairs, URL-decoding keys and values. A part
     * without '=' gets an empty value; empty parts are skipped.
     */
    public static Map<String, String> splitToNameValuePairs(String text) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (TextUtils.isEmpty(text)) {
            return result;
        }
        for (String part : text.split("&")) {
            if (part.trim().length() == 0) {
                continue;
            }
            int eq = part.indexOf('=');
            String key = eq >= 0 ? part.substring(0, eq) : part;
            String value = eq >= 0 ? part.substring(eq + 1) : "";
            result.put(decode(key.trim()), decode(value.trim()));
        }
        return result;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }
}
