package com.ixtetra.ClientDeployment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * Starts Main as the launcher does, plays the host's part (the connector on the USB bus) and
 * reads what the screen shows. Shared by the tests and RunApp.
 */
class AppHarness {

	static final String SERIAL_HEX = "1F3A";
	static final String SERIAL_DECIMAL = "7994";

	private ActivityController<Main> controller;

	Main launch()
	{
		start();
		return show();
	}

	/** Creates and starts Main from a launcher intent; show() brings it to the screen. */
	Main start()
	{
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		controller = Robolectric.buildActivity(Main.class, intent).create().start();
		return controller.get();
	}

	Main show()
	{
		controller.postCreate(null).resume().visible();
		return controller.get();
	}

	/** Destroys the activity and checks that its ConnectionHelper thread ends. */
	void destroy() throws InterruptedException
	{
		if (controller == null)
			return;
		controller.pause().stop().destroy();
		controller = null;
		awaitHelperEnd();
	}

	/** Checks that the ConnectionHelper thread ends. */
	static void awaitHelperEnd() throws InterruptedException
	{
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("ConnectionHelper")) {
				thread.join(10000);
				assertFalse("ConnectionHelper still running", thread.isAlive());
			}
		}
	}

	/** Plugs in the connector: a USB device with a hex serial number. */
	static UsbDevice plugIn(boolean granted)
	{
		return plugIn(SERIAL_HEX, granted);
	}

	static UsbDevice plugIn(String serial, boolean granted)
	{
		IUsbSerialReader reader = new IUsbSerialReader.Stub() {
			@Override
			public String getSerial(String packageName)
			{
				return serial;
			}
		};
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0,
				"maker", "connector", "1.0", new UsbConfiguration[0], serial, false, false, false, false, false).build(reader);
		shadowOf(usbManager()).addOrUpdateUsbDevice(device, granted);
		return device;
	}

	static UsbManager usbManager()
	{
		return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}

	/** Runs the main looper until the condition holds, failing after the given seconds. */
	static void waitFor(String what, int seconds, BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** The overlay's message, or null while the overlay is hidden. */
	static String overlay(Main main)
	{
		if (main.findViewById(R.id.activity_busy).getVisibility() != View.VISIBLE)
			return null;
		return ((TextView) main.findViewById(R.id.message)).getText().toString();
	}

	/** The url that the current WebFragment's WebView loaded. */
	static String loadedUrl(Main main)
	{
		Fragment fragment = main.getSupportFragmentManager().findFragmentByTag("WEBFRAGMENT");
		if (fragment == null || fragment.getView() == null)
			return null;
		return shadowOf((WebView) fragment.getView()).getLastLoadedUrl();
	}
}
