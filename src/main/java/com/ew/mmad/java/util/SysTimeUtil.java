package com.ew.mmad.java.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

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

	public static String currentTimeMillisStr(long millis) {
		return new SimpleDateFormat(FORMAT, Locale.US).format(new Date(millis));
	}
}
