package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class PathAwayPro extends Activity implements View.OnTouchListener,
		ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener,
		SharedPreferences.OnSharedPreferenceChangeListener,
		PWListener
{
	public static PathAwayPro mainActivity = null;
	
	public NativeLib nativeLib;
    private int mLoginChecked = 0;
    
    private static long totalMemory = 0;
	
	private static int canvasWidth;
	private static int canvasHeight;
	
	private static int mapOffsetX = 0;
	private static int mapOffsetY = 0;
	
	private static int offScreenBitmapSize;
	
	private static int gScreenDPI = 160;
	
	public boolean gStopped = false;
	public boolean gPaused = false;
	public boolean inSubActivity = false;
	
	boolean mShowPrivacyDialog = true;
	boolean mShowAccountLoginDialog = false;
	boolean mShowAppSetupDialog = false;
	boolean mShowTrialDialog = false;
	boolean mShowUpgradeAdDialog = true;
	boolean mHaveShownPrivacy = false;
	boolean mShowRegistrationDialog = false;
	
	boolean showInterstitialAd = false;
	private int mQueryPurchasesState = 0;
	
	private Handler mHandler = new Handler();
	boolean mToolbarsAreHidden = false;
	
	// Ticks once a second while the toolbars are temporarily shown; stops them after 5 idle seconds
	Runnable handleTempShowToolbarTimer = new Runnable() {
		@Override
		public void run()
		{
			// With the toolbars hidden the timer stops without re-posting.
			if(mToolbarsAreHidden)
			{
				Globals.tempShowToolbarTimerCount = 0;
				return;
			}
			if(!inIdleMode())
			{
				Globals.tempShowToolbarTimerCount = 0;
				mHandler.postDelayed(handleTempShowToolbarTimer, 1000);
				return;
			}
			Globals.tempShowToolbarTimerCount++;
			// The counter resets on any tick that is not idle. The stop therefore happens only on
			// the sixth consecutive idle tick, when the count reaches 6.
			if(Globals.tempShowToolbarTimerCount <= 5)
				mHandler.postDelayed(handleTempShowToolbarTimer, 1000);
			else
				stopTempShowTimer();
		}
	};
	
	/**
	 * Only raises the flag; nothing is shown from here.
	 */
	Runnable handleInterstitialTimer = new Runnable() {
		@Override
		public void run()
		{
			showInterstitialAd = true;
		}
	};
	
	boolean showingZoomControls = true;
	int gViewMode = 0;
	boolean gFlashDriveIsNewer = false;
	String lastErrorMessage = "";
	
	// Sorts files by last modified time, oldest first
	Comparator<File> DATEOLDEST_ORDER = new Comparator<File>() {
		@Override
		public int compare(File file1, File file2)
		{
			// Comparing the longs directly, instead of subtracting them, avoids narrowing a large
			// difference to int. Equal times return 0.
			if(file1.lastModified() < file2.lastModified())
				return -1;
			if(file1.lastModified() > file2.lastModified())
				return 1;
			return 0;
		}
	};
	
	String mLastestAppUpdateFileName = "";
	
	private final int PROMO_TWODAYS = 2;
	private final int PROMO_EXPIRED = 15;
	private final int PROMO_ALL = 99;
	
	int mLogFileIndex = 0;
	int mUploadBackupIndex = 0;
	int mBackupFilesCount = 0;
	List<File> mBackupFileList = new ArrayList<>();
	int gDatabaseUploadCount = 0;
	
	@Override
	protected void onNewIntent(Intent intent)
	{
	    super.onNewIntent(intent);
	    // Figure out what to do based on the intent type
	    doNewIntent(intent);
	 }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		PathAwayApp globalVariable = (PathAwayApp) getApplicationContext();

		Intent startupIntent = getIntent();
		String intentAction  = startupIntent.getAction();
		String intentType    = startupIntent.getType();
		if(intentType != null)
		{
		    // This runs before mainActivity, nativeLib and the edition globals are assigned
		    // further down.
		    doNewIntent(startupIntent);
		}
		
		getWindow().setNavigationBarColor(Color.BLACK);
		
 		mainActivity = this;		
		gStopped = false;
		gPaused = false;
		inSubActivity = false;
		
		Globals.gBuildEdition = "free";
		Globals.featureWeather = true;

		// Start by setting the edition text in "Globals.mEdition"
		Globals.mEdition = getResources().getText(R.string.app_name).toString();
		
		// Also copy the edition to "Globals.mBaseEdition"
		Globals.mBaseEdition = Globals.mEdition;
		
	    Globals.edition = getEditionID(Globals.mEdition);

        setFullScreen();
        
        Globals.publicRootFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
        // On Android 10 and later (except Crawfisher PRO) use the app's internal files directory
        if(!Globals.isCrawfisherPRO() &&
           Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
        {
            Globals.documentsFolder = getFilesDir().getAbsolutePath();
            Globals.setMassDir(Globals.documentsFolder);
            Globals.gAppNeedsAllFilesAccess = false;
        }
        else
        {
            Globals.documentsFolder = Globals.publicRootFolder;
            Globals.setMassDir(Globals.documentsFolder + "/" + Globals.getStorageDir());
            if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
            {
                Globals.gAppNeedsAllFilesAccess = true;
            }
        }
		
		totalMemory = Runtime.getRuntime().totalMemory();
		
		
		Globals.gManufacturer = Build.MANUFACTURER.toLowerCase();
		Globals.gDeviceModel  = Build.MODEL.toLowerCase();

		// Get the Desired map placement relative to the current platform
		calcDisplayCoords();
		
		// Twice the larger canvas side, capped at 4096. For example, on a 1080x2400 canvas, 4800
		// is capped to 4096.
		offScreenBitmapSize =  Math.max(canvasWidth, canvasHeight) * 2;
		final int MAXBITMAPSIZE = 4096;
		if (offScreenBitmapSize > MAXBITMAPSIZE)
		{
		    offScreenBitmapSize = MAXBITMAPSIZE;
		}
		
		// Offsets are negative whenever the bitmap is larger than the canvas, which centres it.
		// With 1080x2400 and 4096 they come to -1508 and -848.
		mapOffsetX = (canvasWidth  - offScreenBitmapSize) / 2;
		mapOffsetY = (canvasHeight - offScreenBitmapSize) / 2;
		
		int currentTime = (int)(iGetCurrentTime() / 1000);

		Globals.getFormattedDateTime(currentTime, false);

		iGetLocaleFormattedTime(currentTime);
		
		iGetLocaleFormattedDate(currentTime);
		
		globalVariable.setMainActivity(this);
		nativeLib = Globals.getNativeLib();
		
		Globals.DEBUG = false;
		if(Globals.DEBUG)
		{
		    FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled( false );
		}
		
		Globals.regtype = nativeLib.getRegistrationType();
		// Registration key entry is required only when the native registration type starts with
		// "regkey".
		Globals.REGKEYREQUIRED = Globals.regtype.startsWith("regkey");

		nativeLib.setWindowCoords(canvasWidth, canvasHeight, gScreenDPI); 
		nativeLib.setPhysicalScreenCoords(canvasWidth, canvasHeight, getScreenPivotY(0));
		nativeLib.initJNIMethods(mainActivity);
		nativeLib.initJNIDBMethods(mainActivity);
		nativeLib.initJNIDBMethods3(mainActivity);
		nativeLib.initJNIDBMethods2(mainActivity);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Mode 0 is MODE_PRIVATE.
		SharedPreferences appStartPrefs = getSharedPreferences("Prefs_World", 0);
		SharedPreferences.Editor editor = appStartPrefs.edit();
		int appStartedNumber = appStartPrefs.getInt("appStartedNumber", 0);
		if(Globals.mEdition.startsWith("Crawfisher"))
		{
			Globals.gSwitchedOverMasterBackup = prefs.getBoolean("switchedmasterbackup", false);
		    // Disable Interactive Help
		    Globals.gHasInteractiveHelp = false;
		    Globals.gHasCalibrateMaps = false;
		    
		    
		    if(Globals.isCrawfisherPRO())
		    {
			    Globals.USB_USEDEVICEIFSAMEMERGEDATE = prefs.getBoolean("USB_USEDEVICEIFSAMEMERGEDATE", true);
			    Globals.mRememberPasswordOnLogin = false;
			    mShowTrialDialog = false;
			    mShowRegistrationDialog = true;
			    
			    Globals.whachamacallit = "Tablet";
			    mShowUpgradeAdDialog = false;
			    // Crawfisher PRO skips the privacy dialog and marks it as already shown.
			    mShowPrivacyDialog = false;
			    mHaveShownPrivacy = true;
		    }
		    else
		    {
			    mShowAccountLoginDialog = true;
		    }
		}
		else if (Globals.mEdition.equals("FindParkedCar")
				 || Globals.mEdition.equals("WeatherMaps")
				 || Globals.mEdition.equals("PhotoTraveler"))
		{
            mShowTrialDialog = false;
			mShowUpgradeAdDialog = false;

			// Disable Interactive Help
			Globals.gHasInteractiveHelp = false;
			Globals.gHasCalibrateMaps = false;
			Globals.gHasRouteDesigner = false;
		}
		else
		{
		    mShowAccountLoginDialog = true;

	        // Show "AppSetup" Page only for Android 10 or later
        	if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
        	{
                mShowAppSetupDialog = true;
        	}
		}
		// Count this app start
		editor.putInt("appStartedNumber", appStartedNumber+1);
		editor.commit();
		
		
		if(prefs != null)
		{
			int skipLoadingPrefs = appStartPrefs.getInt("skipLoadingPrefs", 0);
			if(skipLoadingPrefs != 0)
				nativeLib.skipLoadingPrefs(1);
			else
			{
				Globals.lastShutdown = prefs.getBoolean("lastshutdown", true);
				// The warning appears only when prefs are being loaded normally. A nonzero
				// skipLoadingPrefs bypasses both the prefs and the dialog.
				if(appStartedNumber > 0)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("*** WARNING ***");
					builder.setMessage("The App failed to start last time.\n" +
				  	       "If you have trouble starting the App, you can try resetting your App Settings. Your Data will be retained.\n" +
				  	       "If you continue to have problems, try reinstalling the App (Make sure you \"Keep App Data\").\n" +
				  	       "If you still can't get the App to start, please contact support@helpdesk.example");
					builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
							  inSubActivity = false;
							  dialog.dismiss();
							  // Jump to common code
							  continueStartup(startupIntent);
						   }
					});
					
					builder.setNeutralButton("Reset Settings", new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
							  inSubActivity = false;
							  nativeLib.skipLoadingPrefs(1);
							  dialog.dismiss();
							  // Jump to common code
							  continueStartup(startupIntent);
						   }
				    });

					builder.setCancelable(false);
					builder.create().show();
					// Returning here defers continueStartup to the dialog buttons.
					// setCancelable(false) leaves those buttons as the only way out, so each path
					// calls continueStartup exactly once.
					return;
				}
			}
		}

		// Jump to common code
		continueStartup(startupIntent);
	}

}
