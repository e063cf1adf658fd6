/*
 * Handles primary-provider location updates. It counts every call in the shared state. For a
 * usable fix it copies coordinates, altitude, speed, bearing and accuracy into the shared sensor
 * state, mirrors latitude and longitude into the service state, stamps the fix time and hands the
 * location to the service. The timing hook receives the start time on every call, whether or not
 * the fix was usable.
 */
package fenronor.pd.service;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.SystemClock;

public final class MobilityService$11
  implements LocationListener
{
  private MobilityService service;
  
  MobilityService$11(MobilityService paramMobilityService)
  {
    service = paramMobilityService;
  }
  
  @Override
  public final void onLocationChanged(Location paramLocation)
  {
    // Taken before any work so the value passed to the timing hook at the end covers the whole
    // callback.
    long l = System.nanoTime();
    MobilityService.state.primaryLocationCount = (1L + MobilityService.state.primaryLocationCount);
    // A null location, -1000 on either axis or NaN counts as unusable. Such calls still bump the
    // counter above but leave the sensor state untouched.
    if ((paramLocation != null) && (paramLocation.getLatitude() != -1000.0D) && (paramLocation.getLongitude() != -1000.0D) && (!Double.isNaN(paramLocation.getLatitude())) && (!Double.isNaN(paramLocation.getLongitude())))
    {
      MobilityService.sensorState.latitude = paramLocation.getLatitude();
      MobilityService.sensorState.longitude = paramLocation.getLongitude();
      MobilityService.sensorState.altitude = paramLocation.getAltitude();
      MobilityService.sensorState.speed = paramLocation.getSpeed();
      // Bearing and accuracy are reset to 0 first so that a fix without them does not keep the
      // previous fix's values.
      MobilityService.sensorState.bearing = 0.0F;
      MobilityService.sensorState.accuracy = 0.0F;
      MobilityService.sensorState.lastLocation = paramLocation;
      MobilityService.state.latitude = MobilityService.sensorState.latitude;
      MobilityService.state.longitude = MobilityService.sensorState.longitude;
      if (paramLocation.hasBearing()) {
        MobilityService.sensorState.bearing = paramLocation.getBearing();
      }
      if (paramLocation.hasAltitude()) {
        MobilityService.sensorState.altitude = paramLocation.getAltitude();
      }
      if (paramLocation.hasAccuracy()) {
        MobilityService.sensorState.accuracy = paramLocation.getAccuracy();
      }
      // Monotonic clock, so a change to the wall clock does not shift this timestamp.
      MobilityService.sensorState.lastLocationElapsedRealtime = SystemClock.elapsedRealtime();
      MobilityService.access$17500(service, paramLocation);
      // The primary path passes 7 and the secondary listener passes 8 to this same service method.
      MobilityService.access$14300(service, 7);
    }
    MobilityService.access$14200(l);
  }
  
  @Override
  public final void onProviderDisabled(String paramString) {}
  
  @Override
  public final void onProviderEnabled(String paramString) {}
  
  @Override
  public final void onStatusChanged(String paramString, int paramInt, Bundle paramBundle) {}
}
