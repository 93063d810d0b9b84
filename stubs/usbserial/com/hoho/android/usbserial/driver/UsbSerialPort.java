/*
 * Stand-in for the usb-serial-for-android library's serial port and for the connector behind it,
 * neither of which can be had here. Only the members the app calls. While open, getSerial() is the
 * device's serial number (hex); writing the authentication request makes a 49-byte <...> answer
 * carrying that serial readable, and any other bytes written are echoed back to be read.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class UsbSerialPort {

    private static final String AUTHENTICATION_REQUEST = "<050100000000000000000000000000000000|39>";
    private static final int AUTHENTICATION_ANSWER_LENGTH = 49;

    private final UsbDevice m_device;
    private final ByteArrayOutputStream m_readable = new ByteArrayOutputStream();
    private boolean m_open = false;

    public UsbSerialPort(UsbDevice device) {
        m_device = device;
    }

    public synchronized void open(UsbDeviceConnection connection) throws IOException {
        if (connection == null) {
            throw new IOException("No connection to the device");
        }
        m_readable.reset();
        m_open = true;
    }

    public synchronized void close() throws IOException {
        m_open = false;
        notifyAll();
    }

    public synchronized String getSerial() {
        return m_open ? m_device.getSerialNumber() : null;
    }

    /**
     * Waits up to timeoutMillis (0: until data arrives or the port closes); returns 0 when nothing
     * arrived in time.
     */
    public synchronized int read(byte[] dest, int timeoutMillis) throws IOException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        try {
            while (m_open && m_readable.size() == 0) {
                long left = deadline - System.currentTimeMillis();
                if (timeoutMillis != 0 && left <= 0) {
                    return 0;
                }
                wait(timeoutMillis == 0 ? 0 : left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Read interrupted", e);
        }
        if (!m_open) {
            throw new IOException("Port closed");
        }
        byte[] readable = m_readable.toByteArray();
        int count = Math.min(dest.length, readable.length);
        System.arraycopy(readable, 0, dest, 0, count);
        m_readable.reset();
        m_readable.write(readable, count, readable.length - count);
        return count;
    }

    public synchronized int write(byte[] src, int timeoutMillis) throws IOException {
        if (!m_open) {
            throw new IOException("Port closed");
        }
        if (Arrays.equals(src, AUTHENTICATION_REQUEST.getBytes(StandardCharsets.US_ASCII))) {
            m_readable.write(authenticationAnswer());
        } else {
            m_readable.write(src);
        }
        notifyAll();
        return src.length;
    }

    /**
     * "<0502", the serial right-aligned in 40 hex digits, then "|" and the packet length in hex.
     */
    private byte[] authenticationAnswer() {
        String serial = String.format("%40s", m_device.getSerialNumber()).replace(' ', '0');
        String answer = String.format("<0502%s|%02X>", serial, AUTHENTICATION_ANSWER_LENGTH);
        return answer.getBytes(StandardCharsets.US_ASCII);
    }
}
