package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.FileObserver;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;
import androidx.core.view.GestureDetectorCompat;
import androidx.dynamicanimation.animation.FlingAnimation;
import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PathAwayPro extends Activity
   implements
      View.OnTouchListener,
      ExpandableListView.OnGroupClickListener,
      ExpandableListView.OnChildClickListener,
      SharedPreferences.OnSharedPreferenceChangeListener,
      PWListener
{
    public  NativeLib        nativeLib;
    private PathAwayDB       pathAwayDB = null;
    public boolean           gStopped = false;
    public boolean           gPaused  = false;
    int                      mDBUploadPhase = 0;
    private boolean          isTouchDown = false;
    private Bitmap           mVectorBitmap = null;
    private Canvas           mMapCanvas = null;
    private boolean          mMapLayerReady = false;
    private boolean          mMapDrawInProgress = false;
    private Thread           mMapThread   = null;
    private boolean          mVectorLayerReady = false;
    private Canvas           mVectorCanvas = null;
    private boolean          mVectorDrawInProgress = false;
    private Thread           mVectorThread   = null;
    int                      mUploadBackupIndex;
    int                      mBackupFilesCount;
    List<File>               mBackupFileList;
    int                      gDatabaseUploadCount;
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    private int iSetProgressPct(int pct)
    {
        return 1;
    }

    void  checkIncomingSMS()
    {
    }

    // *****************************************************
    // private class PathAwayView
    // *****************************************************
    private class PathAwayView extends View
       implements
           GestureDetector.OnGestureListener,
           GestureDetector.OnDoubleTapListener
    {
        private GestureDetectorCompat mDetector;
        boolean          screenDirty = false;

        Rect             dstRect     = new Rect();
        Rect             srcRect     = new Rect();
        FlingAnimation   flingAnimationX = null;
        FlingAnimation   flingAnimationY = null;

        public PathAwayView( Context context )
        {
            super ( context );
            
            setFocusable(true);
            
            mDetector = new GestureDetectorCompat(context, this);
            mDetector.setOnDoubleTapListener(this);

            if (Globals.edition == 17 )
            {
                setBackgroundColor(Color.BLACK);
            }
            nativeLib.setViewPortSize( this.getWidth(), this.getHeight() );

            mMapThread = new Thread()
            {
                public void run()
                {
                    // isTouchDown is read once, so the whole map draw uses one touch state even if
                    // it changes mid-draw.
                    int       bTouchDown = ((isTouchDown) ? 1 : 0);
                    mMapDrawInProgress = true;

                    // Fill in with the background color (black in night mode)
                    mMapCanvas.drawColor((Globals.nightMode != 0) ? Color.BLACK : Globals.defaultBackgroundColor);

                    // The pivot is recomputed for every draw and kept in the static gScreenPivotY
                    // before drawMapRect uses it.
                    gScreenPivotY = getScreenPivotY(0);
                    nativeLib.drawMapRect(mMapCanvas, canvasLeft  ,canvasTop, canvasWidth, canvasHeight, gScreenPivotY, bTouchDown);

                    // The ready flag is set before the in-progress flag is cleared, so an idle map
                    // thread is never seen with its layer not ready.
                    mMapLayerReady = true;
                    mMapDrawInProgress = false;

                    // While stopped or paused the new layer is kept but no refresh is requested.
                    if( !gStopped && !gPaused )
                    {
                        // This only marks the view dirty; the refresh thread redraws it within
                        // about a second.
                        pwInvalidate();
                    }
                }
            };

            mVectorThread = new Thread()
            {
                public void run()
                {
                    int       bTouchDown = ((isTouchDown) ? 1 : 0);
                    mVectorDrawInProgress = true;

                    PathAwayApp app = (PathAwayApp)getApplicationContext();
                    // The bitmap is fetched from the application on every run and then cleared, so
                    // every pixel starts fully transparent.
                    mVectorBitmap = app.getVectorBitmap();
                    // zero all pixel values, include 0 for the alpha channel
                    mVectorBitmap.eraseColor(0);

                    // The vector layer is drawn from the origin 0,0, while the map layer uses
                    // canvasLeft and canvasTop.
                    nativeLib.drawVectorRect(mVectorCanvas,0,0,canvasWidth,canvasHeight, bTouchDown);

                    mVectorLayerReady = true;
                    mVectorDrawInProgress = false;

                    if( !gStopped && !gPaused )
                    {
                        pwInvalidate();
                    }
                }
            };

            // *****************************************************************************
            // Background thread that checks once a second whether something has set
            // screenDirty = true, and if so invalidates the view.
            // *****************************************************************************
            new Thread()
            {
                public void run()
                {
                    // This loop never exits. The catch swallows an interrupt too, so an interrupt
                    // only cuts one sleep short.
                    for( ;; )
                    {
                        try
                        {
                            // postInvalidate must be called from another thread
                            Thread.sleep( 1000 );
                            // However many pwInvalidate calls arrive within a second, they cause
                            // at most one postInvalidate.
                            if( screenDirty )
                            {
                                postInvalidate();
                                screenDirty = false;
                            }
                        }
                        catch( Exception e )
                        {
                        }
                    }
                }
            }.start();
        }

        //
        // Mark the view dirty; the refresh thread will invalidate it
        //
        public void pwInvalidate()
        {
            screenDirty = true;
        }
    }

    public void notifyUSBDeviceChange(String usbPath, String action )
    {
    }

    // *********************************
    // Crawfisher Diagnostics Section
    // *********************************
    int       mLogFileIndex;  // index of current log file to upload
    File[]    mLogFiles;      // Simple array containing all log files to upload

    private int       iViewLogFiles(String dir)
    {
        return 0;
    }

    // *****************************************************************************************************
    // Collects the diagnostic log files ('Log*.txt') of a folder. A non-zero dayOnly restricts the list to
    // today's log file on Crawfisher PRO or debug builds.
    // *****************************************************************************************************
    void  getDiagnosticsFiles( String folder, int dayOnly )
    {
        class FileFilter implements FilenameFilter
        {
            int specificDayOnly = 0;

            FileFilter( int b )
            {
                specificDayOnly = b;
            }

            @Override
            public boolean accept(File dir, String filename) {

                // The day restriction applies only on Crawfisher PRO or debug builds; elsewhere
                // dayOnly is ignored and all logs are listed.
                if (specificDayOnly != 0 && (Globals.isCrawfisherPRO() || Globals.DEBUG))
                {
                    // Locale.US keeps the digits of the date ASCII whatever the device locale is.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    Date today = new Date();

                    String curDate = dateFormat.format(today);

                    // This needs an exact match against the storage-dir prefix, "Log_", today's
                    // date and ".txt".
                    return(filename.equals(Globals.getStorageDir()+"Log_"+curDate+".txt"));
                }
                else
                {
                    return filename.startsWith(Globals.getStorageDir()+"Log") && filename.endsWith(".txt");
                }
            }
        }

        // The index is reset so the next upload starts again at the first listed file.
        mLogFileIndex  = 0;
        // listFiles() returns null when the folder is missing or not a directory, so every reader
        // of mLogFiles checks for null.
        mLogFiles      = new File(folder).listFiles(new FileFilter(dayOnly));
    }

    int        uploadLogFile()
    {
        return 0;
    }

    boolean doUploadNextDiagnosticFile()
    {
        // This returns false when no list exists or every file has been sent, which ends the
        // upload sequence.
        if (mLogFiles != null && mLogFileIndex < mLogFiles.length)
        {
            File logFile = mLogFiles[mLogFileIndex];
            String fullPath = logFile.getAbsolutePath();
            String fileName = mLogFiles[mLogFileIndex].getName();
            String fileExt = "txt";

            // start the upload
            doUpload(fullPath, fileName, fileExt);
            // prepare for the next file upload

            mLogFileIndex++;
            return true;
        }
        return false;
    }

    void doUploadDiagnostics(int specificDayOnly)
    {
        try {

            PathAwayApp.createProgressDialog(PathAwayPro.this, "Uploading Diagnostics", "Uploading Diagnostics");

            PathAwayApp.progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getText(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    /* User clicked cancel so do some stuff */
                    dialog.dismiss();
                    PathAwayApp.finishProgress();
                }
            });

            PathAwayApp.progressDialog.show();
            PathAwayApp.progressDialog.setMax(100);
        }
        catch( Exception e )
        {
            Globals.LogException("PathAway", "Error Downloading Data: ", e );
            PathAwayApp.finishProgress();
            return;
        }

        getDiagnosticsFiles(Globals.getMassDir(), specificDayOnly);

        // When there is nothing to upload, the progress dialog is closed at once.
        if( !doUploadNextDiagnosticFile() )
        {
            PathAwayApp.finishProgress();
        }
    }

    void  PurgeAllDiagnostics()
    {
        // Passing 0 for dayOnly lists every log file, not just today's.
        getDiagnosticsFiles(Globals.getMassDir(), 0);

        if( mLogFiles == null )
        {
            return;
        }

        for( File f : mLogFiles )
        {
            // Directories and unreadable entries are skipped.
            if( f.canRead() && !f.isDirectory() )
            {
                f.delete();
            }
        }
    }

    public void    requestCurrentActiveUserState(Context c)
    {
    }

    // ************************************************************************
    // Recalculate all databases. Returns -1.
    // ************************************************************************
    public int recalcAllDatabases( Context c )
    {
        return -1;
    }

    // **********************************************************************************
    //  Interstitial management section
    // **********************************************************************************
    
    private void interstitialADPoint()
    {
    }

    void InitializeAds()
    {
       
    }

    private void Interstitial_SHOW()
    {
    }

    // **************************************************************
    // Correct a compass direction value to be within the acceptable
    // range [0 <= direction < 360]
    // **************************************************************
    private int CorrectCourse( int direction )
    {
        // Only one wrap of 360 is applied, so the input must lie in [-360, 720). For example, -30
        // gives 330 and 370 gives 10, but -400 gives -40.
        if( direction < 0 ) direction = direction + 360;
        else if( direction >=360 ) direction = direction - 360;
        return direction;
    }
    
    private View findSecondToolViewById( int id )
    {
        return null;
    }

    void  iPurgeDisabled()
    {
    }
    
    void    iDoDash(int startY, int endY, int direction)
    {
    }

    void    iDeleteXX()
    {
    }

    void  iDeleteTrackLogs()
    {
    }

    private int  createFlashDrive()
    {
    	return -1;
    }

    private void  setButtonsState(boolean buttonsState)
    {
    }

    /**
     * These are static, so every instance shares the same canvas bounds and pivot.
     */
    private static int      canvasLeft    = 0;
    private static int      canvasTop     = 0;
    private static int      canvasWidth   = 0;
    private static int      canvasHeight  = 0;

    private static int      gScreenPivotY  = 0;

    boolean   needToMigrateOldDatabase()
    {
        return false;
    }

    // **********************************************************************
    // Watches a folder for PathAway map files (.prc, .kap) being added or
    // removed and reports the changes through notifyFileChange().
    // **********************************************************************
    private class Observer extends FileObserver
    {
        String folder;

        /**
         * A dot at index 0 does not count, so a name such as ".kap" is not a map. A name without a
         * dot is not a map either. The check ignores case, so ".PRC" is accepted.
         */
        boolean isPathAwayMap(String filePath)
        {
        	int pos = filePath.lastIndexOf('.');
        	if( pos > 0 )
        	{
                if (filePath.substring(pos).compareToIgnoreCase(".prc") == 0 ) return true;
                if (filePath.substring(pos).compareToIgnoreCase(".kap") == 0 ) return true;
        	}
            return false;
        }
        
        public Observer(String path, int mask)
        {
            super(path, mask);

            folder = path;
        }

        public void onEvent(int event, String path)
        {
            // A move out of the folder counts as a removal and a move into it as an addition, so a
            // rename is reported as remove then add. All other events are ignored.
            switch (event)
            {
                case FileObserver.CREATE:
                    if (isPathAwayMap(path))
                    {
                        notifyFileChange(folder, path, "addmap");
                    }
                    break;
                case FileObserver.DELETE:
                    if( isPathAwayMap(path) )
                    {
                        notifyFileChange( folder, path, "removemap" );
                    }
                    break;
                case FileObserver.MOVED_FROM:
                    if( isPathAwayMap(path) )
                    {
                        notifyFileChange( folder, path, "removemap" );
                    }
                    break;
                case FileObserver.MOVED_TO:
                    if( isPathAwayMap(path) )
                    {
                        notifyFileChange( folder, path, "addmap" );
                    }
                    break;
            }
        }
    }

    void  iUpdateZoomToolbar(boolean updateToolbar, boolean forceHide)
    {
    }

    //****************************************************************
    // Dual database upload/backup/download management section START
    //****************************************************************
    void  doUploadDatabase(int modeCnt)
    {

        // modeCnt is the total number of upload phases. The "(1 of N)" suffix is shown only when
        // there is more than one; modeCnt 3 gives "Uploading X (1 of 3)".
        mDBUploadPhase = modeCnt;

        String dbFullName = PathAwayDB.getDatabaseFullName();
        String dbNameNoExt = PathAwayDB.getDatabaseNameNoExt();

        try
        {
            String sMessage = "Uploading " + dbNameNoExt;
            if (mDBUploadPhase > 1)
            {
                sMessage += " (1 of "+mDBUploadPhase+")";
            }
            PathAwayApp.createProgressDialog( PathAwayPro.this, "Upload Database", sMessage );

            PathAwayApp.progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getText(R.string.cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    /* User clicked cancel so do some stuff */
                    Toast.makeText(getBaseContext(), "Upload Database cancelled.", Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                    PathAwayApp.finishProgress();
                }
            });

            PathAwayApp.progressDialog.show();
            PathAwayApp.progressDialog.setMax(100);
            PathAwayApp.progressDialog.setProgress(0);
        }
        catch( Exception e )
        {
            Globals.LogException("PathAway", "Error Uploading Data: ", e );
            // If the dialog cannot be built, nothing is uploaded.
            return;
        }
        doUpload(dbFullName, dbNameNoExt + "-Database-" + Globals.mEdition, "db");
    }
    
    boolean  doUploadDatabaseArchive()
    {
        // Each later phase checks for cancellation first and returns false, which stops the chain.
        if( PathAwayApp.isProgressCancelled() ) return false;

        String massDir = Globals.getMassDir();
        String dbName = PathAwayDB.getDatabaseNameNoExt();
        String fileName = dbName+"Archive.db";
        String dbFullName = massDir+fileName;
        File dbFile = new File(dbFullName);

        // The archive is phase 2 of 3. When it is missing, the phase count drops to 1 and the
        // backup is uploaded directly.
        if( dbFile.exists() )
        {
            // upload the database
            String sMessage = "Uploading " + dbName +" (2 of 3)";
            PathAwayApp.setProgressMessage(sMessage);
            PathAwayApp.setProgress(0);
            doUpload(dbFullName, dbName + "Archive-" + Globals.mEdition, "db");
            return true;
        }
        // The archive does not exist; go on with the backup file.
        mDBUploadPhase = 1;
        return doUploadDatabaseBackup();
    }

    boolean  doUploadDatabaseBackup()
    {
        if( PathAwayApp.isProgressCancelled() ) return false;

        String backupDir = Globals.getBackupFolder();
        // The backup file is named after the operator mode's database, not after the PathAwayDB
        // name used in the earlier phases.
        String dbName    = Globals.getDBNameForOperatorMode(nativeLib.getOperatorMode());

        String fileName = dbName+".bak";
        String dbFullName = backupDir+fileName;
        File dbFile = new File(dbFullName);

        if( dbFile.exists() )
        {
            // upload the database
            String sMessage = "Uploading " + fileName +" (3 of 3)";
            PathAwayApp.setProgressMessage(sMessage);
            PathAwayApp.setProgress(0);
            doUpload(dbFullName, dbName + "Backup-" + Globals.mEdition, "db");
            return true;
        }
        return false;
    }

    /**
     * dbIndex starts at 0. The message shows dbIndex + 1 of gDatabaseUploadCount, and an index
     * past the list returns false.
     */
    boolean doUploadDatabaseBackupIndex(int dbIndex)
    {
        if( PathAwayApp.isProgressCancelled() ) return false;

        mUploadBackupIndex = dbIndex;

        File backupFile = getBackupFileFromIndex(mUploadBackupIndex, nativeLib.getOperatorMode());

        if( backupFile==null ) return false;

        String fileName = backupFile.getName();
        String backupFullName = backupFile.getAbsolutePath();

        // upload the database
        String sMessage = "Uploading Database Backup: "+fileName+" ("+(mUploadBackupIndex+1)+" of "+gDatabaseUploadCount+")";
        PathAwayApp.setProgressMessage(sMessage);
        PathAwayApp.setProgress(0);
        doUpload(backupFullName, fileName + "-" + Globals.mEdition + "-Backup", "histbak");
        return true;
    }

     void  doUploadDatabaseBackups(long startDate, long endDate)
    {
        int       databaseCount = getBackups(Globals.getBackupFolder(), nativeLib.getOperatorMode(), startDate, endDate);

        if( databaseCount > 0 )
        {
            try
            {
                PathAwayApp.createProgressDialog(PathAwayPro.this, "Upload Backups", "Uploading Backups");

                PathAwayApp.progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getText(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        /* User clicked cancel so do some stuff */
                        Toast.makeText(getBaseContext(), "Backup Databases cancelled.", Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                        PathAwayApp.finishProgress();
                    }
                });

                PathAwayApp.progressDialog.show();
                PathAwayApp.progressDialog.setMax(100);
            }
            catch (Exception e)
            {
                Globals.LogException("PathAway", "Error Backup Data: ", e);
                return;
            }

            // The total is stored before the first upload so that its progress message can show
            // it.
            gDatabaseUploadCount = databaseCount;
            
            doUploadDatabaseBackupIndex(0);
        }
        else
        {
            iMessageBoxOK("PathAway", "No Backup files found");
        }
    }

    // Collects the backups in a folder into mBackupFileList and returns their count
    int  getBackups(String folder, int operatorMode, long startDate, long endDate)
    {
        // A null listing is handled inside getBackupFileList, which always replaces
        // mBackupFileList with a new list.
        getBackupFileList(new File(folder).listFiles(), operatorMode, startDate, endDate);
        mBackupFilesCount = mBackupFileList.size();
        return mBackupFilesCount;
    }

    File  getBackupFileFromIndex(int index, int operatorMode)
    {
        // The index is checked against mBackupFilesCount, set by the latest getBackups call; it
        // must not be negative.
        if( index < mBackupFilesCount )
        {
            return mBackupFileList.get(index);
        }
        return null;
    }

    // *****************************************************************************
    // Adds the database and backup files of the operator mode whose modification
    // time (in seconds) lies within [startDate, endDate] to mBackupFileList. A
    // limit of 0 is not checked.
    // *****************************************************************************
    int  getBackupFileList(File[] files, int operatorMode, long startDate, long endDate)
    {
        // The list is rebuilt on every call, so earlier results are discarded.
        mBackupFileList = new ArrayList<>();
        String dbName = Globals.getDBNameForOperatorMode(operatorMode);
        int count = 0;

        if( files != null )
        {
            for( File f : files )
            {
                if( f.canRead() && !f.isDirectory() )
                {
                    String name = f.getName();
                    String fileExt = Globals.getFileExt(name);

                    // The extension is matched as a substring of this list, not by equality, so
                    // any extension that appears inside it passes. Files named with dbName +
                    // ".BAD" are taken whatever their extension.
                    if( name.startsWith(dbName) && (".db;.bak;.bak1;.bak2;.bak3;.bak4;.bak5".contains(fileExt) || name.endsWith(dbName+".BAD")) )
                    {
                        // lastModified() is in milliseconds and the limits are in seconds, so it
                        // is divided down first; 5,432,100 ms becomes 5,432 s. Both limits are
                        // inclusive, and a limit of 0 is not checked.
                        long modified = f.lastModified() / 1000L;
                        boolean include = !(startDate > 0L && modified < startDate);

                        if( endDate > 0L && modified > endDate )
                        {
                            include = false;
                        }
                        if( include )
                        {
                            mBackupFileList.add(f);
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }

    void  doDeleteHistoricalBackups()
    {
        // Limits of 0 and 0 select every backup of the current operator mode, whatever its time.
        int backupCount = getBackups(Globals.getBackupFolder(), nativeLib.getOperatorMode(), 0L, 0L);

        if( backupCount > 0 && mBackupFileList != null )
        {
            int deleted = 0;
            for( int i = 0; i < backupCount; i++ )
            {
                try
                {
                    mBackupFileList.get(i).delete();
                    deleted++;
                }
                catch( Exception e )
                {
                    Globals.LogException("PathAway", "Failed to Delete Database", e);
                }
            }
            iMessageBoxOK("PathAway", deleted + " of " + backupCount + " Backups deleted");
        }
        else
        {
            iMessageBoxOK("PathAway", "No Backups found");
        }
    }

    // Deletes the database file, or its archive when deleteArchive is 1, and restarts the database
    void  doDeleteDatabase(int deleteArchive)
    {
        int result;

        try
        {
            PathAwayApp app = (PathAwayApp)getApplicationContext();
            String dbName = PathAwayDB.getDatabaseName();
            // Only a value of 1 selects the archive; any other value deletes the main database
            // file.
            String fileName = (deleteArchive == 1) ? PathAwayDB.getDatabaseNameNoExt()+"Archive.db" : dbName;
            String massDir = Globals.getMassDir();

            // The operation flag, the lock state and the native lock are all set, and both
            // database references dropped, before the file is deleted.
            Globals.gDatabaseOperationInProgress = true;
            pathAwayDB.setDBLockedState(2);
            pathAwayDB = null;
            app.setPathAwayDB(null);
            nativeLib.setDatabaseLock(1);

            String dbFullName = massDir+fileName;
            new File(dbFullName).delete();
            result = 0;
        }
        catch( Exception e )
        {
            Globals.LogException("PathAway", "Failed to Delete Entire Database", e);
            // This error code is shown in the failure toast below.
            result = -4;
        }

        // This runs on both success and failure, so the database is always restarted and unlocked
        // after a delete attempt.
        startPathAwayDB();
        Globals.gDatabaseOperationInProgress = false;
        pathAwayDB.setDBLockedState(0);
        nativeLib.setDatabaseLock(0);
        nativeLib.reloadAllData(true, true);

        if( result != 0 )
        {
            String sMessage = "Delete Database Failed. Error: " + result;
            Toast.makeText(getBaseContext(), sMessage, Toast.LENGTH_LONG).show();
            Globals.Log("PathAway", sMessage);
            pathAwayDB.setDBLockedState(0);
            nativeLib.setDatabaseLock(0);
        }
    }

    void  doDownloadDatabase(String fileExt)
    {
        // A download has two steps, the database and then its archive, so the phase and the
        // progress maximum are both 2.
        mDBUploadPhase = 2;

        String dbFullName = PathAwayDB.getDatabaseFullName();
        String dbName     = PathAwayDB.getDatabaseName();

       try
       {
            PathAwayApp.createProgressDialog( PathAwayPro.this, "Download Database", "Downloading "+dbName);

            PathAwayApp.progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getText(R.string.cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    /* User clicked cancel so do some stuff */
                    Toast.makeText(getBaseContext(), "Download Database cancelled.", Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                    PathAwayApp.finishProgress();
                }
            });

            PathAwayApp.progressDialog.show();
            PathAwayApp.progressDialog.setMax(2);
        }
        catch( Exception e )
        {
            Globals.LogException("PathAway", "Error Downloading Data: ", e );
            PathAwayApp.finishProgress();
            return;
        }

        // "db" picks one window mode and any other extension the other; the archive step uses its
        // own pair.
        int wndMode = fileExt.equals("db") ? 322 : 325;

        doDownloadFile( dbFullName, dbName, fileExt, wndMode );
    }

    boolean doDownloadDatabaseArchive(String fileExt)
    {
        if( PathAwayApp.isProgressCancelled() ) return false;

        // The archive is the last step, so the phase drops to 1 and progress is shown at 1 of 2.
        mDBUploadPhase = 1;

        String massDir = Globals.getMassDir();           // Only fetch this once
        String dbName  = PathAwayDB.getDatabaseNameNoExt();
        String dbFullName = massDir+dbName+"Archive.db";

        PathAwayApp.setProgressMessage("DownloadIng Archive "+dbName+"Archive.db");
        PathAwayApp.setProgress( 1 );
        PathAwayApp.setProgressMax(2);

        int wndMode = fileExt.equals("db") ? 323 : 326;

        doDownloadFile( dbFullName, dbName+"Archive.db", fileExt, wndMode);
        return true;
    }
    
    private int iDBRecordUnlock(DBInfoType dbInfo)
    {
    	return 0;
    }
    
    private long iDBSeekRecordByName(DBInfoType dbInfo, String oName, int mode)
    {
    	return -1L;
    }
    
    public void  finishResizeTiledHelpWidth(int width)
    {
    }

    public void  finishResizeTiledHelpHeight(int height)
    {
    }
    
    private void pwInvalidateToolbarRect(int left, int top, int right, int bottom )
    {
    }

    //****************************************************************
    // Dual database upload/backup/download management section END
    //****************************************************************

    private void doPowerOff()
    {
    }

    private void setEditionIcon(String actionBarTitle)
    {
    }

	public static int initUsb() {
		return 0;
	}

    private void confirmAngogService()
    {
    }

    private void displayWeatherTime(int weatherTime)
    {
    }

    private void drawMapOffset(int xOffset, int yOffset)
    {
    }

    private void editNudgeFactor()
    {
    }

    private int iDrawPictureThumbnail(int x, int y)
    {
        return -1;
    }

    private int iSendSMS(String number, String message, boolean confirm)
    {
        return -1;
    }

    private int iSendSMSWithPermission(String number, String message, boolean confirm)
    {
        return 0;
    }

    private int iSetEmulatePlayingState(int state)
    {
        return state;
    }

    private void iSetWeatherType(int weatherType)
    {
    }

    private void iShowContextMenu(int menuId, int x, int y)
    {
    }

    private void scaledZoomFactor(float factor)
    {
    }

    private void scaledZoomIn()
    {
    }

    private void scaledZoomOut()
    {
    }

    private void startAngogService(PathAwayApp app)
    {
    }

    boolean hasBottomRightToolbar()
    {
        return true;
    }

    void saveFenronorEnabledState(boolean enabled)
    {
    }

    void saveFenronorPromptShowState()
    {
    }

    void setFenronorPromptShowState(Dialog dialog)
    {
    }

}
