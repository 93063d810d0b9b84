/*
 * Bridges a connector's stream pair and a TCP server on its own thread: connect opens the socket,
 * then start runs run, which creates one TransceiveThread per direction and polls them every 500
 * ms for a recorded IOException. Whatever ends the loop, finish interrupts both threads, closes
 * both streams and sets m_finished. Other threads poll isFinished, then read getErrorString, which
 * stays empty on a clean stop, and getIOException. The authentication helpers use the connector
 * streams directly, outside the transceive threads.
 */
package com.ixtetra.ClientDeploymentCore;

import com.ixtetra.Communication.InputOutputStream;
import com.ixtetra.Communication.InputOutputStreamException;
import com.ixtetra.Communication.InputOutputStreamSocket;
import com.ixtetra.Utils.LogOutput;
import com.ixtetra.Utils.TransceiveThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;

public class ClientThread extends Thread
{
    private boolean m_debug;

    private TransceiveThread m_connector_to_socket;
    private TransceiveThread m_socket_to_connector;

    private InputOutputStream m_iostream_connector;
    private InputOutputStream m_iostream_socket;

    /**
     * Volatile because run writes it while other threads read it; the empty string set by init
     * means no error.
     */
    private volatile String m_error_string;

    /**
     * Set only as the last step of finish, so a true value means both streams have been closed.
     */
    private volatile boolean m_finished;
    private String m_description;

    /**
     * Holds the transceive thread's own IOException, while m_error_string only carries wrapper
     * text.
     */
    private IOException m_exception;

    /**
     * Every step tolerates null fields, because run can fail before the threads exist or without
     * connect having been called. Each close has its own try, so a failing socket close still lets
     * the connector close.
     */
    private void finish() {
        LogOutput.debugln(toString() + ": Terminating transceiving threads");

        // clean up communication threads
        if(m_connector_to_socket != null) {
            m_connector_to_socket.interrupt();
        }

        if(m_socket_to_connector != null) {
            m_socket_to_connector.interrupt();
        }

        // streams
        LogOutput.debugln(toString() + ": Disconnecting all communication channels");

        try {
            if(m_iostream_socket != null) m_iostream_socket.close();
        } catch (Exception e) {
            LogOutput.warningln(toString() + ": Problems cleaning up network socket connection", e);
        }

        try {
            if(m_iostream_connector != null) m_iostream_connector.close();
        } catch (Exception e) {
            LogOutput.warningln(toString() + ": Problems cleaning up connector serial port", e);
        }

        LogOutput.debugln(toString() + ": Finished cleaning up client library");
        m_finished = true;
    }

    /**
     * Leaves m_iostream_connector alone; the stream constructor assigns it after this call.
     */
    private void init() {
        LogOutput.debugln("Initializing client, configuring settings");

        m_connector_to_socket = null;
        m_socket_to_connector = null;
        m_iostream_socket     = null;

        m_error_string = "";
        m_description  = "";

        m_finished = false;
    }

    public ClientThread(InputOutputStream con) throws Exception {
        init();

        m_iostream_connector = con;
    }

    public ClientThread(InputStream input, OutputStream output) throws Exception {
        this(new InputOutputStream(input, output));
    }

    public ClientThread() {
        init();
    }

    /**
     * Failure is rethrown as a new Exception naming this thread's description and the target, with
     * the original as its cause.
     */
    public void connect(final String host, final int port) throws Exception {
        try {
            LogOutput.debugln(toString() + ": Connecting to [" + host + ":" + port + "]");

            m_iostream_socket = new InputOutputStreamSocket(new Socket(host, port));

            LogOutput.println(LogOutput.LOG_OUTPUT_LEVEL_PRINT, "Bridging communication between connector [" + toString() + "] and [" + m_iostream_socket.toString() + "]");
        } catch(Exception e) {
            throw new Exception("Could not connect connector ["
                    + toString() + "] to [" + host + ":" + port + "]", e);
        }
    }

    public IOException getIOException() {
        return m_exception;
    }

