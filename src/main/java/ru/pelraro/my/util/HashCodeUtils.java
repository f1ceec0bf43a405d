package ru.pelraro.my.util;

/**
 * Builds hash codes field by field, the way {@link java.util.Arrays#hashCode(int[])} does: start
 * with a seed (1) and fold each field in with {@code add}.
 */
public final class HashCodeUtils {

    private static final int PRIME = 31;

    private HashCodeUtils() {
    }

    public static int add(int seed, int value) {
        return PRIME * seed + value;
    }

    public static int add(int seed, long value) {
        return PRIME * seed + (int) (value ^ (value >>> 32));
    }
}
