package com.ew.mmad.history;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.ew.mmad.AppTest;
import com.ew.mmad.R;
import com.ew.mmad.bean.Bmi;
import com.ew.mmad.bean.Report;
import com.ew.mmad.custom.widget.chart.BarChartView;
import com.ew.mmad.custom.widget.chart.CubeChartView;
import com.ew.mmad.custom.widget.chart.LineChartView;
import com.google.gson.JsonObject;
import com.lidroid.xutils.db.sqlite.Selector;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import telvino.util.Session;

public class ChartTest extends AppTest {

	@Test
	public void bloodChartLoadsFourRangesAndItsTabsFollowThePager() throws Exception {
		sessionFromSplash(testUser());
		ActivityChartBlood chart = Robolectric.buildActivity(ActivityChartBlood.class).setup().get();
		waitFor(() -> Session.getSession().get("report_listtest0@mail.example122") != null);
		// Three reports fall in the seven-day range, and the first page draws one point for each,
		// so data[0].length is 3.
		assertEquals(3, ((List<?>) Session.getSession().get("report_listtest0@mail.example7")).size());
		assertTrue(text(chart, R.id.blood_suggest).startsWith("血压正常"));
		ViewPager pager = (ViewPager) chart.findViewById(R.id.chart_blood);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(3, ((LineChartView) pager.getChildAt(0)).data[0].length);
		// time_03 is the third tab, pager index 2; the selected tab's text is white (0xFFFFFFFF),
		// and it turns grey (0xFF585858) when the pager moves to page 1, so the tabs follow swipes
		// as well as clicks.
		click(chart, R.id.time_03);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(0xFFFFFFFF, ((android.widget.TextView) chart.findViewById(R.id.time_03)).getCurrentTextColor());
		pager.setCurrentItem(1);
		assertEquals(0xFF585858, ((android.widget.TextView) chart.findViewById(R.id.time_03)).getCurrentTextColor());

		// With "account2" set, the chart loads that account's reports under her own keys; 142 is
		// her first high value.
		Intent friend = new Intent(RuntimeEnvironment.getApplication(), ActivityChartBlood.class).putExtra("account2", "mother@mail.example");
		Robolectric.buildActivity(ActivityChartBlood.class, friend).setup();
		waitFor(() -> Session.getSession().get("report_listmother@mail.example122") != null);
		List<?> hers = (List<?>) Session.getSession().get("report_listmother@mail.example7");
		assertEquals(142, ((Report) hers.get(0)).getHighVal());

		// a family member logs in on the same phone: her own chart shows her readings, not the first user's
		sessionFromSplash(mother());
		// Her chart is checked with no wait, yet its first point must be 142, so what the session
		// already holds for the first user must not be drawn for her.
		ActivityChartBlood own = Robolectric.buildActivity(ActivityChartBlood.class).setup().get();
		assertEquals(142f, ((LineChartView) ((ViewPager) own.findViewById(R.id.chart_blood)).getChildAt(0)).data[0][0], 0.01);
	}

	@Test
	public void chartsPausedWhileLoadingCacheEachRangeUnderItsOwnDays() throws Exception {
		sessionFromSplash(testUser());
		org.robolectric.android.controller.ActivityController<ActivityChartBlood> blood = Robolectric.buildActivity(ActivityChartBlood.class).setup();
		// Pausing and resuming during the load must not stop it or mix the ranges: after a second
		// of idling, the 7-day step list has 7 entries and the 30-day list has 30.
		blood.pause().resume();
		waitFor(() -> Session.getSession().get("report_listtest0@mail.example122") != null);
		org.robolectric.android.controller.ActivityController<ActivityChartWalk> walk = Robolectric.buildActivity(ActivityChartWalk.class).setup();
		walk.pause().resume();
		waitFor(() -> Session.getSession().get("step_listtest0@mail.example122") != null);
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(7, ((List<?>) Session.getSession().get("step_listtest0@mail.example7")).size());
		assertEquals(30, ((List<?>) Session.getSession().get("step_listtest0@mail.example30")).size());
	}

	@Test
	public void physicalChartOpensWithNoOneLoggedIn() {
		// A null user in the session must still let the physical chart be built without throwing.
		sessionFromSplash(null);
		Robolectric.buildActivity(ActivityChartPhysical.class).setup();
	}

