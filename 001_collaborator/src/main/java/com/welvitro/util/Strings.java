package com.welvitro.util;

import org.apache.commons.lang.StringUtils;

/**
 * String helpers.
 */
public class Strings {
    private Strings() {
    }

    /**
     * Replaces each {i} in the format with the i-th argument.
     */
    public static String substitute(String format, String[] args) {
        String result = format;
        for (int i = 0; i < args.length; i++) {
            result = StringUtils.replace(result, "{" + i + "}", args[i]);
        }
        return result;
    }

    public static String defaultIfBlank(String value, String defaultValue) {
        return StringUtils.isBlank(value) ? defaultValue : value;
    }

    /**
     * @return the index of the first item equal to the value ignoring case, or -1
     */
    public static int indexOfCaseInsensitive(String[] items, String value) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].equalsIgnoreCase(value)) {
                return i;
            }
        }
        return -1;
    }
}
