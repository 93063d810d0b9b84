/*
 * Carries bytes from an in-memory pipe to a USB serial port on its own thread: callers write into
 * getOutputStream, and run reads from the connected piped input and writes each chunk to the port.
 * The pipe is connected in the constructor, so the stream can be handed out before start. End of
 * stream and a port write returning -1 are raised as IOException. That exception, or a null
 * dereference, is caught and calls disconnect, which clears the connected flag, interrupts the
 * thread and closes both pipe ends.
 */
package com.ixtetra.ClientDeployment;

import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;

class AndroidSerialPortSendThread extends Thread
{
    private final static String TAG = "AspSendThread";

    final UsbSerialPort m_usp;

    final PipedInputStream pis;
    final PipedOutputStream pos;

    private boolean m_connected;

    /**
     * Size of the single reusable chunk buffer, and so the most bytes taken from the pipe for one
     * port write.
     */
    int buffer_length = 8192;

    AndroidSerialPortSendThread( UsbSerialPort usp ) throws IOException
    {
        m_usp = usp;

        this.pis = new PipedInputStream();
        this.pos = new PipedOutputStream();
        this.pis.connect(pos);

        m_connected = true;
    }

    public void run()
    {
        try {
            byte[] tx_dataBuffer = new byte[buffer_length];

            while (!Thread.currentThread().isInterrupted()) {

                // Blocks until the writing side has data, and returns -1 once the writer end is
                // closed.
                int bytesRead = pis.read(tx_dataBuffer, 0, buffer_length);

                // disconnect interrupts before it closes the pipe, so a read that returns after a
                // disconnect stops here without writing to the port.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }

                if( bytesRead == -1 )
                {
                    throw new IOException( "connection closed" );
                }

                if( bytesRead > 0 )
                {
                    // The port write takes the whole array, so the buffer is trimmed to bytesRead;
                    // for example, 300 bytes read into the 8192-byte buffer yield a 300-byte
                    // array.
                    byte[] tx_data = Arrays.copyOf( tx_dataBuffer, bytesRead );

                    // Waits at most 1000 ms for the port to accept the data.
                    int ret = m_usp.write( tx_data,1000 );

                    if( ret == -1 )
                    {
                        throw new IOException( "sending to serial port failed" );
                    }
                }
            }
        } catch (IOException | NullPointerException e) {
            // NullPointerException is fired on disconnect; a failed port write disconnects too, so
            // isConnected turns false and the pipe's other side sees it closed
            disconnect();
       }
    }

    public OutputStream getOutputStream()
    {
        return pos;
    }

    public boolean isConnected()
    {
        return m_connected;
    }

    public void disconnect()
    {
        if (m_connected) {
            Log.v(TAG, "Disconnecting client");
            m_connected = false;
            try {
                this.interrupt();
                pis.close();
                pos.close();
            } catch (IOException e) {
                Log.v(TAG, "Disconnecting failed:");
                e.printStackTrace();
            }
        }
    }
}
