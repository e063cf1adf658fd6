package com.galnevel.PathAwayPro;

import android.location.Location;

/**
 * Location helpers for the log.
 */
public class LocationUtils {
	/** "latitude, longitude" of a location, or "Unknown location" for none. */
	public static String getLocationText(Location location) {
		if (location == null)
			return "Unknown location";
		return location.getLatitude() + ", " + location.getLongitude();
	}
}
