package com.zenletia.jpeerx;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class PipedDataTargetTest {
	@Test
	public void linesWrittenToThePipeAreReadBackFromItsSource() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			PipedDataTarget.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("Karel\nDvorak\nSaarland\n", printed.toString().replace("\r", ""));
	}
}
