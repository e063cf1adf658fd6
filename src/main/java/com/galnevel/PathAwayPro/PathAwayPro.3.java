package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PathAwayPro extends Activity
		implements View.OnTouchListener,
		ExpandableListView.OnGroupClickListener,
	    ExpandableListView.OnChildClickListener,
	    SharedPreferences.OnSharedPreferenceChangeListener,
	    PWListener {

	public static PathAwayPro mainActivity = null;
	public NativeLib nativeLib;

	private boolean mAllowOfflineSignin = false;
	private String postedMessageTitle = null;
	private String postedMessageDetail = null;

	private boolean mPathAwayLoginWaiting = false;

	public boolean showingRegistrationDialog = false;
	public boolean showingAccountLoginDialog = false;
	public boolean showingPrivacyDialog = false;
	public boolean showingTrialDialog = false;
	public boolean showingPurchaseDialog = false;

	public boolean showingFullScreenAdDialog = false;
	public boolean inInAppPurchaseDialog = false;

	private boolean needToBackupBeforeExit = false;

	public boolean gAllDataLoaded = false;
	public boolean gAllDataLoading = false;
	public boolean mHaveSignInResponse = false;
	private boolean needToRestoreDatabase = false;
	private boolean needToRestoreDatabaseFromUSB = false;

	private int needToMergeDatabaseFromUSB = 0;
	private boolean needToConfirmOperatorNameChange = false;
	private boolean needToConfirmFlashDriveCopyToDevice = false;
	private boolean needToMigrateDatabase = false;
	private int needToUpgradeDatabase = 0;

	public boolean inSubActivity = false;

	private static boolean resumeSuspended = false;

	boolean showingSelectCompanyDialog = false;
	
	boolean mShowingAppSetupDialog = false;

	//files waiting to be imported, one at a time
	ArrayList<Uri> gInputFileArray = null;
	int             gInputFileCurrentIndex = 0;
	boolean			gImportingAFile = false;

	private int mLoginChecked = 0;

    int mDBUploadPhase = 0;
    int gForceQuit = 0;
    boolean mWaitingOnExpiredMessage = false;
    int mUploadBackupIndex;
    
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	PathAwayApp applicationContext = (PathAwayApp) getApplicationContext();
                
            if ( msg.arg1 == 256 ) {
              if ( Globals.gInJNIBackgroundThread ) {
                  deferBackgroundMsg( msg, 30 );
                  return;
                }

                HttpGetFileInfo hInfo = (HttpGetFileInfo) msg.obj;
                httpRequestCompleted( msg.arg2, hInfo.urlAddress, hInfo.outFileName );
            } else if ( msg.arg1 == 257 ) {
                //result of a file upload to the website
        		int resultCode = -1;
        		String resultMsg = "";
                HttpGetStringInfo hInfo = (HttpGetStringInfo) msg.obj;
                if ( msg.arg2 < 0 ) {
                    PathAwayApp.finishProgress();
                	errorUploadingAlert( hInfo.outString );
                	return;
                }
                JSONObject jObject = null;
        		try {
        			if ( hInfo.outString == null )
        				resultMsg = "Failed to Connect to Server. ";
        			else {
        				jObject = new JSONObject( hInfo.outString );
        				String status = jObject.getString( "status" );
        				if ( status.equals("OK") )
        					resultCode = 0;
        				
        				if ( resultCode != 0 )
        					resultMsg = jObject.getString("data");
        			}
        		} catch (Exception e) {
        			resultMsg = e.getMessage();
        			Globals.LogException( "PathAway", "Failed uploading file. ", e );
        		}
                		
        		if ( resultCode == 0 ) {
        			try {
        	    		String outputName = jObject.getString("outputName");
        	    		String dataType = jObject.getString( "dataType" );
        	    				
        				Toast toast = Toast.makeText( getBaseContext(), outputName + " Uploaded successfully." , Toast.LENGTH_LONG );
        		        toast.show();
        	        	if ( dataType.equals("histbak") ) {
        	          		if ( PathAwayApp.isProgressCancelled() )
        	              		return;
        	          		mUploadBackupIndex++;
        	          		if (  doUploadDatabaseBackupIndex( mUploadBackupIndex ) == false ) {
        	          		  PathAwayApp.finishProgress();
        	          		  iMessageBoxOK( "PathAway", "All Historical backups have been uploaded successfully." ); 
        	          		}
        	          	} else if ( dataType.equals("txt") ) {
        	          		if ( PathAwayApp.isProgressCancelled() )
        	              		return;
        	            	if (  doUploadNextDiagnosticFile() == false ) {
        	            	    PathAwayApp.finishProgress();
        	            		iMessageBoxOK( "PathAway", "All Diagnostics files have been uploaded successfully." ); 
        	            	}
        				} else if ( dataType.equals("db") ) {
        	            	if ( PathAwayApp.isProgressCancelled() ) {
        	            		mDBUploadPhase = 0;
                                if ( gForceQuit > 0 && needToBackupBeforeExit ) {
                                  startDBMigrator();
                                }
        	              		return;
        	            	}
        	            	
        	            	//upload phases count down: archive, then backup
        	            	mDBUploadPhase--;
        	            	if ( mDBUploadPhase == 2 ) {
        	            		if (  !doUploadDatabaseArchive() )
        	            			mDBUploadPhase = 0;
        	            	} else if ( mDBUploadPhase == 1 ) {
        	            		if (  !doUploadDatabaseBackup() )  {
        	            			mDBUploadPhase = 0;
        	            		}
        	            	}

        	            	if ( mDBUploadPhase <= 0 ) {
        	            	  PathAwayApp.finishProgress();
                              if ( gForceQuit > 0 ) {
                                  if ( needToBackupBeforeExit ) {
                                      startDBMigrator();
                                  }
                              } else {
        	            	      iMessageBoxOK( "PathAway", "Databases have been uploaded successfully." );
                              }
        	            	}
        				} else {
        				  PathAwayApp.finishProgress();
        			    }
        			} catch (Exception e) {
                    	Globals.LogException( "PathAway", "Failed parsing upload result. " , e );
                        iMessageBoxOK( "PathAway", "Failed getting upload result. " + e.getMessage() );
                        PathAwayApp.finishProgress();
        			}
        		} else {
                	iMessageBoxOK( "PathAway", "Failed uploading file. Error #:\n" + resultCode + " "  + resultMsg );
        			PathAwayApp.finishProgress();
        		}
            } else if ( msg.arg1 == 290 || msg.arg1 == 291 ) {
                if ( Globals.gInJNIBackgroundThread ) {
                    deferBackgroundMsg( msg, 30 );
                    return;
                  }

                HttpGetStringInfo hInfo = (HttpGetStringInfo) msg.obj;
                httpStringRequestCompleted( msg.arg2, hInfo );
            } else if ( msg.arg1 == 324 ) {
                HttpGetStringInfo hInfo = (HttpGetStringInfo) msg.obj;
               	if ( hInfo.outString == null ) {
               		Globals.LogD( "PathAway", "Error No reponse from Cancel Subscription" );
                } else {
                    Globals.customToast( getBaseContext(), "Success Cancelling previous Subscription" );
                }
            } else if ( msg.arg1 == 289 ) {
                //latest version and prices from the server
                try {
                    HttpGetFileInfo hInfo = (HttpGetFileInfo) msg.obj;
                    String html = iReadTextFile( hInfo.outFileName );
                    if ( html == null ) {
                    	return;
                    }
                    int svrVersion = -1;
                    JSONObject jObject = new  JSONObject( html );
                    try {
                    svrVersion = jObject.getInt("latestVersion");
                    } catch (Exception e) {	}

                    try {
                    	if ( Globals.edition != 17 ) {
                    		String conversionPrice = jObject.getString("PWWEAPREMONPrice");	
                    		if ( conversionPrice != null ) {
                    		  Globals.mPWWEAPREMONPrice = conversionPrice;
                    		}

                    		conversionPrice = jObject.getString("PWWEAPREANNPrice");	
                    		if ( conversionPrice != null ) {
                    		  Globals.mPWWEAPREANNPrice = conversionPrice;
                    		}

                    		//promotion rates
                    		try {
                    			int tempRate = jObject.getInt("PROMOEARLY");
                    			if ( Globals.g2dayTimesShown <= 0 || Globals.gEarlyPromoRate != tempRate ) {
                    			  Globals.gEarlyPromoRate = tempRate;
                    			  Globals.g2dayTimesShown = 0;
                    			}
                    			tempRate = jObject.getInt("PROMOALL");
                    			if ( Globals.gPromoAllTimesShown <= 0 || Globals.gAllPromoRate != tempRate ) {
                    			  Globals.gAllPromoRate = tempRate;
                    			  Globals.gPromoAllTimesShown = 0;
                    			}

                    			if ( Globals.gEarlyPromoRate == 0 )
                     			     Globals.g2dayTimesShown = 0;
                    			if ( Globals.gAllPromoRate == 0 )
                    				Globals.gPromoAllTimesShown = 0;
                    			else                                 		
                     			     Globals.g2dayTimesShown = 0;

                                iSavePromoSettings();
                    		} catch (Exception e) { }
                    		
                    		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( PathAwayPro.mainActivity );
                    	    SharedPreferences.Editor editor = settings.edit();
                    	    
                    	    editor.putString("PWWEAPREMONPrice", Globals.mPWWEAPREMONPrice );
                    	    editor.putString("PWWEAPREANNPrice", Globals.mPWWEAPREANNPrice );
                    	    editor.commit();
                    	}
                    } catch (Exception e) { }

                    if (svrVersion == -1 )
                		return;

                    applicationContext.getLatestUpdateVersion( PathAwayPro.mainActivity );
                    int curVersion = getCurrentAppVersion();
                    
                    applicationContext.setLatestUpdateVersion( mainActivity, svrVersion);
                    if ( curVersion >= svrVersion )
                		return;
                    
                    if ( Globals.edition == 17 ) {
                        new AlertDialog.Builder(PathAwayPro.this)
                        .setTitle("New App Update is Available")
                        .setMessage("Do you want to Download and Install this Update?\nCurrent Version: " + ((float) curVersion)/1000000 + "\nNew Version: " + ((float) svrVersion)/1000000)
                        .setPositiveButton("Start", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            	dialog.dismiss();
                                updateApp();
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .create().show();
                    	
                   } else {
                       Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                       if ( v != null ) {
                         try {
                           v.vibrate(200);
                         } catch (Exception e) { }
                       }
                       try {
                        String verStr = Integer.toString(svrVersion);
                        String dispVerStr = verStr.substring(0,1) + "." + verStr.substring(1,3) + "." + verStr.substring(3,5) + "." + verStr.substring(5,7);
                        String updateStr = getResources().getString(R.string.pw59newupdateavailablestring);
                        
                        Toast toast = Toast.makeText( getBaseContext(), updateStr + " " + dispVerStr, Toast.LENGTH_LONG );
                        toast.show();

                        notifyNewVersion( updateStr, getResources().getString(R.string.pw59downloadversionstring) + " " + dispVerStr );
                       } catch (Exception ex ) { }
                   }
                } catch (Exception e) {
                	
                }
            } else if ( msg.arg1 == 294 || msg.arg1 == 311 || msg.arg1 == 304 || msg.arg1 == 295 ) {
                //account login results
                if ( Globals.gInJNIBackgroundThread ) {
                	deferBackgroundMsg( msg, 30 );
                    return;
                  }

                HttpGetStringInfo hInfo = (HttpGetStringInfo) msg.obj;
        		int resultCode = -1;
        		String resultMsg = "";
        		String subPlan = "";
	        	boolean offlineLoginPassed = false;
                JSONObject jObject = null; 
	        	try {
	        		if ( hInfo.outString == null || msg.arg2 < 0 ) {
	        			if ( mAllowOfflineSignin && Globals.mLoginState == 0 ) {
	        				offlineLoginPassed = true;
	        				resultCode = 0;
	        			} else {
	        			  resultMsg = "Connection Error. Could not get account information";
	        			}
                    } else {	
                      jObject = new JSONObject( hInfo.outString );
                	  resultCode = jObject.getInt( "result_num" );
                      resultMsg = jObject.getString( "result_text" );
                    }
                	
	        	} catch (Exception e) {
	        	  resultMsg = e.getMessage();
	        	  resultCode = -1;
	        	  Globals.LogException( "PathAway", "LOGIN Failed", e );
	        	}
        		boolean showMessage = ( (Globals.mLoginState == 0 && (mLoginChecked & 1) != 1 ) || msg.arg1 != 294 ) ? false : true;
        		mLoginChecked |= 1;  //remember we've checked
        		
                if ( resultCode != 0 && resultCode != -12 ) {
      	    	    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
      	    	    if ( v != null ) {
      	    	      try {
      	    	        v.vibrate(200);
      	    	      } catch (Exception e) { }
      	    	    }          	    	
                	
					resultMsg = "Account Retrieval - Error: " + Integer.toString( resultCode ) + "\n" + resultMsg;
					Toast toast = Toast.makeText( getBaseContext(), resultMsg, Toast.LENGTH_LONG );
					toast.show();
					if ( resultCode <= -10 )
		                Globals.mLoginState = 1;
					Globals.mLoginPassword = Globals.mOfflineLoginPassword;
					Globals.mLoginSha1 = Globals.mOfflineLoginSha1;
	        	    saveLoginData( PathAwayPro.this );
	        	    
                    if ( Globals.isCrawfisherPRO() && msg.arg1 == 311 ) {
                      showSelectCompanyMessage( false  );
                    }

				  } else {
					if ( !offlineLoginPassed && Globals.mWeatherServiceID.equals("PW") ) {
					  Globals.mWeatherSubID = "";
					  Globals.mWeatherStartDate = "";
					  Globals.mWeatherExpiryDate = "";
					}
					if ( resultCode != 0 ) {
	      	    	  Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	      	    	  if ( v != null ) {
	      	    	    try {
	      	    	      v.vibrate(200);
	      	    	    } catch (Exception e) { }
	      	    	  }

	      	    	  resultMsg = getResources().getString( R.string.loginfailedstring ) + getResources().getString( R.string.errorstring ) + ": " + Integer.toString( Globals.mLoginState ) + "\n" + resultMsg;
	      	    	  Toast toast = Toast.makeText( getBaseContext(), resultMsg, Toast.LENGTH_LONG );
	      	    	  toast.show();
	      	    	  Globals.mLoginState = 1;
	      	    	  
                      if ( Globals.isCrawfisherPRO() && msg.arg1 == 311 ) {
                        showSelectCompanyMessage( false  );
                      }

					} else {
		                Globals.mLoginState = 0;
		                Config.gUsbLicenseGranted = 1;
		                
		                if ( !offlineLoginPassed ) {
        	        	    try {
        	        	      Globals.mLoginUserID = jObject.getString( "userID" );	            //unique user identifier
        	        	    } catch (Exception e) {
        	    				Globals.LogException( "PathAway", "Failed Login NO UserID: " + hInfo.outString, e );
        	        	    	e.getMessage();
        	        	    }
		                }

		                if ( jObject != null && Globals.featureWeather && !offlineLoginPassed ) {
    	        	        try {
    	        	          if ( Globals.mWeatherServiceID.equals("PW") ) {
    	        	            Globals.mWeatherSubID = jObject.getString("weatherSubID");
    	        	            if ( Globals.mWeatherSubID.length() > 0 )  {
    	        	            	Globals.mWeatherStartDate = jObject.getString("weatherStartDate");
     	        	                String expire = jObject.getString("weatherExpiryDate");
     	        	                subPlan = jObject.getString("weatherSubDesc");
     	        	               
     	        	                int remainDays = Globals.getNumDaysLeft( expire );
     	        	                if ( remainDays == -2 ) {
      	        	            	  Globals.mWeatherSubID = "";
                              	      Toast toast1 = Toast.makeText( getBaseContext(), "Weather Subscription has expired\n", Toast.LENGTH_LONG );
                              	      toast1.show();
                              	      showMessage = false;
                                    } else if ( remainDays >= 0 ) {
                                      Globals.mWeatherExpiryDate = expire;
       	        	            	  String expMsg = "Weather Subscription Expires in: " + remainDays + " days\n";
       	        	            	  Toast toast1 = Toast.makeText( getBaseContext(), expMsg, Toast.LENGTH_LONG );
       	        	            	  toast1.show();
       	        	            	  showMessage = false;
     	        	                }
    	        	            }
    	        	          }
    	                    } catch (JSONException e) {
    	                      Globals.LogException( "PathAway", "Download User Data Failed: " + hInfo.outString, e );
    	                    }
		                }

    	        		if ( showMessage ) {
    	        			String successMsg = getResources().getString( R.string.loginsuccessfullstring );
    	        			String errorMsg = subPlan.length() > 0 ? successMsg + ": \n" + subPlan : successMsg;
    	        			Toast toast1 = Toast.makeText( getApplicationContext(), errorMsg, Toast.LENGTH_LONG );
    	        			toast1.show();
						}

    	            	if ( Globals.isCrawfisherPRO() ) {
	                        if ( !offlineLoginPassed ) {
	                          boolean haveCompanyInfo = false;
  	        	              try {
      	          		        Config.gCompanyID = jObject.getString( "companyID" );
    	          		        Config.gCompanyName = jObject.getString( "companyName" );
    	          		        Config.gLicenseExpiryDate = jObject.getString( "expiryDate" );
    	          		        haveCompanyInfo = true;
                              } catch (Exception e) {
                        		Globals.LogException( "PathAway", "Getting Licensing Info from Account Failed", e );
    	          	          }

    	          	          if ( haveCompanyInfo ) {
  	        	                try {
    	    	        		  Config.gLicenseCount = jObject.getInt( "licenseCount" );
    	    	        		  Config.gRandKey = jObject.getInt( "randKey" );
  	        	                } catch (Exception e) { 
    	    	        		  Config.gLicenseCount = 0;
    	    	        		  Config.gRandKey = 0;
  	        	                }

    	          	            try {
    	    	                  Config.gUserRole = jObject.getString( "role" );
    	    	                  int appLoading = Globals.getAppLoading();
                                  nativeLib.setLicenseInfo( Config.gCompanyID, Config.gCompanyName, Config.gLicenseExpiryDate, Config.gLicenseCount, Config.gRandKey );
    	          		          boolean validLicense = Globals.checkValidLicense( Config.gLicenseExpiryDate );
    	          		          nativeLib.setUserRole( Config.gUserRole );
                                  if ( validLicense ) {
                                    applicationContext.setInvalidLicense( false );
                                    nativeLib.register( null, msg.arg1 == 311 || appLoading != 0 );
    	    	                    if ( msg.arg1 == 294 && Config.gUserRole.equals("super") ) {
    	    	  	                   showSelectCompanyMessage( false );
    	    	                    } else if ( msg.arg1 == 311 ) {
    	    	                  	  showingSelectCompanyDialog = false;
    	    	                    }
                                    operatorModeChanged();
                                    
                                  } else {
                                    Toast toast1 = Toast.makeText( getBaseContext(), "License has expired. Please purchase a new license", Toast.LENGTH_LONG );
                                    toast1.show();
                                    Globals.mLoginState = 1;
                                  }
                                } catch (Exception e) {
                        	      Globals.LogException( "PathAway", "Getting Licensing Info from Account Failed", e );
    	          	            }
    	          	          }
                            }
	      	        		
   	        		    } else if ( !offlineLoginPassed ) {
 	        	            try {
     	        		 	   Globals.getPathAwayProductID( Globals.edition ); 
     	        		 	   boolean validRegistration = false;
     	        		 	   	 	     
     	        		 	   JSONArray licloop = jObject.getJSONArray("purchases");
     	        		 	   if ( licloop != null ) {
     	        		 	     mHaveSignInResponse = true;
 	
                                 for ( int n=0; n < licloop.length(); n++ ) {
                                  JSONObject lic = licloop.getJSONObject(n);
                                  String productID = lic.getString("productID");
                                  String regType = lic.getString("regType");		//either mtech or market purchase
                                  lic.getString("baseProduct");
                                  String purchaseSKU = lic.getString("sku");
                                  lic.getString("expiryDate");
                                  int startDate;
                                  try {
                                    startDate = lic.getInt("startDate");
                                  } catch (Exception e) {
                                    startDate = (int) iGetCurrentTime() / 1000;
                                  }
	                              int registered = 0;
	                              try {
	                                registered = lic.getInt("registered");
	                              } catch (Exception e) {}

	                              if ( registered != 0 && regType.equals( "mtech" ) ) {
                                     if ( Globals.isCrawfisherLE() ) {
                                       if ( productID.equals("CR7CRAWFISHERAndroid") && Globals.showAds && !regType.equals( "market" ) ) {
                         	             saveLicenseRegType( regType, purchaseSKU );
                                         setToEdition( Globals.mBaseEdition, false );
                                       }
                                     } else if ( productID.equals("PW5PROAndroid") && (Globals.edition == 35 || Globals.edition == 25 || Globals.edition == 20 || Globals.edition == 5 ) ) {
                        		         if ( purchaseSKU.length() == 0 || !"promonthlyproannual".contains(purchaseSKU) )
                        		           setToProEdition( regType, purchaseSKU );
                        		     } else if ( productID.equals("PW5EXPAndroid") && (Globals.edition == 25 || Globals.edition == 20 || Globals.edition == 5 ) ) {
                                          if ( purchaseSKU.length() == 0 || !"expmonthlyexpannual".contains(purchaseSKU) )
                         	                setToExpEdition( regType, purchaseSKU );
	                                 } else if ( productID.equals("PW5LEAndroid") && (Globals.edition == 20 || Globals.edition == 5 ) ) {
                        		         if ( purchaseSKU.length() == 0 || !"lemonthlyleannual".contains(purchaseSKU) )
                                           setToLiteEdition( regType, purchaseSKU );
                                     }
                        		         
        		         	         if ( Globals.isValidRegistration( productID ) ) {
                                       validRegistration = true;
                        		     } 
        		         	             
        		         	      } else if ( Globals.isCrawfisherLE() ) {
        		         	        if ( productID.equals("CR7CRAWFISHERAndroid") && startDate != 0 && Globals.showAds  ) {
                                      setNewStartDate( startDate );
        		         	        }
        		         	      } else if ( productID.equals("PW5LEAndroid") && (Globals.edition == 20 || Globals.edition == 5 ) && regType.equals( "market" ) && Globals.showAds ) {
                                  	  setNewStartDate( startDate );
        		         	      }
     	        		 	     }
     	        		 	   }
     	        		 	   if ( validRegistration ) {
     	        		 	       applicationContext.setInvalidLicense( false );
     	        		 	       if ( !nativeLib.isRegistered() ) {
     	        		 	        nativeLib.register( null, false );
    	        		 	        String purchaseStr = getResources().getString( R.string.purchasestring);
    	        		 	        String regEntryText = getResources().getString(R.string.regkeythanksalert).split("\\|")[2];
    	        		 	        regEntryText = regEntryText.replace( "^1", "http://www.app-vendor.example" );
    	        		 	        postMessageBoxOK( purchaseStr, regEntryText );
     	        		 	       }

 	        		 	           //now turn off ads if we are now registered
 	        		 	           if ( nativeLib.isRegistered() )
                                     stopAds();                         
     	        		 	   } else {
     	        		 	       nativeLib.isRegistered();
     	        		 	   }
 	        		 	          
    	        		 	} catch (Exception e) {
    	        		 	  e.getMessage();
    	        		 	  Globals.LogException( "PathAway", "Download Purchase Info Failed", e );
    	        		 	} 
	        	        }
					}

					if ( Globals.featureWeather ) {
		          	  saveWeatherSubscriptionData( getBaseContext() );
	        	      nativeLib.setWeatherSubscription( Globals.mWeatherSubID );
					}

    		        saveLoginData( PathAwayPro.this );
				}
	
                mPathAwayLoginWaiting = false;
                if ( Globals.mLoginState != 0 ) {
        	        final int op = msg.arg1;
        	        Thread showProc = new Thread() {
        	          public void run() {
	                    if ( op == 304 ) {
	                      showPathAwayLoginDialog( getBaseContext(), "newaccount", "PW", Globals.mLoginReasonID, Globals.mLoginReason, Globals.mLoginReasonDetail );
	                    } else 
	                      showPathAwayLoginDialog( getBaseContext(), "login", "PW", Globals.mLoginReasonID, Globals.mLoginReason, Globals.mLoginReasonDetail );
      	        	  }
        	        };
                    mainActivity.runOnUiThread( showProc );
                }
            } else if ( msg.arg1 == 320 ) {
                PathAwayApp.finishProgress();
                HttpGetFileInfo hInfo = (HttpGetFileInfo) msg.obj;
                installApp( hInfo.outFileName, true );
            } else if ( msg.arg1 == 322 || msg.arg1 == 325 ) {
            		if ( msg.arg2 == 0 ) {
            			HttpGetFileInfo hInfo = (HttpGetFileInfo) msg.obj ;
                        if ( Globals.isCrawfisherPRO() && msg.arg1 == 325 ) {
                        	String dbType = "dbmaster";
                            if ( msg.arg1 == 322 )
                              dbType = "db";

                            doDownloadDatabaseArchive( dbType );
                        } else {
                        	mDBUploadPhase = 0;
                            Globals.LogD( "PathAway", "Databases have been downloaded successfully." );
                            PathAwayApp.finishProgress();

                            //this will initiate the import with a 'you sure' dialog
                            replaceDownloadedDatabases( 1, true );
                        }
            		} else {
                    	mDBUploadPhase = 0;
                        PathAwayApp.finishProgress();
                       	iMessageBoxOK( "Download Database", "Failed downloading Database. Error: " + msg.arg2 + " " + HttpGetToFile.errorMsg );
            		}
        	} else if ( msg.arg1 == 323 || msg.arg1 == 326 ) {
        		mDBUploadPhase = 0;
        		if ( msg.arg2 == 0 ) {
        			HttpGetFileInfo hInfo = (HttpGetFileInfo) msg.obj ;
        			replaceDownloadedDatabases( 2, true );
                } else {
                  PathAwayApp.finishProgress();
                  iMessageBoxOK( "Download Archive", "Failed downloading Archive Database. Error: " + msg.arg2 + " " + HttpGetToFile.errorMsg );
        		}
            } else if ( msg.arg1 == 296 ) {
                HttpGetStringInfo hInfo = (HttpGetStringInfo) msg.obj;
                Thread showProc = new Thread() {
                  public void run() {
                    iMessageBoxOK( "Reset Password", "Your password has been reset. Please check your email to retrieve your temporary password." );
                  }
                };
                PathAwayPro.mainActivity.runOnUiThread( showProc );
            } else if ( msg.arg1 == 292 ) {
                try {
                    HttpGetFileInfo hInfo = (HttpGetFileInfo) msg.obj;
                } catch (Exception e) {
                    Globals.LogException( "PathAway", "Download HTTPREQUEST_ADBANNER Failed", e );
                }
            } else if ( msg.arg1 == 297 ) {
                requestCurrentActiveUserState( applicationContext );
                deferBackgroundMsg( msg, 30 );
            } else if ( msg.arg1 == 25 ) {
                if ( showingFullScreenAdDialog )
                    showFullScreenAdDialog( null );
            } else if ( msg.arg1 == 34 ) {
                if ( showingPrivacyDialog )
                    showPrivacyPolicyDialog();
            } else if ( msg.arg1 == 35 ) {
                if ( showingAccountLoginDialog )
                    showPathAwayLoginDialog( getBaseContext(), "login", "PW", Globals.mLoginReasonID, Globals.mLoginReason, Globals.mLoginReasonDetail );
            } else if ( msg.arg1 == 2 ) {
                if ( showingTrialDialog )
                    showTrialDialog();
            } else if ( msg.arg1 == 3 ) {
                if ( showingRegistrationDialog )
                    showRegistrationDialog();
            } else if ( msg.arg1 == 47 ) {
                if ( mShowingAppSetupDialog )
                    showAppSetupDialog( false );
            } else if ( msg.arg1 == 36 ) {
                if ( !gAllDataLoaded && !gAllDataLoading )
                    bgLoadAllData( false );
            } else if ( msg.arg1 == 4 ) {
                if ( showingPurchaseDialog )
                    showPurchaseDialog( 0, 0 );
            } else if ( msg.arg1 == 33 ) {
                mWaitingOnExpiredMessage = false;
                if ( !showingFullScreenAdDialog && !showingPurchaseDialog && !inInAppPurchaseDialog ) {
                    showingFullScreenAdDialog = true;
                    showFullScreenAdDialog( "UPGRADE_TO_LE" );
                }
            } else if ( msg.arg1 == 32 ) {
                if ( showingFullScreenAdDialog )
                    showFullScreenAdDialog( "TrialExpired" );
            } else if ( msg.arg1 == 38 ) {
                if ( showingSelectCompanyDialog )
                    selectCompanyDialog( false );
            } else if ( msg.arg1 == 5 ) {
                //show a message from the native library, or one posted earlier
                if ( nativeLib.isMessageWaiting() ) {
                    String messageTitle = nativeLib.getMessageTitle();
                    String messageText = nativeLib.getMessageText();
                    nativeLib.clearMessage();
                    iMessageBoxOK( messageTitle, messageText );
                } else if ( postedMessageTitle != null ) {
                    String title = postedMessageTitle;
                    String detail = postedMessageDetail;
                    postedMessageDetail = null;
                    postedMessageTitle = null;
                    iMessageBoxOK( title, detail );
                }
            } else if ( msg.arg1 == 49 ) {
                if ( Globals.mPreviewDBID != 0L ) {
                    Globals.genPreview();
                    if ( Globals.isDownloadWebMapsListEmpty() )
                        Globals.mPreviewDBID = 0L;
                    Globals.refreshPreview = true;
                }
            } else if ( msg.arg1 == 48 ) {
                doShutdown();
                System.exit( 0 );
            } else if ( msg.arg1 == 6 ) {
                showPointMedia( (String) msg.obj, "Media", msg.arg2 );
            } else if ( msg.arg1 == 7 ) {
                Util.playSoundResource( PathAwayPro.mainActivity, (String) msg.obj );
            } else if ( msg.arg1 == 10 ) {
                if ( !Globals.gDatabaseOperationInProgress
                        && ( needToMigrateDatabase || needToUpgradeDatabase > 0 || needToConfirmOperatorNameChange
                        || needToConfirmFlashDriveCopyToDevice || needToRestoreDatabase || needToRestoreDatabaseFromUSB
                        || needToMergeDatabaseFromUSB != 0 ) ) {
                    new DatabaseMigrator( PathAwayPro.this ).migrateOldDatabase();
                }
            } else if ( msg.arg1 == 55 ) {
                //import the next queued file
                if ( !gImportingAFile && gInputFileArray != null ) {
                    if ( gInputFileCurrentIndex >= gInputFileArray.size() ) {
                        gInputFileArray = null;
                        gInputFileCurrentIndex = 0;
                        return;
                    }
                    gImportingAFile = true;
                    Uri uri = gInputFileArray.get( gInputFileCurrentIndex );
                    iShowImportDialog( uri );
                    gInputFileCurrentIndex++;
                }
            } else if ( msg.arg1 == 99 ) {
                if ( PathAwayApp.progressDialog != null ) {
                    inSubActivity = false;
                    PathAwayApp.finishProgress();
                    if ( resumeSuspended )
                        doResume();
                }
            }
        }
    };
}
