/*
 * Stand-in for Umeng socialize's SocializeConfig (the sign-in service is not rebuilt).
 */
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {

	public UMSsoHandler getSinaSsoHandler() {
		return null;
	}
}
