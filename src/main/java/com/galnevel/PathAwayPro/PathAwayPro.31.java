package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PathAwayPro extends Activity 
            implements View.OnTouchListener, ExpandableListView.OnGroupClickListener, 
						ExpandableListView.OnChildClickListener, 
						SharedPreferences.OnSharedPreferenceChangeListener, PWListener 
{
	public static PathAwayPro mainActivity = null;
	public NativeLib nativeLib;
	
	private PathAwayDB pathAwayDB = null;
	public boolean inSubActivity = false;

	long gMergeDateStamp = 0;

	boolean mCopyAfterMerge = false;
	String mMergeReport = "";
	
	String lastErrorMessage = "";
	
	String mLastestAppUpdateFileName = "";
		    
	//***********************************************************************
	private int startCreateMasterFlashDrive() {
        double d = iGetCurrentTime();
        int epoch = (int)(d / 1000);
        iGetLocaleFormattedDate(epoch);

        final String tempLicenseFileName = "Crawfisher.lmn";
        
        String path = Globals.getMassDir();
        
        // create temporary license file for operator that we will copy to drive
		int rc = createLocalLicenseFile("Crawfisher");
		int result;
		if (rc != 0) {
			iMessageBoxOK("Create Master Flash Drive on " + getUSBVolumeName(), 
							"Failed to Create Master Flash Drive.\n" +
							"Could not write to local file.");
			result = -28;
		} else {

			nativeLib.setDatabaseLock(1);
			int oldOpMode = nativeLib.getOperatorMode();

			pathAwayDB.setDBLockedState(1);
			Globals.gDatabaseOperationInProgress = true;

			int renameResult = Globals.gUSBSupport.renameUsbVolumeLabel("M_" + Config.gCompanyName);
			if (renameResult < 0) {
				iMessageBoxOK("Create Master Flash Drive on " + getUSBVolumeName(), 
								"Failed to Create Master Flash Drive.\n" +
								Globals.gUSBSupport.lastErrorMessage);
				return renameResult;
			}

			Globals.gUSBSupport.assignMasterAsLicenseUSBDrive();
			PathAwayApp.setProgressMessage("Copying License File");
			
			// set MergeDateStamp to current time if not yet set
			if (Config.gFlashDriveMergeDateStamp == 0) {
				Config.gFlashDriveMergeDateStamp = System.currentTimeMillis() / 1000;
			}
			setCurrentDeviceDatabaseMergeDate(Config.gFlashDriveMergeDateStamp);
			Globals.Log("PathAway", "Backup to USB MergeDateStamp: " + Config.gFlashDriveMergeDateStamp);

			// copy the license file
			result = Globals.gUSBSupport.copyToUSBFile(path + tempLicenseFileName, 
													tempLicenseFileName, false);
			if (result == 0) {
				// copy the database file
				PathAwayApp.setProgressMessage("Copying Master Database File");
				result = Globals.gUSBSupport.copyToUSBFile(path + PathAwayDB.getDatabaseName(), 
														Globals.getDBNameForOperatorMode(3), true);
				
				saveBackupUSBDateStamp(result, oldOpMode);
			
			}
		}
		
		if (pathAwayDB != null) {
			pathAwayDB.setDBLockedState(0);
		}

		final int finalResult = result;
		final Thread thread2 = new Thread()
		{
			@Override
			public void run() {
				// delete the temporary license file
				String path = Globals.getMassDir();
				File file = new File(path + tempLicenseFileName);
				try {
					file.delete();
				} catch(Exception e) {
					Globals.LogException("PathAway", "Error Deleting temporary LMN file", e);
				}
				PathAwayApp.finishProgress();
				inSubActivity = false;
				pathAwayDB.setDBLockedState(0);

				nativeLib.setDatabaseLock(0);
				Globals.gDatabaseOperationInProgress = false;
				
				String s;
				
				if (finalResult == 0) {
					s = "Successfully created Master Flash drives.\n\n" +
							"Ensure this drive is inserted each time you run the App in Master mode.";
				} else {
					s = "Failed copying Data files to Master Flash drive." + finalResult + ". ";
					String errMsg = Globals.gUSBSupport.lastErrorMessage;
					if (errMsg != null) {
						s = s + " \n" + errMsg;
					}
				}
				Globals.LogD("PathAway", s);
				iMessageBoxOK("PathAway", s);
				
				
			}
		};

		mainActivity.runOnUiThread(thread2);

		return rc;	// return initial error code, if any
		
	}
	
	//***********************************************************************
	private int startCopyAllFlashDrives() {
        double d = iGetCurrentTime();
        int epoch = (int)(d / 1000);
        iGetLocaleFormattedDate(epoch);

        final String tempLicenseFileName = "Crawfisher.lmn";
        
        String path = Globals.getMassDir();
        
        // create temporary license file for operator that we will copy to drive
		int rc = createLocalLicenseFile("Crawfisher");
		int result;
		if (rc != 0) {
			result = -28;
		} else {

			nativeLib.setDatabaseLock(1);
			pathAwayDB.setDBLockedState(1);
			Globals.gDatabaseOperationInProgress = true;

			result = Globals.gUSBSupport.copyToAllUSBDrives(getBaseContext(), path, tempLicenseFileName, 
														PathAwayDB.getDatabaseName());
		}
		
		if (pathAwayDB != null) {
			pathAwayDB.setDBLockedState(0);
		}

		final int finalResult = result;
		final Thread thread2 = new Thread()
		{
			@Override
			public void run() {
				// delete the temporary license file
				String path = Globals.getMassDir();
				File file = new File(path + tempLicenseFileName);
				try {
					file.delete();
				} catch(Exception e) {
					Globals.LogException("PathAway", "Error Deleting temporary LMN file", e);
				}
				PathAwayApp.finishProgress();
				inSubActivity = false;
				pathAwayDB.setDBLockedState(0);
				nativeLib.setDatabaseLock(0);
				Globals.gDatabaseOperationInProgress = false;
				
				int oldOpMode = nativeLib.getOperatorMode();
				saveBackupUSBDateStamp(0, oldOpMode);
					
				String deviceListStr = getUSBDeviceCopiedToStr();
				String s;
				
				if (finalResult == 0) {
					s = "Successfully copied Data to all " + Globals.gUSBSupport.drivesCopied + " Flash drives.\n" +
							deviceListStr;
				} else {
					if (finalResult == -10) {
						s = "Copied to only " + Globals.gUSBSupport.drivesCopied + " of " + Globals.gUSBSupport.totalDrives + " Flash drives.\n" +
								deviceListStr;
					} else if(finalResult == -222) {
						s = "Create Flash drives interrupted. Copied " + 
								Globals.gUSBSupport.drivesCopied + " of " + Globals.gUSBSupport.totalDrives + " Flash drives.\n" +
								deviceListStr;
					} else if(finalResult == -28) {
						s = "Failed Creating Flash drive data File.";
					} else {
						s = "Failed copying Data files to Flash drives." + finalResult + ". ";
					}
						
					String errMsg = Globals.gUSBSupport.lastErrorMessage;
					if (errMsg != null) {
						s = s + " \n" + errMsg;
					}
				}
				if (mCopyAfterMerge) {
					s = "Merge Result: " + mMergeReport + "\n\n" + s;
				}
				
				Globals.LogD("PathAway", s);
				iMessageBoxOK("PathAway", s);
				
				
			}
		};

		mainActivity.runOnUiThread(thread2);

		return rc;	// return initial error code, if any
		
	}
	
	
	//***********************************************************************
	private int createMasterFlashDrive() {
		
		try {
            PathAwayApp.progressDialog = new ProgressDialog(this);

            PathAwayApp.progressDialog.setMessage("Generating Master Flash Drive on " + getUSBVolumeName());
            
            PathAwayApp.progressDialog.setIndeterminate(false);
            PathAwayApp.progressDialog.setCancelable(false);
            PathAwayApp.progressDialog.setCanceledOnTouchOutside(false);

    		PathAwayApp.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    		PathAwayApp.progressDialog.setMax(100);

            PathAwayApp.progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getText(R.string.cancel), 
    				new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PathAwayApp globalVariable = (PathAwayApp) getApplicationContext();
                        Toast.makeText(getBaseContext(), "Create Master Flash Drive cancelled.", 
        				        Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                });

            inSubActivity = true;
            gMergeDateStamp = 0;

            PathAwayApp.progressDialog.show();

		} catch(Exception e) {
			Globals.LogException("PathAway", "Error createMasterFlashDrive: ", e);
			return -1;
		}

		changeOperatorName("M_" + Config.gCompanyName);
		Globals.gUSBSupport.setAsMasterLicenseDrive();
		
		
		nativeLib.setDatabaseLock(1);
		Globals.gDatabaseOperationInProgress = true;
		pathAwayDB.addListener(this);

		new Thread() {
			public void run() {
				pathAwayDB.setDBLockedState(1);
				PathAwayApp.setProgressMessage("Preparing to create Master Flash Drive on " + getUSBVolumeName());
				startCreateMasterFlashDrive();
			}
		}.start();

		return 0;
	}
	
	//***********************************************************************
	private int createFlashDrives() {
		
		try {
            PathAwayApp.progressDialog = new ProgressDialog(this);

            PathAwayApp.progressDialog.setMessage("Generating All Flash Drives");

            PathAwayApp.progressDialog.setIndeterminate(false);
            PathAwayApp.progressDialog.setCancelable(false);
            PathAwayApp.progressDialog.setCanceledOnTouchOutside(false);

    		PathAwayApp.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    		PathAwayApp.progressDialog.setMax(100);

            PathAwayApp.progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getText(R.string.cancel), 
    				new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PathAwayApp globalVariable = (PathAwayApp) getApplicationContext();
                        Toast.makeText(getBaseContext(), "Copy to Flash Drives cancelled.", 
        				        Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                });

            inSubActivity = true;
            gMergeDateStamp = 0;

            PathAwayApp.progressDialog.show();

		} catch(Exception e) {
			Globals.LogException("PathAway", "Error createFlashDrives: ", e);
			return -1;
		}

		nativeLib.setDatabaseLock(1);
		Globals.gDatabaseOperationInProgress = true;
		pathAwayDB.finishMergeSession(this);

		// clear all record update flags so we can copy all records to the drives
		PathAwayApp.progressDialog.setMessage("Clearing all Update Flags in database");

		pathAwayDB.addListener(this);

		new Thread() {
			public void run() {
				pathAwayDB.clearAllRecordUpdateFlags(PathAwayPro.this, true, true, false);
				// now start the copy operation
				PathAwayApp.setProgressMessage("Preparing to copy to Flash Drives");
				startCopyAllFlashDrives();
			}
		}.start();

		return 0;
	}
	
	//***********************************************************************
	private int copyAppUpdateToAllFlashDrives() {
		
		try {
            PathAwayApp.progressDialog = new ProgressDialog(this);

            PathAwayApp.progressDialog.setMessage("Copying App Update to All Flash Drives");

            PathAwayApp.progressDialog.setIndeterminate(false);
            PathAwayApp.progressDialog.setCancelable(false);
            PathAwayApp.progressDialog.setCanceledOnTouchOutside(false);

    		PathAwayApp.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    		PathAwayApp.progressDialog.setMax(100);

            PathAwayApp.progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getText(R.string.cancel), 
    				new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PathAwayApp globalVariable = (PathAwayApp) getApplicationContext();
                        Toast.makeText(getBaseContext(), "Copy to Flash Drives cancelled.", 
        				        Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                });

            inSubActivity = true;

            PathAwayApp.progressDialog.show();

		} catch(Exception e) {
			Globals.LogException("PathAway", "Error createFlashDrives: ", e);
			return -1;
		}

		
		new Thread() {
			public void run() {
				// ok, now start the copy operation, returns immediately
				PathAwayApp.setProgressMessage("Preparing to copy to Flash Drives");
				startCopyAppUpdateToAllFlashDrives();
			}
		}.start();

		return 0;
	}
	
	//***********************************************************
	void confirmCopyAppUpdateToAllFlashDrives() {
		String deviceListStr;
		int count;
		
		deviceListStr = getUSBDeviceListStr();
		count = Globals.gUSBSupport.getValidDrivesCount(dbContext());
		if (count <= 0) {
			iMessageBoxOK(
					"Copy App Update to All Flash Drives",
					"There are no flash drives detected. Ensure the drives are inserted.\n");
			return;
		}
		new AlertDialog.Builder(this)
		.setTitle("Copy App Update to All Flash Drives")
		.setMessage("This operation will copy the latest downloaded App Update to All of the Flash Drives.\n" +
					count + " Flash drives found: \n" + deviceListStr)
		.setPositiveButton("Start",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startCopyAppUpdateToAllFlashDrives();
			}
		}).setNegativeButton("Cancel", null).create().show();
	}			

	void installAppUpdateFromDownloadFolder() {
		doInstallApp(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + Globals.mBaseEdition + "Install.apk");
	}

	//***********************************************************
	void copyAppUpdateFromFlashDrive() {
        PathAwayApp.createProgressDialog(this, "Install from Flash Drive", "Installing from Flash Drive");
		// now add cancel button to dialog
		PathAwayApp.progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getText(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(android.content.DialogInterface dialog, int which) {
				dialog.dismiss();
				PathAwayApp.finishProgress();
			}
		});
		PathAwayApp.progressDialog.show();
		new Thread() {
			@Override
			public void run() {
				final String destFileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + Globals.mBaseEdition + "Install.apk";
				final int res = Globals.gUSBSupport.copyFromUSBFile(destFileName, Globals.mBaseEdition + "Install.apk", true);

				PathAwayPro.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (PathAwayApp.isProgressCancelled()) {
							return;
						}
						PathAwayApp.finishProgress();
						if (res == 0) {
							doInstallApp(destFileName);
						} else {
							Globals.LogD("PathAway", "Error copying App Update from Flash Drive");
							iMessageBoxOK("PathAway", "Error copying App Update from Flash Drive");
						}
					}
				});
			}
		}.start();
	}
	
	//***********************************************************
	void iInstallAppUpdateFromFlashDrive() {
		new AlertDialog.Builder(this).setTitle("Install App Update from the Flash Drive?")
				.setMessage("This operation will install the App Update from the Flash Drive.")
				.setPositiveButton("Install", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						copyAppUpdateFromFlashDrive();
					}
				})
				.setNegativeButton("Cancel", null).create().show();
	}			
	
	//***********************************************************
	void iInstallAppUpdateFromDownloadFolder() {
		new AlertDialog.Builder(this).setTitle("Install App Update from the Download folder?")
				.setMessage("This operation will install the App Update from the \"Download\" folder on your device.")
				.setPositiveButton("Install", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						installAppUpdateFromDownloadFolder();
					}
				})
				.setNegativeButton("Cancel", null).create().show();
	}			

	//***********************************************************
	void iCopyAppUpdateToAllFlashDrives() {
		
		if (!Globals.gAppNeedsAllFilesAccess && Build.VERSION.SDK_INT >= 29) {
			Globals.openFileSelectorURI(this, 74, 
					null, false);

		} else {
	        Intent intent = new Intent(getBaseContext(), Globals.getClass("FileDialog"));
	        intent.putExtra("START_PATH", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());

	        intent.putExtra("SELECTION_MODE", 1);
	        intent.putExtra("MULTI_SELECT", false);
	        intent.putExtra("FILE_TYPE", 5);
	        
	        inSubActivity = true;

	        startActivityForResult(intent, 74);
		}
	}
	
	//***********************************************************************
	private int startCopyAppUpdateToAllFlashDrives() {
		
		try {
            PathAwayApp.progressDialog = new ProgressDialog(this);

            PathAwayApp.progressDialog.setMessage("Copying App Update to All Flash Drives");

            PathAwayApp.progressDialog.setIndeterminate(false);
            PathAwayApp.progressDialog.setCancelable(false);
            PathAwayApp.progressDialog.setCanceledOnTouchOutside(false);

    		PathAwayApp.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    		PathAwayApp.progressDialog.setMax(100);

            PathAwayApp.progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getText(R.string.cancel), 
    				new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PathAwayApp globalVariable = (PathAwayApp) getApplicationContext();
                        Toast.makeText(getBaseContext(), "Copy to Flash Drives cancelled.", 
        				        Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                });

            inSubActivity = true;

            PathAwayApp.progressDialog.show();

		} catch(Exception e) {
			Globals.LogException("PathAway", "Error createFlashDrives: ", e);
			return -1;
		}

		new Thread() {
			@Override
			public void run() {
				String destName = Globals.mBaseEdition + "Install.apk";
				
				// just copy the App Update file
				final int finalResult = Globals.gUSBSupport.copyFileToAllUSBDrives(PathAwayPro.this.getBaseContext(), 
																				mLastestAppUpdateFileName, destName);
				
				PathAwayPro.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						PathAwayApp.finishProgress();
						inSubActivity = false;
						String deviceListStr = getUSBDeviceCopiedToStr();
						String s;
						
						if (finalResult == 0) {
							s = "Successfully copied App Update to all " + Globals.gUSBSupport.drivesCopied + " Flash drives.\n" +
									deviceListStr;
						} else {
							if (finalResult == -10) {
								s = "Copied to only " + Globals.gUSBSupport.drivesCopied + " of " + Globals.gUSBSupport.totalDrives + " Flash drives.\n" +
										deviceListStr;
							} else if(finalResult == -222) {
								s = "Copy to Flash drives interrupted. Copied " + 
										Globals.gUSBSupport.drivesCopied + " of " + Globals.gUSBSupport.totalDrives + " Flash drives.\n" +
										deviceListStr;
							} else if(finalResult == -28) {
								s = "Failed Copy to Flash drive.";
							} else {
								s = "Failed copying to Flash drives." + finalResult + ". ";
							}
								
							String errMsg = Globals.gUSBSupport.lastErrorMessage;
							if (errMsg != null) {
								s = s + " \n" + errMsg;
							}
						}
						Globals.LogD("PathAway", s);
						iMessageBoxOK("PathAway", s);
					}
				});
			}
		}.start();

		return 0;
	}

		
	
	//***********************************************************************
	private int iCopyFile(String source, String target) {
		Globals.LogD("PathAway", "iCopyFile from: " + source + " to Name: " + target);

        InputStream mInput;
        OutputStream mOutput;
        byte[] buf = new byte[1024];
        int n;
        
		try {
	    	mInput = new FileInputStream(source);
			mOutput = new FileOutputStream(target);
			while ((n = mInput.read(buf)) > 0) {
			   mOutput.write(buf, 0, n);
			}
			mOutput.flush();
			mOutput.close();
			mInput.close();

		}catch (IOException e) {
			Globals.LogException("PathAway", "Error iCopyFile", e);
			return -1;
		}
		return 0;
	}
	//***********************************************************************
	private String iReadTextFile(String path) {
        final String LINE_SEPARATOR = "\n";

		StringBuilder sb = new StringBuilder();

        try {
           	File file = new File(path);
        	if (!file.exists())
        		return null;
        	
        	BufferedReader br = new BufferedReader(new FileReader(file));

        	String line;
        	int i;
        	i = 0;
        	while ((line = br.readLine()) != null) {
        		if (i > 0)
        			sb.append(LINE_SEPARATOR);
        		sb.append(line);
        		i++;
        	}
        	br.close();
        	return sb.toString();
        } catch (IOException e) {
			Globals.LogException("PathAway", "Error ReadTextFile", e);
        }
        return null;

	}
}
