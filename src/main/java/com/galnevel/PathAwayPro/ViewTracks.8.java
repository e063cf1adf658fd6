package com.galnevel.PathAwayPro;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * List screen for track files. It also handles the results of the screens it opens: editing an
 * entry, exporting, importing remote files and viewing points.
 */
public class ViewTracks extends PWListActivity {
    NativeLib nativeLib;
    ListActivity thisactivity;
    PathAwayDB pathAwayDB;
    private FileAdapter fileAdapter;
    private ArrayList<FileEntry> model = null;
    public int selectedID = 0;
    String gDBType = "track";
    private String searchText = null;
    private int searchState = 0;
    private String gStorePointsName = "";
    private final Handler mHandler = new Handler();
    private boolean mLoadFilesDirect = true;
    private List<String> gDownloadedFilesList;
    String currentDownloadFile;
    String[] gImportRemoteFilesList;
    int progressErr = 0;
    int gImportCurrentIndex = 0;
    int gImportSuccessCount = 0;
    boolean gImportingAFile = false;
    boolean inSubActivity = false;
    private String gEditPointsName = null;
    private long gEditDBID = 0L;


    /**
     * Downloads one remote file into the app cache under its short name, e.g. "/a/b/run.gpx"
     * becomes cacheDir + "/run.gpx". Two remote files with the same short name share one cache
     * path. Returns 0 at once; the outcome arrives later through the handler.
     */
    private int downloadDataFile(String fileToSend) {
        File fsrc = new File(fileToSend);
        String shortName = fsrc.getName();
        // Download files to the application cache folder:
        String filePath = getBaseContext().getCacheDir().getAbsolutePath() + "/" + shortName;
        // fileDownloaded reads this path, so only one download may be in flight at a time.
        currentDownloadFile = filePath;
        // The request is tagged with 282 through setarg, so its completion can be told apart from
        // other handler messages.
        iIssueHTTPGet("https://files.example/gpstracker/downloadfile.php","userID=" + Globals.mLoginUserID + "&file=" + fileToSend, filePath,282);
        return 0;
    }

