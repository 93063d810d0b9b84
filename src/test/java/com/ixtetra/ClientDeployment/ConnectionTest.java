/*
 * Runs Main's connection work end to end against a PtServer on this machine and a USB device
 * plugged in through AppHarness, judging only what the screen shows: the overlay message with its
 * trailing "[code: n]" and the url the WebFragment loaded. Each test builds its own server and
 * launches Main through the shared harness; tearDown destroys the activity, which also checks that
 * the ConnectionHelper thread ends, and then closes the server. The error cases take away one
 * piece at a time, such as the network, the device or its permission, a resolvable pt host or a
 * free port, and wait for the matching code.
 */
package com.ixtetra.ClientDeployment;

import static com.ixtetra.ClientDeployment.AppHarness.overlay;
import static com.ixtetra.ClientDeployment.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.ixtetra.stubs.PtServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The connection jobs: Main's ConnectionHelper against the pt server stand-in and the stand-in
 * connector.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

	/**
	 * The path is the decimal form of the hex serial that plugIn gives the device, and the query
	 * starts after the '?'.
	 */
	private static final String GUI_URL = "https://gui-acceptance.ixtetra.com/" + AppHarness.SERIAL_DECIMAL + "?";

	private final AppHarness app = new AppHarness();
	private PtServer server;

	@After
	public void tearDown() throws InterruptedException
	{
		app.destroy();
		if (server != null)
			server.close();
	}

	/**
	 * Counts only when the url matches and the overlay is hidden, so a GUI url loaded behind a
	 * still-visible error message does not pass.
	 */
	private static boolean guiShown(Main main)
	{
		String url = AppHarness.loadedUrl(main);
		return url != null && url.startsWith(GUI_URL) && overlay(main) == null;
	}

	/**
	 * Waits up to 30 s for the code, then checks the message text too, so the right code with
	 * another message still fails.
	 */
	private static void waitForCode(Main main, int code, String message) throws InterruptedException
	{
		waitFor("code " + code, 30, () -> overlay(main) != null && overlay(main).contains("[code: " + code + "]"));
		assertTrue(overlay(main), overlay(main).startsWith(message));
	}

	/**
	 * The server listens and the device is plugged in with permission before launch, so the first
	 * connection attempt finds both.
	 */
	private Main connect() throws Exception
	{
		server = new PtServer();
		AppHarness.plugIn(true);
		Main main = app.launch();
		waitFor("the GUI url", 20, () -> guiShown(main));
		return main;
	}

	@Test
	public void connectsAndShowsGuiUrl() throws Exception
	{
		Main main = connect();

		// the server parses key=value pairs: only the values are encoded
		String url = AppHarness.loadedUrl(main);
		// Checks the query layout: platform right after '?', app_name with its space encoded as
		// %20, and port_connected as the last pair with 46329.
		assertTrue(url, url.contains("?platform=") && url.contains("&app_name=Ixtetra%20Debugger&") && url.endsWith("&port_connected=46329"));
		// Once connected, the device serial is stored in its decimal form under pref_serialnumber.
		assertEquals(AppHarness.SERIAL_DECIMAL, PreferenceManager.getDefaultSharedPreferences(main).getString("pref_serialnumber", null));
	}

	@Test
	public void bridgesServerAndConnector() throws Exception
	{
		connect();

		// The packet must come back to the server unchanged after the trip to the connector, and
		// the one-element list shows it arrives once with nothing else sent.
		server.send("<0601aabb|04>");
		waitFor("the echoed packet", 10, () -> server.getPackets().contains("<0601aabb|04>"));
		assertEquals(Collections.singletonList("<0601aabb|04>"), server.getPackets());
	}

	@Test
	public void networkErrors() throws Exception
	{
		// This server opens only the listed ports, unlike the no-argument one used elsewhere.
		server = new PtServer(PtServer.PT_PORT, PtServer.PT_PORT_80, PtServer.GUI_PORT_10001);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network Main shows code 10.
		shadowOf(cm).setActiveNetworkInfo(null);
		Main main = app.launch();
		waitForCode(main, 10, main.getString(R.string.network_connection_lost));

		// Restoring the saved NetworkInfo gets Main past the network check, to the internet check,
		// which fails with code 7 against this server.
		shadowOf(cm).setActiveNetworkInfo(network);
		waitForCode(main, 7, main.getString(R.string.internet_connection_lost));
	}

	@Test
	public void usbErrors() throws Exception
	{
		server = new PtServer();
		// No device is plugged in, so the driver lookup fails with code 2.
		Main main = app.launch();
		waitForCode(main, 2, main.getString(R.string.driver_not_available));

		// a touch on the overlay asks for permission again, but no device is attached
		main.findViewById(R.id.activity_busy).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Checked right after the touch without running the looper: the permission request finds
		// no driver and the overlay shows code 6.
		assertTrue(overlay(main), overlay(main).startsWith(main.getString(R.string.usb_reconnect_message)) && overlay(main).endsWith("[code: 6]"));

		// A device without permission stops at code 3; granting it on the same device object then
		// lets the connection reach the GUI.
		UsbDevice device = AppHarness.plugIn(false);
		waitForCode(main, 3, main.getString(R.string.getting_usb_permission));

		shadowOf(AppHarness.usbManager()).addOrUpdateUsbDevice(device, true);
		waitFor("the GUI url", 20, () -> guiShown(main));
	}

	@Test
	public void portScanErrors() throws Exception
	{
		// Only the GUI ports listen, so both launches below fail at the pt server with code 9.
		server = new PtServer(PtServer.GUI_PORT, PtServer.GUI_PORT_10001);
		AppHarness.plugIn(true);
		// a pt host name that can't be resolved
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pt_host", "pt.invalid").commit();
		// Launched after the write, so Main uses a pt host under .invalid, a name that never
		// resolves.
		Main unknown_main = app.launch();
		waitForCode(unknown_main, 9, unknown_main.getString(R.string.server_unreachable));
		// Destroying between launches also waits for the old ConnectionHelper thread to end, so
		// two helpers never run at once.
		app.destroy();

		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("pt_host").commit();
		Main main = app.launch();
		waitForCode(main, 9, main.getString(R.string.server_unreachable));
		app.destroy();
		server.close();

		// a listener whose backlog is full drops further connects
		server = new PtServer(PtServer.PT_PORT, PtServer.PT_PORT_80, PtServer.GUI_PORT);
		List<Socket> backlog = new ArrayList<>();
		// Backlog 1 on the port Main scans: sockets that are never accepted fill the queue until a
		// connect times out after 500 ms, at most 16 tries.
		try (ServerSocket blocked = new ServerSocket(PtServer.GUI_PORT_10001, 1, InetAddress.getLoopbackAddress())) {
			try {
				while (backlog.size() < 16) {
					Socket socket = new Socket();
					backlog.add(socket);
					socket.connect(blocked.getLocalSocketAddress(), 500);
				}
			} catch (SocketTimeoutException full) {
				// the backlog is full
			}
			// With GUI_PORT_10001 taking no more connects, Main reports code 8 and names the
			// blocked port in brackets.
			Main blocked_main = app.launch();
			waitForCode(blocked_main, 8, main.getString(R.string.ports_are_blocked));
			assertTrue(overlay(blocked_main), overlay(blocked_main).contains("[10001]"));
			app.destroy();
		} finally {
			for (Socket socket : backlog)
				socket.close();
		}
	}

	@Test
	public void droppedLinkCountsDownFirmwareUpdate() throws Exception
	{
		Main main = connect();

		// Once the packet has reached the connector, dropLink breaks the link and the overlay
		// should start counting down.
		server.send("<0701|00>");
		waitFor("the packet at the connector", 10, () -> server.getPackets().contains("<0701|00>"));
		server.dropLink();
		// the 60 s countdown, not the 2 s one of other notifications
		String countdown = main.getString(R.string.firmware_update) + "\n\n [ ";
		// The number after "[ " is parsed; a value above 2 rules out the 2 s countdown.
		waitFor("the firmware update countdown", 20, () -> overlay(main) != null && overlay(main).startsWith(countdown)
				&& Integer.parseInt(overlay(main).substring(countdown.length()).split(" ")[0]) > 2);
	}

	@Test
	public void destroyEndsConnectionHelper() throws Exception
	{
		connect();

		// destroy joins the thread named ConnectionHelper for up to 10 s and fails if it is still
		// alive.
		app.destroy();
	}
}
