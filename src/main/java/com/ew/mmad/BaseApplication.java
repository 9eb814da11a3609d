package com.ew.mmad;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

import telvino.net.HttpHandler;

/**
 * The application: its context, version, network state, and the shared location client whose
 * last fix is kept in nowMyLat / nowMyLng (181 until the first fix).
 */
public class BaseApplication extends Application {

	private static BaseApplication instance;
	public static LocationClient mLocationClient;
	public static double nowMyLat = 181, nowMyLng = 181;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		nowMyLat = 181;
		nowMyLng = 181;
		mLocationClient = new LocationClient(this);
		mLocationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				nowMyLat = location.getLatitude();
				nowMyLng = location.getLongitude();
			}
		});
	}

	public static Context getAppContext() {
		return instance;
	}

	private static PackageInfo packageInfo() {
		try {
			return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static int getAppVersionCode() {
		return packageInfo().versionCode;
	}

	public static String getCurrentVersion() {
		return packageInfo().versionName;
	}

	public static boolean isNetworkConnected() {
		return HttpHandler.isNetworkConnected(instance);
	}
}
