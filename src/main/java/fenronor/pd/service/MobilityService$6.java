/*
 * Receives broadcasts for the owning MobilityService. When the intent's action matches a string
 * built by decodeScrambled, it copies a boolean extra into the shared
 * MobilityService.config.broadcastFlag and asks the service to act on code 11. Every call,
 * matching or not, ends by passing its start time from System.nanoTime to
 * MobilityService.access$14200.
 */
package fenronor.pd.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class MobilityService$6 extends BroadcastReceiver
{
  private MobilityService service;

  MobilityService$6(MobilityService paramMobilityService)
  {
    this.service = paramMobilityService;
  }

  @Override
  public final void onReceive(Context paramContext, Intent paramIntent)
  {
    // The start time is taken before any work, so the closing access$14200 call covers the whole
    // handler.
    long l = System.nanoTime();
    if (paramIntent.getAction().equals(decodeScrambled(35, false, 186, 12, "").intern()))
    {
      int state = lastState + 67;
      nextState = state % 128;
      // The flag falls back to false when the intent does not carry this extra.
      MobilityService.config.broadcastFlag = paramIntent.getBooleanExtra(decodeScrambled(5, true, 206, 2, "").intern(), false);
      MobilityService.access$14300(this.service, 11);
    }
    MobilityService.access$14200(l);
  }

  private static int nextState = 1;
  private static int lastState = 0;

  // Decodes an obfuscated string: shifts each character, rotates the result and optionally reverses it.
  private static String decodeScrambled(int length, boolean flag, int shift, int rotate, String input) {
    int state = nextState + 53;
    lastState = state % 128;
    char[] inputChars = input.toCharArray();
    char[] scrambled = new char[length];

    for(int index = 0; index < length; ++index) {
      scrambled[index] = (char)(inputChars[index] + shift);
      scrambled[index] -= xorKey;
    }

    if(rotate > 0) {
      state = nextState + 85;
      lastState = state % 128;
      char[] rotated = new char[length];
      System.arraycopy(scrambled, 0, rotated, 0, length);
      // The two copies rotate left by rotate positions: with length 5 and rotate 2, "abcde"
      // becomes "cdeab".
      System.arraycopy(rotated, 0, scrambled, length - rotate, rotate);
      System.arraycopy(rotated, rotate, scrambled, 0, length - rotate);
    }

    char[] result;
    if(flag) {
      state = nextState + 15;
      lastState = state % 128;
      result = new char[length];

      for(int index = 0; index < length; ++index) {
        // Reads scrambled from the end, so the last character comes first.
        result[index] = scrambled[length - index - 1];
      }
    } else {
      result = scrambled;
    }

    return new String(result);
  }

    private static int xorKey = 97;
}
