/*
 * Pairs an input and an output stream so a connection is read, written, drained and closed as one
 * object. Subclasses install their own streams in their constructors and override cleanup(), which
 * close() runs after closing both streams. close() runs once only, through the volatile m_closed
 * flag, and isClosed() may itself call close() when probing the input fails.
 */
package com.ixtetra.Communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InputOutputStream {

	private InputStream m_input_stream;
	private OutputStream m_output_stream;
	private String m_description;
	private volatile boolean m_closed = false;
	
	public InputOutputStream () throws IOException {

	}
	public InputOutputStream (InputStream input_stream,OutputStream output_stream) throws IOException {

		this();
		setInputStream(input_stream);
		setOutputStream(output_stream);
		setDescription("Undefined");
	}
	
	public void setDescription(String description) {

		m_description = description;
	}
	public String toString() {
		
		return m_description;
	}

	public void setInputStream(InputStream input_stream) throws IOException {
	
		m_input_stream = input_stream;
	}

	public InputStream getInputStream() {
	
		return m_input_stream;
	}
	public void setOutputStream(OutputStream output_stream) throws IOException {

		m_output_stream = output_stream;
	}

	public OutputStream getOutputStream () {
		
		return m_output_stream;
	}

	/**
	 * Discards only the bytes that available() reports at call time, one read() each, then flushes
	 * the output; with 5 bytes waiting it does 5 reads and returns true, and with none it returns
	 * false.
	 */
	public boolean flush () throws IOException {
		
		boolean flushed_data = false;
		int bytes_waiting = m_input_stream.available();
		if (bytes_waiting > 0) {
			for (int i=0;i<bytes_waiting;++i)
				m_input_stream.read();
			flushed_data = true;
		}
		m_output_stream.flush();
		return flushed_data;
	}
	
	public int read () throws IOException {

		return m_input_stream.read();
	}
	
	public void write (byte[] bytes) throws IOException {

		m_output_stream.write(bytes);
	}

	public void write (String string) throws IOException {

		m_output_stream.write(string.getBytes());
	}
	
	public synchronized void close () throws IOException {
		
		if (m_closed)
			return;
		
		// Set before any stream is closed: the subclasses' stream close() methods call back into
		// this method, and because the lock is reentrant that nested call sees the flag and
		// returns at once.
		m_closed = true;
		
		// Each of the three steps runs even if an earlier one failed, and the failures become one
		// IOException at the end.
		boolean exception_thrown = false;
		try {
			m_input_stream.close();
		} catch (IOException e) {
			exception_thrown = true;
		}
		try {
			m_output_stream.close();
		} catch (IOException e) {
			exception_thrown = true;
		}
		try {
			cleanup();
			// no exception thrown by cleanup
		} catch (IOException e) {
			exception_thrown = true;
		}
		
		if (exception_thrown)
			throw new IOException("Error occured while closing and cleaning up the in/output streams");
		
		return;
	}
	
	public synchronized boolean isClosed () {
		
		if (m_closed == false) {
			// A failing available() is taken as a dead connection, so the object is closed and any
			// close error dropped; m_closed is then true either way because close() sets it first.
			try {
				m_input_stream.available();
			} catch (IOException e) {
				try {
					close();
				} catch (IOException ignored) {

				}
			}
		}
		
		return m_closed;
	}
	
	protected void cleanup() throws IOException {
		// nothing to do here -> over write in sub class if needed
	}
}
