/*
 * Tests the utilities: the packet scanner and the packet-forwarding thread, both fed with
 * in-memory ASCII bytes, the map that throws on absent keys, and the level filter of the console
 * log. The log test swaps System.out and the static output level, and restores both in finally
 * because every test in the JVM shares them.
 */
package com.ixtetra.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class UtilsTest {

	private static ByteArrayInputStream bytes(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII));
	}

	@Test
	public void scannerSkipsBytesBeforeStartAndEndsWithTheStream() throws IOException {
		// The leading "noise" and the stray ">x" between packets are skipped; once the bytes run
		// out, next throws rather than returning a partial packet.
		FastPacketStreamScanner scanner = new FastPacketStreamScanner(bytes("noise<0601|00>>x<0701|01>"));

		assertEquals("<0601|00>", scanner.next());
		assertEquals("<0701|01>", scanner.next());
		assertThrows(IOException.class, scanner::next);

		// an interrupted scan gives no packet, not an empty one
		FastPacketStreamScanner interrupted = new FastPacketStreamScanner(bytes("<0601|00>"));
		// The interrupt flag is set before hasNext, and Thread.interrupted in finally clears it
		// again so later tests on this thread are not affected.
		Thread.currentThread().interrupt();
		try {
			assertFalse(interrupted.hasNext());
		} finally {
			Thread.interrupted();
		}
	}

	@Test
	public void transceiveThreadForwardsPacketsUntilTheStreamEnds() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The thread should copy only the two packets and drop "junk"; join is bounded at 5 s so a
		// hung thread cannot stall the test.
		TransceiveThread thread = new TransceiveThread(bytes("junk<0601|00><0602|01>"), out);

		thread.start();
		thread.join(5000);

		assertEquals("<0601|00><0602|01>", out.toString("US-ASCII"));
		assertEquals(2, thread.getPacketCount());
		assertEquals("<0602|01>", thread.getPacketString());
		// End of input stops the thread and is kept as its IOException.
		assertNotNull(thread.getIOException());
	}

	@Test
	public void threadSafeMapRefusesMissingKeys() throws ThreadSafeMapException {
		ThreadSafeMap<String, Integer> map = new ThreadSafeMap<>();
		map.put("port", 46329);

		assertEquals(Integer.valueOf(46329), map.getValue("port"));
		// A missing key throws instead of returning null, so removing the same key a second time
		// also throws.
		assertThrows(ThreadSafeMapException.class, () -> map.getValue("gui"));
		assertEquals(Integer.valueOf(46329), map.removeEntry("port"));
		assertThrows(ThreadSafeMapException.class, () -> map.removeEntry("port"));
	}

	@Test
	public void logOutputPrintsOnlyUpToItsLevel() {
		PrintStream console = System.out;
		int level = LogOutput.output_level;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// At the warning level, errors and warnings print while print and debug lines do not;
			// at the none level even fatal output is hidden.
			LogOutput.output_level = LogOutput.LOG_OUTPUT_LEVEL_WARNING;
			LogOutput.errorln("shown error");
			LogOutput.warningln("shown warning", null);
			LogOutput.println(LogOutput.LOG_OUTPUT_LEVEL_PRINT, "hidden print");
			LogOutput.debugln("hidden debug");
			LogOutput.output_level = LogOutput.LOG_OUTPUT_LEVEL_NONE;
			LogOutput.fatalln("hidden fatal");
		} finally {
			System.setOut(console);
			LogOutput.output_level = level;
		}
		String text = printed.toString();
		assertTrue(text, text.contains("shown error") && text.contains("shown warning"));
		assertTrue(text, !text.contains("hidden"));
	}
}
