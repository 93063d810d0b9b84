/*
 * Adapts a jSSC SerialPort to InputOutputStream, opening it at 9600 baud, 8 data bits, 1 stop bit
 * and no parity if it is not open yet. Writes go straight to the port. Reads come from a byte
 * array filled with whatever the port holds, and it is refilled only when used up. Closing either
 * stream closes the whole object, and cleanup() then closes the port, with jSSC's
 * SerialPortException wrapped in IOException throughout.
 */
package com.ixtetra.Communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import jssc.SerialPort;
import jssc.SerialPortException;

public class InputOutputStreamSerialPort extends InputOutputStream {

	private SerialPort m_serial_port;
	private byte m_buffer[];
	private int m_buffer_pos = 0;
	private int m_buffer_len = 0;
	
	public InputOutputStreamSerialPort (SerialPort serial_port) throws IOException {

		m_serial_port = serial_port;
		
		try {
			// An already opened port is used with whatever settings it has.
			if (!m_serial_port.isOpened()) {
				if (!m_serial_port.openPort())
					throw new IOException("Could not open serial port [" + m_serial_port.getPortName() + "]");
				if (!m_serial_port.setParams(SerialPort.BAUDRATE_9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE)) {
					// The port was opened just above, so it is closed again when its parameters
					// cannot be set.
					m_serial_port.closePort();
					throw new IOException ("Could not set params for serial port [" + m_serial_port.getPortName() + "]");
				}
			}
		} catch (SerialPortException e) {
			
			throw new IOException (e);
		}
		
        // super bypasses the overridden setInputStream, which always throws.
        super.setInputStream(new SerialPortInputStream());
		super.setOutputStream(new SerialPortOutputStream());
		super.setDescription(m_serial_port.getPortName());
	}

	protected void cleanup() throws IOException {
		
		if (m_serial_port.isOpened() == true) {
			try {
				m_serial_port.closePort();
			} catch (SerialPortException e) {
				throw new IOException (e);
			}
		}
	}

	/**
	 * Builds a port object for the given name and delegates to the constructor that opens it.
	 */
	public InputOutputStreamSerialPort (String serial_port_name) throws IOException {

		this(new SerialPort(serial_port_name));
		
	}
	
    public SerialPort getSerialPort() {
    	
    	return m_serial_port;
    }

    public void setInputStream (InputStream input_stream) throws IOException {
    	
    	throw new IOException ("Can not set the input stream of an InputOutputStreamSerialPort object");
    }

    public void setOutputStream (InputStream output_stream) throws IOException {
    	
    	throw new IOException ("Can not set the output stream of an InputOutputStreamSerialPort object");
    }

	private class SerialPortOutputStream extends OutputStream {
		
		public void close() throws IOException {
			
			InputOutputStreamSerialPort.this.close();
		}
		
		public void write(byte[] buffer) throws IOException {
			
			try {
				m_serial_port.writeBytes(buffer);
			} catch (SerialPortException e) {
				throw new IOException (e);
			}
		}
		
		public void write(byte[] buffer, int offset, int length) throws IOException {
			
			// writeBytes takes a whole array, so the slice is copied: offset 2 and length 3 send
			// buffer[2] to buffer[4].
			byte[] bytes = Arrays.copyOfRange(buffer, offset, offset+length);
			try {
				m_serial_port.writeBytes(bytes);
			} catch (SerialPortException e) {
				throw new IOException (e);
			}
		}
		
		public void write(int b) throws IOException {
			
			try {
				byte[] bytes = { (byte)b };
				m_serial_port.writeBytes(bytes);
			} catch (SerialPortException e) {
				throw new IOException (e);
			}
		}
	}
	
	private class SerialPortInputStream extends InputStream {
		
		public SerialPortInputStream () {
			
			m_buffer_len = 0;
			m_buffer_pos = 0;
		}
		
		public void close() throws IOException {
			
			InputOutputStreamSerialPort.this.close();
		}
		
		public int read() throws IOException {
			
			try {
				if (m_buffer_pos >= m_buffer_len) {
					// When the buffer is used up, the port is asked how many bytes wait; with 4
					// waiting all 4 are read, the first returned now and the other three by the
					// next calls.
					m_buffer_len = m_serial_port.getInputBufferBytesCount();
					if (m_buffer_len == 0) {
						// With nothing waiting, readBytes(1) waits for one byte, which is returned
						// without filling the buffer.
						byte[] b = m_serial_port.readBytes(1);
						return b[0] & 0xFF;
					}
					else {
						m_buffer = m_serial_port.readBytes(m_buffer_len);
						m_buffer_pos = 0;
					}
				}
				// Unsigned, 0 to 255, so 0xFF is never taken for -1 end of stream.
				return m_buffer[m_buffer_pos++] & 0xFF;
			} catch (SerialPortException e) {
				throw new IOException (e);
			} 
		}
		
		/**
		 * Counts only bytes still in the port, not those already copied into m_buffer, so the base
		 * flush() leaves those buffered bytes in place.
		 */
		public int available() throws IOException {
			
			try {
				return m_serial_port.getInputBufferBytesCount();
			} catch (SerialPortException e) {
				throw new IOException (e);
			}
		}
	}
}
