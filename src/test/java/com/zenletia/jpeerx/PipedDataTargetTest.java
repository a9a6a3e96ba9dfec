/*
 * Tests the pipe in which a PipedDataTarget writes into a PipedDataSource, each wrapped in a
 * buffered class for line-wise writing and reading. It runs PipedDataTarget.main, a producer and
 * consumer on two threads, and the line-ending rules.
 */
package com.zenletia.jpeerx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PipedDataTargetTest {
	@Test
	public void linesWrittenToThePipeAreReadBackFromItsSource() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures what main prints by swapping System.out; the finally block restores it even if
		// main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			PipedDataTarget.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Removing "\r" keeps the comparison independent of the platform line separator.
		assertEquals("Karel\nDvorak\nSaarland\n", printed.toString().replace("\r", ""));
	}

	@Test
	public void aConsumerThreadReadsWhatTheProducerWritesUntilTheClose() throws Exception {
		PipedDataSource pipe = new PipedDataSource();
		final BufferedDataSource source = new BufferedDataSource(pipe);
		final List lines = new ArrayList();
		Thread consumer = new Thread(new Runnable() {
			public void run() {
				// getLine returns null only once the pipe is closed and drained, which is what
				// ends this loop.
				for (String line; (line = source.getLine()) != null;) lines.add(line);
			}
		});
		// As a daemon, a consumer left blocked on the pipe cannot keep the JVM running if the test
		// fails.
		consumer.setDaemon(true);
		consumer.start();
		// The pause lets the consumer block on the empty pipe before anything is written.
		Thread.sleep(200);
		BufferedDataTarget target = new BufferedDataTarget(new PipedDataTarget(pipe));
		for (int i = 0; i < 1000; i++) target.write("line " + i + "\n");
		// the consumer waits on the empty pipe when it is closed
		Thread.sleep(200);
		target.close();
		// The timed join turns a consumer that never sees the close into a failed assertion
		// instead of a hang.
		consumer.join(10000);
		assertFalse(consumer.isAlive());
		assertEquals(1000, lines.size());
		assertEquals("line 999", lines.get(999));
	}

	@Test
	public void crLfEndsOneLine() {
		PipedDataSource pipe = new PipedDataSource();
		BufferedDataTarget target = new BufferedDataTarget(new PipedDataTarget(pipe));
		// CR LF and a lone CR each end one line, so this gives three lines and then null.
		target.write("Karel\r\nDvorak\rSaarland\r\n");
		target.close();
		BufferedDataSource source = new BufferedDataSource(pipe);
		assertEquals("Karel", source.getLine());
		assertEquals("Dvorak", source.getLine());
		assertEquals("Saarland", source.getLine());
		assertNull(source.getLine());
	}
}
