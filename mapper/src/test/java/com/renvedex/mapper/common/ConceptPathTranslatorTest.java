/*
 * Checks ConceptPathTranslator.translatePath: each backslash-separated segment becomes four
 * characters from letters, digits and ~@^#, and an empty path stays empty.
 */
package com.renvedex.mapper.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConceptPathTranslatorTest {

	@Test
	public void translatesEachSegmentIntoFourCharacters() throws Exception {
		String translated = new ConceptPathTranslator().translatePath("\\Diagnoses\\Diabetes\\Diagnoses\\");

		assertTrue(translated, translated.matches("(\\\\[A-Za-z0-9~@^#]{4}){3}\\\\"));
		// The same segment text at levels one and three translates to the same four characters
		// here.
		assertEquals("\\W2Im\\XktO\\W2Im\\", translated);
	}

	@Test
	public void emptyPathStaysEmpty() throws Exception {
		assertEquals("", new ConceptPathTranslator().translatePath(""));
	}
}
