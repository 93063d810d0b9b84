/*
 * A checked exception that carries either a message or a wrapped cause.
 */
package com.ixtetra.Utils;

public class ThreadSafeMapException extends Exception {
	
	public ThreadSafeMapException(String msg) {
		super(msg);
	}
	
	public ThreadSafeMapException(Exception e) {
		super(e);
	}

}
