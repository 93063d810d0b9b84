/*
 * Wraps a connected TCP Socket as an InputOutputStream. The constructor turns on keep-alive and
 * no-delay and installs two inner streams that forward each call to the socket's own streams.
 * Every IOException they see is rewrapped as InputOutputStreamSocketException, and the input side
 * turns end of stream into that exception as well, so its reads never return -1. The description
 * is the remote host address and port, and cleanup() closes the socket if it is still open.
 */
package com.ixtetra.Communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class InputOutputStreamSocket extends InputOutputStream {

	private Socket m_socket;
	
	protected void cleanup() throws IOException {
		
		// Closing a socket's input or output stream closes the socket, so when the base close()
		// calls this it is usually closed already; the check makes that case do nothing.
		if (!m_socket.isClosed())
			m_socket.close();
		
	}

	public InputOutputStreamSocket (Socket socket) throws IOException {

		m_socket = socket;
		m_socket.setKeepAlive(true);
		// No-delay sends small writes at once instead of holding them to merge with later ones.
		m_socket.setTcpNoDelay(true);
		m_socket.setSoTimeout(0); // set to blocking mode
		
        // super bypasses the overridden setInputStream, which always throws.
        super.setInputStream(new InputStreamSocket(m_socket.getInputStream()));
		super.setOutputStream(new OutputStreamSocket(m_socket.getOutputStream()));
        // The socket must already be connected, since the description is built from its remote
        // address as host address, a colon and the port number.
        InetSocketAddress sockAdd = (InetSocketAddress)m_socket.getRemoteSocketAddress();
        super.setDescription(sockAdd.getAddress().getHostAddress()+":"+sockAdd.getPort());
	}
	
    public Socket getSocket() {
    	
    	return m_socket;
    }
	
    public void setInputStream (InputStream input_stream) throws IOException {
    	
    	throw new IOException ("Can not set the input stream of an InputOutputStreamSocket object");
    }

    public void setOutputStream (InputStream output_stream) throws IOException {
    	
    	throw new IOException ("Can not set the output stream of an InputOutputStreamSocket object");
    }
    
	private class InputStreamSocket extends InputStream {
		
		private InputStream m_input_stream;
		
		public InputStreamSocket (InputStream input_stream) {
			
			m_input_stream = input_stream;
		}
		
		/**
		 * Unlike the serial port wrappers, closing this stream does not call the outer close(), so
		 * m_closed stays false until close() or isClosed() runs.
		 */
		public void close() throws IOException {
			
			try {
				m_input_stream.close();
			} catch (IOException e) {
				throw new InputOutputStreamSocketException(e);
			}
		}
		
		public boolean markSupported() {
			
			return m_input_stream.markSupported();	
		}
		
		public synchronized void reset() throws IOException {
			
			try {
				m_input_stream.reset();
			} catch (IOException e) {
				throw new InputOutputStreamSocketException(e);
			}
		}
		
		public int available() throws IOException {
			
			try {
				return m_input_stream.available();
			} catch (IOException e) {
				throw new InputOutputStreamSocketException(e);
			}
		}
		
		public long skip(long n) throws IOException {
			
			try {
				return m_input_stream.skip(n);
			} catch (IOException e) {
				throw new InputOutputStreamSocketException(e);
			}
			
		}
		
		public int read(byte b[], int off, int len) throws IOException {
			
			try {
				int ret_val = m_input_stream.read(b, off, len);
				// End of stream means the peer closed the connection; it is thrown as an
				// exception, which the catch below wraps again with this one as the cause.
				if (ret_val == -1)
					throw new InputOutputStreamSocketException("socket closed");
				return ret_val;
			} catch (IOException e) {
				throw new InputOutputStreamSocketException(e);
			}	
		}
		
		public int read(byte[] b) throws IOException {
			
			try {
				int ret_val = m_input_stream.read(b);
				if (ret_val == -1)
					throw new InputOutputStreamSocketException("socket closed");
				return ret_val;
			} catch (IOException e) {
				throw new InputOutputStreamSocketException(e);
			}	
	    }
		
		public int read() throws IOException {
			
			try {
				int ret_val = m_input_stream.read();
				if (ret_val == -1)
					throw new InputOutputStreamSocketException("socket closed");
				return ret_val;
			} catch (IOException e) {
				throw new InputOutputStreamSocketException(e);
			}	
		}
	}
	
	private class OutputStreamSocket extends OutputStream  {
		
		private OutputStream m_output_stream;
		
		public OutputStreamSocket (OutputStream output_stream) {
			
			m_output_stream = output_stream;
		}
		
		public void close() throws IOException {
			
			try {
				m_output_stream.close();
			} catch (IOException e) {
				throw new InputOutputStreamSocketException(e);
			}	
		}
		
		public void flush() throws IOException {
			
			try {
				m_output_stream.flush();
			} catch (IOException e) {
				throw new InputOutputStreamSocketException(e);
			}	
		}
		
		public void write (int b) throws IOException {
			
			try {
				m_output_stream.write(b);
			} catch (IOException e) {
				throw new InputOutputStreamSocketException(e);
			}	
		}
		
		public void write(byte[] b, int off, int len) throws IOException {
			
			try {
				m_output_stream.write(b, off, len);
			} catch (IOException e) {
				throw new InputOutputStreamSocketException(e);
			}
		}
		
		public void write(byte[] b) throws IOException {
			
			try {
				// Sends the whole array through the three-argument write of the wrapped stream.
				m_output_stream.write(b, 0, b.length);
			} catch (IOException e) {
				throw new InputOutputStreamSocketException(e);
			}
		}
	}
}
