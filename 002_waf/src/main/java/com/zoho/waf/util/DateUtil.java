/*
 * Converts between Date, epoch milliseconds and text in the pattern yyyy-MM-dd HH:mm:ss.S, using
 * English names and the JVM default time zone. It also formats GMT dates in the style of HTTP
 * headers and renders a Duration as unit text. Each call builds its own SimpleDateFormat, so no
 * formatter is shared between calls.
 */
package com.zoho.waf.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

	/**
	 * Row 0 holds compact unit suffixes and row 1 spelled-out ones, both ordered days, hours,
	 * minutes, seconds, milliseconds, as getReadableDuration indexes them.
	 */
	public static String[][] compactStr = new String[][] { 
			{ "d", "H", "M", "s", "ms" },
			{ " days ", " hours ", " mins ", " secs ", " msecs " } 
	};
    
	private static final String DATE_FORMATE = "yyyy-MM-dd HH:mm:ss.S";
	
	/**
	 * Unparsable text and any other type, including null, give null rather than an exception.
	 */
	public static Date toDate(Object date) {
		if (date instanceof Date) {
			return ((Date) date);
		} else if(date instanceof Long) {
			return new Date(((Long) date));
		} else if (date instanceof String) {
			DateFormat format = new SimpleDateFormat(DATE_FORMATE, Locale.ENGLISH);
			try {
				return format.parse((String) date);
			} catch (ParseException e) {
			}
		}
		return null;
	}

	public static long toMilliSeconds(String dateStr) throws ParseException {
		// Empty input yields -1; non-empty text that fails to parse throws ParseException.
		if ( !StringUtil.isEmpty( dateStr ) ) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMATE, Locale.ENGLISH);
			return (dateFormat.parse(dateStr).getTime());
		}
		return -1;
	}

	public static String toString(Date date) {
		DateFormat format = new SimpleDateFormat(DATE_FORMATE, Locale.ENGLISH);
		return format.format(date);
	}
	
	public static String toString(long milliSeconds) {
		DateFormat format = new SimpleDateFormat(DATE_FORMATE, Locale.ENGLISH);
		// The long is boxed, and DateFormat.format treats a Number as epoch milliseconds.
		return format.format(milliSeconds);
	}

	public static String toIMFFixDate(long milliseconds) {
        SimpleDateFormat expiresDateFormat = new SimpleDateFormat("EEE, dd MMM y HH:mm:ss z", Locale.ENGLISH);
        // Always formats in GMT with English names, e.g. "Thu, 01 Jan 1970 00:00:00 GMT" for 0.
        expiresDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	    return expiresDateFormat.format( milliseconds );
	}
	
	public static String getReadableDuration( Duration duration, boolean compact ) {
		String[] compactString = compact ? DateUtil.compactStr[0] :  DateUtil.compactStr[1];
		// Each unit is the remainder below the next larger one, and zero units are left out:
		// 90061001 ms gives 1d1H1M1s1ms compact, or 1 days 1 hours 1 mins 1 secs 1 msecs with a
		// trailing space; a zero duration gives an empty string.
		long d = duration.toDays();
		long h = duration.toHours() % 24;
		long m = duration.toMinutes() % 60;
		long s = duration.getSeconds() % 60;
		long msec = duration.toMillis() % 1000;
		StringBuilder sb = new StringBuilder();
    	if(d != 0) {
    		sb.append( d ).append( compactString[0] );
    	}
    	if(h != 0) {
    		sb.append( h ).append( compactString[1] );
    	}
    	if(m != 0) {
    		sb.append( m ).append( compactString[2] );
    	}
    	if(s != 0) {
    		sb.append( s ).append( compactString[3] );
    	}
    	if(msec != 0) {
    		sb.append( msec ).append( compactString[4] );
    	}
    	return sb.toString();
	}
}
