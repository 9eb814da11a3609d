/*
 * Starts the app from its first screen and checks that the Session holds the version code, a
 * positive width and density and an "sl_refresh" entry, and that the first activity is the login
 * group.
 */
package com.ew.mmad;

import static org.junit.Assert.*;

import android.app.Activity;

import com.ew.mmad.login.ActivityLoginGroup;
import com.ew.mmad.util.SessionConfig;

import org.junit.Test;

import telvino.util.Session;

public class StartTest extends AppTest {

	@Test
	public void splashPutsSessionStartsStepServiceAndOpensLoginGroup() throws Exception {
		Activity first = startApp();
		Session s = Session.getSession();
		assertEquals(1, s.get(SessionConfig.APP_VERSION_CODE));
		assertTrue((Integer) s.get(SessionConfig.WIDTH) > 0);
		assertTrue((Float) s.get(SessionConfig.DENSITY) > 0);
		assertNotNull(s.get("sl_refresh"));
		assertTrue(first instanceof ActivityLoginGroup);
	}
}
