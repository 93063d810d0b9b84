/*
 * Stand-in for the pt server, which can't be had here. It listens on the loopback address on the
 * ports that PortScanner probes. On the pt server ports (46329, 80) it takes the app's link,
 * records each <...> packet that arrives, sends packets down the link and can drop it; on the GUI
 * side's ports (443, 10001) it only accepts.
 */
package com.ixtetra.stubs;

import com.ixtetra.Utils.FastPacketStreamScanner;

import java.io.Closeable;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PtServer implements Closeable {

	public static final int PT_PORT = 46329;
	public static final int PT_PORT_80 = 80;
	public static final int GUI_PORT = 443;
	public static final int GUI_PORT_10001 = 10001;
	private static final int PROBE_MILLIS = 200;

	private final List<ServerSocket> m_listeners = new ArrayList<>();
	private final List<Thread> m_acceptors = new ArrayList<>();
	/** the app's open links on the pt ports; the port scan's probes never join them */
	private final List<Socket> m_links = new CopyOnWriteArrayList<>();
	private final List<String> m_packets = new CopyOnWriteArrayList<>();

	/** Listens on all four ports. */
	public PtServer() throws IOException {
		this(PT_PORT, PT_PORT_80, GUI_PORT, GUI_PORT_10001);
	}

	/** Listens on the given ports only; the others refuse connections. */
	public PtServer(int... ports) throws IOException {
		for (int port : ports) {
			ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
			m_listeners.add(listener);
			boolean pt = port == PT_PORT || port == PT_PORT_80;
			Thread acceptor = new Thread(() -> accept(listener, pt), "PtServer:" + port);
			acceptor.setDaemon(true);
			acceptor.start();
			m_acceptors.add(acceptor);
		}
	}

	private void accept(ServerSocket listener, boolean pt) {
		try {
			while (true) {
				Socket socket = listener.accept();
				if (pt) {
					Thread receiver = new Thread(() -> receive(socket), "PtServer link");
					receiver.setDaemon(true);
					receiver.start();
				} else {
					socket.close();
				}
			}
		} catch (IOException e) {
			// the listener was closed
		}
	}

	private void receive(Socket socket) {
		try {
			// The port scan's probes close at once; a link still open after PROBE_MILLIS is the app's.
			PushbackInputStream in = new PushbackInputStream(socket.getInputStream());
			socket.setSoTimeout(PROBE_MILLIS);
			try {
				int first = in.read();
				if (first == -1) {
					throw new IOException("a probe");
				}
				in.unread(first);
			} catch (SocketTimeoutException e) {
				// open and quiet: the app's link
			}
			socket.setSoTimeout(0);
			synchronized (m_links) {
				m_links.add(socket);
				m_links.notifyAll();
			}
			FastPacketStreamScanner scanner = new FastPacketStreamScanner(in);
			while (true) {
				m_packets.add(scanner.next());
			}
		} catch (IOException e) {
			// the link ended
		}
		m_links.remove(socket);
		closeQuietly(socket);
	}

	/** The packets received so far, oldest first. */
	public List<String> getPackets() {
		return new ArrayList<>(m_packets);
	}

	/** Sends a packet down every open link, waiting up to 10 s for the app's link. */
	public void send(String packet) throws IOException {
		long end = System.currentTimeMillis() + 10000;
		synchronized (m_links) {
			while (m_links.isEmpty() && System.currentTimeMillis() < end) {
				try {
					m_links.wait(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		if (m_links.isEmpty()) {
			throw new IOException("No link from the app");
		}
		for (Socket socket : m_links) {
			socket.getOutputStream().write(packet.getBytes(StandardCharsets.US_ASCII));
		}
	}

	/** Drops every open link; the listeners stay. */
	public void dropLink() {
		for (Socket socket : m_links) {
			closeQuietly(socket);
		}
	}

	/** Returns once the ports are free again. */
	@Override
	public void close() {
		for (ServerSocket listener : m_listeners) {
			closeQuietly(listener);
		}
		dropLink();
		try {
			// a listener blocked in accept() is only released when its thread leaves it
			for (Thread acceptor : m_acceptors) {
				acceptor.join();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void closeQuietly(Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
