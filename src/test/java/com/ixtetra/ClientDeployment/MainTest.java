package com.ixtetra.ClientDeployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The screen's jobs, each through Main as a launcher start creates it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private final AppHarness app = new AppHarness();

	@After
	public void destroy() throws InterruptedException
	{
		app.destroy();
	}

	@Test
	public void launcherStartShowsWelcomePageAndStoresAcceptanceHosts()
	{
		Main main = app.start();

		assertEquals("file:///android_asset/welcome.html", AppHarness.loadedUrl(main));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		assertTrue(prefs.getBoolean("developper_option", false));
		assertEquals("pt-acceptance.ixtetra.com", prefs.getString("pt_host", null));
		assertEquals("gui-acceptance.ixtetra.com", prefs.getString("gui_host", null));
	}
}
