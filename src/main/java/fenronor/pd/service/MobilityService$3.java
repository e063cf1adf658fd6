/*
 * Receives a broadcast and, for one action, reads level, scale and status extras to update the
 * shared MobilityService.state: the power-connected flag, a charge state code and battery drain
 * statistics. Changes in power connection are logged and, unless operationMode is 1, passed to the
 * owning service with code 4. Battery drops update three rates in percent per hour: an average
 * since a baseline, a lowest per-sample rate and a peak over windows longer than 12 minutes. A
 * rise, or a status that sets resetBatteryBaseline, restarts the baselines at the next reading,
 * and the method ends by passing the entry nanoTime to access$14200.
 */
package fenronor.pd.service;

import fenronor.pd.internal.AnalyticsLogger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Holds the owning service only to call its access methods and to write lastChargeStatus; all
 * battery statistics live in the static MobilityService.state.
 */
public final class MobilityService$3 extends BroadcastReceiver {
   MobilityService$3(MobilityService service) {
      this.owner = service;
   }

   @Override
   public final void onReceive(Context context, Intent intent) {
      long startTime = System.nanoTime();
      // Any other action skips straight to access$14200 and leaves the state untouched.
      if (intent.getAction().equals(decodeString('\0', 0, 37).intern())) {
         int step = phase + 85;
         phaseNext = step % 128;
         if (step % 2 == 0) {
         }
         // Saved before the status switch below overwrites chargeState, so the old and new codes
         // can be compared afterwards.
         int previousState = MobilityService.state.chargeState;
         int level = intent.getIntExtra(decodeString('\u0efc', 37, 5).intern(), 0);
         // Scale defaults to 100 when the extra is missing, so a bare level reads directly as a
         // percentage.
         int scale = intent.getIntExtra(decodeString('\0', 42, 5).intern(), 100);
         boolean connected = MobilityService.isPowerConnected();
         if (connected) {
            step = phase + 59;
            phaseNext = step % 128;
         }
         // Only a transition logs or notifies the owner. A connected broadcast while
         // powerConnected is already true, or a disconnected one while it is false, changes
         // nothing until the flag is rewritten with the same value below.
         if (connected && !MobilityService.state.powerConnected) {
            AnalyticsLogger.getInstance().log(ServiceLoggingSettings.LogType.DEVICE_STATE, decodeString('\u71e4', 47, 21).intern());
            if (MobilityService.state.operationMode != 1L) {
               step = phaseNext + 97;
               phase = step % 128;
               MobilityService.access$14300(this.owner, 4);
            }
         } else if (!connected) {
            step = phaseNext + 39;
            phase = step % 128;
            if (step % 2 != 0) {
            }
            if (MobilityService.state.powerConnected) {
               step = phase + 119;
               phaseNext = step % 128;
               if (step % 2 == 0) {
               }
               AnalyticsLogger.getInstance().log(ServiceLoggingSettings.LogType.DEVICE_STATE, decodeString('\u3563', 68, 22).intern());
               if (MobilityService.state.operationMode != 1L) {
                  step = phase + 15;
                  phaseNext = step % 128;
                  MobilityService.access$14300(this.owner, 4);
               }
            }
         }

         MobilityService.state.powerConnected = connected;
         int status = intent.getIntExtra(decodeString('\u4400', 90, 6).intern(), 1);
         // Status codes 2, 3, 4 and 5 become chargeState 0, 1, 2 and 3, and every other value
         // becomes 4. Codes 2 and 5 also set resetBatteryBaseline, so the next drop starts fresh
         // baselines.
         if (status == 2) {
            AnalyticsLogger.getInstance().log(ServiceLoggingSettings.LogType.DEVICE_STATE, decodeString('\0', 96, 23).intern());
            MobilityService.state.chargeState = 0;
            MobilityService.state.resetBatteryBaseline = true;
            this.owner.lastChargeStatus = decodeString('\0', 96, 23).intern();
         } else if (status == 3) {
            step = phase + 103;
            phaseNext = step % 128;
            if (step % 2 == 0) {
            }
            AnalyticsLogger.getInstance().log(ServiceLoggingSettings.LogType.DEVICE_STATE, decodeString('\0', 119, 26).intern());
            this.owner.lastChargeStatus = decodeString('\0', 119, 26).intern();
            MobilityService.state.chargeState = 1;
         } else if (status == 4) {
            step = phaseNext + 21;
            phase = step % 128;
            if (step % 2 != 0) {
            }
            AnalyticsLogger.getInstance().log(ServiceLoggingSettings.LogType.DEVICE_STATE, decodeString('\0', 145, 27).intern());
            this.owner.lastChargeStatus = decodeString('\0', 145, 27).intern();
            MobilityService.state.chargeState = 2;
         } else if (status == 5 && !this.owner.lastChargeStatus.equalsIgnoreCase(decodeString('\0', 172, 19).intern())) {
            step = phaseNext + 97;
            phase = step % 128;
            if (step % 2 != 0) {
            }
            AnalyticsLogger.getInstance().log(ServiceLoggingSettings.LogType.DEVICE_STATE, decodeString('\0', 172, 19).intern());
            this.owner.lastChargeStatus = decodeString('\0', 172, 19).intern();
            MobilityService.state.chargeState = 3;
            MobilityService.state.resetBatteryBaseline = true;
            MobilityService.state.fullChargeTime = System.currentTimeMillis();
         } else {
            MobilityService.state.chargeState = 4;
         }

         // Compares the previous charge state with the new one; only the counters change here
         if (previousState != 0 && previousState != 3) {
            step = phaseNext + 43;
            phase = step % 128;
            if (step % 2 != 0) {
            }
            if (MobilityService.state.chargeState != 0) {
               step = phase + 53;
               phaseNext = step % 128;
            }
            if (MobilityService.state.chargeState == 0 || MobilityService.state.chargeState == 3) {
               if (System.currentTimeMillis() - MobilityService.state.lastActivityTime < 600000L) {
               }
            }
         } else if (MobilityService.state.chargeState != 0) {
            step = phase + 31;
            phaseNext = step % 128;
            if (step % 2 == 0) {
               if (MobilityService.state.chargeState == 3) {
               }
            }
         }

         // Battery level in percent; drain rates are in percent per hour
         float batteryLevel = level * 100.0F / scale;
         // Example: level 45 with scale 50 gives 90.0. This block runs only when the reading falls
         // below the last recorded level.
         if (batteryLevel < MobilityService.state.lastBatteryLevel) {
            step = phase + 15;
            phaseNext = step % 128;
            if (step % 2 == 0) {
            }
            AnalyticsLogger.getInstance().logValue(ServiceLoggingSettings.LogType.DEVICE_STATE, decodeString('\u229b', 191, 12).intern(), decodeString('\ubc34', 203, 5).intern(), batteryLevel);
            // With no reset pending, the average rate uses the time since baselineTime. With a
            // reset pending, the current reading instead becomes the baseline, last and window
            // level, all with a fresh timestamp.
            if (!MobilityService.state.resetBatteryBaseline) {
               if (batteryLevel < MobilityService.state.baselineBatteryLevel) {
                  step = phaseNext + 83;
                  phase = step % 128;
                  if (step % 2 != 0) {
                  }
                  // 3.6E06 is the number of milliseconds in an hour, and the +1 keeps the divisor
                  // above zero. For example, a fall from 92 to 90 over 1,799,999 ms gives 2 *
                  // 3600000 / 1800000 = 4.0 percent per hour.
                  float rate = (MobilityService.state.baselineBatteryLevel - batteryLevel) * 3.6E06F
                        / (SystemClock.elapsedRealtime() - MobilityService.state.baselineTime + 1L);
                  MobilityService.state.averageDrainRate = rate;
               }
            } else {
               step = phase + 113;
               phaseNext = step % 128;
               if (step % 2 == 0) {
               }
               MobilityService.state.baselineBatteryLevel = batteryLevel;
               MobilityService.state.lastBatteryLevel = batteryLevel;
               MobilityService.state.windowBatteryLevel = batteryLevel;
               MobilityService.state.lastBatteryLevelTime = SystemClock.elapsedRealtime();
               MobilityService.state.windowStartTime = SystemClock.elapsedRealtime();
               MobilityService.state.baselineTime = SystemClock.elapsedRealtime();
            }

            // Checked again because the branch above does not clear the flag, so a reading that
            // has just set the baselines skips the per-sample and window rates.
            if (!MobilityService.state.resetBatteryBaseline) {
               step = phaseNext + 81;
               phase = step % 128;
               float rate = (MobilityService.state.lastBatteryLevel - batteryLevel) * 3.6E06F
                     / (SystemClock.elapsedRealtime() - MobilityService.state.lastBatteryLevelTime + 1L);
               // A negative lowestDrainRate counts as not yet set, so the first sample is stored
               // whatever its value.
               if (MobilityService.state.lowestDrainRate > rate || MobilityService.state.lowestDrainRate < 0.0F) {
                  MobilityService.state.lowestDrainRate = rate;
               }

               long windowDuration = 1L + (SystemClock.elapsedRealtime() - MobilityService.state.windowStartTime);
               // 720000 ms is 12 minutes. Shorter windows keep accumulating; a longer one yields a
               // rate and then restarts at the current level and time.
               if (windowDuration > 720000.0F) {
                  step = phaseNext + 73;
                  phase = step % 128;
                  if (step % 2 != 0) {
                  }
                  float windowRate = (MobilityService.state.windowBatteryLevel - batteryLevel) * 3.6E06F / windowDuration;
                  if (MobilityService.state.peakWindowDrainRate < windowRate) {
                     MobilityService.state.peakWindowDrainRate = windowRate;
                  } else {
                     step = phase + 41;
                     phaseNext = step % 128;
                     if (step % 2 == 0) {
                     }
                     // As with the lowest rate, a negative peak counts as unset and is replaced by
                     // this window's rate even though that rate is not larger.
                     if (MobilityService.state.peakWindowDrainRate < 0.0F) {
                        MobilityService.state.peakWindowDrainRate = windowRate;
                     }
                  }
                  MobilityService.state.windowStartTime = SystemClock.elapsedRealtime();
                  MobilityService.state.windowBatteryLevel = batteryLevel;
               }
            }

            // After any drop the flag is cleared and the last level and time are updated, so the
            // next drop is measured from this reading.
            MobilityService.state.resetBatteryBaseline = false;
            MobilityService.state.lastBatteryLevel = batteryLevel;
            MobilityService.state.lastBatteryLevelTime = SystemClock.elapsedRealtime();
         }

         // After a drop, lastBatteryLevel already equals batteryLevel, so this runs only on a
         // rise, such as 80 to 81 while charging. It restarts every baseline at the current level
         // and time and sets resetBatteryBaseline.
         if (batteryLevel > MobilityService.state.lastBatteryLevel) {
            MobilityService.state.lastBatteryLevel = batteryLevel;
            MobilityService.state.windowBatteryLevel = batteryLevel;
            MobilityService.state.baselineBatteryLevel = batteryLevel;
            MobilityService.state.lastBatteryLevelTime = SystemClock.elapsedRealtime();
            MobilityService.state.windowStartTime = SystemClock.elapsedRealtime();
            MobilityService.state.baselineTime = SystemClock.elapsedRealtime();
            MobilityService.state.resetBatteryBaseline = true;
         }
      }

      MobilityService.access$14200(startTime);
   }

   private static char[] xorTable = "".toCharArray();
   private static long xorKey = -6203373134300165099L;
   // Counters stepped along the branches
   private static int phase = 0, phaseNext = 1;

   // Decodes an entry of the string table
   private static String decodeString(char key, int offset, int length) {
      // Builds length chars from xorTable starting at offset. Each char is XORed with key and with
      // the low 16 bits of i * xorKey that survive the char cast, and offset + length must stay
      // within the table.
      char[] chars = new char[length];
      for (int i = 0; i < length; ++i) {
         int step = phase + 125;
         phaseNext = step % 128;
         chars[i] = (char)(xorTable[(offset + i)] ^ key ^ (long)i * xorKey);
      }
      return new String(chars);
   }

   /**
    * Set once by the constructor and used for the access calls and lastChargeStatus.
    */
   private MobilityService owner;
}
