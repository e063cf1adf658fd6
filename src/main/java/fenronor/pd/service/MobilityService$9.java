/*
 * Tracks Wi-Fi connection changes for the owning MobilityService. When the action matches a
 * decoded string, it reads a NetworkInfo extra. On CONNECTED it marks Wi-Fi connected in both
 * runtimeState and connectivity, records the time and passes the WifiManager to access$14800. On
 * DISCONNECTED it clears those flags and the stored name. A matched intent that carries a
 * NetworkInfo then triggers access$14300 with code 6, and every path reports its start time to
 * access$14200.
 */
package fenronor.pd.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public final class MobilityService$9 extends BroadcastReceiver
{
  MobilityService$9(MobilityService paramMobilityService)
  {
    this.service = paramMobilityService;
  }

  @Override
  public final void onReceive(Context paramContext, Intent paramIntent)
  {
    long l = System.nanoTime();
    if (paramIntent.getAction().equals(decodeString("").intern()))
    {
      NetworkInfo localNetworkInfo = null;
      // A failed or missing extra leaves localNetworkInfo null, which ends the handler early
      // without notifying the service.
      try
      {
        localNetworkInfo = (NetworkInfo)paramIntent.getParcelableExtra(decodeString("").intern());
      }
      catch (Exception localException)
      {
      }
      if (localNetworkInfo == null)
      {
        MobilityService.access$14200(l);
        return;
      }
      int state = nextState + 83;
      lastState = state % 128;
      // The two state checks are separate ifs, so other states such as CONNECTING change no fields
      // but still reach the code 6 notification.
      if (localNetworkInfo.getState().equals(NetworkInfo.State.CONNECTED))
      {
        MobilityService.runtimeState.wifiConnected = true;
        MobilityService.runtimeState.wifiConnectedTime = System.currentTimeMillis();
        MobilityService.connectivity.wifiConnected = true;
        WifiManager localWifiManager = (WifiManager)this.service.getApplicationContext().getSystemService(decodeString("").intern());
        MobilityService.access$14800(this.service, localWifiManager);
      }
      if (localNetworkInfo.getState().equals(NetworkInfo.State.DISCONNECTED))
      {
        state = nextState + 117;
        lastState = state % 128;
        MobilityService.runtimeState.wifiConnected = false;
        MobilityService.connectivity.wifiConnected = false;
        // Emptying the name and clearing wifiDetailsKnown leaves no details of the old network in
        // runtimeState.
        MobilityService.runtimeState.wifiName = "";
        MobilityService.runtimeState.wifiDetailsKnown = false;
      }
      MobilityService.access$14300(this.service, 6);
      MobilityService.access$14200(l);
      return;
    }
    MobilityService.access$14200(l);
  }

      private static int nextState = 1;
      private static long xorKey = 6548625892187045533L;
      private static int lastState = 0;

    // Decodes an obfuscated string by XOR with its first character, the position and a fixed key.
    private static String decodeString(String s) {
        char[] charArray = s.toCharArray();
        char seed = charArray[0];
        // As in the accelerometer listener, the first character is only a seed, and the output is
        // one character shorter than the input.
        char[] out = new char[charArray.length - 1];

        for (int i = 1; i < charArray.length; i++) {
            int state = lastState + 17;
            nextState = state % 128;
            out[i - 1] = (char) (int) (charArray[i] ^ i * seed ^ xorKey);
        }
        return new String(out);
    }

    private MobilityService service;
}
