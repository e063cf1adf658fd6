package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEventsEngine.class)
public class GPSOnOffTest {

	@After
	public void end() {
		StartedApp.end();
	}

	@Test
	public void fixesReachTheEngineWhileTheGPSIsOn() throws Exception {
		PathAwayPro activity = StartedApp.start();
		// the host binds the location service as Android does
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(activity, LocationUpdatesService.class),
				Robolectric.buildService(LocationUpdatesService.class).create().get().onBind(new Intent()));
		ShadowLocationManager gps = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
		Method useGPS = PathAwayPro.class.getDeclaredMethod("iUseGPS", int.class);
		useGPS.setAccessible(true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(43.65);
		fix.setLongitude(-79.38);

		// the engine turns the GPS on before the privacy notice is accepted: it starts after it,
		// then off and on again; each time the activity listens
		useGPS.invoke(activity, 1);
		StartedApp.acceptStartPages(activity);
		for (int i = 0; i < 2; i++) {
			assertEquals(1, gps.getLocationRequests(LocationManager.GPS_PROVIDER).size());
			useGPS.invoke(activity, 0);
			assertEquals(0, gps.getLocationRequests(LocationManager.GPS_PROVIDER).size());
			useGPS.invoke(activity, 1);
			StartedApp.run(activity, 1);
		}
		ShadowEventsEngine.calls.clear();
		gps.simulateLocation(fix);
		StartedApp.run(activity, 1);
		// each fix reaches the engine once
		assertEquals("[[setGPSLocation, 43.65, -79.38]]", ShadowEventsEngine.calls.toString());

		// a fix posted just before the engine's background job starts is skipped; later fixes still arrive
		Method report = PathAwayPro.class.getDeclaredMethod("reportNewLocation", Location.class);
		report.setAccessible(true);
		Thread poster = new Thread(() -> { try { report.invoke(activity, fix); } catch (Exception e) { throw new RuntimeException(e); } });
		poster.start();
		poster.join();
		Globals.gInJNIBackgroundThread = true;
		shadowOf(Looper.getMainLooper()).idle();
		Globals.gInJNIBackgroundThread = false;
		ShadowEventsEngine.calls.clear();
		gps.simulateLocation(fix);
		StartedApp.run(activity, 1);
		assertEquals(1, ShadowEventsEngine.calls.size());

		// off: the fixes stop
		useGPS.invoke(activity, 0);
		ShadowEventsEngine.calls.clear();
		gps.simulateLocation(fix);
		StartedApp.run(activity, 1);
		assertEquals(0, ShadowEventsEngine.calls.size());
	}
}
