/*
 * A bound service. The activity binds, reaches the service through LocalBinder, and calls
 * requestLocationUpdates to start GPS fixes and removeLocationUpdates to stop them. Each fix is
 * put in an Intent under EXTRA_LOCATION with action ACTION_BROADCAST and sent through
 * LocalBroadcastManager, so it stays inside this app. onDestroy removes the listener, so no fixes
 * are delivered after the service is gone. mLocationManager is set in onCreate, which runs before
 * any binding.
 */
package com.galnevel.PathAwayPro;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Receives GPS locations from the LocationManager while the activity is bound to it and
 * broadcasts each one (locally) to the activity's LocationUpdatesReceiver.
 */
public class LocationUpdatesService extends Service {
	private static final String PACKAGE_NAME = "com.galnevel.PathAwayPro.locationupdatesforegroundservice";
	/**
	 * Receivers must register for this action and read the Location from EXTRA_LOCATION.
	 */
	static final String ACTION_BROADCAST = PACKAGE_NAME + ".broadcast";
	static final String EXTRA_LOCATION = PACKAGE_NAME + ".location";

	private final IBinder mBinder = new LocalBinder();
	private LocationManager mLocationManager;

	/**
	 * The same listener instance is both registered and removed, so removeUpdates matches the
	 * registration.
	 */
	private final LocationListener mLocationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			Intent intent = new Intent(ACTION_BROADCAST);
			intent.putExtra(EXTRA_LOCATION, location);
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
		}
		// needed by the LocationListener of Android 10 and earlier
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		public void onProviderEnabled(String provider) {}
		public void onProviderDisabled(String provider) {}
	};

	/** What the bound activity holds: the service itself. */
	public class LocalBinder extends Binder {
		LocationUpdatesService getService() {
			return LocationUpdatesService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		removeLocationUpdates();
		super.onDestroy();
	}

	/** Starts broadcasting every GPS fix. */
	public void requestLocationUpdates() {
		try {
			// A zero minimum time and distance ask for every fix the GPS provider produces.
			// Callbacks run on the main looper, so the broadcasts are sent from the main thread.
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, mLocationListener, Looper.getMainLooper());
		} catch (SecurityException e) {
			// Without location permission the call throws; the exception is logged and no updates
			// follow.
			Globals.LogException("PathAway", "LocationUpdatesService: no location permission ", e);
		}
	}

	public void removeLocationUpdates() {
		// onDestroy also calls this, so it runs even when updates were never requested.
		mLocationManager.removeUpdates(mLocationListener);
	}
}
