/*
 * Stand-in for Umeng socialize's SHARE_MEDIA (the sign-in service is not rebuilt).
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	QQ
}
