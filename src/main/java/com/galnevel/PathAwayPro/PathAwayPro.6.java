package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;
import java.io.File;
import java.util.ArrayList;

public class PathAwayPro extends Activity implements
									  View.OnTouchListener, 
									  ExpandableListView.OnGroupClickListener, 
									  ExpandableListView.OnChildClickListener, 
									  SharedPreferences.OnSharedPreferenceChangeListener,
									  PWListener {
       
	private static int gScreenDPI = 160;

	private static int canvasWidth,canvasHeight;
	private PathAwayView mView;
    public  NativeLib nativeLib;   
	private PathAwayDB pathAwayDB = null;

    boolean mShowAccountLoginDialog = false;
    boolean mShowRegistrationDialog = false;
    boolean mCalledFinishStartup = false; 
    
	
    boolean gImportingAFile = false;
    
	PowerManager.WakeLock cpuWakeLock = null;
		
	private boolean gSearchingManOverboard = false;

    private Handler mHandler = new Handler();
		
	/**
	 * This is ignored while a file import is running and in the Crawfisher PRO edition. Each
	 * accepted intent replaces the pending queue and resets the index to 0. An intent without a
	 * MIME type queues nothing.
	 */
	void doNewIntent(Intent intent)
	{
	    if (!gImportingAFile && !Globals.isCrawfisherPRO()) {
	        try {
	            String action = intent.getAction();
	            String type = intent.getType();
	            
		        gInputFileArray = null;
	            gInputFileCurrentIndex = 0;
	            
	            ContentResolver cr = getContentResolver();
	            if (type != null) {
	                if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
	                    ArrayList<Uri> parcelableUris =
	                            null;
	                    parcelableUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
	                    if (parcelableUris != null) {
	                        gInputFileArray = new ArrayList<>();
	                        for (int i = 0; i < parcelableUris.size(); ++i) {
	                            Uri inputUri = parcelableUris.get(i);
	                            String mime = cr.getType(inputUri);
	                            gInputFileArray.add(inputUri);
	                        }
	                    }
	                } else if (Intent.ACTION_SEND.equals(action)) {
	                    Bundle extras = intent.getExtras();
	                    // If the intent has no extras bundle this throws, and the catch below
	                    // leaves the queue null.
	                    Uri inputUri = (Uri)extras.get(Intent.EXTRA_STREAM);
	                    if (inputUri != null) {
	                        gInputFileArray = new ArrayList<>();
	                        String mime = cr.getType(inputUri);
	                        gInputFileArray.add(inputUri);
	                    }
	                } else if (Intent.ACTION_VIEW.equals(action) ||
	                        Intent.ACTION_EDIT.equals(action) ) {
	                    Bundle bundle = intent.getExtras();
	                    Uri inputUri = intent.getData();
	                    if (inputUri != null) {
	                        gInputFileArray = new ArrayList<>();
	                        String mime = cr.getType(inputUri);
	                        gInputFileArray.add(inputUri);
	                    }
	                }
	            }
	            
	            // The view is redrawn only when at least one URI was queued and a view exists.
	            if (gInputFileArray != null && mView != null) 
		            mView.pwInvalidate();
	            
	        } catch(Exception ex) {
	            gInputFileArray = null;
	        }
	    }
	}

	
	ArrayList<Uri> gInputFileArray = null;
	int gInputFileCurrentIndex = 0;
		
	private void initExternalFolders() {
        int sdk = 3;
		File dir;

		dir = Environment.getExternalStorageDirectory();
		Environment.getDownloadCacheDirectory();
		String picturesPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
		String extStoragePath = dir.getAbsolutePath();
		try {
			sdk = Build.VERSION.SDK_INT;
			Integer sdkVersion = Integer.valueOf(sdk);
		} catch (Exception e) {
			sdk = 3;
		}

		if (sdk >= 19) {
			Globals.gRestrictedExtSDCard = true;
			try {
                // From API 19 one app folder is returned per storage volume. Unavailable volumes
                // come back as null entries, and scanning stops at the first one.
                Globals.extFolders = getExternalFilesDirs(null);
				if (Globals.extFolders != null) {
					for(File file : Globals.extFolders) {
					    if (file == null)
					        break;
                        String folderPath = file.getAbsolutePath();
                    }
				}
                File[] extCacheFolders = getExternalCacheDirs();
				if (extCacheFolders != null) {
					for(File file : extCacheFolders) {
                        if (file != null) {
                            String cachePath = file.getAbsolutePath();
                        }
                    }
				}
			} catch(Exception e) {
				Globals.LogException("PathAway", "Failed initExternalFolders: ", e);
			}
		}

		// Internal Storage
        Environment.getDataDirectory();
		// File Path to internal files folder
        dir = getFilesDir();
		// This ensures the internal files folder exists before its name and path are read.
		dir.mkdirs();

		// Cache File Path
        Globals.cacheFileFolder = getCacheDir().getAbsolutePath();
					
		String dirName = dir.getName();
		String dirPath = dir.getPath();
	}

    public void flashLicenseFound() {
        // The Thread serves only as a Runnable. runOnUiThread executes run() on the UI thread, and
        // no new thread is started.
        Thread thr = new Thread() {
            @Override
            public void run() {
                PathAwayApp appState = (PathAwayApp)getApplicationContext();
                if (Globals.edition == 17) {
                    if (Globals.mLoginState != 0 && Config.gUsbLicenseGranted != 0) {
                        nativeLib.setLicenseInfo(Config.gCompanyID, Config.gCompanyName, Config.gLicenseExpiryDate, Config.gLicenseCount, Config.gRandKey);
                        if (nativeLib.isRegistered()) {
                        } else {
                            // When the license still fails to register, any fatal box is dismissed
                            // and the handler is sent arg1 3 with a null obj.
                            dismissFatalMessageBox();
                            Message msg = new Message();
                            String textTochange = null;
                            msg.obj = textTochange;
                            msg.arg1 = 3;
                            handler.sendMessage(msg);
                       }
                    }
                }
            }
        };
        runOnUiThread(thr);
    }


    public void licenseNotFound() {
        int fatalError = -1;
        String fatalErrorMessage;

        fatalErrorMessage = "Either A flash drive installed containing a valid License or a successful account login is required. Please insert the correct flash drive to continue.";

        // Error code -1 is used, with the sign-in and sign-up button shown.
        showFatalMessage(fatalErrorMessage, fatalError, true); // true -> Show the Sign in Sign up button
    }

    public void mustSigninMessage() {
        int fatalError = -1;
        String fatalErrorMessage;

        fatalErrorMessage = "This App requires a valid " + Globals.mEdition + " account. Please sign-in or create a new account to continue.";

        showFatalMessage(fatalErrorMessage, fatalError, true); // true -> Show the Sign in Sign up button
    }


    public void flashLicenseNotFound() {
        if (Globals.edition == 17) {
            // Edition 17 with operator mode 3 or higher requests the login dialog instead of a
            // fatal message. In every case startup then continues.
            if (nativeLib.getMaxOperatorMode() >= 3) {
                mShowAccountLoginDialog = true;
                mShowRegistrationDialog = false;
            } else {
                licenseNotFound();
            }
        }
        finishStartup2();
    }

    public void usbLicenseGranted() {
        if (Globals.edition == 17) {
            PathAwayApp appState = (PathAwayApp)getApplicationContext();
            // In loading state 2 startup simply continues. Otherwise any open account-login screen
            // is backed out of and the license is checked again.
            if (Globals.getAppLoading() == 2) {
                finishStartup2();
            } else {
                if (Globals.accountLoginActivity != null) {
                    Globals.accountLoginActivity.onBackPressed();
                }
                flashLicenseFound();
            }
        }
    }

	   private String getVersionCode(String strPackage)
	    {
	    	try
	    	{
	    		return String.valueOf(this.getPackageManager().getPackageInfo(strPackage, 0).versionCode);
	    	}
	    	catch (PackageManager.NameNotFoundException e)
	    	{
	    		Globals.LogD("PathAway", "getVersionCode: Package not found. could not get version code.");  		
	    	}
	    	// An empty string means the package is not installed. A found package always yields
	    	// its numeric version code.
	    	return "";
	    }

	long getCurrentDeviceDatabaseMergeDate() {
        // When the database is open its value wins, even if it is 0. Only a nonzero database value
        // is mirrored back into "dbMergeDate".
        long val = PreferenceManager.getDefaultSharedPreferences(this).getLong("dbMergeDate", 0);

        if (pathAwayDB != null) {
            val = pathAwayDB.getMergeDBVersion();
            if (val != 0)
                setCurrentDeviceDatabaseMergeDatePrefs(val);
        }

        return val;
    }

	 void setCurrentDeviceDatabaseMergeDatePrefs(long val) {
	 	try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong("dbMergeDate", val);
            boolean ok = editor.commit();
        } catch(Exception e) {}
	  }

	 void setCurrentDeviceDatabaseMergeDate(long val) {
	      try {
			 if (pathAwayDB != null)
	      		pathAwayDB.setMergeDBVersion(val);
			 // Preferences are written even when no database is open. All failures are silently
			 // ignored.
			 setCurrentDeviceDatabaseMergeDatePrefs(val);
		 } catch(Exception e) {}
	 }

	public void setSearchParkedCarUpdate(final int state, final double latitude, final double longitude, final float accuracy, final long duration) {
		// Native updates are posted to the UI thread, so nativeLib is called there and not on the
		// caller's thread.
		Thread thr = new Thread() {
	        @Override
	        public void run() {
	        	nativeLib.setSearchParkedCarUpdate(state, latitude, longitude, accuracy, duration);
	        }
		};
		runOnUiThread(thr);		
	}
	
	public void notifyActivityStateChange(final String activityStr, final boolean isEnterState, final long timeInState, final long durationInState){
		Thread thr = new Thread() {
	        @Override
	        public void run() {
	        	nativeLib.notifyActivityStateChange(activityStr, isEnterState, timeInState, durationInState);
	        }
		};
		runOnUiThread(thr);
	}
	
	/**
	 * The flag is set only on the paths that call finishStartup3 directly. With no USB license
	 * granted it stays false, so a later call repeats the USB setup, while flashLicenseNotFound
	 * still finishes startup through finishStartup2.
	 */
	public void finishStartup() {
		if (mCalledFinishStartup)
		    return;

		if (Globals.isCrawfisherPRO() ) {			
            String operatorName;

            operatorName = nativeLib.getOperatorName();
            if (operatorName == null || operatorName.length() <= 0) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                operatorName = settings.getString("operatorName", "");
            }
			// initUsb returning 0 counts as success. Any other value leaves gUSBSupport unset and
			// only shows a message.
			if (initUsb() == 0) {
                Globals.gUSBSupport = new USBSupport(getApplicationContext(), getPackageName(), operatorName);
			} else {
				iMessageBoxOK("PathAway", "Failed Initializing USB Library.");
			}
			if (Config.gUsbLicenseGranted > 0) {
			    mCalledFinishStartup = true;
				finishStartup3();
			} else {
                flashLicenseNotFound();
			}
        } else {
            mCalledFinishStartup = true;
			finishStartup3(); 
		}
	}

	public void finishStartup2() {
        Thread thr = new Thread() {
            @Override
            public void run() {
                finishStartup3();
            }
        };
        runOnUiThread(thr);
	}
	
	public void finishStartup3() {

        PathAwayApp appState = (PathAwayApp) getApplicationContext();

        if (Globals.isCrawfisherPRO()) {
            nativeLib.setLicenseInfo(Config.gCompanyID, Config.gCompanyName, Config.gLicenseExpiryDate, Config.gLicenseCount, Config.gRandKey);
        }
        // This makes at most two attempts. If the first fails because mView is null, a view is
        // created and the listener is set on the retry. A second failure is only logged.
        for (int i = 0; i < 2; i++) {
            try {
                mView.setOnTouchListener(this);
                break;
            } catch (Exception e) {
                Globals.LogException("PathAway",
                        "Failed setOnTouchListener mView =" + (mView == null ? "mView is null." : "OK."), e);
                if (mView == null)
                    mView = new PathAwayView(this);
            }
        }
        // The wake lock is created here but not acquired. It stays null when there is no
        // PowerManager or creation throws.
        cpuWakeLock = null;
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            try {
                cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PathAway:Background Tracking");
            } catch (Exception e) {
                Globals.LogException("PathAway", "PARTIAL_WAKE_LOCK Exception", e);
            }
        }

        if (Globals.isCrawfisherPRO()) {
            appState.getBatteryState();
        }

        int ver = getCurrentAppVersion();

        Globals.Log("PathAway", "Edition: " + Globals.mEdition +
                ", build: " + (Globals.DEBUG ? "Debug" : "Release") +
                ", Version:" + ver + ", RegType: " + Globals.regtype);

        Globals.Log("PathAway", "Android Version: " + android.os.Build.VERSION.RELEASE + " SDK_INT: " + android.os.Build.VERSION.SDK_INT);
        Globals.Log("PathAway", "Manufacturer: " + Globals.gManufacturer + ",  Model: " + Globals.gDeviceModel);

        Globals.Log("PathAway", "widthPixels: " + canvasWidth + ", heightPixels: " + canvasHeight + ", gScreenDPI:" + gScreenDPI);
        Globals.Log("PathAway", "windowPhysicalSize : " + Globals.windowPhysicalSize + ", ScreenDensity: " + Globals.gScreenDensity + ", FontMulFactor:" + Globals.gFontMulFactor);
	
		mHandler.post(mUpdateTimeTask);	
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1 : {
 			    finishStartup();
			    break;
			}
			case 12940 : {
				// An empty grantResults, as from a cancelled request, is treated the same as a
				// denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				    checkBackgroundLocationPermissions();
				} else {
                    iMessageBoxOK("PathAway", "Cannot show your location without permission. Please turn on in Launcher Settings-Apps-"+Globals.mBaseEdition+"-Permissions");
                }
				break;
			}
			case 12936 : {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				    finishStartup();
				} else {
					// A storage denial is fatal and, unlike the license messages, shows no sign-in
					// button.
					showFatalMessage("PathAway cannot run without Write to Storage permission. Please turn on in Launcher Settings-Apps-"+Globals.mBaseEdition+"-Permissions", -1, false);
                }
				break;
			}
            case 12942 : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    // The denied branch clears the stay-on flag with value 4 (bit 2) and records
                    // that background location was already requested. Location use is turned on
                    // below whatever the answer.
                    int stayOnFlags0 = nativeLib.getPrefsGeneralStayOn();
                    Globals.requestedBackgroundLocationPermission = true;

                    nativeLib.setPrefsStayOn(
                            stayOnFlags0 &(~ 4)           // clear bit 4 of the stay-on flags
                    );
                }
    	 	    iUseGPS(1);
                break;
            }
		}
	}

	private void askBatteryWhitelist() {
	    // Any failure while building or showing the dialog is logged, and no dialog appears.
	    try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Background GPS Tracking");
            builder.setMessage("This App is designed to perform precision location tracking. " +
                    "In order to have tracking continue while the App is in the background or the "+Globals.whachamacallit+" is asleep, " +
                    "you will need to turn off Battery Optimization.\n" +
                    "Do you want to go to Settings to disable Battery optimization for this App?");
            builder.setPositiveButton("Battery Optimization", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    showBatteryWhitelistSettings();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancelstring, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
	    } catch(Exception e) {
	        Globals.LogException("PathAway", "askBatteryWhitelist Failed", e);
        }
	}

	private void showBatteryWhitelistSettings() {
	    Intent intent = new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
	    startActivity(intent);
	}

	private boolean iRequestManOverboardLocation(int on, int usersPrescription) {
		// Any value above 0 starts man-overboard search, and 0 or below ends it. The method always
		// returns true.
		if (on > 0) {
			gSearchingManOverboard = true;
			Toast.makeText(getBaseContext(), "Starting Man Overboard Navigation", Toast.LENGTH_LONG).show();
		} else {
			gSearchingManOverboard = false;
			Toast.makeText(getBaseContext(), "Exiting Man Overboard Navigation", Toast.LENGTH_LONG).show();
		}
		return true;
	}

	private boolean iRequestGeofenceLocation(int on, int oneShot) {
		// Any value above 0 starts the geofence, and 0 or below ends it. The method always returns
		// true.
		if (on > 0)
			Toast.makeText(getBaseContext(), "Starting Geofence", Toast.LENGTH_LONG).show();
		else
			Toast.makeText(getBaseContext(), "Exiting Geofence", Toast.LENGTH_LONG).show();
		return true;
	}
	
    private int getCurrentAppVersion() {
        int version = 0;
        PackageManager prm = getPackageManager();
        try {
        	// The result stays 0 when package info cannot be read.
        	version = prm.getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
        	Globals.LogException("PathAway", "getPackageInfo Failed", e);
        }
        return version;
    }
	
	private String getEditionStr(int newEdition) {
		String e;

		if (newEdition == 20)
			e = "PathAwayLE";
		else if (newEdition == 35)
			e = "PathAwayPro";
		else if (newEdition == 16)
			e = "Marine";
		else if (newEdition == 17)
			e = "Crawfisher";
		else
			e = "PathAwayExp";

		return(e);
	}
		
	/**
	 * A null editionStr throws. Both "PathAwayLE" and "PathAwayFree" map to 20. Any string
	 * starting with "Crawfisher" maps to 17, and anything else, including "Marine", falls through
	 * to 25, which getEditionStr turns back into "PathAwayExp".
	 */
	int getEditionID(String editionStr) {
		if (editionStr.equals("PathAwayLE") || editionStr.equals("PathAwayFree") )
			return(20);
		else if (editionStr.equals("PathAwayPro") )
			return(35);
		else if (editionStr.startsWith("Crawfisher") ) 
			return(17);
		return(25);
	}
	
	private void setToEdition(String initialNewEdition, boolean isFreeVer) {
		Runnable thr = new Runnable() {
	        @Override
	        public void run() {
			    boolean bReRegister = false;
			    String  lastAppEdition;
				String  newEdition;
				boolean bNewShowAds;
				int oldEdition;
				int newEditionID;
				boolean bSetUserDB, bWasShowingAds;
				boolean bDifferentEdition = false;
				SharedPreferences settings;
				SharedPreferences.Editor editor;

                newEdition = initialNewEdition;
                newEditionID = getEditionID(newEdition);
				oldEdition = Globals.edition;

				// Keep the current edition if it is higher and ads are not shown
                if (!Globals.showAds && (oldEdition > newEditionID)) {
                    newEdition = Globals.mEdition;
                    newEditionID = oldEdition;
                }

				bNewShowAds = isFreeVer;
				bWasShowingAds = Globals.showAds;
				lastAppEdition = Globals.mEdition;

				// Globals are switched before the loading check below, so the bDifferentEdition
				// test at 543 and every native call after it see the new edition.
				Globals.mEdition = newEdition;
				Globals.edition = newEditionID;

                PathAwayApp appState = (PathAwayApp)getApplicationContext();
			    if (Globals.getAppLoading() == 0) {
				    bSetUserDB = true;
				    // A different edition is flagged only during loading state 0 and only when the
				    // new ID is 25 or more. For example, 35 replacing 20 counts, but 17 replacing
				    // 35 does not.
				    if (newEditionID != oldEdition && (Globals.edition >= 25))
					    bDifferentEdition = true;
			    } else {
				    bSetUserDB = false;
			    }
			    if (!bNewShowAds) {
                    nativeLib.createEditionKey(Globals.edition);
                }
                nativeLib.setEdition(Globals.edition, bSetUserDB, bDifferentEdition);

				setEditionIcon(newEdition);
				settings = PreferenceManager.getDefaultSharedPreferences(PathAwayPro.this);
                editor = settings.edit();
				if (Globals.mEdition.startsWith("Crawfisher")) {
                    editor.putBoolean("showAds", bNewShowAds);
                    if (Globals.showAds != bNewShowAds) {
                        Globals.showAds = bNewShowAds;
                        PathAwayPro.access$472(PathAwayPro.this, -2);
                    }
                } else {
                    String name;
                    // if the current edition is PathAwayLE and isFreeVer, make it PathAwayFree
                    if (bNewShowAds && Globals.mEdition.equals("PathAwayLE"))
                        name = "PathAwayFree";
                    else
                        name = Globals.mEdition;

                    editor.putString("edition", name);

                    if (Globals.showAds != bNewShowAds) {
                        Globals.showAds = bNewShowAds;
                        PathAwayPro.access$472(PathAwayPro.this, -2);
                        bReRegister = true;
                    }
                    if (oldEdition != Globals.edition) {
                        PathAwayPro.access$472(PathAwayPro.this, -2);
                        bReRegister = true;
                    }
                    if (bReRegister) {
                        if (!Globals.showAds) {
                            try {
                                // The second argument is true exactly when the user database is
                                // not being set, which means the app is not in loading state 0.
                                nativeLib.register(null, ((!bSetUserDB)));
                                String regType = loadLicenseRegType();
                                if (regType != null && regType.equals("market")) {
                                    // A market subscription is cancelled only when the edition
                                    // really changed and the old edition was not 20 ("PathAwayLE"
                                    // in getEditionStr). The token is looked up under the previous
                                    // edition's name.
                                    if (oldEdition != 20 && Globals.edition != oldEdition) {
                                        String purchaseToken = loadMarketPurchaseToken(lastAppEdition);
                                        if (purchaseToken != null)
                                            cancelMarketSubscription(lastAppEdition, purchaseToken);
                                    }
                                }
                            } catch (Exception e) {
                            }
                        } else {
                            nativeLib.setUnRegistered();
                        }
                    }
                }
                // One commit stores both the showAds flag (Crawfisher editions) and the edition
                // name (all others).
                editor.commit();
                if (bSetUserDB) {

                    try {
                        nativeLib.setMapDirty(3);

                        if (mView != null)
                            mView.pwInvalidate();
                    } catch (Exception e) {
                        Globals.LogException("PathAway", "setToEdition: ", e);
                    }
                }
			}
	    };
        runOnUiThread(thr);
	}
	
	private String loadLicenseSku() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PathAwayPro.this);
        if (prefs != null )
        	return prefs.getString("sku", "");
        return "";
	}
	
	private String loadLicenseRegType() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PathAwayPro.this);
        if (prefs != null )
        	return prefs.getString("registrationType", null);
        return null;
 	}

	private void saveLicenseRegType(String regType, String sku) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PathAwayPro.this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registrationType", regType);
		editor.putString("sku", sku);
		editor.commit();
	}

    private void cancelMarketSubscription(String marketEdition, String purchaseToken) {
        if (purchaseToken != null) {
            String monthlySku, yearlySku;

            monthlySku = yearlySku = null;

            // The Crawfisher LE check comes before marketEdition, and an unmatched edition posts
            // no request. Otherwise cancellation of the token is posted for both the monthly and
            // the yearly SKU, each reporting to handler with arg 324.
            if (Globals.isCrawfisherLE()) {
                monthlySku = "crlemonthly";
	            yearlySku = "crleannual";
            } else if (marketEdition.equals("PathAwayLE")) {
                monthlySku = "lemonthly";
	            yearlySku = "leannual";
            } else if (marketEdition.equals("PathAwayPro")) {
                monthlySku = "promonthly";
	            yearlySku = "proannual";
            } else if (marketEdition.equals("PathAwayExp")) {
                monthlySku = "expmonthly";
	            yearlySku = "expannual";
            }
            
        	String pkg = getPackageName();

			if (monthlySku != null) {
				String url = "https://androidpublisher.googleapis.com/androidpublisher/v3/applications/"+pkg+"/purchases/subscriptions/"+monthlySku+"/tokens/"+purchaseToken+":cancel";
            	new HttpPostToString(handler, url, null, 0).setarg(324);
			}
			if (yearlySku != null) {
				String url = "https://androidpublisher.googleapis.com/androidpublisher/v3/applications/"+pkg+"/purchases/subscriptions/"+yearlySku+"/tokens/"+purchaseToken+":cancel";
            	new HttpPostToString(handler, url, null, 0).setarg(324);
			}
        }
    }
	
    /**
     * The key is the edition name plus "-purchaseToken", for example "PathAwayPro-purchaseToken".
     * The result is null when nothing has been saved.
     */
    String loadMarketPurchaseToken(String marketEdition) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PathAwayPro.this);
        if (prefs != null )
        	return prefs.getString(marketEdition + "-"+"purchaseToken", null);
        return null;
    }
    
    void saveMarketPurchaseToken(String marketEdition, String purchaseToken) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PathAwayPro.this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(marketEdition + "-"+"purchaseToken", purchaseToken);
		editor.commit();
    }
    
   void setToFreeEdition(String regType, String sku) {

	   // The registration type is always stored as null here, whatever is passed in, so
	   // loadLicenseRegType returns null afterwards. isFreeVer is true, so ads are switched on.
	   saveLicenseRegType(null, sku);
	   setToEdition("PathAwayFree", true);
   }
     
   void setToLiteEdition(String regType, String sku) {
	   saveLicenseRegType(regType, sku);	
       setToEdition("PathAwayLE", false);
   }
   
   void setToExpEdition(String regType, String sku) {
       saveLicenseRegType(regType, sku); 
       setToEdition("PathAwayExp", false);
   }
     
   void setToProEdition(String regType, String sku) {
	   saveLicenseRegType(regType, sku); 
       setToEdition("PathAwayPro", false);
	}
}
