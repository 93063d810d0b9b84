/*
 * Runs a thread that reads '<…>' packets from a stream's input and writes each one back to the
 * same stream's output, counting them. The loop ends on interrupt or on an IOException, and the
 * first IOException is kept for getIOException; the stream is then closed. transmit is
 * synchronized, so calls from other threads don't interleave their bytes with forwarded packets.
 */
package com.ixtetra.Utils;

import com.ixtetra.Communication.InputOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TransceiveThread extends Thread {
	private InputOutputStream m_iostream;
	private FastPacketStreamScanner m_scanner;
	private int m_packet_count;
	private String m_description;
	private boolean m_debug;
	private String m_packet_string;
	private IOException m_exception;
	
	public TransceiveThread(InputOutputStream iostream) throws IOException {
		m_iostream = iostream;
		m_scanner = new FastPacketStreamScanner(m_iostream.getInputStream());
		m_packet_count = 0;
		m_description = "";
		m_debug = false;
		m_packet_string = null;
	}
	
	public TransceiveThread(InputStream in, OutputStream out) throws IOException {
		this(new InputOutputStream(in, out));
	}
	
	public IOException getIOException() {
		return m_exception;
	}
	
	/**
	 * Keeps only the first exception so that later failures don't hide the cause.
	 */
	private void setIOException(IOException ioex) {
		if (m_exception == null)
			m_exception = ioex;
	}
	
	public void setDescription(String desc) {
		m_description = desc;
	}
	
	@Override
	public String toString() {
		return m_description;
	}
	
	public boolean isClosed() {
		return m_iostream.isClosed();
	}
	
	public void close() {
		LogOutput.debugln("[" + m_description + "] Disconnecting client transceivethread");
		
		try {
			m_iostream.close();
		} catch (IOException e) {
			LogOutput.errorln("[" + m_description + "] Closing connection [" + m_description + "] failed", e);
		}
	}
	
	public void setDebug(boolean debug) {
		m_debug = debug;
	}
	
	@Override
	public void run() {
		LogOutput.debugln("[" + m_description + "] Starting to forward packets...");
		
		try {
			while (!Thread.currentThread().isInterrupted()) {
				// Blocks until a whole packet arrives, and throws IOException once the stream
				// ends, which leaves the loop.
				m_packet_string = m_scanner.next();
				
				if (m_debug) {
					LogOutput.println(LogOutput.LOG_OUTPUT_LEVEL_DEBUG, "[" + m_description + "] " + m_packet_string);
				}
				
				transmit(m_packet_string);
				
				m_packet_count++;
			}
		} catch (IOException ioex) {
			setIOException(ioex);
			
			// A failure on a stream that is already closed is logged only in debug mode.
			if (m_iostream.isClosed() == false || m_debug) {
				LogOutput.errorln("[" + m_description + "] Transceiving from in/out streams failed", ioex);
				
				ioex.printStackTrace();
			}
		}
		
		close();
	}
	
	public String getPacketString()
	{
		return m_packet_string;
	}
	
	public int getPacketCount() {
		return m_packet_count;
	}
	
	synchronized public void transmit(String packet_string) throws IOException {
		// getBytes uses the platform default charset, while the scanner reads one byte per char.
		m_iostream.write(packet_string.getBytes());
	}
}
