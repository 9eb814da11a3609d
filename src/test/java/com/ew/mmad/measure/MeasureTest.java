/*
 * Covers the blood pressure flow against a BpMeter and the test server. It checks the 测量 tab's
 * last reading, connecting over shadowed Bluetooth through the device list, measuring, saving,
 * measuring again, visitor mode, and keeping a reading locally while the server is down. connect()
 * walks the whole user path to a connected meter and stores the meter in a field, so the @After
 * method can stop it. The later tests check how frames are built, how check bytes are verified and
 * how OneCmdBuf joins frames that arrive in pieces.
 */
package com.ew.mmad.measure;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.TextView;

import com.ew.mmad.ActivityMeasure;
import com.ew.mmad.AppTest;
import com.ew.mmad.R;
import com.ew.mmad.bean.Report;
import com.ew.mmad.bluetooth.AnalyseReceiveData;
import com.ew.mmad.bluetooth.BluetoothService;
import com.ew.mmad.bluetooth.BluetoothUtil;
import com.ew.mmad.bluetooth.DeviceListActivity;
import com.ew.mmad.bluetooth.data.Agreement;
import com.ew.mmad.bluetooth.data.OneCmdBuf;
import com.ew.mmad.custom.widget.MeasureBloodLine;
import com.ew.mmad.host.BpMeter;
import com.ew.mmad.login.ActivityLoginGroup;
import com.google.gson.JsonObject;
import com.lidroid.xutils.db.sqlite.Selector;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import telvino.util.Session;

public class MeasureTest extends AppTest {

	/**
	 * Set only by tests that start a meter and null otherwise, which is why stopMeter checks it.
	 */
	BpMeter meter;
	/** The 测量 tab's screen, from which the measuring screen is opened. */
	org.robolectric.android.controller.ActivityController<ActivityMeasureBlood> tab;

	@After
	public void stopMeter() {
		if (meter != null) {
			meter.stop();
		}
	}

	@Test
	public void lastReadingAndSuggestionOrTheNoDataPrompt() throws Exception {
		sessionFromSplash(testUser());
		ActivityMeasureBlood blood = Robolectric.buildActivity(ActivityMeasureBlood.class).setup().get();
		waitFor(() -> "122".equals(text(blood, R.id.measure_higher_value)));
		assertEquals("80", text(blood, R.id.measure_lower_value));
		assertEquals("70", text(blood, R.id.measure_heart_beat));
		assertTrue(text(blood, R.id.measure_suggestion).startsWith("血压正常"));
		// The shown time must be the uploadDate of the store's third pressure record, formatted by
		// SysTimeUtil.
		long newest = Long.parseLong(server.getStore().bp.get(2).get("uploadDate").getAsString());
		assertEquals(com.ew.mmad.java.util.SysTimeUtil.currentTimeMillisStr(newest), text(blood, R.id.measure_glucose_time));

		com.ew.mmad.bean.User nobody = testUser();
		nobody.setAccount("friend0@mail.example");
		// Dropping the cached "bloods" makes the screen fetch again for the second account instead
		// of showing the first account's readings.
		Session.getSession().remove("bloods");
		sessionFromSplash(nobody);
		ActivityMeasureBlood empty = Robolectric.buildActivity(ActivityMeasureBlood.class).setup().get();
		waitFor(() -> empty.getString(R.string.string_measure_nodate_prompt).equals(text(empty, R.id.measure_suggestion)));

		// no one logged in: the tab opens with nothing loaded
		Session.getSession().remove(com.ew.mmad.util.SessionConfig.USER);
		// Passes as long as setup throws nothing.
		Robolectric.buildActivity(ActivityMeasureBlood.class).setup();
	}

