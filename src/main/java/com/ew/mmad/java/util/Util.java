/*
 * Formats times as strings, renders part of a byte buffer as decimals, and keeps the device
 * address, device name and two first-entry flags in the app's default SharedPreferences. Each
 * getter and setter fetches the preferences again from its Context, so mSp and mEditor hold only
 * the last fetched objects and need no setup.
 */
package com.ew.mmad.java.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Util {
	private static final String TAG = "com.tobto.util.Util";
	private SharedPreferences mSp;
	private SharedPreferences.Editor mEditor;
	
	
	private static final String DEVICE_ADDRESS  =  "";
	private static final String DEVICE_NAME = "";
	
	public static final int MESSAGE_GET_DATA = 110;
	public static final int MESSAGE_CLOSE_DIGLOG = 120;
	
	
	
	/**
	 * Builds yyyyMMddHHmmss from Calendar fields, adding a leading zero to each below 10, so hour
	 * 9 becomes "09"; a four-digit year gives 14 characters.
	 */
	public String getSystemTime(){  
		Calendar c = Calendar.getInstance();  
		int year = c.get(Calendar.YEAR);  
		int month = c.get(Calendar.MONTH) + 1;  
		int date = c.get(Calendar.DATE);  
		int hour = c.get(Calendar.HOUR_OF_DAY);  
		int minute = c.get(Calendar.MINUTE);  
		int second = c.get(Calendar.SECOND);  
		// Calendar counts Sunday as 1 and Saturday as 7; this remaps Monday 2 to 1 and Sunday to
		// 7. The value is only printed.
		int day = c.get(Calendar.DAY_OF_WEEK);
		if (day > Calendar.SUNDAY && day <= Calendar.SATURDAY) {
			day--;
		} else {
			day = Calendar.SATURDAY;
		}
		String strMonth = String.valueOf(month);
		if (month < 10) {
			strMonth = "0" + strMonth;
		}
		Log.v(TAG,"strMonth = " + strMonth);
		
		
		String strDate = String.valueOf(date);
		if (date < 10) {
			strDate = "0" + strDate;
		}
		
		String strHour = String.valueOf(hour);
		if (hour < 10) {
			strHour = "0" + strHour;
		}
		
		String strMinute = String.valueOf(minute);
		if (minute < 10) {
			strMinute = "0" + strMinute;
		}
		
		String strSecond = String.valueOf(second);
		if (second < 10) {
			strSecond = "0" + strSecond;
		}
		
		System.out.println("year="+year+",month="+month+",date="+date+",hour="+hour+",minute="+minute+",second ="+second+",day="+day); 
		
		String dateTime = String.valueOf(year) + strMonth + strDate
				+ strHour + strMinute + strSecond;
		Log.v(TAG,"dateTime = " + dateTime);
		return dateTime;
	}  
	
	public String getCurrentTime(){
		// Date getters count the year from 1900 and the month from 0, and no field is zero-padded.
		Date currTime = new Date(System.currentTimeMillis());
		String retStr = String.valueOf(currTime.getYear()) + "-" + 
			String.valueOf(currTime.getMonth()) + "-" +
			String.valueOf(currTime.getDate()) + " " +
			String.valueOf(currTime.getHours()) + ":" +
			String.valueOf(currTime.getMinutes()) + ":" +
			String.valueOf(currTime.getSeconds());
		Log.v(TAG,"retStr=" + retStr);
		return retStr;
	}
	
	/**
	 * Writes each byte from index 10 through length-2 as an unsigned decimal followed by a line
	 * separator; with length 13, indices 10 and 11 are written, and a byte of -1 shows as 255.
	 */
	public static String bytesToString(byte[] wanted_data,
			int wanted_data_length) {
		String temp1 = "";
		for (int i = 0; i < wanted_data_length - 1; i++) {
			if (i < 10) {
			} else {
				temp1 = temp1 + String.format("%d%n", wanted_data[i] & 0xff);
			}
		}
		return temp1;
	}
	
	
	public String getDeviceAddress( Context con ){
		mSp = PreferenceManager.getDefaultSharedPreferences(con);
		// The DEVICE_ADDRESS default is returned when the key was never stored.
		return mSp.getString("device_address", DEVICE_ADDRESS);
	}
	
	public void setDeviceAddress( Context con , String deviceaddress ){
		Log.v(TAG," ******  Util  setDeviceAddress ");
		mSp = PreferenceManager.getDefaultSharedPreferences(con);
		mEditor = mSp.edit();
		// Null or empty input leaves the stored address unchanged; commit writes synchronously.
		if( deviceaddress != null && !deviceaddress.equals("") ){ 
			mEditor.putString("device_address", deviceaddress);
			mEditor.commit();
		}
	}
	
	public String getDeviceName( Context con ){
		mSp = PreferenceManager.getDefaultSharedPreferences(con);
		return mSp.getString("device_name", DEVICE_NAME);
	}
	
	public void setDeviceName( Context con , String devicename  ){
		Log.v(TAG," ******  Util  setDeviceName ");
		mSp = PreferenceManager.getDefaultSharedPreferences(con);
		mEditor = mSp.edit();
		// Same rule as setDeviceAddress: null or empty names are not stored.
		if( devicename != null && !devicename.equals("") )
		{ 
			mEditor.putString("device_name", devicename);
			mEditor.commit();
		}
	}
	
	
	public boolean getTransactorFirstIntoFlag( Context con ){
		mSp = PreferenceManager.getDefaultSharedPreferences(con);
		// Reads true until a value has been stored, so first use sees true.
		return mSp.getBoolean("transactor_firstinto", true );
	}
	
	public void setTransactorFirstIntoFlag( Context con , boolean firstIntoFlag ){
		
		mSp = PreferenceManager.getDefaultSharedPreferences(con);
		mEditor = mSp.edit();
		mEditor.putBoolean("transactor_firstinto", firstIntoFlag);
		mEditor.commit();
	}
	
	
	public boolean getGuarderFirstIntoFlag( Context con ){
		mSp = PreferenceManager.getDefaultSharedPreferences(con);
		return mSp.getBoolean("guarder_firstinto", true );
	}
	
	public void setGuarderFirstIntoFlag( Context con , boolean firstIntoFlag ){
		mSp = PreferenceManager.getDefaultSharedPreferences(con);
		mEditor = mSp.edit();
		mEditor.putBoolean("guarder_firstinto", firstIntoFlag);
		mEditor.commit();
	}
	
	public String getSystemMilliTime( Date date )
	{
		// Gives a 17-character stamp down to milliseconds, with no separators.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		return sdf.format(date);
		
	}
	
	public String getTime( Date date )
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(date);
		
	}

}
