/*
 * Turns whole counts into text with their digits grouped by thousands.
 */
package ru.pelraro.my.util;

/**
 * Formats counters for display.
 */
public final class NumberFormatter {

    private static final char GROUP_SEPARATOR = ' ';

    private NumberFormatter() {
    }

    /**
     * Digits in groups of three separated by spaces: 1234567 gives "1 234 567".
     */
    public static String doGrouped(long number) {
        String digits = Long.toString(Math.abs(number));
        StringBuilder sb = new StringBuilder(digits.length() + digits.length() / 3 + 1);
        // The leading group takes the leftover digits: 1234567 has 7 digits, so it starts with "1"
        // and then appends "234" and "567"; a length divisible by three starts with a full group.
        int firstGroup = digits.length() % 3;
        if (firstGroup == 0) {
            firstGroup = 3;
        }
        sb.append(digits, 0, Math.min(firstGroup, digits.length()));
        for (int i = firstGroup; i < digits.length(); i += 3) {
            sb.append(GROUP_SEPARATOR).append(digits, i, i + 3);
        }
        if (number < 0) {
            sb.insert(0, '-');
        }
        return sb.toString();
    }
}
