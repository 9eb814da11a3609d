/*
 * Builds time-bound check codes: the MD5 of the data joined with a string derived from the current
 * minute. The sender uses only the current minute; the receiver accepts the previous, current and
 * next minute, so codes from clocks up to about a minute apart still match.
 */
package com.ew.rochttp.util;

import android.util.Log;

import java.util.ArrayList;

public class SafeCheck {

	/**
	 * 有效时间60秒
	 * */
	private static final long ACTIVE_TIME = 60000;

	/**
	 * 获取客户发送安全验证码
	 * 
	 * @param safeData
	 * @return
	 */
	public static String getSendSafeCheck(String safeData) {
		if (safeData == null) {
			return null;
		} else {
			long currentTimeMillis = System.currentTimeMillis();
			// Integer division by 60000 ms gives whole minutes since the epoch; e.g. 125000 ms
			// gives 2.
			long timeMinute = currentTimeMillis / ACTIVE_TIME;
			Log.i("RocHttp", "currentTimeMillis=" + currentTimeMillis);
			Log.i("RocHttp", "timeMinute=" + timeMinute);
			Log.i("RocHttp", "getCheckTime(timeMinute)=" + getCheckTime(timeMinute));
			return Md5Util.MD5(safeData + getCheckTime(timeMinute));
		}
	}

	/**
	 * 获取接收端可接受的安全验证码（前一分钟、当前分钟、后一分钟）
	 * 
	 * @param safeData
	 * @return
	 */
	public static ArrayList<String> getReceiveSafeCheck(String safeData) {
		if (safeData == null) {
			return null;
		} else {
			ArrayList<String> receiveSafeCheck = new ArrayList<String>();
			long timeMinute = System.currentTimeMillis() / ACTIVE_TIME;
			receiveSafeCheck.add(Md5Util.MD5(safeData + getCheckTime(timeMinute - 1)));
			receiveSafeCheck.add(Md5Util.MD5(safeData + getCheckTime(timeMinute)));
			receiveSafeCheck.add(Md5Util.MD5(safeData + getCheckTime(timeMinute + 1)));
			return receiveSafeCheck;
		}
	}

	/**
	 * 获取安全校验时间串
	 * 
	 * @param value
	 * @return
	 */
	private static String getCheckTime(long value) {
		StringBuffer safeCheckTmp = new StringBuffer(Long.toString(value));
		// Digits followed by their reverse; e.g. 123 gives "123321". reverse() changes the buffer
		// in place, so the left toString() must run first to keep the original order.
		return safeCheckTmp.toString() + safeCheckTmp.reverse().toString();
	}
}