    public boolean isFinished() {
        return m_finished;
    }

    public void setDebug(boolean debug) {
        m_debug = debug;
    }

    public void setDescription(final String desc) {
        m_description = desc;
    }

    public String toString() {
        return m_description;
    }

    public String getErrorString() {
        return m_error_string;
    }

    /**
     * Writes a fixed ASCII request straight to the connector; no reply is awaited here.
     */
    public void sendAuthenticationMessage() throws IOException {
        // send the authentication request
        final String auth_packet_send = "<050100000000000000000000000000000000|39>";
        m_iostream_connector.getOutputStream().write(auth_packet_send.getBytes(Charset.forName("US-ASCII")));
    }

    /**
     * Uses available() instead of a blocking read, so the reply must already be buffered: 0 bytes
     * means no response, and any other count but 49 is rejected without consuming data. Otherwise
     * one read call goes into a 49-byte buffer.
     */
    public byte[] getAuthenticationResponse() throws IOException, InputOutputStreamException {
        // read the authentication response
        InputStream stream = m_iostream_connector.getInputStream();

        int to_read = stream.available();
        if(to_read == 0) {
            throw new InputOutputStreamException("No response from connector");
        } else if(to_read != 49) {
            throw new InputOutputStreamException("Received [" + to_read + "] bytes, but expected [49]");
        }

        byte[] data_buf = new byte[49];
        stream.read(data_buf);

        return data_buf;
    }

    /**
     * Valid only after run has created the transceive threads; before that the field is null.
     */
    public String getLastPacketStringFromConnector() {
        return m_connector_to_socket.getPacketString();
    }

    public String getLastPacketStringFromServer() {
        return m_socket_to_connector.getPacketString();
    }

    /**
     * Must be started after connect; with no socket, building the first TransceiveThread throws
     * and the outer catch records the library failure. The connector-side thread is checked first,
     * so if both have failed, its exception is the one kept.
     */
    public void run() {
        try {
            m_connector_to_socket = new TransceiveThread(m_iostream_connector.getInputStream(), m_iostream_socket.getOutputStream());
            m_socket_to_connector = new TransceiveThread(m_iostream_socket.getInputStream(),  m_iostream_connector.getOutputStream());

            m_connector_to_socket.setDescription(toString() + ": usb -> server");
            m_socket_to_connector.setDescription(toString() + ": server -> usb");

            m_connector_to_socket.setDebug(m_debug);
            m_socket_to_connector.setDebug(m_debug);

            m_connector_to_socket.start();
            m_socket_to_connector.start();

            try {
                // leaving through the interrupt flag is a regular termination
                while(!Thread.currentThread().isInterrupted()) {
                    if(m_connector_to_socket.getIOException() != null) {
                        m_exception = m_connector_to_socket.getIOException();
                        throw new IOException("Connector  [" + m_iostream_connector.toString() + "] closed unexpectably");
                    }

                    if(m_socket_to_connector.getIOException() != null) {
                        m_exception = m_socket_to_connector.getIOException();
                        throw new IOException("Socket [" + m_iostream_socket.toString() + "] closed unexpectably");
                    }

                    // The 500 ms wait bounds how long a transceive failure goes unnoticed.
                    Thread.sleep(500);
                }
            } catch(InterruptedException e) {
                // an interrupted sleep is a regular termination too, so the error string stays empty
                LogOutput.debugln(toString() + ": Transceive thread was interrupted");
            } catch(Exception e) {
                // Text only; m_exception keeps the underlying cause when a transceive thread
                // failed.
                m_error_string = toString() + ": Transceiving failed unexpectably [" + e.toString() + "]";
            }
        } catch(Exception e) {
            m_error_string = toString() + ": Client library thread failed [" + e.toString() + "]";
        }

        // Reached on every exit path of the code above, including setup failure, so isFinished
        // becomes true once run ends.
        finish();

        LogOutput.println(LogOutput.LOG_OUTPUT_LEVEL_PRINT, "Disconnected connector [" + toString() + "]");
    }
}