	/** Opens the measuring screen with Bluetooth off and connects to the meter as a user would. */
	private ActivityMeasure connect() throws Exception {
		sessionFromSplash(testUser());
		// Bluetooth starts off, so the Bluetooth icon has to switch it on.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// The meter reports 140 high, 95 low and 130 pulse, the values the measuring tests expect.
		meter = new BpMeter(140, 95, 130);
		tab = Robolectric.buildActivity(ActivityMeasureBlood.class).setup();
		click(tab.get(), R.id.btn_bt_measure_start);
		ActivityMeasure measure = (ActivityMeasure) next(tab.get());
		// Pausing and stopping the tab puts it in the background as opening a new screen would, so
		// a test can bring it back later with restart.
		tab.pause().stop();
		// nothing has been tried yet, so the Bluetooth state line is still blank
		assertEquals("", text(measure, R.id.txt_measure_bt_state));
		click(measure, R.id.img_measure);
		assertEquals("请先点击下方的蓝牙图标，连接蓝牙，再重试", toast());
		click(measure, R.id.img_measure_bt);
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		// Advances the main looper six seconds, so delayed work queued after Bluetooth is enabled,
		// such as opening the device list, gets run.
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		ShadowActivity s = shadowOf(measure);
		ShadowActivity.IntentForResult pick = s.getNextStartedActivityForResult();
		assertEquals(DeviceListActivity.class.getName(), pick.intent.getComponent().getClassName());
		Activity list = Robolectric.buildActivity(DeviceListActivity.class, pick.intent).setup().get();
		// Clicking the first paired device finishes the list with the meter's address, which is
		// then handed back to the measuring screen as its activity result.
		shadowOf((android.widget.ListView) list.findViewById(R.id.paired_devices)).performItemClick(0);
		Intent result = shadowOf(list).getResultIntent();
		assertEquals(BpMeter.ADDRESS, result.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
		s.receiveResult(pick.intent, shadowOf(list).getResultCode(), result);
		waitFor(() -> measure.getString(R.string.string_measure_bluetooth_status_connected).equals(text(measure, R.id.txt_measure_bt_state)));
		assertEquals(measure.getResources().getColor(R.color.green), ((TextView) measure.findViewById(R.id.txt_measure_bt_state)).getCurrentTextColor());
		// the account frame answers the meter's device ID
		waitFor(() -> contains(meter.received(), (byte) 0x69, (byte) 0x15, (byte) 0x13));
		return measure;
	}

	@Test
	public void measuringConnectsToTheMeterAndSavesTheResult() throws Exception {
		ActivityMeasure measure = connect();
		click(measure, R.id.img_measure);
		Activity second = next(measure);
		assertTrue(second instanceof ActivityMeasureSecond);
		waitFor(() -> "140".equals(((MeasureBloodLine) second.findViewById(R.id.line_blood_high)).getTxtValue()));
		assertEquals("130", ((MeasureBloodLine) second.findViewById(R.id.line_blood_pulse)).getTxtValue());
		// The low line keeps its value in the child view txt_title_high_value, so it is read from
		// there.
		assertEquals("95", text(second.findViewById(R.id.line_blood_low), R.id.txt_title_high_value));

		second.findViewById(R.id.title_view_bottom).findViewById(R.id.bottom_btn_left).performClick();
		waitFor(() -> second.isFinishing());
		// The last record in the store is the one just saved.
		JsonObject saved = server.getStore().bp.get(server.getStore().bp.size() - 1);
		assertEquals(140, saved.get("highVal").getAsInt());
		// back on the 测量 tab, the new reading shows
		tab.restart().start().resume();
		waitFor(() -> "140".equals(text(tab.get(), R.id.measure_higher_value)));
		assertEquals("95", text(tab.get(), R.id.measure_lower_value));
	}

	@Test
	public void measureAgainResetsAndStartsTheMeterAndVisitorsCannotSave() throws Exception {
		ActivityMeasure measure = connect();
		click(measure, R.id.img_measure);
		Activity second = next(measure);
		waitFor(() -> "140".equals(((MeasureBloodLine) second.findViewById(R.id.line_blood_high)).getTxtValue()));
		// count() tallies the 0x10 frames the meter has received. Measuring again must add one.
		int starts = count(meter.received(), (byte) 0x10);
		second.findViewById(R.id.title_view_bottom).findViewById(R.id.bottom_btn_right).performClick();
		// The reset sets the high line back to 100 before any new reading arrives.
		assertEquals("100", ((MeasureBloodLine) second.findViewById(R.id.line_blood_high)).getTxtValue());
		waitFor(() -> count(meter.received(), (byte) 0x10) > starts);
		// isVisitor is static, so the finally block restores it for the other tests.
		ActivityLoginGroup.isVisitor = true;
		try {
			int before = server.getStore().bp.size();
			second.findViewById(R.id.title_view_bottom).findViewById(R.id.bottom_btn_left).performClick();
			// The sleep and idle give a save time to happen. The record count must stay the same
			// and the screen must stay open.
			Thread.sleep(300);
			ShadowLooper.idleMainLooper();
			assertEquals(before, server.getStore().bp.size());
			assertFalse(second.isFinishing());
		} finally {
			ActivityLoginGroup.isVisitor = false;
		}
	}

	@Test
	public void aReadingIsKeptWhenTheServerCannotBeReachedAndSentLater() throws Exception {
		sessionFromSplash(testUser());
		// The screen is built directly, with no meter, so its values can only come from a
		// broadcast.
		ActivityMeasureSecond second = Robolectric.buildActivity(ActivityMeasureSecond.class).setup().get();
		Intent result = new Intent("com.ew.mmad.measure.ActivityMeasureSecond.mBtMeasureBdReceiver")
				.putExtra("bpHight", "150").putExtra("bpLow", "98").putExtra("bpHeartRate", "77");
		// another app's broadcast is no result, and nothing is saved before one arrives
		RuntimeEnvironment.getApplication().sendBroadcast(result);
		ShadowLooper.idleMainLooper();
		second.findViewById(R.id.title_view_bottom).findViewById(R.id.bottom_btn_left).performClick();
		assertEquals("测试还未完毕！", toast());
		// The same intent sent through LocalBroadcastManager is delivered and gives the screen
		// 150/98/77.
		android.support.v4.content.LocalBroadcastManager.getInstance(second).sendBroadcast(result);
		ShadowLooper.idleMainLooper();
		// With the server stopped, saving keeps the reading as a Report in the local database.
		server.stop();
		second.findViewById(R.id.title_view_bottom).findViewById(R.id.bottom_btn_left).performClick();
		waitFor(() -> !db().findAll(Selector.from(Report.class)).isEmpty());
		Report kept = (Report) db().findAll(Selector.from(Report.class)).get(0);
		assertEquals(150, kept.getHighVal());

		server = com.ew.mmad.server.StubServer.start(0);
		System.setProperty("mmad.server", server.getBase());
		// After the user is saved and startSteps runs, the kept 150 reading must reach the new
		// server.
		db().save(testUser());
		startSteps();
		waitFor(() -> server.getStore().bp.stream().anyMatch(r -> r.get("highVal").getAsInt() == 150));
	}

	@Test
	public void connectRetriesThenSaysItFailed() throws Exception {
		sessionFromSplash(testUser());
		ActivityMeasure measure = Robolectric.buildActivity(ActivityMeasure.class).setup().get();
		// the meter is off: every connection to it fails
		android.bluetooth.BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BpMeter.ADDRESS)
				.createRfcommSocketToServiceRecord(java.util.UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		shadowOf(socket).setConnectException(new java.io.IOException("meter off"));
		socket.close();
		// an earlier meter, then this one: a new device is tried again until the retries run out
		new com.ew.mmad.java.util.Util().setDeviceAddress(measure, "FF:FF:FF:FF:FF:FF");
		measure.onActivityResult(1200, Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, "FF:FF:FF:FF:FF:FF")
				.putExtra(DeviceListActivity.EXTRA_DEVICE_NAME, "old"));
		ShadowLooper.idleMainLooper();
		measure.onActivityResult(1200, Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, BpMeter.ADDRESS)
				.putExtra(DeviceListActivity.EXTRA_DEVICE_NAME, BpMeter.NAME));
		// Polls up to 60 times, sleeping 30 ms and advancing the looper one second each time,
		// until the failure toast appears. The retries are delayed work, so looper time has to
		// move on.
		for (int i = 0; i < 60 && !measure.getString(R.string.identification_error).equals(toast()); i++) {
			Thread.sleep(30);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
		assertEquals(measure.getString(R.string.identification_error), toast());
		assertEquals(measure.getString(R.string.string_measure_bluetooth_status_fail), text(measure, R.id.txt_measure_bt_state));
		assertEquals(measure.getResources().getColor(R.color.red), ((TextView) measure.findViewById(R.id.txt_measure_bt_state)).getCurrentTextColor());
	}

