package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;
import java.io.File;

public class PathAwayPro extends Activity
        implements View.OnTouchListener, ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnChildClickListener,
		SharedPreferences.OnSharedPreferenceChangeListener, PWListener
{
	private static float gsMaxSpeedForCompassMPS = 1.2f;	// recalculated from the preferences
    public static PathAwayPro mainActivity = null;
    String[] gImportFilesList;
	private PathAwayView mView;
    public NativeLib nativeLib;
	private TiledDashView tiledDashView = null;
	private PathAwayDB pathAwayDB = null;	// main db connection
    public boolean gStopped = false;
    public boolean gPaused = false;
    public boolean showingRegistrationDialog = false;
    public boolean showingAccountLoginDialog = false;
    public boolean showingPrivacyDialog = false;
    public boolean showingTrialDialog = false;
    public boolean showingPurchaseDialog = false;
    public boolean showingFullScreenAdDialog = false;
	private boolean needToRestoreDatabase = false;
	private boolean needToRestoreDatabaseFromUSB = false;
    private boolean needToConfirmAllFilesAccess = false;
    public boolean inSubActivity = false;
    boolean mShowAccountLoginDialog = false;
    boolean mShowAppSetupDialog = false;
    boolean mShowTrialDialog = false;
    boolean mShowUpgradeAdDialog = true;
    boolean mHaveShownPrivacy = false;
    boolean mShowRegistrationDialog = false;
    boolean mConnectGPSAfterShowPrivacy = false;
    boolean mShowSelectCompanyDialog = false;
    boolean showingSelectCompanyDialog = false;
    boolean mShowingAppSetupDialog = false;
    boolean gImportingAFile = false;
	private int mLoginChecked = 0;
    private int calKnownCurrentPoint = 0;
    String mLastestAppUpdateFileName = "";

    /**
     * Posts at most one dialog per call, in a fixed priority: account login, then registration,
     * then trial, then app setup, then upgrade ad. With none pending it falls through to
     * interstitialADPoint(). Each branch sets its "showing" flag before posting, so the matching
     * result case can clear it.
     */
    private void showAfterPrivacy() {

    	// Show next dialog if there is one after login and before upgrade ad
        if (mShowAccountLoginDialog) {
            // The login state is reset to -1 before the login dialog is posted.
            Globals.mLoginState = -1;
            showingAccountLoginDialog = true;
            Message msg = new Message();
            msg.obj = null;
            msg.arg1 = 35;
            handler.sendMessage(msg);
        } else if (mShowRegistrationDialog) {
            showingRegistrationDialog = true;
            Message msg = new Message();
            msg.obj = null;
            msg.arg1 = 3;
            handler.sendMessage(msg);
        }
        else if (mShowTrialDialog) {
            showingTrialDialog = true;
            Message msg = new Message();
            msg.obj = null;
            msg.arg1 = 2;
            handler.sendMessage(msg);
        }
		else if (mShowAppSetupDialog) {
			mShowingAppSetupDialog = true;
			Message msg = new Message();
			msg.obj = null;
			msg.arg1 = 47;
			handler.sendMessage(msg);
		}
		else if (mShowUpgradeAdDialog) {
			showingFullScreenAdDialog = true;
			Message msg = new Message();
			msg.obj = null;
			msg.arg1 = 25;
			handler.sendMessage(msg);
		}
		else {
			interstitialADPoint();
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // This stays null when no Intent came back, so each case must check it before reading
        // values.
        Bundle extras = null;
    	try 
    	{
			// Any returned sub-activity clears this flag, whatever the request code.
			inSubActivity = false;
			if (data != null)
			{
				extras = data.getExtras();
			}

    		switch (requestCode)
    		{
    		case 1:
    			if (resultCode == RESULT_OK)
    			{
    				if (extras != null)
    				{
    					String returnStatus = extras.getString("returnStatus");
    					if (returnStatus.equals("CalibrateMap")) {
    						int index = extras.getInt("dbIndex");
                            // The map is shown by its database index before calibration, so the
                            // calibration dialog opens on that map.
                            nativeLib.showMap(null,"map",index,0L,false);
                            nativeLib.showCalibrateMapDialog(index);
    					}
    					else if (returnStatus.equals("upgrade"))
    					{
                            String upgradeType = "UPGRADE_TO_PRO";
                            int upgradeEdition = extras.getInt("upgradeEdition");
                            // Edition 2 maps to the EXP upgrade. Any other value keeps the PRO
                            // upgrade.
                            if (upgradeEdition == 2)
                                upgradeType = "UPGRADE_TO_EXP";
                            showUpgradeDialog(upgradeType);
						}
    					else
						{
							interstitialADPoint();
						}
    				}
    			}
                else
				{
					interstitialADPoint();
				}

    			break;
    			
    		case 2:
    			if (resultCode == RESULT_OK)
    			{
    				if (extras != null)
    				{
    					String returnStatus = extras.getString("returnStatus");
    					// A cancelled edit saves nothing, but still reaches the interstitial
    					// below.
    					if (!returnStatus.equals("POINTEDIT_CANCELLED"))
    					{
    						int editScope = extras.getInt("EditScope");
    						int pointType = extras.getInt("pointType");
    						boolean isNew = extras.getBoolean("isNew");
                            int pathAwayIndex = extras.getInt("routePosition",0);
    						// Edit scope 1 updates only the notes. Every other scope rewrites
    						// name, coordinates, elevation, icon, images and notes. Null optional
    						// fields keep their current values.
    						if (editScope == 1)
    						{
    							String notes = extras.getString("notes");
    							nativeLib.editPointSetDesc(notes);
    						}
    						else   // Full Point Edit (or New Point Creation)
    						{
    							String notes = extras.getString("notes");
                                String iconStr = extras.getString("iconStr");
                                String images = extras.getString("images");
                                String pointName = extras.getString("PointName");
                                boolean coordsChanged = extras.getBoolean("coordsChanged",true);
    							// Point history is saved before any field is overwritten. This
    							// happens only for existing points whose coordinates changed; a
    							// missing flag counts as changed.
    							if (coordsChanged && !isNew)
									nativeLib.savePointHistory(false);
    							if (pointName != null)
    								nativeLib.editPointSetName(pointName);
    							nativeLib.editPointSetGridStr(extras.getString("gridStr"));
    							nativeLib.editPointSetNorthingStr(extras.getString("northingStr"));
    							nativeLib.editPointSetEastingStr(extras.getString("eastingStr"));
								nativeLib.editPointSetStorageLocation(0);
    							String s =extras.getString("eleStr");
    							if (s != null)
    								nativeLib.editPointSetElevationStr(s);
                                if (iconStr != null)
                                    nativeLib.editPointSetIconStr(iconStr);
                                if (images != null)
                                    nativeLib.editPointSetImagesListStr(images);
    							if (notes != null)
    								nativeLib.editPointSetDesc(notes);
    						}
    						// The point is saved for both scopes and always with the route
    						// position, which defaults to 0.
    						nativeLib.savePointInfo(pointType,pathAwayIndex);
    					}
                        interstitialADPoint();
    				}
    			}
    			else // Edit point cancelled
				{
					interstitialADPoint();
				}
    			break;

    		case 3:
    		// Requests 3, 28 and 73 share one handler. Only 73 uses the coordinates, feeding them
    		// into the current known calibration point.
    		case 28:
    		case 73:
    			if (extras != null)
    			{
    				String returnStatus = extras.getString("returnStatus");
    				String dbType = extras.getString("dbType");
    				String dbName = extras.getString("dbName");
    				boolean modified = extras.getBoolean("modified");
    				String desc = extras.getString("desc", null);
    				int flags = extras.getInt("flags", 0);
    				// These are read with getInt but widened to long, so the default stays -1. A
    				// recordID of -1 makes POINTS_SHOWONMAP go to raw coordinates instead of a
    				// stored point.
    				long recordID = extras.getInt("recordID", -1);
    				long index = extras.getInt("index", -1);
    				if (modified && dbName != null)
    					nativeLib.databaseModified(dbType, dbName);
    				double dlat = extras.getDouble("latitude");
    				double dlon = extras.getDouble("longitude");
    				if (requestCode == 73)
    				{
    					// A latitude or longitude of exactly 0.0 is treated as "no coordinate", so
    					// such a point never updates the calibration point.
    					if (extras.getInt("action", 0) == 1 && dlat != 0.0 && dlon != 0.0)
    					{
    						nativeLib.calKnownSetNewCoords(calKnownCurrentPoint, dlat, dlon);
    						setCalKnownPointData();
    					}
    				}
    				else if (returnStatus.equals("POINTS_SHOWONMAP"))
    				{
    					if (recordID != -1)
    						nativeLib.gotoPoint(dbName, dbType, desc, recordID, index, flags);
    					else
    						nativeLib.gotoCoords(desc, dlat, dlon, flags);
    				}
    				else if (returnStatus.equals("POINTS_NAVIGATETO"))
    				{
    					nativeLib.navigateToPoint(dbName, dbType, desc, recordID, index, dlat, dlon, flags);
    				}
    			}
    			interstitialADPoint();
    			break;

			case 4:
				if (resultCode == RESULT_OK)
				{
					// On Android Q and later, without all-files access, the picker returns content
					// URIs. A single file arrives through getData() and multiple files through
					// ClipData. Otherwise a file path comes back in RESULT_PATH.
					if (!Globals.gAppNeedsAllFilesAccess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						Uri uri = data.getData();
						if (uri != null) {
							gImportFilesList = new String[1];
							gImportFilesList[0] = uri.toString();
						} else {
							ClipData clipData = data.getClipData();
							// With neither a URI nor ClipData, the import is skipped and the
							// previous gImportFilesList is left as it was.
							if (clipData == null)
								break;
							gImportFilesList = new String[clipData.getItemCount()];

							for (int i = 0; i < clipData.getItemCount(); i++) {
								ClipData.Item item = clipData.getItemAt(i);
								uri =  item.getUri();
								gImportFilesList[i] = uri.toString();
							}
						}
						// The last argument is true only for this URI list. The path-based imports
						// below pass false.
						doImportMultiple(false,false,true);
					} else if (extras != null) {
						boolean bMulti = extras.getBoolean("MULTI_SELECT");
						String path = data.getStringExtra("RESULT_PATH");

						File fw = new File(path);
						String edir = fw.getParent();
						SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(PathAwayPro.mainActivity);    // Save selected folder for next time's default value
						SharedPreferences.Editor editor = appPrefs.edit();
						// A multi-select stores the selected path itself as the next default. A
						// single file stores its parent folder.
						editor.putString("importFolder", bMulti ? path : edir);
						if (Globals.isCrawfisherPRO())
							editor.putString("companyID", Config.gCompanyID);
						editor.commit();
						if (bMulti) {
							gImportFilesList = Globals.gSelectedFoldersList;
							doImportMultiple(false,false,false);
						} else {
							doImport(path,false,false);
						}
					}
				}

                break;

    		case 6:
    			if (resultCode == RESULT_OK)
    			{
    				// Layout is recalculated before invalidating, so the repaint uses the new
    				// dashboard configuration.
    				tiledDashView.recalc();
    				tiledDashView.pwInvalidate();
    			}
    			break;

    		case 8:
    		case 62:
    		{
    			// set when the result has already been acted on, so no ad is shown afterwards
    			boolean alreadyHandled = (requestCode == 62);
    			long endDate = 0L;
    			if (requestCode == 8)
    			{
    				if (!Globals.regtype.equals("market")) {
    					if (nativeLib.isRegistered())
    						stopAds();
    					int edition = nativeLib.getEdition();
    					// When the native edition differs from the cached one, the registration
    					// type is recorded as "mtech" before switching edition.
    					if (edition != Globals.edition) {
    						String editionStr = getEditionStr(edition);
    						saveLicenseRegType("mtech", null);
    						setToEdition(editionStr, false);
    					}
    				}
    				float speedBelow = nativeLib.getPrefsUseCompassSpeedBelow();
    				if (speedBelow >= 0.0f)
    					gsMaxSpeedForCompassMPS = (float) (speedBelow * 0.5144);	// knots to metres per second
    				setKeepScreenOnState();
    				// This only acts when the preference differs from the current state. Turning
    				// the feature off re-arms the opt-in prompt instead of stopping anything here.
    				if (Globals.gPermissionsPrefsEnableFenronor != Globals.gFenronorEnabled) {
    					Globals.gFenronorEnabled = Globals.gPermissionsPrefsEnableFenronor;
    					saveFenronorEnabledState(Globals.gFenronorEnabled);
    					if (Globals.gFenronorEnabled) {
    						startAngogService((PathAwayApp) getApplicationContext());
    					} else {
    						Globals.gFenronorOptInPrompt = true;
    						saveFenronorPromptShowState();
    					}
    				}
    				operatorModeChanged();
    				// The settings side effects above run even when settings were cancelled or
    				// returned no extras. Only the follow-up actions depend on the result. These
    				// returns also skip the view repaint.
    				if (resultCode != RESULT_OK || extras == null)
    					return;
    				String settingsStatus = extras.getString("returnStatus");
    				if (settingsStatus == null)
    					return;
    				alreadyHandled = true;
    				if (showUpgradeDialog(settingsStatus))
    				{
    				}
    				else if (settingsStatus.equals("Newsletter"))
    				{
    					String uri = Globals.getNewsletterURL(this);
    					Intent intent = new Intent(Intent.ACTION_VIEW,
    							Uri.parse(uri));
    					inSubActivity = true;
    					startActivityForResult(intent, 34);
    				}
    				else if (settingsStatus.equals("Rate"))
    				{
    					String uri = Globals.getRatingURL(this,Globals.mBaseEdition,Globals.mEdition);
    					Intent intent = new Intent(Intent.ACTION_VIEW,
    							Uri.parse(uri));
    					inSubActivity = true;
    					startActivityForResult(intent, 33);
    				}
    				else if (settingsStatus.equals("Weather"))
    				{
    					showWeatherSubscriptionDialog(this);
    				}
    				else if (settingsStatus.equals("MyAccount"))
    				{
    					showPathAwayLoginDialog(this,"login","PW","","","");
    				}
    				else if (settingsStatus.equals("WhatsNew"))
    				{
    					showFullScreenAdDialog("news");
    				}
    				else
    				{
    					alreadyHandled = false;
    				}
    			}
    			if (extras == null)
    				return;
    			// The same "returnStatus" extra is checked a second time against the maintenance
    			// commands. An interstitial is shown only when neither chain recognised the
    			// status.
    			String returnStatus = extras.getString("returnStatus");
    			if (returnStatus == null)
    				return;
    			boolean handled = true;
    			if (returnStatus.equals("sendTodaysDiagnostics")) {
    				doUploadDiagnostics(1);
    			}
    			else if (returnStatus.equals("sendDiagnostics")) {
    				doUploadDiagnostics(0);
    			}
    			else if (returnStatus.equals("purgeDiagnostics")) {
    				PurgeAllDiagnostics();
    				iMessageBoxOK("PathAway", "Diagnostics files deleted");
    			}
    			else if (returnStatus.equals("sendDatabase")) {
    				doUploadDatabase(3);
    			}
    			else if (returnStatus.equals("downloadDatabase")) {
    				doDownloadDatabase("dbmaster");
    			}
    			else if (returnStatus.equals("deleteBackups")) {
    				doDeleteHistoricalBackups();
    			}
    			else if (returnStatus.equals("sendDatabaseBackup")) {
    				doUploadDatabaseBackup();
    			}
    			else if (returnStatus.equals("datastorage")) {
    				showAppSetupDialog(true);
    			}
    			else if (returnStatus.equals("selectdatafolder")) {
    				selectDataFolderDialog(true);
    			}
    			else if (returnStatus.equals("restorefromusb")) {
    				needToRestoreDatabase = false;
    				needToRestoreDatabaseFromUSB = true;
    				DatabaseMigrator databaseMigrator = new DatabaseMigrator(this);
    				databaseMigrator.startMigrateOldDatabase();
    			}
    			else if (returnStatus.equals("sendDatabaseBackups")) {
    				long startDate = 0L;
    				try {
    					// Presence is checked with get() so that a missing key gives 0 instead of
    					// a type-dependent default. Any exception while reading leaves the dates
    					// at 0.
    					startDate = extras.get("startDate") != null ? extras.getLong("startDate") : 0L;
    					if (extras.get("endDate") != null)
    						endDate = extras.getLong("endDate");
    				} catch (Exception ex) {
    				}
    				doUploadDatabaseBackups(startDate, endDate);
    			}
    			else {
    				handled = false;
    			}
    			if (!alreadyHandled && !handled)
    				interstitialADPoint();
    			break;
    		}

    		case 9:
    			if (extras == null)
    				break;
    			if (resultCode == RESULT_OK)
    			{
					String command = extras.getString("command");
					if (command.equals("addToCurrent"))
						nativeLib.addSelectedPointToCurrentRoute();
					else if (command.equals("newRouteToSelected"))
						nativeLib.newRouteFromCurrentToSelectedPoint();
					else if (command.equals("newRouteAtSelected"))
						nativeLib.newRouteAtSelectedPoint();
					else if (command.equals("navigateToPoint"))
						nativeLib.setNavigateToSelectedPoint();
    				Toast.makeText(getBaseContext(), "Point added to route", Toast.LENGTH_SHORT).show();
    			}
				interstitialADPoint();
    			break;

            case 13:
                if ((extras != null) && (resultCode == RESULT_OK))
                {
                    String result = extras.getString("result");
                    if (result == null)
                        return;
                    String dbType = data.getStringExtra("DBType");
                    String dbName = data.getStringExtra("DBName");
                    long dbID = data.getLongExtra("dbID", 0);
                    long index = data.getLongExtra("index", -1);
                    String pointName = data.getStringExtra("pointName");
                    if (result.equals("edit"))
                    {
                        nativeLib.editPoint(dbType,dbID,index);
                    }
                    else if ((result.equals("delete")) && (dbID != 0) && (index > 0))
                    {
                        nativeLib.deletePoint(dbType,dbID,index);
                        // deleteCompleted follows the delete so the native side can react once the
                        // point is gone.
                        nativeLib.deleteCompleted(dbType, 0, dbID);
                    }
                    else if ((result.equals("share")) && (dbID != 0) && (index > 0))
                    {
                        iShowExportDialog(dbName,dbType,dbID,pointName,(int)index,0);
                    }
                }
                break;

            case 14:
                if ((extras != null) && (resultCode == RESULT_OK))
                {
                    String result = extras.getString("result");
                    if (result == null)
                        return;
                    String dbType = data.getStringExtra("DBType");
					String dbName = data.getStringExtra("DBName");
                    long dbID = data.getLongExtra("dbID", 0);
                    if (result.equals("edit"))
                    {
                        nativeLib.editDBInfo(dbName,dbType);
                    }
                    else if ((result.equals("delete")) && (dbID != 0))
                    {
                        nativeLib.deleteDatabaseByDBID(dbType,dbID,true,true,true);
                        nativeLib.deleteCompleted(dbType, 0, dbID);
                    }
                    else if (result.equals("share"))
                    {
                        iShowExportDialog(dbName,dbType,dbID,null,0,0);
                    }
                }
                break;

        case 15:
            showingRegistrationDialog = false;
            if (Globals.isCrawfisherPRO()) {
                if (!nativeLib.isRegistered()) {
                    mShowAccountLoginDialog = true;
                    showingAccountLoginDialog = true;
                    Globals.mLoginState = -1;
                    showAccountDialog();
                }
                else {
                    String newOperatorName;
                    if (Globals.gUSBSupport != null && extras != null) {
						newOperatorName = extras.getString("operatorName");
                        if (newOperatorName != null && newOperatorName.length() > 0) {
                            if (nativeLib.getOperatorMode() < 3)  // free to change operator name
                            {
                                if (!Config.gUSBCFVolumeName.equals(newOperatorName)) {

                                    Globals.gUSBSupport.renameUsbVolumeLabel(newOperatorName);
                                    Config.gUSBCFVolumeName = newOperatorName;
                                }
                            }
                            else {
                                if (!Globals.isMasterOperatorName(newOperatorName)) {
                                    // A non-master name first tries to make the master drive the
                                    // license drive, adopting that drive's volume label. If the
                                    // name is still not a master name, a warning is shown.
                                    if (Globals.gUSBSupport.assignMasterAsLicenseUSBDrive())   // Assign master as current USB drive
                                    {
                                        newOperatorName = Config.gUSBCFVolumeName;
                                        nativeLib.setOperatorName(newOperatorName);
                                    }
                                }
                                if (!Globals.isMasterOperatorName(newOperatorName)) {
                                    iMessageBoxOK("*** WARNING ***","Master Flash drive not found. You will not be able to perform any Merges with out it inserted.\nPlease insert it or create a new Master drive under \"Create Master Flash Drive\"");
                                }
                            }
                        }
                        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                        SharedPreferences.Editor editor = appPrefs.edit();
                        // A null name here clears the stored "operatorName" preference, because
                        // SharedPreferences treats putString with null as a removal.
                        editor.putString("operatorName", newOperatorName);
                        editor.commit();
                    }
                    // Registration and login flags are cleared only on the registered path. The
                    // unregistered path instead reopens the account dialog.
                    mShowRegistrationDialog = false;
                    mShowAccountLoginDialog = false;
                    showingAccountLoginDialog = false;
                    operatorModeChanged();
                }
            }
            else {
                mShowRegistrationDialog = false;
                if (nativeLib.isExpired())
                {
                    actionExpired();
                }
                if (!Globals.mEdition.equals("PathAwayFree")) {
					if (!Globals.regtype.equals("market")) {
                        if (nativeLib.isRegistered())
                            stopAds();
					}
					else {	// market app
						if (nativeLib.isRegistered())
							stopAds();
					}
				}
			}

            if (this.mView != null)
			{
				mView.pwInvalidate();
			}
			break;

			case 17:
				showingPurchaseDialog = false;
				if (nativeLib.isExpired())
					actionExpired();
				if (this.mView != null)
				{
					mView.pwInvalidate();
				}
				break;

			case 18:
				showingTrialDialog = false;
				if ((extras != null))
				{
					String result = extras.getString("result");
					if (result != null && resultCode == RESULT_OK)
					{
						if (result.equals("Register"))
						{
							showingRegistrationDialog = true;
							Message msg = new Message();
							msg.obj = null;
							msg.arg1 = 3;
							handler.sendMessage(msg);
							// Returning skips the view repaint, since the registration dialog is
							// about to be shown.
							return;
						}
						else if (result.equals("Purchase"))
						{
							showingFullScreenAdDialog = true;
							Message msg = new Message();
							msg.arg1 = 32;
							handler.sendMessage(msg);
						}
						else if (result.equals("Rate"))
						{
							String uri = Globals.getRatingURL(this,Globals.mBaseEdition,Globals.mEdition);
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(uri));
							inSubActivity = true;
							startActivityForResult(intent,33);
						}
						else if (result.equals("Newsletter"))
						{
							String uri = Globals.getNewsletterURL(this);
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(uri));
							inSubActivity = true;
							startActivityForResult(intent, 34);
						}
						else if (result.equals("Help"))
						{
							iDoHelp(-1);
						}
                        else
                        {
							interstitialADPoint();
						}
					}
					else
					{
						if (!Globals.showAds)
						{
							// The "show again" choice and the app version are persisted only when
							// ads are off.
							boolean showAgain = extras.getBoolean("showagain", true);
							SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
							SharedPreferences.Editor editor = appPrefs.edit();
							editor.putBoolean("showTrialScreen", showAgain);
							editor.putInt("version", getCurrentAppVersion());
							editor.commit();
						}
						// This continues the same chain as the tail of showAfterPrivacy(): setup
						// dialog first, then the upgrade ad, then the interstitial.
						if (mShowAppSetupDialog)
						{
							mShowingAppSetupDialog = true;
							Message msg = new Message();
							msg.obj = null;
							msg.arg1 = 47;
							handler.sendMessage(msg);
						}
						else if (mShowUpgradeAdDialog) {
							showingFullScreenAdDialog = true;
							Message msg = new Message();
							msg.obj = null;
							msg.arg1 = 25;
							handler.sendMessage(msg);
						} else
							interstitialADPoint();
					}
				}
				else
				{
					interstitialADPoint();
				}

                if (this.mView != null)
				{
					mView.pwInvalidate();
				}
				break;

			case 22:
				if (extras != null && resultCode == RESULT_OK)
				{
					String command = extras.getString("command");
					if (extras.getBoolean("recenter"))
						nativeLib.calRecenterMap();

                    // Any running calibration mode is cancelled before a new one starts. The
                    // cancel path cancels it as well, so calibration never stays active after this
                    // dialog.
                    nativeLib.cancelCalibrationMode();

					if (command.equals("calByKnown"))
					{
						startCalKnowPointsMode();
					}
					else if (command.equals("calByNudge"))
					{
						startCalNudgeMode();
					}
				}
				else
                    nativeLib.cancelCalibrationMode();
                break;

			case 23:
				if (resultCode == RESULT_OK && extras != null
						&& !extras.getString("returnStatus").equals("POINTEDIT_CANCELLED"))
				{
					String gridStr = extras.getString("gridStr");
					String northingStr = extras.getString("northingStr");
					String eastingStr = extras.getString("eastingStr");
					// The formatted coordinates are converted to latitude and longitude for the
					// known calibration point. The same strings are also written into the edited
					// point.
					PointInfoType pointInfo = nativeLib.getPointInfoFromFormattedCoords(0, northingStr, eastingStr, gridStr);
					nativeLib.editPointSetNorthingStr(northingStr);
					nativeLib.editPointSetEastingStr(eastingStr);
					nativeLib.editPointSetGridStr(gridStr);
					nativeLib.calKnownSetNewCoords(calKnownCurrentPoint, pointInfo.latitude, pointInfo.longitude);
					setCalKnownPointData();
				}
				break;

            case 25:
            case 26:
            // Remote user tracking is reinitialised for both request codes, whatever the result.
            nativeLib.reinitUserTracking();
            if ((extras != null) && (extras.getString("returnStatus").equals("REMOTE_SHOWONMAP")))
            {
                double dlat = extras.getDouble("latitude");
                double dlon = extras.getDouble("longitude");
                nativeLib.showRemoteLocations(1);
                nativeLib.gotoCoords(null,dlat,dlon,0);
            }
            interstitialADPoint();
            break;
                
            case 27:
                if ((extras != null) && (extras.getString("returnStatus").equals("SENDLOCATION")))
                    nativeLib.sendLocation();
                interstitialADPoint();
                break;

			case 29:
			{
				if (resultCode != RESULT_OK || extras == null)
				{
					// Every exit that does not hand off to an import dialog clears
					// gImportingAFile, so a new import can start.
					gImportingAFile = false;
					return;
				}

				String returnStatus = extras.getString("returnStatus");
				if (returnStatus == null)
				{
					gImportingAFile = false;
					return;
				}
				if (returnStatus.equals("IMPORT_LOCALMAP")) {
					showImportFileDialog(1);
				} else if (returnStatus.equals("IMPORT_LOCAL"))
				{
					showImportFileDialog(2);
				}
				else if (returnStatus.equals("IMPORT_XTRAVERSEMAP")) {
					iShowDownloadMapsDialog("XTRAVERSE");
				} else {
					gImportingAFile = false;
				}
				break;
			}

			case 31:
				if (resultCode == RESULT_OK && extras != null && extras.getString("result").equals("ok"))
				{
					int startZoom = extras.getInt("startZoom");
					int endZoom = extras.getInt("endZoom");
					nativeLib.startDownloadOfflineMaps(startZoom, endZoom);
				}
				break;

        case 32:
            if (data == null)
                return;
            if (resultCode == RESULT_OK) {
				String folder = data.getStringExtra("folder");
				String dest = data.getStringExtra("dest");
				String format = data.getStringExtra("format");
				String name = data.getStringExtra("name");
				int count = data.getIntExtra("count", 1);
				// extras is data's own bundle, so these reads see the same values as the
				// getXxxExtra calls around them.
				int recordID = extras.getInt("recordID", -1);
				long dbID = extras.getLong("dbID", -1);
				boolean exportPoints = extras.getBoolean("exportPoints", false);
				boolean compress = data.getBooleanExtra("zipAllFiles", false);
				boolean saveDestType =  data.getBooleanExtra("saveDestType",true);
				String pointName = extras.getString("pointName",null);
                String fullName = data.getStringExtra("fullName");
				String dbType = data.getStringExtra("dbType");
				// Export settings are saved before exporting. The destination is stored only when
				// saveDestType is set.
				saveExportSettings(folder,format,compress,saveDestType ? dest : null);

				// A single-record export needs a recordID other than 0 and -1. Otherwise a
				// whole-database export runs only when count is 1, with dbID -1. Larger counts
				// export nothing from this case.
				if (exportPoints && recordID != 0 && recordID != -1) {
					int[] recordIDs = {recordID};
					Globals.doExportDataFile(this,handler,folder,format,dbID,name,fullName, dbType,compress,dest,recordIDs,pointName);
				} else if (count == 1) {
					doExportDataFile(folder, format, -1L, name, fullName, dbType, compress, dest);
				}
            }
            break;

			case 35:
				showingFullScreenAdDialog = false;
				mHaveShownPrivacy = true;
				if (mConnectGPSAfterShowPrivacy)
					iUseGPS(1);
				if (extras != null)
				{
					// The "show again" preference is stored only when the screen was not opened at
					// a specific section.
					if (extras.getString("section", null) == null)
					{
						boolean showAgain = extras.getBoolean("showagain", true);
						SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
						SharedPreferences.Editor editor = appPrefs.edit();
						editor.putBoolean("showUpgradeAppScreen", showAgain);
						editor.putInt("version", getCurrentAppVersion());
						editor.commit();
					}
					if (resultCode == RESULT_OK)
					{
						String result = extras.getString("result");
						if (result == null)
							return;
						// processUpgradeRequest gets the first chance at the result. A true return
						// means it consumed the result.
						if (processUpgradeRequest(result))
						{

						}
						else if (result.equals("Purchase"))
						{
							showingPurchaseDialog = true;
							Message msg = new Message();
							msg.arg1 = 4;
							handler.sendMessage(msg);
						}
						else if (result.equals("REGISTER"))
						{
							showingRegistrationDialog = true;
							Message msg = new Message();
							msg.obj = null;
							msg.arg1 = 3;
							handler.sendMessage(msg);
							// Returning skips the repaint while the registration dialog is shown.
							return;
						}
						else if (result.equals("RATE"))
						{
							String uri = Globals.getRatingURL(this,Globals.mBaseEdition,Globals.mEdition);
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(uri));
							inSubActivity = true;
							startActivityForResult(intent,33);
						}
						else if (result.equals("NEWSLETTER"))
						{
							String uri = Globals.getNewsletterURL(this);
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(uri));
							inSubActivity = true;
							startActivityForResult(intent, 34);
						}
						else if (result.equals("TUTORIALS"))
						{
							String uri = Globals.getTutorialsURL(this);
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(uri));
							inSubActivity = true;
							startActivityForResult(intent, 70);
						}
						else if (result.equals("HELP"))
						{
							iDoHelp(-1);
						}
						else if (nativeLib.isExpired())
						{	// nothing selected so quit - Trial Edition
							Globals.Log("PathAway","Trial Edition Expired. Shutting Down");
							Message msg = new Message();
							msg.arg1 = 48;
							msg.arg2 = 0;
							handler.sendMessage(msg);
						}

					}
				}
				break;

			// All registration and login flags are cleared before the result is acted on, so a
			// dialog reopened below sets them afresh.
			case 36:
				showingRegistrationDialog = false;
				mShowRegistrationDialog = false;
				showingAccountLoginDialog = false;
				mShowAccountLoginDialog = false;

				if ((resultCode == RESULT_OK) && (extras != null)) {
					String result = extras.getString("result");
					if (result.equals("login") || result.equals("newaccount")) {

						String username = data.getStringExtra("username");
						String password = data.getStringExtra("password");
						String loginType = data.getStringExtra("loginType");
						String loginReason = data.getStringExtra("loginReason");
						String loginReasonId = data.getStringExtra("loginReasonID");
						boolean autoSignIn = data.getBooleanExtra("autosignin",false);
						SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(PathAwayPro.mainActivity);
						SharedPreferences.Editor editor = appPrefs.edit();
						editor.putBoolean("autosignin", autoSignIn);
						editor.commit();
						mLoginChecked = 0;
						startPathAwayLogin(this,result,loginType,username,password, loginReasonId, loginReason);
					}
					else if (result.equals("newaccountonlinepage")) {
						mLoginChecked = 0;
						String email = data.getStringExtra("username");
						String password = data.getStringExtra("password");
						startPathAwayNewAccount(this,email,password);
					}
					else if (result.equals("purchase")) {
						// When not logged in (state other than 0), the supplied credentials are
						// saved first. A nonzero save result abandons the purchase.
						if (Globals.mLoginState != 0) {
							String userID = data.getStringExtra("userID");
							String username = data.getStringExtra("username");
							String password = data.getStringExtra("password");
							String loginType = data.getStringExtra("loginType");
							if (saveNewLoginData(this, loginType, username, password, userID) != 0)
								break;
						}
						String subscriptionType = data.getStringExtra("subscriptiontype");
						startWeatherPurchase(this,subscriptionType);

					}
					else if (result.equals("unsubscribeWeather")) {
						if (Globals.mLoginState != 0) {
							String userID = data.getStringExtra("userID");
							String username = data.getStringExtra("username");
							String password = data.getStringExtra("password");
							String loginType = data.getStringExtra("loginType");
							if (saveNewLoginData(this, loginType, username, password, userID) != 0)
								break;
						}
						startWeatherUnsubscribe(this);
					}
					else if (result.equals("logout")) {
						String loginType = data.getStringExtra("loginType");
						if (loginType == null)
							loginType = "PW";
						if (loginType.equals("PW")) {
							// A PW logout happens only while logged in. The break skips
							// operatorModeChanged() because the login dialog is shown again.
							if (Globals.mLoginState == 0) {
								String reason = data.getStringExtra("loginReason");
								String reasonId = data.getStringExtra("loginReasonID");
								logout(this);
								showPathAwayLoginDialog(this,"login",loginType,reasonId,reason,"");
								break;
							}
						}
						else if (loginType.equals("XT")) {
							nativeLib.invalidateXTraverseAccount();
							// Logging out of XT moves the weather service back to PW and clears
							// the subscription. Both are saved and pushed to the native side, and
							// a PW login is restarted if already logged in.
							if (Globals.mWeatherServiceID.equals("XT")) {
								Globals.mWeatherServiceID = "PW";
								Globals.mWeatherSubID = "";
								saveWeatherSubscriptionData(this);
								nativeLib.setWeatherSubscription(Globals.mWeatherSubID);
								if (Globals.mLoginState == 0) {
									startPathAwayLoginSha1(this);
								}
								showPathAwayLoginDialog(this,"login",loginType,"","","");
							}
						}
					}
					else if (result.equals("forgotPassword")) {
						String identifier = data.getStringExtra("username");
						startPathAwayForgotPassword(this,identifier);
					}
					else if (nativeLib.isExpired())
					{
						actionExpired();
					}
					operatorModeChanged();
				}
				else {
					// A cancelled or empty result returns without a repaint, after handling expiry
					// and license or sign-in checks.
					if (nativeLib.isExpired())
					{
						actionExpired();
					}
					if (Globals.isCrawfisher()) {
						if (Globals.isCrawfisherPRO()) {
							if (Globals.getAppLoading() != 0) {
								licenseNotFound();
							}
						}
						else if (Globals.mLoginState != 0)
							mustSigninMessage();
					}
					return;
				}
				break;

            case 39:
                // The view is repainted only for an OK result that carries a status. Anything else
                // returns without a repaint.
                if ((resultCode == RESULT_OK) && (extras != null) && (extras.getString("returnStatus") != null)) {
                    break;
                }
                return;

            case 40:
                if ((resultCode == RESULT_OK) && (data != null))
                {
                    String command = data.getStringExtra("command");
                    String returnStatus = data.getStringExtra("returnStatus");
					String oldName = data.getStringExtra("oldname");
                    String dbType = data.getStringExtra("dbType");
                    // Cancelling a newly created database tells the native side to discard it
                    // under its old name.
                    if ((returnStatus != null) && (returnStatus.equals("DBINFOEDIT_CANCELLED")))
                    {
                        boolean isNew = data.getBooleanExtra("isNew", false);
                        if (isNew)
                            nativeLib.newDBInfoCancelled(dbType,oldName);
                        break;
                    }
                    long dbID = data.getLongExtra("dbID", 0);
					String name = data.getStringExtra("name");
                    if (command.equals("delete"))
                    {
                        nativeLib.deleteDatabaseByDBID(dbType,dbID,true,true,true);
                        nativeLib.deleteCompleted(dbType, 0, dbID);
                    }
                    else
                    {
                        String displayName = data.getStringExtra("displayName");
                        String iconStr = data.getStringExtra("iconStr");
                        boolean storeNewPoints = data.getBooleanExtra("storeNewPoints",false);
                        boolean showOnMap = data.getBooleanExtra("showOnMap",false);
                        if (dbID >= 0)
                        {
                            int result = nativeLib.saveDBInfo(dbType,oldName,dbID,name,displayName,iconStr,storeNewPoints,showOnMap,false);

							File file = new File(oldName);
							// A result of 0 means saved. The stored path becomes the old file's
							// folder plus the new name, so "/x/tracks/a.db" renamed to "b.db" is
							// stored as "/x/tracks/b.db". With no parent folder, only the name is
							// stored.
							if (result == 0) {	// saved, update the stored path
								try {
									String path = file.getParent();
									pathAwayDB.updateDatabase(dbContext(), dbID, path != null ? path+"/"+name : name, iconStr);
                                } catch (final Exception ex) {
                                    // A failed path update is only logged. Sharing still proceeds.
                                    Globals.LogException("PathAway","iUpdateDatabase ERROR: ",ex);
                                }
							}

                            if (command.equals("share"))
                            {
                                iShowExportDialog(name,dbType,dbID,null,0,0);
                            }
                        }
                    }
                }
    			interstitialADPoint();
                break;

    		case 41:
    			if (extras == null)
    				return;
    			String sponsor = extras.getString("selectedIcon");
    			nativeLib.setActivityType(sponsor);
    			// Returns directly, so setting the activity type never triggers a repaint or an
    			// interstitial.
    			return;
    		
            case 42:
                interstitialADPoint();
				break;

			case 44:	// trap point has been edited
				if ((resultCode == RESULT_OK))
				{
					// The trap result is read from data without a null check, relying on RESULT_OK
					// always carrying extras.
					Bundle ex = data.getExtras();
					String trapCondComment = ex.getString("trapCondition");
					int trapConditionInt = ex.getInt("trapQuality");
					nativeLib.editPointSaveTrapCondition(trapCondComment, trapConditionInt);
				}

				break;

			case 46:
				if (resultCode == RESULT_OK && extras != null
						&& !extras.getString("returnStatus").equals("POINTEDIT_CANCELLED"))
				{
					String gridStr = extras.getString("gridStr");
					String northingStr = extras.getString("northingStr");
					String eastingStr = extras.getString("eastingStr");
					if (extras.getBoolean("coordsChanged", true))
						nativeLib.savePointHistory(false);
					nativeLib.getPointInfoFromFormattedCoords(0, northingStr, eastingStr, gridStr);
					nativeLib.editPointSetNorthingStr(northingStr);
					nativeLib.editPointSetEastingStr(eastingStr);
					nativeLib.editPointSetGridStr(gridStr);
					nativeLib.editPointSetStorageLocation(0);
					// The history is saved and the new coordinate strings are set before the point
					// is moved, so the move uses the edited values.
					nativeLib.movePointToNewCoords();
				}
				break;

			case 47:
				if (extras != null && resultCode == RESULT_OK)
				{
					String result = extras.getString("result");
					if (result == null)
						return;
					if (result.equals("go"))
					{
						int nextRoutePointIndex = extras.getInt("nextRoutePointIndex");
						nativeLib.gotoRouteTargetIndex(nextRoutePointIndex, 1);
					}
				}
				break;

			case 49:
				if (resultCode == RESULT_OK && extras != null
						&& !extras.getString("returnStatus").equals("POINTEDIT_CANCELLED"))
				{
					String gridStr = extras.getString("gridStr");
					String northingStr = extras.getString("northingStr");
					String eastingStr = extras.getString("eastingStr");
					nativeLib.startDivertRoute(gridStr, northingStr, eastingStr, 0);
				}
				break;

			case 50:
			{
				// Privacy counts as accepted only for an OK result that carries a "result" value.
				// The choice is saved either way, and refusal forces the app to exit.
				boolean accepted = resultCode == RESULT_OK && extras != null && extras.getString("result") != null;
				saveAcceptedPrivacy(accepted);
				if (accepted)
				{
					if (Globals.isCrawfisher()) {
						showingPrivacyDialog = false;
						mHaveShownPrivacy = true;
						showAfterPrivacy();
					}
					else
						showUpgradeNoticeDialog();
				}
				else {
					showingPrivacyDialog = false;
					iForceExit(2);
				}
				break;
			}

        case 52:
            mShowSelectCompanyDialog = false;
            if (resultCode == RESULT_OK && extras != null)
            {
                String companyID = extras.getString("companyID");
                String companyName = extras.getString("companyName");
                // getBoolean defaults to false when the key is absent, so a missing flag means
                // online loading.
                Boolean offlineMode = extras.getBoolean("offlineMode");
                if (companyID != null && companyID.length() > 0) {

					SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
					SharedPreferences.Editor editor = appPrefs.edit();
					editor.putString("superAdminCompanyID", companyID);
					editor.commit();
				}
				// Offline mode sets license data locally from fixed values chosen by company ID,
				// instead of loading company data. IDs outside the listed cases keep the gRandKey
				// assigned just above.
				if (offlineMode) {
					Config.gCompanyID = companyID;
					Config.gCompanyName = companyName;
					Config.gLicenseExpiryDate = "2022-07-31";
					Config.gLicenseCount = 10;
					Config.gRandKey = 215;
					// Integer.parseInt throws for a missing or non-numeric ID, and the outer catch
					// then logs it.
					switch (Integer.parseInt(companyID)) {
						case 1: Config.gRandKey = 215; break;
						case 2: Config.gRandKey = 345; break;
						case 3: Config.gRandKey = 198; break;
						case 4: Config.gRandKey = 2344; break;
						case 5: Config.gRandKey = 3094; break;
						case 6: Config.gRandKey = 1092; break;
						case 7: Config.gRandKey = 2981; break;
						case 8: Config.gRandKey = 2344; break;
						case 9: Config.gRandKey = 9987; break;
						case 10: Config.gRandKey = 6384; break;
						case 11: Config.gRandKey = 2304; break;
						case 12: Config.gRandKey = 1992; break;
						case 13: Config.gRandKey = 1445; break;
						case 14: Config.gRandKey = 4309; break;
						case 15: Config.gRandKey = 4855; break;
						case 16: Config.gRandKey = 9244; break;
						case 17: Config.gRandKey = 7764; break;
					}
					PathAwayApp pwApp = (PathAwayApp)getApplicationContext();
					showingSelectCompanyDialog = false;
					nativeLib.setLicenseInfo(Config.gCompanyID,Config.gCompanyName,Config.gLicenseExpiryDate,Config.gLicenseCount,Config.gRandKey);
					nativeLib.setUserRole(Config.gUserRole);
					pwApp.setInvalidLicense(false);
					nativeLib.register(null,true);
					operatorModeChanged();
				}
				else
					startLoadAllCompanyData(companyID);		// Load data for new Company ID
            }
            else
            {
                showingSelectCompanyDialog = false;
            }
            break;

        case 55:
            if ((resultCode == RESULT_OK) && (extras != null))
			{
				String returnStatus = extras.getString("returnStatus");
				if (returnStatus.equals("RESTOREBACKUP")) {
					nativeLib.getOperatorMode();
					String parentFolder = extras.getString("folder");
					String name = extras.getString("fileName");
					String sourceName = PathAwayDB.getDatabaseName() ;
					// The chosen backup is restored into the mass-storage folder under the current
					// database name.
					restoreDatabase(parentFolder,name,Globals.getMassDir(),sourceName,true);
				}
			}
			break;

        case 56:		// Select folder for site maintenance
			if (resultCode == RESULT_OK)
			{
				boolean bMulti = extras.getBoolean("MULTI_SELECT");
				String path = data.getStringExtra("RESULT_PATH");
				File fw = new File(path);
				String[] gSelectedFoldersList = Globals.gSelectedFoldersList;
				SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);    // Save selected folder for next time's default value
				SharedPreferences.Editor editor = appPrefs.edit();
				editor.putString("mergeFolder", bMulti ? path : fw.getParent());
				editor.commit();
				// Only the first selected folder is merged here. Request 57 merges the whole
				// selection.
				mergeAllFilesInFolder(gSelectedFoldersList[0]);
			}
            break;

        case 57:
			if (resultCode == RESULT_OK)
			{
				boolean bMulti = extras.getBoolean("MULTI_SELECT");
				String path = data.getStringExtra("RESULT_PATH");
				File fw = new File(path);
				String[] gSelectedFoldersList = Globals.gSelectedFoldersList;
				SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);    // Save selected folder for next time's default value
				SharedPreferences.Editor editor = appPrefs.edit();
				editor.putString("mergeFolder", bMulti ? path : fw.getParent());
				editor.commit();
				mergeFiles(gSelectedFoldersList);
			}
            break;

		case 58:
			if (data == null)
			{
				gImportingAFile = false;
				return;
			}
			if (resultCode == RESULT_OK) {
				String folder = extras.getString("folder");
				String dest = extras.getString("dest");
				String format = extras.getString("format");
				int count = extras.getInt("count",1);
				boolean areaType =  extras.getBoolean("generateAreas",false);
				boolean importAsTraps =  extras.getBoolean("importAsTraps",false);
				saveImportSettings(folder,format,importAsTraps,areaType,dest);

				// A count above 1 imports the global selection list. Otherwise only the single
				// named file is imported.
				if (count > 1) {
					gImportFilesList = Globals.gSelectedFoldersList;
					doImportMultiple(importAsTraps,areaType,false);
				} else {
					String fullName = extras.getString("fullName");
					doImport(fullName,importAsTraps, areaType);
				}
			} else
				gImportingAFile = false;
			break;

			case 59:
				if (resultCode == RESULT_OK && extras != null) {
					String returnStatus = extras.getString("returnStatus");
					String dbType = extras.getString("dbType");
					long dbFromID = extras.getLong("dbFromDBID");
					int fromLocation = extras.getInt("fromLocation");
					long dbFromRecordNumber = extras.getLong("dbFromRecordNumber");
					long dbToID = extras.getLong("dbToDBID");
					long dbToRecordNumber = extras.getLong("dbToRecordNumber", -1);
					boolean deleteSource = extras.getBoolean("deleteSource",true);
					fromLocation = extras.getInt("fromLocation",fromLocation);
					int toLocation = extras.getInt("toLocation",0);
					if (returnStatus.equals("selectJoinPointOnMap"))
						nativeLib.selectJoinPointOnMap(dbType, dbFromID, fromLocation, dbFromRecordNumber, dbToID, toLocation, dbToRecordNumber,deleteSource ? 1 : 0);
					else
						joinDatabases(dbType, dbFromID, fromLocation, dbFromRecordNumber, dbToID, toLocation, dbToRecordNumber,deleteSource ? 1 : 0);
				}
				break;

		case 61:
		// On Android R and later, granted all-files access dismisses the prompt and resumes
		// startup. Without it, the prompt is shown again. Older versions ignore this result.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				if (Environment.isExternalStorageManager()) {
					dismissAskAllFilesPermission();
					needToConfirmAllFilesAccess = false;
					finishStartup();
				}
				else
					askAllFilesPermission();
			}
			break;

		case 63:
			if (data == null)
				return;
			if (resultCode == RESULT_OK) {
				if (!Globals.gAppNeedsAllFilesAccess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					Globals.getUriInfo(this,data.getData());
					try {
						// A null return from the copy counts as a failure. An exception is
						// reported to the user with its message.
						if (Globals.copyPrivateFileToUriFolder(this,PathAwayDB.getDatabaseFullName(),Globals.gExportFolderUri) != null) {
							iMessageBoxOK(getResources().getString(R.string.pw55exportstring),getResources().getString(R.string.completedstring));
						}
						else {
							iMessageBoxOK(getResources().getString(R.string.pw55exportstring),getResources().getString(R.string.errorstring));
						}
					}
					catch (Exception ex) {
						Globals.LogException("PathAway","Error Exporting: ", ex);
						iMessageBoxOK(getResources().getString(R.string.pw55exportstring),getResources().getString(R.string.errorstring)+"\n"+ex.getMessage());
					}
				}
				else {
					// The legacy path copies the database into the first selected folder.
					iCopyDatabase(Globals.gSelectedFoldersList[0]);
				}
			}
			break;

		case 64:
            if (data == null)
                return;

			if (resultCode == RESULT_OK) {
				if (!Globals.gAppNeedsAllFilesAccess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// Exactly one of URI or path is passed, and the other is null.
					confirmReplaceDatabase(data.getData(), null);
				} else {
					String path = data.getStringExtra("RESULT_PATH");
					File fw = new File(path);
					String edir = fw.getParent();
					SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(PathAwayPro.mainActivity);    // Save selected folder for next time's default value
					SharedPreferences.Editor editor = appPrefs.edit();
					editor.putString("importFolder", edir);
					if (Globals.isCrawfisherPRO())
						editor.putString("companyID", Config.gCompanyID);
					editor.commit();
					confirmReplaceDatabase(null, path);
				}
			}
			break;

        case 65:
            if (resultCode == RESULT_OK && extras != null) {
                String result = extras.getString("result");
                if (result == null)
                    return;
                if (result.equals("purgeDiagnostics")) {
                    PurgeAllDiagnostics();
                    iMessageBoxOK("PathAway", "Diagnostics files deleted");
                }
                else if (result.equals("sendDatabase")) {
                    doUploadDatabase(3);
                }
				else if (result.equals("downloadDatabase")) {
					doDownloadDatabase("db");
				}
				else if (result.equals("restoreFromUSB")) {
					needToRestoreDatabaseFromUSB = true;
					needToRestoreDatabase = false;
					DatabaseMigrator databaseMigrator = new DatabaseMigrator(this);
					databaseMigrator.startMigrateOldDatabase();
				}
				else if (result.equals("downloadMasterDatabase")) {
					doDownloadDatabase("dbmaster");
				}
				else if (result.equals("deleteDatabase")) {
					doDeleteDatabase(0);
				}
				else if (result.equals("importDatabase")) {
					iImportDatabaseDialog();
				}
				else if (result.equals("exportDatabase")) {
					iExportDatabaseDialog();
				}
				else if (result.equals("deleteBackups")) {
					doDeleteHistoricalBackups();
				}
				else if (result.equals("deleteDisabledDatabases")) {
					confirmDeleteAllDisabledDatabases();
				}
                else if (result.equals("deleteXX")) {
                    confirmDeleteAllXXTraps(true);
				}
                else if (result.equals("archivetraptracks")) {
                    iArchiveTracks(3);
                }
				else if (result.equals("archivealltraptracks")) {
					iArchiveTracks(0);
				}
				else if (result.equals("deletearchivedatabase")) {
					doDeleteDatabase(1);
				}
				else if (result.equals("purgeDatabase")) {
					confirmPurgeDeletedData();
				}
                else if (result.equals("setdatabasefolder")) {
                    showAppSetupDialog(true);
                }
				else if (result.equals("InstallAppUpdateFromDownloadFolder")) {
					iInstallAppUpdateFromDownloadFolder();
				}
				else if (result.equals("InstallAppUpdateFromFlashDrive")) {
					iInstallAppUpdateFromFlashDrive();
				}
				else if (result.equals("CopyAppUpdateToAllFlashDrives")) {
					iCopyAppUpdateToAllFlashDrives();
				}
                else if (result.equals("updateApp")) {
                    updateApp();
                }
                else {
                    interstitialADPoint();
                }

            }
            else {
            	return;
            }
            break;

			case 66:
				if (resultCode != RESULT_OK) {
					Globals.Log("PathAway", "Update failed! Result code: " + resultCode);
					Globals.customToast(getBaseContext(), "Update failed!\nPlease try again, or go to the Play store to update");
				}
				break;

        case 68:
        case 71:
            // The database operation flag and the native lock are released first, for every result
            // including cancel.
            Globals.gDatabaseOperationInProgress = false;
            nativeLib.setDatabaseLock(0);
            if (resultCode == RESULT_OK && (extras != null)) {
                boolean reload = extras.getBoolean("reload",false);
                int migratedData = extras.getInt("migratedData",0);
                Uri uri = extras.getParcelable("uri");
                // Without a URI in the result, the URI from the launching intent is used.
                // documentsUri is set only when some URI exists.
                if (uri == null)
                    uri = getIntent().getParcelableExtra("uri");
                String folderPath;
                if (uri == null) {
                    folderPath = extras.getString("folder");
                    Globals.documentsUri = null;
                }
                else {
                    Globals.documentsUri = uri;
                    folderPath = Globals.convertUriToFolder(this, uri);
                }
                String internalPath = this.getFilesDir().getAbsolutePath();
                Globals.gAppNeedsAllFilesAccess = false;
                if (folderPath.equals(internalPath)) {
                    folderPath = this.getFilesDir().getAbsolutePath();
                }
                String masterDirNBS = Globals.getMassDirNBS();
                // Storage is switched only when the chosen folder differs from the current mass
                // directory. A reload follows only if requested.
                if (!folderPath.equals(masterDirNBS)) {
                    Globals.setMassDir(folderPath);
                    nativeLib.setDocumentsFolder(folderPath);
                    if (reload) {
                        nativeLib.reloadAllData(true,true);
                    }
                }
				// Migrated data resets the default storage folders even when the folder itself did
				// not change.
				if (migratedData != 0) {
					nativeLib.setDefaultStorageFolders();
				}
                saveAppSetupState(true);
            }
            // The setup dialog flag is cleared for every result, so the setup dialog can be
            // requested again.
            mShowingAppSetupDialog = false;
            break;

			case 69:
				showingPrivacyDialog = false;
				mHaveShownPrivacy = true;
				showAfterPrivacy();
				break;

			case 74:
				if (resultCode == RESULT_OK) {
					if (!Globals.gAppNeedsAllFilesAccess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						Uri uri = data.getData();
						// A null URI keeps the previously chosen update file name.
						if (uri != null)
							mLastestAppUpdateFileName = uri.toString();
					}
					else {
						mLastestAppUpdateFileName = data.getStringExtra("RESULT_PATH");
					}
					confirmCopyAppUpdateToAllFlashDrives();
				}
				break;

        case 75:
            if (resultCode == RESULT_OK) {
				installAppUpdateFromDownloadFolder();
            }
			// The result code is logged whether or not the install went ahead.
			Globals.Log("PathAway","ACTIVITY_GETAPPINSTALLPERMISSION Result code: "+resultCode);
            break;

		case 76:
			Globals.Log("PathAway","ACTIVITY_GETAPPINSTALLPERMISSION Result code: "+resultCode);
			break;

		default:
			break;

    	} // switch    		
			// Only cases that end with break reach this repaint. Cases that return skip it, and so
			// does any exception thrown inside the switch. The view is also left alone while the
			// activity is stopped or paused.
			if (!gStopped && !gPaused) {
				if (this.mView != null)
					mView.pwInvalidate();
			}
    	} catch(final Exception ex) {
			// Any exception from a case lands here and is logged with the request code. The rest
			// of that case is skipped, and so is the repaint above.
			Globals.LogException("PathAway","onActivityResult ActivitCode:"+requestCode,ex);
    	}
    }

}
