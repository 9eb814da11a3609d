/*
 * Renders custom widgets in plain Robolectric activities and checks them through their state,
 * callbacks and drawn pixels. The tests cover the device-type dialog's preselection and saving,
 * the percent bar's snapping, the bar and plane charts, and file-name trimming. Through AppTest
 * each test runs with a fresh stub server and cleared singletons.
 */
package com.ew.mmad;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import com.ew.mmad.custom.widget.SelectDeviceTypeDialog;
import com.ew.mmad.custom.widget.SelectPercentView;
import com.ew.mmad.custom.widget.chart.PlaneChartView;
import com.ew.mmad.util.SptConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import telvino.tool.SharedPreferencesTool;

/**
 * Native graphics makes Canvas drawing real, so the pixel checks see actual colours.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlsTest extends AppTest {

	@Test
	public void deviceTypeDialogPreselectsTheSavedTypeAndSavesTheChoice() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// A stored Bluetooth type is saved first so the dialog has a choice to preselect.
		new SharedPreferencesTool(a).putString(SptConfig.DEVICE_TYPE, a.getString(R.string.moe_title_device_type_bt));
		SelectDeviceTypeDialog d = new SelectDeviceTypeDialog(a);
		final String[] chosen = new String[1];
		d.setOnResult(new SelectDeviceTypeDialog.OnResult() {
			public void close() {
			}

			public void setTime(String time) {
				chosen[0] = time;
			}
		});
		d.show();
		assertTrue(((RadioButton) d.findViewById(R.id.dialog_device_type_bt)).isChecked());
		// the labels read on the dialog's background
		int background = ((android.graphics.drawable.ColorDrawable) ((android.view.View) d.findViewById(R.id.dialog_device_type_radiogroup).getParent()).getBackground()).getColor();
		for (int label : new int[] { R.id.dialog_device_type_gsm, R.id.dialog_device_type_bt }) {
			assertNotEquals(background, ((RadioButton) d.findViewById(label)).getCurrentTextColor());
		}
		((RadioButton) d.findViewById(R.id.dialog_device_type_gsm)).setChecked(true);
		d.findViewById(R.id.dialog_device_type_yes).performClick();
		assertEquals(a.getString(R.string.moe_title_device_type_gsm), chosen[0]);
		// The stored value is read back through a fresh SharedPreferencesTool, that is, straight
		// from the default preferences.
		d.setDeviceType();
		assertEquals(a.getString(R.string.moe_title_device_type_gsm), new SharedPreferencesTool(a).getString(SptConfig.DEVICE_TYPE, ""));
	}

	@Test
	public void percentViewSnapsATouchToTheNearestMark() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		SelectPercentView v = new SelectPercentView(a);
		FrameLayout root = new FrameLayout(a);
		root.addView(v, new FrameLayout.LayoutParams(400, 100));
		a.setContentView(root);
		root.measure(400, 100);
		// Measuring and laying out by hand fixes the view at 400 by 100, which the mark positions
		// are worked out from.
		root.layout(0, 0, 400, 100);
		v.setNum(1, 10);
		v.draw(new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)));
		final int[] value = new int[1];
		v.setOnPointChange(new SelectPercentView.OnPointChange() {
			public void setValue(int n) {
				value[0] = n;
			}
		});
		long t = SystemClock.uptimeMillis();
		// marks every (400 - 76) / 9 = 36 px from x = 38; x = 150 is nearest the fourth mark (146)
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 30, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 150, 30, 0));
		// Idling two seconds lets posted animation steps run to the end before the point is read.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(4, v.getPoint());
		assertEquals(4, value[0]);
		// lifted off the bar, the arrow glides onto the mark and then nothing is posted any more
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_DOWN, 150, 30, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 150, 80, 0));
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(4, v.getPoint());
		// A zero next-task time means nothing is scheduled on the main looper, so the view has
		// stopped posting work.
		assertEquals(java.time.Duration.ZERO, ShadowLooper.shadowMainLooper().getNextScheduledTaskTime());
	}

	@Test
	public void barChartDrawsABarUpToItsGridLine() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		com.ew.mmad.custom.widget.chart.BarChartView chart = new com.ew.mmad.custom.widget.chart.BarChartView(a, null);
		// min 100, max 600, lines every 50: 550 reaches the second line, 20 + 440 / 11 + 28 = 88 px down
		chart.SetInfo(new int[] { 100, 550 });
		// Laying out without measuring gives the chart 330 by 440 px directly, and the 88 px in
		// the worked line depends on that height.
		chart.layout(0, 0, 330, 440);
		Bitmap b = Bitmap.createBitmap(330, 440, Bitmap.Config.ARGB_8888);
		chart.draw(new Canvas(b));
		// y 95 lies just below the bar's top at 88 and must show the bar colour; y 80 lies just
		// above it and must show the grid background.
		assertEquals(0xFFFBD4B3, b.getPixel(290, 95));
		assertEquals(0xFFF4F4F4, b.getPixel(290, 80));
	}

	@Test
	public void packageNamesLoseTheirTypeAndANameWithoutOneStaysWhole() {
		assertEquals("dltfsj_50004540", com.ew.mmad.java.util.FileHelper.getFileNameNotType("/sdcard/dltfsj_50004540.tgz"));
		// A name with no dot comes back whole, without its directory.
		assertEquals("readme", com.ew.mmad.java.util.FileHelper.getFileNameNotType("/sdcard/readme"));
	}

	@Test
	public void planeChartDrawsItsLabelsAndData() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		PlaneChartView chart = new PlaneChartView(a, null);
		chart.SetInfo(new String[] { "1", "2", "3" }, new String[] { "0", "50", "100" }, new int[] { 20, 80, 50 }, "测试");
		chart.layout(0, 0, 300, 300);
		Bitmap b = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		chart.draw(new Canvas(b));
		int painted = 0;
		// Every third pixel each way is sampled, 100 by 100 points, so more than 100 painted ones
		// shows the chart drew something without tying the test to exact positions.
		for (int x = 0; x < 300; x += 3) {
			for (int y = 0; y < 300; y += 3) {
				painted += b.getPixel(x, y) != 0 ? 1 : 0;
			}
		}
		assertTrue(painted > 100);
		// The public XScale field must come out as 100 after drawing these labels and data.
		assertEquals(100, chart.XScale);
	}
}
