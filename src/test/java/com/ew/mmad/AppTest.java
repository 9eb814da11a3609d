package com.ew.mmad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.ew.mmad.bean.User;
import com.ew.mmad.server.StubServer;
import com.ew.mmad.step.StepService;
import com.ew.mmad.util.SessionConfig;
import com.lidroid.xutils.DbUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import telvino.util.Session;

/**
 * Runs the app as its host does: the stand-in server in-process on a free port (mmad.server), and
 * activities and services built from the intents the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		// These static singletons are cleared so no state from an earlier test carries over; each
		// named field must be static, as set(null, ...) needs.
		for (String[] single : new String[][] { { "telvino.util.Session", "session" }, { "com.ew.mmad.upgrade.UpgradeManager", "mInstance" },
				{ "com.ew.mmad.bluetooth.BluetoothService", "instance" }, { "telvino.util.ImageResource", "instance" },
				{ "com.ew.mmad.bluetooth.BluetoothUtil", "mInstance" }, { "com.ew.mmad.ActivityMeasure", "mProgressDialog" } }) {
			Field f = Class.forName(single[0]).getDeclaredField(single[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
		// Port 0 lets the server take any free port.
		server = StubServer.start(0);
		// Set before any app code runs, as the app takes its server address from mmad.server.
		System.setProperty("mmad.server", server.getBase());
		// Mounted, so code that checks the storage state goes on to use it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Calls a method of the server stand-in directly, as another user's app would. */
	protected com.google.gson.JsonObject serverCall(String json, byte[] file) {
		return server.getStore().call(com.google.gson.JsonParser.parseString(json).getAsJsonObject(), file);
	}

	/** Idles the main looper until the condition holds (at most about ten seconds). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// 500 rounds of 20 ms, about ten seconds plus idling time.
		for (int i = 0; i < 500; i++) {
			// Each round runs what background threads posted to the main looper before checking.
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** The activity that this one started, built and shown; waits for the start first. */
	public static Activity next(Activity from) throws Exception {
		final Intent[] intent = new Intent[1];
		// A one-element array, as the lambda cannot assign a local variable.
		waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
		return build(intent[0]);
	}

	@SuppressWarnings("unchecked")
	public static Activity build(Intent intent) throws ClassNotFoundException {
		// The intent needs an explicit component; an implicit one throws NullPointerException
		// here.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup runs create, start, postCreate and resume, and makes the window visible.
		ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
		return c.get();
	}

	/** Starts the app from its launcher: the splash screen, the step service it starts, and the screen it opens. */
	public static Activity startApp() throws Exception {
		Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		// The intent the splash screen started; startCommand(0, 1) passes no flags and start id 1.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(StepService.class, service).create().startCommand(0, 1);
		// Runs main-looper tasks due within the next two seconds, so the splash screen's delayed
		// posts fire before next waits.
		ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
		return next(splash);
	}

	/** The Session values the splash screen puts, for tests that open a screen directly. */
	public static void sessionFromSplash(User user) {
		Session s = Session.getSession();
		s.put(SessionConfig.APP_VERSION_CODE, 1);
		s.put(SessionConfig.WIDTH, 480);
		s.put(SessionConfig.HEIGHT, 800);
		s.put(SessionConfig.DENSITY, 1.5f);
		if (user != null) {
			s.put(SessionConfig.USER, user);
		}
	}

	/** Starts the step service as the splash screen does, with the device's accelerometer present. */
	public static StepService startSteps() {
		android.hardware.SensorManager sm = (android.hardware.SensorManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
		// Adds the sensor only when absent, so repeated calls do not register it twice.
		if (sm.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER) == null) {
			shadowOf(sm).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
		}
		return Robolectric.buildService(StepService.class).create().startCommand(0, 1).get();
	}

	/** Walks n steps: the acceleration rises above and falls back below the detector's thresholds. */
	public static void walk(int n) {
		android.hardware.SensorManager sm = (android.hardware.SensorManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
		android.hardware.Sensor accel = sm.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER);
		for (int i = 0; i < n; i++) {
			// 13 is above HIGH (11.5) and 9.8 below LOW (10.3), so each pair is one step.
			for (float g : new float[] { 13f, 9.8f }) {
				// 0.3 s per reading, so rises come 0.6 s apart, well over the detector's 0.25 s
				// MIN_INTERVAL.
				stepClock += 300000000L;
				shadowOf(sm).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder().setSensor(accel)
						.setTimestamp(stepClock).setValues(new float[] { 0, 0, g }).build());
			}
		}
	}

	/**
	 * Static and never reset, so timestamps keep rising across walks and tests.
	 */
	static long stepClock;

	public static User testUser() {
		User u = new User();
		u.setAccount("test0@mail.example");
		u.setPassword("TEST_PASSWORD");
		u.setNickName("测试用户");
		return u;
	}

	/** The family member seeded on the server stand-in. */
	public static User mother() {
		User u = testUser();
		u.setAccount("mother@mail.example");
		u.setPassword("123456");
		u.setNickName("妈妈");
		return u;
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	public static void click(Activity a, int id) {
		View v = a.findViewById(id);
		v.performClick();
		// Runs posted work before the test checks results.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Sets the text directly, so no key events are sent; text watchers still fire.
	 */
	public static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	public static DbUtils db() {
		return DbUtils.create(RuntimeEnvironment.getApplication());
	}

	static long uptime() {
		return SystemClock.uptimeMillis();
	}
}
