/*
 * Returns the current epoch milliseconds; the GMT zone has no effect on that value.
 */
package com.vallemex.common.util;

import java.util.Calendar;
import java.util.TimeZone;

public class CalendarUtil {
    public static long getCurrentTimeLong() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        return cal.getTimeInMillis();
    }
}
