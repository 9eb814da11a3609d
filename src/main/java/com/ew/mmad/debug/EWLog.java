/*
 * Static helpers that send debug output to logcat and to short or long toasts, plus public static
 * fields used as process-wide shared counters and flags. Methods guarded by DEBUG or its aliases
 * produce nothing when the constant is false, while the Release toasts always show. wrfile and
 * wrfileError pass their key and value to logcat through i when ON_OFF_LOG_FILE is set.
 */
package com.ew.mmad.debug;

import android.content.Context;
import android.util.Log;
import android.widget.TabHost;
import android.widget.Toast;

import com.ew.mmad.BaseApplication;
import com.ew.mmad.setting.StorageDirectoryPath;

import java.io.File;

public class EWLog {
	/**
	 * Compile-time switch: ON_OFF_LOG_FILE and lhlogDEBUG copy it, so flipping it turns gated
	 * logging and the debug toasts on or off together.
	 */
	private final static boolean DEBUG = true;

	/**
	 * Built once when the class is initialized, from StorageDirectoryPath.
	 */
	private static final String LOG_FILE_DIR = StorageDirectoryPath.getStorageDirectoryPath()+File.separator+"TrackData";
	private static final String LOG_FILE_NAME = "trackLog.txt";
	private static final String LOG_FILE_NAME_ERR = "trackErrLog.txt";
	private static final boolean ON_OFF_LOG_FILE = DEBUG;

	private static final boolean lhlogDEBUG = DEBUG;
	private static final boolean lslogDEBUG = false;
	
	private EWLog() {
		
	}

	public static void i(String mTAG, String str) {
		Log.i(mTAG, str);
	}
	public static void i(Object o, String str) {
		// The tag is the runtime class name of o, so o must be non-null, or a NullPointerException
		// is thrown.
		Log.i(o.getClass().getName(), str);
	}
	
	public static void aTrackingInfoLog(String str){
		if (DEBUG) {
			Log.i("ActivityMyMapLog", str);
		}
	}
	
	/**
	 * Toast.makeText needs a thread with a Looper, normally the main thread, for all of these
	 * toast helpers.
	 */
	public static void toast(Context context, String TAG, String str) {
		if (DEBUG) {
			Toast.makeText(context, TAG+":"+str, Toast.LENGTH_SHORT).show();
		}
	}
	public static void toast(Context context, String str) {
		if (DEBUG) {
			Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
		}
	}
	//发布版本测试运行错误的Toast
	public static void toastRelease(Context context, String TAG, String str) {
		// Not gated by DEBUG, so it shows in every build.
		Toast.makeText(context, TAG+":"+str, Toast.LENGTH_SHORT).show();
	}
	public static void toastRelease(Context context, String TAG, long str) {
		Toast.makeText(context, TAG+":"+str, Toast.LENGTH_SHORT).show();
	}
	
	public static void toastRelease(Context context, String str) {
		Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	}
	public static void toastRelease(Context context, long curTime) {
		Toast.makeText(context,""+curTime,Toast.LENGTH_SHORT).show();
	}
	public static void toastLongRelease(Context context, long curTime) {
		Toast.makeText(context,""+curTime,Toast.LENGTH_LONG).show();
	}
	public static void toastLongRelease(Context context, String str) {
		Toast.makeText(context,""+str,Toast.LENGTH_LONG).show();
	}
	public static void toastLongRelease(String str) {
		Toast.makeText(BaseApplication.getAppContext(), ""+str, Toast.LENGTH_LONG).show();
	}
	public static void toastShortRelease(String str) {
		Toast.makeText(BaseApplication.getAppContext(), ""+str, Toast.LENGTH_SHORT).show();
	}
	public static void toastToGuestSayNo() {
		Toast.makeText(BaseApplication.getAppContext(), "对不起！游客无法使用该功能，请你注册！", Toast.LENGTH_LONG).show();
	}
	public static void toastNetError() {
		Toast.makeText(BaseApplication.getAppContext(), "请保证网络畅通！", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Mutable globals that any class may read or write; their meaning is set by the code that uses
	 * them.
	 */
	public static TabHost tabMap;
	public static long roadPointCntDebug=0;
	public static long tracks_id=0,running_id=0;
	public static boolean tracks_id_ref=false;
	public static long tracks_updata=0;

	public static int downId;

	public static int threading=0;
	public static int sysGggaCntA=0,sysGggaCntB=0;
	public static long sysGggaTime=0;

	public static void wrfile(Object obj, String key, String value) {
		// Key and value are joined with a colon and logged under obj's class name.
		if(ON_OFF_LOG_FILE )i(obj,key+":"+value);
	}
	public static void wrfile(String value) {
	}
	
	public static void wrfileError(String keys, String value) {
		// keys is passed as the tag, which selects the String overload of i.
		if(ON_OFF_LOG_FILE )i(keys,value);
	}
	/**------------------------- 根据自己的标志设置需要的信息 -------------------------*/
	public static void lhloge(String mTAG, String str) {
		if (lhlogDEBUG) {
			Log.e(mTAG, str);
		}
	}
	
	public static void lsloge(String mTAG, String str) {
		if (lslogDEBUG) {
			Log.e(mTAG, str);
		}
	}
}
