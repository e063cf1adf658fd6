/*
 * Builds the top-level settings menu as an activity. On creation it reads an optional start-screen
 * id, asks the native library for registration state, unit labels and feature support, and builds
 * a tree of non-persistent preference entries. Each entry either opens a sub-settings activity,
 * shows an upgrade prompt, or finishes with a "returnStatus" string for the caller to act on.
 * Sub-activity results come back through onActivityResult. There they are written to the native
 * library, kept in the position marker fields until savePrefs pushes them out, or passed on to the
 * caller. Helper methods also drive check box lists whose int flag words encode a nesting level
 * and radio group bounds.
 */
package com.galnevel.PathAwayPro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

/**
 * Settings activity and listener for preference changes on its root screen. The listener itself
 * accepts every change; the real work happens in per-entry click listeners and in
 * onActivityResult.
 */
public class Settings extends PWPreferenceActivity implements OnPreferenceChangeListener {
    private static final String TAG = "Settings";

    private static int LIST_NONE=0;
    private static int LIST_TIME=1;
    private static int LIST_DIST=2;
	
    /**
     * Startup option bits. Each is a distinct power of two, so several can be ORed into one int
     * and tested with AND.
     */
    static int STARTUP_NEWTRIP=2;
    static int STARTUP_CONNECT=4;
    static int STARTUPGPS_NEWTRIP=8;
    
    /**
     * Track recording bits. OFF is zero, so it can only be tested by equality, while the other
     * values are single bits that can be combined.
     */
    static int TRACKRECORD_OFF=0;
    static int TRACKRECORD_ON=1;
    static int TRACKRECORD_BYTIME=4;
    static int TRACKRECORD_BYDIST=8;
    static int TRACKRECORD_3DONLY=16;
    static int TRACKTIMER_MANUALSTART=64;
    
    /**
     * Toggle mask, equal to the checked bit 0x1000 plus the three radio bits 0x0010, 0x0020 and
     * 0x0040, which add up to 0x0070. So 0x1000|0x0070 is 0x1070.
     */
    static int PWSLFLAG_ISTOGGLE=0x1000|0x0070;
    /**
     * The low four bits of a list flag word hold the entry's nesting level, 0 to 15.
     * checkBoxListEnableChildren compares these levels to find parents and children.
     */
    static int PWSLFLAG_LEVELMASK=0x000f;
    static int PWSLFLAG_RADIOSTART=0x0010;
    static int PWSLFLAG_RADIO=0x0020;
    static int PWSLFLAG_RADIOSTOP=0x0040;
    static int PWSLFLAG_STRisPTR=0x0080;
    static int PWSLFLAG_DOTDOTDOT=0x0100;
    static int PWSLFLAG_POPUP=0x0200;
    static int PWSLFLAG_EXITCLICK=0x0400;
    static int PWSLFLAG_MULTISTATE=0x2000;
    /**
     * Works out to 0x0070. A flag word ANDed with it is non-zero for any entry that belongs to a
     * radio group: its start, its middle or its end.
     */
    static int PWSLFLAG_RADIOMASK=PWSLFLAG_RADIO|PWSLFLAG_RADIOSTOP|PWSLFLAG_RADIOSTART;
    static int PWSLFLAG_NOEXIT=0x4000;
    
    /**
     * Bit that checkBoxListSetRadio sets or clears in the int list, so the list mirrors which
     * check box in a radio group is ticked.
     */
    static int PWSLFLAG_CHECKED=0x1000;

    /**
     * Request codes for startActivityForResult that onActivityResult switches on. They must not
     * collide with the literal codes used elsewhere in this class: 0, 1, 8, 9, 15, 60, 62, 67 and
     * 101 to 107.
     */
    private static final int SETTINGSACTIVITY_DASHBOARDPREFS=212;
    private static final int SETTINGSACTIVITY_ROUTELINETHICKNESS=213;

    
    /**
     * Assigned in createPreferenceHierarchy. savePrefs and onActivityResult dereference it, so
     * they depend on onCreate having built the tree first.
     */
    NativeLib nativeLib;
    
    /**
     * NMEA choice held as 0 or 1. It is loaded from the native library when the tree is built and
     * updated by the check box listener in addPrefsGPSItems.
     */
    int gUseNmea=0;
    
    /**
     * Unit labels that the setEditText helpers append to summaries. The distance and speed labels
     * are refreshed from the native library on every rebuild.
     */
    String gLocDistUnits="";
    String gElevationUnits = "";
    String gSpeedUnits="";
    
    /**
     * Working copy of the position marker style. It is loaded from the native library on each
     * rebuild and replaced by the marker dialog's result (request 0). savePrefs writes it back.
     */
    int positionMarkerIndex=0;
    int positionMarkerSize=0;
    int positionMarkerColor=0;
    
    /**
     * Capability flags read on each rebuild. gSupportsRadials also gates the position marker, line
     * style, time estimate, route and point entries, not only the radials entry.
     */
    boolean gSupportsLocalMaps = false;
    boolean gSupportsRadials = false;
    boolean gSupportsFolders = false;
    boolean gSupportsRemoteTracking=false;
	
    boolean gSupportsColorControl=false;
	boolean gSupportsTimeEstimateControl=false;
	boolean gSupportsAdvancedTrackingControl=false;
	boolean gSupportsAlarmControl=false;
	boolean gSupportsAdvancedRouting=false;
	boolean gSupportsPointSettings=false;
	boolean gSupportsPace = false;
	
	/**
	 * Entry to open at once after the tree is built. -1 means none, and only the value 3, the map
	 * display entry, is acted on.
	 */
	int gStartPrefsID=-1;
	
	/**
	 * Snapshots from the native library. Together with Globals.edition they decide which entries
	 * appear and which clicks turn into upgrade prompts.
	 */
	boolean gIsRegistered=false;
	boolean gHideUpgradeFeatures = false;
	
	public Settings(){
		super();
		
	}

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass must run first so the activity and its preference manager are ready
        // before the tree is created.
        super.onCreate(savedInstanceState);

    	// Extras are null when the activity is started without any, and then the -1 default stays.
    	// If a bundle exists without "prefsID", getInt returns 0. The switch in
    	// createPreferenceHierarchy has no case for 0, so nothing is auto-opened.
    	Bundle gotValues = getIntent().getExtras();
    	if (gotValues != null) {
    		gStartPrefsID = gotValues.getInt("prefsID");
    	}

