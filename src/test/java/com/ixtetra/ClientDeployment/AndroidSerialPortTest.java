/*
 * Tests the USB serial port in two layers: InputOutputStreamAndroidSerialPort, which wraps an
 * opened port as one read/write stream pair, and the AndroidSerialPortSendThread and
 * AndroidSerialPortReceiveThread pumps, which move bytes between a port and their own streams.
 * Each test first opens a port on a device plugged in through AppHarness, so the serial number and
 * the permission are set before the driver probe runs. The checks are that written bytes are read
 * back from the same port, that closing the port turns a waiting read and later reads into
 * exceptions, and that the pumps end on disconnect or on a failed port read.
 */
package com.ixtetra.ClientDeployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.ixtetra.Communication.InputOutputStreamAndroidSerialPort;
import com.ixtetra.Communication.InputOutputStreamAndroidSerialPortException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The USB serial port's streams and pump threads, through the stand-in connector.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidSerialPortTest {

	/**
	 * Written and then expected back byte for byte; it is plain ASCII, so each char matches one
	 * byte from read().
	 */
	private static final String PACKET = "<0601|00>";

	/**
	 * The device gets the given serial and a granted permission before the probe; index 0 assumes
	 * the default prober finds at least this device and that it has a port.
	 */
	private static UsbSerialPort openPort(String serial) throws IOException
	{
		UsbDevice device = AppHarness.plugIn(serial, true);
		UsbSerialPort port = UsbSerialProber.getDefaultProber().findAllDrivers(AppHarness.usbManager()).get(0).getPorts().get(0);
		port.open(AppHarness.usbManager().openDevice(device));
		return port;
	}

	private static void assertReads(String expected, InputStream in) throws IOException
	{
		// Compares each char with an int from read(), which only matches for single-byte ASCII; an
		// early end of stream returns -1 and fails the first comparison.
		for (char c : expected.toCharArray())
			assertEquals(c, in.read());
	}

	@Test
	public void streamPairReadsAndWritesUntilThePortCloses() throws Exception
	{
		UsbSerialPort port = openPort(AppHarness.SERIAL_HEX);
		InputOutputStreamAndroidSerialPort stream = new InputOutputStreamAndroidSerialPort(port);

		stream.write(PACKET);
		assertReads(PACKET, stream.getInputStream());
		// 0xFF must come back as 255, since read() returns bytes unsigned and keeps -1 for end of
		// stream.
		stream.write(new byte[] { (byte) 0xFF });
		assertEquals(0xFF, stream.read());

		// a read waiting for data when the port closes reports it
		AtomicReference<Exception> failure = new AtomicReference<>();
		Thread reader = new Thread(() -> {
			try {
				stream.read();
			} catch (IOException e) {
				failure.set(e);
			}
		});
		reader.start();
		// The pause lets the reader block inside read() before the port closes, so the case covers
		// a read already waiting rather than one started after closing.
		Thread.sleep(200);
		port.close();
		reader.join(5000);
		// The message shows what the reader caught, or null if it caught nothing or was still
		// blocked when the 5 s join gave up.
		assertTrue(String.valueOf(failure.get()), failure.get() instanceof InputOutputStreamAndroidSerialPortException);
		long end = System.currentTimeMillis() + 5000;
		// Later calls must fail too, but maybe not at once, so available() is polled every 10 ms
		// for up to 5 s; assertThrows fails if the loop runs out without an exception.
		assertThrows(InputOutputStreamAndroidSerialPortException.class, () -> {
			while (System.currentTimeMillis() < end) {
				stream.getInputStream().available();
				Thread.sleep(10);
			}
		});
	}

	@Test
	public void streamPairRefusesAPortWithAnEmptySerial() throws IOException
	{
		// The port itself opens; it is only the stream pair's constructor that must refuse a
		// device with an empty serial number.
		UsbSerialPort port = openPort("");

		assertThrows(InputOutputStreamAndroidSerialPortException.class, () -> new InputOutputStreamAndroidSerialPort(port));
	}

	@Test
	public void pumpThreadsCarryBytesThroughThePort() throws Exception
	{
		UsbSerialPort port = openPort(AppHarness.SERIAL_HEX);
		// Both pumps share one port, so what the send thread writes comes back to the receive
		// thread's input stream.
		AndroidSerialPortSendThread send = new AndroidSerialPortSendThread(port);
		AndroidSerialPortReceiveThread receive = new AndroidSerialPortReceiveThread(port);
		send.start();
		receive.start();

		send.getOutputStream().write(PACKET.getBytes(StandardCharsets.US_ASCII));
		assertReads(PACKET, receive.getInputStream());

		// disconnect stops both loops; the 5 s joins bound the wait, and isAlive shows whether
		// they really ended.
		send.disconnect();
		receive.disconnect();
		send.join(5000);
		receive.join(5000);
		assertFalse(send.isAlive() || receive.isAlive());

		// a failed port read disconnects the receive thread too
		AndroidSerialPortReceiveThread failing = new AndroidSerialPortReceiveThread(port);
		failing.start();
		// Closing the port under a running receive thread makes its port read fail, which must end
		// the thread and clear isConnected without any disconnect call.
		port.close();
		failing.join(5000);
		assertFalse(failing.isAlive() || failing.isConnected());
	}
}
