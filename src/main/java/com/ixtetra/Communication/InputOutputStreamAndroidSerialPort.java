/*
 * Adapts a USB serial port to the stream pair of InputOutputStream. A background reader thread
 * starts when the input stream is built. It blocks on the port, copies each chunk it gets into a
 * thread-safe queue and adds the chunk length to a shared counter. read() takes chunks from that
 * queue one at a time and hands out their bytes, while writes go straight to the port. When the
 * reader stops it queues an empty chunk as an end marker, and close() through cleanup() interrupts
 * the reader and closes the port.
 */
package com.ixtetra.Communication;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.ixtetra.Utils.LogOutput;
import com.ixtetra.Utils.ThreadSafeQueue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class InputOutputStreamAndroidSerialPort extends InputOutputStream {

    private UsbSerialPort m_serial_port;
    private InputStreamAndroidSerialPort m_android_serial_input_stream;
    /**
     * The current chunk taken from the queue, with the next index to return and its length; only
     * the inner input stream uses these.
     */
    private byte m_buffer[];
    private int m_buffer_pos = 0;
    private int m_buffer_len = 0;

    public InputOutputStreamAndroidSerialPort(UsbSerialPort serial_port) throws IOException {

        m_serial_port = serial_port;
        // An empty serial string is treated as a port that has not been opened yet.
        if (m_serial_port.getSerial().isEmpty())
            throw new InputOutputStreamAndroidSerialPortException("Serial port must be opened first [" + m_serial_port.getSerial() + "]");

        m_android_serial_input_stream = new InputStreamAndroidSerialPort();
        // Building the input stream has already started the reader thread; super bypasses the
        // overridden setInputStream, which always throws.
        super.setInputStream(m_android_serial_input_stream);
        super.setOutputStream(new OutputStreamAndroidSerialPort());
        super.setDescription(m_serial_port.getSerial());
    }

    @Override
    protected void cleanup() throws IOException {

        // Runs after the base close() has closed both streams: the reader is interrupted first,
        // then the port is closed and the field cleared.
        m_android_serial_input_stream.cleanup();

        if (m_serial_port != null) {
            m_serial_port.close();
            m_serial_port = null;
        }
    }

    public UsbSerialPort getSerialPort() {

        return m_serial_port;
    }

    public void setInputStream(InputStream input_stream) throws IOException {

        throw new InputOutputStreamAndroidSerialPortException("Can not set the input stream of an InputOutputStreamSerialPort object");
    }

    public void setOutputStream(InputStream output_stream) throws IOException {

        throw new InputOutputStreamAndroidSerialPortException("Can not set the output stream of an InputOutputStreamSerialPort object");
    }

    private class OutputStreamAndroidSerialPort extends OutputStream {

        public void close() throws IOException {

            LogOutput.debugln("closing AndroidSerialPortOutputStream");
            // Closing either stream closes the whole object, and with it the port.
            InputOutputStreamAndroidSerialPort.this.close();
        }

        public void write(int b) throws IOException {

            // A write that sends fewer bytes than given counts as a failure; every exception, that
            // one included, is rewrapped with the original as its cause.
            try {
                byte bytes[] = new byte[1];
                bytes[0] = (byte) b;
                if (m_serial_port.write(bytes, 1000) != bytes.length)
                    throw new InputOutputStreamAndroidSerialPortException("sending to serial port failed");
            } catch (Exception e) {
                throw new InputOutputStreamAndroidSerialPortException(e);
            }

        }

        public void write(byte[] b) throws IOException {

            try {
                if (m_serial_port.write(b, 1000) != b.length)
                    throw new InputOutputStreamAndroidSerialPortException("sending to serial port failed");
            } catch (Exception e) {
                throw new InputOutputStreamAndroidSerialPortException(e);
            }
        }

        public void write(byte[] b, int off, int len) throws IOException {

            // Always throws, so callers must write whole arrays or single bytes.
            throw new InputOutputStreamAndroidSerialPortException("write function not supported");
        }

        public String toHexString(byte b[]) {

            // Two uppercase hex digits per byte, high nibble first: the bytes 0x0A and 0xFF give
            // "0AFF".
            final char[] hexArray = "0123456789ABCDEF".toCharArray();
            char[] hexChars = new char[b.length * 2];
            int v;
            for (int j = 0; j < b.length; j++) {
                v = b[j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            return new String(hexChars);
        }
    }

    private class InputStreamAndroidSerialPort extends InputStream {

        private ThreadSafeQueue<byte[]> m_read_queue;
        private AndroidSerialPortReader m_android_serial_port_reader;
        /**
         * Bytes queued by the reader and not yet returned by read(); this is what available()
         * reports.
         */
        private AtomicInteger m_bytes_available = new AtomicInteger();

        public InputStreamAndroidSerialPort() {

            m_buffer_len = 0;
            m_buffer_pos = 0;
            m_read_queue = new ThreadSafeQueue<byte[]>();
            m_android_serial_port_reader = new AndroidSerialPortReader();
            m_android_serial_port_reader.start();
        }

        public void close() throws IOException {

            LogOutput.debugln("closing AndroidSerialPortInputStream ");
            InputOutputStreamAndroidSerialPort.this.close();
        }

        public void cleanup() {
            m_android_serial_port_reader.interrupt();
        }

        public void validateReaderThread() throws IOException {

            // Only a reader that ended with an exception is reported here; one that ended through
            // an interrupt leaves read() to reach the empty end chunk instead.
            if (m_android_serial_port_reader.isFinished())
                if (m_android_serial_port_reader.getException() != null)
                    throw new InputOutputStreamAndroidSerialPortException(m_android_serial_port_reader.getException());
        }

        @Override
        public synchronized int read() throws IOException {

            validateReaderThread();
            try {
                // With a 3-byte chunk, calls return indexes 0, 1 and 2; the fourth call blocks in
                // take() until the reader queues the next chunk.
                if (m_buffer_pos >= m_buffer_len) {
                    m_buffer = m_read_queue.take();
                    m_buffer_len = m_buffer.length;
                    // An empty chunk is the reader's end marker.
                    if (m_buffer_len == 0) {
                        throw new InputOutputStreamAndroidSerialPortException("AndroidSerialPort closed");
                    } else {
                        m_buffer_pos = 0;
                    }
                }
                m_bytes_available.decrementAndGet();
                // The byte is returned unsigned, 0 to 255, so 0xFF is never taken for -1 end of stream.
                return m_buffer[m_buffer_pos++] & 0xFF;
            } catch (Exception e) {
                // Also catches InterruptedException from take() and this method's own exceptions,
                // wrapping each once more.
                throw new InputOutputStreamAndroidSerialPortException(e);
            }
        }

        @Override
        public int available() throws IOException {

            // Does not block: it checks that the reader has not failed, then reads the counter.
            validateReaderThread();

            return m_bytes_available.get();
        }

        public String toHexString(byte b[]) {

            final char[] hexArray = "0123456789ABCDEF".toCharArray();
            char[] hexChars = new char[b.length * 2];
            int v;
            for (int j = 0; j < b.length; j++) {
                v = b[j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            return new String(hexChars);
        }

        private class AndroidSerialPortReader extends Thread {

            private byte[] m_read_buffer = new byte[8192];
            /**
             * Volatile so that read() and available() on other threads see the values the reader
             * writes.
             */
            private volatile Exception m_exception = null;
            private volatile boolean m_finished = false;

            public AndroidSerialPortReader() {
            }

            public void run() {

                try {
                    // The interrupt from cleanup() is checked here between reads; a read returning
                    // fewer than one byte, or throwing, also ends the loop.
                    while (!Thread.interrupted()) {

                        int bytes_to_read = m_serial_port.read(m_read_buffer,0);

                        if (bytes_to_read < 1) {
                            throw new IOException("AndroidSerialPort is closed");
                        }
                        // m_read_buffer is reused on every pass, so each chunk is copied out at
                        // its exact length before queueing; 12 bytes read give a 12-byte array.
                        m_read_queue.put(Arrays.copyOf(m_read_buffer, bytes_to_read));
                        m_bytes_available.addAndGet(bytes_to_read);
                    }
                } catch (Exception e) {

                    // The exception is stored before m_finished is set, so a caller that sees the
                    // reader finished also sees its exception.
                    m_exception = e;
                }
                m_finished = true;
                // the empty chunk wakes a read() waiting for the next one, which reports the port closed
                m_read_queue.offer(new byte[0]);
            }

            public Exception getException() {
                return m_exception;
            }

            public boolean isFinished() {
                return m_finished;
            }
        }
    }
}
