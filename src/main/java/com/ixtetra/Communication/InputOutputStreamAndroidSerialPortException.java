/*
 * IOException raised by the USB serial port wrapper, holding a message or a wrapped cause.
 */
package com.ixtetra.Communication;

import java.io.IOException;

public class InputOutputStreamAndroidSerialPortException extends IOException {

	public InputOutputStreamAndroidSerialPortException (String message) {

		super(message);
	}

	public InputOutputStreamAndroidSerialPortException (Exception e) {
		
		super(e);
	}
}
