package com.galnevel.PathAwayPro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import java.util.ArrayList;
import java.util.List;

public class PathAwayPro extends Activity
		implements View.OnTouchListener,
		ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener,
		SharedPreferences.OnSharedPreferenceChangeListener, PWListener {
	public NativeLib nativeLib;
	private PathAwayView mView;
	private static int canvasLeft = 0;
	private static int canvasTop = 0;
	private static int canvasWidth;
	private static int canvasHeight;
	private static int gScreenDPI = DisplayMetrics.DENSITY_DEFAULT;
	private static int mUseGPS = 0;
	private Sensor mSensor;
	private SensorManager mSensorManager = null;

	public static PathAwayPro mainActivity = null;
	static boolean mTestingInAppPurchase = false;
	private PathAwayDB pathAwayDB = null;

	private boolean useNMEA = false;

	private boolean needToConfirmAllFilesAccess = false;

	public boolean inSubActivity = false; // true if user is in a sub activity of the main menu
	
	boolean mShowPrivacyDialog = true;
	boolean mShowAccountLoginDialog = false;
	boolean mShowAppSetupDialog = false;
	boolean mShowTrialDialog = false;
	boolean mShowUpgradeAdDialog = true;
	boolean mHaveShownPrivacy = false;

	private int mQueryPurchasesState = 0;
	
    
	/**
	 * Restores edition, login, storage and promo state from preferences, then sets up billing and
	 * sensors, and finally either requests storage permissions or finishes startup.
	 */
	void continueStartup(final Intent intent) {
		String action = intent.getAction();
		String type = intent.getType();
		boolean freshInstall = true;
		PathAwayApp app = (PathAwayApp) getApplicationContext();
        SharedPreferences localSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

	    Globals.readWebMapsUri(this);

		String mUID = iGetUID();
		nativeLib.setUID(mUID);
		// If there are no preferences, this whole block is skipped, including creation of mView.
		if(localSharedPreferences != null) {
            int loadedVersion;
            String edition;
            int version;
			int currentVersion = getCurrentAppVersion();
			boolean showAds;
			boolean versionUpdated = false; // set when the stored version and intro prompts need to be saved
			
			// A stored version of 0 means the key was never written, so it marks a fresh install.
			// Both loadedVersion and version keep this value for the comparisons below.
			loadedVersion = version = localSharedPreferences.getInt("version", 0);
            if(loadedVersion != 0)
                freshInstall = false;
			if(!mTestingInAppPurchase) {
				edition = localSharedPreferences.getString("edition", Globals.mEdition);
				int tmpEdition = getEditionID(edition);
				// For edition id 17 the stored edition and its ads flag are adopted, unless
				// isCrawfisherPRO(). With ads off, an unregistered native lib is registered.
				if(tmpEdition == 17) {
					if(!Globals.isCrawfisherPRO()) {
						showAds = localSharedPreferences.getBoolean("showAds", true);
						Globals.mEdition = edition;
						setToEdition(Globals.mEdition, showAds);
						if (!showAds && !nativeLib.isRegistered())
							nativeLib.register(null, true);
					}
				} else if(tmpEdition == 5 || tmpEdition == 20 || tmpEdition == 25 || tmpEdition == 35) {
					// A stored paid edition is only adopted when its id is higher than the current
					// one, so the edition is never lowered here.
					if(tmpEdition > Globals.edition) {
						Globals.mEdition = edition;
						setToEdition(Globals.mEdition, false);
						if (!nativeLib.isRegistered())
							nativeLib.register(null, true);
					}
				}
			}
			Globals.edition = getEditionID(Globals.mEdition);

			mView = new PathAwayView(this);
            // Loading state 2 reads preferences and shows the splash. State 0 rebuilds the layout
            // and opens the database only when the app holds none. Any other state does neither.
            if(Globals.getAppLoading() == 2) {
                nativeLib.initStartupGlobals();

                Globals.gFenronorEnabled = false;

                if(!Globals.mEdition.equals("FindParkedCar")) {
                    Globals.gFenronorFeatures = false;
                    Globals.gFenronorOptInPrompt = false;
                    if(!Globals.mEdition.equals("Crawfisher")) {
						if(loadedVersion < currentVersion) {
							mShowPrivacyDialog = true;
							versionUpdated = true;
						}
					}
                }
				// Privacy is shown each launch until it has been accepted.
				if(mShowPrivacyDialog)
					mShowPrivacyDialog = !localSharedPreferences.getBoolean("acceptedprivacy", false);        // Show privacy each time unless the user opts-out permanently.

                if(loadedVersion < currentVersion && Globals.gFenronorFeatures && !Globals.gFenronorEnabled) {
                    Globals.gFenronorOptInPrompt = true;
                    Globals.gFenronorEnabled = true;
                }
				int bkColor = 0;
				if(Globals.isCrawfisher()) {
					bkColor = Globals.isCrawfisherPRO() ? 0xFF00BCD4 : 0xFF1E99E9;
				}
                if(!Globals.isCrawfisherPRO()) {
                    if(loadedVersion < currentVersion) {
                        mShowUpgradeAdDialog = true;
                        versionUpdated = true;
                    } else {
                        mShowUpgradeAdDialog = localSharedPreferences.getBoolean("showUpgradeAppScreen", true);
						if(Globals.gFenronorFeatures)
							Globals.gFenronorOptInPrompt = localSharedPreferences.getBoolean("showFenronorOptInPrompt", true);
                    }
                }
				if(!Globals.isCrawfisher()) {
					if(mShowUpgradeAdDialog)
						mHaveShownPrivacy = false;
					else
						mHaveShownPrivacy = true;

					// The default is the negation of the field, so while mShowAppSetupDialog is
					// still false and the key is absent, it stays false.
					mShowAppSetupDialog = !localSharedPreferences.getBoolean("appSetupState", !mShowAppSetupDialog);

					// Upgrades from any stored version below 700000 always get the setup dialog. A
					// fresh install (version 0) never gets it here, though the public-folder check
					// below can still turn it on.
					if(version != 0 && version < 700000) {
						mShowAppSetupDialog = true;
					} else if(freshInstall) {
						mShowAppSetupDialog = false;
					}
					// "private" maps to the app's internal files dir and clears the document tree
					// URI. Any other value is used as the path, with its saved URI if present. An
					// absent key leaves the mass dir unchanged.
					String storageFolder = localSharedPreferences.getString("storageFolder", null);
					String lastPrivateDir = getFilesDir().getAbsolutePath();
					Globals.gAppNeedsAllFilesAccess = false;
					if (storageFolder != null) {
						if (!storageFolder.equals("private")) {
							Globals.setMassDir(storageFolder);
							String documentsUriString = localSharedPreferences.getString("storageFolderUri", null);
							if (documentsUriString != null) {
								Globals.documentsUri = Uri.parse(documentsUriString);
							}
						} else {
							Globals.setMassDir(lastPrivateDir);
							Globals.documentsUri = null;
						}
					}
					// On Android 10+, a data folder under the public root forces the setup dialog.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						if(Globals.getMassDirNBS().startsWith(Globals.publicRootFolder)) {
							mShowAppSetupDialog = true;
						}
					}
				}
				setContentView(R.layout.splash);
				RelativeLayout splashLayout = (RelativeLayout)findViewById(R.id.splashbackground);
				splashLayout.setBackgroundColor(bkColor);

                if(Globals.isCrawfisher()) {
                    if(Globals.isCrawfisherLE()) {
                        Globals.mLoginReason = "Welcome to Crawfisher!\nPlease Login or create an account";
                        Globals.mLoginReasonDetail = "This App requires an Account to operate and protect your data.";
                    }
                } else {
                    Globals.mLoginReason = "Welcome to PathAway!\nPlease Login or create a PathAway account";
                    Globals.mLoginReasonDetail = "We recommend that you create a PathAway account in order to enhance your experience using PathAway. Some features such as Location Sharing require an account. Your email is not shared with anyone. If you signup to our Newsletter, we may send you information about features and issues with regard to our App. If you prefer not to sign in, simply press 'Skip' and most features will still function without an account";
                }

                Globals.mRememberPasswordOnLogin = localSharedPreferences.getBoolean("rememberPasswordOnLogin", Globals.mRememberPasswordOnLogin);
                Globals.mLoginUserID = localSharedPreferences.getString("loginUserID", "");
                Globals.mLoginUserName = localSharedPreferences.getString("loginUserName", "");
                // The stored password, hash and login state are restored only when remembering is
                // on, in debug builds, or for the two listed test accounts. Otherwise mLoginState
                // keeps its prior value.
                if(Globals.mRememberPasswordOnLogin || Globals.DEBUG || Globals.mLoginUserName.equals("tester.one@mail.example") || Globals.mLoginUserName.equals("tester.two@mail.example")) {
                    Globals.mLoginPassword = localSharedPreferences.getString("loginPassword", "");
                    Globals.mLoginSha1 = localSharedPreferences.getString("loginSha1", "");
                    Globals.mLoginState = localSharedPreferences.getInt("loginState", -1);
                }
                Globals.mLoginPrefs = localSharedPreferences.getInt("loginPrefs", Globals.mLoginPrefs);
				Globals.mLoginType = localSharedPreferences.getString("loginType", Globals.mLoginType);
				if(Globals.featureWeather) {
					Globals.mWeatherServiceID = localSharedPreferences.getString("weatherServiceID", "PW");
					// Saved weather subscription fields are restored only for a non-PW service or
					// when loginState is 0.
					if(!Globals.mWeatherServiceID.equals("PW") || Globals.mLoginState == 0) {
						Globals.mWeatherSubID = localSharedPreferences.getString("weatherSubID", "");
						Globals.mWeatherStartDate = localSharedPreferences.getString("weatherStartDate","");
						Globals.mWeatherExpiryDate = localSharedPreferences.getString("weatherExpiryDate","");
					}
					Globals.mPWWEAPREMONPrice = localSharedPreferences.getString("PWWEAPREMONPrice", Globals.mPWWEAPREMONPrice);
					Globals.mPWWEAPREANNPrice = localSharedPreferences.getString("PWWEAPREANNPrice", Globals.mPWWEAPREANNPrice);
					nativeLib.setWeatherSubscription(Globals.mWeatherSubID);
				}

				if (!Globals.DEBUG) {
					Globals.g2dayTimesShown = localSharedPreferences.getInt("2dayTimesShown", Globals.g2dayTimesShown);
					Globals.g13dayTimesShown = localSharedPreferences.getInt("13dayTimesShown", Globals.g13dayTimesShown);
					Globals.g15dayTimesShown = localSharedPreferences.getInt("15dayTimesShown", Globals.g15dayTimesShown);
					Globals.gPromoAllTimesShown = localSharedPreferences.getInt("PromoAllTimesShown", Globals.gPromoAllTimesShown);
					Globals.gEarlyPromoRate = localSharedPreferences.getInt("EarlyPromoRate", Globals.gEarlyPromoRate);
					Globals.gAllPromoRate = localSharedPreferences.getInt("AllPromoRate", Globals.gAllPromoRate);
				}
                Globals.gToolbarOptions = localSharedPreferences.getInt("toolbarOptions", nativeLib.getToolbarOptions());
                nativeLib.setToolbarOptions(Globals.gToolbarOptions, false);
				SharedPreferences.Editor editor = localSharedPreferences.edit();
				// The intro prompt flags and the new version are written only after a version
				// change, so these prompts reset once per upgrade. commit() writes synchronously
				// before login state is checked below.
				if(versionUpdated) {
					if(!Globals.isCrawfisherPRO())
						editor.putBoolean("showTrialScreen", mShowTrialDialog);
					editor.putBoolean("showUpgradeAppScreen", mShowUpgradeAdDialog);
					editor.putBoolean("showWeatherTrialPrompt", true);
                    editor.putInt("version", currentVersion);
				}
                // Written as false on every startup that reaches here.
                editor.putBoolean("lastshutdown", false);
				editor.commit();
				if(Globals.mLoginState == 0 && !Globals.isCrawfisherPRO()) {
					mShowAccountLoginDialog = !localSharedPreferences.getBoolean("autosignin", false);
				}
            } else if(Globals.getAppLoading() == 0) {
                InitializeLayout();
                InitializeUI();
                nativeLib.reinitViewScreens();
                pathAwayDB = app.getPathAwayDB();
                if(pathAwayDB == null) {
                    startPathAwayDB();
                }
            }
            initExternalFolders();
        }
		

		if(Globals.mEdition.equals("FindParkedCar"))
			Globals.showAds = true;
		else if(Globals.mEdition.equals("WeatherMaps"))
			Globals.showAds = true;
		else if(Globals.mEdition.equals("PhotoTraveler"))
			Globals.showAds = true;
		else if(Globals.mEdition.equals("PathAwayFree")) {
			Globals.showAds = true;
			Globals.mEdition = "PathAwayLE";
			nativeLib.setUnRegistered();
		}

		// The edition id is recomputed after the remapping above, so the native lib gets the final
		// edition.
		Globals.edition = getEditionID(Globals.mEdition);
		nativeLib.setEdition(Globals.edition, false, false);
		if(!Globals.showAds) {
			if(Globals.regtype.equals("market")) {
			}
		}

		// Market builds with ads are set unregistered. Otherwise a key for the current edition is
		// created.
		if(Globals.regtype.equals("market")) {
			if(Globals.showAds) {
				nativeLib.setUnRegistered();
			} else {
				nativeLib.createEditionKey(Globals.edition);
			}
			try {
				Globals.billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
				Globals.billingClientStateListener = new BillingClientStateListener() {
					@Override
					public void onBillingSetupFinished(BillingResult billingResult) {
						// Both SKU queries start only after a successful connection. A disconnect
						// triggers no retry here.
						if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
							querySubscriptionSkuList(); // async
							queryInAppSkuList();
						}
					}
					@Override
					public void onBillingServiceDisconnected() {
					}
				};
				Globals.billingClient.startConnection(Globals.billingClientStateListener);
			} catch (Exception e) {
				Globals.LogException("PathAway","Play Store Billing failed", e);
			}
		}
		
		// Volume keys adjust the alarm stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_ALARM);

        nativeLib.setActiveActivity(mainActivity);
        useNMEA = nativeLib.GPSUseNMEA() != 0;
        mUseGPS = 0;

		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		if(Globals.DEBUG) {
			if (action != null && intent != null) {
				if (action.compareTo(Intent.ACTION_VIEW) == 0) {
					String scheme = intent.getScheme();
					ContentResolver resolver = getContentResolver();
					if (scheme.compareTo(ContentResolver.SCHEME_CONTENT) == 0) {
						Uri uri = intent.getData();
					} else if (scheme.compareTo(ContentResolver.SCHEME_FILE) == 0) {
						Uri uri = intent.getData();
						String name = uri.getLastPathSegment();
					} else if (scheme.compareTo("http") == 0) {
					} else if (scheme.compareTo("ftp") == 0) {
					}
				}
			}
		}
		// On Android 13+ without an all-files need, only the media permissions are requested. The
		// early return skips the skipLoadingPrefs reset at the end of this method.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Globals.gAppNeedsAllFilesAccess) {
			ActivityCompat.requestPermissions(this, permissions(), 1);
			return;
		} else if(Build.VERSION.SDK_INT >= 23 && !checkAllFilesPermission()) {
			// On Android 11+ without all-files access, the blocking prompt appears only when the
			// chosen storage needs it. Otherwise startup continues.
			if(Build.VERSION.SDK_INT >= 30) {
				if(Globals.gAppNeedsAllFilesAccess) {
					askAllFilesPermission();
				} else {
					finishStartup();
				}
			} else {
				if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					// Show an explanation to the user *asynchronously* -- don't block
					// this thread waiting for the user's response! After the user
					// sees the explanation, try again to request the permission.
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					String msg = "Your maps and data on your " + Globals.whachamacallit + " storage. Please enable Write permission.";
					builder.setTitle("PathAway");
					builder.setMessage(msg);
					builder.setPositiveButton(R.string.okstring, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							inSubActivity = false;
							dialog.dismiss();
							// The rationale path and the direct request use the same request code
							// 12936.
							if (Build.VERSION.SDK_INT >= 23)
								ActivityCompat.requestPermissions(PathAwayPro.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12936);
						}
					});
					builder.setCancelable(true);
					inSubActivity = true;
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					// No explanation need; we can request the permission.
					ActivityCompat.requestPermissions(this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							12936);
				}
			}
		} else {
			finishStartup();
		}
		// The skipLoadingPrefs flag is cleared on every path except the Android 13+ early return
		// above.
		SharedPreferences skipLoadingPrefs = getSharedPreferences("Prefs_World", 0);
		SharedPreferences.Editor editor = skipLoadingPrefs.edit();
		editor.putInt("skipLoadingPrefs", 0);
		editor.commit();
	}

	public static String[] storge_permissions = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE
	};

	// Android 13 or later
	public static String[] storge_permissions_33 = {
			Manifest.permission.READ_MEDIA_IMAGES,
			Manifest.permission.READ_MEDIA_AUDIO,
			Manifest.permission.READ_MEDIA_VIDEO
	};

	public static String[] storge_permissions_cf33 = {
			Manifest.permission.READ_MEDIA_IMAGES,
	};

	/**
	 * Android 13+ returns one of the two media sets depending on isCrawfisher(). Older versions
	 * return the legacy read/write pair.
	 */
	public static String[] permissions() {
		String[] p;
		if (Build.VERSION.SDK_INT >= 33) {
			if (Globals.isCrawfisher())
				p = storge_permissions_33;
			else
				p = storge_permissions_cf33;
		} else
			p = storge_permissions;
		return p;
	}

 	/**
 	 * On Android 11+ only all-files-manager status counts. Below that, both read and write storage
 	 * permissions must be granted.
 	 */
 	private boolean checkAllFilesPermission() {
    	if(Build.VERSION.SDK_INT >= 30) {
    		// API 30 or later
    		boolean  allAccess = Environment.isExternalStorageManager();
    		return allAccess;
    	} else {
    		int result1 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
    		int result2 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    		return result1 == PackageManager.PERMISSION_GRANTED
    				&& result2 == PackageManager.PERMISSION_GRANTED;
    	}
    }

	void queryInAppSkuList() {
		List<String> skuList = new ArrayList<> ();
		if(Globals.isCrawfisher()) {
			// No in-app SKUs are queried for these editions. The state bits are set directly and
			// purchases are never queried from this path.
			mQueryPurchasesState |= 0x111;
			return;
		} else {
			skuList.add("freetopro");
			skuList.add("freetoexp");
			skuList.add("freetole");
			skuList.add("letopro");
			skuList.add("letoexp");
			skuList.add("exptopro");
		}
		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
		Globals.billingClient.querySkuDetailsAsync(params.build(),
				new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult billingResult,
													 List<SkuDetails> skuDetailsList) {
						// Process the result.
						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
						else
							return;
						// IN_APP
						if(Globals.mSkuDetailsList == null) {
							Globals.mSkuDetailsList = skuDetailsList;
						} else {
							Globals.mSkuDetailsList.addAll(skuDetailsList);
						}
						// Bit 1 marks in-app SKU details as received. The subscription query sets
						// bit 2.
						mQueryPurchasesState |= 1;
						queryPurchases();
					}
				});
	}

	void querySubscriptionSkuList() {
		List<String> skuList = new ArrayList<> ();
		if(Globals.isCrawfisher()) {
			skuList.add("crlemonthly");
			skuList.add("crleannual");
		} else {
			skuList.add("lemonthly");
			skuList.add("leannual");
			skuList.add("expmonthly");
			skuList.add("expannual");
			skuList.add("promonthly");
			skuList.add("proannual");
		}
		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
		Globals.billingClient.querySkuDetailsAsync(params.build(),
				new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult billingResult,
													 List<SkuDetails> skuDetailsList) {
						// Process the result.
						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) ;
						else
							return;
						// SUBS
						if(Globals.mSkuDetailsList == null) {
							Globals.mSkuDetailsList = skuDetailsList;
						} else {
							Globals.mSkuDetailsList.addAll(skuDetailsList);
						}
						mQueryPurchasesState |= 2;
						querySubscriptions();
					}
				});
	}

    private AlertDialog askFilePermissionsBox = null;
    void dismissAskAllFilesPermission() {
        if(askFilePermissionsBox != null) {
            askFilePermissionsBox.dismiss();
        }
        askFilePermissionsBox = null;
    }

    /**
     * The dialog cannot be cancelled, so the user either opens Settings or exits the process after
     * the shutdown state is saved.
     */
    private void askAllFilesPermission() {
        needToConfirmAllFilesAccess = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("*** Access to Files and Media ***");
        builder.setMessage("This app requires permission to access all files and media in order for the App to import and export data, share data with others, and retain your data between installs.\nPlease go to \"Settings\" and turn on \"All Files Access\" for this App.");
        builder.setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                inSubActivity = false;
                dialog.dismiss();
                launchAllFilesPermissionSettings();
            }
        });
        builder.setNegativeButton("EXIT", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                inSubActivity = false;
                dialog.dismiss();
                saveLastShutdownState();
                System.exit(-1);
            }
        });
        builder.setCancelable(false);
        inSubActivity = true;
        askFilePermissionsBox = builder.create();
        askFilePermissionsBox.show();
    }

    /**
     * If the per-app settings screen cannot be started, this falls back to the general all-files
     * screen without a package. Both use request code 61.
     */
    void launchAllFilesPermissionSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
            startActivityForResult(intent, 61);
        } catch (Exception e) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
            startActivityForResult(intent, 61);
        }
    }

	/**
	 * The canvas takes the default display's size. Density, dpi and screen size are then taken
	 * from resource metrics, which overwrite the density set first.
	 */
	private void calcDisplayCoords()
	{
		final DisplayMetrics dm = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Globals.gScreenDensity = dm.density;

        canvasWidth = dm.widthPixels;
        canvasHeight = dm.heightPixels;

        canvasLeft = 0;
        canvasTop = 0;

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        Globals.gScreenDensity = displayMetrics.density;
        gScreenDPI = displayMetrics.densityDpi;
		Globals.screenWd = displayMetrics.widthPixels;
		Globals.screenHt = displayMetrics.heightPixels;
		int maxres = (Globals.screenWd > Globals.screenHt ? Globals.screenWd : Globals.screenHt);
		// Physical size is the longer pixel side over the dpi, scaled by 100. For example, 1920 px
		// at 480 dpi gives 1920*100/480 = 400. Integer division truncates, so 1000 px at 320 dpi
		// gives 312.
		Globals.windowPhysicalSize = (maxres * 100) / gScreenDPI;

		// Font scale is dpi over 94. For example, 480 dpi gives about 5.11 and 160 dpi gives about
		// 1.70.
		Globals.gFontMulFactor = gScreenDPI / 94f;
	}
}
