/*
 * Converts between API timestamp strings of the form yyyy-MM-ddTHH:mm:ss and Date or
 * epoch-millisecond values. The zone-aware parse and formatDate share one lazily created
 * formatter, and each call sets that formatter's time zone before using it, so the zone always
 * comes from the current call. The deprecated parse builds its own formatter and reads the text as
 * UTC, adding an offset when none is present. isDayEquals compares two dates by calendar day in
 * the default zone.
 */
package com.dralenia.android.incontrol.component;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parse utc date for api response
 */
public class DateHelper {

    /**
     * Shared by parse(String, String) and formatDate. It is created once, and each call sets the
     * zone it is given.
     */
    private static SimpleDateFormat simpleDateFormat;

    /**
     * Creates the shared formatter on first use only, then sets the zone on every call. Because of
     * this, the zone from one call stays on the formatter until the next call replaces it.
     */
    private static SimpleDateFormat getSimpleDateFormatInstance(String timeZone) {
        if (simpleDateFormat == null) {
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        }
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone(timeZone == null ? "" : timeZone));
        return simpleDateFormat;
    }

    /*
     * API 返回日期处理为 2017-02-04T07:00:27
     * 需要添加后缀设为UTC
     * 2017-02-04T07:00:27Z
     * 2017-02-04T07:00:27+00:00
     */
    @Deprecated
    public static Date parse(String dateString) {
        if (dateString == null)
            return null;

        // Date only
        if (dateString.length() == 19)
            dateString += "+00:00";
            // Ending with 'z'
        else if (dateString.length() == 20 && dateString.charAt(dateString.length() - 1) == 'Z')
            dateString = dateString.substring(0, 19) + "+00:00";
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            return inputFormat.parse(dateString);
        } catch (ParseException e) {
            // unparsable input yields null
        }

        return null;
    }

    public static Date parse(String dateString, String timeZone) {
        // Only exact 19-character strings with no zone suffix are accepted; anything longer or
        // shorter returns null before parsing.
        if (dateString == null || dateString.length() != 19)
            return null;
        try {
            return getSimpleDateFormatInstance(timeZone).parse(dateString);
        } catch (ParseException e) {
            // unparsable input yields null
        }

        return null;
    }

    /**
     * Produces the same 19-character zoneless text that parse(String, String) accepts, so
     * formatting and parsing with the same zone round-trip to the second.
     */
    public static String formatDate(long timeInMillis, String timeZone) {
        SimpleDateFormat simpleDateFormat = getSimpleDateFormatInstance(timeZone);
        return simpleDateFormat.format(new Date(timeInMillis));
    }

    public static boolean isDayEquals(Date dateA, Date dateB) {
        Calendar calendarA = Calendar.getInstance();
        calendarA.setTime(dateA);
        Calendar calendarB = Calendar.getInstance();
        calendarB.setTime(dateB);
        // Compares year and day-of-year rather than millisecond values, so two different times on
        // the same local day count as equal.
        return calendarA.get(Calendar.YEAR) == calendarB.get(Calendar.YEAR)
                && calendarA.get(Calendar.DAY_OF_YEAR) == calendarB.get(Calendar.DAY_OF_YEAR);
    }
}
