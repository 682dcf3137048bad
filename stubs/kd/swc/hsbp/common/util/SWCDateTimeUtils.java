// Stand-in for the vendor library's SWCDateTimeUtils: dates as text, to the second.
package kd.swc.hsbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class SWCDateTimeUtils {

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    private SWCDateTimeUtils() {
    }

    public static String format(Date date) {
        return date == null ? null : new SimpleDateFormat(PATTERN).format(date);
    }

    public static Date parseDate(String text) throws ParseException {
        if (text == null) {
            throw new ParseException("no date", 0);
        }
        return new SimpleDateFormat(text.length() > 10 ? PATTERN : "yyyy-MM-dd").parse(text);
    }
}
