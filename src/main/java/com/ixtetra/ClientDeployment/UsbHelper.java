/*
 * Finds the connector through UsbManager and the usb-serial driver library, asks for permission
 * on it and opens it. getAvailableDriver remembers the driver that the other calls act on.
 */
package com.ixtetra.ClientDeployment;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.ixtetra.ClientDeployment.exceptions.UsbReconnectException;

import java.util.List;

public class UsbHelper {

	private static final String ACTION_USB_PERMISSION = "com.ixtetra.ClientDeployment.USB_PERMISSION";

	private final Main m_main;
	private final UsbManager m_usb_manager;
	private UsbSerialDriver m_driver;

	public UsbHelper(Main main)
	{
		m_main = main;
		m_usb_manager = (UsbManager) main.getSystemService(Context.USB_SERVICE);
	}

	/**
	 * The first driver found for an attached device, or null when none is attached.
	 */
	public UsbSerialDriver getAvailableDriver()
	{
		List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(m_usb_manager);
		m_driver = drivers.isEmpty() ? null : drivers.get(0);
		return m_driver;
	}

	public void requestPermission() throws UsbReconnectException
	{
		if (getAvailableDriver() == null)
		{
			throw new UsbReconnectException(m_main.getString(R.string.usb_reconnect_message));
		}
		PendingIntent permission_intent = PendingIntent.getBroadcast(m_main, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
		m_usb_manager.requestPermission(m_driver.getDevice(), permission_intent);
	}

	public boolean hasPermission()
	{
		return m_usb_manager.hasPermission(m_driver.getDevice());
	}

	public UsbDeviceConnection getConnection()
	{
		return m_usb_manager.openDevice(m_driver.getDevice());
	}

	public UsbSerialPort getSerialPort()
	{
		return m_driver.getPorts().get(0);
	}
}
