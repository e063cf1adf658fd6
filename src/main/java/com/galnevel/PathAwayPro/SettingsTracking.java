/*
 * Builds the track recording settings screen in code, fills its starting values from the native
 * library into fields, and writes them back through the same library when savePrefs runs.
 * createPreferenceHierarchy first reads the native settings, then addPrefsTrackingItems turns the
 * fields into checkboxes, lists and text fields. Every preference is non-persistent, so the
 * fields, which change listeners update, hold the working state between building and saving. The
 * interval category shows either the time list or the distance field, and onPreferenceChange swaps
 * them when the record-by bits change. The smoothing controls are built only when Globals.edition
 * is at least 35, and savePrefs uses the same check before reading them back.
 */
package com.galnevel.PathAwayPro;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import java.util.Locale;

public class SettingsTracking extends PWPreferenceActivity implements Preference.OnPreferenceChangeListener {
	
	/**
	 * Set in createPreferenceHierarchy before any getter runs; every read and write of settings on
	 * this screen goes through it.
	 */
	NativeLib nativeLib;
	
	/**
	 * Both interval controls are kept in fields because only one is attached to the interval
	 * category at a time, and onPreferenceChange needs the detached one to add it back.
	 */
	ListPreference trackingPrefsTimeIntervalList;
	EditTextPreference editTextTrackingDistIntervalPref; 
	
	/**
	 * Bit set read from the native library: bit 0 is the record on/off flag and bits 2 and 3 pick
	 * recording by time or by distance.
	 */
	int gTrackRecordBy = 0;				// what to use for time interval
	int gTrackPrecision = 0;			// index into array of tracking precision options
	
	// track recording flags
	static int 	TRACKRECORD_BYTIME	  = (1 << 2);
	/**
	 * This screen only sets BYTIME or BYDIST; the 3D-only and manual-start bits are never changed
	 * here and stay as the native value had them.
	 */
	static int 	TRACKRECORD_BYDIST	  = (1 << 3);
	static int 	TRACKRECORD_3DONLY	  = (1 << 4);
	static int 	TRACKTIMER_MANUALSTART = (1 << 6);
	
	/**
	 * savePrefs clears bits 0 and 1 of gTrackRecordBy with 0xfc, then ORs in one of these two
	 * values according to the record checkbox.
	 */
	static int 	TRACKRECORD_OFF = 0;
	static int 	TRACKRECORD_ON = 0x01;		
	
	/**
	 * Falls back to 10 when the typed text cannot be parsed as a float.
	 */
	float gDistIntervalVal = 0;			// interval distance for collecting positions
	float gElevationCorrection = 0; 	// elevation correction from gps to baro

	String gElevationUnits = "";		// new units labels
	String gSpeedUnits = "";
	String gLocDistUnits ="";
	
	// Return values for settings at a minimum distance
	int gCompressTrack = 0;	// Track choices
	/**
	 * The slow and fast minimum distances can be edited on this screen; gMoveFactorTargetFt is
	 * only read and then passed back unchanged in savePrefs.
	 */
	float gMoveFactorFt = 0; 
	float gMoveSlowFactorFt = 0; 
	float gMoveFactorTargetFt = 0;
	/**
	 * Bits of gCompressTrack, each driven by one of the smoothing checkboxes.
	 */
	private static int	TRACKCOMPRESSION_MINDISTANCE = 0x0001;
	private static int  TRACKCOMPRESSION_COURSECHANGE = 0x0002;

	public SettingsTracking() {
	}
	
