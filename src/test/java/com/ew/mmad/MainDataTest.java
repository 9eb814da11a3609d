/*
 * Robolectric tests of the main tab screen and the data screen, run through AppTest's session and
 * server helpers. The tab test checks that the screen opens on a tab other than the first, that a
 * radio button moves the TabHost, and that only the checked button takes the orange text colour.
 * The data test seeds the saved user and the step counter first. It then checks the readings
 * shown, the screen each row opens, and that a freshly built data screen shows a reading without
 * waiting.
 */
package com.ew.mmad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.RadioButton;

import com.ew.mmad.bean.Step;
import com.ew.mmad.history.ActivityChartBlood;
import com.ew.mmad.history.ActivityChartPhysical;
import com.ew.mmad.history.ActivityMessageWalk;

import org.junit.Test;
import org.robolectric.Robolectric;

import telvino.tool.SharedPreferencesTool;
import telvino.util.Session;

public class MainDataTest extends AppTest {

	@Test
	public void mainHasFiveTabsStartsOnMeasureAndSwitchesByButton() {
		sessionFromSplash(testUser());
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		for (String tag : new String[] { "A_TAB", "B_TAB", "C_TAB", "D_TAB", "E_TAB" }) {
			assertNotNull(shadowOf(main.getTabHost()).getSpecByTag(tag));
		}
		// The screen opens on C_TAB rather than the first tab, so the later switch to A_TAB proves
		// the button moved it.
		assertEquals("C_TAB", main.getTabHost().getCurrentTabTag());
		RadioButton data = (RadioButton) main.findViewById(R.id.radio_button0);
		data.setChecked(true);
		assertEquals("A_TAB", main.getTabHost().getCurrentTabTag());
		int orange = main.getResources().getColor(R.color.orange);
		// The checked button carries the orange colour and an unchecked one, radio_button2, does
		// not.
		assertEquals(orange, data.getCurrentTextColor());
		assertNotEquals(orange, ((RadioButton) main.findViewById(R.id.radio_button2)).getCurrentTextColor());
	}

	@Test
	public void dataShowsTheLatestValuesOpensChartsAndFollowsSteps() throws Exception {
		db().save(testUser());
		sessionFromSplash(testUser());
		startSteps();
		ActivityData data = Robolectric.buildActivity(ActivityData.class).setup().get();
		// Nothing on the data screen is asserted until the session holds a "step" entry.
		waitFor(() -> Session.getSession().get("step") != null);
		assertEquals("122", text(data.findViewById(R.id.line_data_blood), R.id.txt_title_high_value));
		assertEquals("80", text(data.findViewById(R.id.line_data_blood), R.id.txt_title_low_value));
		assertEquals("18600", text(data.findViewById(R.id.line_data_walk), R.id.txt_title_low_value));
		// The shown count follows the walk: three steps give "3" in the high field, apart from the
		// 18600 already in the low field.
		walk(3);
		assertEquals("3", text(data.findViewById(R.id.line_data_walk), R.id.txt_title_high_value));

		// The blood and walk rows open their screens from img_history, but the physical row opens
		// its chart from date_physical_line_arrow.
		data.findViewById(R.id.line_data_blood).findViewById(R.id.img_history).performClick();
		assertTrue(next(data) instanceof ActivityChartBlood);
		data.findViewById(R.id.line_data_physical).findViewById(R.id.date_physical_line_arrow).performClick();
		assertTrue(next(data) instanceof ActivityChartPhysical);
		data.findViewById(R.id.line_data_walk).findViewById(R.id.img_history).performClick();
		assertTrue(next(data) instanceof ActivityMessageWalk);

		// The second screen is checked with no wait, so the 122 must already be available when it
		// is set up.
		ActivityData cached = Robolectric.buildActivity(ActivityData.class).setup().get();
		assertEquals("122", text(cached.findViewById(R.id.line_data_blood), R.id.txt_title_high_value));
	}

}
