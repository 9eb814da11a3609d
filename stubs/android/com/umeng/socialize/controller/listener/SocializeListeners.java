/*
 * Stand-in for Umeng socialize's SocializeListeners (the sign-in service is not rebuilt).
 */
package com.umeng.socialize.controller.listener;

import java.util.Map;

public class SocializeListeners {

	public interface UMDataListener {
		void onStart();

		void onComplete(int status, Map<String, Object> info);
	}
}
