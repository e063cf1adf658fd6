/*
 * Checks that Config.decodeGooglePolyline yields latitude and longitude values, each followed by a
 * comma, and an empty string for a truncated input.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
	@Test
	public void decodesPolylineToPairs() {
		// the documented example polyline: (38.5,-120.2), (40.7,-120.95), (43.252,-126.453)
		String decoded = Config.decodeGooglePolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
		assertTrue(decoded.endsWith(","));
		// split drops the trailing empty string after the final comma, so six values give six
		// parts.
		String[] parts = decoded.split(",");
		double[] expected = {38.5, -120.2, 40.7, -120.95, 43.252, -126.453};
		assertEquals(expected.length, parts.length);
		for (int i = 0; i < expected.length; i++) assertEquals(expected[i], Double.parseDouble(parts[i]), 1e-9);
		// A cut-short input gives no partial values.
		assertEquals("", Config.decodeGooglePolyline("_p~"));
	}
}
