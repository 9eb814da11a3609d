/*
 * Checks that the main screen shows its greeting text and that its options menu is created,
 * inflated into a RoboMenu, with a Settings item.
 */
package com.ew.roc.ui;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.ew.roc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void showsHiRocAndTheMenu() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("hi roc", ((TextView) activity.findViewById(R.id.info)).getText().toString());
		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
	}
}
