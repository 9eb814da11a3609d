/*
 * Reads the device's Settings.Secure ANDROID_ID and returns null when no context is given.
 */
package telvino.tool;

import android.content.Context;
import android.provider.Settings;

public class Phone {
	public static String getAndroidID(Context context) {
		String android_id = null;
		if (null != context) {
			android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return android_id;
	}
}
