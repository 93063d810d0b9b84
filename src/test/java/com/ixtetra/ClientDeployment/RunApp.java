package com.ixtetra.ClientDeployment;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixtetra.stubs.PtServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Objects;

/**
 * Starts the app on this machine: the pt server stand-in, the stand-in connector plugged in with
 * permission, Main launched from the launcher. For -Drun.seconds (default 30) it prints each
 * change of the overlay and of the loaded url, then destroys the activity and stops the stand-in.
 * Run with: mvn -q test -Dtest=RunApp -Drun.seconds=30
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	private String overlay = "";
	private String url = null;

	@Test
	public void run() throws Exception
	{
		long end = System.currentTimeMillis() + Integer.parseInt(System.getProperty("run.seconds", "30")) * 1000L;
		AppHarness app = new AppHarness();
		try (PtServer server = new PtServer()) {
			AppHarness.plugIn(true);
			Main main = app.start();
			report(main);
			app.show();
			while (System.currentTimeMillis() < end) {
				report(main);
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			app.destroy();
		}
	}

	private void report(Main main)
	{
		String now_overlay = AppHarness.overlay(main);
		if (!Objects.equals(now_overlay, overlay))
			System.out.println("overlay: " + (now_overlay == null ? "(hidden)" : now_overlay.replace('\n', ' ')));
		String now_url = AppHarness.loadedUrl(main);
		if (!Objects.equals(now_url, url))
			System.out.println("url: " + now_url);
		overlay = now_overlay;
		url = now_url;
	}
}
