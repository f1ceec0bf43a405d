package ru.pelraro.my.util;

import java.nio.charset.Charset;

/**
 * Hex conversions for values kept in preferences.
 */
public final class SimpleCrypto {

    private static final String HEX = "0123456789ABCDEF";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private SimpleCrypto() {
    }

    /**
     * The UTF-8 bytes of the text as hex.
     */
    public static String toHex(String txt) {
        return toHex(txt.getBytes(UTF_8));
    }

    /**
     * The text whose UTF-8 bytes the hex string holds.
     */
    public static String fromHex(String hex) {
        return new String(toByte(hex), UTF_8);
    }

    /**
     * Two hex digits per byte; "0A1F" gives {10, 31}.
     */
    public static byte[] toByte(String hexString) {
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    public static String toHex(byte[] buf) {
        if (buf == null) {
            return "";
        }
        StringBuilder result = new StringBuilder(2 * buf.length);
        for (byte b : buf) {
            result.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
        }
        return result.toString();
    }
}
