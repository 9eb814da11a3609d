/*
 * Stand-in for Umeng socialize's UMSocialService (the sign-in service is not rebuilt).
 */
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners;

public interface UMSocialService {

	void getPlatformInfo(Context context, SHARE_MEDIA media, SocializeListeners.UMDataListener listener);

	SocializeConfig getConfig();
}
