/*
 * Checked exception, not an IOException, holding a message or a wrapped cause.
 */
package com.ixtetra.Communication;

public class InputOutputStreamException extends Exception {

	public InputOutputStreamException (String message) {

		super(message);
	}

	public InputOutputStreamException (Exception e) {
		
		super(e);
	}

}
