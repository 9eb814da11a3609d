/*
 * Stand-in for Umeng socialize's UMSsoHandler (the sign-in service is not rebuilt).
 */
package com.umeng.socialize.sso;

import android.content.Intent;

public class UMSsoHandler {

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
