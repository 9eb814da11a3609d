/*
 * Stand-in for Umeng's update service (not served by any registry here; the service is not
 * rebuilt). It does nothing: the app's own update check is UpgradeManager.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	public static void update(Context context) {
	}
}
