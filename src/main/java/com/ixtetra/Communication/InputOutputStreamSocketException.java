/*
 * IOException raised by the socket wrapper streams, holding a message or a wrapped cause.
 */
package com.ixtetra.Communication;

import java.io.IOException;

public class InputOutputStreamSocketException extends IOException {

	public InputOutputStreamSocketException (String message) {

		super(message);
	}

	public InputOutputStreamSocketException (Exception e) {
		
		super(e);
	}
}
