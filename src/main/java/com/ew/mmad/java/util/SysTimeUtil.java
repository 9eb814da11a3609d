package com.ew.mmad.java.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Measurement times as shown to the user and sent as uploadDate ("yyyy-MM-dd HH:mm"); the server
 * reads that form and answers with epoch milliseconds, which currentTimeMillisStr(long) shows the
 * same way.
 */
public class SysTimeUtil {

	private static final String FORMAT = "yyyy-MM-dd HH:mm";

	public static String currentTimeMillisStr() {
		return currentTimeMillisStr(System.currentTimeMillis());
	}

	/** Whole days since the epoch by the local calendar, so a day ends at local midnight. */
	public static long localDay() {
		long now = System.currentTimeMillis();
		// Adding the zone offset before dividing moves the day boundary to local midnight: at
		// UTC+8, 17:00 UTC already counts as the next day.
		return (now + TimeZone.getDefault().getOffset(now)) / 86400000L;
	}

	public static String currentTimeMillisStr(long millis) {
		// A new formatter per call, as SimpleDateFormat is not safe to share between threads; it
		// uses the default time zone.
		return new SimpleDateFormat(FORMAT, Locale.US).format(new Date(millis));
	}
}
