/*
 * Shows a terms dialog whose title, message and button labels are decoded at run time by two
 * static helpers. Accepting stores a false flag in private shared preferences, clears
 * MobilityService.termsPending and closes the activity; declining closes it with nothing recorded.
 */
package fenronor.pd.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import java.io.UnsupportedEncodingException;

public class TermsAndConditions extends Activity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept so the anonymous listeners can reach the activity, since this inside them is the
		// listener.
		final Activity activity = this;
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(decode("",
				17, 288, 17, true).intern());
		alertDialog.setMessage(message);
		alertDialog.setButton(decode("",
				4, 289, 6, false).intern(), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				SharedPreferences sharedPref = activity
						.getSharedPreferences(decodeString("")
								.intern(), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putBoolean(decodeString("").intern(), false);
				// commit writes synchronously, so the flag is stored before the activity finishes.
				editor.commit();
				MobilityService.termsPending = false;
				activity.finish();
			}
		});
		alertDialog.setButton2(decode("",
				6, 289, 7, false).intern(), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		});
		alertDialog.show();
	}

	/**
	 * Field initializers run during construction, so the message is ready before onCreate reads
	 * it.
	 */
	private final String message = decode("",
			62, 282, 2489, false).intern();

	private static char[] alphabet = {};
	private static int alphabetShift = 280;

	// Maps each byte (read back to front) through the alphabet table.
	private static String decodeString(String message) {
		byte[] alphabetBytes;
		try {
			alphabetBytes = message.getBytes("");
		} catch (final UnsupportedEncodingException e) {
			// Wrapped as unchecked so callers need not declare the exception.
			throw new RuntimeException(e);
		}
		final char[] alphabet_ = alphabet;
		final int alphabetShift_ = alphabetShift;
		final char[] result = new char[alphabetBytes.length];
		for (int iii = 0, l = 0 + result.length; iii < l; iii++) {
			final char c = (char) (alphabetBytes[iii] + 127);
			// Each byte plus 127 indexes the table, then alphabetShift is subtracted; a zero byte
			// reads entry 127.
			result[result.length - 1 - iii] = (char) (alphabet_[c] - alphabetShift_);
		}
		return new String(result);
	}

	private static int k = 191;

	// Shifts each char, rotates the result by srcBegin and optionally reverses it.
	private static String decode(final String m, final int srcBegin, int srcEnd, final int dstBegin, final boolean is) {
		// dstBegin is the output length, so m must hold at least that many chars.
		final char[] result = new char[dstBegin];
		final char[] chars = (char[]) m.toCharArray();
		for (int iii = 0, l = 0 + result.length; iii < l; iii++) {
			final char result_ = (char) (chars[iii] + srcEnd);
			// The net shift is srcEnd minus k, so 289 adds 98 to each char.
			result[iii] = (char) (result_ - k);
		}
		if (srcBegin > 0) {
			// Moves the first srcBegin chars to the end, so with dstBegin 7 and srcBegin 6,
			// abcdefg becomes gabcdef; the snapshot is needed because each copy overwrites chars
			// the other still reads.
			char[] resample = new char[dstBegin];
			System.arraycopy(result, 0, resample, 0, dstBegin);
			System.arraycopy(resample, 0, result, dstBegin - srcBegin, srcBegin);
			System.arraycopy(resample, srcBegin, result, 0, dstBegin - srcBegin);
		}
		if (is) {
			char[] resample = new char[dstBegin];
			for (int iii = 0, l = 0 + resample.length; iii < l; iii++) {
				final char c = result[result.length - iii - 1];
				resample[iii] = c;
			}
			return new String(resample);
		}
		return new String(result);
	}
}
