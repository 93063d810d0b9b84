package com.ixtetra.ClientDeployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The screen's jobs, each through Main as a launcher start creates it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private ActivityController<Main> controller;

	private Main launch()
	{
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		controller = Robolectric.buildActivity(Main.class, intent).setup();
		return controller.get();
	}

	@After
	public void destroy()
	{
		if (controller != null)
			controller.pause().stop().destroy();
	}

	@Test
	public void launcherStartShowsWelcomePageAndStoresAcceptanceHosts()
	{
		Main main = launch();

		WebFragment fragment = (WebFragment) main.getSupportFragmentManager().findFragmentByTag("WEBFRAGMENT");
		assertEquals("file:///android_asset/welcome.html", shadowOf((WebView) fragment.getView()).getLastLoadedUrl());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		assertTrue(prefs.getBoolean("developper_option", false));
		assertEquals("pt-acceptance.ixtetra.com", prefs.getString("pt_host", null));
		assertEquals("gui-acceptance.ixtetra.com", prefs.getString("gui_host", null));
	}
}
