// Stand-in for the vendor library's SWCDateTimeUtils: comparisons of dates by calendar day.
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
}
