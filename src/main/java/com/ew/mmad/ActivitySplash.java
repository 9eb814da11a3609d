package com.ew.mmad;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Window;

import com.ew.mmad.login.ActivityLoginGroup;
import com.ew.mmad.step.StepService;
import com.ew.mmad.util.SessionConfig;

import telvino.tool.Phone;
import telvino.util.Session;

/**
 * The start: puts the screen, device and version values that every screen reads into the Session,
 * starts the step service, and after a moment opens the login group.
 */
public class ActivitySplash extends Activity {

	static final long DELAY = 1500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		Session session = Session.getSession();
		session.put(SessionConfig.WIDTH, dm.widthPixels);
		session.put(SessionConfig.HEIGHT, dm.heightPixels);
		session.put(SessionConfig.DENSITY, dm.density);
		session.put(SessionConfig.DENSITY_DPI, dm.densityDpi);
		session.put(SessionConfig.MODEL, Build.MODEL);
		session.put(SessionConfig.OS_VERSION, Build.VERSION.RELEASE);
		session.put(SessionConfig.DEVICE_ID, Phone.getAndroidID(this));
		session.put(SessionConfig.APP_VERSION_CODE, BaseApplication.getAppVersionCode());
		session.put(SessionConfig.APP_VERSION, BaseApplication.getCurrentVersion());
		startService(new Intent(this, StepService.class));
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(ActivitySplash.this, ActivityLoginGroup.class));
				finish();
			}
		}, DELAY);
	}
}