	/**
	 * Builds the two-entry mode list whose entry values are the strings "0" and "1", so
	 * onPreferenceChange can parse the choice as an index. For example, gTrackRecordBy 0x05 has
	 * bit 2 set, so controlIdx becomes 0 and the summary shows the by-time label; if neither mode
	 * bit is set, the by-distance entry is shown.
	 */
	private ListPreference addPrefsTrackingIntervalTypesList() {  
			
		ListPreference list = new ListPreference(this);
		int controlIdx = 1;   // default to measure by distance
		
		// recording by time selects the first entry
		if (  (gTrackRecordBy & TRACKRECORD_BYTIME) != 0)
			controlIdx = 0;
		
		String[] strListEntryValues = { getResources().getString( R.string.pw58bytimestring ),
										getResources().getString(R.string.pw58bydiststring)};
		list.setEntries( strListEntryValues );
		
		int count = strListEntryValues.length; 
		
		// This list contains index values and must not change
		String[] strListEntryDeps = new String[ count ];
		for( int i=0; i<count; i++) {
			strListEntryDeps[ i ] = Integer.toString( i );
		}
		list.setEntryValues( strListEntryDeps );
		
		list.setDialogTitle(R.string.pw54trackrecordingintervalstring );
		// Non-persistent, so nothing is stored by the preference system; the choice only reaches
		// the native library through gTrackRecordBy in savePrefs.
		list.setKey("prefstrackingintervaltypes");  // used in onPreferenceChange()to identify
	    list.setPersistent( false );
	    list.setOnPreferenceChangeListener( this );
	    
	    // show what is now being used
	    list.setTitle( R.string.pw54trackrecordingintervalstring );
	    list.setSummary( strListEntryValues[ controlIdx ] );
	    list.setValueIndex( controlIdx );
	    return list;
	}
	
	/**
	 * Builds the time interval list from one resource string of labels separated by '|', with the
	 * values "0".."n-1" as entry values. It seeds gTrackPrecision from the native saved index, so
	 * saving without touching the list writes the same index back.
	 */
	private ListPreference addPrefsTimeIntervalsList() {
		// Create a list-based preference.
		ListPreference list = new ListPreference(this);
		
		String opts = getResources().getString(R.string.trackingprefsprecisionstringlist);
		
		// split takes a regular expression, so the pipe must be escaped to split on a literal '|'.
		String[] strListEntryValues = opts.split("\\|");
		list.setEntries( strListEntryValues );
		
		int count = strListEntryValues.length; 
	    String[] strListEntryDeps = new String[ count ];
	    for( int i=0; i<count; i++) {
	    	strListEntryDeps[ i ] = Integer.toString( i );
	    }
		
	    list.setEntryValues( strListEntryDeps );
	    list.setDialogTitle(R.string.pw58byrecordtrackbytimehelp);
		list.setKey("prefstrackingtimeintervallist");  // used in onPreferenceChange()to identify
	    list.setPersistent( false );
	    list.setOnPreferenceChangeListener( this );
	    
	    // INITIAL STATE
	    list.setTitle( R.string.trackingprefsbytimeeverylabel );
	    
	    // The saved index must be below the number of labels; with four labels, an index of 4
	    // would throw when indexing the array below.
	    int savedIndex = nativeLib.getTrackingTimeIntervalIndex();
	    gTrackPrecision = savedIndex;
	    list.setSummary(strListEntryValues[savedIndex]);
	    list.setValueIndex( savedIndex );		
	    
		return list;
	}
	
