/*
 * Exercises the step counting chain. StepDetector turns accelerometer readings into onStep calls.
 * StepService adds each step to today's Step row in the database and to a preference keyed by the
 * local day number, uploads unsent rows, and posts the reminder notification. Steps are fed in
 * with walk from the shared test base. The service fields time and update_time hold the day being
 * counted, so tests set them back a day to force a day change. The default time zone is
 * process-wide, so the test that changes it restores it in a finally block.
 */
package com.ew.mmad.step;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.ew.mmad.ActivityMore;
import com.ew.mmad.AppTest;
import com.ew.mmad.R;
import com.ew.mmad.bean.Bmi;
import com.ew.mmad.bean.Report;
import com.ew.mmad.bean.Step;
import com.ew.mmad.custom.widget.MoreImgTxtSwitchLine;
import com.ew.mmad.custom.widget.SlideSwitch;
import com.ew.mmad.util.SptConfig;
import com.google.gson.JsonObject;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import telvino.tool.SharedPreferencesTool;
import telvino.util.StringHandler;

public class StepTest extends AppTest {

	/**
	 * One day in milliseconds. It is used both to step a date back by one day and to turn epoch
	 * milliseconds into day numbers.
	 */
	private static final long DAY = 86400000L;

	/**
	 * Opens the app's shared preferences, which hold the daily totals, the step switch and the
	 * reminder time.
	 */
	private static SharedPreferencesTool prefs() {
		return new SharedPreferencesTool(RuntimeEnvironment.getApplication());
	}

	/**
	 * Day number used in the step_ preference keys; yesterday's key uses this value minus one.
	 */
	private static long today() {
		return com.ew.mmad.java.util.SysTimeUtil.localDay();
	}

