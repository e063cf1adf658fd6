/*
 * Tracks whether the user is asleep or awake and reports changes through a callback. Each call to
 * update runs only while enabled is set, and moves a shared UserSleepStateInfo between AWAKE and
 * ASLEEP. Sleep starts at night after a long idle spell while the device is inactive. It ends when
 * the device becomes active or the session records activity after sleep began. While asleep, a
 * sleep probability is recomputed from idle time and charging state, and it is pushed to the
 * callback only when it changes noticeably.
 */
package fenronor.pd.service.usersleepdetection;

import fenronor.pd.internal.Clock;
import fenronor.pd.internal.SessionInfo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

public final class UserSleepDetection {
    private static char[] alphabet = {};
    private static int alphabetShift = 22;
    /**
     * Gates update: when false, update returns without reading the clock or touching the state.
     */
    public boolean enabled;
    /**
     * Fallback reference time for getElapsedTime when the session has no recorded last activity,
     * that is when lastActiveTime is 0.
     */
    public long sleepStartTime;
    public Clock clock;
    private final SessionInfo sessionInfo;
    /**
     * Mutable record of the current state, its probability and when the state last changed; update
     * writes it, and getElapsedTime and canTransition read it.
     */
    public UserSleepStateInfo stateInfo = new UserSleepStateInfo();
    /**
     * Supplies device activity and charging state, and receives the sleep and wake notifications.
     */
    private UserSleepCallback mobilityService;

    public UserSleepDetection(Clock clock, SessionInfo sessionInfo, UserSleepCallback mobilityService) {
        this.sessionInfo = sessionInfo;
        this.mobilityService = mobilityService;
        this.clock = clock;
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decode(String encoded) {
        byte[] bytes;
        try {
            bytes = encoded.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            // sneakyThrow itself throws the original checked exception; the throw keyword here
            // only marks that this path ends.
            throw sneakyThrow(e);
        }
        int length = bytes.length;
        char[] chars = new char[length];
        // Walks the bytes from last to first, so the output comes out reversed; each byte plus 127
        // indexes alphabet, and alphabetShift is subtracted from the char found there.
        for (int index = 0; index < length; index++) {
            chars[index] = (char) (alphabet[bytes[length - 1 - index] + 127] - alphabetShift);
        }
        return new String(chars);
    }

    /**
     * Runs one step of the state machine; each call makes at most one transition or one
     * probability update, with one matching callback.
     */
    public final void update() {
        if (this.enabled) {
            if (this.stateInfo.state == UserSleepState.AWAKE) {
                boolean shouldStart;
                // An active device blocks sleep from starting at any hour.
                if (this.mobilityService.isDeviceActive()) {
                    shouldStart = false;
                } else {
                    long now = this.clock.currentTimeMillis();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(now);
                    // Field 11 is Calendar.HOUR_OF_DAY, so hour runs from 0 to 23 in the default
                    // time zone.
                    int hour = calendar.get(11);
                    // sleep may only start between 22:00 and 04:59, after more than 30 minutes of inactivity
                    shouldStart = !(hour < 22L && hour > 4L || this.getElapsedTime() <= 1800000L);
                }
                // Example: at 23:15 with 2,400,000 ms (40 minutes) idle, hour 23 is not below 22
                // and elapsed exceeds 1,800,000, so sleep starts; at 14:00 the hour lies between 4
                // and 22, so nothing starts.
                if (!shouldStart) {
                    return;
                }
                // The timestamp and ASLEEP state are set before the probability is computed,
                // because with lastActiveTime 0 getElapsedTime takes its asleep branch and reads
                // this timestamp.
                this.stateInfo.timestamp = this.clock.currentTimeMillis();
                this.stateInfo.state = UserSleepState.ASLEEP;
                this.stateInfo.probability = this.getSleepProbability();
                this.mobilityService.onSleepUpdated(this.stateInfo.probability);
                return;
            }
            // Any state other than AWAKE or ASLEEP is rejected with an exception whose message
            // ends with that state.
            if (this.stateInfo.state != UserSleepState.ASLEEP) {
                throw new IllegalStateException(decode("").intern() + this.stateInfo.state);
            }
            // Waking always reports a confidence of 1.0 to onWakeUp.
            if (this.canTransition()) {
                this.stateInfo.timestamp = this.clock.currentTimeMillis();
                this.stateInfo.state = UserSleepState.AWAKE;
                this.stateInfo.probability = 1.0f;
                this.mobilityService.onWakeUp(this.stateInfo.probability);
                return;
            }
            float updatedProbability = this.getSleepProbability();
            // The callback fires only when the probability moves by more than 0.001, so a step
            // from 0.75 to 0.9 is reported and an unchanged value is not.
            if (!(Math.abs(this.stateInfo.probability - updatedProbability) > 0.001f)) {
                return;
            }
            this.stateInfo.probability = updatedProbability;
            this.mobilityService.onSleepUpdated(this.stateInfo.probability);
        }
    }

    /**
     * Returns the idle time in milliseconds, measured from the session's last activity up to now.
     */
    private long getElapsedTime() {
        long endTime = this.sessionInfo.lastActiveTime;
        if (endTime == 0L) {
            // With no recorded activity, the asleep case uses the earlier of the sleep timestamp
            // and sleepStartTime, and the awake case uses sleepStartTime alone; e.g. now
            // 10,000,000, awake, sleepStartTime 4,000,000 gives 6,000,000.
            endTime = this.stateInfo.state == UserSleepState.ASLEEP ? Math.min(this.stateInfo.timestamp, this.sleepStartTime) : this.sleepStartTime;
        }
        return this.clock.currentTimeMillis() - endTime;
    }

    /**
     * Idle time under one hour maps to 0.5, under two hours to 0.75, otherwise 0.9, plus 0.09
     * while charging, so the top value is 0.99; e.g. 5,400,000 ms while charging gives 0.75 + 0.09
     * = 0.84.
     */
    private float getSleepProbability() {
        float probability;
        long elapsed = this.getElapsedTime();
        if (elapsed < 3600000) {
            probability = 0.5f;
        } else if (elapsed < 7200000) {
            probability = 0.75f;
        } else {
            probability = 0.9f;
        }
        return this.mobilityService.isCharging() ? probability + 0.09f : probability;
    }

    /**
     * Decides whether sleep should end; update calls it only in the ASLEEP state. There, device
     * activity ends sleep, and so does a nonzero lastActiveTime later than the sleep timestamp. A
     * lastActiveTime of 0, or one at or before that timestamp, keeps the user asleep.
     */
    private boolean canTransition() {
        if (this.stateInfo.state == UserSleepState.AWAKE) {
            return true;
        }
        if (this.mobilityService.isDeviceActive()) {
            return true;
        }
        long time = this.sessionInfo.lastActiveTime;
        if (time == 0 || time <= this.stateInfo.timestamp) {
            return false;
        }
        return true;
    }

    /**
     * Throws any Throwable, checked or not, without declaring it: T is inferred as an unchecked
     * type at the call site and the cast is erased at run time, so the original exception
     * propagates unchanged and nothing is ever returned.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * update calls isDeviceActive to block sleep from starting and to trigger waking, and
     * isCharging to raise the probability; onSleepUpdated receives each new sleep probability, and
     * onWakeUp the confidence on waking.
     */
    public interface UserSleepCallback {
        void onSleepUpdated(float probability);

        boolean isCharging();

        void onWakeUp(float confidence);

        boolean isDeviceActive();
    }

    public static class UserSleepStateInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Source table that decodeString copies characters from, by offset and length.
         */
        private static char[] keyChars = {'\u0010'};
        public UserSleepState state = UserSleepState.AWAKE;
        public float probability;
        public long timestamp;

        /**
         * Writes state, probability and timestamp in this order; readObject reads them back in the
         * same order, so the two methods must change together.
         */
        private void writeObject(ObjectOutputStream oos) throws IOException {
            oos.writeObject(this.state);
            oos.writeFloat(this.probability);
            oos.writeLong(this.timestamp);
        }

        private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
            this.state = (UserSleepState) ois.readObject();
            this.probability = ois.readFloat();
            this.timestamp = ois.readLong();
        }

