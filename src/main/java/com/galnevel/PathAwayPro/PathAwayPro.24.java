package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;

public class PathAwayPro extends Activity  implements View.OnTouchListener, ExpandableListView.OnGroupClickListener, 
    ExpandableListView.OnChildClickListener, SharedPreferences.OnSharedPreferenceChangeListener, PWListener
{

	public NativeLib nativeLib;
	public boolean showingRegistrationDialog = false;
	public boolean showingPurchaseDialog = false;
	public boolean showingFullScreenAdDialog = false;

	public boolean gAllDataLoading = false;
	private boolean needToRestoreDatabase = false;
	private boolean needToRestoreDatabaseFromUSB = false;
	private int needToMergeDatabaseFromUSB = 0;
	private boolean needToRestoreDatabaseCancelled = false;
	private boolean needToRestoreDatabaseFromUSBCompleted = false;
	private boolean needToConfirmOperatorNameChange = false;
	private boolean needToConfirmFlashDriveCopyToDevice = false;
	private boolean needToRestoreDatabaseFromUSBCancelled = false;
	/**
	 * True while a child activity or modal dialog opened here is showing; set before each launch
	 * and cleared by the dialog buttons.
	 */
	public boolean inSubActivity = false;
	boolean mShowUpgradeAdDialog = true;
	boolean mHaveShownPrivacy = false;
	boolean mConnectGPSAfterShowPrivacy = false;
	private int mLoginChecked = 0;
	int gBackupPhase = 0;
	

    private void iChoosePointMenu(String[] menuItems, int itemCount)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getText(R.string.pw52selectpointstring));
        
        builder.setItems(menuItems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Dismiss before handing the index to nativeLib, so the native side never acts
                // while the menu is still showing.
                dialog.dismiss();
                nativeLib.pointMenuChoose(item);
            }
        });
        
        AlertDialog alert = builder.create();
        alert.show();
        
    }

    /**
     * The flag is set before posting, so it already reads true when the handler (arg1 3) shows the
     * dialog.
     */
    private void bgShowRegistrationDialog()
    {
    	showingRegistrationDialog = true;
		Message msg = new Message();
		msg.obj = null;
		msg.arg1 = 3;
		handler.sendMessage(msg);
    }
    
    /**
     * With the master operator volume name the name is stored through nativeLib. Otherwise the USB
     * volume is relabelled and the cached volume name is updated to match.
     */
    private void changeOperatorName(String newName)
    {
    	if(Globals.isMasterOperatorName(Config.gUSBCFVolumeName)){
    		nativeLib.setOperatorName(newName);
		}else{
			Globals.gUSBSupport.renameUsbVolumeLabel(newName);
			Config.gUSBCFVolumeName = newName;
		}
    }
    
	private void confirmChangingOperatorName(String usbOperatorName, String operatorName)
    {
    	needToConfirmOperatorNameChange = true;
		String msg = "The operator name on the Flash drive is different from the entered name.";
		msg += "\nEntered name: " + operatorName;
		msg += "\nFlash Drive Name: " + usbOperatorName;
		msg += "\nPlease confirm the Operator name.";
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle ("*** WARNING ***");
		adb.setMessage (msg);
		//create the positive ok dialog button
		adb.setPositiveButton(operatorName, new Dialog.OnClickListener(){
			public void onClick(DialogInterface dialog, int arg) {
				inSubActivity = false;
				needToConfirmOperatorNameChange = false;
				// Keeping the entered name still asks about using the drive's data, as the drive
				// belongs to another operator. Zero dates mean no date or size is shown.
				changeOperatorName(operatorName);
		        dialog.dismiss();							
		        confirmFlashDriveCopyToDevice(usbOperatorName, true, null, 0, 0, 0, 0);
			}
		});
		adb.setNeutralButton(usbOperatorName, new Dialog.OnClickListener(){
			public void onClick(DialogInterface dialog, int arg) {
				inSubActivity = false;
				needToConfirmOperatorNameChange = false;
		        // Adopting the drive's name needs no further confirmation.
		        changeOperatorName(usbOperatorName);
		        dialog.dismiss();							
			}
		});
		adb.setNegativeButton("Cancel", new Dialog.OnClickListener(){
			public void onClick(DialogInterface dialog, int arg) {
				inSubActivity = false;
				needToConfirmOperatorNameChange = false;
		        // Cancel goes back to the registration choice through the handler.
		        bgShowRegistrationDialog();
		        dialog.dismiss();							
			}
		});
		// Not cancelable, so one of the three buttons always runs and clears
		// needToConfirmOperatorNameChange.
		adb.setCancelable(false);
		inSubActivity = true;
		adb.create().show();
				
	}

    
	/**
	 * Both outcomes clear the pending copy confirmation and the loading flag first, so neither
	 * leaves a stale prompt behind.
	 */
	private void confirmMergeOrUseData(String usbOperatorName, boolean useWindowsOnly)
    {
    	needToConfirmFlashDriveCopyToDevice = false;
    	needToMergeDatabaseFromUSB = 0;
		gAllDataLoading = false;
		if(!useWindowsOnly){
				// A restore starts at backup phase 0 and is run from the handler (arg1 10) after
				// 100 ms, not inline from the dialog click.
				needToRestoreDatabaseFromUSB = true;
				gBackupPhase = 0;
				Message msg = new Message();
				msg.arg1 = 10;
				handler.sendMessageDelayed(msg, 100);
		}else{
			// Keeping device data marks every restore path as cancelled and completed, so none of
			// them is retried.
			needToRestoreDatabaseFromUSBCancelled = true;
			needToRestoreDatabaseFromUSBCompleted = true;
			needToRestoreDatabaseCancelled = true;
			needToRestoreDatabaseFromUSB = false;
			needToRestoreDatabase = false;
		}
	}

    /**
     * Decimal units rounded half up, with thresholds at 1000 and 1000000. For example, 1499 gives
     * "1 KB", 1500 gives "2 KB", and 999999 stays in the KB branch as "1000 KB". Negative sizes
     * fall into the bytes branch.
     */
    public String getPrettySizeString(long dataSize) 
    {
    	String sizeStr;
    	if(dataSize < 1000){
    		sizeStr = Long.toString(dataSize);
    		sizeStr += " " + getResources().getText(R.string.pw42bytesstring);
    	}else if(dataSize < 1000000){
    		sizeStr = Long.toString((dataSize + 500) / 1000);
    		sizeStr += " " + getResources().getText(R.string.gpsadvancedkblabel);
    	}else{
    		sizeStr = Long.toString((dataSize + 500000) / 1000000);
    		sizeStr += " " + getResources().getText(R.string.pw58mbstring);
    	}
    	return sizeStr;
    }
	
	/**
	 * With msg null, the text is built here and ends with a confirm line; a caller-supplied msg is
	 * used as given and the dates and sizes are ignored. needOlderWarning false gives the "older
	 * database" text; true gives the operator-name text.
	 */
	private void confirmFlashDriveCopyToDevice(String usbOperatorName, boolean needOlderWarning, String msg, long usbDate, long usbSize, long deviceDate, long deviceSize) 
    {
		needToConfirmFlashDriveCopyToDevice = true;
		String deviceStr;
		String usbStr;
		if (msg == null) {
			deviceStr = "";
			usbStr = "";
			// A zero date drops the bracketed date and size for that side, so callers with no
			// dates pass 0.
			if (usbDate != 0) {
				String sizeStr = getPrettySizeString(usbSize);
				usbStr = "(" + Globals.getPrettyDateTime(usbDate / 1000, false) + " " + sizeStr + ") ";
			}
			if (deviceDate != 0) {
				String sizeStr = getPrettySizeString(deviceSize);
				deviceStr = "(" + Globals.getPrettyDateTime(deviceDate / 1000, false) + " " + sizeStr + ") ";
			}
			if (!needOlderWarning) {
				msg = "The database on the Flash Drive " + usbStr + "is Older than the " +Globals.whachamacallit+" Database on the " +Globals.whachamacallit +"(" + deviceStr + ").";
				msg += "\nUsing the Flash drive data could result in loss of data.";
			}else{
				msg = "The database on the Flash Drive " + usbStr + "is from operator \"" + usbOperatorName + "\".";
				msg += "\nIf this Flash drive is from a different operator, using the Flash drive data could result in loss of data.";
			}
		}
		msg += "\nPlease confirm action.";		
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("*** WARNING ***");
		adb.setMessage(msg);
		//create the positive ok dialog button
		adb.setPositiveButton("Use Flash Data", new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg) {
				inSubActivity = false;
				confirmMergeOrUseData(usbOperatorName, false);
				dialog.dismiss();
			}
		});
		adb.setNeutralButton("Use " + Globals.whachamacallit+" Data", new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg) {
				inSubActivity = false;
				confirmMergeOrUseData(usbOperatorName, true);
				dialog.dismiss();
			}
		});
		adb.setNegativeButton("Cancel", new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg) {
				inSubActivity = false;
				gAllDataLoading = false;
				needToConfirmFlashDriveCopyToDevice = false;
				bgShowRegistrationDialog();
				dialog.dismiss();
			}
		});
		adb.setCancelable(false);
		inSubActivity = true;
		adb.create().show();

	}

	private void iChooseMapMenu(String[] menuItems, int itemCount)
    {
		try {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(getResources().getText(R.string.pw42choosemapstring));
	
	        View alertDialogView = LayoutInflater.from(this).inflate(R.layout.popupmenulayout, null);  
	        builder.setView(alertDialogView);
	 
	        ListView listView = (ListView)alertDialogView.findViewById(R.id.list);
	
	        listView.setAdapter(new ArrayAdapter < String > (this,R.layout.popupmenurow, menuItems)); 
	        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // itemCount is used as the initial scroll position; a negative value leaves the list
            // at the top.
            if(itemCount >= 0){
                listView.setSelection(itemCount);
            }
	        
	        // An empty listener still gives a Cancel button, which closes the dialog without a
	        // choice.
	        builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int item) {
	            }
	         });
	        
	        final Dialog menu = builder.create();
	        if(menu != null){
		        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		            @Override
		            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
		        		// position is the index into menuItems, passed on before the menu closes.
		        		nativeLib.mapMenuChoose(position);
		                menu.dismiss();
		           }
		         });
		       
		        menu.show();
	        }
		}
		catch (Exception e)
        {
		}
    }
	
	private void iNewRouteFromPointDialog()
	{
		try {
			Intent myIntent = new Intent(this, Globals.getClass("NewRouteDialog"));
			inSubActivity = true;
			startActivityForResult(myIntent, 9);
		}	catch (Exception e)
    	  {
    	  } 
	}

	private void iEndCalibration()
	{
		iConfirmSaveCalibrationChanges();
	}

	private void iCalibrateMapDialog()
	{
		try {
			Intent myIntent = new Intent(this, Globals.getClass("CalibrateOptionsDialog"));
			inSubActivity = true;
			startActivityForResult(myIntent, 22);
		}	catch (Exception e)
    	  {
    	  } 
	}

	private void iNewTripDialog(int connectingGPS)
	{
		try {
			Intent myIntent = new Intent(this, Globals.getClass("NewTripDialog"));
			myIntent.putExtra("connectingGPS", connectingGPS);
			inSubActivity = true;
			startActivityForResult(myIntent, 10);
		}	catch (Exception e)
    	  {
    	  } 
	}

	private void iFindLocationDialog()
	{
		try {
			Intent myIntent = new Intent(this, Globals.getClass("FindLocationDialog"));
			inSubActivity = true;
			startActivityForResult(myIntent, 28);
		}	catch (Exception e)
    	  {
    	  } 
	}

	private void iResetTripDialog()
	{
		try {
			Intent myIntent = new Intent(this, Globals.getClass("ResetTripDialog"));
			inSubActivity = true;
			startActivityForResult(myIntent, 11);
		}	catch (Exception e)
    	  {
    	  } 
	}

	private void selectCompanyDialog(boolean offlineMode)
	{
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String companyID = prefs.getString("superAdminCompanyID", Config.gCompanyID);
			Intent myIntent = new Intent(this, Globals.getClass("SelectCompanyDialog"));
			myIntent.putExtra("companyID", companyID);
			myIntent.putExtra("offlineMode", offlineMode);
			inSubActivity = true;
			startActivityForResult(myIntent, 52);
		}	catch (Exception e)
		{
		} 
	}
    
	private void showFullScreenAdDialog(String section)
    {
    	mShowUpgradeAdDialog = false;
		try {
			Intent myIntent = new Intent(this, Globals.getClass("ViewHtmlAd"));
			// LE running with ads is reported to the ad page as the free edition.
			myIntent.putExtra("edition", (Globals.showAds && Globals.mEdition.equals("PathAwayLE")) ? "PathAwayFree" : Globals.mEdition);
			myIntent.putExtra("isMarketApp", Globals.regtype.equals("market"));
			myIntent.putExtra("showAds", Globals.showAds);
            // Only known sections get a title; any other section sends none. The section itself is
            // always passed, even null.
            if(section == null){
                myIntent.putExtra("title", "PathAway");
            }else if(section.equals("TrialExpired")){
    			myIntent.putExtra("title", "Trial Expired. Please Purchase");
            }else if(section.equals("UPGRADE_TO_LE")){
    			myIntent.putExtra("title", "Upgrade");
            }else if(section.equals("UPGRADE_TO_EXP")){
    			myIntent.putExtra("title", "Upgrade");
            }else if(section.equals("UPGRADE_TO_PRO")){
    			myIntent.putExtra("title", "Upgrade");
            }
            myIntent.putExtra("section", section);
			myIntent.putExtra("activity", "news");
			myIntent.putExtra("url", "file:///android_asset/html/news.html");
			inSubActivity = true;
			startActivityForResult(myIntent, 35);
		}	catch (Exception e1)
    	{
    		// If the ad page cannot open, treat the privacy notice as shown and carry on with a
    		// pending GPS connect.
    		Globals.LogException("PathAway", "Failed Loading ViewHTMLAd", e1);
    		showingFullScreenAdDialog = false;
    		mHaveShownPrivacy = true;
    		if(mConnectGPSAfterShowPrivacy){
    			iUseGPS(1);
    		}
    	} 
    }
    
	private void showUpgradeNoticeDialog()
    {
		try {
			Intent myIntent = new Intent(this, Globals.getClass("ViewHtmlAd"));
			myIntent.putExtra("edition", (Globals.showAds && Globals.mEdition.equals("PathAwayLE")) ? "PathAwayFree" : Globals.mEdition);
			myIntent.putExtra("isMarketApp", Globals.regtype.equals("market"));
			myIntent.putExtra("title", "PathAway Upgrade Notice");
			myIntent.putExtra("activity", "upgradenotice");
			myIntent.putExtra("url", "file:///android_asset/html/updatenotice.html");
			inSubActivity = true;
			startActivityForResult(myIntent, 69);
		}	catch (Exception e1)
    	{
    	} 
    }
    
    private void showPrivacyPolicyDialog()
    {
		try {
			Intent myIntent = new Intent(this, Globals.getClass("ViewHtmlAd"));
			myIntent.putExtra("edition", (Globals.showAds && Globals.mEdition.equals("PathAwayLE")) ? "PathAwayFree" : Globals.mEdition);
			myIntent.putExtra("isMarketApp", Globals.regtype.equals("market"));
			myIntent.putExtra("title", "PathAway Privacy Policy");
			myIntent.putExtra("activity", "privacy");
			myIntent.putExtra("url", "file:///android_asset/html/privacy.html");
			inSubActivity = true;
			startActivityForResult(myIntent, 50);
		}	catch (Exception e1)
    	{
    	} 
    }
    
    private void showTrialDialog()
    {
		try {
			Intent myIntent = new Intent(this, Globals.getClass("TrialDialog"));
			myIntent.putExtra("isMarketApp", Globals.regtype.equals("market"));
			myIntent.putExtra("showAds", Globals.showAds);
			inSubActivity = true;
			startActivityForResult(myIntent, 18);
		}	catch (Exception e1)
    	{
    	} 
    }
    
    private void showPurchaseDialog(int isUpdate, int subEdition)
    {
    	// Market builds buy through an upgrade request. Updates below edition 35 map subEdition
    	// 35/25/20 to a product; any other subEdition requests nothing.
    	if(Globals.regtype.equals("market")){
	    	showingPurchaseDialog = false;
    		if(isUpdate == 1 && Globals.edition < 35){
    			if(subEdition == 35){
    				if(Globals.DEBUG){
        				processMarketUpgradeRequest("UPGRADE_TO_PRO");
    				}else{
        				processMarketUpgradeRequest("PRO_SUBSCRIPTION");
    				}
    			}else if(subEdition == 25){
    				processMarketUpgradeRequest("PRO_SUBSCRIPTION");
    			}else if(subEdition == 20){
    				processMarketUpgradeRequest("LE_SUBSCRIPTION");
    			}
    		}else{
    			processMarketUpgradeRequest("LE_SUBSCRIPTION");
    		}
    	}else{
	    	String upgradeURL;
			if(isUpdate == 1 && Globals.edition < 35){
				if(nativeLib.isRegistered()){
			    	String key = nativeLib.getCurrentRegKey();
			    	upgradeURL = Globals.getUpgradeURL(this, key, subEdition);
				}else{
			    	upgradeURL = Globals.getUpgradeURL(this, null, subEdition);
				}
			}else{
				upgradeURL = Globals.getPurchaseURL(this);
			}
	        // Login details are appended only when mLoginState is 0.
	        if(Globals.mLoginState == 0){
	        	upgradeURL += "&username=" + Globals.mLoginUserName + "&sha1=" + Globals.mLoginSha1;
	        }
    		upgradeURL += "&param1=" + nativeLib.getDaysUsed();
    		try {
    			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeURL));
    			inSubActivity = true;
    			startActivityForResult(myIntent, 17);
    		} catch (Exception e) {
    			inSubActivity = false;
    		} 
        	// The browser is launched without waiting, so the expiry check runs right away and not
        	// after the purchase.
        	showingPurchaseDialog = false;
        	if(nativeLib.isExpired()){
        		actionExpired();
        	}
    	}
    }

    /**
     * section must not be null. Returns false for unhandled sections so the caller can handle
     * them.
     */
    private boolean showUpgradeDialog(String section)
    {
        if(section.equals("UPGRADE_TO_PRO") || section.equals("UPGRADE_TO_EXP")){
        	showFullScreenAdDialog(section);
        	return true;
        }else if(section.equals("UPGRADE_TO_LE")){
            if(Globals.isCrawfisherLE()){
            	purchaseSubscriptionDialog(0);
            }else{
            	purchaseSubscriptionDialog(20);
            }
        	return true;
        }
    	return false;
    }
    
	private void showRegistrationKeyDialog()
    {
		// Guard so a second key dialog is not started while another sub-activity or dialog is
		// open.
		if(inSubActivity) return;
		Intent myIntent = new Intent(this, Globals.getClass("RegisterDialog"));
		inSubActivity = true;
		startActivityForResult(myIntent, 15);
    }

	private void showAccountDialog()
    {
    	if(Globals.isCrawfisherLE()){
    		showPathAwayLoginDialog(this, "login", "PW", Globals.mLoginReasonID, Globals.mLoginReason, Globals.mLoginReasonDetail);
    	}else{
    		showPathAwayLoginDialog(this, "login", "PW", Globals.mLoginReasonID, Globals.mLoginReason, Globals.mLoginReasonDetail);
    	}
    }

	private void showRegistrationDialog()
    {
        // PRO and market builds skip the choice dialog and go straight to key entry.
        if (Globals.isCrawfisherPRO()){
        	showRegistrationKeyDialog();
        	return;
        }
    	if(Globals.regtype.equals("market")){
        	showRegistrationKeyDialog();
    		return;
    	}

    	PathAwayApp gApp = ((PathAwayApp)getApplicationContext());
    	final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.registration_type_dialog);
        dialog.setTitle(getResources().getText(R.string.aboutregisterbutton));
        Button myButton = (Button) dialog.findViewById(R.id.pwaccount);
        myButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
				// Not logged in (state 0): clear the dialog flags and the login check, then start
				// the login flow. Otherwise show the account dialog.
				if(Globals.mLoginState == 0){
					showingRegistrationDialog = false;
					inSubActivity = false;
					mLoginChecked = 0;
					startPathAwayLoginSha1(getBaseContext());
				}else{
					showAccountDialog();
				}
        		dialog.dismiss();
        	}
        });
        myButton = (Button) dialog.findViewById(R.id.pwregkey);
        myButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		showRegistrationKeyDialog();
        		dialog.dismiss();
        	}
        });
        myButton = (Button) dialog.findViewById(R.id.cancel);
        myButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		inSubActivity = false;
    			showingRegistrationDialog = false;
    			// Cancelling on an expired copy still triggers the expiry action.
    			if(nativeLib.isExpired()){
    				actionExpired();
    			}
        		dialog.dismiss();
        	}
        });
        inSubActivity = true;
        dialog.show();
    }

	private void iWebMapsSettings()
    {
		Intent myIntent = new Intent(this, Globals.getClass("WebMapsSettingsPro"));
		inSubActivity = true;
		startActivityForResult(myIntent, 7);
    }
    
    private void iSettingsDialog(int prefsID)
    {
		Intent myIntent;
		// prefsID 3 opens the map display settings; every ID is passed on in the bundle.
		if(prefsID==3){
			myIntent = new Intent(this, Globals.getClass("SettingsMapDisplay"));
		}else{
			myIntent = new Intent(this, Globals.getClass("Settings"));
		}
		Bundle bundle = new Bundle();
		bundle.putInt("prefsID", prefsID);	
		myIntent.putExtras(bundle);
		inSubActivity = true;
		startActivityForResult(myIntent, 8);
    }
    
    private void iRemoteSettingsDialog(int prefsID)
    {
		Intent myIntent;
		myIntent = new Intent(this, Globals.getClass("RemoteSettings"));
		inSubActivity = true;
		startActivityForResult(myIntent, 25);
    }
    
    private void iShowRemoteLocationsDialog()
    {
		Intent myIntent = new Intent(getBaseContext(), Globals.getClass("ViewRemotes"));
	    Bundle b = new Bundle();
	    b.putString("remoteType", "received");
	    myIntent.putExtras(b);
	    startActivityForResult(myIntent,26);
    }
    
    private void iSendLocationDialog()
    {
		Intent myIntent = new Intent(getBaseContext(), Globals.getClass("ViewRemotes"));
	    Bundle b = new Bundle();
	    b.putString("remoteType", "sendLocation");
	    myIntent.putExtras(b);
	    startActivityForResult(myIntent,27);
    }
    
    private void iShareLocationsDialog()
    {

		Intent myIntent = new Intent(getBaseContext(), Globals.getClass("ViewRemotes"));
	    Bundle b = new Bundle();
	    b.putString("remoteType", "share");
	    myIntent.putExtras(b);
	    startActivityForResult(myIntent,42);
    }

    private void iDoHelp(int helpID)
    {
    	showInteractiveHelp(helpID);
    }

    private int showPointMedia(String images, String PointName, int selected)
    {
		Bundle b = new Bundle();
		b.putLong("dbID", 0);
		b.putString("PointName", PointName);
		// images is a comma-separated list. One entry, including an empty string, opens the viewer
		// directly; a trailing comma still counts as one entry because split drops trailing empty
		// strings.
		String[] sp = images.split(",");
		if(sp.length == 1){
			// single item: open the video player or photo viewer
			String path = sp[0];
			if(Globals.isVideo(this, Uri.parse(path))){
				b.putString("video", path);
				Intent myIntent = new Intent(this, Globals.getClass("ShowVideoPlayer"));
				myIntent.putExtras(b);
				startActivityForResult(myIntent, 19);
			}else{
				b.putString("photo", path);
				Intent myIntent = new Intent(this, Globals.getClass("ShowPhotoViewer"));
				myIntent.putExtras(b);
				startActivityForResult(myIntent, 19);
			}
			
		}else{
			// show the media browser
			b.putString("images", images);
			Intent myIntent = new Intent(this, Globals.getClass("ShowPointMedia"));
			myIntent.putExtras(b);
			inSubActivity = true;
			startActivityForResult(myIntent, 19);
		}
    	// Always returns 0, whichever viewer is opened.
    	return 0;
    }
    
    
    private int iShowPointMedia(String images, String PointName, int selected)
    {
    	
    	return showPointMedia(images, PointName, selected);
    }
    
    public String iGetRealMediaFile(String file, String typeStr, boolean removeAbsolutePath)
    {
    	// On Android 10 (Q) and later without all-files access, the string is returned unchanged
    	// when removeAbsolutePath is set, instead of being resolved to a file path.
    	if (!Globals.gAppNeedsAllFilesAccess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && removeAbsolutePath){
    		return file;
    	}
		Uri u = Uri.parse(file);
		String realPath = Globals.getRealPathFromURI(getBaseContext(), u);
		return realPath;

    }
    
    public String iGetFileType(String file)
    {
		
		Uri u = Uri.parse(file);
    	return Globals.getFileMimeType(getBaseContext(), u);

    }
}
