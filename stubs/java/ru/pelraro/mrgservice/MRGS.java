// Stand-in for the helpers of the maker's service SDK (ru.pelraro.mrgservice.MRGS; the SDK's core
// is not here). Written for this project from its callers: an MD5 hex digest, and a plain
// reversible scrambling of stored data with a key (each byte XORed with the key's bytes in turn;
// not the SDK's own cipher, which is not here).
package ru.pelraro.mrgservice;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MRGS {

    private MRGS() {
    }

    public static byte[] encode(byte[] data, byte[] key) {
        return xor(data, key);
    }

    public static byte[] decode(byte[] data, byte[] key) {
        return xor(data, key);
    }

    private static byte[] xor(byte[] data, byte[] key) {
        if (data == null) {
            return null;
        }
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = key.length == 0 ? data[i] : (byte) (data[i] ^ key[i % key.length]);
        }
        return out;
    }

    /** Lower-case hex. */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
