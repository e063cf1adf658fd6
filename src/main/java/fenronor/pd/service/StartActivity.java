package fenronor.pd.service;

import fenronor.pd.internal.CharArrays;
import fenronor.pd.internal.AnalyticsLogger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

public class StartActivity extends Activity {
	private static int counter = 1;
	private static char mask = '\u84cd';
	final StartActivity self = this;

	// Table and key of the shortcut strings
	private static char[] shortcutTable = {};
	private static long shortcutKey = -7317440682207742169L;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final AlertDialog alertDialog = new AlertDialog.Builder(StartActivity.this).create();
		alertDialog.setTitle(decrypt(1733005813,"","",'\uefa1',"").intern());
		alertDialog.setMessage(decrypt(1402891255,"","",'\udb5f',"").intern());
		alertDialog.setButton(decrypt(0,"","",'\u6fd4',"").intern(), 
			new DialogInterface.OnClickListener() {
      			@Override
      			public void onClick(DialogInterface dialog, int which) {
      				Intent shortcut = new Intent(decode(0, '\0', 44).intern());

    	    		Context c = getApplicationContext();
    	    		ApplicationInfo app = getApplicationInfo();
    	    		
    	    		shortcut.putExtra(decode(44, '\ufb76', 34).intern(), decode(78, '\ud795', 11).intern());
    	    		shortcut.putExtra(decode(89, '\u8fed', 9).intern(), false);

    	    		ComponentName comp = new ComponentName(app.packageName, decode(98, '\0', 31).intern());

    	    		shortcut.putExtra(decode(129, '\u65ae', 36).intern(),
    	    		    new Intent(decode(165, '\0', 26).intern()).setComponent(comp));

    	    		String type = decode(191, '\udc40', 8).intern();
    	    		String entry = decode(199, '\0', 9).intern();
    	    		String iconName = c.getPackageName() + decrypt(1620011816, "", "", '\u87ce', "").intern() + type
    	    				+ decrypt(1060022121, "", "", '\u64e3', "").intern() + entry;
    	    		Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(getApplicationContext(), c.getResources().getIdentifier(iconName, null, null));
    	    		shortcut.putExtra(decode(208, '\u505f', 43).intern(), icon);
    	    		sendBroadcast(shortcut);
      				
      				Intent intent = new Intent(decode(251, '\u8db6', 33).intern());
					intent.setClassName(self.getPackageName(), decode(251, '\u8db6', 33).intern());
					startService(intent);
			    	AnalyticsLogger.getInstance().log(ServiceLoggingSettings.LogType.INFO, decode(284, '\ue64c', 57).intern());
					
					finish();
				} 
			} 
		); 
		alertDialog.setButton2(decrypt(1553530131,"","",'\0',"").intern(), 
			new DialogInterface.OnClickListener() {
      			@Override
      			public void onClick(DialogInterface dialog, int which) {
					finish();
				} 
			} 
			); 

		alertDialog.show(); 
	}
	
	// Decrypts a string with a key that is advanced for every char
	static String decrypt(int shift, String state, String encoded, char keyMask, String key) {
		char[] keyChars;
		switch ((counter + 91) % 2 != 0 ? 1 : 0) {
		case 0:
			keyChars = key.toCharArray();
			break;
		default:
			keyChars = key.toCharArray();
		}
		char[] data;
		switch ((counter + 89) % 2 != 0 ? 1 : 0) {
		case 0:
			data = encoded.toCharArray();
			break;
		default:
			data = encoded.toCharArray();
		}
		char[] stateChars = state.toCharArray();
		final char[] roundKey = keyChars.clone();
		final char[] roundState = stateChars.clone();
		roundKey[0] = (char) (roundKey[0] ^ keyMask);
		roundState[2] = (char) (roundState[2] + (char) shift);
		final int length = data.length;
		char[] result = new char[length];
		for (int t = 0; t < length; t++) {
			CharArrays.advance(roundKey, roundState, t);
			final char keyChar = roundKey[(t + 3) % 4];
			final char dataChar = data[t];
			final char mixed = (char) (dataChar ^ keyChar);
			result[t] = (char) (mixed ^ mask);
		}
		return new String(result);
	}
	
	private static String decode(final int offset, final char magic,
			final int length) {
		char[] result = new char[length];
		for (int i = 0; i < length; i++)
			result[i] = (char) (StartActivity.shortcutTable[offset + i]
					^ (i * StartActivity.shortcutKey) ^ magic);
		return new String(result);
	}
}
