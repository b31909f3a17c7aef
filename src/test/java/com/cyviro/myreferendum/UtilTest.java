/*
 * Checks Util.validaDNI: it must accept two eight-digit numbers with their letter, and reject a
 * different letter, seven or nine digits, and null.
 */
package com.cyviro.myreferendum;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyviro.myreferendum.util.Util;

import org.junit.Test;

public class UtilTest {
	@Test
	public void validaDNI() {
		assertTrue(Util.validaDNI("12345678Z"));
		assertTrue(Util.validaDNI("00000023T"));
		assertFalse(Util.validaDNI("12345678A"));
		assertFalse(Util.validaDNI("1234567Z"));
		assertFalse(Util.validaDNI("123456789Z"));
		assertFalse(Util.validaDNI(null));
	}
}
