/*
 * Tests the core client classes without Android: ClientThread's authentication exchange and socket
 * handling, ClientLibrary's bridge between a connector stream and a server socket, and
 * PacketNotify's reading of notify commands. The connector is an InputOutputStream over pipes, so
 * a test can queue its answers ahead of time and read back what the client wrote. The server is a
 * loopback ServerSocket on a free port. Failures are checked through the exception types and
 * messages that the client keeps, not through exceptions thrown on the test thread.
 */
package com.ixtetra.ClientDeploymentCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixtetra.Communication.InputOutputStream;
import com.ixtetra.Communication.InputOutputStreamException;
import com.ixtetra.Communication.InputOutputStreamSocketException;
import com.ixtetra.Utils.FastPacketStreamScanner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class ClientDeploymentCoreTest {

	/**
	 * Compared byte for byte with what sendAuthenticationMessage writes to the connector.
	 */
	private static final String AUTHENTICATION_REQUEST = "<050100000000000000000000000000000000|39>";

	/** A connector whose answers the test writes into `answers`. */
	private static class Connector {
		/**
		 * answers feeds the client's input through a 4096-byte pipe buffer, so an answer fits
		 * there before anything reads it; written collects every byte the client sends.
		 */
		final PipedOutputStream answers = new PipedOutputStream();
		final ByteArrayOutputStream written = new ByteArrayOutputStream();
		final InputOutputStream stream;

		Connector() throws IOException {
			stream = new InputOutputStream(new PipedInputStream(answers, 4096), written);
		}

		/**
		 * Writes length ASCII '0' bytes as one answer; the tests depend only on the count.
		 */
		void answer(int length) throws IOException {
			byte[] answer = new byte[length];
			Arrays.fill(answer, (byte) '0');
			answers.write(answer);
		}
	}

	@Test
	public void authenticationNeedsA49ByteAnswer() throws Exception {
		Connector connector = new Connector();
		ClientThread client = new ClientThread(connector.stream);

		client.sendAuthenticationMessage();
		assertEquals(AUTHENTICATION_REQUEST, connector.written.toString("US-ASCII"));
		// With nothing answered yet, the response read fails rather than blocking.
		assertThrows(InputOutputStreamException.class, client::getAuthenticationResponse);

		connector.answer(10);
		// A 10-byte answer is too short and fails as well; only the 49-byte answer after the flush
		// is accepted, and all 49 bytes are returned.
		assertThrows(InputOutputStreamException.class, client::getAuthenticationResponse);
		connector.stream.flush();

		connector.answer(49);
		assertEquals(49, client.getAuthenticationResponse().length);
	}

	@Test
	public void clientThreadKeepsTheDroppedSocketsException() throws Exception {
		// Port 0 lets the system pick a free port; backlog 1 is enough for one client at a time.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			ClientThread client = new ClientThread(new Connector().stream);
			client.setDescription("7994");
			client.connect(InetAddress.getLoopbackAddress().getHostAddress(), server.getLocalPort());
			client.start();
			// Accepting and closing at once drops the link: the thread must finish, keep an
			// InputOutputStreamSocketException and start its error string with the description set
			// above.
			server.accept().close();
			client.join(5000);

			assertTrue(client.isFinished());
			assertTrue(client.getIOException() instanceof InputOutputStreamSocketException);
			assertTrue(client.getErrorString(), client.getErrorString().startsWith("7994: Transceiving failed unexpectably"));

			// an interrupt while the thread waits between its checks is a clean stop
			ClientThread stopped = new ClientThread(new Connector().stream);
			stopped.connect(InetAddress.getLoopbackAddress().getHostAddress(), server.getLocalPort());
			stopped.start();
			try (Socket link = server.accept()) {
				// The pause lets the thread reach its wait before the interrupt; the link stays
				// open, so the interrupt alone ends it, and the error string stays empty.
				Thread.sleep(200);
				stopped.interrupt();
				stopped.join(5000);
				assertTrue(stopped.isFinished());
				assertEquals("", stopped.getErrorString());
			}
		}
	}

	/**
	 * The timeout bounds the blocking pipe and socket reads in case a packet never arrives.
	 */
	@Test(timeout = 20000)
	public void clientLibraryBridgesConnectorAndServerBothWays() throws Exception {
		PipedOutputStream connector_sends = new PipedOutputStream();
		PipedInputStream connector_receives = new PipedInputStream(4096);
		// Two pipe pairs: connector_sends feeds what the library reads from the connector, and
		// connector_receives collects what it writes back.
		InputOutputStream connector = new InputOutputStream(new PipedInputStream(connector_sends, 4096), new PipedOutputStream(connector_receives));
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			ClientLibrary library = new ClientLibrary(connector);
			library.start_connection(InetAddress.getLoopbackAddress().getHostAddress(), server.getLocalPort());
			Socket link = server.accept();
			AtomicReference<Exception> ended = new AtomicReference<>();
			// start_genuine blocks while bridging, so it runs on its own thread, and any exception
			// that ends it is kept for the check below.
			Thread bridge = new Thread(() -> {
				try {
					library.start_genuine();
				} catch (Exception e) {
					ended.set(e);
				}
			});
			bridge.start();

			connector_sends.write("<0601|00>".getBytes(StandardCharsets.US_ASCII));
			// A packet from the connector reaches the socket unchanged, and one from the socket
			// reaches the connector the same way.
			assertEquals("<0601|00>", new FastPacketStreamScanner(link.getInputStream()).next());
			link.getOutputStream().write("<0702|01>".getBytes(StandardCharsets.US_ASCII));
			assertEquals("<0702|01>", new FastPacketStreamScanner(connector_receives).next());
			assertTrue(library.isRunning());

			// Closing the server side ends the bridge: the library stops running, and
			// start_genuine throws with a message about the closed link.
			link.close();
			bridge.join(5000);
			assertFalse(library.isRunning());
			assertTrue(ended.get().getMessage(), ended.get().getMessage().contains("closed unexpectably"));
		}
	}

	@Test
	public void packetNotifyReadsTheCommand() throws IOException {
		// Whether built from a text packet or from raw bytes, a known command prints as its
		// constant's name, and an unknown one prints a message with its number.
		PacketNotify bootloader = new PacketNotify("<0701|00>");
		assertEquals(DeploymentDefines.NOTIFY_BOOTLOADER_FIRMWARE_COMPLETE, bootloader.getNotifyCommand());
		assertEquals("NOTIFY_BOOTLOADER_FIRMWARE_COMPLETE", bootloader.toString());

		PacketNotify application = new PacketNotify(new byte[] { 0x02 });
		assertEquals("NOTIFY_APPLICATION_FIRMWARE_COMPLETE", application.toString());

		assertEquals("Unknown notify commmand: 9", new PacketNotify("<0709aa|00>").toString());
	}
}
