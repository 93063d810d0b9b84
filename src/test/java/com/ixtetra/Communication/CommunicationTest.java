/*
 * Tests the stream wrappers of this package over in-memory pipes, a loopback TCP pair and a
 * pseudo-terminal pair made by the socat tool. Each test builds its own endpoints, sends bytes one
 * way, reads them on the other side and then closes, checking what close and end of stream do. The
 * serial test needs socat on the path and waits up to about two seconds for its links to appear.
 */
package com.ixtetra.Communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import jssc.SerialPort;

import org.junit.Test;

public class CommunicationTest {

	/** Counts its cleanups. */
	private static class CountingStream extends InputOutputStream {
		/**
		 * Incremented by the overriding cleanup() and read after close to check how many times
		 * cleanup ran.
		 */
		final AtomicInteger cleanups = new AtomicInteger();

		CountingStream(InputStream in) throws IOException {
			super(in, new ByteArrayOutputStream());
		}

		@Override
		protected void cleanup() {
			cleanups.incrementAndGet();
		}
	}

	@Test
	public void flushDropsOnlyWaitingInput() throws IOException {
		PipedOutputStream sender = new PipedOutputStream();
		InputOutputStream stream = new InputOutputStream(new PipedInputStream(sender), new ByteArrayOutputStream());

		// Nothing has arrived yet, so flush returns false; after three bytes are waiting it
		// returns true, and the byte written afterwards, 4, is the first one read, so flush
		// discarded only 1, 2 and 3.
		assertFalse(stream.flush());
		sender.write(new byte[] { 1, 2, 3 });
		assertTrue(stream.flush());
		sender.write(4);
		assertEquals(4, stream.read());
	}

	@Test
	public void closeRunsOnceAndIsClosedClosesOnAFailingProbe() throws IOException {
		PipedInputStream in = new PipedInputStream(new PipedOutputStream());
		CountingStream stream = new CountingStream(in);
		// The second close must not run cleanup again, so the count stays 1, and the piped input
		// is closed, so reading it throws.
		stream.close();
		stream.close();
		assertEquals(1, stream.cleanups.get());
		assertThrows(IOException.class, in::read);

		// available() throws here, so isClosed reports the stream as gone and runs cleanup once on
		// its own.
		CountingStream probed = new CountingStream(new InputStream() {
			@Override
			public int read() {
				return -1;
			}

			@Override
			public int available() throws IOException {
				throw new IOException("gone");
			}
		});
		assertTrue(probed.isClosed());
		assertEquals(1, probed.cleanups.get());
	}

	@Test
	public void socketPairTurnsEndOfStreamIntoAnException() throws IOException {
		// Port 0 lets the system choose a free port, and a backlog of 1 is enough for the single
		// client.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			InputOutputStreamSocket stream = new InputOutputStreamSocket(new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort()));
			Socket peer = server.accept();

			stream.write("<0601|00>");
			assertEquals('<', peer.getInputStream().read());
			peer.getOutputStream().write('>');
			assertEquals('>', stream.read());

			// Once the peer is closed, read reaches end of stream and throws instead of returning
			// -1.
			peer.close();
			assertThrows(InputOutputStreamSocketException.class, stream::read);
			stream.close();
			assertTrue(stream.getSocket().isClosed());
		}
	}

	@Test
	public void serialPortPairOverAPty() throws Exception {
		Path dir = Files.createTempDirectory("pty");
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir.resolve("a"), "pty,raw,echo=0,link=" + dir.resolve("b")).start();
		try {
			// Polls up to 100 times at 20 ms each until socat has created both links.
			for (int i = 0; i < 100 && !(Files.exists(dir.resolve("a")) && Files.exists(dir.resolve("b"))); i++)
				Thread.sleep(20);
			// a pty refuses setParams, so the ports are opened here and kept as they are
			SerialPort port_a = new SerialPort(dir.resolve("a").toString());
			SerialPort port_b = new SerialPort(dir.resolve("b").toString());
			port_a.openPort();
			port_b.openPort();
			// Clears both receive buffers so that only the test's own bytes are read.
			port_a.purgePort(SerialPort.PURGE_RXCLEAR);
			port_b.purgePort(SerialPort.PURGE_RXCLEAR);
			InputOutputStreamSerialPort a = new InputOutputStreamSerialPort(port_a);
			InputOutputStreamSerialPort b = new InputOutputStreamSerialPort(port_b);

			a.write("<06>");
			for (char c : "<06>".toCharArray())
				assertEquals(c, b.read());
			// 0xFF comes back as 255, not -1, so read returns bytes unsigned.
			a.write(new byte[] { (byte) 0xFF });
			assertEquals(0xFF, b.read());

			a.close();
			b.close();
			assertFalse(port_a.isOpened());
		} finally {
			socat.destroy();
		}
		// No device exists at this path, so the constructor that takes a port name fails with an
		// IOException.
		assertThrows(IOException.class, () -> new InputOutputStreamSerialPort(dir.resolve("none").toString()));
	}
}
