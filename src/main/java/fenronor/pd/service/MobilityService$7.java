/*
 * Answers a package request broadcast. When an intent with ServiceConstants.ACTION_PACKAGE_REQUEST
 * arrives, it broadcasts ACTION_PACKAGE_RESPONSE carrying the owning service's package name under
 * a key produced by decodeString. The handler's start time from System.nanoTime is handed to
 * MobilityService.access$14200 at the end, whether or not the action matched.
 */
package fenronor.pd.service;

import fenronor.pd.internal.ServiceConstants;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class MobilityService$7 extends BroadcastReceiver
{
  MobilityService$7(MobilityService paramMobilityService)
  {
    this.service = paramMobilityService;
  }

  @Override
  public final void onReceive(Context paramContext, Intent paramIntent)
  {
    long l = System.nanoTime();
    if (paramIntent.getAction().equals(ServiceConstants.ACTION_PACKAGE_REQUEST))
    {
      int state = nextState + 77;
      lastState = state % 128;
      // The reply goes out through the service's own sendBroadcast, with no receiver permission
      // given.
      Intent localIntent = new Intent(ServiceConstants.ACTION_PACKAGE_RESPONSE);
      localIntent.putExtra(decodeString("").intern(), this.service.getPackageName());
      this.service.sendBroadcast(localIntent);
    }
    MobilityService.access$14200(l);
  }

    private static int nextState = 1;
    private static int lastState = 0;

    // Decodes a four-character obfuscated string: shifts each character, rotates right by one and reverses.
    private static String decodeString(String s) {
        char[] charArray = s.toCharArray();
        // Works on exactly four characters, whatever the input's length.
        char[] shifted = new char[4];
        for (int i = 0; i < 4; i++) {
            int state = nextState + 111;
            lastState = state % 128;
            shifted[i] = (char) (charArray[i] + 148);
            shifted[i] -= shiftKey;
        }

        char[] tempArray = new char[4];
        System.arraycopy(shifted, 0, tempArray, 0, 4);
        // The two copies rotate right by one, moving the last character to the front: "abcd"
        // becomes "dabc".
        System.arraycopy(tempArray, 0, shifted, 1, 3);
        System.arraycopy(tempArray, 3, shifted, 0, 1);

        int state = nextState + 19;
        lastState = state % 128;
        char[] result = new char[4];

        for (int i = 0; i < 4; i++) {
            state = lastState + 25;
            nextState = state % 128;
            // Reversing then turns "dabc" into "cbad".
            result[i] = shifted[4 - i - 1];
        }
        return new String(result);
    }

        private final MobilityService service;
    private static int shiftKey = 52;

}
