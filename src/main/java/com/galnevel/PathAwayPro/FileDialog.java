/*
 * Lets the user browse the device's folders and return a file to open, a file name to create, or
 * one or more folders, depending on the intent extras read in onPostCreate. onPostCreate sets up
 * the buttons and layouts for the chosen mode, then lists a start folder through getDir.
 * getDirImpl rebuilds the path list together with either the map rows for single selection or the
 * FileInfo rows for multi-select, so one list position indexes both. Folder clicks save checkbox
 * state before the listing changes, because that state is matched against currentPath. Results go
 * back in RESULT_PATH and, for multi-select and folder picks, in the shared
 * Globals.gSelectedFoldersList.
 */
package com.galnevel.PathAwayPro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

// ----------------------------------------------------
// File and directory picker PathAway.
// ----------------------------------------------------
public class FileDialog extends PWListActivity {

    //extras names (put)
    public static final String START_PATH = "START_PATH";
    /**
     * Initial text of the name field in create mode (0) without multi-select.
     */
    public static final String START_NEWFILE = "START_FILE";
    public static final String RESULT_PATH = "RESULT_PATH";
    public static final String SELECTION_MODE = "SELECTION_MODE";
    public static final String MULTI_SELECT = "MULTI_SELECT";
    public static final String MUST_BE_WRITABLE = "MUST_BE_WRITABLE";
    public static final String FOLDER_LIST = "FOLDER_LIST";
    /**
     * Cap on the number of kept folders, read in onPostCreate; the default -1 means no cap.
     */
    public static final String FOLDER_MAXCOUNT = "FOLDER_MAXCOUNT";
    // file type extra
    public static final String FILE_TYPE = "FILE_TYPE";

    // startActivityForResult call back (receive file or directory path)
    // intent.getStringExtra(FileDialog.RESULT_PATH); == result path
    // Can select directories or files.
    private static final String ITEM_KEY = "key";
    private static final String ITEM_IMAGE = "image";
    private static final String ROOT = "/";
    /**
     * Used when FILE_TYPE is neither 1 nor 5, and compared case-insensitively with the text after
     * a file's last dot.
     */
    private static final String supportedFileExtensions[] = { "csv", "xml", "kml", "kmz", "gpx", "loc", "txt",
            "pwp", "pwpts", "pwr", "pwrte", "pwtrk",
            "jpg", "jpeg", "png", "gif", "bmp",
            "wav", "3gp", "flac", "mp3", "xmf", "imy", "ogg", "ota",
            "html", "htm",
            "db", "bak", "bak1"};
    private static final String supportedMapExtensions[] = { "prc", "pwmap", "pwm", "kap", "jpg", "jpeg", "png" };
    private static final String apkFileExtensions[] = { "apk" };
    /**
     * Points at one of the three arrays above. It is chosen once in onPostCreate and used by
     * getDirImpl to filter files.
     */
    private String extensionList[] = null;
    /**
     * Full paths of the listed rows, in row order. onListItemClick indexes it by list position, so
     * it must grow in step with every addItem call.
     */
    private List<String> path = null;
    /**
     * In folder mode, the folders chosen so far, kept across navigation. In file multi-select, the
     * checked files of the current folder, rebuilt by saveCheckedItems.
     */
    private List<String> selectedFoldersList = null;
    private TextView myPath;
    private EditText mFileName;
    /**
     * Rows for the single-selection SimpleAdapter; each map holds the display name under ITEM_KEY
     * and the drawable id under ITEM_IMAGE.
     */
    private ArrayList<HashMap<String, Object>> mList;

    private Button selectButton;

    private LinearLayout layoutSelect;
    private LinearLayout layoutCreate;
    private InputMethodManager inputManager;
    /**
     * Parent of the folder listed last; getDir uses it as the lookup key into lastPositions when
     * going back up.
     */
    private String parentPath;
    private String currentPath = ROOT;

    // 0: create file, 1: open file, 2: select folder
    private int selectionMode = 0;
    private boolean multiSelect = false;
    private boolean mustBeWritable = false;
    private int fileType;

    private File selectedFile;
    /**
     * Row position that was clicked, keyed by the folder it was clicked in, so going back up
     * scrolls near that row again.
     */
    private HashMap<String, Integer> lastPositions = new HashMap<String, Integer>();

    private int folderMaxCount = -1;

