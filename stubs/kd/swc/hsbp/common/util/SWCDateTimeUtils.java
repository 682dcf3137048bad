// Stand-in for the vendor library's SWCDateTimeUtils: comparisons of dates by calendar day; dates as
// text, to the second.
package kd.swc.hsbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class SWCDateTimeUtils {

    private SWCDateTimeUtils() {
    }

    /** Whether the first date's day comes before the second's, times of day aside. */
    public static boolean dayBefore(Date date, Date other) {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        return day.format(date).compareTo(day.format(other)) < 0;
    }

    public static String format(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /** A date from text "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd". */
    public static Date parseDate(String text) throws java.text.ParseException {
        if (text == null) {
            throw new java.text.ParseException("no date", 0);
        }
        return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
    }
}