    	// The screen is installed before the listener is attached, because the listener goes on
    	// whatever screen is current.
    	setPreferenceScreen(createPreferenceHierarchy());
    	getPreferenceScreen().setOnPreferenceChangeListener(this);    	

    }
	
    /**
     * Marker values are saved before the rebuild because createPreferenceHierarchy reloads them
     * from the native library. Reversing the order would throw away a choice just made in the
     * marker dialog. Clearing the screen to null first drops the old tree before the new one, with
     * fresh unit labels, takes its place.
     */
    private void saveAndReloadPrefs(){
    	savePrefs();
    	setPreferenceScreen(null);
    	setPreferenceScreen(createPreferenceHierarchy());    	
    }
    /**
     * When setVal is false, only the summary changes, which suits a value the widget has already
     * stored. Float.toString(2f) gives "2.0", so the summary reads "2.0" followed by a space and
     * the distance label.
     */
    private void setEditTextDistValue(EditTextPreference ep, float value, boolean setVal){
		String sValue = Float.toString(value);
		if(setVal)ep.setText(sValue);
		ep.setSummary(sValue+" "+gLocDistUnits);
    	
    }
    /**
     * Works like setEditTextDistValue but appends the speed label instead.
     */
    private void setEditTextSpeedValue(EditTextPreference ep, float value, boolean setVal){
		String sValue = Float.toString(value);
		if(setVal)ep.setText(sValue);
		ep.setSummary(sValue+" "+gSpeedUnits);
    	
    }
    /**
     * Works like setEditTextDistValue but appends the elevation label instead.
     */
    private void setEditTextElevation(EditTextPreference ep, float value, boolean setVal){
		String sValue = Float.toString(value);
		if(setVal)ep.setText(sValue);
		ep.setSummary(sValue+" "+gElevationUnits);
    	
    }
    /**
     * Finds the list by key, parses the new value as a decimal index and shows the entry at that
     * index as the summary. For example, "2" shows the third entry and returns 2. A value that is
     * not a number throws NumberFormatException, and an index past the entries throws an array
     * index exception.
     */
    private int setListSummaryChange(String stringID, Object newValue){
    	int new_index;
		ListPreference lp = (ListPreference) getPreferenceScreen().findPreference(stringID);
		new_index = Integer.parseInt(newValue.toString());
		lp.setSummary ( lp.getEntries()[new_index] );

    	return new_index;
    }
    
	/**
	 * Returning true lets the change go through; no preference change is ever refused here.
	 */
	public boolean onPreferenceChange(Preference pref, Object newValue){
    	
    	pref.getKey();
			
		return true;
	}
	

	
	/**
	 * Adds a GPS category holding one check box that mirrors gUseNmea. Both the category and the
	 * box are non-persistent, so the state lives only in the field and not in shared preferences.
	 */
	private void addPrefsGPSItems(PreferenceScreen thisScreen){
        
		PreferenceCategory prefcat = new PreferenceCategory(this);
		prefcat.setTitle(R.string.configuregpsstring);
		prefcat.setKey("gpsConfigCat");
		prefcat.setPersistent(false);
		thisScreen.addPreference(prefcat);
		
		CheckBoxPreference boolPref=null;
		
		boolPref = new CheckBoxPreference(this,null);
		boolPref.setKey("gUseNMEAState");
		boolPref.setPersistent(false);
		boolPref.setTitle(R.string.pw59processusingnmeastring);
		boolPref.setSummary(R.string.pw59processusingnmeasummarystring);
		// Any non-zero gUseNmea shows as checked.
		boolPref.setChecked( (gUseNmea!=0) );
		prefcat.addPreference(boolPref);
		boolPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference pref,
					Object newValue){
				// The new value arrives as a Boolean: true becomes 1 and false becomes 0. Only the
				// field is updated here.
				gUseNmea=( ((Boolean)newValue).booleanValue() ) == true ? 1 : 0;
				return true;
			}
		});

	}

	/**
	 * Walks check boxes keyed prefPrefix + "_" + index, starting at listStart, and enables each
	 * one at listLev when its parent is enabled. The method recurses into deeper levels and
	 * returns the first index whose level is lower than listLev, or list.length at the end.
	 * Indexes with no check box are skipped. Trace with levels [0,1,1,0] and entry 0 unchecked:
	 * entry 0 is enabled, and enabled becomes false. Entries 1 and 2 are handled by a recursive
	 * call with false, so they are disabled, and that call returns 3. Entry 3 is then enabled.
	 */
	int checkBoxListEnableChildren (PreferenceScreen thisScreen, int listStart, int[] list, String prefPrefix, int listLev,boolean parentEnabled)
	{
		// Holds whether the most recent entry at this level is enabled and checked. That decides
		// whether its children may be enabled. It starts as parentEnabled for children that appear
		// before any same-level entry.
		boolean enabled = parentEnabled;
		
		CheckBoxPreference pref = null;

		int x=listStart;
		while(x<list.length){
			pref=(CheckBoxPreference) thisScreen.findPreference(prefPrefix+"_"+Integer.toString(x));
			if(pref==null){
				x++;
				continue;
			}
			
			// Because the recursion uses the entry's own level rather than listLev + 1, a jump of
			// two levels still groups those entries under the previous one.
			int lev = (list[x] & PWSLFLAG_LEVELMASK) ;
			if(lev < listLev){
				return(x);
			}
			else if(lev > listLev){
				// the child call resumes at the next entry of this level
				x=checkBoxListEnableChildren(thisScreen, x, list,prefPrefix,lev, parentEnabled && enabled);
			}
			else{
				pref.setEnabled(parentEnabled);
				// Children follow their parent's enabled state and its check mark, so unticking a
				// box disables the whole subtree below it.
				enabled = (parentEnabled && pref.isChecked());
				x++;
			}
		}	

		return(x);
		
	}

	/**
	 * Ticks the check box at index and unticks the others in its radio group, keeping the CHECKED
	 * bit in list in step. For example, with 3 = RADIOSTART, 4 = RADIO, 5 = RADIOSTOP and index 4:
	 * the back scan finds the start at 3, then 3 is cleared, 4 is set, 5 is cleared and the walk
	 * stops.
	 */
	void checkBoxListSetRadio (int index, int[] list, String prefPrefix)
	{
		int x = index;
		int start=index;
		CheckBoxPreference pref = null;
		
		// find the beginning of this radio group
		if ((list[index] & PWSLFLAG_RADIOMASK)!=0){
			// The scan includes index itself, so an entry that starts its own group is its own
			// start. If no start bit is found, start stays at index.
			for(x=index;x>=0;x--){
				if((list[x] & PWSLFLAG_RADIOSTART)!=0){
					start=x;
					break;
				}
			}
		}
		
		if(start==-1)return;
		
		// For an entry with no radio bits the forward walk begins at the entry itself and runs
		// until a RADIOSTOP entry or the end of the list.
		for(x=start;x<list.length;x++){
			pref=(CheckBoxPreference) getPreferenceScreen().findPreference(prefPrefix+"_"+Integer.toString(x));
			if(pref!=null){
				if(x==index){
					// Check boxes are only changed when their state differs, which avoids needless
					// state changes.
					list[x] |= PWSLFLAG_CHECKED;
					if(pref.isChecked() == false){
						pref.setChecked(true);
					}
				}
				else{
					list[x] &= ~PWSLFLAG_CHECKED;
					if(pref.isChecked() == true){
						pref.setChecked(false);
					}
				}
			}
			// The stop test runs even for indexes with no check box, so a group's end is found
			// whether or not that entry is shown.
			if( (list[x] & PWSLFLAG_RADIOSTOP)!=0)break;
		}
		
	}

	/**
	 * Shows an opt-in dialog with its "hide this" box unchecked and hidden. Accept or decline sets
	 * Globals.gPermissionsPrefsEnableFenronor and then closes the dialog. Any exception while
	 * building the dialog is caught, and no dialog appears.
	 */
	private void showPermissionsDialog() {
    	
		try{
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.fenronor_optin_alert);
			dialog.setTitle(getResources().getText(R.string.anagogoptintitlestring));
			CheckBox cb = (CheckBox)dialog.findViewById(R.id.hidethischeckbox);
			cb.setChecked(false);
			cb.setVisibility(View.GONE);
			
			Button btn = (Button)dialog.findViewById(R.id.accept);
			btn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					Globals.gPermissionsPrefsEnableFenronor = true;
					dialog.dismiss();
				}    		
			});
			
			btn = (Button)dialog.findViewById(R.id.nothanks);
			btn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					Globals.gPermissionsPrefsEnableFenronor = false;
					dialog.dismiss();
				}    		
			});
			
			dialog.show();
		}
		catch(Exception ex ){

		}
	}

    
	private void showRegistrationKeyDialog() {
		
		// Globals.getClass resolves the activity class from a name string. Request 15 has no case
		// in onActivityResult, so its result causes no action here.
		Intent registerIntent = new Intent(this, Globals.getClass("RegisterDialog"));
    	startActivityForResult(registerIntent, 15);
	}

	/**
	 * Request 60 has no case in onActivityResult either.
	 */
	private void showAboutDialog() {
		Intent aboutIntent = new Intent(this, Globals.getClass("AboutDialog"));
    	startActivityForResult(aboutIntent, 60);
	}
	
	/**
	 * Request 62 is handled in onActivityResult, which passes approved support commands back to
	 * the caller.
	 */
	private void showSupportDialog() {
		Intent supportIntent = new Intent(this, Globals.getClass("SupportDialog"));
		startActivityForResult(supportIntent, 62);
	}


	/**
	 * Shows nothing itself. It ends this activity with returnStatus "MyAccount", and the caller
	 * acts on that.
	 */
	private void showAccountDialog() {
		Bundle bndl = new Bundle();
		bndl.putString("returnStatus", "MyAccount");
		Intent rtnIntent = new Intent();
		rtnIntent.putExtras(bndl);
		
		setResult(RESULT_OK,rtnIntent);
		
		finish();
	}

	/**
	 * When regtype is "market", this goes straight to key entry. Otherwise a chooser offers
	 * account sign-in, key entry or cancel, and each button closes the chooser.
	 */
	private void showRegistrationDialog() {
		if(Globals.regtype.equals("market")){
			showRegistrationKeyDialog();
			return;
		}
		
		final PathAwayApp globApp = (PathAwayApp) this.getApplicationContext();
		
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.registration_type_dialog);
		dialog.setTitle(getResources().getText(R.string.aboutregisterbutton));
		
		Button btn = (Button)dialog.findViewById(R.id.pwaccount);
		btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// showAccountDialog finishes the activity; the dialog is still dismissed
				// afterwards so its window closes with it.
				showAccountDialog();
				dialog.dismiss();
			}    		
		});

		btn = (Button)dialog.findViewById(R.id.pwregkey);
		btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				showRegistrationKeyDialog();
				dialog.dismiss();
			}    		
		});

		btn = (Button)dialog.findViewById(R.id.cancel);
		btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				dialog.dismiss();
			}    		
		});
		dialog.show();		
		
	}


	/**
	 * Finishes with an upgrade request for the caller. Only 35 maps to "UPGRADE_TO_PRO"; any other
	 * value maps to "UPGRADE_TO_EXP". The call sites in this class pass 3, which gives
	 * "UPGRADE_TO_EXP" with edition 3.
	 */
	void exitAndShowPurchase(int newEdition)
	{
		Bundle bndl = new Bundle();
		bndl.putString("returnStatus", newEdition==35? "UPGRADE_TO_PRO" : "UPGRADE_TO_EXP");
		bndl.putInt("edition",newEdition);
		Intent rtnIntent = new Intent();
		rtnIntent.putExtras(bndl);
		
		setResult(RESULT_OK,rtnIntent);
		
		finish();
		
	}
	
	/**
	 * Prompts for an upgrade, using featureString as the body when it is not null. Details leaves
	 * through exitAndShowPurchase. Cancel, or back because the dialog is cancelable, only closes
	 * the prompt. Any failure to build the prompt is logged.
	 */
	void iReportFeatureUpgrade (final int newEdition, String featureString)
    {
    	try{
	        final AlertDialog.Builder iReportUpgradeDialog = new AlertDialog.Builder(this);
	        iReportUpgradeDialog.setTitle(R.string.pw58upgradestring);
	        if(featureString!=null)iReportUpgradeDialog.setMessage(featureString);
	        iReportUpgradeDialog.setPositiveButton(R.string.pw42detailsstring, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   exitAndShowPurchase(newEdition);
		           }
	        });
	        iReportUpgradeDialog.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            }
	        });
	        
	        iReportUpgradeDialog.setCancelable(true);
	        iReportUpgradeDialog.create().show();
    	} catch (Exception ex){
    		Globals.LogD("Upgrade","iReportFeatureUpgrade Exception:"+ex.getMessage());
    	}
    }
    
    
	/**
	 * Builds a fresh root screen on each call. Every entry is a non-persistent PreferenceScreen
	 * whose click listener returns true, so it launches an activity or finishes instead of opening
	 * a nested screen. Entries are added in display order, and auto-open relies on that order.
	 */
	private PreferenceScreen createPreferenceHierarchy() {
	    
	    final PathAwayApp globApp = (PathAwayApp) this.getApplicationContext();
		final Settings me = this;

	    // The native library is fetched and told which activity is active before any of the
	    // queries below run.
	    nativeLib = Globals.getNativeLib();
	    nativeLib.setActiveActivity(this);

	    gIsRegistered = nativeLib.isRegistered();
	    gHideUpgradeFeatures = nativeLib.getHideUpgradeFeatures() != 0;
	    
	    gUseNmea = nativeLib.GPSUseNMEA();
	    gLocDistUnits = nativeLib.getDistUnitsLabel();
	    gSpeedUnits = nativeLib.getSpeedUnitsLabel();
	    
	    gSupportsLocalMaps = nativeLib.supportsLocalMaps();
		
		// Feature ids 1 and 10 feed the radials and folders flags that gate several entries
		// further down.
		gSupportsRadials = nativeLib.supportsFeature(1);
		
		gSupportsFolders = nativeLib.supportsFeature(10);

		// The opt-in choice is reset from the current enabled state on every build, so a choice
		// from the permissions dialog that was never applied is discarded.
		Globals.gPermissionsPrefsEnableFenronor = Globals.gFenronorEnabled;

		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		
		setTitle(null);
	    
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        screen.setKey("generalPrefsScreen");
        screen.setPersistent(false);
        screen.setTitle(R.string.pw41generalstring);
        screen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
        	public boolean onPreferenceClick(Preference preference){
				Intent myIntent = new Intent(getBaseContext(), Globals.getClass("SettingsGeneral"));
        		startActivityForResult(myIntent,8);
        		return(true);
        	}
        });
        root.addPreference(screen);

		// Coordinate entries are skipped only when upgrade features are hidden, the user is
		// registered and the edition is below 35. For example, a hidden, registered edition 25
		// fails all three tests and is skipped; an unregistered user always sees them.
		if(!gHideUpgradeFeatures || !gIsRegistered || Globals.edition >= 35){

			PreferenceScreen primaryCoordsPrefsScreen = getPreferenceManager().createPreferenceScreen(this);
        	primaryCoordsPrefsScreen.setKey("coordsPrefsScreenPrimary");
        	primaryCoordsPrefsScreen.setPersistent(false);
        	primaryCoordsPrefsScreen.setTitle(R.string.pw57primarycoordinatesstring);
			root.addPreference(primaryCoordsPrefsScreen);

			primaryCoordsPrefsScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
        		public boolean onPreferenceClick(Preference preference){
					Intent myIntent = new Intent(getBaseContext(), Globals.getClass("SettingsCoords"));
					// coordIndex 0 selects the primary format and 1 the secondary. Both use
					// request 9, which has no case in onActivityResult.
					myIntent.putExtra("coordIndex", 0);
        			startActivityForResult(myIntent,9);
        			return(true);
        		}
			});

			PreferenceScreen secondaryCoordsPrefsScreen = getPreferenceManager().createPreferenceScreen(this);
        	secondaryCoordsPrefsScreen.setKey("coordsPrefsScreenSecondary");
        	secondaryCoordsPrefsScreen.setPersistent(false);
        	secondaryCoordsPrefsScreen.setTitle(R.string.pw57secondarycoordinatesstring);
			if(Globals.edition < 35) {
				secondaryCoordsPrefsScreen.setIcon(R.drawable.profeature);
			}
			root.addPreference(secondaryCoordsPrefsScreen);

			secondaryCoordsPrefsScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
        		public boolean onPreferenceClick(Preference preference){
        			// Upgrade prompts go only to registered users below edition 35; unregistered
        			// users open the screen directly. The same gIsRegistered pattern gates the
        			// other marked entries.
        			if (gIsRegistered && Globals.edition < 35) {
        				iReportFeatureUpgrade(3, 
        						"Display additional coordinate formats on the dashboard and point details.\n\n" +
        						getResources().getString(R.string.featureonlyinprostring));
        				return(true);
        			}
					Intent myIntent = new Intent(getBaseContext(), Globals.getClass("SettingsCoords"));
					myIntent.putExtra("coordIndex", 1);
        			startActivityForResult(myIntent,9);
        			return(true);
        		}
			});


		}

        PreferenceScreen mapDisplayPrefsScreen = getPreferenceManager().createPreferenceScreen(this);
        mapDisplayPrefsScreen.setKey("mapDisplayPrefsScreen");
        mapDisplayPrefsScreen.setPersistent(false);
        mapDisplayPrefsScreen.setTitle(R.string.pw41mapdisplaystring);
		root.addPreference(mapDisplayPrefsScreen);

		mapDisplayPrefsScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
    		public boolean onPreferenceClick(Preference preference){
				Intent myIntent = new Intent(getBaseContext(), Globals.getClass("SettingsMapDisplay"));
    			// Shares request 8 with the general screen, so either one reporting "UNITSCHANGED"
    			// makes onActivityResult save and rebuild.
    			startActivityForResult(myIntent,8);
    			return(true);
    		}
		});

		PreferenceScreen elevationPrefsScreen = getPreferenceManager().createPreferenceScreen(this);
        elevationPrefsScreen.setKey("profileview");
        elevationPrefsScreen.setPersistent(false);
        if(Globals.edition<35) elevationPrefsScreen.setIcon(R.drawable.profeature);
	    elevationPrefsScreen.setTitle(getResources().getString(R.string.pw50elevationprofilestring));
		root.addPreference(elevationPrefsScreen);
		
		elevationPrefsScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
    		public boolean onPreferenceClick(Preference preference){
				if (gIsRegistered && Globals.edition < 35){ 
					iReportFeatureUpgrade(3, 
							"Display tracks and routes in an Elevation Profile view.\n\n" +
							getResources().getString(R.string.featureonlyinprostring));
					return(true);
				}
    			Intent myIntent = new Intent(getBaseContext(), Globals.getClass("SettingsElevProfile"));
    			startActivityForResult(myIntent,101);
    			return(true);
    		}
		});
		
    	PreferenceScreen trackingPrefsScreen = getPreferenceManager().createPreferenceScreen(this);
        trackingPrefsScreen.setKey("trackingview");
        trackingPrefsScreen.setPersistent(false);
        trackingPrefsScreen.setTitle(R.string.pw41trackingstring);
		root.addPreference(trackingPrefsScreen);

		trackingPrefsScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
    		public boolean onPreferenceClick(Preference preference){
    			Intent myIntent = new Intent(getBaseContext(), Globals.getClass("SettingsTracking"));
    			startActivityForResult(myIntent,102);
    			return(true);
    		}
		});
		
    	PreferenceScreen alarmsPrefsScreen = getPreferenceManager().createPreferenceScreen(this);
        alarmsPrefsScreen.setKey("alarmsPrefsScreen");
        alarmsPrefsScreen.setPersistent(false);
        alarmsPrefsScreen.setTitle(R.string.pw41alarmsstring);
		root.addPreference(alarmsPrefsScreen);

		alarmsPrefsScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
    		public boolean onPreferenceClick(Preference preference){
				Intent myIntent = new Intent(getBaseContext(), Globals.getClass("SettingsAlarms"));
    			startActivityForResult(myIntent,102);
    			return(true);
    		}
		});
		

        PreferenceScreen radialsPrefsScreen = getPreferenceManager().createPreferenceScreen(this);
        radialsPrefsScreen.setKey("radialsPrefsScreen");
		if(gSupportsRadials == false)radialsPrefsScreen.setIcon(R.drawable.profeature);
        radialsPrefsScreen.setPersistent(false);
        radialsPrefsScreen.setTitle(R.string.prefsradialsform);
		root.addPreference(radialsPrefsScreen);

		radialsPrefsScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
    		public boolean onPreferenceClick(Preference preference){
				// Without radial support, registered users get the prompt and the activity is not
				// started.
				if (gIsRegistered && gSupportsRadials == false) {
					iReportFeatureUpgrade(3, "Show \"time to\" or \"distance from\" radials on the Map Screen.");
				}
				else {
					Intent myIntent = new Intent(getBaseContext(), Globals.getClass("SettingsRadials"));
					startActivityForResult(myIntent,103);
				}
    			return(true);
    		}
		});


        PreferenceScreen dashboardPrefsScreen = getPreferenceManager().createPreferenceScreen(this);
        dashboardPrefsScreen.setKey("dashboardPref");
        dashboardPrefsScreen.setPersistent(false);
        dashboardPrefsScreen.setTitle(R.string.colorprefsdashboardlabel);
		root.addPreference(dashboardPrefsScreen);
		
		dashboardPrefsScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
    		public boolean onPreferenceClick(Preference preference){
				Intent myIntent = new Intent(getBaseContext(), Globals.getClass("LineStyleItemDialog"));
				// true reads the default style and false the current one. Both sets go to the
				// dialog so it can show and restore defaults. The result is applied under
				// SETTINGSACTIVITY_DASHBOARDPREFS.
				int defaultType = nativeLib.getLineStyleType("dashboard", true);
				int defaultSize = nativeLib.getLineStyleSize("dashboard", true);
				int defaultColor = nativeLib.getLineStyleColor("dashboard", true);
				int defaultFillColor = nativeLib.getLineStyleFillColor("dashboard", true);
				int dataTypeIndex = nativeLib.getLineStyleType("dashboard", false);
				int dataDimension = nativeLib.getLineStyleSize("dashboard", false);
				int dataColor = nativeLib.getLineStyleColor("dashboard", false);
				int dataFillColor = nativeLib.getLineStyleFillColor("dashboard", false);
				int portraitOpt = nativeLib.getDashSpecialOptionsPortrait();
				int landscapeOpt = nativeLib.getDashSpecialOptionsLandscape();

				myIntent.putExtra("dataType", 20);
				myIntent.putExtra("dataIndex", dataTypeIndex);
				myIntent.putExtra("dataSize", dataDimension);
				myIntent.putExtra("dataColor", dataColor);
				myIntent.putExtra("dataFillColor", dataFillColor);
				myIntent.putExtra("defaultStyle", defaultType);
				myIntent.putExtra("defaultSize", defaultSize);
				myIntent.putExtra("defaultColor", defaultColor);
				myIntent.putExtra("defaultFillColor", defaultFillColor);
				myIntent.putExtra("portraitOpt", portraitOpt);
				myIntent.putExtra("landscapeOpt", landscapeOpt);
				myIntent.putExtra("titleID", R.string.colorprefsdashboardlabel);

				startActivityForResult(myIntent, SETTINGSACTIVITY_DASHBOARDPREFS);
    			return(true);
    		}
		});


	    // Reloaded on every build, so values not yet saved with savePrefs are replaced by the
	    // library's current marker.
	    positionMarkerIndex=nativeLib.getPositionMarkerType();
	    positionMarkerSize=nativeLib.getPositionMarkerSize();
	    positionMarkerColor=nativeLib.getPositionMarkerColor();

    	PreferenceScreen posMkrSettingsForm = getPreferenceManager().createPreferenceScreen(this);
        posMkrSettingsForm.setKey("positionmarker");
		if(gSupportsRadials == false)posMkrSettingsForm.setIcon(R.drawable.profeature);
        posMkrSettingsForm.setPersistent(false);
        posMkrSettingsForm.setTitle(R.string.positionmarkerform);
		root.addPreference(posMkrSettingsForm);

		posMkrSettingsForm.setOnPreferenceClickListener(new OnPreferenceClickListener() {
    		public boolean onPreferenceClick(Preference preference){
				if (gIsRegistered && gSupportsRadials == false) {
					iReportFeatureUpgrade(3, "Modify the shape, size and color of the the position marker.");
				}
				else {
					Intent myIntent = new Intent(getBaseContext(), Globals.getClass("PositionMarkerDialog"));
					myIntent.putExtra("dataIndex", positionMarkerIndex);
					myIntent.putExtra("dataSize", positionMarkerSize);
					myIntent.putExtra("dataColor", positionMarkerColor);
					// Request 0 only updates the marker fields; the native library is written
					// later by savePrefs.
					startActivityForResult(myIntent,0);
				}
    			return(true);
    		}
		});

		
		PreferenceScreen colorPrefsForm = getPreferenceManager().createPreferenceScreen(this);
        colorPrefsForm.setKey("linestyle");
		if(gSupportsRadials == false)colorPrefsForm.setIcon(R.drawable.profeature);
        colorPrefsForm.setPersistent(false);
        colorPrefsForm.setTitle(R.string.colorprefsform);
		root.addPreference(colorPrefsForm);
		
		colorPrefsForm.setOnPreferenceClickListener(new OnPreferenceClickListener() {
    		public boolean onPreferenceClick(Preference preference){
				if (gIsRegistered && gSupportsRadials == false) {
					iReportFeatureUpgrade(3, "Modify the color and line thickness for routes and tracks.");
				}
				else {
					Intent myIntent = new Intent(getBaseContext(), Globals.getClass("LineStyleDialog"));
					startActivityForResult(myIntent,1);
				}
    			return(true);
    		}
		});

		
		PreferenceScreen prefsTimeForm = getPreferenceManager().createPreferenceScreen(this);
        prefsTimeForm.setKey("prefstimeform");
		if(gSupportsRadials == false)prefsTimeForm.setIcon(R.drawable.profeature);
        prefsTimeForm.setPersistent(false);
        prefsTimeForm.setTitle(R.string.timeestimatesstring);
		root.addPreference(prefsTimeForm);

		prefsTimeForm.setOnPreferenceClickListener(new OnPreferenceClickListener() {
    		public boolean onPreferenceClick(Preference preference){
				if (gIsRegistered && gSupportsRadials == false) {
					iReportFeatureUpgrade(3, "Control how travel time estimates are reported. I.e. by Track time, Average Track Speed, or Average Activity Speed");
				}
				else{
					Intent myIntent = new Intent(getBaseContext(), Globals.getClass("SettingsTimeEstimates"));
					startActivityForResult(myIntent,105);
				}
    			return(true);
    		}
		});
		

		PreferenceScreen routePrefsForm = getPreferenceManager().createPreferenceScreen(this);
        routePrefsForm.setKey("prefsrouteform");
		if(gSupportsRadials == false)routePrefsForm.setIcon(R.drawable.profeature);
        routePrefsForm.setPersistent(false);
        routePrefsForm.setTitle(R.string.routestring);
		root.addPreference(routePrefsForm);

		routePrefsForm.setOnPreferenceClickListener(new OnPreferenceClickListener() {
    		public boolean onPreferenceClick(Preference preference){
				if (gIsRegistered && gSupportsRadials == false) {
					iReportFeatureUpgrade(3, "Set Route and Elevation warnings, set routes to follow in sequence.");
				}
				else{
					Intent myIntent = new Intent(getBaseContext(), Globals.getClass("SettingsRoute"));
					startActivityForResult(myIntent,106);
				}
    			return(true);
    		}
		});

		
		
		PreferenceScreen pointPrefsForm = getPreferenceManager().createPreferenceScreen(this);
        pointPrefsForm.setKey("prefspointform");
        pointPrefsForm.setPersistent(false);
		if(gSupportsRadials == false)pointPrefsForm.setIcon(R.drawable.profeature);
        pointPrefsForm.setTitle(R.string.pointstring);
        pointPrefsForm.setSummary(R.string.settingspointsummarystring);
		root.addPreference(pointPrefsForm);

		pointPrefsForm.setOnPreferenceClickListener(new OnPreferenceClickListener() {
    		public boolean onPreferenceClick(Preference preference){
				if (gIsRegistered && gSupportsRadials == false) {
					iReportFeatureUpgrade(3, 
							me.getString(R.string.settingspointsummarystring));
				}
				else{
					Intent myIntent = new Intent(getBaseContext(), Globals.getClass("SettingsPoint"));
					startActivityForResult(myIntent,107);
				}
    			return(true);
    		}
		});
		

		
		PreferenceScreen prefsFolderScreen = getPreferenceManager().createPreferenceScreen(this);
        prefsFolderScreen.setKey("folderPrefsScreen");
        prefsFolderScreen.setPersistent(false);
        if(!gSupportsFolders) prefsFolderScreen.setIcon(R.drawable.profeature);
        prefsFolderScreen.setTitle(R.string.foldersstring);
        prefsFolderScreen.setSummary(R.string.settingsfolderssummarystring);
		root.addPreference(prefsFolderScreen);

		prefsFolderScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
    		public boolean onPreferenceClick(Preference preference){
				if (gIsRegistered && gSupportsFolders == false) {
					iReportFeatureUpgrade(3, me.getString(R.string.settingsfolderssummarystring));
				}
				else{
					Intent myIntent = new Intent(getBaseContext(), Globals.getClass("ViewFolders"));
					// A negative request code makes startActivityForResult act like startActivity,
					// so no result comes back for folders.
					startActivityForResult(myIntent,-1);
				}
    			return(true);
    		}
		});

		// The register entry appears only while ads are shown.
		if(Globals.showAds){
			PreferenceScreen registerScreen = getPreferenceManager().createPreferenceScreen(this);
			registerScreen.setKey("registerScreen");
			registerScreen.setPersistent(false);
			registerScreen.setTitle(R.string.aboutregisterbutton);
			registerScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference){
					showRegistrationDialog();
					return(true);
				}
			});
			root.addPreference(registerScreen);
		}
		
		
		// Purchase appears for unregistered users, or for market builds showing ads. The market
		// case finishes with "UPGRADE_TO_LE". Otherwise the URL intent set on the entry is
		// launched when it is clicked.
		if(gIsRegistered==false || (Globals.regtype.equals("market") && Globals.showAds) ){
			PreferenceScreen purchaseScreen = getPreferenceManager().createPreferenceScreen(this);
			purchaseScreen.setKey("purchaseScreen");
			purchaseScreen.setPersistent(false);
			purchaseScreen.setTitle(R.string.purchasestring);
			if(Globals.regtype.equals("market") && Globals.showAds){
		        purchaseScreen.setSummary(R.string.pw59removesalladsstring);

				purchaseScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference){
						Bundle bndl = new Bundle();
						bndl.putString("returnStatus", "UPGRADE_TO_LE");
						Intent rtnIntent = new Intent();
						rtnIntent.putExtras(bndl);
						
						setResult(RESULT_OK,rtnIntent);
						
						finish();
						return(true);
					}
				});
				
			}
			else{
				Intent myIntent = new Intent (	Intent.ACTION_VIEW , 
  					Uri.parse(Globals.getPurchaseURL(this)) 	); 
	        	purchaseScreen.setIntent(myIntent);
			}
			root.addPreference(purchaseScreen);
		}
		
    	
		// Below edition 25 both this entry and the one below are added, so two upgrade offers with
		// the same key appear.
		if(Globals.edition < 25){

			PreferenceScreen upgradeScreen = getPreferenceManager().createPreferenceScreen(this);
			upgradeScreen.setKey("upgradeScreen");
			upgradeScreen.setPersistent(false);
			upgradeScreen.setTitle(R.string.pw58upgradestring);
	        upgradeScreen.setSummary(R.string.pw59upgradetoexpresssummarystring);
			if(Globals.regtype.equals("market")){
				upgradeScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference){
						Bundle bndl = new Bundle();
						bndl.putString("returnStatus", "UPGRADE_TO_EXP");
						Intent rtnIntent = new Intent();
						rtnIntent.putExtras(bndl);
						
						setResult(RESULT_OK,rtnIntent);
						
						finish();
						return(true);
					}
				});
				
			}
			else{
				String url;
				// A registered user's current key is passed to getUpgradeURL; otherwise null is
				// passed.
				if(nativeLib.isRegistered())
				{
					url = Globals.getUpgradeURL( this, nativeLib.getCurrentRegKey(),25 );
				}
				else{
					url = Globals.getUpgradeURL( this, null, 25 );
				}
				
				Intent myIntent = new Intent (	Intent.ACTION_VIEW , 
	  					Uri.parse(url) 	); 
	        	upgradeScreen.setIntent(myIntent);
			}
			root.addPreference(upgradeScreen);
		}
    	
		// Offered below edition 35. Market builds hand "UPGRADE_TO_PRO" back to the caller, and
		// other builds open a URL built with edition 35.
		if(Globals.edition<35){

			PreferenceScreen upgradeScreen = getPreferenceManager().createPreferenceScreen(this);
			upgradeScreen.setKey("upgradeScreen");
			upgradeScreen.setPersistent(false);
			upgradeScreen.setTitle(R.string.pw58upgradestring);
	        upgradeScreen.setSummary(R.string.pw59upgradetoprosummarystring);
			if(Globals.regtype.equals("market")){
				upgradeScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference){
						Bundle bndl = new Bundle();
						bndl.putString("returnStatus", "UPGRADE_TO_PRO");
						Intent rtnIntent = new Intent();
						rtnIntent.putExtras(bndl);
						
						setResult(RESULT_OK,rtnIntent);
						
						finish();
						return(true);
					}
				});
				
			}
			else{
				String url;
				if(nativeLib.isRegistered())
				{
					url = Globals.getUpgradeURL( this, nativeLib.getCurrentRegKey(), 35 );
				}
				else{
					url = Globals.getUpgradeURL( this, null, 35 );
				}
				
				Intent myIntent = new Intent (	Intent.ACTION_VIEW , 
	  					Uri.parse(url) 	); 
	        	upgradeScreen.setIntent(myIntent);
			}
			root.addPreference(upgradeScreen);
		
		}


		PreferenceScreen accountScreen = getPreferenceManager().createPreferenceScreen(this);
		accountScreen.setKey("accountScreen");
		accountScreen.setPersistent(false);
		accountScreen.setTitle(R.string.myaccountsstring);
		accountScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference){
				showAccountDialog();
				return(true);
			}
		});
		root.addPreference(accountScreen);

		// The weather entry appears only when Globals.featureWeather is set, and passes "Weather"
		// back to the caller.
		if(Globals.featureWeather){
			PreferenceScreen weatherScreen = getPreferenceManager().createPreferenceScreen(this);
			weatherScreen.setKey("weatherScreen");
			weatherScreen.setPersistent(false);
			weatherScreen.setTitle(R.string.weatherforecastsstring);
			weatherScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference){
					Bundle bndl = new Bundle();
					bndl.putString("returnStatus", "Weather");
					Intent rtnIntent = new Intent();
					rtnIntent.putExtras(bndl);
					
					setResult(RESULT_OK,rtnIntent);
					
					finish();
					return(true);
				}
			});
			root.addPreference(weatherScreen);
		}

        // Newsletter, rating and what's new entries all finish with their own returnStatus string;
        // the caller does the work.
        PreferenceScreen newsletterScreen = getPreferenceManager().createPreferenceScreen(this);
        newsletterScreen.setKey("newsletterScreen");
        newsletterScreen.setPersistent(false);
        newsletterScreen.setTitle(R.string.pw59subscribetonewsletterstring);
        newsletterScreen.setSummary(R.string.pw59subscribenewsletterdescstring);
        newsletterScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference){
				Bundle bndl = new Bundle();
				bndl.putString("returnStatus", "Newsletter");
				Intent rtnIntent = new Intent();
				rtnIntent.putExtras(bndl);
				
				setResult(RESULT_OK,rtnIntent);
				
				finish();
				return(true);
			}
		});
        root.addPreference(newsletterScreen);
        
		PreferenceScreen rateAndReviewScreen = getPreferenceManager().createPreferenceScreen(this);
		rateAndReviewScreen.setKey("rateScreen");
		rateAndReviewScreen.setPersistent(false);
		rateAndReviewScreen.setTitle(R.string.pw59rateandreviewstring);
		rateAndReviewScreen.setSummary(R.string.rateandreviewpromptstring);
		rateAndReviewScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference){
				Bundle bndl = new Bundle();
				bndl.putString("returnStatus", "Rate");
				Intent rtnIntent = new Intent();
				rtnIntent.putExtras(bndl);
				
				setResult(RESULT_OK,rtnIntent);
				
				finish();
				return(true);
			}
		});
		root.addPreference(rateAndReviewScreen);

		PreferenceScreen whatsNewScreen = getPreferenceManager().createPreferenceScreen(this);
        whatsNewScreen.setKey("whatsnew");
        whatsNewScreen.setPersistent(false);
        whatsNewScreen.setTitle(R.string.whatsnewstring);
        whatsNewScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference){
				Bundle bndl = new Bundle();
				bndl.putString("returnStatus", "WhatsNew");
				Intent rtnIntent = new Intent();
				rtnIntent.putExtras(bndl);
				
				setResult(RESULT_OK,rtnIntent);
				
				finish();
				return(true);
			}
		});
        root.addPreference(whatsNewScreen);


		// The permissions entry shows only when Globals.gFenronorFeatures is set.
		if(Globals.gFenronorFeatures){
	        PreferenceScreen permissionsScreen = getPreferenceManager().createPreferenceScreen(this);
	        permissionsScreen.setKey("permissionsScreen");
	        permissionsScreen.setPersistent(false);
	        permissionsScreen.setTitle(R.string.permissionsstring);
	        permissionsScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference){
					showPermissionsDialog();
					return(true);
				}
			});
	        
			root.addPreference(permissionsScreen);
		}

        PreferenceScreen storagePrefsScreen = getPreferenceManager().createPreferenceScreen(this);
        storagePrefsScreen.setKey("storagePrefsScreen");
        storagePrefsScreen.setPersistent(false);
        // Folder selection is offered when all-files access is needed or the device runs below
        // Android 10 (Q). Newer devices get the migration entry instead, and each entry passes its
        // own status string.
        if(Globals.gAppNeedsAllFilesAccess || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
        	storagePrefsScreen.setTitle("Data Storage Folder");
        	storagePrefsScreen.setSummary("Set the folder to store PathAway points, routes, tracks, and maps. Copy Existing data to the new folder");
        	
        	storagePrefsScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference){
					Bundle bndl = new Bundle();
					bndl.putString("returnStatus","selectdatafolder");
					Intent rtnIntent = new Intent();
					rtnIntent.putExtras(bndl);
					
					setResult(RESULT_OK,rtnIntent);
					
					finish();
					return(true);
				}
			});
        }
        else{
        	storagePrefsScreen.setTitle("Data Migration");
        	storagePrefsScreen.setSummary("Migrate all your PathAway 6 points, routes, tracks, and maps to Protected storage.");
        	storagePrefsScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference){
					Bundle bndl = new Bundle();
					bndl.putString("returnStatus","datastorage");
					Intent rtnIntent = new Intent();
					rtnIntent.putExtras(bndl);
					
					setResult(RESULT_OK,rtnIntent);
					
					finish();
					return(true);
				}
			});
        }
        
        root.addPreference(storagePrefsScreen);

		PreferenceScreen backupSettingsScreen = getPreferenceManager().createPreferenceScreen(this);
		backupSettingsScreen.setKey("backupSettingsPrefsScreen");
		backupSettingsScreen.setPersistent(false);
		if(Globals.edition < 35) backupSettingsScreen.setIcon(R.drawable.profeature);
		backupSettingsScreen.setTitle(R.string.backupsettingsstring);
		backupSettingsScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
    		public boolean onPreferenceClick(Preference preference){
				// Registered users below edition 35 get an upgrade prompt; everyone else opens the
				// backup settings through request 67.
				if (gIsRegistered && Globals.edition < 35) {
					iReportFeatureUpgrade(3, "Keep backups of your Points, Tracks, and Routes for safe-keeping.\n\n" + getResources().getString(R.string.featureonlyinprostring));
					return(true);
				}
				showBackupSettingsDialog();
    			return(true);
    		}
		});
		root.addPreference(backupSettingsScreen);

		PreferenceScreen supportPrefsScreen = getPreferenceManager().createPreferenceScreen(this);
        supportPrefsScreen.setKey("supportPrefsScreen");
        supportPrefsScreen.setPersistent(false);
        supportPrefsScreen.setTitle(R.string.supportstring);
		root.addPreference(supportPrefsScreen);

		supportPrefsScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
    		public boolean onPreferenceClick(Preference preference){
				showSupportDialog();
    			return(true);
    		}
		});

		PreferenceScreen aboutPrefsScreen = getPreferenceManager().createPreferenceScreen(this);
        aboutPrefsScreen.setKey("aboutPrefsScreen");
        aboutPrefsScreen.setPersistent(false);
        aboutPrefsScreen.setTitle(R.string.aboutpathawaystring);
		root.addPreference(aboutPrefsScreen);

		aboutPrefsScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
    		public boolean onPreferenceClick(Preference preference){
				showAboutDialog();
    			return(true);
    		}
		});

		
		// Auto-open simulates a click on an entry. Groups order children as they are added, so the
		// map display sits at order 3 when both coordinate entries are present and at 1 when they
		// are skipped. Any id other than 3 leaves ndx at -1 and nothing opens.
		if(gStartPrefsID != -1){
			int ndx=-1;
			switch(gStartPrefsID){
			case 3:
				ndx = mapDisplayPrefsScreen.getOrder();
				break;
				
			}
			if(ndx>=0){
				root.onItemClick(null,null,ndx,0);
			}
		}
		
		return root;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Activities that finish without a result intent are ignored, whatever their request code.
		if(data==null)return;
		
		Bundle extras=data.getExtras();
		switch(requestCode){
		case 0:{	// position marker dialog
        	// The marker choice is kept only under the same condition that savePrefs uses to write
        	// it, so an unsupported registered user's choice is dropped.
        	if(resultCode == RESULT_OK && (gIsRegistered==false || gSupportsRadials)){
        		positionMarkerIndex=extras.getInt("dataIndex");
        		positionMarkerSize=extras.getInt("dataSize");
        		positionMarkerColor=extras.getInt("dataColor");
        	}        	
			}break;
		case 8:
			if(resultCode == RESULT_OK){
				String result = extras.getString("result");
				// A units change means the summaries and labels are stale, so the markers are
				// saved and the whole tree is rebuilt.
				if(result!=null && result.equals("UNITSCHANGED"))saveAndReloadPrefs();
			}
			break;
		case 62:{
				if(extras!=null){
					String cmd = (String) extras.get("returnStatus");
					// The command is accepted when it occurs within the pipe-separated text. It is
					// then passed back with startDate and endDate, each defaulting to 0 when
					// missing, and this activity finishes.
					if(cmd!=null && "sendDiagnostics|sendTodaysDiagnostics|purgeDiagnostics|sendDatabase|sendDatabaseBackup|sendDatabaseBackups|downloadDatabase|deleteBackups|restoreFromUSB".contains(cmd)) {
						Bundle bndl = new Bundle();
						bndl.putString("returnStatus", cmd);
						long startDate = extras.getLong("startDate",0); 
						long endDate = extras.getLong("endDate",0);
						bndl.putLong("startDate", startDate);
						bndl.putLong("endDate", endDate);
						Intent rtnIntent = new Intent();
						rtnIntent.putExtras(bndl);
						
						setResult(RESULT_OK,rtnIntent);
						
						finish();

					}
				}
			}
			break;
		case SETTINGSACTIVITY_DASHBOARDPREFS:
			if(resultCode == RESULT_OK){
				int dataType = extras.getInt("dataIndex");
				int dataSize = extras.getInt("dataSize");
				int dataColor = extras.getInt("dataColor");
				int dataFillColor = extras.getInt("dataFillColor");
				int portrait = extras.getInt("portraitOpt");
				int landscape = extras.getInt("landscapeOpt");
        		// Orientation options are set before the dashboard line style. Both go to the
        		// native library at once rather than waiting for savePrefs.
        		nativeLib.setDashboardOptions(portrait, landscape);
				nativeLib.setLineStyleAttr("dashboard", dataType, dataSize, dataColor, dataFillColor);
				
			}
			break;
		case 67:	// backup settings dialog
			if(extras!=null){
				String cmd = extras.getString("result");
				// A result string found within "deleteBackups" is passed back to the caller as
				// returnStatus, and this activity finishes.
				if(cmd!=null && "deleteBackups".indexOf(cmd)>=0) {
					Bundle bndl = new Bundle();
					bndl.putString("returnStatus", cmd);
					Intent rtnIntent = new Intent();
					rtnIntent.putExtras(bndl);
					
					setResult(RESULT_OK,rtnIntent);
					
					finish();
				}
			}
			break;
		case SETTINGSACTIVITY_ROUTELINETHICKNESS:
			if(resultCode == RESULT_OK){
				int routeLineName = extras.getInt("dataIndex");
				int routeLineThickness = extras.getInt("dataSize");
				int routeLineColor = extras.getInt("dataColor");
				int routeLineFillColor = extras.getInt("dataFillColor");
				// The route line style is written straight to the native library under the
				// "routeline" key.
				nativeLib.setLineStyleAttr("routeline",routeLineName,routeLineThickness,routeLineColor,routeLineFillColor);
			}
			break;
		
		}
	}
	
	/**
	 * Request 67 brings the backup dialog's result back to the case above.
	 */
	private void showBackupSettingsDialog() {
		Intent backupIntent = new Intent(this, Globals.getClass("BackupSettingsDialog"));
		startActivityForResult(backupIntent, 67);		
	}

	
	/**
	 * Writes the marker to the native library under the same registration and radial support
	 * condition used when accepting the dialog result. It also keeps Globals.mPositionMarkerSize
	 * in step with the native library.
	 */
	public void savePrefs(){
	    if (gIsRegistered == false || gSupportsRadials) {
	    	nativeLib.setPositionMarker(positionMarkerIndex, positionMarkerSize, positionMarkerColor);
	    	Globals.mPositionMarkerSize=positionMarkerSize;
	    }
	}
	
	@Override
	protected void onStop(){
		// Only the superclass runs; no settings are saved when the activity stops.
		super.onStop();
		
		
	}

}