    /**
     * FileInfo rows of a multi-select listing. They are recreated by every getDirImpl call, so
     * ticks survive a folder change only if saveCheckedItems copies them first.
     */
    ArrayList<FileInfo> fileInfoList;
    private ArrayAdapter<FileInfo> listAdapter;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_dialog_main);
    }

    /**
     * Reads the mode extras, configures the views for that mode, then picks the first folder to
     * list.
     */
    @SuppressWarnings("deprecation")
    protected void onPostCreate(Bundle savedInstanceState){
        super.onPostCreate(savedInstanceState);
        Intent intent = getIntent();
        // Marks the result as cancelled up front, so leaving without a choice returns
        // RESULT_CANCELED; each successful path replaces it with RESULT_OK.
        setResult(RESULT_CANCELED, intent);

        myPath = (TextView) findViewById(R.id.path);
        mFileName = (EditText) findViewById(R.id.fdEditTextFile);

        inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        selectionMode = getIntent().getIntExtra(SELECTION_MODE, 0); 
        multiSelect = getIntent().getBooleanExtra(MULTI_SELECT, false);
        // The default 65535 matches neither 1 nor 5, so the general extension list applies.
        fileType = getIntent().getIntExtra(FILE_TYPE, 65535);
        mustBeWritable = getIntent().getBooleanExtra(MUST_BE_WRITABLE, false);
        folderMaxCount = getIntent().getIntExtra(FOLDER_MAXCOUNT, -1);


        // 1: map files, 5: apk files
        if (fileType == 1)
            extensionList = supportedMapExtensions;
        else if (fileType == 5)
            extensionList = apkFileExtensions;
        else 
            extensionList = supportedFileExtensions;

        CheckBox chkAll = (CheckBox) findViewById(R.id.toggleselectall);

        selectButton = (Button) findViewById(R.id.fdButtonSelect);

        // Only open mode (1) gets a Select handler. The button stays disabled until a file row is
        // clicked, then returns that file's path.
        if (selectionMode == 1) {
            selectButton.setEnabled(false);
            selectButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    if (selectedFile != null) {
                        getIntent().putExtra(RESULT_PATH, selectedFile.getPath());
                        setResult(RESULT_OK, getIntent());
                        finish();
                    }
                }
            });
        }
        //toggle select all checkbox only allowed with open files and multiselect.
        if (selectionMode != 1 || !multiSelect) chkAll.setVisibility(View.GONE);
        else {
            // Ticks or clears every row of the current listing through selectFiles.
            chkAll.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Perform action on clicks, depending on whether it's now checked
                    if (((CheckBox) v).isChecked()) {             
                        selectFiles(true);
                    } else {            
                        selectFiles(false);
                    }
                }
            });
        }

        int title_id;
        if (selectionMode == 2) {
            title_id = R.string.pw50selectfolderstring;
        } else {
            title_id = R.string.pw50selectfilestring;
        }
        setBarTitle(getString(title_id));

        layoutSelect = (LinearLayout) findViewById(R.id.fdLinearLayoutSelect);
        layoutCreate = (LinearLayout) findViewById(R.id.fdLinearLayoutCreate);

        Button buttonNew = (Button) findViewById(R.id.fdButtonNew);
        Button buttonNewFolder = (Button) findViewById(R.id.fdButtonNewFolder);

        //no new file/newfolder buttons for the apk file type
        if (fileType == 5) {
            buttonNew.setVisibility(View.GONE);
            buttonNewFolder.setVisibility(View.GONE);
        } else {

            buttonNew.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    setCreateVisible(v);

                    mFileName.setText("");
                    mFileName.requestFocus();
                }
            });

            buttonNewFolder.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    showNewFolderDialog();
                }
            });
        }

        // Folder mode and every multi-select case use the create layout with the name field
        // hidden, so Create returns the selection rather than a typed name.
        if (multiSelect || selectionMode == 2) {
            buttonNew.setEnabled(true);
            buttonNewFolder.setVisibility(View.VISIBLE);
            buttonNewFolder.setEnabled(true);

            layoutCreate.setVisibility(View.VISIBLE);
            layoutSelect.setVisibility(View.GONE);

            mFileName.setVisibility(View.GONE);
            TextView tv = (TextView) findViewById(R.id.textViewFilename);
            tv.setVisibility(View.GONE);

        } else {
            // Open mode shows the Select layout; create mode (0) keeps the name field, prefilled
            // from START_FILE.
            if (selectionMode == 1) {
                buttonNew.setEnabled(false);
                layoutCreate.setVisibility(View.GONE);
                layoutSelect.setVisibility(View.VISIBLE);

            }
            else {
                buttonNewFolder.setVisibility(View.VISIBLE);
                buttonNewFolder.setEnabled(true);

                layoutCreate.setVisibility(View.VISIBLE);
                layoutSelect.setVisibility(View.GONE);

                String startFile = getIntent().getStringExtra(START_NEWFILE);
                mFileName.setText(startFile);
            }
        }

        Button buttonCreate = (Button) findViewById(R.id.fdButtonCreate);

        if (fileType == 5)
            buttonCreate.setVisibility(View.GONE);
        else {
            buttonCreate.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    try {
                        // Folder mode returns currentPath as RESULT_PATH and stores it as the next
                        // default start folder.
                        if (selectionMode == 2) {
                            getIntent().putExtra(MULTI_SELECT, true); // Global setting not enum setting
                            getIntent().putExtra(RESULT_PATH, currentPath);

                            // Save start path for next time Select Folder dialog is called
                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(FileDialog.this);
                            SharedPreferences.Editor editor = sp.edit();
                            // onPostCreate reads this key back when no START_PATH is given.
                            editor.putString("fileselectorStartPath", currentPath);
                            editor.commit();

                            if (multiSelect) {

                                // Copies the current folder's checkboxes into selectedFoldersList
                                // before the list is read.
                                saveCheckedItems();

                                int n = 0;
                                if (selectedFoldersList != null)
                                    n = selectedFoldersList.size();

                                // With nothing chosen, the folder being viewed becomes the only
                                // selection: at /a/b with no boxes ticked, the shared array
                                // becomes {"/a/b"}.
                                if (n>0) {
                                    String parentFolder = selectedFoldersList.get(0);
                                    String file = new File(parentFolder).getParent();

                                    Globals.gSelectedFoldersList = new String[n];
                                    Globals.gSelectedFoldersList = selectedFoldersList.toArray(Globals.gSelectedFoldersList);
                                }
                                else {
                                    Globals.gSelectedFoldersList = new String[1];
                                    Globals.gSelectedFoldersList[0] = currentPath;
                                }

                                setResult(RESULT_OK, getIntent());
                                finish();
                            }

                            else {            
                                Globals.gSelectedFoldersList = new String[1];
                                File fl = new File(currentPath);
                                // Single folder mode accepts only a writable folder. Otherwise the
                                // read-only alert appears and the dialog stays open.
                                if (fl.canWrite()) {
                                    Globals.gSelectedFoldersList[0] = currentPath;
                                    setResult(RESULT_OK, getIntent());
                                    finish();
                                } else {
                                    readOnlyAlert(currentPath);
                                }
                            }
                        } else { // selection mode is open or create file

                            // Tells the caller whether to read the shared array or the single
                            // RESULT_PATH.
                            getIntent().putExtra(MULTI_SELECT, multiSelect);
                            if (multiSelect) {
                                // When multi-select saveCheckedItems will save which items were checked/unchecked as they live in the
                                // global list fileInfoList, and saves the ones with checked==true to selectedFoldersList. Because of
                                // this, selectedFoldersList is returned and no file is returned to the calling program
                                saveCheckedItems();
                                getIntent().putExtra(RESULT_PATH, currentPath);


                                // With nothing checked, Globals.gSelectedFoldersList is left
                                // empty, so no earlier selection is handed back.
                                int n = selectedFoldersList.size();
                                if (n>0) {
                                    Globals.gSelectedFoldersList = new String[n];
                                    Globals.gSelectedFoldersList = selectedFoldersList.toArray(Globals.gSelectedFoldersList);
                                } else
                                    Globals.gSelectedFoldersList = new String[0];

                                setResult(RESULT_OK, getIntent());
                                finish();
                            }
                            else if (mFileName.getText().length() > 0) { 
                                getIntent().putExtra(RESULT_PATH, currentPath + "/" + mFileName.getText());
                                setResult(RESULT_OK, getIntent());
                                finish();

                            }
                        }

                    } 
                    catch (Exception ex) {
                        // Any exception in this handler is logged and shown as a toast, and finish
                        // is not reached, so the dialog stays open.
                        Log.e("PathAway", "Select Files Error: " + ex.getMessage());
                        Globals.customToast(FileDialog.this, "Too many files selected");
                        ex.printStackTrace();
                    }
                }
            });
        }
        // Folder mode starts from the folders chosen on the previous visit, copied from the shared
        // array, so isSelectedFolder can restore their ticks.
        if (selectionMode == 2) {
            selectedFoldersList = new ArrayList <String>();
            String [] currentSelections = Globals.gSelectedFoldersList;
            if (currentSelections != null) {

                for (String folder: currentSelections) {

                    selectedFoldersList.add(folder);
                }
            }

        }

        String initPath =   getIntent().getStringExtra(START_PATH);

        // Start folder order: START_PATH if it exists; else the saved fileselectorStartPath, but
        // only when no START_PATH was given; else external storage; else ROOT. A START_PATH that
        // is given but missing skips the saved path.
        if ((initPath != null) && (initPath.length() > 0)) {
            File f = new File(initPath);
            if (f.exists()) {
                getDir(initPath);
                return;
            }
        }
        else {
            // Try to get last path used from preferences, that worked - use it as default
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            if (sp != null) {
                initPath = sp.getString("fileselectorStartPath",null);
                if (initPath != null && new File(initPath).isDirectory()) {
                    getDir(initPath);
                    return;
                }

            }
        }

        // Anything else not worked
        initPath = Environment.getExternalStorageDirectory().getPath();
        if (new File(initPath).isDirectory()){
            getDir(initPath);
            return;
        }

        getDir(ROOT);    
    }  //postCreate

    /**
     * Sets the flag on every row, folder rows included even where their box is hidden, then
     * redraws.
     */
    private void selectFiles(boolean b) {
        for (int i=0; i< fileInfoList.size(); i++) {
            FileInfo fi = fileInfoList.get(i);
            fi.setChecked(b);
        }
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Informational only; OK just closes the alert.
     */
    private void readOnlyAlert(String path) {
        Resources res = getResources();
        new AlertDialog.Builder(FileDialog.this)
        .setIcon(R.mipmap.ic_launcherfree)
        .setTitle(R.string.errorstring)
        .setMessage("[" + path + "]\n" + res.getString(R.string.folderreadonlystring))

        .setPositiveButton(R.string.okstring, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        })
        .show();

    }

    /**
     * Creates the named folder under currentPath. mkdirs also makes missing intermediate folders,
     * so "a/b" creates both. If the name already exists, as a folder or as a file, only an alert
     * is shown.
     */
    private void doCreateNewFolder(String newFolderName) {

        File f = new File(currentPath + "/" + newFolderName);
        Resources res = getResources();
        String alertMsg = "";
        if (f.exists()) {
            if (f.isDirectory())
                alertMsg = res.getString(R.string.folderexistsstring);
            else
                alertMsg = res.getString(R.string.folderexistsasfilestring);

            new AlertDialog.Builder(FileDialog.this)
            .setIcon(R.mipmap.ic_launcherfree)
            .setTitle("[" + newFolderName + "] " + alertMsg)
            .setPositiveButton(R.string.okstring, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            })
            .show();
            return;
        }

        boolean m = f.mkdirs();
        if (m) {
            // Relists the folder so the new entry appears in its sorted position.
            getDir(currentPath);
        } else {
            new AlertDialog.Builder(FileDialog.this)
            .setIcon(R.mipmap.ic_launcherfree)
            .setTitle("[" + newFolderName + "] " + res.getString(R.string.foldercreatefailedstring))
            .setPositiveButton(R.string.okstring, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            })
            .show();
        }
    }

    /**
     * Back or an outside touch cannot dismiss this dialog; only OK or Cancel close it. OK passes
     * the raw text to doCreateNewFolder.
     */
    public void showNewFolderDialog() {  
        AlertDialog.Builder alert = new AlertDialog.Builder(this);                     
        alert.setTitle(currentPath);
        alert.setMessage(R.string.folderbrowsenewbutton);
        alert.setCancelable(false); 
        // Set an EditText view to get user input       
        final EditText input = new EditText(this);  
        alert.setView(input); 
        alert.setPositiveButton(R.string.okstring, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int buttonId) {  
                String value = input.getText().toString();  
                doCreateNewFolder(value);
            }  
        })  
        .setNegativeButton(R.string.cancelstring, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });  

        AlertDialog alertDialog = alert.create();  
        alertDialog.show();  
    }  //newFolderDial

    // Set or Unset the item checked depending on how it was changed in the GUI
    private void saveCheckedItems() {

        // Single-selection listings never create fileInfoList, so this returns at once.
        if (fileInfoList == null) return;

        // Folder mode merges checkbox state into the running list, so folders from other
        // directories survive navigation. Both isSelectedFolder and the stored paths use
        // currentPath, so this must run before currentPath changes.
        if (selectionMode == 2) {
            for(int index=0;index<fileInfoList.size();index++) {
                FileInfo fileInfo = fileInfoList.get(index);
                Boolean checkedStatus = fileInfo.isChecked();
                boolean folderInSelectedList = isSelectedFolder(fileInfo.getName());

                if (checkedStatus) {
                    // if was checked in GUI and is already in list of selected folders leave it be
                    // but if not in list it was checked in GUI so add it to folder list
                    if (!folderInSelectedList) {
                        // Once the cap is reached, a new tick overwrites the last slot: with a cap
                        // of 1 and ["/a"], ticking "c" inside /b leaves ["/b/c"].
                        if (folderMaxCount > 0 && selectedFoldersList.size() >= folderMaxCount) { 
                            selectedFoldersList.set(folderMaxCount - 1, currentPath + "/" + fileInfo.getName());
                        } else {
                            selectedFoldersList.add(currentPath + "/" + fileInfo.getName());
                        }
                    }
                } else {

                    // if it is now unchecked but was in folder list remove it from list
                    // as it was unchecked in the GUI
                    if (folderInSelectedList) {
                        // With no cap, any unticked folder is dropped. With a cap set, the last
                        // remaining entry is kept, so the list never becomes empty.
                        if (folderMaxCount == -1)
                            selectedFoldersList.remove(currentPath + "/" + fileInfo.getName());
                        else if (selectedFoldersList.size() > 1) 
                            selectedFoldersList.remove(currentPath + "/" + fileInfo.getName());
                    }	
                }
            }            

        }
        else {

            // selected files are those checked
            selectedFoldersList = new ArrayList <String>();

            // File modes keep only ticked rows that are not folders, and only from the folder
            // being shown.
            for(int index=0;index<fileInfoList.size();index++) {
                FileInfo fileInfo = fileInfoList.get(index);
                Boolean checkedStatus = fileInfo.isChecked();
                if (checkedStatus && fileInfo.getImageID() != R.drawable.folder) {
                    selectedFoldersList.add(currentPath + "/" + fileInfo.getName());
                }  
            }            
        }
    }

    /**
     * Lists dirPath and, when moving to a shorter path, scrolls back to the row last clicked in
     * that folder.
     */
    private void getDir(String dirPath)
    {
        // A shorter path means going up or jumping to a top shortcut: moving from /a/b to /a gives
        // true.
        boolean useAutoSelection = dirPath.length() < currentPath.length();

        // Read before getDirImpl replaces parentPath: if row 7 in /a led to /a/b, parentPath is /a
        // and the lookup returns 7.
        Integer position = lastPositions.get(parentPath);

        getDirImpl(dirPath);

        if (position != null && useAutoSelection) {
            getListView().setSelection(position);
        }
    }

    /**
     * Only folder mode has a running selection. The name is resolved against currentPath, so it
     * has to refer to the folder whose rows are being built or saved.
     */
    protected boolean isSelectedFolder(String folderName) {

        if (selectionMode != 2)
            return false;

        String currentFolderSelected = currentPath + "/" + folderName;

        for (String folder : selectedFoldersList) {
            if (currentFolderSelected.equals(folder)) {
                return true;
            }
        }

        return false;
    }

    // Return files with appropriate extension and all folders (even if empty)
    private void getDirImpl(final String folderPath)
    {
        // Set first, because isSelectedFolder and addItem's callers rely on it while the rows are
        // built.
        currentPath = folderPath;

        final List<String> items = new ArrayList<String>();
        path = new ArrayList<String>();

        // Only one row list is rebuilt per listing, and addItem writes to the list chosen here.
        if (multiSelect) {
            fileInfoList = new ArrayList <FileInfo>();
        } else
            mList = new ArrayList<HashMap<String, Object>>();

        File f = new File(currentPath);
        File[] files = f.listFiles();

        // listFiles returns null for a path it cannot list; the listing then falls back to ROOT.
        if (files == null)
        {
            currentPath = ROOT;            
            f = new File(currentPath);
            files = f.listFiles();
        }
        myPath.setText(getText(R.string.location) + ": " + currentPath);

        // Keyed by name so the values come out sorted. Folders and files are kept apart so that
        // all folders come before all files.
        TreeMap<String, String> dirName = new TreeMap<String, String>();
        TreeMap<String, String> dirPath = new TreeMap<String, String>();
        TreeMap<String, String> fileName = new TreeMap<String, String>();
        TreeMap<String, String> filePath = new TreeMap<String, String>();

        // Below ROOT the list starts with shortcuts to /storage and /mnt (when they exist and are
        // not the current folder), then ROOT, then ../, whose path is the real parent.
        if (!currentPath.equals(ROOT))
        {
            if (!currentPath.equals("/storage")) {
                if(new File("/storage").exists()) {
                    items.add("/storage");
                    addItem("/storage", R.drawable.folder);
                    path.add("/storage");
                }
            }
            if (!currentPath.equals("/mnt")) {
                if(new File("/mnt").exists()) {
                    items.add("/mnt");
                    addItem("/mnt", R.drawable.folder);
                    path.add("/mnt");
                }
            }
            items.add(ROOT);
            addItem(ROOT, R.drawable.folder);
            path.add(ROOT);

            items.add("../");
            addItem("../",R.drawable.folder);
            path.add(f.getParent());
            parentPath = f.getParent();

        }
        else
        {  //add all the root file system folders
            // Add primary storage to lists

            String primary_path = Environment.getExternalStorageDirectory().getPath();
            // At ROOT the list starts with primary external storage, then the non-empty Globals
            // external folders, then removable volumes.
            items.add(primary_path);
            addItem(primary_path, R.drawable.folder);
            path.add(primary_path);

            int extCount = Globals.getExternalFolderCount();

            for ( int i=0; i<extCount; i++ ) {

                String path1 = Globals.getExternalFolder(i);
                if ( path1 != null && path1.length() > 0 ) {
                    items.add(path1);
                    addItem(path1, R.drawable.folder);
                    path.add(path1);
                }
            }

            // Add Secondary Storage places 
            Globals.gRemovableStorageList = StorageUtils.getStorageList();

            if (Globals.gRemovableStorageList != null ) {

                // Hidden volumes are skipped. Each other volume is listed as /storage plus the
                // last part of its path.
                for (StorageUtils.StorageInfo s: Globals.gRemovableStorageList) {
                    File ff = new File(s.path);
                    if (ff.isHidden() == true)
                        continue;
                    String extStoragePath = "/storage/" + ff.getName();
                    addItem(extStoragePath, R.drawable.folder);
                    path.add(extStoragePath);
                }
            }

        }

        if (files != null) {

            // collect folders and files with a supported extension
            int filecount = files.length;
            for (int i = 0; i < filecount; i++) {
                File file = files[i];

                // Hidden and unreadable entries are never listed.
                if (!file.isHidden() && file.canRead()) {
                    if (file.isDirectory()) {
                        //Folders dont have extension, add them to the dir list
                        String fileDirName = file.getName();
                        dirName.put(fileDirName, fileDirName);
                        dirPath.put(fileDirName, file.getPath());

                    } else {  // a file

                        //add other files to the correct list, depending on the extension

                        String filename = file.getName();
                        // Takes the text after the last dot, lowercased, so "Track.GPX" gives
                        // "gpx". For a name without a dot, lastIndexOf returns -1 and strPos
                        // becomes 0, so the whole name is compared.
                        int strPos = filename.lastIndexOf(".") + 1;
                        String extension = filename.substring(strPos, filename.length()).toLowerCase(); 

                        for (String ext : extensionList) {

                            if (ext.toLowerCase().contentEquals(extension)) {
                                String filename1 = file.getName();
                                fileName.put(filename1, filename1);
                                filePath.put(filename1, file.getPath());
                                break;

                            }
                        }  //for
                    } //else
                } //if
            }  //for
        }  //if (files != null)


        items.addAll(dirName.tailMap("").values());
        items.addAll(fileName.tailMap("").values());

        // Folders, then files, in the same key order the adapters use below, so each row's
        // position matches its entry in path.
        path.addAll(dirPath.tailMap("").values());
        path.addAll(filePath.tailMap("").values());

        if (multiSelect) {  //LOOK OF FILESELECT DIALOG 

            if (fileInfoList != null) {

                Collection<String> dn = dirName.tailMap("").values();
                for (String fi: dn) {
                    // Folder rows get their ticks back from selectedFoldersList; file rows always
                    // start unticked.
                    boolean checkBoxStatus = isSelectedFolder(fi);
                    fileInfoList.add(new FileInfo(fi, R.drawable.folder, checkBoxStatus));
                }

                Collection<String> fi = fileName.tailMap("").values();
                for (String fn : fi) {
                    fileInfoList.add(new FileInfo(fn, R.drawable.file, false));
                }
            }

            listAdapter = new FileInfoArrayAdapter(this, fileInfoList);
            setListAdapter(listAdapter);

        } else { //SINGLE SELECTION

            SimpleAdapter fileList;
            fileList = new SimpleAdapter(this, mList, multiSelect ? R.layout.selectfolder_dialog_row :
                R.layout.file_dialog_row, 
                new String[] {ITEM_KEY, ITEM_IMAGE}, 
                new int[] {R.id.fdrowtext, R.id.fdrowimage});

            Collection<String> dn = dirName.tailMap("").values();
            for (String fn: dn) {
                addItem(fn, R.drawable.folder);
            }

            Collection<String> fi = fileName.tailMap("").values();
            for (String fn : fi) {
                addItem(fn, R.drawable.file);
            }
            fileList.notifyDataSetChanged();
            setListAdapter(fileList);
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } 

    }

    /**
     * Appends a row to whichever list getDirImpl created for this listing. Callers must also add
     * the matching entry to path.
     */
    private void addItem(String fileName, int imageId)
    {
        if (multiSelect) {

            fileInfoList.add(new FileInfo(fileName, imageId, false));

        } else {

            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put(ITEM_KEY, fileName);
            item.put(ITEM_IMAGE, imageId);

            mList.add(item);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // Rows and path share positions, so the clicked row's full path is read directly.
        File file = new File(path.get(position));


        // In open mode every click first resets to the Select layout with Select disabled; a file
        // click below enables it again.
        if (!multiSelect && selectionMode == 1) {
            setSelectVisible(v);
        }

        if (file.isDirectory())
        {
            if (!multiSelect && selectionMode == 1) selectButton.setEnabled(false);
            // Stored under the folder being left, for getDir to restore on the way back up.
            lastPositions.put(currentPath, position);
            // Before we go to a new folder, save which ones are checked
            saveCheckedItems();
            getDir(path.get(position));
        }
        else
        {
            // In multi-select and folder modes a file row is not a selection; choosing is done
            // through the checkboxes.
            if (multiSelect || selectionMode == 2) {
                v.setSelected(false);
            } else {
                selectedFile = file;
                v.setSelected(true);
                if (selectionMode == 1)
                    selectButton.setEnabled(true);

                // Create mode copies the clicked name into the name field, so Create returns that
                // name inside currentPath.
                if (selectionMode == 0) mFileName.setText(selectedFile.getName());
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {

            if (!multiSelect && selectionMode == 1)
                selectButton.setEnabled(false);

            // In open mode Back first leaves the create layout opened by New, returns to Select
            // and consumes the key. In all other cases the key goes to the superclass.
            if (!multiSelect && selectionMode == 1 && layoutCreate.getVisibility() == View.VISIBLE)
            {
                layoutCreate.setVisibility(View.GONE);
                layoutSelect.setVisibility(View.VISIBLE);
                return true;
            }
            else
            {                    
                return super.onKeyDown(keyCode, event);
            }
        }
        else
        {            
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Shown by New. Hides the keyboard for the clicked view's window and disables Select.
     */
    private void setCreateVisible(View v)
    {
        layoutCreate.setVisibility(View.VISIBLE);
        layoutSelect.setVisibility(View.GONE);

        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

        selectButton.setEnabled(false);
    }

    /**
     * Used on open-mode row clicks; Select stays disabled until onListItemClick sees a file.
     */
    private void setSelectVisible(View v)
    { 
        layoutCreate.setVisibility(View.GONE);
        layoutSelect.setVisibility(View.VISIBLE);

        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        selectButton.setEnabled(false);
    }

    @Override
    public void saveChanges()
    {
    }

    /**
     * Hands the multi-select rows to the framework across a configuration change; this is null
     * after a single-selection listing.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return fileInfoList;
    }

    /**
     * One row of a multi-select listing: a display name, a drawable id that saveCheckedItems and
     * the adapter also test to tell folders from files, and a ticked flag.
     */
    private class FileInfo {

        public FileInfo() {
            this.name = "";
            this.imageID = 0;
            this.checked = false;
        }

        public FileInfo(String name, int imageID) {
            this.checked = false;
            this.name = name;
            this.imageID = imageID;
        }

        public FileInfo(String name, int imageID, boolean checked) {
            this.name = name;
            this.imageID = imageID;
            this.checked = checked;
        }

        public int getImageID() {
            return imageID;
        }

        public void setImageID(int imageID) {
            this.imageID = imageID;
        }


        public String getName() {
            return name;
        }


        public void setName(String name) {
            this.name = name;
        }


        public boolean isChecked() {
            return checked;
        }


        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        private String name;
        private int imageID;
        private boolean checked;

        public String toString() {
            return name;
        }

        public void toggleChecked() {

            checked = !checked;
        }
    }

    /**
     * Caches a row's views in the row tag, so recycled rows skip findViewById and
     * deselectOtherItems can reach each visible checkbox.
     */
    private class FileInfoViewHolder {

        public FileInfoViewHolder() {

        }

        public FileInfoViewHolder(TextView tv, ImageView iv, CheckBox cb) {
            checkBox = cb;
            textView = tv;
            imageView = iv;
        }

        private TextView textView;
        private CheckBox checkBox;
        private ImageView imageView;

        public CheckBox getCheckBox() {
            return checkBox;
        }

        public void setCheckBox(CheckBox checkBox) {
            this.checkBox = checkBox;
        }

        public TextView getTextView() {
            return textView;
        }

        public void setTextView(TextView textView) {
            this.textView = textView;
        }
        public ImageView getImageView() {
            return imageView;
        }
        public void setImageView(ImageView iv) {
            this.imageView = iv;
        }
    }

    /**
     * Draws multi-select rows with a checkbox, an icon and a name. The two icons are decoded once
     * per adapter, which means once per listing.
     */
    private class FileInfoArrayAdapter extends ArrayAdapter<FileInfo> {

        private LayoutInflater inflater;
        private Bitmap folderImage;
        private Bitmap fileImage;

        public FileInfoArrayAdapter(Context context,
                List<FileInfo> objects) {
            super(context, R.layout.selectfolder_dialog_row, R.id.fdrowtext, objects);
            inflater = LayoutInflater.from(context);
            // Load images
            folderImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.folder);
            fileImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.file);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            FileInfoViewHolder fiViewHolder = null;
            TextView tv;
            CheckBox cb ;
            ImageView iv;

            FileInfo fi = this.getItem(position);

            // A new row gets its views cached and a single click listener; recycled rows reuse
            // both.
            if (row == null) {
                row = inflater.inflate(R.layout.selectfolder_dialog_row,
                        null);
                tv = (TextView)row.findViewById(R.id.fdrowtext);
                cb = (CheckBox)row.findViewById(R.id.checkbox);
                iv = (ImageView)row.findViewById(R.id.fdrowimage);

                fiViewHolder = new FileInfoViewHolder(tv, iv, cb);

                row.setTag(fiViewHolder);
                cb.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v;
                        boolean checked = cb.isChecked();
                        // The FileInfo comes from the checkbox tag, which is reset on every bind,
                        // so a recycled row updates the item it currently shows.
                        FileInfo fiInfo = (FileInfo) cb.getTag();
                        fiInfo.setChecked(checked);
                        // Deselect other items once the maximum folder count is reached
                        deselectOtherItems(fiInfo); 
                    }
                });

            } 
            else {
                fiViewHolder = (FileInfoViewHolder) row.getTag();
                cb = fiViewHolder.getCheckBox();
                tv = fiViewHolder.getTextView();
                iv = fiViewHolder.getImageView();
            }
            String name = fi.getName();

            if (!multiSelect) {
                cb.setVisibility(View.INVISIBLE);
            }
            else {

                // Boxes are hidden on files in folder mode, on folders in file modes, and on the /
                // and ../ entries.
                if ((selectionMode == 2 && fi.imageID == R.drawable.file) || 
                        ((selectionMode != 2 && fi.imageID == R.drawable.folder)) || 
                        name.equals("/") || name.equals("../") )
                    cb.setVisibility(View.INVISIBLE);
                else
                    cb.setVisibility(View.VISIBLE);
            }

            cb.setChecked(fi.isChecked());
            // The tag is refreshed before any click can happen, because the listener above depends
            // on it.
            cb.setTag(fi);
            cb.setChecked(fi.isChecked());

            tv.setText(fi.getName());

            int imageID = fi.getImageID();
            iv.setId(imageID);

            // Every id other than the folder drawable shows the file image.
            if (imageID == R.drawable.folder)
                iv.setImageBitmap(folderImage);
            else 
                iv.setImageBitmap(fileImage);

            return(row);
        }
    }

    private void deselectOtherItems(FileInfo fi) {
        // When the maximum folder count is reached, uncheck every visible item other than fi

        if (multiSelect && selectedFoldersList != null) {
            // The count is that of selectedFoldersList as last saved by saveCheckedItems, not of
            // boxes ticked since then. With a cap of 2 and two saved folders, any new tick clears
            // the others on screen.
            if (folderMaxCount <= 0 || selectedFoldersList.size() < folderMaxCount) {
                return;
            }
        }
        else {
            return;
        }

        ListView LV = getListView();
        int topIndex = LV.getFirstVisiblePosition();
        int numIndex = LV.getChildCount();

        // Only on-screen rows are touched; items scrolled out of view keep their flags. Rows are
        // matched by name, so fi itself stays ticked.
        for (int i = 0; i < numIndex; i++) {

            View vv = LV.getChildAt(i);
            if (vv != null) {
                FileInfoViewHolder fiHolder = (FileInfoViewHolder) vv.getTag();
                CheckBox cb = (CheckBox) fiHolder.getCheckBox();
                FileInfo fiInfo = (FileInfo) cb.getTag();
                if (!(fiInfo.getName().equals(fi.getName()))) {
                    fiInfo.setChecked(false);
                    cb.setChecked(false);
                }
            }
        }                

    }
}
