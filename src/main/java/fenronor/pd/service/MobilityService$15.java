/*
 * Reacts to GPS satellite-status events by reading the current status from the service's
 * LocationManager. It counts satellites with a positive signal-to-noise ratio and appends that
 * count to a running log string in the shared sensor state. After more than seven status readings
 * it also marks a satellite fix and records each such satellite's SNR by PRN in the shared map. A
 * failed or null status read ends the call without touching state.
 */
package fenronor.pd.service;

import fenronor.pd.internal.CharArrays;
import fenronor.pd.internal.SensorState;

import android.location.GpsSatellite;
import android.location.GpsStatus;

import java.util.Iterator;

public final class MobilityService$15
  implements GpsStatus.Listener
{
  private static int xorKey = -1856342520;
  private MobilityService service;
  
  // Decodes an obfuscated string with a rolling key built from the first two arguments.
  private static String decode(String paramString1, String paramString2, String paramString3)
  {
    // The third argument is the data, and the first two seed the rolling key. The key arrays are
    // copies adjusted at index 0 and index 2, so the caller's strings are not changed. Index (j +
    // 3) % 4 needs a first argument of at least four chars.
    char[] arrayOfChar1 = paramString3.toCharArray();
    char[] arrayOfChar2 = paramString2.toCharArray();
    char[] arrayOfChar3 = paramString1.toCharArray().clone();
    char[] arrayOfChar4 = arrayOfChar2.clone();
    arrayOfChar3[0] ^= 0xbdc6;
    arrayOfChar4[2] += 51345;
    int i = arrayOfChar1.length;
    char[] arrayOfChar5 = new char[i];
    for (int j = 0; j < i; j++)
    {
      CharArrays.advanceKey(arrayOfChar3, arrayOfChar4, j);
      // The key advances once per output char before it is used. For j = 0 the key is read at slot
      // 3, for j = 1 at slot 0, then 1, 2, 3 in turn.
      arrayOfChar5[j] = (char) (arrayOfChar1[j] ^ arrayOfChar3[(j + 3) % 4] ^ xorKey);
    }
    return new String(arrayOfChar5);
  }
  
  MobilityService$15(MobilityService paramMobilityService)
  {
    service = paramMobilityService;
  }
  
  @Override
  public final void onGpsStatusChanged(int paramInt)
  {
    // 4 is GpsStatus.GPS_EVENT_SATELLITE_STATUS; start, stop and first-fix events return here.
    if (paramInt != 4) {
      return;
    }
    GpsStatus localGpsStatus = null;
    try
    {
      localGpsStatus = service.locationManager.getGpsStatus(null);
    }
    catch (Throwable localThrowable)
    {
      // Errors from the status read are only printed; the null check below then exits.
      localThrowable.printStackTrace();
    }
    if (localGpsStatus == null) {
      return;
    }
    MobilityService.sensorState.lastGpsStatusTime = System.currentTimeMillis();
    Iterator<GpsSatellite> localIterator = localGpsStatus.getSatellites().iterator();
    // Incremented before the loop, so the reading that brings the count to 8 is the first one to
    // record satellites.
    MobilityService.sensorState.gpsStatusCount++;
    int i = 0;
    while (localIterator.hasNext())
    {
      GpsSatellite localGpsSatellite = localIterator.next();
      // Satellites with zero or negative SNR are neither counted nor stored.
      if (localGpsSatellite.getSnr() <= 0.0F) {
        continue;
      }
      if (MobilityService.sensorState.gpsStatusCount > 7)
      {
        MobilityService.sensorState.hasSatelliteFix = true;
        MobilityService.satelliteSnrs.put(localGpsSatellite.getPrn(), localGpsSatellite.getSnr());
      }
      // Counted even during the first seven readings, when nothing is stored in the map.
      i++;
    }
    SensorState localSensorState = MobilityService.sensorState;
    localSensorState.satelliteLog = localSensorState.satelliteLog + decode("", "", "").intern() + i;
  }
}