	@Test
	public void detectorCountsARiseAboveTheThresholdOnceAndNotTooFast() {
		StepDetector detector = new StepDetector();
		final int[] steps = new int[1];
		detector.addStepListener(new StepListener() {
			@Override
			public void onStep() {
				steps[0]++;
			}
		});
		long[] t = { 0 };
		float[][] readings = { { 11f }, { 12f }, { 12.5f }, { 9.8f }, { 12f } };
		long[] gaps = { 300, 300, 50, 50, 50 };
		for (int i = 0; i < readings.length; i++) {
			// Timestamps are in nanoseconds and accumulate, so the readings land at 300, 600, 650,
			// 700 and 750 ms.
			t[0] += gaps[i] * 1000000L;
			// Only the z axis carries the reading, so the length of the vector equals the listed
			// value.
			detector.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setTimestamp(t[0]).setValues(new float[] { 0, 0, readings[i][0] }).build());
		}
		// 11 stays below the threshold; 12 is a step; 12.5 is the same rise; after falling to 9.8
		// the next rise comes only 150 ms after the step and is not counted.
		assertEquals(1, steps[0]);
	}

	@Test
	public void stepsCountIntoTodaysRowAndPreferenceUnlessSwitchedOff() throws Exception {
		db().save(testUser());
		sessionFromSplash(testUser());
		StepService service = startSteps();
		// the app opened again starts the running service again: a step still counts once, one reminder loop runs
		service.onStartCommand(new android.content.Intent(), 0, 2);
		// Walks the main looper's private message list by reflection and counts queued messages
		// whose callback is the service's notify runnable. The second start must not add another
		// one.
		java.lang.reflect.Field head = android.os.MessageQueue.class.getDeclaredField("mMessages"), next = android.os.Message.class.getDeclaredField("next");
		head.setAccessible(true);
		next.setAccessible(true);
		int loops = 0;
		for (Object m = head.get(android.os.Looper.getMainLooper().getQueue()); m != null; m = next.get(m)) {
			loops += ((android.os.Message) m).getCallback() == service.notify ? 1 : 0;
		}
		assertEquals(1, loops);
		walk(5);
		// formatDate(null) gives the current time as yyyy-MM-dd HH:mm:ss, so its first ten
		// characters are today's date as stored in uploadDate.
		String day = StringHandler.formatDate(null).substring(0, 10);
		Step row = db().findFirst(Selector.from(Step.class).where(WhereBuilder.b("uploadDate", "=", day)));
		assertEquals(5, row.getCount());
		assertEquals(5, prefs().getInt("step_" + today(), 0));
		// Setting the step switch to 0 stops counting, so three more steps leave the total at 5.
		prefs().putInt(SptConfig.STEP_SWITCH, 0);
		walk(3);
		assertEquals(5, prefs().getInt("step_" + today(), 0));
	}

	@Test
	public void firstStepOfANewDayStartsItsCountAndSendsYesterdays() throws Exception {
		db().save(testUser());
		sessionFromSplash(testUser());
		StepService service = startSteps();
		// Yesterday's date in the default zone, in the same format as the uploadDate of daily
		// rows.
		String yesterday = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() - DAY));
		Step old = new Step();
		old.setUserAccount("test0@mail.example");
		old.setCount(4321);
		old.setUploadDate(yesterday);
		old.setComment("自动记步");
		db().save(old);
		prefs().putInt("step_" + (today() - 1), 4321);
		// Makes the service act as if it has counted since yesterday, so the next step crosses
		// into a new day.
		service.time = today() - 1;
		service.update_time = yesterday;
		walk(1);
		// Yesterday's total is kept, and today's count starts from this step.
		assertEquals(4321, prefs().getInt("step_" + (today() - 1), 0));
		assertEquals(1, prefs().getInt("step_" + today(), 0));
		// The day change sends yesterday's row; wait until the stub server holds 4321 steps for
		// that date.
		waitFor(() -> Long.valueOf(4321).equals(server.getStore().stepsOf("test0@mail.example").get(yesterday)));
		walk(1);
		// The next step adds to the new day instead of starting it again.
		assertEquals(2, prefs().getInt("step_" + today(), 0));
	}

	@Test
	public void aDayEndsAtLocalMidnightAndTheStoppedServiceLeavesNothingPosted() throws Exception {
		// Once at least half the UTC day has passed, GMT+14:00 is already on the next date (15:00
		// UTC is 05:00 the next day). Otherwise GMT-12:00 is still on the previous date (03:00 UTC
		// is 15:00 the day before).
		long now = System.currentTimeMillis();
		// a zone whose date differs from UTC's now
		java.util.TimeZone zone = java.util.TimeZone.getTimeZone(now % DAY >= DAY / 2 ? "GMT+14:00" : "GMT-12:00");
		java.util.TimeZone before = java.util.TimeZone.getDefault();
		// The default zone is process-wide, so the finally block puts the old one back for later
		// tests.
		java.util.TimeZone.setDefault(zone);
		try {
			db().save(testUser());
			sessionFromSplash(testUser());
			StepService service = startSteps();
			// Local day number: add the zone offset to the epoch milliseconds, then divide by one
			// day with integer division.
			long local = (now + zone.getOffset(now)) / DAY;
			SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			day.setTimeZone(zone);
			// the service has run since local yesterday
			service.time = local - 1;
			service.update_time = day.format(new Date(now - DAY));
			walk(1);
			// The step is counted under the local day's key, not the UTC day's key.
			assertEquals(1, prefs().getInt("step_" + local, 0));
			service.onDestroy();
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			// After destroy and one second of looper time, nothing is left scheduled on the main
			// looper.
			assertEquals(java.time.Duration.ZERO, ShadowLooper.shadowMainLooper().getNextScheduledTaskTime());
		} finally {
			java.util.TimeZone.setDefault(before);
		}
	}

	@Test
	public void unsentRowsAreSentOnStartAndRetriedAfterAFailure() throws Exception {
		db().save(testUser());
		sessionFromSplash(testUser());
		Report r = new Report();
		r.setUserAccount("test0@mail.example");
		r.setHighVal(150);
		r.setLowVal(95);
		r.setHeartBeat(80);
		r.setUploadDate("2026-12-01 08:00");
		r.setComment("手动记录");
		db().save(r);
		Bmi b = new Bmi();
		b.setUserAccount("test0@mail.example");
		b.setHeight(175);
		b.setWeight(70);
		b.setUploadDate("2026-12-01 08:00:00");
		b.setComment("ceshi");
		db().save(b);
		Step s = new Step();
		s.setUserAccount("test0@mail.example");
		s.setCount(777);
		s.setUploadDate("2026-12-01");
		db().save(s);

		// Points uploads at port 9 on the loopback address, where the test expects them to fail.
		System.setProperty("mmad.server", "http://127.0.0.1:9");
		startSteps();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Lets the background uploads fail, then runs their callbacks on the main looper.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		// The stub store still holds four readings, so the report has not arrived, and it stays
		// marked unsent.
		assertEquals(4, server.getStore().bp.size());
		assertEquals(1, db().findAll(Selector.from(Report.class).where(WhereBuilder.b("submit", "=", false))).size());

		// Switches back to the stub server; ten minutes of looper time is enough to reach the
		// retry.
		System.setProperty("mmad.server", server.getBase());
		ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
		waitFor(() -> server.getStore().bp.size() == 5 && server.getStore().bmi.size() == 3
				&& server.getStore().stepsOf("test0@mail.example").containsKey("2026-12-01"));
		// Finds the uploaded Bmi by its comment and checks that its height and weight arrived.
		JsonObject bmi = server.getStore().bmi.stream().filter(j -> j.get("comment").getAsString().equals("ceshi")).findFirst().get();
		assertEquals(175f, bmi.get("height").getAsFloat(), 0.01);
		assertEquals(70f, bmi.get("weight").getAsFloat(), 0.01);
		// Every table ends with no unsent rows. Step records this in isSubmit and the others in
		// submit.
		waitFor(() -> db().findAll(Selector.from(Report.class).where(WhereBuilder.b("submit", "=", false))).isEmpty()
				&& db().findAll(Selector.from(Bmi.class).where(WhereBuilder.b("submit", "=", false))).isEmpty()
				&& db().findAll(Selector.from(Step.class).where(WhereBuilder.b("isSubmit", "=", false))).isEmpty());
	}

	@Test
	public void reminderAtTheSetTimePostsItsNotificationWhileItsSwitchIsOn() throws Exception {
		sessionFromSplash(testUser());
		// Sets the reminder time to the current minute so the reminder is due at once.
		prefs().putString(SptConfig.NOTIFY, new SimpleDateFormat("HH:mm", Locale.US).format(new Date()));
		SlideSwitch reminder = ((MoreImgTxtSwitchLine) Robolectric.buildActivity(ActivityMore.class).setup().get().findViewById(R.id.more_test_prompt)).getSlideSwitch();
		// The first click turns the reminder switch off, so starting the service posts nothing
		// under id 100.
		reminder.performClick();
		StepService service = startSteps();
		ShadowLooper.idleMainLooper();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(nm).getNotification(100));
		// Turning the switch back on and starting the service again posts notification 100.
		reminder.performClick();
		service.onStartCommand(new android.content.Intent(), 0, 2);
		ShadowLooper.idleMainLooper();
		assertNotNull(shadowOf(nm).getNotification(100));
	}
}