    /**
     * Builds the request URL and starts HttpGetToFile, which writes the response to destfilePath.
     * Null or empty args leave the URL unchanged; "a=1" appends "?a=1". Always returns 1; success
     * or failure is reported only through the handler.
     */
    private int iIssueHTTPGet(String urlString, String args, String destfilePath, int arg) {
        String urlFileName;
        if( args != null && args.length() >  0 ) {
            // Append the query arguments to the URL
            urlFileName = urlString + "?" + args;
        } else urlFileName = urlString;
        HttpGetToFile httpGetToFile = new HttpGetToFile(this,handler,urlFileName,destfilePath);
        httpGetToFile.setarg(arg);
        httpGetToFile.start();
        return 1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with no Intent is dropped, whatever the request or result code.
        if( data == null ) return;
        Bundle extras = data.getExtras();

        int ID;
        String oldname, name, iconstr;
        long dbID;
        switch (requestCode) {
            case 1:
                if( extras != null ) {
                    if( resultCode == RESULT_OK ) {
                        String result = extras.getString("result");
                        if( result == null ) {
                        } else if (result.equals("edit")) {
                            // The row index comes back as a long and is narrowed to int. The
                            // bounds check keeps model.get from throwing on -1 or on a list that
                            // has since shrunk.
                            int rowID = (int) data.getLongExtra("index", -1);
                            if( rowID >= 0 && rowID < model.size()) {
                                dbID = data.getLongExtra("dbID",-1);
                                String DBType = data.getStringExtra("DBType");
                                FileEntry f = model.get(rowID);
                                editDBInfo(rowID,dbID,f.fullName,f.displayName,f.activity,"",false,f.showOnMap);
                            }
                        }
                    }
                }
                break;
            case 18:
                if (resultCode == RESULT_OK) {
                    // The chosen remote files are taken from Globals, not from the returned
                    // Intent.
                    gImportRemoteFilesList = Globals.gSelectedFoldersList;
                    importRemoteFiles();
                }
                break;

            case 33:
                // Export options result
                if (resultCode == RESULT_OK) {
                    String folderPath = data.getStringExtra("folder");
                    String exportFormat = data.getStringExtra("format");
                    String fileName = data.getStringExtra("name");
                    String dest = data.getStringExtra("dest");
                    int count = data.getIntExtra("count",1);
                    boolean zipAllFiles = data.getBooleanExtra("zipAllFiles", false);

                    Globals.saveExportSettings(this,folderPath,exportFormat,zipAllFiles,dest);

                    // A count of 1 exports only the row at selectedID. Any other count exports
                    // every checked row. An export failure in the single-row case is only logged.
                    if( count == 1 ) {
                        try {
                            FileEntry f = model.get(selectedID);
                            String fullDBName = f.fullName;
                            dbID = f.dbID;

                            doExportDataFile(folderPath,exportFormat,dbID,fileName,fullDBName, gDBType,zipAllFiles,dest,false);
                        } catch ( Exception e ) {
                            Globals.LogException("TracksDialog","Error Exporting " + fileName, e);
                        }
                    } else {
                        doExportAllChecked(folderPath,exportFormat,fileName,zipAllFiles,dest);
                    }
                }
                break;

            case 34:
                if (resultCode == RESULT_OK) {
                    System.out.println("Loading...");
                    String filePath = data.getStringExtra("RESULT_PATH");
                }
                break;

            case 20:
                // Returning from select activity
                String iconStr = data.getExtras().getString("selectedIcon");
                setActivityFilter(iconStr);
                // Re-applies the current search text so that the new activity filter takes effect
                // on the list.
                searchState = 1;
                fileAdapter.getFilter().filter(searchText);
                break;

            case 9:
                if (resultCode == RESULT_OK) {
                    String buttonClicked = data.getStringExtra("returnStatus");

                    // returnStatus must be present. A cancelled edit of a newly created entry
                    // deletes that entry: by row when ID is in range, otherwise by its old name.
                    if (buttonClicked.equals("DBINFOEDIT_CANCELLED")) {
                        // Check if this was a new page and delete if so:
                        boolean isNew = data.getBooleanExtra("isNew", false);
                        if( isNew ) {
                            ID = data.getIntExtra("ID", -1);
                            dbID = data.getLongExtra("dbID",-1);
                            oldname = data.getStringExtra("oldname");
                            if (ID >= 0 && ID < model.size()) deleteFile(ID, dbID);
                            else deleteFileByName(oldname);
                        }
                        break;
                    }
                    oldname = data.getStringExtra("oldname");
                    name = data.getStringExtra("name");
                    String displayName = data.getStringExtra("displayName");
                    iconstr = data.getStringExtra("iconStr");
                    dbID = data.getLongExtra("dbID",-1);
                    boolean setStorePoints = data.getBooleanExtra("storeNewPoints",false);
                    boolean showOnMap = data.getBooleanExtra("showOnMap",gDBType.equals("pointdb"));

                    ID = data.getIntExtra("ID", -1);

                    // A return of 0 means the save succeeded; any other value shows the failure
                    // dialog below.
                    int retValue = nativeLib.saveDBInfo(gDBType,oldname, dbID,name, displayName, iconstr, setStorePoints, showOnMap,false);

                    if( retValue == 0 ) {

                        File fold = new File(oldname);
                        if (gDBType.equals("map")) {

                        } else {

                            // Here the dbID is read again from the native record for the row. If
                            // the string does not parse, the value from the Intent is kept.
                            if (retValue == 0 && !mLoadFilesDirect) {
                               int rowID = getDBRecordID(ID);

                               String tempString = nativeLib.getDataInfoString(gDBType,name,rowID,0,"dbID",0);
                               if( tempString != null ) {
                                   try {
                                       dbID = Long.parseLong(tempString);
                                   } catch (Exception ignored) {
                                   }
                               }

                               // Starts at -1 so that an exception in updateDatabase still logs as
                               // a failure.
                               retValue = -1;
                               try {
                                    fold.getParent();
                                    retValue = pathAwayDB.updateDatabase(this, dbID, name, iconstr);
                                } catch (Exception e) {
                                    Globals.LogException("TracksDialog","iUpdateDatabase ERROR: ",e);
                                }
                            } else if( mLoadFilesDirect ) {
                                retValue = data.getIntExtra("ID", -1);
                                retValue = pathAwayDB.updateDatabase(this,dbID,name,iconstr);
                            }
                            Globals.LogD("TracksDialog","saveDBInfo result: " + retValue);
                            // Read again after the save, since saveDBInfo was told whether this
                            // entry now stores new points.
                            gStorePointsName = nativeLib.getStorePointsName();

                        }
                        String command = data.getStringExtra("command");

                        String oldnameStr = "";
                        // Name, display name and activity are read back from the native store so
                        // the list shows what was actually saved. In direct mode with dbID 0,
                        // oldnameStr stays empty and the Intent values are kept.
                        if( mLoadFilesDirect ) {
                            if( dbID != 0 ) {
                                    oldnameStr = nativeLib.getDataInfoStringByDBID(gDBType, dbID, "name", 0);
                                    Globals.LogD("TracksDialog","getDataInfoString name: " + oldnameStr);
                                    displayName = nativeLib.getDataInfoStringByDBID(gDBType, dbID, "displayName", 0);
                                    iconstr = nativeLib.getDataInfoStringByDBID(gDBType, dbID, "activity", 0);
                                    Globals.LogD("TracksDialog","getDataInfoString activity: " + iconstr);

                            }
                        } else {
                            int row = getDBRecordID(ID);
                            oldnameStr = nativeLib.getDataInfoString(gDBType, name, row,0,"name",0);
                            Globals.LogD("TracksDialog","getDataInfoString name: " + oldnameStr);
                            displayName = nativeLib.getDataInfoString(gDBType, name, row,0,"displayName",0);
                            iconstr = nativeLib.getDataInfoString(gDBType, name, row,0,"activity",0);
                            Globals.LogD("TracksDialog","getDataInfoString activity: " + iconstr);
                        }
                        // An out-of-range ID rebuilds the whole list instead of patching one row.
                        if (ID >= 0 && ID < model.size()) {
                            try {
                                FileEntry f = model.get(ID);
                                // An empty display name falls back to the file name without its
                                // path, and it is stored as null, so null means no custom name.
                                if (displayName != null && displayName.length() != 0) {
                                    f.name = displayName;
                                } else {
                                    f.name = Globals.stripPathFromName(oldnameStr);
                                    displayName = null;
                                }
                                f.fullName = oldnameStr;
                                f.activity = iconstr;
                                f.displayName = displayName;
                                f.showOnMap = showOnMap;
                                // Set the activity into the displayed list:
                                if (setStorePoints) setStorePointsDatabase(ID);
                                else {
                                    refreshNameField(ID, iconstr);
                                }
                                // A null command throws here; the catch below ignores it, and the
                                // points view is not opened.
                                if( command.equals("EditPoint") ) {
                                    gEditPointsName = oldnameStr;
                                    gEditDBID = dbID;
                                    // The points view opens one second later and reads the name
                                    // and dbID set just above.
                                    mHandler.postDelayed(mViewPointsTask, 1000);
                                }
                            } catch (Exception e) {
                            }
                        } else loadFiles(false,true);

                    } else {
                        Globals.messageBoxOK(this,getResources().getString(R.string.errorstring),"Failed to modify file");
                    }
                }
                break;



            case 10:
                // Extras and returnStatus are assumed to be present for this request.
                String returnStatus = extras.getString("returnStatus");

                String dbType = extras.getString("dbType");
                String pointsName = extras.getString("dbName");
                Boolean modified = extras.getBoolean("modified");
                String pointName = extras.getString("desc",null);
                int color = extras.getInt("flags",0);
                // recordID and index are read as int and widened to long.
                long pointIndex = extras.getInt("recordID", -1);
                long recordIndex = extras.getInt("index",-1);

                // The native side is told about changes before any map or navigation action uses
                // the data.
                if( modified ) {
                    nativeLib.databaseModified(dbType, pointsName );
                }


                double latNorth = extras.getDouble("latitude");
                double lonEast = extras.getDouble("longitude");
                // Both show-on-map and navigate close this screen and return, so the summary
                // refresh below only runs when neither was chosen.
                if (returnStatus.equals("POINTS_SHOWONMAP")) {
                    // Go to point on map
                    nativeLib.gotoCoords(pointName,latNorth,lonEast,color);
                    Util.closeKeyboard(this);
                    finish();
                    return;
                }
                else if (returnStatus.equals("POINTS_NAVIGATETO")) {

                    nativeLib.navigateToPoint(pointsName, dbType, pointName, pointIndex, recordIndex, latNorth, lonEast, color);

                    Util.closeKeyboard(this);
                    finish();
                    return;
                }
                if( modified )
                    bgGetSummary(selectedID);
                break;
        }
    }

