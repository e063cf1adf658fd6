/*
 * Listener that keeps the most recent location it receives in its own field and writes a
 * location-category entry to the shared AnalyticsLogger for each location update and each provider
 * status change. Provider enable and disable events are ignored.
 */
package fenronor.pd.service;

import fenronor.pd.internal.AnalyticsLogger;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public final class MobilityService$10
  implements LocationListener
{
  /**
   * Long key mixed into every decoded char; the char cast keeps only the low 16 bits of the XOR
   * result.
   */
  private static long xorKey = 1284138599652548085L;
  private Location lastLocation;
  private MobilityService service;
  
  // The first char of the input is the per-string key, the remaining chars are the encoded text.
  private static String decode(String paramString) {
    char[] arrayOfChar1 = paramString.toCharArray();
    char c = arrayOfChar1[0];
    char[] arrayOfChar2 = new char[arrayOfChar1.length - 1];
    for (int i = 1; i < arrayOfChar1.length; i++) {
      // Output char i-1 is input char i XOR (i times the first char) XOR the long key, so the
      // first input char serves only as the per-string factor.
      arrayOfChar2[i - 1] = (char) (arrayOfChar1[i] ^ i * c ^ xorKey);
    }
    return new String(arrayOfChar2);
  }
  
  MobilityService$10(MobilityService paramMobilityService) {
    service = paramMobilityService;
  }
  
  @Override
  public final void onLocationChanged(Location paramLocation) {
    // Kept only in this listener, not in the shared sensor state that the other listeners update.
    lastLocation = paramLocation;
    AnalyticsLogger.getInstance().log( ServiceLoggingSettings.LogType.LOCATION, decode("").intern() );
  }
  
  @Override
  public final void onProviderDisabled(String paramString) {}
  
  @Override
  public final void onProviderEnabled(String paramString) {}
  
  @Override
  public final void onStatusChanged(String paramString, int paramInt, Bundle paramBundle) {
    AnalyticsLogger.getInstance().log( ServiceLoggingSettings.LogType.LOCATION, decode("").intern() );
  }
}
