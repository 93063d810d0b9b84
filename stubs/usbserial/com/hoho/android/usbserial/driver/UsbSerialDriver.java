/*
 * Stand-in for the usb-serial-for-android library's driver, which no registry we reach serves.
 * Only the members the app calls: one device with one serial port.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

public class UsbSerialDriver {

    private final UsbDevice m_device;
    private final List<UsbSerialPort> m_ports;

    public UsbSerialDriver(UsbDevice device) {
        m_device = device;
        m_ports = Collections.singletonList(new UsbSerialPort(device));
    }

    public UsbDevice getDevice() {
        return m_device;
    }

    public List<UsbSerialPort> getPorts() {
        return m_ports;
    }
}
