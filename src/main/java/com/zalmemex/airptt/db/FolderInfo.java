package com.zalmemex.airptt.db;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One page of the history and chat lists: one day in the device's time zone. The rows store
 * their times as GMT text, so the day is also given as its first and last millisecond in GMT,
 * "yyyy-MM-dd HH:mm:ss.SSS", which compares as text with the stored times.
 */
public class FolderInfo {

	private static final String DAY_FORMAT = "yyyy-MM-dd";
	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	private final String folderNameDefaultGMT;
	private final long startTime;
	private final long endTime;

	/**
	 * @param folderNameDefaultGMT the day in the device's time zone, "yyyy-MM-dd"
	 */
	public FolderInfo(String folderNameDefaultGMT) throws ParseException {
		SimpleDateFormat dayFormat = new SimpleDateFormat(DAY_FORMAT, Locale.US);
		dayFormat.setTimeZone(TimeZone.getDefault());
		Date day = dayFormat.parse(folderNameDefaultGMT);

		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.setTime(day);
		this.startTime = calendar.getTimeInMillis();
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		this.endTime = calendar.getTimeInMillis() - 1;
		this.folderNameDefaultGMT = dayFormat.format(day);
	}

	/** The folder for the local day of a stored GMT time ("yyyy-MM-dd HH:mm:ss[.SSS] ..."). */
	static FolderInfo fromStoredTime(String storedTime) throws ParseException {
		String pattern = storedTime.length() >= 23 && storedTime.charAt(19) == '.' ? TIME_FORMAT : "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date date = format.parse(storedTime.substring(0, pattern.length()));

		SimpleDateFormat dayFormat = new SimpleDateFormat(DAY_FORMAT, Locale.US);
		dayFormat.setTimeZone(TimeZone.getDefault());
		return new FolderInfo(dayFormat.format(date));
	}

	public String getFolderNameDefaultGMT() {
		return folderNameDefaultGMT;
	}

	/** The GMT date at the start of the day. */
	public String getFolderNameGMT0() {
		return format(startTime, DAY_FORMAT, TimeZone.getTimeZone("GMT"));
	}

	public String getStartTimeGMT0() {
		return format(startTime, TIME_FORMAT, TimeZone.getTimeZone("GMT"));
	}

	public String getEndTimeGMT0() {
		return format(endTime, TIME_FORMAT, TimeZone.getTimeZone("GMT"));
	}

	public String getEndTimeDefaultGMT() {
		return format(endTime, TIME_FORMAT, TimeZone.getDefault());
	}

	private static String format(long time, String pattern, TimeZone zone) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(zone);
		return format.format(new Date(time));
	}

	@Override
	public String toString() {
		return folderNameDefaultGMT;
	}
}
