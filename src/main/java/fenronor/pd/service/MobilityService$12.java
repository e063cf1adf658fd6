/*
 * Secondary-provider counterpart of the primary listener. It counts every update, stores any
 * non-null location as the shared secondary location, forwards it to the service with code 8 and
 * always reports the start time.
 */
package fenronor.pd.service;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public final class MobilityService$12
  implements LocationListener
{
  private MobilityService service;
  
  MobilityService$12(MobilityService paramMobilityService)
  {
    service = paramMobilityService;
  }
  
  @Override
  public final void onLocationChanged(Location paramLocation)
  {
    long l = System.nanoTime();
    MobilityService.state.secondaryLocationCount = (1L + MobilityService.state.secondaryLocationCount);
    // Unlike the primary path, there is no -1000 or NaN check here; only null is rejected.
    if (paramLocation != null)
    {
      MobilityService.sensorState.secondaryLocation = paramLocation;
      MobilityService.access$17500(service, paramLocation);
      MobilityService.access$14300(service, 8);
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
