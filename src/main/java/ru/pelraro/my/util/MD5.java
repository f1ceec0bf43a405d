/*
 * Hashes text with MD5 and writes the 16-byte digest as hex, for callers that need a fixed-length
 * text fingerprint.
 */
package ru.pelraro.my.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5 {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private MD5() {
    }

    /**
     * MD5 of the UTF-8 bytes of the text, as 32 lower-case hex digits.
     */
    public static String digest_hex(String text) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] hash = digest.digest(text.getBytes(Charset.forName("UTF-8")));
        char[] hex = new char[hash.length * 2];
        for (int i = 0; i < hash.length; i++) {
            // The mask undoes sign extension: byte 0xAB is -85, -85 >> 4 gives -6, and -6 & 0x0f
            // gives 10, the digit 'a'.
            hex[2 * i] = HEX_DIGITS[(hash[i] >> 4) & 0x0f];
            hex[2 * i + 1] = HEX_DIGITS[hash[i] & 0x0f];
        }
        return new String(hex);
    }
}
