package com.welvitro.util;

import java.util.Date;

/**
 * Helpers for comparators.
 */
public class CompareUtils {
    private CompareUtils() {
    }

    /**
     * Compares two dates, either of which may be null; null sorts before any date.
     *
     * @return less than, equal to or greater than 0 as the first date is before, the same as or
     *         after the second
     */
    public static int compareDates(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            // Two nulls are equal; one null sorts first.
            return date1 == date2 ? 0 : date1 == null ? -1 : 1;
        }
        // Example: a date from 2 seconds earlier gives a result below 0.
        return date1.compareTo(date2);
    }

    /**
     * @return the result of a comparison the other way round: for a comparison result c, one that
     *         is less than, equal to or greater than 0 as c is greater than, equal to or less than 0
     */
    public static int getConverse(int comparison) {
        // Integer.signum keeps Integer.MIN_VALUE from staying negative when negated.
        return -Integer.signum(comparison);
    }
}
