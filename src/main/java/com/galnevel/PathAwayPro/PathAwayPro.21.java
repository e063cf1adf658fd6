package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class PathAwayPro extends Activity implements View.OnTouchListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener, SharedPreferences.OnSharedPreferenceChangeListener, PWListener {

    private RelativeLayout calibrateLayout = null;
    private RelativeLayout calKnownPointsLayout = null;
    private RelativeLayout routeDesignerMainLayout = null;
    private RelativeLayout weatherMainLayout = null;
    private LinearLayout calNudgeLayout = null;
    public NativeLib nativeLib;
    private PathAwayDB pathAwayDB = null;
    public boolean gAllDataLoaded = false;
    public boolean inSubActivity = false;
    boolean gImportingAFile = false;
    int weatherMultipleIndex = 0;
    private int calKnownCurrentPoint = 0;

    int gBackupPhase = 0;
    boolean gIsManualBackup = false;

    void nextDBBackupStage() {
        int operatorMode = nativeLib.getOperatorMode();

        PathAwayApp app = (PathAwayApp) getApplicationContext();
        boolean useCloud = false;
        int onlineState = 0;
        int cloudSettings = 0;
        // Cloud backup is ruled out when a login state is pending, or in the PRO edition below
        // operator mode 3; online state and cloud settings are then not read at all, so the local
        // path is taken.
        if ((Globals.mLoginState != 0) || (Globals.isCrawfisherPRO() && operatorMode < 3)) {
            cloudSettings = 0;  // cloud backup not enabled
        } else {
            onlineState = app.getOnlineState();
            cloudSettings = nativeLib.getCloudBackupSettings();
            if ((cloudSettings & 1) != 0) {  // ok, backup is available...check options
                // Bit 1 of the cloud settings enables cloud backup, and bit 4 allows it on any
                // connection. Otherwise bit 4 of the online state must be set, which the prompt
                // text treats as Wifi. For example, settings 5 on mobile data upload, while
                // settings 1 on mobile data fall back to local.
                if (((cloudSettings & 4) != 0) || (onlineState & 4) != 0) {  // allowed on the current connection
                    useCloud = true;
                }
            }
            // An online state of 0 overrides every setting, so no upload is ever attempted while
            // offline.
            if (onlineState == 0) useCloud = false;  // not online
        }
        if (useCloud) {
            // Bit 2 asks before uploading. Declining still runs the local migrator, so one backup
            // path always continues.
            if ((cloudSettings & 2) != 0) {  // ask the user first
                String wifiString = "You are currently connected to Wifi.";
                if ((onlineState & 4) == 0)
                    wifiString = "You are currently connected to Mobile Data. Usage Charges may apply.";
                wifiString += ("\nDo you want to backup your data to your Secure Private Cloud account?");
                AlertDialog cloudBackupDialog = new AlertDialog.Builder(this)
                        .setTitle("Cloud Backup")
                        .setMessage(wifiString)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                doUploadDatabase(1);
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                startDBMigrator();
                            }
                        })
                        .create();
                cloudBackupDialog.show();
            } else {
                doUploadDatabase(1);
            }
        } else {  // local backup only
            startDBMigrator();
        }
    }

    private int backupNextPhase() {  // backs up the database to the backup folder
        int result = 0;
        PathAwayDB pathAwayDB;
        // Only edition 17 copies to the backup folder; every other edition returns without
        // touching gBackupPhase.
        if (Globals.edition != 17) return result;
        pathAwayDB = this.pathAwayDB;
        if (pathAwayDB == null) return result;
        if (pathAwayDB.dbCorrupted) return result;    // bail if the database is hosed.
        gBackupPhase++;
        DBFile mDbFile = new DBFile();
        mDbFile.addListener(this);
        try {
            String appName = Globals.getBackupFolder();
            if (appName == null) {
                // -33 means no backup folder is available. The message then reports the backup as
                // completed, because the local .bak copy still exists.
                result = -33;  // no sdcard, no go
            } else {
                String appSubPath = Globals.getMassDir();
                int operatorMode = nativeLib.getOperatorMode();
                String dbBackupName = Globals.getDBNameForOperatorMode(operatorMode);
                // When the backup folder is the local folder, there is nothing to copy, so the
                // date stamp and completion are recorded directly.
                if (appName.equals(appSubPath)) {  // backup folder is the local folder: nothing to copy
                    saveBackupDateStamp(0, operatorMode);
                    gBackupPhase = 0;
                    nativeLib.backupCompleted(0, false);
                    String msgStr = "Backup to " + Globals.whachamacallit + " Completed Successfully";
                    Globals.Log("PathAway", msgStr + ": " + appSubPath + dbBackupName + ".bak");
                    if (gIsManualBackup) Toast.makeText(getBaseContext(), msgStr, Toast.LENGTH_LONG).show();
                } else {   // copy the local backup to the backup folder
                    if (gIsManualBackup)
                        Toast.makeText(getBaseContext(), "Backup to SDCard Started. ", Toast.LENGTH_LONG).show();
                    result = mDbFile.backupDatabase(appSubPath + dbBackupName + ".bak", appName, dbBackupName, ".bak");
                }
            }
        } catch (Exception e) {
            Globals.LogException("PathAway", "Failed Backup All", e);
            result = -4;
            gBackupPhase = 0;
        }
        if (result != 0) {
            String errorMessage;
            if (result == -33) {
                errorMessage = "No SDCard found. Backup Completed to " + Globals.whachamacallit;
            } else {
                errorMessage = "Backup Failed. Error: " + result;
            }
            Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_LONG).show();
            Globals.Log("PathAway", errorMessage);
        }
        gBackupPhase = 0;
        // Returns 0 whatever happened; gBackupPhase is always reset so the next backup can start.
        return 0;
    }

    int backupOnlyChanges() {
        new Thread() {
            public void run() {
                final String operatorName = nativeLib.getOperatorName();
                // The time is in seconds, not milliseconds.
                final long currentTime = System.currentTimeMillis() / 1000;
                final int operatorMode = nativeLib.getOperatorMode();
                final String dbBackupName = Globals.getDBNameForOperatorMode(operatorMode);
                final String appName = Globals.getMassDir();
                Globals.gDatabaseOperationInProgress = true;
                pathAwayDB.setDBLockedState(0);
                nativeLib.setDatabaseLock(1);
                // The Java lock state and the native lock are set before the copy and released
                // only on the UI thread below. The in-progress flag keeps iBackupAllData from
                // starting a second backup meanwhile.
                int result = pathAwayDB.backupOnlyChanges(dbContext(), appName, dbBackupName + ".ibak", operatorName, null, null, currentTime);
                // Update flags are cleared only after a successful backup, so a failed run leaves
                // the changes marked for the next attempt.
                if (result == 0) {
                    pathAwayDB.setDBLockedState(0);
                    result = pathAwayDB.clearAllRecordUpdateFlags(PathAwayPro.this, true, true, false);
                }
                final int processResult = result;
                runOnUiThread(new Runnable() {
                    public void run() {
                        PathAwayApp appContext = (PathAwayApp) getApplicationContext();
                        Globals.gDatabaseOperationInProgress = false;
                        pathAwayDB.setDBLockedState(0);
                        nativeLib.setDatabaseLock(0);
                        saveBackupDateStamp(processResult, operatorMode);
                        if (Globals.DEBUG || gIsManualBackup)
                            Toast.makeText(getBaseContext(), "Backup to SDCard Completed Successfully", Toast.LENGTH_LONG).show();
                        nativeLib.backupCompleted(processResult, true);
                    }
                });
            }
        }.start();
        // Returns at once, before the thread finishes; the real outcome reaches the native side
        // through backupCompleted.
        return 0;
    }

    private int iBackupAllData(boolean allHandhelds, boolean manualBackup) {
        if (gImportingAFile) return 0;
        // A non-zero phase means a backup is already running, so a second request is ignored
        // instead of starting over.
        if (gBackupPhase != 0) {
            return 0;
        }
        gBackupPhase = 0;
        gIsManualBackup = manualBackup;
        int result = 0;
        if ((manualBackup == false) && (pathAwayDB.dbChanged == false)) {
            Globals.Log("PathAway", "Database unchanged. Skipping backup");
        }
        if (Globals.isCrawfisher() || (Globals.edition >= 35)) {
            PathAwayDB pathAwayDB;
            pathAwayDB = this.pathAwayDB;
            if (pathAwayDB == null) return result;
            if (pathAwayDB.dbCorrupted) return result;    // bail if the database is hosed.
            if (Globals.gDatabaseOperationInProgress) return result;
            try {
                if (manualBackup) {
                    String msgStr = "Backup to " + Globals.whachamacallit + " Started. ";
                    Toast.makeText(getBaseContext(), msgStr, Toast.LENGTH_LONG).show();
                }
                DBFile mDbFile = new DBFile();
                mDbFile.addListener(this);  // we want to know when it is done
                gBackupPhase = 1;
                // Lock state 1 marks the database as being backed up. On failure both the Java and
                // native locks are released below; on success they stay as the backup left them.
                if (pathAwayDB != null) pathAwayDB.setDBLockedState(1);
                result = mDbFile.backupDatabase(Globals.getDBNameForOperatorMode(nativeLib.getOperatorMode()), allHandhelds);
            } catch (Exception e) {
                Globals.LogException("PathAway", "Failed Backup Local", e);
                result = -4;
            }
            if (result != 0) {
                String errorMessage;
                if (pathAwayDB != null) pathAwayDB.setDBLockedState(0);
                nativeLib.setDatabaseLock(0);
                errorMessage = "Local Backup Failed. Error: " + result;
                Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_LONG).show();
                Globals.Log("PathAway", errorMessage);
            }
            gBackupPhase = 0;
        }
        // Always returns 0; failures are reported only through the toast and the log.
        return 0;
    }

    private int iRestoreAllData() {
        int operatorMode = nativeLib.getOperatorMode();
        String backupDBName = Globals.getDBNameForOperatorMode(operatorMode);
        String appName = Globals.getBackupFolder();

        String dbName = PathAwayDB.getDatabaseName();
        String appSubPath = Globals.getMassDir();
        // Restores backupFolder/<operator db name>.bak over the current database in the mass
        // storage folder.
        return restoreDatabase(appName, backupDBName + ".bak", appSubPath, dbName, true);
    }

    private int restoreDatabase(String fromDir, String fromFile, String toDir, String toFile, boolean isBackup) {
        if (isBackup) {
            PathAwayApp.progressDialog = new ProgressDialog(this);
            PathAwayApp.progressDialog.setIndeterminate(false);
            PathAwayApp.progressDialog.setTitle("Restoring Backup");
            PathAwayApp.progressDialog.setCanceledOnTouchOutside(false);
            PathAwayApp.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            PathAwayApp.progressDialog.setMax(100);
            // Cancelling clears the in-progress flag and both locks, so the app does not stay
            // locked after an abandoned restore.
            PathAwayApp.progressDialog.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    PathAwayApp appContext = (PathAwayApp) getApplicationContext();
                    Toast.makeText(getBaseContext(), "Restore from Backup cancelled.", Toast.LENGTH_LONG).show();
                    PathAwayApp.finishProgress();
                    Globals.gDatabaseOperationInProgress = false;
                    pathAwayDB.setDBLockedState(0);
                    nativeLib.setDatabaseLock(0);
                }
            });
            PathAwayApp.progressDialog.show();
        }
        DBFile mDbFile = new DBFile();
        mDbFile.addListener(this);
        int result = 0;
        try {
            // A null source folder skips the restore, leaves result at 0 and shows no error,
            // although the progress dialog may already be showing.
            if (fromDir != null) {
                Globals.gDatabaseOperationInProgress = true;
                // Lock state 2 marks a restore and is set on both the Java and native sides before
                // copying. A failure releases both, but a successful start leaves them set after
                // this method returns.
                pathAwayDB.setDBLockedState(2);
                nativeLib.setDatabaseLock(2);   // put native db locked state here too
                result = mDbFile.restoreDatabase(fromDir, fromFile, toDir, toFile);
            }
        } catch (Exception e) {
            Globals.LogException("PathAway", "Failed Restore All", e);
            result = -4;
        }
        if (result != 0) {
            String errorMessage;
            errorMessage = "Restore Failed. Error: " + result;
            Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_LONG).show();
            Globals.Log("PathAway", errorMessage);
            pathAwayDB.setDBLockedState(0);
            nativeLib.setDatabaseLock(0);    // put native db locked state here too
        }
        return 0;
    }

    void startCalKnowPointsMode() {
        if (Globals.gHasCalibrateMaps == false) return;  // quick return for non-calibrate modes
        // Known-point calibration always starts from the first point, and the data must be loaded
        // before the panel becomes visible.
        calKnownCurrentPoint = 0;  // default
        setCalKnownPointData();
        // The nudge and known-points panels share calibrateLayout, so each mode hides the other's
        // panel before showing its own.
        calNudgeLayout.setVisibility(View.GONE);
        calKnownPointsLayout.setVisibility(View.VISIBLE);
        calibrateLayout.setVisibility(View.VISIBLE);
        nativeLib.setCalKnownPointsMode(true);
    }

    private int iOnlineState() {  // returns online state flags
        final PathAwayApp app = (PathAwayApp) getApplicationContext();
        return app.getOnlineState();
    }

    private void iSelectActivityDialog(String selectedID) {
        try {
            String[] recentListArray = nativeLib.getRecentActivitiesList();
            Intent mIntent = new Intent(getBaseContext(), Globals.getClass("SelectIconGrid"));
            mIntent.putExtra("selectedID", selectedID);
            mIntent.putExtra("iconType", 1);
            mIntent.putExtra("recentList", recentListArray);
            // inSubActivity is set before the launch and cleared if the launch throws, so a failed
            // start does not leave the flag stuck.
            inSubActivity = true;
            startActivityForResult(mIntent, 41);
        } catch (Exception e) {
            Globals.LogException("PathAway", "Failed getting Select Activity Dialog", e);
            inSubActivity = false;
        }
    }


    void showWeatherSubscriptionDialog(final Context context) {
        try {
            boolean trialOK = false;
            if (Globals.VERSIONFEATURE_XTRAVERSE == true) {
                trialOK = nativeLib.isValidXTraverseAccount();
            }
            inSubActivity = true;
            // This shares request code 36 with the login dialog, so a result for 36 can come from
            // either screen.
            startActivityForResult(Globals.getWeatherSubscriptionDialogIntent(context, trialOK), 36);
        } catch (Exception e) {
            Globals.LogException("PathAway", "Failed getting showWeatherSubscriptionDialog Dialog", e);
            inSubActivity = false;
        }
    }

    void showPathAwayLoginDialog(final Context context, String loginType, String serviceType, String message, String thankyouMessage, String helpMessage) {
        try {
            inSubActivity = true;
            // The last argument tells the login screen whether data loading is still unfinished.
            startActivityForResult(Globals.getPathAwayLoginDialogIntent(context, loginType, serviceType, message, thankyouMessage, helpMessage, !gAllDataLoaded), 36);
        } catch (Exception e) {
            Globals.LogException("PathAway", "Failed getting showPathAwayLoginDialog Dialog", e);
            inSubActivity = false;
        }
    }


    // called from the weather subscription prompt buttons; stores whether to show the prompt again
    void setWeatherSubscriptionPromptShowState(final Dialog dialog) {
        try {
            CheckBox hideThisCheckBox = (CheckBox) dialog.findViewById(R.id.hidethischeckbox);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = pref.edit();
            // Stored inverted: ticking "hide" saves false, so the prompt stays off until the
            // preference is reset.
            editor.putBoolean("showWeatherTrialPrompt", !hideThisCheckBox.isChecked());
            editor.commit();
        } catch (Exception e) {
            Globals.LogException("PathAway", "Failed getting setWeatherSubscriptionPromptShowState Dialog", e);
        }
    }

    void showWeatherSubscriptionPrompt() {
        try {
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.weather_subscribe_alert);
            dialog.setTitle(getResources().getText(R.string.weathersubscriptionstring));
            CheckBox hideThisCheckBox = (CheckBox) dialog.findViewById(R.id.hidethischeckbox);
            hideThisCheckBox.setChecked(false);
            Button pw3WeatherLoginbutton = (Button) dialog.findViewById(R.id.login);
            pw3WeatherLoginbutton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    inSubActivity = false;
                    setWeatherSubscriptionPromptShowState(dialog);
                    dialog.dismiss();
                    showPathAwayLoginDialog(getBaseContext(), "login", Globals.mWeatherServiceID, "", "", "");
                }
            });
            Button pw3WeatherSubscribebutton = (Button) dialog.findViewById(R.id.subscribe);
            pw3WeatherSubscribebutton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    inSubActivity = false;
                    setWeatherSubscriptionPromptShowState(dialog);
                    dialog.dismiss();
                    showWeatherSubscriptionDialog(getBaseContext());
                }
            });
            Button pw3WeatherTrialbutton = (Button) dialog.findViewById(R.id.tryit);
            pw3WeatherTrialbutton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    inSubActivity = false;
                    setWeatherSubscriptionPromptShowState(dialog);  // see if the user wants to not be bothered
                    dialog.dismiss();
                }
            });
            dialog.show();
            // This is set only after show() succeeds. Each button clears it before dismissing, and
            // the login and subscribe buttons set it again when they open the next screen.
            inSubActivity = true;
        } catch (Exception e) {
            Globals.LogException("PathAway", "Failed getting showWeatherSubscriptionPrompt Dialog", e);
            inSubActivity = false;
        }
    }

    void startWeatherMode() {
        int timeMins = nativeLib.getWeatherTime();
        int numHours = nativeLib.getWeatherForecastNumHrs();
        int timeStepMins = nativeLib.getWeatherForecastIncrement();
        setWeatherTimeSliderMax(timeStepMins, numHours - 1);  // setup limits and step
        displayWeatherTime(timeMins);    // time first
        // The slider counts steps rather than minutes. For example, 180 minutes with a 60 minute
        // step puts it at position 3, and its maximum is numHours - 1 steps.
        setWeatherTimeSlider(timeMins / timeStepMins);
        setWeatherTransparencySlider(nativeLib.getWeatherTransparency());
        int weatherType = nativeLib.getWeatherType();
        // Value 15 selects the combined entry, whose position is kept in weatherMultipleIndex.
        if (weatherType == 15) {  // multiple weather types
            setWeatherTypeSpinner(weatherMultipleIndex);
        } else {
            // spinner index is the position of the highest set bit
            int testValue = weatherType;
            int count = 0;
            // Single types map to the position of the highest set bit: 1 gives 1, 4 gives 3 and 0
            // gives 0.
            while (testValue > 0) {
                count++;
                testValue >>= 1;
            }
            setWeatherTypeSpinner(count);
        }
        nativeLib.setWeatherMode(1);
        int weatherOptionsBitfield = nativeLib.getWeatherSubscription(); // subscription level in the lower 4 bits
        boolean showWeatherSubscriptionPromptEnabled = true;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        if (pref != null) showWeatherSubscriptionPromptEnabled = pref.getBoolean("showWeatherTrialPrompt", true);
        // The prompt appears only when the user has not hidden it, the subscription level in the
        // low 4 bits is 0 or 1, and the panel is not yet visible. This check runs before the panel
        // is shown, so re-entering weather mode does not prompt again.
        if (showWeatherSubscriptionPromptEnabled && ((weatherOptionsBitfield & 0xF) <= 1) && (weatherMainLayout.getVisibility() != View.VISIBLE))
            showWeatherSubscriptionPrompt();
        weatherMainLayout.setVisibility(View.VISIBLE);
    }

    void startRouteDesignerMode(int direction, int index) {
        if (Globals.gHasRouteDesigner == false) return;  // quick return when route designer is unavailable
        if (routeDesignerMainLayout.getVisibility() != View.VISIBLE) {  // just show panel
            routeDesignerMainLayout.setVisibility(View.VISIBLE);
        }
    }

    void startRouteDesignerMode() {
        startRouteDesignerMode(0, 0);
    }

    void startCalNudgeMode() {
        if (Globals.gHasCalibrateMaps == false) return;  // quick return for non-calibrate modes
        // Nudge data is loaded before the panels are switched, so the panel never shows stale
        // values.
        setCalNudgeData();
        calKnownPointsLayout.setVisibility(View.GONE);
        calNudgeLayout.setVisibility(View.VISIBLE);
        calibrateLayout.setVisibility(View.VISIBLE);
        nativeLib.setNudgeMode(true);
    }

    void showReminderMessage(final int resourceID, final int messageID, final int commandID, final int reminderID) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.reminder_dialog);
        CheckBox hideThisCheckBox = (CheckBox) dialog.findViewById(R.id.hidethischeckbox);
        hideThisCheckBox.setChecked(false);
        TextView remindMessageText = (TextView) dialog.findViewById(R.id.pw4remindermessagemessagefield);
        remindMessageText.setText(iLoadResString(resourceID));
        Button pw3LoginButton = (Button) dialog.findViewById(R.id.pw4remindermessageyesbutton);
        pw3LoginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                inSubActivity = false;
                dialog.dismiss();
                // Only "Yes" runs the reminded command; "No" just dismisses the dialog.
                nativeLib.processRemindedCommand(commandID, messageID);
            }
        });
        Button pw3NoButton = (Button) dialog.findViewById(R.id.pw4remindermessagenobutton);
        pw3NoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                inSubActivity = false;
                dialog.dismiss();
            }
        });
        dialog.show();
        inSubActivity = true;
    }

    public void iShowDownloadMapsDialog(String targetMapName) {
        try {
            Intent mIntent = new Intent(getBaseContext(), Globals.getClass("DownloadMapsDialog"));
            mIntent.putExtra("title", "X-Traverse");
            mIntent.putExtra("webMapTypeTitle", targetMapName);
            int sourcesToDownload = nativeLib.getWebMapSource();
            int targetMapIndex = nativeLib.getWebMapType();
            mIntent.putExtra("webMapSource", sourcesToDownload);
            mIntent.putExtra("webMapIndex", targetMapIndex);
            startActivityForResult(mIntent, 30);
        } catch (Exception e) {
            Globals.LogException("PathAway", "Failed getting iShowDownloadMapsDialog Dialog", e);
            inSubActivity = false;
        }
    }
}
