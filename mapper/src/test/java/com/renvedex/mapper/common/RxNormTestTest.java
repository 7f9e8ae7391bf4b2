/*
 * Captures System.out while RxNormTest.main runs, restoring it in finally even if main throws, and
 * expects the only output to be the RXCUI line for its sample NDC.
 */
package com.renvedex.mapper.common;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class RxNormTestTest {

	@Test
	public void printsTheRxcuiOfTheSampleNdc() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			RxNormTest.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("RXCUI = 860092", printed.toString().trim());
	}
}
