/*
 * Builds raw GSM SMS-DELIVER PDUs and broadcasts them as the system's SMS-received intent. With
 * the app closed and SMS inbox monitoring on, it checks that only a message carrying a $PWS
 * position is written, as a .pwsmsloc file holding the sender and the position, and that a
 * notification is posted on a channel the system knows. pdu encodes one message and receive wraps
 * it in the broadcast. receive then idles the main looper so the manifest receiver has run before
 * the assertions.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SMSReceiverTest {

	// a GSM SMS-DELIVER PDU from an international number, the text in UCS-2
	static byte[] pdu(String from, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The address is semi-octet digits without the leading "+", padded with F to an even
		// count: "+15551234567" has 12 characters, so F is added, giving "15551234567F", 12
		// nibbles in 6 bytes.
		String digits = from.substring(1) + (from.length() % 2 == 0 ? "F" : "");
		// 0 is an empty service-centre address and 4 is the PDU's first octet. The address length
		// counts digits, not bytes (11 here), and 0x91 marks an international number.
		out.write(0); out.write(4); out.write(from.length() - 1); out.write(0x91);
		for (int i = 0; i < digits.length(); i += 2)
			out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		// Protocol identifier 0, then data coding scheme 8 (UCS-2), which is why the text is
		// encoded as UTF-16BE below.
		out.write(0); out.write(8);
		// The seven-octet service-centre timestamp the format requires; the test checks nothing
		// about it.
		out.write(new byte[] { 0x42, 0x10, 0x21, 0x21, 0x43, 0, 0 }, 0, 7);
		byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
		// For UCS-2 the length counts octets, two per character for these texts. write keeps only
		// the low 8 bits, so the texts must stay short.
		out.write(ud.length);
		out.write(ud, 0, ud.length);
		return out.toByteArray();
	}

	private static void receive(Context app, String from, String text) {
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu(from, text) });
		// Sent as an ordered broadcast with the action the system uses, so the receiver registered
		// in the manifest gets it.
		app.sendOrderedBroadcast(sms, null);
		// Idling runs the queued broadcast now, so the file checks that follow see its effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void positionIsSavedWhileTheAppIsClosed() throws Exception {
		// registered in the manifest; closed app: no main activity
		Context app = RuntimeEnvironment.getApplication();
		PathAwayPro.mainActivity = null; // closed, also when an earlier test in this JVM started it
		// commit writes synchronously, so the receiver already sees monitoring turned on.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("monitorSMSInbox", true).commit();
		// The folder is created up front so listFiles returns an empty array rather than null for
		// the first check.
		File dir = new File(Environment.getExternalStorageDirectory(), "PathAway");
		dir.mkdirs();

		receive(app, "+15551234567", "see you at noon");
		// A message without a position saves nothing.
		assertEquals(0, dir.listFiles().length);

		receive(app, "+15551234567", "at $PWS,43.6532,-79.3832,120");
		// Only the position files are counted.
		File[] saved = dir.listFiles((d, name) -> name.endsWith(".pwsmsloc"));
		assertEquals(1, saved.length);
		// The file holds the sender, a newline, then the text from $PWS on; the leading "at " is
		// dropped.
		assertEquals("+15551234567\n$PWS,43.6532,-79.3832,120", new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8));
		// posted on a channel the system knows, so it is shown
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		assertNotNull(nm.getNotificationChannel(shadowOf(nm).getAllNotifications().get(0).getChannelId()));
	}
}