	@Test
	public void physicalChartSavesAnEntryLocallyAndOnTheServer() throws Exception {
		sessionFromSplash(testUser());
		ActivityChartPhysical chart = Robolectric.buildActivity(ActivityChartPhysical.class).setup().get();
		waitFor(() -> Session.getSession().get("bmi_list") != null);
		// The BMI chart reuses the chart_blood id; once bmi_list is loaded, its data array has
		// length 2.
		assertEquals(2, ((CubeChartView) chart.findViewById(R.id.chart_blood)).data.length);
		// Each bad pair is entered in turn, but only the last toast is checked: 175 with a weight
		// of 300 gives the weight-unit message.
		for (String[] bad : new String[][] { { "", "70" }, { "abc", "70" }, { "10", "70" }, { "175", "300" } }) {
			enter(chart, bad[0], bad[1]);
		}
		assertEquals("您的体重信息不准确，注意单位是公斤哦！", toast());
		enter(chart, "", "");
		assertEquals("没有可处理的数据", toast());
		// A good entry reaches the server's newest bmi record as 70 and 175, and the shown BMI is
		// 70 / 1.75² ≈ 22.86, displayed as "22.9".
		enter(chart, "175", "70");
		waitFor(() -> "数据保存成功！".equals(toast()));
		JsonObject newest = server.getStore().bmi.get(server.getStore().bmi.size() - 1);
		assertEquals(70f, newest.get("weight").getAsFloat(), 0.01);
		assertEquals(175f, newest.get("height").getAsFloat(), 0.01);
		assertEquals("22.9", text(chart, R.id.chart_bmi));
	}

	@Test
	public void physicalEntryIsKeptLocallyWhenTheServerCannotBeReached() throws Exception {
		sessionFromSplash(testUser());
		ActivityChartPhysical chart = Robolectric.buildActivity(ActivityChartPhysical.class).setup().get();
		// The server is stopped before the entry, which must still be saved in the local Bmi table
		// with its height and weight.
		server.stop();
		enter(chart, "180", "75");
		waitFor(() -> !db().findAll(Selector.from(Bmi.class)).isEmpty());
		Bmi kept = (Bmi) db().findAll(Selector.from(Bmi.class)).get(0);
		assertEquals(180f, kept.getHeight(), 0.01);
		assertEquals(75f, kept.getWeight(), 0.01);
	}

	/**
	 * Opens the entry dialog from chart_height, fills in the height and then the weight, confirms,
	 * and idles so the click's work runs.
	 */
	private static void enter(ActivityChartPhysical chart, String height, String weight) {
		click(chart, R.id.chart_height);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.content1)).setText(height);
		((EditText) d.findViewById(R.id.content2)).setText(weight);
		d.findViewById(R.id.btn_yes).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void walkChartsShowBarsAndTodaysStepsAndKcal() throws Exception {
		db().save(testUser());
		sessionFromSplash(testUser());
		startSteps();
		ActivityMessageWalk message = Robolectric.buildActivity(ActivityMessageWalk.class).setup().get();
		// After 36 steps the message screen shows "36" and 2 kcal.
		walk(36);
		assertEquals("36", text(message, R.id.step_today));
		assertEquals("卡路里\n2 kcal", text(message, R.id.show_kcal));
		click(message, R.id.chart_walk);
		ActivityChartWalk chart = (ActivityChartWalk) next(message);
		waitFor(() -> Session.getSession().get("step_listtest0@mail.example122") != null);
		// The 122-day step list has one entry per day, and the first page is a 7-bar chart whose
		// sixth bar, data[5], is 4300.
		assertEquals(122, ((List<?>) Session.getSession().get("step_listtest0@mail.example122")).size());
		ViewPager pager = (ViewPager) chart.findViewById(R.id.chart_blood);
		assertEquals(7, ((BarChartView) pager.getChildAt(0)).data.length);
		assertEquals(4300, ((BarChartView) pager.getChildAt(0)).data[5]);
		assertTrue(text(chart, R.id.blood_suggest).length() > 0);

		// a family member who has walked nothing logs in on the same phone
		sessionFromSplash(mother());
		ActivityChartWalk hers = Robolectric.buildActivity(ActivityChartWalk.class).setup().get();
		waitFor(() -> Session.getSession().get("step_listmother@mail.example122") != null);
		// The mother has walked nothing, so the same bar is 0 rather than the first user's 4300.
		assertEquals(0, ((BarChartView) ((ViewPager) hers.findViewById(R.id.chart_blood)).getChildAt(0)).data[5]);
	}
}
