package com.galnevel.PathAwayPro;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine (libPathAwayLib.so), which is not part of this source: a
 * Robolectric shadow of NativeLib, registered in robolectric.properties. Robolectric already makes
 * every native method return 0, false or null; this shadow only gives the plain value ("", an
 * empty object) where a null would stop the program's own code. It holds no data and answers no
 * licence, registration or expiry question other than the default.
 */
@Implements(value = NativeLib.class, isInAndroidSdk = false)
public class ShadowNativeLib {

	@Implementation
	protected String getRegistrationType() {
		return "";
	}

	@Implementation
	protected String getWebMapsDefaultFolder() {
		return "";
	}

	@Implementation
	protected String getWebMapsFolder(int mapSource) {
		return "";
	}

	@Implementation
	protected PointInfoType getPointInfoFromFormattedCoords(int coordFormatNumber, String easting, String northing, String grid) {
		return new PointInfoType();
	}
}
