/*
 * Checks MessageUtils lookups: the language held for the calling thread, empty text for a missing
 * bundle or key, argument formatting that gives up on a malformed pattern, and reason text read
 * from a second key.
 */
package com.callavel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

/**
 * The bundle of this class, MessageUtilsTest.properties, holds the texts of these tests.
 */
public class MessageUtilsTest {

	@Test
	public void languageIsHeldPerThreadAndPicksTheUnknownText() throws Exception {
		// The finally block removes the language again, so the English setting cannot leak into
		// later tests run on this thread.
		MessageUtils.setLanguage("en");
		try {
			assertEquals("en", MessageUtils.getLanguage());
			assertEquals("Unknown", MessageUtils.getUnknow());
			final String[] other = new String[1];
			// A new thread has no language set, so it gets the default text even while this thread
			// is set to English.
			Thread thread = new Thread(() -> other[0] = MessageUtils.getUnknow());
			thread.start();
			thread.join();
			assertEquals("未知", other[0]);
		} finally {
			MessageUtils.removeLanguage();
		}
		assertNull(MessageUtils.getLanguage());
		assertEquals("未知", MessageUtils.getUnknow());
	}

	@Test
	public void missingBundleKeyOrNullKeyGiveEmptyText() {
		assertEquals("", MessageUtils.getMessage(MessageUtilsTest.class, "absent"));
		// String has no bundle here, so even a key that exists in this test's bundle yields empty
		// text.
		assertEquals("", MessageUtils.getMessage(String.class, "greeting"));
		assertEquals("", MessageUtils.getMessage(MessageUtilsTest.class, null));
	}

	@Test
	public void argumentsAreFilledAndMalformedPatternsStayUnformatted() {
		assertEquals("Hello Ann, you have 3 items", MessageUtils.getMessage(MessageUtilsTest.class, "greeting", "Ann", 3));
		assertEquals("Hello Ann, you have 3 items", MessageUtils.getMessage2(MessageUtilsTest.class, "greeting", Arrays.<Object>asList("Ann", 3)));
		// The pattern is unclosed, so the raw text comes back instead of an exception; with
		// getMessage2 the same holds for a null parameter list.
		assertEquals("Hello {0", MessageUtils.getMessage(MessageUtilsTest.class, "broken", "Ann"));
		assertEquals("Hello {0", MessageUtils.getMessage2(MessageUtilsTest.class, "broken", null));
	}

	@Test
	public void reasonIsReadFromTheKeyWithSuffixR() {
		assertEquals("The disk is full", MessageUtils.getReason(MessageUtilsTest.class, "failed"));
		// Only failed has a reason entry; greeting has none, and a null key also gives empty text.
		assertEquals("", MessageUtils.getReason(MessageUtilsTest.class, "greeting"));
		assertEquals("", MessageUtils.getReason(MessageUtilsTest.class, null));
	}
}
