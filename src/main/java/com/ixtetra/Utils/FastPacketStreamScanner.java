/*
 * Splits a byte stream into packets framed by '<' and '>', and returns each packet as a string
 * that keeps both delimiters. hasNext reads one packet and stores it. next hands out the stored
 * packet, reading one first if none is waiting, then clears it so each packet is returned once.
 */
package com.ixtetra.Utils;

import java.io.IOException;
import java.io.InputStream;

public class FastPacketStreamScanner {

	public static final char			SOT = '<';
	public static final char			EOT = '>';
	
	private InputStream 		m_in;
	private volatile String 	m_available_string;
	private StringBuilder 		m_sb = new StringBuilder();

	public FastPacketStreamScanner(InputStream in) {
		m_in = in;
		m_available_string = null;
	}
	
	/**
	 * Bytes before the first '<' are skipped and each byte becomes one char, so "xx<ab>" yields
	 * "<ab>". Returns false at end of stream or on interrupt.
	 */
	public synchronized boolean hasNext() throws IOException {
		m_sb.append(SOT);
		
		//fast forward
		while(!Thread.currentThread().isInterrupted()) {
			int byt = m_in.read();
			
			//did connection close?
			if (byt == -1)
				return false;
			
			//first SOT found
			if ((char)byt == SOT)
				break;
		}
		
		while(!Thread.currentThread().isInterrupted()) {
			int byt = m_in.read();
			
			//did connection close?
			if (byt == -1)
				return false;
		
			char c = (char)byt;
			if (c == EOT) {
				break;
			}
			
			m_sb.append(c);
		}
		
		// an interrupt ends the scan with no packet, and drops the part read so far
		if (Thread.currentThread().isInterrupted()) {
			m_sb.setLength(0);
			return false;
		}
		
		m_sb.append(EOT);
		m_available_string = m_sb.toString();
		m_sb.setLength(0);
	
		return true;
	}
	
	public synchronized String next() throws IOException {
		if (m_available_string == null) {
			if (!hasNext()) {
				throw new IOException("The end of the stream is reached, did the connection close?");
			}
		}
		
		String packet = m_available_string;
		m_available_string = null;
		return packet;
	}
	
}