    /**
     * Downloads the selected remote files one after another, then imports those that arrived. Does
     * nothing for a null or empty list. Progress state 0 means running; the dialog's cancel button
     * sets it to 1. The dialog cannot be dismissed by other means.
     */
    private void importRemoteFiles() {
        if( gImportRemoteFilesList == null ) return;
        int count = gImportRemoteFilesList.length;
        if( count == 0 ) return;
        gImportSuccessCount = 0;
        gImportCurrentIndex = 0;
        gImportingAFile = true;
        PathAwayApp.progressDialog = new ProgressDialog(this);
        PathAwayApp.progressDialog.setMessage("Importing");
        PathAwayApp.progressDialog.setIndeterminate(false);
        PathAwayApp.progressDialog.setCancelable(false);
        PathAwayApp.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        nativeLib.setProgressState(0);
        PathAwayApp.progressDialog.setMax(100);
        PathAwayApp.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // User has clicked cancel, so set the cancel in the progress
                nativeLib.setProgressState(1);
            }
        });

        inSubActivity = true;
        PathAwayApp.progressDialog.show();
        // mUpdateTimeTask first runs after one second, while the first download is already under
        // way.
        mHandler.postDelayed(mUpdateTimeTask, 1000);
        // Created before the first download starts, because fileDownloaded adds to it.
        gDownloadedFilesList = new ArrayList<>();
        downloadRemoteFile();
    }

    /**
     * Fetches the entry at gImportCurrentIndex. fileDownloaded advances the index and calls this
     * again, which keeps a single download in flight. For index 0 of 3 the message reads
     * "Downloading: 1 of 3" followed by the file name.
     */
    private void downloadRemoteFile() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                if( gImportRemoteFilesList == null ) return;
                int count = gImportRemoteFilesList.length;
                if( gImportCurrentIndex < count ) {
                    String remoteFile = gImportRemoteFilesList[gImportCurrentIndex];
                    nativeLib.setProgressState(0);
                    File fsrc = new File(remoteFile);
                    String shortName = fsrc.getName();
                    if (PathAwayApp.progressDialog != null)
                        PathAwayApp.progressDialog.setMessage("Downloading: " + Integer.toString(gImportCurrentIndex + 1) + " of " + Integer.toString(count) + " \n" + shortName);
                    progressErr = downloadDataFile(remoteFile);
                }
            }
        };
        // runOnUiThread calls run() on the UI thread, so the dialog can be updated directly. The
        // Thread object itself is never started.
        thisactivity.runOnUiThread(thread);

    }

    /**
     * Called once per finished download, with err 0 meaning success. It records
     * currentDownloadFile, not outFileName. The index advances on failure too, so one bad file
     * does not stop the rest. For example, with 3 files and 1 failure, 2 paths are imported.
     */
    private void fileDownloaded(HttpGetFileInfo httpGetFileInfo) {
        int err = httpGetFileInfo.err;
        String txt = httpGetFileInfo.outFileName;
        if( err == 0 ) {
            gDownloadedFilesList.add(currentDownloadFile);
            gImportSuccessCount += 1;
        }
        gImportCurrentIndex += 1;
        int count = gImportRemoteFilesList.length;

        if( gImportCurrentIndex < count ) {
            downloadRemoteFile();
        } else {
            gImportingAFile = false;
            // If every download failed, a message is shown and the list is cleared; nothing is
            // imported.
            if( gImportSuccessCount > 0 ) {
                importDownloadedRemoteFiles();
            } else if( count > 0 ) {
                Globals.messageBoxOK(this,"Download","Failed downloading data");
                gDownloadedFilesList = null;
                return;
            }

        }
    }


    /**
     * Exports one record through the native library, then uploads it, shares it or reports on it,
     * depending on exportDest. The block runs on the UI thread via runOnUiThread.
     */
    private void doExportDataFile(String exfilePath, String exformat, long lrecordID, String exname, String fullDBName, String DBType, boolean zipAllFiles, String exportDest, boolean exportTrapTracksWithArea) {
        PathAwayApp.progressDialog = new ProgressDialog(this);
        PathAwayApp.progressDialog.setIndeterminate(false);
        PathAwayApp.progressDialog.setTitle(R.string.pw58exportingstring);

        PathAwayApp.progressDialog.setCanceledOnTouchOutside(false);
        PathAwayApp.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        nativeLib.setProgressState(0);
        PathAwayApp.progressDialog.setMax(100);
        PathAwayApp.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // User has clicked cancel, so set the cancel in the progress
                nativeLib.setProgressState(1);
            }
        });
        PathAwayApp.progressDialog.show();
        Thread thread = new Thread() {
            public void run() {
                String filePath = exfilePath;

                String exDest = filePath;

                // Share and upload always write to the cache. So does a folder export on Android
                // 10 and later without all-files access; that file is copied to the chosen folder
                // afterwards.
                if (exportDest.equals("share") || exportDest.equals("upload")) {
                    String cachePath= getBaseContext().getCacheDir().getAbsolutePath();
                    exDest = cachePath;
                } else {
                    if( !Globals.gAppNeedsAllFilesAccess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
                        String cachePath= getBaseContext().getCacheDir().getAbsolutePath();
                        exDest = cachePath;
                    }
                }

                // The native side may choose the final file name, so the code below uses
                // getLastExportDestName rather than this path.
                int errNo = nativeLib.exportToDataFile(DBType,lrecordID,fullDBName,exDest + "/" + exname,exformat,zipAllFiles,null,0,false, exportTrapTracksWithArea);
                // A waiting native message takes precedence over the generic error. It is cleared
                // either way so that it cannot appear after a later operation.
                if( errNo != 0 && nativeLib.isMessageWaiting()) {
                    Globals.messageBoxOK(ViewTracks.this,nativeLib.getMessageTitle(),nativeLib.getMessageText());
                    nativeLib.clearMessage();
                } else {

                    nativeLib.clearMessage();
                    if( errNo != 0 ) {
                        Globals.messageBoxOK(ViewTracks.this,getResources().getString(R.string.pw55exportstring),getResources().getString(R.string.errorstring));
                    } else {
                        String exportDestFullName = nativeLib.getLastExportDestName();
                        // The format is taken from the text after the last dot, so "run.kmz" gives
                        // "kmz". A name with no dot yields the whole name.
                        String[] ext = exportDestFullName.split("\\.");
                        String tempExformat = exformat;
                        if( ext.length > 0 )  tempExformat = ext[ext.length - 1];

                        File exDestFile = new File(exportDestFullName);

                        // The zip option wins. After that, kmz and zip map to application/zip, and
                        // everything else is text/plain.
                        String fileType = "text/plain";
                        if( zipAllFiles )
                            fileType = "application/zip";
                        else if( tempExformat.equals("gpx") || tempExformat.equals("kml") )
                            fileType = "text/plain";
                        else if( tempExformat.equals("kmz") || tempExformat.equals("zip") )
                            fileType = "application/zip";

                        if (exportDest.equals("upload")) {
                            // Upload
                            HttpPostToString Hposter =null;

                            Hposter = new HttpPostToString(handler, "https://files.example/gpstracker/uploadfile.php", "",0);
                            // 257 tags the upload so its completion can be told apart in the
                            // handler.
                            Hposter.setarg(257);
                            Hposter.setFileName(exportDestFullName);
                            Hposter.setFileType(fileType);
                            Hposter.setFileTitle(exDestFile.getName());
                            Hposter.setUserID(Globals.iGetUserID());
                            Hposter.setDataType(gDBType);
                            Hposter.setShareUserID("2");
                            Hposter.start();
                        } else if( exportDest.equals("share") ) {
                            // Share
                            String authority = getApplicationContext().getPackageName() + ".provider";
                            Uri contentUri = FileProvider.getUriForFile(ViewTracks.this.getBaseContext(), authority, exDestFile);

                            final Intent emailIntent = new Intent();

                            emailIntent.setAction(android.content.Intent.ACTION_SEND);
                            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, contentUri);
                            // Lets the receiving app read the file, which would otherwise be
                            // private to this app.
                            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            emailIntent.setType(fileType);

                            startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.sharedatatostring) + ".."));
                        } else {
                            // The export Dest is a folder
                            if( !Globals.gAppNeedsAllFilesAccess && android.os.Build.VERSION.SDK_INT  >= Build.VERSION_CODES.Q) {
                                // Copy the private file to the export folder:
                                try {
                                    // Copies from the cache into the folder chosen earlier. A null
                                    // result means the copy failed.
                                    String imageLocation = Globals.copyPrivateFileToUriFolder(ViewTracks.this, exportDestFullName, Globals.gExportFolderUri);
                                    if (imageLocation != null)
                                        Globals.messageBoxOK(ViewTracks.this, getResources().getString(R.string.pw55exportstring), getResources().getString(R.string.completedstring));
                                    else
                                        Globals.messageBoxOK(ViewTracks.this, getResources().getString(R.string.pw55exportstring), getResources().getString(R.string.errorstring));

                                } catch ( Exception e ) {
                                    Globals.LogException("TracksDialog","Error Exporting: ",e);
                                    Globals.messageBoxOK(ViewTracks.this, getResources().getString(R.string.pw55exportstring), getResources().getString(R.string.errorstring));

                                }


                            } else {
                                Globals.messageBoxOK(ViewTracks.this,getResources().getString(R.string.pw55exportstring),getResources().getString(R.string.completedstring));
                            }
                        }
                    }
                    PathAwayApp.finishProgress();
                }
            }
        };
        runOnUiThread(thread);
    }

}