	@Test
	public void aFreshHelperThatFindsTheMeterConnectedSwitchesMeters() throws Exception {
		meter = new BpMeter(140, 95, 130);
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		new com.ew.mmad.java.util.Util().setDeviceAddress(a, BpMeter.ADDRESS);
		java.util.List<Integer> got = new java.util.ArrayList<>();
		// Records the what code of every message the service and helper send.
		android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper(), m -> got.add(m.what));
		BluetoothService service = BluetoothService.getInstance(a, h);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BluetoothUtil.getInstance().connectDevice(a, service, true, h, BpMeter.ADDRESS, BpMeter.NAME);
		waitFor(() -> service.getState() == 3);
		// a helper that first finds the meter connected can still switch to another one
		java.lang.reflect.Field single = BluetoothUtil.class.getDeclaredField("mInstance");
		single.setAccessible(true);
		// Clearing the static mInstance makes the next getInstance build a new helper.
		single.set(null, null);
		BluetoothUtil.getInstance().connectDevice(a, service, false, h, null, null);
		BluetoothUtil.getInstance().connectDevice(a, service, true, h, "FF:FF:FF:FF:FF:FF", "old");
		ShadowLooper.idleMainLooper();
		assertTrue(got.contains(BluetoothUtil.MESSAGE_CONNECT_DELAY));
	}

	@Test
	public void framesAreBuiltWholeAndRepliesCheckedByLengthAndCheckByte() throws Exception {
		AnalyseReceiveData d = new AnalyseReceiveData();
		java.lang.reflect.Field message = AnalyseReceiveData.class.getDeclaredField("mMessage");
		message.setAccessible(true);
		d.SetSettingFrameCreate(1);
		// The settings frame is built as an 11-character message and the upload frame as a
		// 10-character one.
		assertEquals(11, ((String) message.get(d)).length());
		d.SetUploadSensorMeasureFrame();
		assertEquals(10, ((String) message.get(d)).length());

		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		byte[] response = { 0x69, 11, 0, 0x30, 1, 2, 3, 4, 0x0f, 0, 0 };
		// The last byte is the check byte over the bytes before it, from Agreement.getCheckout.
		response[10] = Agreement.getCheckout(response, 11);
		d.analyseReceiveData(a, response, AnalyseReceiveData.MEASURE_ITEM_CODE_PRESSURE);
		assertEquals(a.getString(R.string.return_response), toast());
		byte[] oxygen = { 0x69, 13, 0, 0x20, 1, 2, 3, 4, 0, 1, 98, 72, 0 };
		oxygen[12] = Agreement.getCheckout(oxygen, 13);
		// Bytes 10 and 11 of the oxygen reply, 98 and 72, come back joined as "98,72".
		assertEquals("98,72", d.analyseReceiveData(a, oxygen, AnalyseReceiveData.MEASURE_ITEM_CODE_OXYGEN));
		// Byte 11 is changed without recomputing the check byte, so the reply fails the check: an
		// empty result and a toast.
		oxygen[11] = 73;
		assertEquals("", d.analyseReceiveData(a, oxygen, AnalyseReceiveData.MEASURE_ITEM_CODE_OXYGEN));
		assertEquals(a.getString(R.string.checkdigit_error), toast());
	}

	@Test
	public void aClosedMeasuringScreenTakesItsDialogAlong() throws Exception {
		sessionFromSplash(testUser());
		org.robolectric.android.controller.ActivityController<ActivityMeasure> c = Robolectric.buildActivity(ActivityMeasure.class).setup();
		java.lang.reflect.Method create = ActivityMeasure.class.getDeclaredMethod("createDialog");
		create.setAccessible(true);
		create.invoke(c.get());
		c.pause().stop().destroy();
		java.lang.reflect.Field dialog = ActivityMeasure.class.getDeclaredField("mProgressDialog");
		dialog.setAccessible(true);
		// get(null) reads mProgressDialog as a static field, which destroy must have cleared.
		assertNull(dialog.get(null));
	}

	@Test
	public void protocolRules() {
		// Byte 1 holds the frame length, 0x0b for these 11 bytes, and byte 10 holds the check
		// byte. Values above 127 are cast to byte.
		byte[] frame = { 0x69, 0x0b, 0x23, 0x31, 0x32, 0x33, 0x34, (byte) 140, 95, (byte) 200, 0 };
		frame[10] = Agreement.getCheckout(frame, frame.length);
		byte x = 0;
		// The check byte is the XOR of all ten bytes before it.
		for (int i = 0; i < 10; i++) {
			x ^= frame[i];
		}
		assertEquals(x, frame[10]);

		OneCmdBuf buf = new OneCmdBuf();
		byte[] noise = { 0x01, 0x02 };
		// Bytes with no 0x69 start give -1, meaning no frame yet.
		assertEquals(-1, buf.readMessage(noise, 2));
		byte[] part1 = new byte[4], part2 = new byte[9];
		System.arraycopy(frame, 0, part1, 0, 4);
		System.arraycopy(frame, 4, part2, 0, 7);
		// part2 holds the frame's last seven bytes plus the start of a 10-byte frame (0x69, 0x0a).
		part2[7] = 0x69;
		part2[8] = 0x0a;
		// Four of eleven bytes are not yet a frame. Once part2 arrives the frame is whole and its
		// length 11 is returned.
		assertEquals(-1, buf.readMessage(part1, 4));
		assertEquals(11, buf.readMessage(part2, 9));
		byte[] rest = { 0x22, 0x31, 0x32, 0x33, 0x34, 0x10, 0x01, 0x00 };
		assertEquals(-1, buf.readMessage(rest, 7));
		assertEquals(11, buf.readMessage(rest, 8) > 0 ? 11 : -1);
		// Until setOneCmdStartNext is called, getCmd still returns the first frame. The & 0xff
		// reads byte 7 as 140 rather than signed -116.
		assertArrayEquals(frame, buf.getCmd());
		assertEquals(140, buf.getCmd()[7] & 0xff);
		// Moving on exposes the buffered 10-byte frame, whose byte 2 is 0x22 from rest. Moving on
		// again leaves nothing.
		buf.setOneCmdStartNext();
		assertEquals(10, buf.getCmdLength());
		assertEquals(0x22, buf.getCmd()[2]);
		buf.setOneCmdStartNext();
		assertEquals(0, buf.getCmdLength());
	}

	/**
	 * Searches for part as a consecutive run in all, and the labeled continue drops a start
	 * position at its first mismatch. An empty part matches at once.
	 */
	static boolean contains(byte[] all, byte... part) {
		outer: for (int i = 0; i + part.length <= all.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (all[i + j] != part[j]) {
					continue outer;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Counts runs of 0x69, 0x08 and code, that is 8-byte frames with code in byte 2.
	 */
	static int count(byte[] all, byte code) {
		int n = 0;
		for (int i = 0; i + 2 < all.length; i++) {
			if (all[i] == 0x69 && all[i + 1] == 0x08 && all[i + 2] == code) {
				n++;
			}
		}
		return n;
	}
}
