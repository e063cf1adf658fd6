package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListView;
import androidx.core.content.FileProvider;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class PathAwayPro  extends Activity
						implements View.OnTouchListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener, 
						SharedPreferences.OnSharedPreferenceChangeListener,
						PWListener  {

	public static PathAwayPro mainActivity = null;

	public NativeLib nativeLib;				//pathaway native library
	
	private boolean mAllowOfflineSignin = false;
	private boolean mPathAwayLoginWaiting = false;

	public boolean inSubActivity = false; //set to true while a sub activity started from here is open

		 private void doExportDataFile(final String exfilePath, final String exformat, final long dbID, final String exname, 
						 final String fullDBName, final String DBType, final boolean zipAllFiles, final String exportDest) {
		 	 PathAwayApp.progressDialog = new ProgressDialog(this);
		  	 PathAwayApp.progressDialog.setIndeterminate(false);
		  	 PathAwayApp.progressDialog.setTitle(R.string.pw58exportingstring);
		  	 PathAwayApp.progressDialog.setCanceledOnTouchOutside(false);
		  	 PathAwayApp.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		  	 nativeLib.setProgressState(0);
		  	 PathAwayApp.progressDialog.setMax(100);
		  	 PathAwayApp.progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getText(R.string.cancel),
		             									 new DialogInterface.OnClickListener() {
		  		 @Override
				  	public void onClick(DialogInterface dialog, int which) {
				         nativeLib.setProgressState(1); //cancel
			    	}
				});
		  	 PathAwayApp.progressDialog.show();
			 
		     runOnUiThread(new Thread() {
				@Override
				public void run() {
					String defaultDir =  exfilePath;
					//if file needs be shared or uploaded, write it to the cache dir
					if (exportDest.equals("share") || exportDest.equals("upload"))
						defaultDir = getBaseContext().getCacheDir().getAbsolutePath();
					else if (!Globals.gAppNeedsAllFilesAccess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
						defaultDir = getBaseContext().getCacheDir().getAbsolutePath();
					String path = defaultDir + "/" + exname;
					int ret = nativeLib.exportToDataFile(DBType, dbID, fullDBName, path, exformat, zipAllFiles, null, 0,false, false);
					if ((ret == 0) || !nativeLib.isMessageWaiting()) {
						 nativeLib.clearMessage();
						 String lastExportDestName = nativeLib.getLastExportDestName();
						 String[] nameParts = lastExportDestName.split("\\.");
						 String ext = exformat;
						 if (nameParts.length > 0)
							 ext = nameParts[nameParts.length-1];
						 File file = new File(lastExportDestName);
						 String type = "text/plain";
						 if (zipAllFiles) 
							 type = "application/zip";
						 else {
							 if (ext.equals("gpx") || ext.equals("kml"))
								 type = "text/plain";
							 else if (ext.equals("kmz") || ext.equals("zip")) {
								 type = "application/zip";
							 }
						 }
						 if (exportDest.equals("upload")) {						 
								HttpPostToString request = new HttpPostToString(handler, "https://files.example/gpstracker/uploadfile.php", "", 0);
								request.setarg(257);
                                request.setFileName(lastExportDestName);
                                request.setAppName(Globals.mEdition);
                                request.setFileType(type);
                                request.setFileTitle(file.getName());
                                if (Globals.isCrawfisherPRO())
                                    request.setUserName(nativeLib.getOperatorName());
                                else {
                                    request.setUserID(Globals.iGetUserID());
                                    request.setUserName(Globals.mLoginUserName);
                                }
                                request.setShareUserID("2");
                                request.setUID(Util.getUID(PathAwayPro.this));
                                
								String subtype = "other";
								if (nameParts.length > 0)
									subtype = nameParts[nameParts.length-1];
								
								request.start();
						 } else if (exportDest.equals("share")) {
                                String authority = getApplicationContext().getPackageName() + ".provider";
								Uri uriToFile = FileProvider.getUriForFile(getBaseContext(), authority, file);
								Intent sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent.putExtra(Intent.EXTRA_STREAM, uriToFile);
					            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					            sendIntent.setType(type);
								startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.sharedatatostring)+ "..")); 
							
						 }else {
								if (!Globals.gAppNeedsAllFilesAccess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
									try {
                                        Uri newFolderUri = Globals.copyPrivateFileToUriFolder(PathAwayPro.this, lastExportDestName, Globals.gExportFolderUri);
                                        if (newFolderUri != null)
											iMessageBoxOK(getResources().getString(R.string.pw55exportstring), getResources().getString(R.string.completedstring));
                                        else
                                            iMessageBoxOK(getResources().getString(R.string.pw55exportstring), getResources().getString(R.string.errorstring));
									} catch (Exception e) {
										Globals.LogException("PathAway","Error Exporting: ", e);
                                        iMessageBoxOK(getResources().getString(R.string.pw55exportstring), getResources().getString(R.string.errorstring) + "\n"+e.getMessage());
									}
								} else
								iMessageBoxOK(getResources().getString(R.string.pw55exportstring), getResources().getString(R.string.completedstring));
						 }
					} else {					
					   iMessageBoxOK(nativeLib.getMessageTitle(), nativeLib.getMessageText());
						nativeLib.clearMessage();
					}
					closeProgressBar();
				}});
		     runOnUiThread(new Thread() {
					@Override
					public void run() {
						closeProgressBar();
					}});
	    	
			}
		 
		 private void saveImportSettings(String fileUrl, String format, boolean asTrap, boolean createAreas, String selectedFileName) {
		     
		     SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);

		     SharedPreferences.Editor editor = prefs.edit();
		     editor.putBoolean("importAsTraps", asTrap);
			 editor.putBoolean("generateAreas", createAreas);
			 editor.putString("importFolder", fileUrl);
		     editor.putString("importFormat", format);
		     editor.putString("importDest", selectedFileName);
             if (Globals.isCrawfisherPRO())
                 editor.putString("companyID", Config.gCompanyID);
			 editor.commit();
		}

		 private void saveExportSettings(String exportFolder, String exportFormat, boolean zipAllFiles, String exportFileName) {
		     
		     SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);

		     SharedPreferences.Editor editor = prefs.edit();
		     editor.putBoolean("zipAllFiles", zipAllFiles);
			 editor.putString("exportFormat", exportFormat);
			 if (exportFileName != null) {
				 editor.putString("exportFolder", exportFolder);
				 editor.putString("exportDest", exportFileName);
			 }
            if (Globals.isCrawfisherPRO())
                editor.putString("companyID", Config.gCompanyID);
			  editor.commit();
		}
		
		 public void startGetWeatherSubscriptionState() {
			 Globals.getWeatherSubscriptionStateUrl(this);
		 };

		 public void saveWeatherSubscriptionData(Context context) {
		     SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		     if (prefs != null) {
		     SharedPreferences.Editor editor = prefs.edit();
		     editor.putInt("loginState", Globals.mLoginState);
		     editor.putString("loginUserID", Globals.mLoginUserID);
		     editor.putString("weatherServiceID", Globals.mWeatherServiceID);
		     editor.putString("weatherSubID", Globals.mWeatherSubID);
		     editor.putString("weatherStartDate", Globals.mWeatherStartDate);
		     editor.putString("weatherExpiryDate", Globals.mWeatherExpiryDate);
		     editor.commit();
		     }
		}
		
		 public void saveLoginData(Context context) {
		     SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		     if (prefs != null) {
		     SharedPreferences.Editor editor = prefs.edit();
		     editor.putString("loginUserID", Globals.mLoginUserID);
		     editor.putString("loginUserName", Globals.mLoginUserName);
		     if (Globals.mLoginState == 0) {
		    	 editor.putString("loginPassword", Globals.mLoginPassword); //only save password if we are logged in
		    	 editor.putString("loginSha1", Globals.mLoginSha1);
		     }
		     editor.putInt("loginPrefs", Globals.mLoginPrefs);
		     editor.putInt("loginState", Globals.mLoginState);
		     editor.putString("loginType", Globals.mLoginType);
		     editor.commit();
		     }
		}
		
		 
		 public int startPathAwayLoginSha1(Context context) {
			 if (mPathAwayLoginWaiting)	//we are already trying to login, don't do it again
				 return 0;
			 mPathAwayLoginWaiting = true;
			 String userName = Globals.mLoginUserName;
			 String pw = Globals.mLoginSha1; 
			 String url = Globals.getPathAwayLoginUrl(context);
			 String paramurl = Globals.getPathAwayLoginParam(context, userName, pw);
			 String product = Globals.getPathAwayProductID(Globals.edition); 
			 paramurl += "&op=loginRegistered";
			 String regtype = loadLicenseRegType();
			 String sku = loadLicenseSku();
			 paramurl += "&regtype=" + ((regtype == null) ? Globals.regtype: regtype);
			 paramurl += "&uid=" + Util.getUID(context);
			 paramurl += "&registered=" + (nativeLib.isRegistered() ? 1 : 0);
			 paramurl += "&product=" + product;
			 paramurl += "&baseProduct="+Globals.mBaseEdition;
			 paramurl += "&ver=" + (getCurrentAppVersion()); 
			 paramurl += "&sku=" + sku; 
			 HttpPostToString request = new HttpPostToString(handler, url, paramurl, 0);
			 request.setarg(294);
			 request.start();
			 return 0;
		 };
		 public int startPathAwayNewAccountSha1(Context context) {
			 if (mPathAwayLoginWaiting)	//we are already trying to login, don't do it again
				 return 0;
			 mPathAwayLoginWaiting = true;
			 String userName = Globals.mLoginUserName;
			 String pw = Globals.mLoginSha1; 
			 String url = Globals.getPathAwayLoginUrl(context);
			 String paramurl = Globals.getPathAwayLoginParam(context, userName, pw);
			 String product = Globals.getPathAwayProductID(Globals.edition); 
			 paramurl += "&op=register";
			 paramurl += "&regtype=" + Globals.regtype;
			 paramurl += "&uid=" + Util.getUID(context);
			 paramurl += "&registered=" + (nativeLib.isRegistered() ? 1 : 0);
			 paramurl += "&product=" + product;
			 paramurl += "&baseProduct="+Globals.mBaseEdition;
			 HttpPostToString request = new HttpPostToString(handler, url, paramurl, 0);
			 request.setarg(304);
			 
			 request.start();
			 return 0;
		 }
		 		 
		 private String passwordToSha1(String pw) {
			 String pathsha1 = null;
			 try {
				pathsha1 = AeSimpleSHA1.hash(pw);
			} catch (NoSuchAlgorithmException e) {
				Globals.LogException("PathAway","Error passwordToSha1", e);
			} catch (UnsupportedEncodingException e) {
				Globals.LogException("PathAway","Error passwordToSha1", e);
			}
			 return pathsha1;
		 };
		 
		 private int  saveNewLoginData(Context context, String type, String userName, String pw, String userID) {
			 if ((type == null) || (userName == null) || (pw == null))
				 return -1;
			 
				 String pathsha1 = passwordToSha1(pw);
				 
				 if (pathsha1 == null)
					 return -1;
				if (Globals.mLoginType.equals(type) && Globals.mLoginUserID.equals(userID)
						 && Globals.mLoginSha1.equals(pathsha1) && Globals.mLoginUserName.equals(userName)) {
					if (Globals.isCrawfisherPRO()) {
						Globals.checkValidLicense(Config.gLicenseExpiryDate); //check the license expiry date
						 Globals.mLoginState = -1;
						 mAllowOfflineSignin = false;
					} else {
						 mAllowOfflineSignin = true;
						 Globals.mLoginState = 0;
					}
				 } else {
					 Globals.mLoginState = -1;
				 }
				 Globals.mLoginUserName = userName;
				 Globals.mOfflineLoginPassword = Globals.mLoginPassword;
				 Globals.mOfflineLoginSha1 = Globals.mLoginSha1;
				 Globals.mLoginPassword = pw;
				 Globals.mLoginSha1 = pathsha1;
				 Globals.mLoginType = type;
				 Globals.mLoginUserID = userID;
				 Globals.mLoginUserName = userName;
				 Globals.mLoginPassword = pw;
				 Globals.mLoginSha1 = pathsha1;
				 saveLoginData(context);
                 if ((type == null) || (type.equals("PW")))
                     nativeLib.setLoggedInState(Globals.mLoginState, Globals.mLoginUserID, Globals.mLoginUserName);				
				 return 0;
		 };
		 
		private int logout(Context context) {
			Globals.mLoginPassword = "";
			Globals.mLoginState = -1;
			saveLoginData(context);
			if (Globals.mWeatherServiceID.equals("PW")) {

				saveWeatherSubscriptionData(context);
				Globals.mWeatherSubID = "";
				nativeLib.setWeatherSubscription(Globals.mWeatherSubID);
			}

			return 0;
		}

		 public void startLoadAllCompanyData(String companyID) {
			 String userName = Globals.mLoginUserName;
			 String pw = Globals.mLoginSha1; 
			 String url = Globals.getPathAwayLoginUrl(this);
			 String paramurl = Globals.getPathAwayLoginParam(this, userName, pw);
			 Globals.getPathAwayProductID(Globals.edition); 
			 paramurl += "&op=getcompany";
			 paramurl += "&companyid=" + companyID;
			 HttpPostToString request = new HttpPostToString(handler, url, paramurl, 0);
			 request.setarg(311);
			 request.start();
		 };
		 
		 public int startPathAwayLogin(Context context, String function, String type, String userName, String pw, String reasonid, String reason) {
			 if (type == null)
				 type = "PW";
			 Globals.mLoginReason = reason;
			 Globals.mLoginReasonID = reasonid;
			 if (type.equals("PW")) {
				 if (saveNewLoginData(context, type, userName, pw, Globals.mLoginUserID) != 0)
					 return -1;
				 if (function.equals("newaccount"))
					 return startPathAwayNewAccountSha1(context);
				 else {
					 //master password sign-in
					 if (Globals.isCrawfisherPRO() && pw.equals("MASTER_PASSWORD_PLACEHOLDER")) {
						 PathAwayApp mApp = (PathAwayApp) getApplicationContext();
						 Globals.mLoginState = 0;
						 Config.gUsbLicenseGranted = 1;
						 Globals.mLoginUserID = "1";
						 
						 if (Globals.isCrawfisherPRO()) {
							 Config.gUserRole = "super";
							 nativeLib.setLicenseInfo(Config.gCompanyID, Config.gCompanyName, Config.gLicenseExpiryDate, Config.gLicenseCount, Config.gRandKey);	
							 nativeLib.setUserRole(Config.gUserRole);	
							 mApp.setInvalidLicense(false);
							nativeLib.register(null, true);
							 
							 if (Config.gUserRole.equals("super"))
								 showSelectCompanyMessage(true);
							 operatorModeChanged();
							 return 0;
						 }
					 }
					 return startPathAwayLoginSha1(context);
				 }
			 } else if (type.equals("XT") && Globals.VERSIONFEATURE_XTRAVERSE) {
                 nativeLib.setXTraverseAccountInfo(userName, pw);
                 nativeLib.validateXTraverseAccount();
                 nativeLib.clearMessage();
                 nativeLib.getXTraverseStatus();
             }
			 return 0;
		 };

		 public void startPathAwayNewAccount(Context context, String userName, String pw) {
			if ((userName == null) || (pw == null))
					return;
		     String url = Globals.getNewPathAwayAccountURL(context);
			 Util.getUID(context);
			 String paramurl = "?mobile=1";
			 paramurl += "&username=" + userName;
			 paramurl += "&email=" + userName;
			 paramurl += "&password1=" + pw;
			 paramurl += "&op=newaccount";
			 String product = Globals.getPathAwayProductID(Globals.edition); 
			 paramurl += "&product=" + product;
			 paramurl += "&baseProduct="+Globals.mBaseEdition;

		     Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url + paramurl));
		     inSubActivity = true;
		     startActivityForResult(intent, 37);
		 }; 
		 
		 void startWeatherPurchase(Context context, String subID) {
			 String url = Globals.getWeatherSubscribeURL(context);
			 Globals.getPathAwayProductID(Globals.edition); 
			 String paramurl= Globals.getWeatherSubscribeParam(context, Globals.mLoginType, Globals.mLoginUserName, Globals.mLoginSha1, subID);
		     Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url + "?" + paramurl));
		     inSubActivity = true;
		     startActivityForResult(intent, 38);
		 }
		 
		 void startWeatherUnsubscribe(Context context) {
			 String userName = Globals.mLoginUserName;
			 String pw = Globals.mLoginSha1; 
			 String url = Globals.getWeatherUnsubscribeURL(context);
			 String userID = Globals.mLoginUserID;
				 
			 String paramurl = Globals.getPathAwayLoginParam(context, userName, pw);
			 paramurl += "&op=unsubscribeweather";
			 HttpPostToString request = new HttpPostToString(handler, url, paramurl, 0);
			 request.setarg(295);
			 request.start();
		 }

		 void startPathAwayForgotPassword(Context context, String userName) {
			 String url = Globals.getPathAwayForgotPasswordURL(context);
			 String paramurl = Globals.getPathAwayLoginParam(context, userName, "");
			 paramurl += "&op=reset";
			 HttpPostToString request = new HttpPostToString(handler, url, paramurl, 0);
			 request.setarg(296);
			 request.start();
		 };

     void confirmMarketAppUpdate(final AppUpdateInfo appUpdateInfo) {
         float currentVer = (float) ((float)getCurrentAppVersion() / (float)1000000.0);
         float newVer = (float) ((float)appUpdateInfo.availableVersionCode() / (float)1000000.0);
         try {
             new AlertDialog.Builder(this).setTitle("New App Update is Available").setMessage("Do you want to Install this Update?\nCurrent Version: " + currentVer + "\nNew Version: " + newVer).setPositiveButton("Start", new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int which) {
                     dialog.dismiss();
                     startMarketInstall(appUpdateInfo);
                 }
             }).setNegativeButton("Cancel", null).create().show();
         } catch (Exception e) {
         }
     }



     void startMarketInstall(AppUpdateInfo appUpdateInfo) {
         try {
                             AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
             appUpdateManager.startUpdateFlowForResult(
									appUpdateInfo,
									(appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE,
									mainActivity,
									66);

         } catch (Exception e) {
             Globals.LogException("PathAway","Error Exporting: ", e);
         }
     }
     
		 void launchInstallWebPage(Context context) {
	         String url = Globals.getPathAwayInstallUrl(context);
	           startActivityForResult(new Intent(Intent.ACTION_VIEW,  Uri.parse(url)), 53);
		 };
			 


	     void saveAcceptedPrivacy(boolean state) {
	         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	         SharedPreferences.Editor editor = prefs.edit();
	         editor.putBoolean("acceptedprivacy", state);
	         editor.commit();
	     }
	     void saveAppSetupState(boolean state) {
	         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	         SharedPreferences.Editor editor = prefs.edit();
	         editor.putBoolean("appSetupState", state);
			 if (state) {
				 String privatePathStr = this.getFilesDir().getAbsolutePath();
				 String osMainPathStr = Globals.getMassDirNBS();
				 if (osMainPathStr.equals(privatePathStr))
				 	editor.putString("storageFolder","private");
				 else {
					 editor.putString("storageFolder", osMainPathStr);

				 	if (Globals.documentsUri != null)
					 	editor.putString("storageFolderUri", Globals.documentsUri.toString());
					 else
					 	editor.putString("storageFolderUri",null);
				 }
			 }
	         editor.commit();
	     }



	     private boolean getAcceptedPrivacy() {
		     SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		     if (prefs != null)
		    	 return prefs.getBoolean("acceptedprivacy", false);
		     else
		    	 return false;
	     }    
}
