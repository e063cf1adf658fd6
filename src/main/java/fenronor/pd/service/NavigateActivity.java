package fenronor.pd.service;

import fenronor.pd.internal.ActivityHelper;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.nio.charset.Charset;
import java.util.Calendar;

public class NavigateActivity extends ListActivity {
	
	NavigateActivity self;
	private ActivityHelper helper;
	
	private Thread worker = null;
	private String[] uris = null;
	String[] titles = null;
	private String[] actions = null;
	String[] messages = null;
	private ArrayAdapter<String> adapter = null;
	
	private static long key = -7337095336223552540L;
	private static int counter = 1;
	private static char[] table = {};

	// State of the dialog label decoder
	private static boolean charIndices = true;
	private static boolean useInputBytes = true;
	private static char[] labelTable = {};
	private static int labelShift = 77;
	private static int labelParity = 0;
	private static int labelPhase = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
	    super.onCreate(savedInstanceState);
	    self = this;
	    helper = new ActivityHelper(self);
    	Resources r = getResources();
    	Context c = getApplicationContext();
    	String packageName = getApplicationContext().getPackageName();
		String str1 = decoded(6, '\u00c1', 2);
		String str2 = decoded(18, '\u6d1a', 8);
		String name = packageName + decoded(1, '\u4890', 0).intern() + str1.intern() + decoded(1, '\0', 1).intern() + str2.intern();
    	setTitle(r.getString(c.getResources().getIdentifier(name, null, null))); 
    	setTitleColor(Color.GRAY); 

		switch ((getIntent().getExtras() == null) ? 45 : 16) {
		case 45:
			break;
		case 16: {
			uris = getIntent().getExtras().getStringArray(decoded(8, '\0', 26).intern());
			titles = getIntent().getExtras().getStringArray(decoded(7, '\u2b75', 34).intern());
			actions = getIntent().getExtras().getStringArray(decoded(7, '\0', 41).intern());
			messages = getIntent().getExtras().getStringArray(decoded(5, '\0', 48).intern());
			long timestamp = getIntent().getExtras().getLong(decoded(4, '\u3a3e', 53).intern());
			Calendar date = Calendar.getInstance();
			date.setTimeInMillis(timestamp);
			int hour = date.get(Calendar.HOUR_OF_DAY);
			int minute = date.get(Calendar.MINUTE);
			int month = date.get(Calendar.DAY_OF_WEEK);
			String[] months = new String[]{decoded(6, '\u8270', 57).intern(), decoded(6, '\u8270', 57).intern(), decoded(6, '\uce05', 63).intern(), decoded(7, '\0', 69).intern(), decoded(9, '\ue48b', 76).intern(), decoded(8, '\u6c70', 85).intern(), decoded(6, '\0', 93).intern(), decoded(8, '\u5f61', 99).intern(),};
			String time = months[month] + decoded(1, '\0', 107).intern() + hour + decoded(1, '\u4890', 0).intern() + minute;
			setTitle(time);
		
			switch ((uris == null) ? 77 : 82) { case 77: 
			    default: break; 
				case 82: 
					switch ((titles != null) ? 32 : 6) { case 32: 
							switch ((actions != null) ? 12 : 3) { case 12: 
								adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles);
						        setListAdapter(adapter);
						    default: 
						    case 3: 
						    	break; 
							} 
						} 
					} 
			getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() { 
				  @Override
				  public final boolean onItemLongClick(AdapterView<?> av, View view, int position, long id) { 
					  	decodeLabel("").intern();
					  	switch ((messages != null) ? 41 : 12) { case 41: 
					  			String message = messages[position];
					  			String title = titles[position];
								AlertDialog alertDialog = new AlertDialog.Builder(self.self).create();
								alertDialog.setTitle(title);
								alertDialog.setMessage(message);
								alertDialog.setCancelable(false);
								alertDialog.setButton(decodeLabel("").intern(), 
									new DialogInterface.OnClickListener() { 
			        				  @Override
			        				  public final void onClick(DialogInterface dialog, int whichButton) { 
					        		  } 
				        		} 
				        		); 
								alertDialog.show(); 
					  	} 
			        	return true; 
				  } 
			}			
			);
			break;
		}
		}
	}
	
	// Decodes a string from the table, masking each char by its index and the magic value
	private static String decoded(final int length, final char magic,
			final int offset) {
		char[] result = new char[length];
		for (int i = 0; i < length; i++) {
			switch ((counter + 47) % 2 != 0 ? 1 : 0) {
				case 0:
					result[i] = (char) (NavigateActivity.table[offset + i]
							^ (i * NavigateActivity.key) ^ magic);
				default:
					result[i] = (char) (NavigateActivity.table[offset + i]
							^ (i * NavigateActivity.key) ^ magic);
			}
		}
		return new String(result);
	}

	@Override 
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id); 
		String uri = uris[position];
		String action = actions[position];
		switch ((uri == null) ? 1 : 6) { case 6: 
	    	String action1;
			switch (((action1 = action) == null) ? 21 : 6) { case 21:
				finish();
				return;
			case 6: 
				Intent myIntent = new Intent(action1, Uri.parse(uri)); 
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(myIntent); 
				finish();
				return;
			} 
	    default: 
	    case 1: 
	    	finish();
	}      
	} 
	
	// Decodes a dialog label by looking up its reversed bytes in the label table
	private static String decodeLabel(final String s) {
		final byte[] b = s.getBytes(Charset.forName("ISO-8859-1"));
		final char[] lookup = NavigateActivity.labelTable;
		final int shift = NavigateActivity.labelShift;

		switch (useInputBytes ? 0 : 1) {
		case 1:
			switch (charIndices ? 10 : 89) {
			case 89: {
				final int[] indices = {};
				final char[] name = new char[indices.length];
				for (int i = 0, l = indices.length; i < l; ++i) {
					name[i] = (char) (lookup[indices[l - 1 - i] - 127] - shift);
				}
				return new String(name);
			}
			default: {
				final char[] indices = {};
				final char[] name = new char[indices.length];
				for (int i = 0, l = indices.length; i < l; ++i) {
					int next = labelParity + 85;
					labelPhase = next % 128;
					name[i] = (char) (lookup[indices[l - 1 - i] - 127] - shift);
				}
				return new String(name);
			}
			}
		default: {
			final char[] name = new char[b.length];
			for (int i = 0, l = b.length; i < l; ++i) {
				int next = labelPhase + 43;
				labelParity = next % 128;
				name[i] = (char) (lookup[b[l - 1 - i] + 127] - shift);
			}
			return new String(name);
		}
		}
	}
}
