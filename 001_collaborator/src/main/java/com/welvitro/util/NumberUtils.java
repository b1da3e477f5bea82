package com.welvitro.util;

/**
 * Helpers for numbers written as text.
 */
public class NumberUtils {
    private NumberUtils() {
    }

    /**
     * @return the decimal integer the text holds, ignoring surrounding white space, or the default
     *         if the text is null or not such an integer
     */
    public static int parseInteger(String text, int defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            // Example: " 42 " gives 42; "4.2", "" and a number beyond the int range give the
            // default.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