	/*=================
	 * addPrefsTrackingItems()
	==================*/
	private void addPrefsTrackingItems( PreferenceScreen root ) {
		//~ region (record track 'yes/no')
	    
		CheckBoxPreference checkBoxRecordTrack = new CheckBoxPreference(this);
	    // No change listener is set on this checkbox; savePrefs finds it by this key and maps its
	    // state to bit 0 of gTrackRecordBy.
	    checkBoxRecordTrack.setKey("recordtrack_preference");
	    checkBoxRecordTrack.setPersistent(false);
	    checkBoxRecordTrack.setTitle(R.string.trackingprefsrecordtrackcheckbox);
	    checkBoxRecordTrack.setSummary(R.string.pw58trackloghelp );
	    checkBoxRecordTrack.setChecked( (gTrackRecordBy & TRACKRECORD_ON) != 0); 
	    
	    root.addPreference(checkBoxRecordTrack);
	    //~ endregion
	    
	    //~ =================
	    // PrefsTracking INTERVAL Items 
		//~ =================
	    PreferenceCategory intervalCategory = new PreferenceCategory( this );
	    intervalCategory.setTitle( R.string.pw54trackrecordingintervalstring);
	    // onPreferenceChange looks the category up by this key when it swaps the two interval
	    // controls.
	    intervalCategory.setKey("trackingPrefIntervalCat");
	    intervalCategory.setPersistent( false );
	    root.addPreference( intervalCategory );
	    
	    // ==== Record Interval ====
	    intervalCategory.addPreference( addPrefsTrackingIntervalTypesList() );
	    	    
		//~ =================
	    // PrefsTracking BY DISTANCE
		//~ =================
	    editTextTrackingDistIntervalPref = new EditTextPreference(this);
	    editTextTrackingDistIntervalPref.setDialogTitle(getResources().getString(R.string.pw58byrecordtrackbydisthelp) + " (" + gElevationUnits + ")" );
	    
	    editTextTrackingDistIntervalPref.setKey("trackingPrefDistIntervalTextField");
	    editTextTrackingDistIntervalPref.setPersistent(false);
	    editTextTrackingDistIntervalPref.setTitle(R.string.trackingprefsbydisteverylabel );

	    // Passing true sets the edit box text as well as the summary; the listeners pass false
	    // because the dialog already holds what was typed.
	    setEditTextElevation ( editTextTrackingDistIntervalPref, 
								gDistIntervalVal, 
								true );

	    // Input Validation
	    editTextTrackingDistIntervalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
	        @Override
	        public boolean onPreferenceChange(Preference preference, Object newValue) {
	        	// Text that does not parse gives 10. Returning true lets the field keep the typed
	        	// text, so after typing "abc" the edit box holds "abc" while the summary shows
	        	// "10.00" with the units.
	        	String str = newValue.toString();
	        	try {
	        		gDistIntervalVal = Float.valueOf(str);
	        	} catch (Exception e) {
	        		gDistIntervalVal = 10;
	        	}
	        	
	        	setEditTextElevation ( (EditTextPreference)preference, gDistIntervalVal, false );
	        	return true;
	        }
	    });
	    
	    // save pointers to these two items so we can swap them out 
	    trackingPrefsTimeIntervalList = addPrefsTimeIntervalsList();

	    // Only the control that matches the current mode is attached at build time; the other
	    // stays built but detached until the mode list changes.
	    if ((gTrackRecordBy & TRACKRECORD_BYTIME) != 0 )
	    	intervalCategory.addPreference(trackingPrefsTimeIntervalList);	// record interval by time
	    else
		    intervalCategory.addPreference(editTextTrackingDistIntervalPref);	// record interval by distance
	    //~ endregion
	    
	    if (Globals.edition >= 35)  {
	    	//~ =================
		    //  TRACK COMPRESSION
			//~ =================
		    float threshold = nativeLib.getTrackingSlowThreshold();  
		    // The threshold is read once, when the screen is built, and is used only in the dialog
		    // messages of the slow and fast fields.
		    PreferenceCategory compressionCategory = new PreferenceCategory( this );
		    compressionCategory.setTitle( "Track Log Smoothing" );
		    compressionCategory.setKey("trackingPrefSmoothingCat");
		    compressionCategory.setPersistent( false );
		    root.addPreference( compressionCategory );
	
		    //~ region (MinDistanceInputs)
		    CheckBoxPreference checkBoxcoursechange = new CheckBoxPreference(this); 
		    checkBoxcoursechange.setKey("coursechange_preference");
		    checkBoxcoursechange.setPersistent(false);
		    checkBoxcoursechange.setTitle("Require on course change only");
		    checkBoxcoursechange.setSummary("Will result in fewer track points if travelling in a straight line");
		    checkBoxcoursechange.setChecked( (gCompressTrack & TRACKCOMPRESSION_COURSECHANGE) != 0); 
		    compressionCategory.addPreference(checkBoxcoursechange);
		    
		    CheckBoxPreference checkBoxMinDistance = new CheckBoxPreference(this); 
		    checkBoxMinDistance.setKey("mindistance_preference");
		    checkBoxMinDistance.setPersistent(false);
		    checkBoxMinDistance.setTitle("Minimum Distance to move");
		    checkBoxMinDistance.setSummary("Track point will only be recorded if travelled a minimum distance from the last point");
		    checkBoxMinDistance.setChecked( (gCompressTrack & TRACKCOMPRESSION_MINDISTANCE) != 0); 
		    compressionCategory.addPreference(checkBoxMinDistance);
		    
		    final EditTextPreference editTextmin_distance_slow = new EditTextPreference(this);
		    editTextmin_distance_slow.setDialogTitle("Slow Speed Minimum Distance (" + gElevationUnits + ")" );
		    editTextmin_distance_slow.setDialogMessage("Set Slow Speed Minimum Distance before recording a log point( less than " + threshold + " " + gSpeedUnits + ") " );
		    editTextmin_distance_slow.setKey("trackingPrefSlowMinDistanceTextField");
		    editTextmin_distance_slow.setPersistent(false);
		    editTextmin_distance_slow.setTitle("Slow Speed Minimum distance to move before recording a log point" );
	
		    setEditTextElevation ( editTextmin_distance_slow, 
									gMoveSlowFactorFt, 
									true );
	
		    // Input Validation
		    editTextmin_distance_slow.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
		        @Override
		        public boolean onPreferenceChange(Preference preference, Object newValue) {
		        	String str = newValue.toString();
		        	try {
		        		// Text that does not parse leaves gMoveSlowFactorFt as it was, unlike the
		        		// interval field, which falls back to 10; the summary is then redrawn with
		        		// the old value.
		        		gMoveSlowFactorFt = Float.valueOf(str);
		        	} catch (Exception e) {
		        	}
		        	setEditTextElevation ( (EditTextPreference) preference, gMoveSlowFactorFt, false);
		        	return true;
		        }
		    });
	
		    compressionCategory.addPreference(editTextmin_distance_slow);	// slow speed min distance to move
		    
		    final EditTextPreference editTextmin_distance = new EditTextPreference(this);
		    editTextmin_distance.setDialogTitle("Fast Speed Minimum Distance (" + gElevationUnits + ")");
		    editTextmin_distance.setDialogMessage("Set Fast Speed Minimum Distance before recording a log point( greater than " + threshold + " " + gSpeedUnits + ")");
		    editTextmin_distance.setKey("trackingPrefFastMinDistanceTextField");
		    editTextmin_distance.setPersistent(false);
		    editTextmin_distance.setTitle("Fast Speed Minimum distance to move before recording a log point" );
	
		    setEditTextElevation ( editTextmin_distance, 
									gMoveFactorFt, 
									true );
	
		    // Input Validation
		    editTextmin_distance.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
		        @Override
		        public boolean onPreferenceChange(Preference preference, Object newValue) {
		        	String str = newValue.toString();
		        	try {
		        		// Same rule as the slow field: text that cannot be parsed keeps the
		        		// previous fast distance.
		        		gMoveFactorFt = Float.valueOf(str);
		        	} catch (Exception e) {
		        	}
		        	setEditTextElevation ( (EditTextPreference) preference, gMoveFactorFt, false);
		        	return true;
		        }
		    });
	
		    compressionCategory.addPreference(editTextmin_distance);	// fast speed min distance to move
		    //~ endregion
		    
		    Preference restorePrefsTracking = new Preference( this );
		    restorePrefsTracking.setKey("restoreCompressDefaults");
		    restorePrefsTracking.setPersistent( false );
		    restorePrefsTracking.setTitle( R.string.pw50restoredefaultsstring);

		    // The native library resets compression to its defaults, and the fields are re-read
		    // from it. The two distance fields, text included, and both checkboxes are then
		    // refreshed by key, so the screen matches the restored values. savePrefs still writes
		    // the checkbox states and fields back later.
		    restorePrefsTracking.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    	  public boolean onPreferenceClick(Preference p) {
		    	    
		    		  setDefaultTrackingCompression();
		    		  final EditTextPreference p2 = (EditTextPreference) getPreferenceScreen().findPreference("trackingPrefSlowMinDistanceTextField");
		    		  setEditTextElevation ( p2, gMoveSlowFactorFt, true );
		    		  
		    		  final EditTextPreference p3 = (EditTextPreference) getPreferenceScreen().findPreference("trackingPrefFastMinDistanceTextField");
		    		  setEditTextElevation ( p3, gMoveFactorFt, true );
		    		  
		    		  CheckBoxPreference cp = (CheckBoxPreference) getPreferenceScreen().findPreference("mindistance_preference");
		    		  cp.setChecked((gCompressTrack & TRACKCOMPRESSION_MINDISTANCE) != 0);
		    		  
		    		  cp = (CheckBoxPreference) getPreferenceScreen().findPreference("coursechange_preference");
		    		  cp.setChecked((gCompressTrack & TRACKCOMPRESSION_COURSECHANGE) != 0);
		    		  
		    		  return true;
		    	  }
		    	});
		    compressionCategory.addPreference(restorePrefsTracking);
	    }
	    
	    //~ =================
	    //  GPS ALTITUDE CORRECTION
		//~ =================
	    PreferenceCategory gpsCategory = new PreferenceCategory( this );
	    gpsCategory.setTitle( R.string.pw59gpscorrectionsstring);
	    gpsCategory.setPersistent( false );
	    root.addPreference( gpsCategory );
	    
		EditTextPreference editTextGPSAltCorrection = new EditTextPreference(this);
	    editTextGPSAltCorrection.setDialogTitle(getResources().getString( R.string.gpsadvancedelecorrectionlabel) + " (" + gElevationUnits + ")" );
	    editTextGPSAltCorrection.setDialogMessage(getResources().getString(R.string.pw59gpscorrectionssummarystring));
	    editTextGPSAltCorrection.setKey("trackingPrefElevationCorrectionTextField");
	    editTextGPSAltCorrection.setPersistent(false);
	    // A preference holds a single change listener, so the anonymous listener attached below
	    // takes the place of this one.
	    editTextGPSAltCorrection.setOnPreferenceChangeListener(this); 
	    editTextGPSAltCorrection.setTitle(R.string.gpsadvancedelecorrectionlabel);
	    
	    setEditTextElevation ( editTextGPSAltCorrection, 
								gElevationCorrection, 
								true );
	    
	    gpsCategory.addPreference( editTextGPSAltCorrection );	// ALT correction

	    // Input Validation
	    editTextGPSAltCorrection.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
	        @Override
	        public boolean onPreferenceChange(Preference preference, Object newValue) {
	        	String str = newValue.toString();
	        	try {
	        		// Text that does not parse gives a correction of 0.
	        		gElevationCorrection = Float.valueOf(str);
	        	} catch (Exception e) {
	        		gElevationCorrection = 0;
	        	}
	        	
	        	setEditTextElevation((EditTextPreference)preference, gElevationCorrection, false);
	        	return true;
	        }
	    });
		//~ endregion
	}   
	    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		getIntent().getExtras();
	
		// createPreferenceHierarchy loads the native settings before it builds the controls that
		// show them.
		setPreferenceScreen( createPreferenceHierarchy( ) );
		getPreferenceScreen().setOnPreferenceChangeListener(this);
	}

	/**
	 * The list's entry values are index strings, so newValue "1" is parsed to 1 and selects the
	 * second label as the summary; the index is returned for the caller to store.
	 */
	private int setListSummaryChange( String itemID, Object newValue ) {
		
		ListPreference attribList = (ListPreference) getPreferenceScreen().findPreference( itemID ); 
		int index = Integer.parseInt( newValue.toString() );
		
		attribList.setSummary(attribList.getEntries()[index]);
		
		return index;
	}
	/*
	 * =================
	 * onPreferenceChange
	 * 
	 * return true ==> value is saved to XML file
	 * return false ==> do no write out value
	 *=================
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		
		boolean returnValue = true;
		String item = preference.getKey();
		
		// Index 0 means by time. Bits 2 and 3 are cleared with 0xf3, then exactly one of them is
		// set; for example, 0x05 with index 1 becomes 0x01 and then 0x09.
		if( item.equals( "prefstrackingintervaltypes" )) {
			int index = setListSummaryChange( item, newValue );      // get new index
			gTrackRecordBy &= 0xf3;
			
			gTrackRecordBy |= (index==0)? TRACKRECORD_BYTIME : TRACKRECORD_BYDIST; 
			
			PreferenceCategory btnCategory = (PreferenceCategory) getPreferenceScreen().findPreference("trackingPrefIntervalCat"); 
	        // Removing before adding keeps one interval control in the category, and the re-added
	        // control goes after the mode list.
	        if((gTrackRecordBy & TRACKRECORD_BYTIME) != 0)
	        {  
	           btnCategory.removePreference( editTextTrackingDistIntervalPref );
	           btnCategory.addPreference( trackingPrefsTimeIntervalList );	
	        }
	        else
	        {
	           btnCategory.removePreference( trackingPrefsTimeIntervalList );
	           btnCategory.addPreference( editTextTrackingDistIntervalPref );
	        }
	    }
	    else if( item.equals( "trackingPrefDistIntervalTextField" )) {
	    	 // Same parsing and fallback of 10 as the field's own listener, but this summary is
	    	 // drawn with the distance units label.
	    	 String str = newValue.toString();
	    	 try {
	    		 gDistIntervalVal = Float.valueOf(str);
	    	 } catch (Exception e) {
        		gDistIntervalVal = 10;
	    	 }
	    	 
	    	 setEditTextDistValue ( (EditTextPreference) editTextTrackingDistIntervalPref, gDistIntervalVal, false );
	    }
	    else if( item.equals( "trackingPrefElevationCorrectionTextField" )) {
	    	gElevationCorrection = Float.valueOf(newValue.toString());
	    	setEditTextElevation ( (EditTextPreference)editTextTrackingDistIntervalPref, gElevationCorrection, false );
	    }
		else if( item.equals( "prefstrackingtimeintervallist" )) {   
			// Only the index is kept; savePrefs passes it to the native library.
			gTrackPrecision = setListSummaryChange( item, newValue );  // get new index
		}
		
		return returnValue;
	}
	
	/**
	 * Called at start and again after defaults are restored, so the fields always mirror the
	 * native compression settings.
	 */
	private void getPrefsTrackingCompressionSettings() {
		  gCompressTrack = nativeLib.getTrackingCompression();
		  gMoveFactorFt = nativeLib.getTrackingMinDistance();
		  gMoveSlowFactorFt = nativeLib.getTrackingMinSlowDistance();
		  gMoveFactorTargetFt = nativeLib.getTrackingMinDistanceTarget();
	}
	
	/**
	 * Must run before addPrefsTrackingItems, which reads these fields and unit labels to set the
	 * initial checks, texts, summaries and dialog titles.
	 */
	private void getPrefsTrackingSettings() {
		
		gTrackRecordBy = nativeLib.getPrefsTrackingTrackRecordBy();
		gDistIntervalVal = nativeLib.getTrackingDistInterval();
		gElevationCorrection = nativeLib.getTrackingElevationCorrection();
		gElevationUnits = nativeLib.getElevationUnitsFullStr();
		gLocDistUnits = nativeLib.getDistUnitsLabel();

		gSpeedUnits = nativeLib.getSpeedUnitsLabel();
		getPrefsTrackingCompressionSettings();
		
		return;
	}

	/**
	 * The native reset has to come first, so that the re-read picks up the default values.
	 */
	private void setDefaultTrackingCompression() {
		  nativeLib.setDefaultTrackingCompression();
		  getPrefsTrackingCompressionSettings();
	}
	
	//~ region XML creating code...
	/*~ =================
     *  PrefsTracking ITEMS 
     * =================*/
	private PreferenceScreen createPreferenceHierarchy( ) {
		// Root
		PathAwayApp appState = (PathAwayApp)getApplicationContext();

		nativeLib = Globals.getNativeLib();
		nativeLib.setActiveActivity(this);	// set us to new active activity (so old ones can clean up if needed)
		
		// Fills the fields that addPrefsTrackingItems reads below.
		getPrefsTrackingSettings();
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		
	    setTitle( R.string.pw41trackingstring );
	    addPrefsTrackingItems( root );

		return root;
	}

	/**
	 * Float.toString gives text like "10.0" for 10, followed by the distance units label.
	 */
	private void setEditTextDistValue( EditTextPreference item, float value, boolean bSetText ) {
		
		String sdist = Float.toString(value);
		
		if( bSetText ) {
			item.setText( sdist );
		}
		
		item.setSummary( sdist + " " +gLocDistUnits);
	}
	
	private void setEditTextSpeedValue( EditTextPreference item, float value, boolean bSetText ) {
		
		// Formats with the default locale, two decimals.
		String sdist = String.format("%.2f", value);
		
		if( bSetText ) {
			item.setText( sdist );
		}

		item.setSummary( sdist + " " +gSpeedUnits);
	}
	
	private void setEditTextElevation( EditTextPreference item, float value, boolean bSetText ) {
		
		// Locale.US keeps '.' as the decimal mark, so the text put in the box parses back with
		// Float.valueOf in the listeners; for example, 3.14159 becomes "3.14".
		String sValue = String.format(Locale.US, "%.2f", value);
		
		if( bSetText ) {
			item.setText( sValue );
		}

		item.setSummary( sValue+" "+gElevationUnits );
	}
	
	@Override 
	protected void onStop () {
		super.onStop();
		
	}
	
    /**
     * Reads the checkboxes by key, merges them into the bit fields, and writes every working field
     * to the native library. The smoothing part runs under the same edition check as the build, so
     * its checkboxes exist when they are looked up.
     */
    @Override
    public void savePrefs() {
    	
    	//~ region Tracking
    	CheckBoxPreference cp = (CheckBoxPreference) getPreferenceScreen()
                .findPreference("recordtrack_preference");
    	if( !cp.isChecked() ) {
    		// 0xfc clears bits 0 and 1 before the flag is set; for example, 0x09 becomes 0x08 when
    		// the box is unchecked and 0x09 when it is checked.
    		gTrackRecordBy &= 0xfc;
    		gTrackRecordBy |= TRACKRECORD_OFF;
    	}
	    else {
	    	gTrackRecordBy &= 0xfc;
	    	gTrackRecordBy |= TRACKRECORD_ON;
	    }

    	nativeLib.setTrackingTrackRecordBy(gTrackRecordBy);
    	nativeLib.setTrackingTimeIntervalIndex(gTrackPrecision);
		
		nativeLib.setTrackingDistInterval(gDistIntervalVal);
		
		nativeLib.setTrackingElevationCorrection(gElevationCorrection);
    	
    	// TRACK COMPRESSION
	    if (Globals.edition >= 35) {	
		    // Starting from 0 means only the two checkbox bits can end up set in the value that is
		    // sent.
		    gCompressTrack = 0;
		    cp = (CheckBoxPreference) getPreferenceScreen()
	           .findPreference("mindistance_preference");
		    if( cp.isChecked() )  
			{
				gCompressTrack |= TRACKCOMPRESSION_MINDISTANCE;
			} else {	
				gCompressTrack &= ~TRACKCOMPRESSION_MINDISTANCE;
			} 
		    
		    cp = (CheckBoxPreference) getPreferenceScreen()
	           .findPreference("coursechange_preference");
		    if( cp.isChecked() )  
			{
				gCompressTrack |= TRACKCOMPRESSION_COURSECHANGE;
			} else {	
				gCompressTrack &= ~TRACKCOMPRESSION_COURSECHANGE;
			} 
		    
		    // The target distance is passed back exactly as it was read in
		    // getPrefsTrackingCompressionSettings.
		    nativeLib.setTrackingCompression( gCompressTrack, gMoveFactorFt, gMoveSlowFactorFt, gMoveFactorTargetFt );
		}
	    //~ endregion
    }
}
