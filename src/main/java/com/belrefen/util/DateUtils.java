/*
 * Breaks epoch milliseconds into calendar fields by the device's time zone and locale, formats
 * instants as UTC text, and shifts between UTC and local wall-clock milliseconds. Each call builds
 * its own Calendar or formatter, so no state is shared between calls or threads.
 */
package com.belrefen.util;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Calendar fields in the device's default time zone, and conversions between UTC and local
 * epoch milliseconds.
 */
public final class DateUtils {

    private DateUtils() {
    }

    private static Calendar calendar(long ms) {
        // Calendar.getInstance takes the default zone and locale at call time, so a zone change on
        // the device affects every later call.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ms);
        return calendar;
    }

    public static int getYear(long ms) {
        return calendar(ms).get(Calendar.YEAR);
    }

    /**
     * 1 for January to 12 for December, so a stored 0 never equals a real month.
     */
    public static int getMonth(long ms) {
        // Calendar.MONTH counts from 0; example: March is 2 there and 3 here.
        return calendar(ms).get(Calendar.MONTH) + 1;
    }

    /**
     * The week of the year, by the default locale's rules for the first day of the week.
     */
    public static int getWeek(long ms) {
        return calendar(ms).get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * The day of the month, 1 to 31.
     */
    public static int getDay(long ms) {
        return calendar(ms).get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 1 to 365, or 366 in a leap year.
     */
    public static int getDayOfYear(long ms) {
        return calendar(ms).get(Calendar.DAY_OF_YEAR);
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" in UTC.
     */
    @NonNull
    public static String formatDate(long ms) {
        // SimpleDateFormat is not thread-safe, so each call gets its own.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Fixed to UTC, so the text does not depend on the device's zone; a toLocalTime result
        // formatted here reads as local time.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(ms));
    }

    /**
     * Shifts UTC epoch ms by the default zone's offset at that instant (daylight saving included),
     * giving the local wall-clock time read as if it were UTC.
     */
    public static long toLocalTime(long utcMs) {
        // Example: in a zone at UTC+2, 10:00 UTC gives a value that formats as 12:00.
        return utcMs + TimeZone.getDefault().getOffset(utcMs);
    }

    /**
     * The inverse of {@link #toLocalTime}: local wall-clock ms back to UTC epoch ms. The offset is
     * taken at localMs itself, so it can be off by the DST shift within hours of a transition.
     */
    public static long toGmt(long localMs) {
        // Example: in that UTC+2 zone, a local 12:00 gives 10:00 UTC.
        return localMs - TimeZone.getDefault().getOffset(localMs);
    }
}
