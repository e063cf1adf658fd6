/*
 * Routing listener that compares each location's provider name, case-insensitively, against two
 * decoded names. It logs which branch was taken and forwards the location to the primary or
 * secondary listener held in the shared sensor state, so one registration can feed both paths.
 * Locations from any other provider are dropped without logging.
 */
package fenronor.pd.service;

import fenronor.pd.internal.AnalyticsLogger;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public final class MobilityService$14
  implements LocationListener
{
  private static char[] encodedChars = {};
  private static long xorKey = -3211443138298021992L;
  private MobilityService service;
  
  // Decodes a slice of the encoded table with the given per-string key.
  private static String decode(int paramInt1, int paramInt2, char paramChar)
  {
    // Builds paramInt2 chars starting at offset paramInt1 of the table, XORing each with i times
    // the long key and with the per-string char. The callers' slices run back to back: 0+3=3,
    // 3+16=19, 19+20=39, 39+7=46, 46+24=70.
    char[] arrayOfChar = new char[paramInt2];
    for (int i = 0; i < paramInt2; i++) {
      arrayOfChar[i] = (char) (encodedChars[paramInt1 + i] ^ i * xorKey ^ paramChar);
    }
    return new String(arrayOfChar);
  }
  
  MobilityService$14(MobilityService paramMobilityService)
  {
    service = paramMobilityService;
  }
  
  @Override
  public final void onLocationChanged(Location paramLocation)
  {
    if (paramLocation.getProvider().equalsIgnoreCase( decode(0, 3, '\ue0d2').intern() ))
    {
      // Both branches use the same 16-char slice at offset 3 as the first log argument; only the
      // second argument differs.
      AnalyticsLogger.getInstance().log( ServiceLoggingSettings.LogType.LOCATION, decode(3, 16, '\0').intern(), decode(19, 20, '\u4c2d').intern() );
      MobilityService.sensorState.primaryLocationListener.onLocationChanged(paramLocation);
    }
    else if (paramLocation.getProvider().equalsIgnoreCase( decode(39, 7, '\0').intern() ))
    {
      AnalyticsLogger.getInstance().log( ServiceLoggingSettings.LogType.LOCATION, decode(3, 16, '\0').intern(), decode(46, 24, '\ubaea').intern() );
      MobilityService.sensorState.secondaryLocationListener.onLocationChanged(paramLocation);
    }
  }
  
  @Override
  public final void onProviderDisabled(String paramString) {}
  
  @Override
  public final void onProviderEnabled(String paramString) {}
  
  @Override
  public final void onStatusChanged(String paramString, int paramInt, Bundle paramBundle) {}
}