        @Override
        public String toString() {
            // Joins the state name, probability and timestamp, with separator strings produced by
            // decodeString.
            return this.state.name() + decodeString(new int[]{}, "").intern() + this.probability + decodeString(new int[]{}, "").intern() + this.timestamp;
        }

        /**
         * Decodes an obfuscated string constant from the key table.
         */
        private static String decodeString(int[] params, String flagsText) {
            byte[] flags;
            try {
                flags = flagsText.getBytes("ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                throw sneakyThrow(e);
            }
            // params hold, in order: the offset into keyChars, the output length, a shift
            // subtracted at the end, and a left rotation count.
            int offset = params[0];
            int length = params[1];
            int shift = params[2];
            int rotation = params[3];
            char[] source = new char[length];
            System.arraycopy(keyChars, offset, source, 0, length);
            char[] result;
            if (flags != null) {
                result = new char[length];
                char previous = '\0';
                // Each output char is twice the source char minus the previous output char, plus 1
                // where the matching flag byte is 1; e.g. source 5, previous 0 and flag 1 give 11.
                for (int index = 0; index < length; index++) {
                    if (flags[index] == 1) {
                        result[index] = (char) ((source[index] << 1) + 1 - previous);
                    } else {
                        result[index] = (char) ((source[index] << 1) - previous);
                    }
                    previous = result[index];
                }
            } else {
                result = source;
            }
            // Rotates left by rotation places: with length 4 and rotation 1, the chars abcd become
            // bcda.
            if (rotation > 0) {
                char[] copy = new char[length];
                System.arraycopy(result, 0, copy, 0, length);
                System.arraycopy(copy, 0, result, length - rotation, rotation);
                System.arraycopy(copy, rotation, result, 0, length - rotation);
            }
            if (shift > 0) {
                for (int index = 0; index < length; index++) {
                    result[index] -= shift;
                }
            }
            return new String(result);
        }

        /**
         * Same rethrow helper as in the outer class, used by decodeString.
         */
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
