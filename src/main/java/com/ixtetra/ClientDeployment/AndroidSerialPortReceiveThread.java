/*
 * Moves bytes from a USB serial port into an in-memory pipe on its own thread: run polls the port
 * and writes whatever arrives into the piped output, and a consumer reads the same bytes through
 * getInputStream. The pipe is connected in the constructor, so the stream can be handed out before
 * start. A failed read or a null dereference ends the loop through disconnect, which clears the
 * connected flag, interrupts the thread and closes both pipe ends.
 */
package com.ixtetra.ClientDeployment;

import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

class AndroidSerialPortReceiveThread extends Thread
{
    private final static String TAG = "AspReceiveThread";

    final UsbSerialPort m_usp;

    /**
     * pis goes to the consumer through getInputStream, and pos is written only by run.
     */
    final PipedInputStream pis;
    final PipedOutputStream pos;

    private boolean m_connected;

    AndroidSerialPortReceiveThread( UsbSerialPort usp ) throws IOException
    {
        m_usp = usp;

        this.pis = new PipedInputStream();
        this.pos = new PipedOutputStream();
        this.pos.connect(pis);

        m_connected = true;
    }

    public void run()
    {
        try {
            int rx_length;

            final int MY_BUFFER_SIZE = 8192;
            byte[] rx_dataBuffer = new byte[MY_BUFFER_SIZE];

            while (!Thread.currentThread().isInterrupted()) {

                if (m_usp != null) {
                    // The 10 ms timeout keeps each poll short, so the interrupt check in the loop
                    // condition is reached again after an empty read.
                    rx_length = m_usp.read(rx_dataBuffer, 10);

                    // Write to Piped Output
                    if (rx_length > 0) {
                        // Only the bytes actually read are passed on, and a zero or negative count
                        // is dropped. The write blocks while the pipe's buffer is full, until the
                        // reader consumes data.
                        this.pos.write(rx_dataBuffer, 0, rx_length);
                    }
                }
            }

        } catch (IOException | NullPointerException e) {
            // NullPointerException is fired on disconnect; a failed port read disconnects too, so
            // isConnected turns false and the pipe's other side sees it closed
            disconnect();
       }
    }

    public InputStream getInputStream()
    {
        return pis;
    }

    public boolean isConnected()
    {
        return m_connected;
    }

    public void disconnect()
    {
        // The flag makes repeated calls, from run's catch or from outside, log and close only
        // once.
        if (m_connected) {
            Log.v(TAG, "Disconnecting client");
            m_connected = false;
            try {
                this.interrupt();
                pis.close();
                pos.close();
            } catch (IOException e) {
                Log.v(TAG, "Disconnecting failed: ");
                e.printStackTrace();
            }
        }
    }
}
