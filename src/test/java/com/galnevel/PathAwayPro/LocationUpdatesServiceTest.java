/*
 * Binds LocationUpdatesService by calling onBind and taking the service from its LocalBinder, and
 * listens through LocalBroadcastManager on the action and extra the main activity uses. One
 * simulated GPS fix after requestLocationUpdates must arrive once with its latitude; a second fix
 * after removeLocationUpdates must not arrive.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationUpdatesServiceTest {

	@Test
	public void broadcastsEachGpsFixUntilUpdatesAreRemoved() {
		Application app = RuntimeEnvironment.getApplication();
		// Fine location is granted before updates are requested, so the request goes to the
		// location manager.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		final List<Location> received = new ArrayList<Location>();
		// the action and extra the main activity's LocationUpdatesReceiver is registered for
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				received.add((Location) intent.getParcelableExtra("com.galnevel.PathAwayPro.locationupdatesforegroundservice.location"));
			}
		}, new IntentFilter("com.galnevel.PathAwayPro.locationupdatesforegroundservice.broadcast"));

		LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder)
				Robolectric.buildService(LocationUpdatesService.class).create().get().onBind(new Intent());
		LocationUpdatesService service = binder.getService();
		service.requestLocationUpdates();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(49.25);
		fix.setLongitude(-123.1);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix);
		// Location callbacks and the local broadcast are delivered on the main looper, so it is
		// idled before counting.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, received.size());
		assertEquals(49.25, received.get(0).getLatitude(), 1e-9);

		service.removeLocationUpdates();
		shadowOf(lm).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		// Still 1: the fix sent after removal was not broadcast.
		assertEquals(1, received.size());
	}
}
