/*
 * Starts the app in its host, Robolectric: the stand-in server in-process, the launcher activity
 * from the manifest, then every activity and service the app starts. Each screen's class and
 * visible texts are printed and its picture saved to target/screens. After the login group it taps
 * the slot of the fixed test account, as a user would, and shows the main screen with the content
 * of its first tab.
 * Run with: mvn -B test -Dtest=Launch
 */
package com.ew.mmad.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.app.TabActivity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TabHost;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ew.mmad.R;
import com.ew.mmad.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	private int screens;

	@Test
	public void launch() throws Exception {
		StubServer server = StubServer.start(0);
		System.setProperty("mmad.server", server.getBase());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		try {
			Activity activity = show(launcherIntent());
			Activity next;
			while ((next = follow(activity)) != null) {
				activity = next;
			}
			if (activity.findViewById(R.id.ImageView02) != null) {
				activity.findViewById(R.id.ImageView02).performClick();
				while ((next = follow(activity)) != null) {
					activity = next;
				}
			}
			if (activity instanceof TabActivity) {
				show(tabContent((TabActivity) activity));
			}
		} finally {
			server.stop();
		}
	}

	/** The launcher activity of the program under test, from its manifest. */
	public static Intent launcherIntent() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		return main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
	}

	/** The intent of the current tab: the host's LocalActivityManager does not start it, so it is shown here. */
	private static Intent tabContent(TabActivity tabs) {
		TabHost.TabSpec spec = shadowOf(tabs.getTabHost()).getSpecByTag(tabs.getTabHost().getCurrentTabTag());
		return shadowOf(spec).getContentAsIntent();
	}

	/** Runs the services the app started, then waits a little for the next activity it starts. */
	private Activity follow(Activity from) throws Exception {
		for (int i = 0; i < 150; i++) {
			Intent service;
			while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				@SuppressWarnings("unchecked")
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
				Robolectric.buildService(type, service).create().startCommand(0, 1);
				System.out.println("service: " + type.getName());
			}
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Intent started = shadowOf(from).getNextStartedActivity();
			if (started != null) {
				return show(started);
			}
			Thread.sleep(20);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private Activity show(Intent intent) throws Exception {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		View root = activity.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		System.out.println("screen: " + type.getName() + texts);
		save(root, String.format("%02d-%s.png", ++screens, type.getSimpleName()));
		return activity;
	}

	public static void collect(View v, StringBuilder texts) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			texts.append(" | ").append(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), texts);
			}
		}
	}

	public static void save(View root, String name) throws Exception {
		if (root.getWidth() == 0 || root.getHeight() == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
