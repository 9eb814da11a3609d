/*
 * Drives the two diagnose screens against the test server from AppTest. The first screen shows a
 * chat row summing up the user's age, weight, height, BMI and pressure, followed by a reply row.
 * It still shows that summary once the server is stopped, and its submit button opens the question
 * screen. The question screen asks one question at a time through a number picker, keeps each
 * answer in its "anwsers" list, and leaves submit on offer when sending fails.
 */
package com.ew.mmad.measure;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ew.mmad.ActivityDiagnose;
import com.ew.mmad.AppTest;
import com.ew.mmad.R;
import com.ew.mmad.bean.User;
import com.google.gson.Gson;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import telvino.util.Session;

public class DiagnoseTest extends AppTest {

	/**
	 * The user is born 46 years and 10 days ago, so today is never the birthday and the shown age
	 * is 46. The birthday is kept as epoch milliseconds in a string.
	 */
	private static User test0() {
		User u = testUser();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, -46);
		c.add(Calendar.DAY_OF_YEAR, -10);
		u.setBirthday(c.getTimeInMillis() + "");
		return u;
	}

	/**
	 * Asks the adapter for a new view of the row (no view to reuse), so a row can be read whether
	 * or not the list has laid it out.
	 */
	private static String row(Activity a, int position, int id) {
		ListView list = (ListView) a.findViewById(R.id.chat_list);
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void summaryStatesAgeWeightHeightBmiAndPressureThenOpensTheQuestions() throws Exception {
		sessionFromSplash(test0());
		ActivityDiagnose d = Robolectric.buildActivity(ActivityDiagnose.class).setup().get();
		// BMI 22 for 68.0kg and 172.0cm, where 68 / 1.72² ≈ 22.98, means the figure is cut off
		// rather than rounded.
		String expected = "测试用户，年龄46，体重68.0kg，身高172.0cm，BMI值22，高压122，低压80，我现在的身体状况是否良好？";
		waitFor(() -> expected.equals(row(d, 0, R.id.chat_item_their_content)));
		assertTrue(row(d, 1, R.id.chat_item_mine_content).startsWith("血压健康卫士"));

		// With the server stopped, the second screen must show the summary at once, so the text
		// comes from what the first visit kept.
		server.stop();
		ActivityDiagnose cached = Robolectric.buildActivity(ActivityDiagnose.class).setup().get();
		assertEquals(expected, row(cached, 0, R.id.chat_item_their_content));
		click(cached, R.id.submit);
		assertTrue(next(cached) instanceof ActivityDiagnoseSecond);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void questionsAreAskedOneByOneAndTheAnswersGetSuggestions() throws Exception {
		sessionFromSplash(test0());
		org.robolectric.android.controller.ActivityController<ActivityDiagnoseSecond> c = Robolectric.buildActivity(ActivityDiagnoseSecond.class).setup();
		ActivityDiagnoseSecond q = c.get();
		waitFor(() -> q.findViewById(R.id.submit).getVisibility() == View.VISIBLE);
		NumberPicker picker = (NumberPicker) q.findViewById(R.id.select);
		// back from another screen, the question on screen is still the one to answer
		c.pause().resume();
		// The sleep and idle let any reload started by resume finish. Two rows then means the
		// first question was not added again.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertEquals(2, ((ListView) q.findViewById(R.id.chat_list)).getAdapter().getCount());
		assertEquals("您每天吃多少克盐？", row(q, 1, R.id.chat_item_their_content));
		assertEquals(20, picker.getMaxValue());
		assertEquals("0", text(q, R.id.btn_yes));
		pick(picker, 10);
		click(q, R.id.btn_yes);
		assertEquals("10", row(q, 2, R.id.chat_item_mine_content));
		// The next question keeps the picker at 10 while its maximum drops to 14, so a bare click
		// answers 10; hence 2:10 below.
		assertEquals("10", text(q, R.id.btn_yes));
		assertEquals(14, picker.getMaxValue());
		click(q, R.id.btn_yes);
		pick(picker, 8);
		click(q, R.id.btn_yes);
		assertEquals("提交", text(q, R.id.btn_yes));
		assertEquals(View.GONE, picker.getVisibility());
		StringBuilder kept = new StringBuilder();
		for (java.util.Map<String, Integer> a : (java.util.List<java.util.Map<String, Integer>>) fieldValue(q, "anwsers")) {
			kept.append(a.get("id")).append(':').append(a.get("anwser")).append(' ');
		}
		assertEquals("1:10 2:10 3:8 ", kept.toString());

		// A failed send must leave the button reading submit, so the user can try again.
		server.stop();
		click(q, R.id.btn_yes);
		waitFor(() -> "提交".equals(text(q, R.id.btn_yes)));
		// Port 0 takes a free port, and the property points the app at the new base address.
		server = com.ew.mmad.server.StubServer.start(0);
		System.setProperty("mmad.server", server.getBase());
		click(q, R.id.btn_yes);
		ListView list = (ListView) q.findViewById(R.id.chat_list);
		waitFor(() -> row(q, list.getAdapter().getCount() - 1, R.id.chat_item_their_content).startsWith("测试结果："));
		String result = row(q, list.getAdapter().getCount() - 1, R.id.chat_item_their_content);
		assertTrue(result, result.contains("饮食 - 盐吃得偏多") && result.contains("运动 - 运动习惯很好") && result.contains("睡眠 - 睡眠充足"));
		assertEquals(View.GONE, q.findViewById(R.id.submit).getVisibility());
	}

	/** Turns the picker as a user does, so its change listener runs. */
	private static void pick(NumberPicker picker, int value) throws Exception {
		// setValueInternal is private, so it is reached by reflection; true asks it to tell the
		// listeners.
		java.lang.reflect.Method m = android.widget.NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
		m.setAccessible(true);
		m.invoke(picker, value, true);
	}

	/**
	 * Only fields declared by the object's own class are searched, not its superclasses.
	 */
	private static Object fieldValue(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
