/*
 * Starts the roc demo program in its host, Robolectric: its launcher activity from its own
 * manifest; prints the screen's texts and the items of its options menu (the host's part) and
 * saves its picture to target/screens.
 * Run with: mvn -B test -Dtest=none -Dsurefire.failIfNoSpecifiedTests=false -Droc.test=LaunchRoc
 */
package com.ew.roc.host;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;

import com.ew.mmad.host.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchRoc {

	@Test
	public void launch() throws Exception {
		Intent main = Launch.launcherIntent();
		Activity activity = Robolectric.buildActivity(Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup().get();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		StringBuilder texts = new StringBuilder();
		Launch.collect(activity.getWindow().getDecorView(), texts);
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			texts.append(" | menu: ").append(menu.getItem(i).getTitle());
		}
		System.out.println("screen: " + activity.getClass().getName() + texts);
		Launch.save(activity.getWindow().getDecorView(), "roc-MainActivity.png");
	}
}
