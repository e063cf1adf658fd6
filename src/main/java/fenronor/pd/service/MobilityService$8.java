/*
 * Handles accelerometer events for the owning MobilityService. Each event with at least three
 * values is appended to the collector's buffer when that buffer is enabled, optionally written to
 * the debug log, used to reset the collector on a configured interval, and passed to the activity
 * detector when access$15700 allows. It then tracks the wall-clock spacing between events in the
 * shared runtimeState. Every 20 intervals it derives an average interval and a stride, and it
 * forwards every stride-th sample to motionSampler. Timing from just before the detector step is
 * reported through access$14200.
 */
package fenronor.pd.service;

import fenronor.pd.internal.AccelerometerBuffer;
import fenronor.pd.internal.AccelerometerCollector;
import fenronor.pd.internal.DebugLog;
import fenronor.pd.internal.AnalyticsLogger;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.SystemClock;
import android.util.Log;

public final class MobilityService$8 implements SensorEventListener
{
  MobilityService$8(MobilityService paramMobilityService)
  {
    this.service = paramMobilityService;
  }

  @Override
  public final void onAccuracyChanged(Sensor paramSensor, int paramInt)
  {
  }

  @Override
  public final void onSensorChanged(SensorEvent paramSensorEvent)
  {
    // 1 is Sensor.TYPE_ACCELEROMETER
    if (paramSensorEvent.sensor.getType() != 1)
      return;
    int state = nextState + 117;
    lastState = state % 128;
    // Events with fewer than three axis values are ignored, because x, y and z are read
    // unconditionally below.
    if (paramSensorEvent.values.length < 3)
      return;
    long l1 = paramSensorEvent.timestamp;
    float f1 = paramSensorEvent.values[0];
    float f2 = paramSensorEvent.values[1];
    float f3 = paramSensorEvent.values[2];
    AccelerometerCollector collector = this.service.accelerometerCollector;
    if (collector.enabled)
    {
      try
      {
        AccelerometerBuffer buffer = collector.buffer;
        // Event timestamps are in nanoseconds; dividing by 1E09 gives the seconds used by the gap
        // check and stored in the buffer.
        double seconds = l1 / 1E09;
        // Drop buffered samples after a gap of more than two minutes
        if (seconds - buffer.lastTimestamp > 120.0)
        {
          buffer.xValues.clear();
          buffer.yValues.clear();
          buffer.zValues.clear();
          buffer.timestamps.clear();
        }
        // lastTimestamp is updated even after a clear, so the next gap is measured from this
        // sample.
        buffer.lastTimestamp = seconds;
        buffer.xValues.add(Double.valueOf(f1));
        buffer.yValues.add(Double.valueOf(f2));
        buffer.zValues.add(Double.valueOf(f3));
        buffer.timestamps.add(Double.valueOf(seconds));
      }
      catch (Exception e)
      {
        // A failure while buffering is logged with its stack trace and does not stop the rest of
        // the handler.
        AnalyticsLogger.getInstance().log(ServiceLoggingSettings.LogType.ERROR, AccelerometerCollector.decode("").intern() + Log.getStackTraceString(e));
      }
    }
    if (MobilityService.config.sensorLoggingEnabled)
    {
      state = lastState + 9;
      nextState = state % 128;
      // Both flags must be set before the per-sample log line is written; that line starts with
      // the timestamp in milliseconds.
      if (MobilityService.config.accelerometerLoggingEnabled)
      {
        MobilityService instance = MobilityService.instance;
        DebugLog.log(decodeString("").intern(), l1 / 1000000L + decodeString("").intern() + f1 + decodeString("").intern() + f2 + decodeString("").intern() + f3);
      }
    }
    // A zero lastResetTimestamp means there is no reference yet, so the first event only records
    // its timestamp. After that, once more than resetThresholdMs milliseconds of sensor time have
    // passed, the collector is reset and the reference moves to this event.
    if (MobilityService.runtimeState.lastResetTimestamp != 0L)
    {
      if ((paramSensorEvent.timestamp - MobilityService.runtimeState.lastResetTimestamp) / 1000000L > MobilityService.config.resetThresholdMs)
      {
        state = nextState + 25;
        lastState = state % 128;
        this.service.accelerometerCollector.reset();
        MobilityService.runtimeState.lastResetTimestamp = paramSensorEvent.timestamp;
      }
    }
    else
    {
      MobilityService.runtimeState.lastResetTimestamp = paramSensorEvent.timestamp;
    }
    // Timing for access$14200 starts here, so the buffering, logging and reset above are not
    // counted.
    long timeConsumed = System.nanoTime();
    if (MobilityService.access$15700(this.service))
    {
      if (this.service.activityDetector != null)
      {
        state = lastState + 83;
        nextState = state % 128;
        this.service.activityDetector.addSample(paramSensorEvent.values[0], paramSensorEvent.values[1], paramSensorEvent.values[2], paramSensorEvent.timestamp / 1000000L);
      }
    }
    // Spacing is measured in milliseconds with elapsedRealtime, not with the sensor timestamp; -1
    // in previousSampleTime means there is no earlier sample.
    MobilityService.runtimeState.currentSampleTime = SystemClock.elapsedRealtime();
    if (MobilityService.runtimeState.previousSampleTime != -1L)
    {
      state = lastState + 55;
      nextState = state % 128;
      MobilityService.runtimeState.intervalSum += MobilityService.runtimeState.currentSampleTime - MobilityService.runtimeState.previousSampleTime;
      MobilityService.runtimeState.intervalCount++;
    }
    // Every 20 samples, compute the average interval and the stride for forwarding samples
    if (MobilityService.runtimeState.intervalCount == 20)
    {
      long l2 = MobilityService.runtimeState.intervalCount;
      // l3 keeps the previous window's average before it is replaced below.
      long l3 = MobilityService.runtimeState.averageInterval;
      if (l2 > 0L)
      {
        state = lastState + 23;
        nextState = state % 128;
        // Example: 20 intervals summing to 400 ms give an average of 20 ms, which is logged as a
        // rate of round(1000 / 20) = 50 Hz.
        MobilityService.runtimeState.averageInterval = (MobilityService.runtimeState.intervalSum / l2);
        if (MobilityService.config.sampleRateLoggingEnabled)
        {
          if (MobilityService.runtimeState.averageInterval > 0L)
          {
            int i1 = Math.round(1000.0F / (float)MobilityService.runtimeState.averageInterval);
            MobilityService.config.sampleRateTotal += i1;
            MobilityService.config.sampleRateReports++;
            AnalyticsLogger.getInstance().log(ServiceLoggingSettings.LogType.SENSOR, decodeString("").intern(), i1 + decodeString("").intern(), decodeString("").intern(), (float)MobilityService.runtimeState.averageInterval);
          }
          else
          {
            AnalyticsLogger.getInstance().log(ServiceLoggingSettings.LogType.SENSOR, decodeString("").intern(), decodeString("").intern());
          }
        }
      }
      MobilityService.runtimeState.intervalSum = 0L;
      MobilityService.runtimeState.intervalCount = 0;
      // The stride uses the previous average l3, not the one just computed. With l3 = 20 ms, the
      // stride is (int)(200 / 20 + 0.5) = 10, so about one sample per 200 ms is forwarded.
      if (l3 > 0L)
        MobilityService.runtimeState.sampleStride = ((int)(200L / l3 + 0.5D));
    }
    if (MobilityService.runtimeState.previousSampleTime > 0L)
    {
      state = lastState + 73;
      nextState = state % 128;
      // maxSampleInterval only ever grows, so it keeps the largest gap seen between consecutive
      // events.
      if (MobilityService.runtimeState.currentSampleTime - MobilityService.runtimeState.previousSampleTime > MobilityService.config.maxSampleInterval)
        MobilityService.config.maxSampleInterval = MobilityService.runtimeState.currentSampleTime - MobilityService.runtimeState.previousSampleTime;
    }
    MobilityService.runtimeState.previousSampleTime = MobilityService.runtimeState.currentSampleTime;
    MobilityService.runtimeState.strideCounter++;
    // With a stride of 10, every tenth event is copied into the sampled fields and forwarded;
    // strideCounter goes back to 0 each time.
    if (MobilityService.runtimeState.strideCounter >= MobilityService.runtimeState.sampleStride)
    {
      MobilityService.runtimeState.strideCounter = 0;
      MobilityService.runtimeState.sampledTimestamp = paramSensorEvent.timestamp;
      MobilityService.runtimeState.sampledX = paramSensorEvent.values[0];
      MobilityService.runtimeState.sampledY = paramSensorEvent.values[1];
      MobilityService.runtimeState.sampledZ = paramSensorEvent.values[2];
      MobilityService.motionSampler.onSample(this.service, MobilityService.runtimeState.sampledX, MobilityService.runtimeState.sampledY, MobilityService.runtimeState.sampledZ);
    }
    MobilityService.access$14200(timeConsumed);
  }

    private static int nextState = 1;
    private static long xorKey = 2406890599612627481L;
    private static int lastState = 0;

    // Decodes an obfuscated string by XOR with its first character, the position and a fixed key.
    private static String decodeString(String s) {
        char[] charArray = s.toCharArray();
        char seed = charArray[0];
        // The first character serves only as a seed and is left out of the output, so the result
        // is one character shorter than the input.
        char[] out = new char[charArray.length - 1];
        for (int k = 1; k < charArray.length; k++) {
            int state = nextState + 89;
            lastState = state % 128;
            // Each output character is the input character XORed with its index times the seed and
            // with xorKey. The casts keep only the low 16 bits of that long result.
            out[k - 1] = (char) (int) (charArray[k] ^ k * seed ^ xorKey);
        }
        return new String(out);
    }

    private MobilityService service;
}
