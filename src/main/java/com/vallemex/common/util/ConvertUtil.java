/*
 * Conversion helpers: URL encoding, reading streams into strings or bytes, human-readable byte
 * sizes for progress display, and month-based date strings and millisecond ranges. The size
 * helpers share 1024-based units. The date helpers use SimpleDateFormat in the device's default
 * zone, and the parsing ones return the current time when a date cannot be read.
 */
package com.vallemex.common.util;

import android.annotation.SuppressLint;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public class ConvertUtil {
    static long KBYTE = 1024;
    static long MBYTE = KBYTE * 1024;
    static long GBYTE = MBYTE * 1024;
    
    private static String yyyyMmPattern = "yyyyMM";
    private static String pattern = "MM/dd/yyyy";

    public static String encodeUrl(String original) throws UnsupportedEncodingException {
        // URLEncoder emits + for spaces; the replacements give percent forms instead, e.g. "a b*"
        // becomes "a%20b%2A".
        return URLEncoder.encode(original, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("~", "%7E");
    }

    /**
     * @param is
     *            InputStream
     * @return String
     */

    public static String getString(InputStream is) throws IOException {
        String ret = "";

        // A null stream yields an empty string; otherwise the text is read as UTF-8 in 1024-char
        // chunks, and the stream is closed even if reading fails.
        if (is != null) {
            final Writer writer = new StringWriter();
            final char[] buffer = new char[1024];
            try {
                final Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
            ret = writer.toString();
        }

        return ret;
    }

    public static byte[] getBytes(InputStream is) throws IOException {
        int len;
        int size = 4096;
        byte[] buf;

        // A ByteArrayInputStream reports all remaining bytes through available(), so one read
        // fills the array; other streams are copied in 4096-byte chunks until end of stream.
        if (is instanceof ByteArrayInputStream) {
            size = is.available();
            buf = new byte[size];
            len = is.read(buf, 0, size);
        } else {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            buf = new byte[size];
            while ((len = is.read(buf, 0, size)) != -1)
                bos.write(buf, 0, len);
            buf = bos.toByteArray();
        }
        return buf;
    }

    /**
     * 사이즈를 변환해주는 함수
     *
     * @param fileSize rawsize
     * @return formated size. ex) 30.5 KB
     */
    public static String getFormattedFileSize(long fileSize) {
        // 소수점 둘째 자리까지(.##) 변환한다.
        return ConvertUtil.getFormattedFileSize(fileSize, 2);
    }

    public static String getFormattedFileSize(long fileSize, int size) {
        String sharpValue = "";
        for (int i = 0; i < size; i++) {
            sharpValue += "#";
        }
        // size sets the maximum number of decimals: 2 gives the pattern .## so 1536 bytes becomes
        // 1.5 KB, with the default locale's decimal separator.
        DecimalFormat df = new DecimalFormat("." + sharpValue);

        // Units switch at 1024, 1024² and 1024³; anything under 1024, negatives included, prints
        // as whole Bytes.
        if (fileSize >= 1024 && fileSize < ConvertUtil.MBYTE) {
            return df.format(fileSize / 1024.f) + " KB";
        } else if (fileSize >= ConvertUtil.MBYTE && fileSize < ConvertUtil.GBYTE) {
            return df.format(fileSize / (float) ConvertUtil.MBYTE) + " MB";
        } else if (fileSize >= ConvertUtil.GBYTE) {
            return df.format(fileSize / (float) ConvertUtil.GBYTE) + " GB";
        } else if (fileSize < 1024) {
            return Long.toString(fileSize) + " Bytes";
        } else {
            return "";
        }
    }

    public static String getProgressFormat(long fileSize) {
        String format = "";
        // Upper bounds are inclusive here, so exactly 1024 still uses Bytes and 1048576 uses KB;
        // getFormattedDouble uses the same bounds, so its values match these units.
        if (fileSize <= KBYTE) {
            format = "%d Bytes / %d Bytes";
        } else if (fileSize > KBYTE && fileSize <= MBYTE) {
            format = "%d KB / %d KB";
        } else if (fileSize > MBYTE && fileSize <= GBYTE) {
            format = "%d MB / %d MB";
        } else {
            format = "%d GB / %d GB";
        }
        return format;
    }

    public static float getFormattedDouble(long value) {
        float result = 0.0f;
        // US symbols keep the decimal point a dot so Float.valueOf can parse the formatted text in
        // any locale; e.g. 2,000,000 is 1.907 MB, rounded to 1.91.
        DecimalFormat df = new DecimalFormat(".##", new DecimalFormatSymbols(Locale.US));

        if (value <= KBYTE) {
            result = value;
        } else if (value > KBYTE && value <= MBYTE) {
            result = Float.valueOf(df.format(value / (float) KBYTE)).floatValue();
        } else if (value > MBYTE && value <= GBYTE) {
            result = Float.valueOf(df.format(value / (float) MBYTE)).floatValue();
        } else {
            result = Float.valueOf(df.format(value / (float) GBYTE)).floatValue();
        }
        return result;
    }

    /**
     * 
     * @param year
     * @param month 0부터 시작하는 월
     * @return yyyyMM
     */
    public static String getFormatedDate(int year, int month) {
        String value = year + "";
        // month is zero-based, so month 8 appends 09 and month 11 appends 12.
        int m = month + 1;

        if (m < 10) {
            value += "0" + m;
        } else {
            value += m + "";
        }

        return value;
    }
    
    /**
     * transform year month long value to string like ("yyyyMM")
     * 
     * @param modifiedTime
     * @return
     */
    public static String getYyyyMmFromLong(long modifiedTime) {
        // Formats in the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat(yyyyMmPattern);
        return format.format(new Date(modifiedTime));
    }
	
	/**
	 * 스트링 날짜 데이터를 long 데이터로 변환
	 * 
	 * @param date java.lang.String
	 * @return long date
	 */
	public static long getDateToLong(String date) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		
		long time = 0;
		try {
			// Expects MM/dd/yyyy; unparsable or null input returns the current time instead of
			// failing.
			time = format.parse(date).getTime();
		}
		catch(Exception e) {
			time = System.currentTimeMillis();
		}
		
		return time;
	}
	
	/**
	 * long형 날짜 데이터를 스트링 데이터로 변환
	 * 
	 * @param date long date
	 * @return java.lang.String date
	 */
	public static String convertLong2String(long date) {
		// Zero or negative times print as N/A.
		if(date <= 0) {
			return "N/A";
		}
		
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		
		String s = "";
		try {
			s = format.format(new Date(date));
		}
		catch(Exception e) {
		}
		
		return s;
	}
	public static long getStartDate(String yyyy, String MM, String dd) {
		String rMm=MM;
		if(rMm.length()==1) {
			rMm="0"+rMm;
		}
		// The result is always the first day of the month at 00:00:01; a single-digit month is
		// zero-padded first.
		String data = yyyy + "." + rMm + ".01" + ".00.00.01";
		SimpleDateFormat startDateFormat = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
		
		long time = 0;
		try {
			time = startDateFormat.parse(data).getTime();
		}
		catch(Exception e) {
			time = System.currentTimeMillis();
		}
		
		return time;
	}
	
	/**
	 * 검색에 사용하는 시작 날짜를 변환
	 * 
	 * @param yyyy String value
	 * @param mm String value
	 * @return long date
	 */
	public static long getStartDate(String yyyy, String mm) {
		// Midnight on the first of the month, parsed with the MM/dd/yyyy pattern.
		return getDateToLong(mm + "/01/" + yyyy);
	}
	
	/**
	 * 검색에 사용하는 종료 날짜를 변환
	 * 
	 * @param yyyy String value
	 * @param MM String value 
	 * @return long date
	 */
	public static long getEndDate(String yyyy, String MM) {
		SimpleDateFormat endDateFormat = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
		
		long time = 0;
		try {
			Calendar cal = Calendar.getInstance();
			// Calendar months are zero-based, so one is subtracted; getActualMaximum then gives
			// the month's length, e.g. month 2 of a leap year gives 29, and the result is that day
			// at 23:59:59. Non-numeric input falls through to the current time.
			cal.set(Integer.parseInt(yyyy), Integer.parseInt(MM) - 1, 1);
			
			int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
			
			String data = yyyy + "."+MM+"." + maxDay + ".23.59.59";
			time = endDateFormat.parse(data).getTime();
		}
		catch(Exception e) {
			time = System.currentTimeMillis();
		}
		return time;
	}
}
