/*
 * Holds constants and mutable static fields that other code reads and writes, plus a helper that
 * turns an encoded Google polyline into a flat coordinate string.
 */
package com.galnevel.PathAwayPro;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.List;

/*
 * Config.java contains main constants
 */
public class Config {
	public final static boolean CompressedTrackDatabase = false;


	public final static String TAG = "PathAway";


	public final static double encryptVal = 3.141592502593994;
	public static double encryptVal10 = 3.141592502593994;
	public static int iEncryptVal = 31415926;
	public static int gLicenseCount=0, gUsbLicenseGranted=0;
	public static int gRandKey = 0;
	public static int gOperatorMode = -1;
	public static String gUSBSerialNumber = "";
	public static String gUSBDeviceName = "";
	public static String gUSBVolumeName = "";
	public static long gFlashDriveMergeDateStamp = 0;
	public static String gUSBCFVolumeName = "";


	public final static boolean gAppLicenseRequired = true;
	public static boolean gAppHasAds = false;
	/**
	 * Copied from the generated build constants so that callers can read it through this class.
	 */
	public final static String gBuildDimension = BuildConfig.gBuildDimension;

	public static String gCompanyName = "";
	public static String gCompanyID = "";
	public static String gUserRole = "";


	public static String gLicenseExpiryDate = "";

	public static int gUSBLicenseDeviceIndex = -1;
	public static boolean gUSBLicenseIsMaster=false;


	/**
	 * Decodes with PolyUtil and appends each point as latitude then longitude, each followed by a
	 * comma, so two points give "lat1,lon1,lat2,lon2," with a trailing comma. On an exception the
	 * error is logged and the string built so far is returned, which is empty if decoding itself
	 * fails.
	 */
	public static String decodeGooglePolyline(String polyline) {
		String rtn = "";
		try {
			List<LatLng> polylineDecoded = PolyUtil.decode(polyline);
			for (int i=0;i<polylineDecoded.size();i++) {
				LatLng latLng = polylineDecoded.get(i);
				rtn = rtn + latLng.latitude + "," + latLng.longitude + ",";
			}
		} catch (Exception e) {
			Globals.LogException(TAG, "Failed decodeGooglePolyline::", e);
		}
		return rtn;
	}


	public static byte[] encodeLMN(ArrayList<String> encodeTracksGPX){
		return null;
	}

}
