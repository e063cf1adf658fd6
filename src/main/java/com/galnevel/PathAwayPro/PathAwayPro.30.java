package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

public class PathAwayPro extends Activity implements
		View.OnTouchListener, 
		ExpandableListView.OnGroupClickListener,
		ExpandableListView.OnChildClickListener,
		SharedPreferences.OnSharedPreferenceChangeListener,
		PWListener 
{

	public static PathAwayPro mainActivity = null;

	private LinearLayout topBarLayout;
	private LinearLayout toolBarLayout;
	private LinearLayout modeCommandBarLayout;
	private RelativeLayout topBarMainLayout;
	
	private TextView modeCommandTV;

	public NativeLib nativeLib;

	private LinearLayout screenLayout = null;
	private TiledHelpSizerView tiledHelpSizerView = null;
	private LinearLayout helpItemsLayout = null;
	private RelativeLayout routeDesignerMainLayout = null;
	private RelativeLayout centerGPSMainLayout = null;
	private RelativeLayout nudgeItemsMainLayout = null;
	private RelativeLayout zoomToolbarMainLayout = null;
	private RelativeLayout topRightToolbarMainLayout = null;
	private LinearLayout centerGPSLayout = null;
	private LinearLayout nudgeItemsLayout = null;
	private LinearLayout zoomToolbarLayout = null;
	private LinearLayout routeDesignerLayout = null;
	private TextView titleHelpTV;
	private TiledDashView tiledDashView = null;
	private ExpandableListView mDrawerList;

	private String postedMessageTitle = null;
	private String postedMessageDetail = null;
	private boolean mPathAwayLoginWaiting = false;

	public boolean gStopped = false;
	public boolean gPaused = false;
	public boolean inSubActivity = false;
	
	private LinearLayout rightToolbarLayout = null;

	
	private void setUIColors() {

		int foregroundColor, backgroundColor, uiBackground;
		
		backgroundColor = nativeLib.getSolidUIBackgroundColor();
		uiBackground = nativeLib.getUIBackgroundColor();
		foregroundColor = nativeLib.getSolidUIForegroundColor();
	
	
		setRoundedOverlayBackground(centerGPSMainLayout);
		if (Globals.gHasNudgeItems) {
			setRoundedOverlayBackground(nudgeItemsMainLayout);
		}
		setRoundedOverlayBackground(zoomToolbarMainLayout);
		
		topBarMainLayout.setBackgroundColor(backgroundColor);
		if (topRightToolbarMainLayout != null) 
			setRoundedOverlayBackground(topRightToolbarMainLayout);

		if (Globals.gHasInteractiveHelp) {
			tiledHelpSizerView.setBackgroundColor(backgroundColor);
			titleHelpTV.setTextColor(foregroundColor);
		}


		mDrawerList.setBackgroundColor(backgroundColor);
		PWSLInfo[] sLInfoList = nativeLib.getSLInfo( 22942 );

		// A new adapter is built on every colour refresh, so the drawer always reflects the
		// current entries.
		mDrawerList.setAdapter( new ExpandableDrawerAdapter( this, sLInfoList)); 
		

		modeCommandTV.setTextColor(foregroundColor);
	
		PWSLInfo sLInfo  = nativeLib.getToolBarSLInfo( 22945 );
		setSLInfoButtonColors(modeCommandBarLayout, sLInfo,0,0, Globals.TOOLICON_FORTOOLBAR);

		sLInfo = nativeLib.getToolBarSLInfo( 22948 );
		setSLInfoButtonColors(modeCommandBarLayout, sLInfo,0,0, Globals.TOOLICON_FORTOOLBAR);

		int buttonSize = Globals.TOOLICON_FORTOOLBAR;
		
		if (Globals.gHasRouteDesigner) {
			routeDesignerMainLayout.setBackgroundColor(uiBackground);
			sLInfoList = nativeLib.getSLInfo( 22303 );
			// A null list leaves the route designer without buttons.
			if (sLInfoList != null) {
				for (PWSLInfo sl : sLInfoList) {
					setSLInfoButtonColors(routeDesignerLayout, sl,0,false,1, buttonSize);
				}
			}
		}
		

		
		// bit 1 of the toolbar options selects the large toolbar size
		boolean bigFonts = (Globals.gToolbarOptions & 1) != 0;
		
		
		
		for(PWSLInfo sLInfoA : nativeLib.getToolBarSLInfoList( 22306 )) 
			setSLInfoButtonColors(zoomToolbarLayout, sLInfoA, 0,
					0, Globals.TOOLICON_FORTOOLBAR);
		
		
		for(PWSLInfo sLInfoA : nativeLib.getToolBarSLInfoList( 22304 )) 
			setSLInfoButtonColors(centerGPSLayout, sLInfoA, 0,
					(bigFonts ? 1 : 0), Globals.TOOLICON_FORTOOLBAR);

		if (Globals.gHasNudgeItems) {
			sLInfoList = nativeLib.getSLInfo( 22305 );
			if (sLInfoList != null) {
				for (PWSLInfo sl : sLInfoList) {
					setSLInfoButtonColors(nudgeItemsLayout, sl,translateBitmapID(sl.bitmapNormalID),0, Globals.TOOLICON_FORTOOLBAR);
				}
			}
		}
		
		if (Globals.gHasInteractiveHelp) {

			sLInfoList = nativeLib.getSLInfo( 22307 );
			if (sLInfoList != null) {
				for (PWSLInfo sl : sLInfoList) {
					setSLInfoButtonColors(helpItemsLayout, sl,translateBitmapID(sl.bitmapNormalID),0, buttonSize);
				}
			}
		}


		int count = nativeLib.getToolBarCount();
		// Index 0 goes to the top bar; indices 1 through count - 1 go to the main toolbar, so a
		// count of 0 or 1 adds nothing there.
		PWSLInfo sLInfoT = nativeLib.getToolBarSLInfoFromIndex(0);
		
		// Equal width and height count as portrait.
		boolean isLandscape = Globals.screenWd > Globals.screenHt;
		
		Globals.gToolBarSize = nativeLib.getToolbarSize();
		setSLInfoButtonColors(topBarLayout, sLInfoT, 0, bigFonts ? 1 : 0, Globals.TOOLICON_FORTOOLBAR);

		
		for(int toolBarNum = 1; toolBarNum < count; toolBarNum++)
		{
			
			sLInfoT = nativeLib.getToolBarSLInfoFromIndex(toolBarNum);
		
			int bigFontInt = 0;
			// Only edition 17 gives command 1505 size 2, and only in landscape with a physical
			// size of at least 700.
			if (Globals.edition == 17) {
				if (sLInfoT.commandID == 1505 && 
						Globals.windowPhysicalSize >= 700 && 
						isLandscape) {
					bigFontInt = 2;
				}
				else 
				{
					bigFontInt = bigFonts ? 1 : 0;
				}
			}
			else 
			{
				bigFontInt = bigFonts ? 1 : 0;
			}
			
			setSLInfoButtonColors(toolBarLayout, sLInfoT, 0, bigFontInt, Globals.TOOLICON_FORTOOLBAR);
			
			
		}
		
		if (Globals.isCrawfisher()) {
			int rCount = nativeLib.getRightToolBarCount();
			boolean bigFonts2 = (Globals.gToolbarOptions & 1) != 0;
			for(int toolBarnum2 = 0; toolBarnum2 < rCount; toolBarnum2++)
			{
				
				sLInfoT = nativeLib.getRightToolBarSLInfoFromIndex(toolBarnum2);
	
				// Null entries are skipped without stopping the loop.
				if (sLInfoT == null) continue;
				
				int bigFontInt2 = bigFonts2 ? 1 : 0;
	
				if (rightToolbarLayout != null)
					setSLInfoButtonColors(rightToolbarLayout, sLInfoT, 0, bigFontInt2, Globals.TOOLICON_FORTOOLBAR);
			}
				
		}
			
	}
	
	private void iSaveDefaultDimensions() {
		// Only the toolbar options are persisted; the size is refreshed from the native side each
		// time.
		Globals.gToolbarOptions = nativeLib.getToolbarOptions();
		Globals.gToolBarSize = nativeLib.getToolbarSize();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			editor.putInt( "toolbarOptions", Globals.gToolbarOptions);
			editor.commit();
		}

	}

	
	private void iResetDashStyle() 
	{
		int currOrientation = getResources().getConfiguration().orientation;
		// Portrait gives 1; landscape, square and undefined orientations give 0.
		setDashOrientation(currOrientation == Configuration.ORIENTATION_PORTRAIT ? 1 : 0);
	}

	private void iResetToolbar( int toolBarFlags)
	{
		
		// The options must be stored before setUIColors, which reads the large-size bit from them.
		Globals.gToolbarOptions = toolBarFlags;
		
		Globals.gToolBarSize = nativeLib.getToolbarSize();
		setUIColors();
		
		ViewGroup.LayoutParams vlp = topBarMainLayout.getLayoutParams();
		// The height is reset to wrap content so the top bar re-measures for the new toolbar size.
		vlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		topBarMainLayout.setLayoutParams(vlp);
		
		screenLayout.requestLayout();
		
	}
	
	private Rect iGetToolItemRect(int numItem)
	{
		// fixed bounds, independent of the item
		Rect myRect = new Rect(0,0,1000,1000);
		
		return myRect;
	}
	
	private Rect iGetTiledDashRect()
	{
		// The bounds are in the parent's coordinates, not the screen's.
		Rect myRect = new Rect(tiledDashView.getLeft(), tiledDashView.getTop(), tiledDashView.getRight(), tiledDashView.getBottom());
		return myRect;
	}

	private void iPointsDialog(String databaseType, String databaseName, long databaseID) {
		Bundle pointListBundle = new Bundle();
		String edition = "point";

		pointListBundle.putString("accountName", "");
		pointListBundle.putString("id", "");
		pointListBundle.putString("activateTab", "");
		pointListBundle.putString("dbType", databaseType);
		pointListBundle.putString("dbName", databaseName);
		pointListBundle.putLong("dbID", databaseID);
		
		if (Globals.edition == 17)
		{
			// In edition 17, route databases and the "My Points" database open as "trap" lists;
			// all others as "point" lists.
			if(databaseType.equals("route") || (databaseType.equals("pointdb") && databaseName.equals("My Points")))
				edition = "trap";
			else 
				edition = "point";
		}
		
		pointListBundle.putString("pointType", edition);	
		Intent ViewPointListInt = new Intent(this, Globals.getClass("ViewPoints")); 
		ViewPointListInt.putExtras(pointListBundle); 
		
		inSubActivity = true;
	    // Request code 3 identifies this result when the list activity returns.
	    startActivityForResult(ViewPointListInt, 3);
	}

	void iDashItemMenu(int index, int currentVal, int numItems, int pSize,
			int fSize, String[] items, int[] itemList, int si, int dashType) {
		
		Bundle dashInfoBundle = new Bundle();
		dashInfoBundle.putInt( "dashIndex", index);		
		
		dashInfoBundle.putStringArray("dashStringArray",items);
		dashInfoBundle.putInt("popupCount",si);
		dashInfoBundle.putIntArray("dashIDArray", itemList);
		dashInfoBundle.putInt( "selectedID", currentVal);
		dashInfoBundle.putInt( "setting", numItems);
		dashInfoBundle.putInt( "dataFontIndex", pSize);
		dashInfoBundle.putInt( "unitsFontIndex", fSize);
		dashInfoBundle.putInt( "dashType", dashType);

		Intent dashChoiceDialogInt = new Intent(this, Globals.getClass("DashItemDialog"));
		dashChoiceDialogInt.putExtras(dashInfoBundle); 
		inSubActivity = true;
		// Request code 6 identifies the dash item choice when it returns.
		startActivityForResult(dashChoiceDialogInt, 6); 
	}

	
	private void iPointDatabasesDialog() {
		
		iDBDialog("pointdb",0);
	}
	
	private void iSetAppMode(String appModeName)
	{
		// no mode-specific handling is done here
		if (appModeName.equals("addtrap")) {
		}
		else if (appModeName.equals("dive")) {
		}
	}

	private void iSetNightModeState(int mode, int viewType, boolean doInvalidate ) {
		// The mode is stored even when no redraw is requested.
		Globals.nightMode = mode;
		if (doInvalidate) {
			setUIColors();
		}
	}
	
	private void iShowStatusMsg(int displayTime, String theString)
	{
    	final Toast toast = Toast.makeText(getApplicationContext(),
    			theString,
    			 (displayTime > 3 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT));
         toast.show();
	}
	
	void iReportFeatureUpgrade(final int neededProductLevel, String customWarning)
	{
		try 
		{
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.pw58upgradestring);
	        if (customWarning != null)
	        	builder.setMessage( customWarning);
	           
	        builder.setPositiveButton(R.string.pw42detailsstring, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	
	    			inSubActivity = false;

	            	// Level 2 selects the first upgrade message; any other level selects the
	            	// second.
	            	String upgradeMsg = neededProductLevel == 2 ? "UPGRADE_TO_EXP" : "UPGRADE_TO_PRO";
	            	showUpgradeDialog(upgradeMsg);
	            }
	        });
	        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	inSubActivity = false;
	            }
	        });
	        builder.setCancelable(true);
    		
    		inSubActivity = true;
	        builder.create().show();
		}

		catch(Exception e) 
		{
			Globals.LogException("PathAway", "iMessageBoxOK Exception", e);
		}
	}

	private int postMessageBoxOK(String title, String message)
	{
		// Only one deferred message is held; a second posting before the first is shown replaces
		// it.
		postedMessageTitle = title;
		postedMessageDetail = message;
		
		Message msg = new Message();
        msg.obj = null;
        msg.arg1 = 5;
        // Handler code 5 shows the held message after a 2000 ms delay.
        handler.sendMessageDelayed(msg, 2000);
        
        return 0;
	}
	
	
	private int iMessageBoxOK(String title, String message)
	{
		final String msg = message;
		final String title2 = title;
		
		// While the activity is stopped or paused, the box is deferred through the handler instead
		// of being shown.
		if (gStopped || gPaused) 
		{
			postMessageBoxOK(title2,msg);
		}
		else
		{
	    	// Dialogs must be built on the UI thread, since this may be called from another
	    	// thread.
	    	runOnUiThread(new Runnable() {  
	    		public void run() 
	    		{  
	    			try 
	    			{
	    		        AlertDialog.Builder builder = new AlertDialog.Builder(PathAwayPro.this);
	    		        if (title2 != null)
	    		        	builder.setTitle(title2);
	    		        if (msg != null)
	    		        	builder.setMessage( msg);
	    		        builder.setPositiveButton(R.string.okstring, new DialogInterface.OnClickListener() {
	    		            public void onClick(DialogInterface dialog, int id) {
	    		            	inSubActivity = false;
	    		            	dialog.dismiss();
	    		            }
	    		        });
	    		        builder.setCancelable(true);
	  
	        		
	        		inSubActivity = true;
	    		    builder.create().show();
	    			}

	    			catch(Exception e) 
	    			{
	    				Globals.LogException("PathAway", "iMessageBoxOK Failed", e);
	    			}
	    			
	    		 } 
	    	}); 
		
		}
		
		
		return 0;

        
        
	}
	
	private void iConfirmWebMapActivate()
	{

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		String webMapName = nativeLib.getWebMapMapName();
		// A null map name becomes empty, since replaceFirst cannot take null.
		if (webMapName == null) webMapName = "";
		String allMsgs2 = getResources().getString(
				R.string.pw55confirmactivatewebmap);
		// The resource text is split on '|'; field 1 is the title and field 2 the message, so it
		// needs at least three fields.
		String[] allMsgs = allMsgs2.split("\\|");

		String dialogMsg = allMsgs[2];
		// The first "^1" in the message is replaced by the map name.
		dialogMsg = dialogMsg.replaceFirst("\\^1", webMapName);


		builder.setTitle(allMsgs[1]);
		builder.setMessage(dialogMsg);

		builder.setPositiveButton(R.string.pw4remindermessageyesbutton,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						inSubActivity = false;


						nativeLib.XTraverseProductActivate(true);


						dialog.dismiss();
					}
				});
		builder.setNegativeButton(R.string.pw4remindermessagenobutton,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						nativeLib.XTraverseProductActivate(false);


						inSubActivity = false;
						// Action for 'NO' Button
						dialog.dismiss();
					}
				});
		builder.setCancelable(true);
		inSubActivity = true;
		builder.create().show();

	}

	
	private void iConfirmAction(final int AIDA, String prompt, 
			String prompt2,String prompt3,String prompt4,String string, final String sA, final int actI)
	{
		AlertDialog.Builder builderA = new AlertDialog.Builder(this);
		
		builderA.setTitle(prompt);
		builderA.setMessage(prompt2);
		
        builderA.setPositiveButton(prompt3, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
				// Action for 'Yes' Button
	            	
					inSubActivity = false;
	            	nativeLib.doConfirmedAction(AIDA,1, sA,actI);
		            dialog.dismiss();
				}
			});
		builderA.setNegativeButton(string, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
				inSubActivity = false;
				
				nativeLib.doConfirmedAction(AIDA,2, sA,actI);
				dialog.dismiss();
				}
			});
		
		// The third button exists only when a third label is given.
		if (prompt4  != null)
		{
			builderA.setNeutralButton(prompt4 , new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
					inSubActivity = false;
		           	 nativeLib.doConfirmedAction(AIDA,3, sA, actI);
					dialog.dismiss();
					}
				});			
		}
		
		// Not cancelable, so the native side always gets a choice: 1 for the positive button, 2
		// for the negative, 3 for the neutral.
		builderA.setCancelable(false);
		inSubActivity = true;
	    builderA.create().show();
	}
	
	
	void iConfirmDownloadOfflineWebmaps(int p1, int p2, int maxZoom)
	{
		Bundle downloadBundle = new Bundle();
		
		downloadBundle.putInt("areaType",0); 
		downloadBundle.putInt("startZoom",p1); 
		downloadBundle.putInt("endZoom",p2); 
		downloadBundle.putInt("maxZoom",maxZoom); 
		
		Intent infoDialogInt = new Intent(this, Globals.getClass("OfflineWebmapsDialog"));
		infoDialogInt.putExtras(downloadBundle); 
		
		inSubActivity = true;
	    // Request code 31 identifies the offline download result.
	    startActivityForResult(infoDialogInt, 31); 
	}

	
	private void iPlaySoundFile(String soundFileName)
	{
		Util.playSoundFile(soundFileName);
	}

	private void iPlaySoundResource(String soundFileName)
	{
		Message msg = new Message();
        msg.obj = null;
        msg.arg1 = 7;
        
        // Handler code 7 plays the sound resource named in obj.
        msg.obj = new String( soundFileName);
        
        handler.sendMessage(msg);
	}

	
	
    public int iGetExternalMediaCount()
    {
    	return Globals.getExternalMediaCount();
    }
	public int iGetExternalFolderCount()
    {
    	return Globals.getExternalFolderCount();
    }
	public String iGetExternalFolder(int i)
    {
    	return Globals.getExternalFolder(i);
    }
    public String iGetSecondExternalMediaName() {
    	return Globals.getSecondExternalMediaName();
    }
	
    public String iGetExternalMediaName(int index) {
		return Globals.getExternalMediaName(index);
    }

	
	private String iGetUUID()
	{
		// A new random UUID is produced on every call, in its 36-character text form.
		UUID myUUID = java.util.UUID.randomUUID();
		String myID = myUUID.toString();
		return myID;
	}
	
	private void iShowGPSTrackerSubscription()
	{
		// Returns at once while a login is pending, and shows the login only when the login state
		// is nonzero.
		if (mPathAwayLoginWaiting)
			return;
		
		if (Globals.mLoginState != 0)
		{
			// This Thread is never started; runOnUiThread only calls its run method on the UI
			// thread.
			Thread loginThread = new Thread() {
				public void run() {
					showPathAwayLoginDialog(getBaseContext(), "login", "PW", "ShareLocation", "Please Login to Share your Location", "");
				}
			};

			mainActivity.runOnUiThread(loginThread);

		}

	}

	public String iGetUserID()
	{
		return Globals.iGetUserID();
	}
	public String iGetUsername()
	{
		return Globals.iGetUsername();
	}
	
	private String iGetUID()
	{
		return Util.getUID(this);
	}
	
	private void iSetMonitorSMSInbox(boolean enabled)
	{        
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("monitorSMSInbox", enabled);
		editor.commit();		
	}
	
	
