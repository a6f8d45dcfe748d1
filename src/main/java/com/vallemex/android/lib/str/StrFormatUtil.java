/*
 * Formats epoch milliseconds as a date string in GMT, using the pattern of the given StrFormat or
 * of MMddyyyy when it is null.
 */
package com.vallemex.android.lib.str;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class StrFormatUtil {
	
	private static SimpleDateFormat dateFormat(StrFormat strFormat) {
		return strFormat == null ? new SimpleDateFormat(StrFormat.MMddyyyy.getFormat()) : new SimpleDateFormat(strFormat.getFormat());
	}
	
	public static String format(long value, StrFormat strFormat){
		SimpleDateFormat sdf = dateFormat(strFormat);
		// GMT makes the output the same whatever the device time zone is.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf.format(new Date(value));
	}
	
}
