/*
 * Checks the More tab: each row opens its screen or link, and the reminder time and two switches
 * are saved to shared preferences. The update check offers "later" unless the server marks the
 * version forced, and About opens a web address online but a text dialog offline. more() sets up
 * the session and builds a new screen on every call. That is how the tests check that saved state
 * is shown again.
 */
package com.ew.mmad.more;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ew.mmad.ActivityMore;
import com.ew.mmad.ActivityPushList;
import com.ew.mmad.AppTest;
import com.ew.mmad.R;
import com.ew.mmad.custom.widget.MoreImgTxtSwitchLine;
import com.ew.mmad.login.ActivityUserUpdate;
import com.ew.mmad.util.SptConfig;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import telvino.tool.SharedPreferencesTool;

public class MoreTest extends AppTest {

	private ActivityMore more() {
		sessionFromSplash(testUser());
		return Robolectric.buildActivity(ActivityMore.class).setup().get();
	}

	private static String rowText(Activity a, int row) {
		// Each row shows its value in the child view txt_end.
		return text(a.findViewById(row), R.id.txt_end);
	}

	@Test
	public void rowsOpenTheirScreensAndLinks() throws Exception {
		ActivityMore more = more();
		click(more, R.id.more_user);
		assertEquals(ActivityUserUpdate.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
		click(more, R.id.more_push);
		assertEquals(ActivityPushList.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
		click(more, R.id.more_comment);
		Intent store = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getData().toString().contains("1902903"));
		click(more, R.id.more_feedback);
		// Feedback only shows a loading toast and starts no screen.
		assertEquals("正在加载……", toast());
		assertNull(shadowOf(more).getNextStartedActivity());

		click(more, R.id.more_question);
		Activity faq = next(more);
		// The FAQ and news pages load paths under the test server's base address.
		assertEquals(server.getBase() + "/medical/ordinary/problem.html", shadowOf((WebView) faq.findViewById(R.id.webview)).getLastLoadedUrl());
		click(more, R.id.more_message);
		Activity news = next(more);
		assertTrue(news instanceof ActivitySystemNews);
		assertEquals(server.getBase() + "/medical/ordinary/news.html", shadowOf((WebView) news.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void reminderTimeIsShownAndSavedAndCloseTurnsItOff() throws Exception {
		ActivityMore more = more();
		assertEquals("关闭", rowText(more, R.id.more_time));
		click(more, R.id.more_time);
		Dialog d = ShadowDialog.getLatestDialog();
		((NumberPicker) d.findViewById(R.id.time_hour)).setValue(7);
		((NumberPicker) d.findViewById(R.id.time_min)).setValue(5);
		d.findViewById(R.id.btn_yes).performClick();
		// Hour 7 and minute 5 show zero-padded as 07:05, and the same text is stored under NOTIFY.
		assertEquals("07:05", rowText(more, R.id.more_time));
		SharedPreferencesTool spt = new SharedPreferencesTool(more);
		assertEquals("07:05", spt.getString(SptConfig.NOTIFY, ""));
		// A newly built screen reads NOTIFY back.
		assertEquals("07:05", rowText(more(), R.id.more_time));

		click(more, R.id.more_time);
		// Close stores the text 关闭 itself, the same text the row shows when the reminder is off.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_close).performClick();
		assertEquals("关闭", rowText(more, R.id.more_time));
		assertEquals("关闭", spt.getString(SptConfig.NOTIFY, ""));
	}

	@Test
	public void stepAndReminderSwitchesSaveZeroOrOneAndShowItAgain() {
		// Each pair is a row id and its preference key. Both rows behave alike, so one loop covers
		// them.
		for (Object[] row : new Object[][] { { R.id.more_step, SptConfig.STEP_SWITCH }, { R.id.more_test_prompt, SptConfig.TEST_PROMPT_SWITCH } }) {
			ActivityMore more = more();
			com.ew.mmad.custom.widget.SlideSwitch s = ((MoreImgTxtSwitchLine) more.findViewById((Integer) row[0])).getSlideSwitch();
			assertTrue(s.isOn());
			s.performClick();
			SharedPreferencesTool spt = new SharedPreferencesTool(more);
			// The -1 default tells a missing key apart from a stored 0.
			assertEquals(0, spt.getInt((String) row[1], -1));
			// A newly built screen reads the stored 0 and shows the switch off.
			assertFalse(((MoreImgTxtSwitchLine) more().findViewById((Integer) row[0])).getSlideSwitch().isOn());
			s.performClick();
			assertEquals(1, spt.getInt((String) row[1], -1));
		}
	}

	@Test
	public void updateChecksTheServerAndLaterShowsTheNewIcon() throws Exception {
		ActivityMore more = more();
		click(more, R.id.more_update);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Choosing later still leaves the newer version noted, so the next built screen shows the
		// new-version icon.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		ImageView icon = (ImageView) more().findViewById(R.id.more_update).findViewById(R.id.img_begin);
		assertEquals(R.drawable.more_update_new_prompt, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aForcedUpdateOffersNoLaterAndInstallDownloadsTheApk() throws Exception {
		// Marking the server's version as forced hides the later button.
		server.getStore().version.addProperty("forced", true);
		ActivityMore more = more();
		click(more, R.id.more_update);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(offer.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Install opens a second dialog that asks for confirmation.
		assertNotSame(offer, confirm);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final Intent[] install = new Intent[1];
		// The download runs off the main thread, so the test waits for the started activity. It
		// keeps the intent in a one-element array because a lambda can only change an element of a
		// captured array.
		waitFor(() -> (install[0] = shadowOf(more).getNextStartedActivity()) != null);
		assertEquals("application/vnd.android.package-archive", install[0].getType());
	}

	@Test
	public void aboutOpensThePageOnlineAndTheTextOffline() {
		ActivityMore more = more();
		click(more, R.id.more_about);
		assertEquals(server.getBase() + "/medical/ordinary/", shadowOf(more).getNextStartedActivity().getData().toString());
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, About falls back to a dialog with the intros_about text.
		shadowOf(cm).setActiveNetworkInfo(null);
		click(more, R.id.more_about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals(more.getString(R.string.intros_about), ((TextView) about.findViewById(R.id.content)).getText().toString());
	}
}