// System based functions
	
	String iRegGetString(String path, String variable, int sizeWanted)
	{
		String sA = null;
		
		try
		{
		
			// Both settings methods ignore the path and size arguments and use one preferences
			// file named by the base edition.
			SharedPreferences settings = getSharedPreferences(Globals.mBaseEdition,0);

			sA = settings.getString(variable,null);
		}
		catch (Exception e) {;}

	    return sA;
	
	}
	
	
	boolean iRegSetString(String file_Name,String theString,String value)
	{

		try
		{
			SharedPreferences settings = getSharedPreferences(Globals.mBaseEdition,0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(theString, value);
			editor.commit();
		
		}
		catch (Exception e) {;}
		
	    // Always returns true, even when the write failed.
	    return true;
	
	}
	
	
	
	int createLocalLicenseFile(String fileName)
	{
		OutputStream os;
		String massDir = Globals.getMassDir();
		
		// A zero merge stamp is replaced by the current time in whole seconds and stored back, so
		// later license files reuse the same stamp; 5,000 ms gives 5.
		if (Config.gFlashDriveMergeDateStamp == 0) Config.gFlashDriveMergeDateStamp = ((long) System.currentTimeMillis()/1000);
		
		this.setCurrentDeviceDatabaseMergeDate(Config.gFlashDriveMergeDateStamp);
		
		long mergeDate = Config.gFlashDriveMergeDateStamp;
		

		// The time is divided by 1000 and truncated to an int, so 12,345 becomes 12.
		String fileDateStamp = iGetLocaleFormattedDate( (int) (((double)iGetCurrentTime())/1000.0));

		
		ArrayList<String> headerLines = new ArrayList<String>();

		{
			
			headerLines.add("This file ensures only registered companies use the software.");
			headerLines.add("Altering this file will prevent you from using the software.");
			headerLines.add("Do not change the name of this file from 'Crawfisher.lmn'");
			headerLines.add("File created on " + fileDateStamp );
			
			headerLines.add(" " );
			headerLines.add("Company:" + Config.gCompanyName);
			headerLines.add("Product Version:" + this.getCurrentAppVersion());
			headerLines.add("Data Source:" + Config.gCompanyName);
			headerLines.add("Number Of Licences:" + Config.gLicenseCount);
			headerLines.add("Expiry Date:" + Config.gLicenseExpiryDate);
			headerLines.add("Merge Date:" + mergeDate);
			headerLines.add("CheckSum");

		}
		
		try 
		{
		     // The directory and file name are joined with no separator, so massDir must already
		     // end with one; ".lmn" is always appended.
		     os = new FileOutputStream(massDir + fileName + ".lmn");
		     
		     byte[] tempByte;
		     int count;
		     Iterator<String> it = headerLines.iterator();
		     String line;
		     String terminator = System.getProperty("line.separator");
		     while (it.hasNext()) {

		    	 line = it.next();
		    	 tempByte = (line+terminator).getBytes();
		    	 count = tempByte.length;
		    	 os.write(tempByte, 0, count);		    	 
		     }
		     // the encoded block also carries the identifying fields
		     headerLines.add("CompanyID:" + Config.gCompanyID);
		     headerLines.add("RandKey:" + Config.gRandKey);
		     headerLines.add("MergeDate:" + mergeDate);

		     // The encoded block covers every readable header line plus the three identifying
		     // fields, in that order.
		     byte[] outBytes = Config.encodeLMN(headerLines);
				 
		     int bytesLen = outBytes.length;
				 
		     // The encoded bytes follow straight after the last readable line and its line
		     // separator.
		     os.write(outBytes, 0, bytesLen);
		     os.flush();
		     os.close();
		     
		     return 0;
		} 
		catch (IOException e) 
		{
			Globals.LogException("PathAway", "Error iCreateflashDrive", e);
			// Any write failure returns -1; 0 means the whole file was written.
			return -1;
		}
	}
	

	
	public String getUSBVolumeName()
	{
		// The second volume name is used whenever it is non-empty; otherwise the first is used.
		return Config.gUSBCFVolumeName.length() == 0 ? Config.gUSBVolumeName : Config.gUSBCFVolumeName;
	}
	



}
