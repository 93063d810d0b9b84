/*
 * Stand-in for the usb-serial-for-android library's prober, which no registry we reach serves.
 * Only the members the app calls: every attached USB device is taken to be a connector.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    /**
     * One driver for each device in UsbManager.getDeviceList().
     */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            drivers.add(new UsbSerialDriver(device));
        }
        return drivers;
    }
}
