/*
 * Bridges a connector's stream pair and a TCP socket: start_genuine runs one TransceiveThread per
 * direction while the calling thread checks both ends for closure once a second. Callers construct
 * it with a connector, call start_connection, then call start_genuine, which blocks until the
 * bridge stops. m_running is true only while start_genuine runs. The no-argument constructor
 * leaves the connector fields null, so a later start_genuine fails during setup.
 */
package com.ixtetra.ClientDeploymentCore;

import com.ixtetra.Communication.InputOutputStream;
import com.ixtetra.Communication.InputOutputStreamSocket;
import com.ixtetra.Utils.LogOutput;
import com.ixtetra.Utils.TransceiveThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ClientLibrary
{
    //network communication streams
    private Socket m_socket;
    /**
     * Kept next to the raw streams because start_genuine polls its isClosed to detect the
     * connector ending.
     */
    private InputOutputStream m_iostream_connector;
    /**
     * Wraps m_socket for closure checks and log text; the transceive threads use m_socket's
     * streams directly.
     */
    private InputOutputStream m_iostream_socket;

    // plain client connector streams
    private InputStream m_connector_input_stream;
    private OutputStream m_connector_output_stream;

    /**
     * Copied into both transceive threads when start_genuine creates them, so setDebug must be
     * called before that.
     */
    private boolean m_debug;

    private boolean m_running;

    private void init()
    {
        LogOutput.println(LogOutput.LOG_OUTPUT_LEVEL_PRINT, "Initializing client, configuring settings");

        m_debug = false;
    }

    public ClientLibrary(InputOutputStream connector) throws Exception {
        init();

        m_iostream_connector = connector;
        m_connector_input_stream = connector.getInputStream();
        m_connector_output_stream = connector.getOutputStream();
    }

    public ClientLibrary(InputStream input, OutputStream output) throws Exception {
        this(new InputOutputStream(input, output));
    }

    public ClientLibrary() {
        init();
    }

    /**
     * Rethrows the original exception after logging it, so callers see the socket library's own
     * error type.
     */
    public void start_connection(final String host, final int port) throws Exception {
        try
        {
            LogOutput.println(LogOutput.LOG_OUTPUT_LEVEL_PRINT, "Connecting to [" + host + ":" + port + "]");

            m_socket = new Socket(host, port);
            m_iostream_socket = new InputOutputStreamSocket(m_socket);

            LogOutput.println(LogOutput.LOG_OUTPUT_LEVEL_PRINT, "Successfully connected to [" + m_iostream_socket.toString() + "]");
        }
        catch(Exception e)
        {
            LogOutput.errorln("Could not connect to [" + host + ":" + port + "]", e);

            throw e;
        }
    }

    public void setDebug(boolean debug) {
        m_debug = debug;
    }

    public boolean isRunning() {
        return m_running;
    }

    /**
     * Blocks the calling thread. An interrupt ends the loop as a normal stop; a closed end or a
     * setup failure becomes one Exception, thrown only after cleanup and after m_running is reset.
     */
    public void start_genuine() throws Exception {

        // Null means success; failures set this text instead of throwing, so the cleanup below
        // still runs.
        String exception_error = null;
        m_running = true;

        try
        {
            // Needs start_connection first; with m_socket null this throws into the outer catch
            // and is reported as an initialization failure.
            TransceiveThread connector_to_socket = new TransceiveThread(m_connector_input_stream, m_socket.getOutputStream());
            TransceiveThread socket_to_connector = new TransceiveThread(m_socket.getInputStream(),  m_connector_output_stream);

            socket_to_connector.setDescription("server -> usb");
            connector_to_socket.setDescription("usb -> server");

            socket_to_connector.setDebug(m_debug);
            connector_to_socket.setDebug(m_debug);

            connector_to_socket.start();
            socket_to_connector.start();

            try
            {
                while(!Thread.currentThread().isInterrupted())
                {
                    if(m_iostream_socket.isClosed())
                    {
                        throw new IOException("Socket [" + m_iostream_socket.toString() + "] closed unexpectably");
                    }

                    if(m_iostream_connector.isClosed())
                    {
                        throw new IOException("Connector  [" + m_iostream_connector.toString() + "] closed unexpectably");
                    }

                    Thread.sleep(1000);
                }
            }
            catch(InterruptedException e)
            {
                // leaving through the interrupt flag or an interrupted sleep is a regular termination, so no error is set
            }
            catch(Exception e)
            {
                exception_error = "Transceiving failed unexpectably [" + e.toString() + "]";
            }

            LogOutput.println(LogOutput.LOG_OUTPUT_LEVEL_PRINT, "Terminating transceiving threads");

            // clean up communication threads
            connector_to_socket.interrupt();
            socket_to_connector.interrupt();

            LogOutput.println(LogOutput.LOG_OUTPUT_LEVEL_PRINT, "Disconnecting all communication channels");

            // One try covers all three closes, so a failure in an earlier close skips the later
            // ones and is only logged.
            try
            {
                // streams
                connector_to_socket.close();
                socket_to_connector.close();

                m_socket.close();
            }
            catch (Exception e)
            {
                LogOutput.warningln("Problems cleaning up communication channels", e);
            }
        }
        catch(Exception e)
        {
            exception_error = "Initializing client library failed [" + e.toString() + "]";
        }

        LogOutput.println(LogOutput.LOG_OUTPUT_LEVEL_PRINT, "Finished cleaning up client library");

        // Reset before throwing, so isRunning reads false whether start_genuine returns or throws.
        m_running = false;

        if(exception_error != null)
        {
            throw new Exception(exception_error);
        }
    }
}
