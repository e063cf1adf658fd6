/*
 * Checks that AeSimpleSHA1.hash returns a string's SHA-1 digest as forty lower-case hex digits.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;

import org.junit.Test;

public class AeSimpleSHA1Test {
	@Test
	public void hashesToLowerCaseHexSha1() throws Exception {
		// FIPS 180 test vector
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", AeSimpleSHA1.hash("abc"));
	}
}
