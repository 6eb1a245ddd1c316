/*
 * Formats and shifts epoch-millisecond timestamps for display. Each formatter is built per call
 * and uses the default time zone. The GMT helpers move the instant itself by the zone's raw
 * offset, so that default-zone formatting prints UTC wall time, or the reverse. Formatting errors
 * are swallowed: the string methods return null, except getGMTDateToLocalString, which returns an
 * empty string.
 */
package com.zalmemex.airptt.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {
	public static String getCurrentDateToString(){
		return getCurrentDateToString("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis());
	}
	
	public static String getCurrentDateToString(long localTime){
		return getCurrentDateToString("yyyy-MM-dd HH:mm:ss", localTime);
	}

	public static String getCurrentDateToString(String fmt){
		return getCurrentDateToString(fmt, System.currentTimeMillis());
	}
	
	/**
	 * A null or invalid pattern makes SimpleDateFormat throw; the exception is swallowed and null
	 * is returned.
	 */
	public static String getCurrentDateToString(String fmt, long localTime){
		String ret = null;
        try {
        	SimpleDateFormat sdf = new SimpleDateFormat(fmt);
        	ret = sdf.format(new Date(localTime));
        } catch (Exception e) {}
        
        return ret;
	}
	
	public static long getCurrentGMT(){
		TimeZone tz = TimeZone.getDefault();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		// Subtracts the raw offset, which excludes daylight saving. At UTC+9 that is 32,400,000
		// ms, so a default-zone formatter then shows UTC clock time.
		cal.add(Calendar.MILLISECOND, -tz.getRawOffset());
		
		return cal.getTimeInMillis();
	}
	
	public static String getCurrentGMTDateToString(){
		return getCurrentGMTDateToString("yyyy-MM-dd HH:mm:ss");
	}

	public static String getCurrentGMTDateToString(String fmt){
		String ret = null;
        try {
        	SimpleDateFormat sdf = new SimpleDateFormat(fmt);
        	ret = sdf.format(getCurrentGMT());
        } catch (Exception e) {}
        
        return ret;
	}
	
	public static String getDateToString(long millis, String fmt){
		String ret = null;
        try {
        	SimpleDateFormat sdf = new SimpleDateFormat(fmt, Locale.getDefault());
        	ret = sdf.format(millis);
        } catch (Exception e) {}
        
        return ret;
	}
	
	public static String getGMTDateToLocalString(String gmtDateStr, String gmtFmt, String fmt){
		String ret = "";
		try{
			SimpleDateFormat df = new SimpleDateFormat(gmtFmt);
			Date gmtDate = df.parse(gmtDateStr);
			// The parse runs in the default zone, so adding the raw offset turns a UTC wall time
			// into local wall time before formatting.
			ret = DateUtil.getDateToString(DateUtil.getLocalDate(gmtDate.getTime()), fmt);
		} catch(Exception e) {
			;
		} 
		return ret;
	}
	
	public static long getLocalDate(long gmt){
		TimeZone tz = TimeZone.getDefault();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(gmt);
		cal.add(Calendar.MILLISECOND, tz.getRawOffset());
		return cal.getTimeInMillis();
	}
}
