/*
 * Receives two broadcast actions that switch the screen flag on or off. Each one logs the change,
 * passes the new value to LocationController, stores it in MobilityService.state.screenOn and,
 * unless operationMode is 1, notifies the owning service with code 5. Every path calls
 * access$14200 once with the entry nanoTime, either through the early return after the second
 * action or at the end.
 */
package fenronor.pd.service;

import fenronor.pd.internal.LocationController;
import fenronor.pd.internal.XorCipher;
import fenronor.pd.internal.AnalyticsLogger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class MobilityService$4 extends BroadcastReceiver {
   MobilityService$4(MobilityService service) {
      this.owner = service;
   }

   @Override
   public final void onReceive(Context context, Intent intent) {
      long startTime = System.nanoTime();
      if (intent.getAction().equals(decodeWords(new int[]{}, 31).intern())) {
         AnalyticsLogger.getInstance().log(ServiceLoggingSettings.LogType.DEVICE_STATE, decodeWords(new int[]{}, 16).intern());
         LocationController.getInstance().setScreenOn(true);
         MobilityService.state.screenOn = true;
         if (MobilityService.state.operationMode != 1L) {
            if ((phase + 7) % 2 != 0) {
            }
            MobilityService.access$14300(this.owner, 5);
         }

         if (System.currentTimeMillis() - MobilityService.state.lastActivityTime < 600000L) {
         }
      }

      // The first branch does not return, so this second comparison also runs after it.
      if (intent.getAction().equals(decodeWords(new int[]{}, 32).intern())) {
         if ((phase + 97) % 2 != 0) {
         }
         AnalyticsLogger.getInstance().log(ServiceLoggingSettings.LogType.DEVICE_STATE, decodeWords(new int[]{}, 17).intern());
         LocationController.getInstance().setScreenOn(false);
         MobilityService.state.screenOn = false;
         if (MobilityService.state.operationMode != 1L) {
            MobilityService.access$14300(this.owner, 5);
         }
         MobilityService.access$14200(startTime);
         return;
      }

      MobilityService.access$14200(startTime);
   }

   private static int[] keyWords = new int[0];
   private static int phase = 1;

   // Decodes packed words of the string table, four chars per pair of words
   private static String decodeWords(int[] data, int length) {
      // Each pair of ints yields four chars, with the high 16 bits before the low 16 bits.
      // XorCipher.decrypt works on a copy of keyWords, so whatever it does to its key argument
      // leaves the static array unchanged for later calls. The length argument must not exceed
      // twice data.length.
      char[] chars, out = new char[data.length << 1];
      int[] k = keyWords.clone();
      for (int i = 0; i < data.length; i += 2) {
         chars = new char[] {
            (char)(data[i + 0] >>> 16), (char)(data[i + 0]),
            (char)(data[i + 1] >>> 16), (char)(data[i + 1]),
         };
         XorCipher.decrypt(chars, k);
         out[(i << 1) + 0] = chars[0];
         out[(i << 1) + 1] = chars[1];
         out[(i << 1) + 2] = chars[2];
         out[(i << 1) + 3] = chars[3];
      }
      return new String(out, 0, length);
   }

   private MobilityService owner;
}
