/*
 * Records one week of activity: seven per-day slots, a weight, an active-day count, an update
 * count and a start time aligned to the start of the week. The constructor fills every day slot,
 * so code that walks `days` can dereference each entry. Custom serialization writes and reads the
 * fields in one fixed order. `toString` joins label text produced by `dc` with the field values
 * and each day's weight and count.
 */
package fenronor.pd.service.userprofile.attributes;

import fenronor.pd.internal.CharArrays;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Week implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Always seven entries, indexed 0 to 6, as `lastActiveDayIndex` assumes.
	 */
	Day days[];
	double weight;
	int activeDayCount;
	int updateCount;
	long startTime;

	public Week(long time) {
		days = new Day[7];
		weight = 0;
		activeDayCount = 0;
		updateCount = 0;
		for (int i = 0; i < days.length; ++i) {
			days[i] = new Day();
		}
		// Stored as the aligned week start rather than the raw `time`, so weeks built from two
		// times in the same week get the same `startTime`.
		startTime = BaseAttributeStatistics.startOfWeek(time);
	}

	/**
	 * Field order must match `readObject` exactly; adding or reordering a field means changing
	 * both methods together.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(days);
		out.writeDouble(weight);
		out.writeInt(activeDayCount);
		out.writeInt(updateCount);
		out.writeLong(startTime);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		days = (Day[]) in.readObject();
		weight = in.readDouble();
		activeDayCount = in.readInt();
		updateCount = in.readInt();
		startTime = in.readLong();
	}

	/**
	 * Scans from slot 6 down and returns the latest day with non-zero weight, or -1 if every day
	 * is zero; for example, weights only in slots 1 and 4 give 4.
	 */
	public final int lastActiveDayIndex() {
		for (int i = 6; i >= 0; --i) {
			if (!(days[i].weight == 0.0)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(dc('\0', "", "", "", 0).intern()).append(startTime).append(dc('\u47ae', "", "", "", 1260817162).intern())
		.append(dc('\u3a8a', "", "", "", -1044282709).intern()).append(updateCount).append(dc('\u47ae', "", "", "", 1260817162).intern())
		.append(dc('\0', "", "", "", 0).intern()).append(weight).append(dc('\u47ae', "", "", "", 1260817162).intern()).append(dc('\u146e', "", "", "", 0).intern())
		.append(activeDayCount).append(dc('\u3858', "", "", "", 0).intern());
		// Adds one weight and count pair per day, in slot order.
		for (Day d : days) {
			sb.append(dc('\u827a', "", "", "", 696287009).intern()).append(d.weight).append(dc('\u47ae', "", "", "", 1260817162).intern())
			.append(dc('\u827a', "", "", "", 696287009).intern()).append(d.count).append(dc('\u47ae', "", "", "", 1260817162).intern());
		}
		sb.append(dc('\u1a88', "", "", "", 2142044620).intern());
		return sb.toString();
	}

	private static char keyMask = '\ucea3';
	private static int opaqueState = 0;
	private static int opaqueSeed = 1;

	// Decodes an obfuscated string constant.
	private static String dc(char key, String s1, String s2, String s3, int s4) {
		opaqueState = (opaqueSeed + 113) % 128;

		char[] as3 = s3.toCharArray();

		opaqueSeed = (opaqueState + 99) % 128;

		char[] as2;
		if ( (opaqueSeed % 2) == 0)
		{
			as2 = s2.toCharArray();
		}
		else
		{
			as2 = s2.toCharArray();
		}

		char[] as1 = (s1.toCharArray()).clone();

		char[] as2_1 = as2.clone();

		// Seeds the first working char with `key`; the third char of the second buffer is then
		// offset by `s4`.
		as1[0] ^= key;

		as2_1[2] += (char) ((int) s4);
		char[] c2 = new char[as3.length];
		// Output length equals `s3`'s length; each char is `s3[i]` XORed with `as1[(i + 3) % 4]`
		// after `CharArrays.mix` updates the buffers, then XORed with `keyMask`.
		for (int i = 0; i < as3.length; i++) {
			CharArrays.mix(as1, as2_1, i);
			c2[i] = (char) ((long) ((int) as3[i] ^ (int) as1[(i + 3) % 4]) ^ keyMask);
		}
		return new String(c2);
	}
}
