/*
 * Reads display metrics from the application context. getDensity returns the horizontal dots per
 * inch truncated to an int and also caches the screen width and height in static fields. The two
 * getters return zero until getDensity has run once.
 */
package com.ew.mmad.android.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayDensity {
	
	@SuppressWarnings("unused")
	private static final String TAG = "BluetoothComm";
	private static int  mScreenWidth;
	private static int  mScreenHeight;
		
	public static int getDensity(Context context) {
		DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
		float xdpi = dm.xdpi; 		   //   x density
		return (int)xdpi;
	}
	public static int getScreenWidth() {
		return mScreenWidth;
	}

	public static int getScreenHeight() {
		return mScreenHeight;
	}

}
