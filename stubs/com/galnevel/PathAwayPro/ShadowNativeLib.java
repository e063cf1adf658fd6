package com.galnevel.PathAwayPro;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine (the library NativeLib loads), which is not part of this source: a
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

	@Implementation
	protected PWSLInfo getToolBarSLInfo(int commandID) {
		return new PWSLInfo();
	}

	@Implementation
	protected PWSLInfo getToolBarSLInfoFromIndex(int index) {
		return new PWSLInfo();
	}

	@Implementation
	protected PWSLInfo getRightToolBarSLInfoFromIndex(int index) {
		return new PWSLInfo();
	}

	@Implementation
	protected PWSLInfo[] getSLInfo(int listType) {
		return new PWSLInfo[0];
	}

	@Implementation
	protected PWSLInfo[] getToolBarSLInfoList(int listType) {
		return new PWSLInfo[0];
	}

	@Implementation
	protected android.graphics.Bitmap getBitmapSection(int imageID, int bitmapSet, int flags) {
		return android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888);
	}

	// the forecast step in hours; the weather slider divides by it
	@Implementation
	protected int getWeatherForecastIncrement() {
		return 1;
	}
}
