/*
 * Lists backup database files, either from a chosen local folder or from a USB device, and lets
 * the user restore, delete, copy or share one of them through a context menu. onCreate reads the
 * device type, index and name from the intent extras and builds the folder spinner. It then calls
 * loadFiles, which rebuilds the shared model list, sorts it, wraps a FileAdapter in a
 * ThumbnailAdapter and reattaches the click and context-menu listeners. Opening the context menu
 * stores the row position in selectedID, which onContextItemSelected and onActivityResult later
 * use to index model. Restore ends the activity with a result bundle, while copy runs on a worker
 * thread and reports back through runOnUiThread.
 */
package com.galnevel.PathAwayPro;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.core.content.FileProvider;

import com.commonsware.cwac.cache.SimpleWebImageCache;
import com.commonsware.cwac.thumbnail.ThumbnailAdapter;
import com.commonsware.cwac.thumbnail.ThumbnailBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ViewBackups extends PWListActivity {

	private static final String TAG = "ViewBackups";
	
    /**
     * Item ids passed to menu.add when the context menu is built, and matched again in
     * onContextItemSelected.
     */
    private final static int MENU_RESTORE = 1;
    private final static int MENU_DELETE = 2;
    private final static int MENU_COPYTOFOLDER = 3;
    private final static int MENU_SHARE = 4;
    /**
     * Request code used by selectCopyToFolder and checked in onActivityResult before a copy is
     * started.
     */
    private static final int
        SELECTFILE_ACTIVITY = 10;

    /**
     * Row view ids handed to ThumbnailAdapter as the image slots of each row.
     */
    private static final int[] IMAGE_IDS = { R.id.avatar };
	/**
	 * Adapter actually set on the list. It keeps its previous value, or null, if construction
	 * throws in loadFiles, and refreshList and mUpdateFileInfoResults call notifyDataSetChanged on
	 * it.
	 */
	private ThumbnailAdapter thumbs=null;
	/**
	 * Backing list shared with FileAdapter, whose constructor passes it to ArrayAdapter.
	 * Context-menu actions index it by selectedID, so it must hold the same order the list showed.
	 */
	private ArrayList<FileEntry> model = null;

	/**
	 * Reset to 0 on every load and set only by the USB branch from getUSBFileList; it is used to
	 * clamp lastTopVisItem.
	 */
	int itemCount;
	
	NativeLib nativeLib;
	
    /**
     * Footer holding a button and a progress view; tapping the button flips to the progress view
     * with showNext.
     */
    private ViewSwitcher switcher;
    public boolean initializing = true;
    /**
     * When true, rows show their bulk-edit checkbox group, both in populateFrom and in
     * showOrHideBulkCheckBoxes.
     */
    private boolean inModeration = false;
    /**
     * Position of the row whose context menu was opened; rowID receives the same value.
     */
    public int selectedID = 0;
    public int rowID = 0;
    /**
     * Folder path that file names are appended to directly, so it must end with a separator;
     * external folders get "/" added in the spinner code for this reason.
     */
    String gBackupFolder = "";
    /**
     * Created with the activity, so it posts to the UI thread; summary worker threads use it to
     * trigger adapter refreshes.
     */
    private final Handler mHandler = new Handler();
	/**
	 * List position restored after a reload; -1 means none, and loadFiles clamps it below
	 * itemCount.
	 */
	private int lastTopVisItem = -1;
	ListActivity thisactivity;
	/**
	 * Set by loadFiles when a summary thread is running; the bgGetAllSummaries loop checks it on
	 * each pass and clears it when it ends.
	 */
	private boolean mCancelSummaryThread = false;
	private boolean mProcessingSummaryThread = false;
	/**
	 * Device type 1 lists USB files in loadFiles; type 0 selects the local-file branches of
	 * delete, restore, share and copy.
	 */
	int gSelectedDeviceIndex = -1;
	int gSelectedDeviceType = 0;
	String gDeviceName = "";
	
    /**
     * Sorts descending by modification time and compares explicitly rather than subtracting, so
     * large long values cannot overflow an int result; e.g. modDate 2000 against 1000 returns -1,
     * putting the newer file first.
     */
    Comparator<FileEntry> DATENEWEST_ORDER = new Comparator<FileEntry>() {
    	public int compare(FileEntry fe1, FileEntry fe2) {
    		long ldatemodified1 = fe1.modDate;
    		long ldatemodified2 = fe2.modDate;
 
    		return (ldatemodified1 > ldatemodified2 ? -1 : (ldatemodified1 < ldatemodified2 ? 1 : 0));
    	}
    };

    /**
     * Case-insensitive name order, so "a.db" sorts before "B.db".
     */
    Comparator<FileEntry> ALPHABETICAL_ORDER1 = new Comparator<FileEntry>() {
    	public int compare(FileEntry fe1, FileEntry fe2) {
    		String subject1 = fe1.fileName;
    		String subject2 = fe2.fileName;
    		
    		int res = String.CASE_INSENSITIVE_ORDER.compare(subject1, subject2);
    		return res;
    	}
    };

    /**
     * Chooses the order in sortList: 0 is newest first, 1 is alphabetical, and any other value
     * leaves the listing order.
     */
    int gSortBy = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		thisactivity = this;		
        setContentView(R.layout.viewbackupslist);

		// The launching intent must carry extras; the defaults apply only to missing keys, not to
		// a missing bundle.
		Bundle extras = getIntent().getExtras();
		gSelectedDeviceType = extras.getInt("deviceType", 0);
		gSelectedDeviceIndex = extras.getInt("deviceIndex", -1);
		gDeviceName = extras.getString("deviceName", "");

        PathAwayApp app = (PathAwayApp) getApplicationContext();
        nativeLib = Globals.getNativeLib();      
        nativeLib.setActiveActivity(this);
        
        // Must be set before initFolderListSpinner, which compares external folders against it to
        // choose the default spinner item.
        gBackupFolder = Globals.getBackupFolder();

        switcher = new ViewSwitcher(this);
        

        // The footer button flips the switcher to its progress view; loadFiles removes the
        // switcher as a footer on each load.
        Button btn = (Button) View.inflate(this, R.layout.list_footer_btn, null);

        btn.setText("load_more");
        btn.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                switcher.showNext();
            }
        });

        View loadingView = View.inflate(this, R.layout.list_footer_progress, null);
        switcher.addView(btn);
        switcher.addView(loadingView);
        
        // Built before the first load. The spinner's initial selection reloads only if the
        // selected folder differs from gBackupFolder, so the startup listing is not loaded twice.
        initFolderListSpinner();
        
 	    loadFiles(gSelectedDeviceType, false, false);
	   		
	   	// This edition hides the image back button and shows the text back button instead.
	   	if (Globals.edition == 17) {
	   		ImageButton btnBack = (ImageButton) findViewById(R.id.back);
	   		btnBack.setVisibility(View.GONE);
	   		
	   		Button btnBack1 = (Button) findViewById(R.id.backtextbutton);
	   		btnBack1.setVisibility(View.VISIBLE);
	   		
	   	}
    }

    /**
     * Covers only rows currently on screen, since getChildCount counts visible children. Each
     * row's view id is used as its model index, and any failure in restoring the check state is
     * swallowed so the group is still shown.
     */
    protected void showOrHideBulkCheckBoxes() {
   		ListView listView = getListView();
   		int count =  listView.getChildCount();
   		for(int index = 0; index < count; index++){
           View v = listView.getChildAt(index);
           RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.bulkEditGroup);
           if (inModeration == true) {
        	   //set the checkboxes correctly
        	   try {
	        	   int pos = v.getId();
	   	           FileEntry subjectEntry = model.get(pos);
	   	           boolean currentCheckState = subjectEntry.state;
	               
	   	           CheckBox bulkCheckBox = (CheckBox) rl.findViewById(R.id.bulkCheck);
	               if (currentCheckState) 
	            	   bulkCheckBox.setChecked(currentCheckState);
	               else
	            	   bulkCheckBox.setChecked(false);
        	   }
        	   catch (Exception e) {
        	   }
               showBulkCheckBoxes(rl);
           }
           else {
        	   hideBulkCheckBoxes(rl);
           }
   		}

    }
    /**
     * Fades the group out while sliding it right by its own width over 500 ms. Visibility becomes
     * GONE right after the animation starts.
     */
    protected void hideBulkCheckBoxes(RelativeLayout rl) { 
    	
    	AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(1.0f,0.0f);
        animation.setDuration(500);
        set.addAnimation(animation);


        //percent fromXDelta/toXDelta - multiplies the width of the object to determine pixels to animate by 
        animation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 1.0f,      //fromXDelta.toXDelta
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);     //fromYDelta,toYDelta
        animation.setDuration(500);
        set.addAnimation(animation);
    
        rl.startAnimation(set);    	   

        rl.setVisibility(View.GONE);
        
    }

    /**
     * Makes the group visible first so it is drawn while it fades in and slides back from one
     * width to the right.
     */
    protected void showBulkCheckBoxes(RelativeLayout rl) {   	   
   	
    	AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(0.0f,1.0f);
        animation.setDuration(500);
        set.addAnimation(animation);


        //percent fromXDelta/toXDelta - multiplies the width of the object to determine pixels to animate by 
        animation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 1.0f,Animation.RELATIVE_TO_SELF, 0.0f,      //fromXDelta.toXDelta
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);     //fromYDelta,toYDelta
        animation.setDuration(500);
        set.addAnimation(animation);
    
        rl.setVisibility(View.VISIBLE);
        rl.startAnimation(set);	
   
    }

    
    /**
     * Entry 0 is always the backup folder and external folder i sits at position i+1;
     * onItemSelected relies on this to map position p back to external folder p-1. Returns the
     * list size, e.g. 1 with no external folders and 3 with two.
     */
    private int initFolderListSpinner() {
    	// Stays 0, the backup folder, unless an external folder equals gBackupFolder.
    	int flistDefaultItem = 0;
		Spinner spinner = (Spinner) findViewById(R.id.foldersID);
		int index = 0;
		ArrayList<String> flist;
		flist = new ArrayList<String>();
		flist.clear();
		flist.add(Globals.getBackupFolder());

		int totFolders = Globals.getExternalFolderCount();
		if (totFolders > 0) {
			for (int i = 0; i < totFolders; i++) {
				index = flist.size(); //add at end of list
				// The trailing "/" lets the equality check match gBackupFolder and lets file names
				// be appended directly later.
				String extFolderName = Globals.getExternalFolder(i) + "/";
				if (extFolderName.equals(gBackupFolder)) 
					flistDefaultItem = index;
				flist.add(extFolderName);
			}
		}

		ArrayAdapter ftadapter = null;
	
		ftadapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, flist);
		
		// Specify the layout to use when the list of choices appears
		ftadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spinner.setAdapter(ftadapter);
		spinner.setSelection(flistDefaultItem);
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Maps the spinner position back to a folder path and reloads only when the folder
				// actually changes.
				String newBackupFolder = "";
				if (position != 0)
					newBackupFolder = Globals.getExternalFolder(position-1) + "/";
				else
					newBackupFolder = Globals.getBackupFolder();
				if (!gBackupFolder.equals(newBackupFolder)) {
					gBackupFolder = newBackupFolder;
					reloadListFiles();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		return ++index;

    }


    
    /**
     * Rebuilds into a fresh model list rather than clearing the old one in place.
     */
    private void reloadListFiles() {
    	loadFiles(gSelectedDeviceType, false, false);
    }
    
    /**
     * With fullRefresh the existing list is cleared in place, otherwise a new list is made. It
     * fills the list from USB or from the folder, sorts it and attaches a new adapter and
     * listeners, returning false only when the folder cannot be listed.
     */
    private boolean loadFiles(int deviceType, boolean recurse, boolean fullRefresh) {

		// Asks a running summary thread to stop before the list it reads is replaced.
		if (mProcessingSummaryThread)
			mCancelSummaryThread = true;

    	
		if (fullRefresh) {
			if (model != null)
				model.clear();
		} else {
			model = null;
		}
		
    	if (model == null) {
    		model = new ArrayList<FileEntry>();
    	}
    	itemCount = 0;
    	
    	// Outside debug builds, only files whose names start with this operator-mode database name
    	// are listed.
    	String defaultDBName = Globals.getDBNameForOperatorMode(nativeLib.getOperatorMode());
    	    	
    	// The USB helper returns a count, and each entry's name, date and size are then fetched by
    	// index.
    	if (deviceType == 1){
    		itemCount = Globals.gUSBSupport.getUSBFileList(gSelectedDeviceIndex); 
			for (int i = 0; i < itemCount; i++) {
				if (model == null) {
					model = new ArrayList<FileEntry>();
				}
				model.add(new FileEntry(i, Globals.gUSBSupport.getUSBFileListName(i),
						Globals.gUSBSupport.getUSBFileModifiedDate(i), Globals.gUSBSupport.getUSBFileListSize(i)));
			}
    	}
    	else {  //Internal File Browser
    		Globals.LogD(TAG, "Backup Folder: " + gBackupFolder);
    		int modelIndex = 0;
    		File dir = new File(gBackupFolder);
    		File[] files = dir.listFiles();
    		// listFiles gives null when the folder is missing or cannot be listed; the method then
    		// clears the list adapter and returns before the sort and listeners are set up again.
    		if (files == null) {
    			setListAdapter(null);
    			return false;
    		}
    		if (files != null) {
    			for (File file : files) {
    				String fileName = file.getName();
    				Globals.LogD(TAG, "Backup: " + fileName + " canRead:" + file.canRead() + " isDir: " + file.isDirectory());
    				// Unreadable entries and directories are skipped.
    				if (file.canRead() && !file.isDirectory()) {
    					if (!Globals.DEBUG && !fileName.startsWith(defaultDBName))
    						continue;
    					
    					long modified = 0l;
    					
    					// Only .db, .bak and .bak1 files are kept; modelIndex counts only accepted
    					// files, so FileEntry.index stays dense before sorting.
    					if ((fileName.endsWith(".db")) ||
    					   	(fileName.endsWith(".bak")) ||
    					   	(fileName.endsWith(".bak1")) ) 
    					{
        					modified = file.lastModified();
        					long size = file.length();
        					
    						if (model == null) {
    							model = new ArrayList<FileEntry>();
    		  				}
    						model.add(new FileEntry(modelIndex, fileName, modified, size));
    						modelIndex++;
    					}
    				}
    			}
    		}
			
		}
    	
    	// Sorted before the adapter is built, so list positions match model positions used by the
    	// context menu.
    	sortList();

    	ListView listView = (ListView)findViewById(android.R.id.list);
        listView.removeFooterView(switcher);

		try {
	        // Any failure here is only logged, and whatever thumbs already holds is set as the
	        // list adapter.
	        ThumbnailBus bus = new ThumbnailBus();
	        
			thumbs = new ThumbnailAdapter(this,
										  new FileAdapter(),
										  new SimpleWebImageCache(null, null, 101, bus),
			                              IMAGE_IDS);
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        this.setListAdapter(thumbs);

        // A tap opens the row's context menu. The child index is the adapter position minus the
        // first visible position, because only on-screen rows exist as children.
        listView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
               	v = parent.getChildAt(position - parent.getFirstVisiblePosition());
               	if (v != null) {
               		if (v != null) {
               			parent.showContextMenuForChild(v);
               		}
               	}
            }
        });
        // Stores the pressed position before building the menu so the chosen action can find the
        // entry; a non-adapter menu info returns with no menu items.
        listView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
        	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo info;
                try {
                    info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                } catch (ClassCastException e) {
                    return;
                }
                selectedID = rowID = info.position;

            	menu.setHeaderTitle(getResources().getText(R.string.optionsstring));
            	menu.add(0, MENU_RESTORE, 0, getResources().getText(R.string.restorestring));
            	menu.add(0, MENU_DELETE, 0, getResources().getText(R.string.pw42deletestring));
            	menu.add(0, MENU_COPYTOFOLDER, 0, "Copy to folder");
            	menu.add(0, MENU_SHARE, 0, "Share");
            } 
        });
        
		// Runs after the adapter is set so visible rows match the current bulk-edit mode.
		showOrHideBulkCheckBoxes();
		
		if (lastTopVisItem >= itemCount) {
			this.lastTopVisItem = itemCount -1;
		}
		if (lastTopVisItem >= 0) {
			listView.setSelection(lastTopVisItem);
		}

        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
    	ListView listView = getListView();
        FileEntry entry = model.get(selectedID);
    	String fileName = entry.fileName;

    	
        switch (aItem.getItemId()) {
            case MENU_RESTORE:
                confirmRestore(fileName);
                return true;
            	
            case MENU_DELETE:
                confirmDelete(fileName);
                return true;

            case MENU_COPYTOFOLDER:
            	selectCopyToFolder(fileName);
                break;
                
                
            case MENU_SHARE:
            	fileShare(fileName); 
                break;
                
        }
        return false;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    
	/**
	 * Sorts model in place with the comparator gSortBy selects and returns gSortBy.
	 */
	int sortList() {
		if (gSortBy == 0) {
			Collections.sort(model, DATENEWEST_ORDER);
		}
		else if (gSortBy == 1) {
			Collections.sort(model, ALPHABETICAL_ORDER1);
		}
		return gSortBy;
	}

	
	/**
	 * Hands the current model over to the next instance across a configuration change.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return model;
	}

    /**
     * Logs the throwable and shows its text in an error dialog.
     */
    private void goBlooey(Throwable t) {
        Log.e("PW", "Exception!", t);
        new AlertDialog.Builder(this).setTitle("Error").setMessage(t.toString()).setPositiveButton("OK", null).show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

	/**
	 * Acts only on a successful folder pick. It copies the entry chosen from the context menu into
	 * the first selected folder, and only for local files.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (data != null) {
			data.getExtras();
			if (requestCode == SELECTFILE_ACTIVITY && resultCode == RESULT_OK) {
        		String[] folderList = Globals.gSelectedFoldersList;
        		String fileName = model.get(selectedID).fileName;
    	    	if (gSelectedDeviceType == 0)
    	    		copyToFolder(fileName, folderList[0]);
    	    	else
    	    		Globals.messageBoxOK(this, "Copy to Folder", "Not available yet");
			}
		}
	}

	/**
	 * Clears and refills model in place, then tells the adapter the data changed.
	 */
	void refreshList() {
		loadFiles(gSelectedDeviceType, false, true);
		thumbs.notifyDataSetChanged();
	}
	
	/**
	 * Returns 0 on success and -1 on failure. A false result from delete is turned into an
	 * IOException, so every failure takes the same logging and message path.
	 */
	public int pwDeleteFile(String fileName) {
		try {
			File file = new File(gBackupFolder + fileName); 
			if (!file.delete())
				throw new IOException("File could not be deleted");
			Globals.messageBoxOK(this, "Delete File", "File Deleted Successfully");
			refreshList();
		} catch (Exception e) {
			String msg = "Failed to delete File " + fileName;
			Globals.LogException("PathAway", msg, e);
			Globals.messageBoxOK(this, "Delete File", msg + "\n" + e.getMessage());
			return -1;
		}
		
		return 0;
	}

	/**
	 * Opens the folder picker at the backup file's parent folder, limited to one writable folder
	 * with no multi-select.
	 */
	private void selectCopyToFolder(String filename) {

		Intent intent = new Intent(getBaseContext(), FileDialog.class);
		
		String[] foldersList = new String[1];
		foldersList[0] = new File(gBackupFolder + filename).getParent();
		
		intent.putExtra("START_PATH", foldersList[0]);
		intent.putExtra("START_FILE", filename);
		intent.putExtra("FOLDER_LIST", foldersList);
		intent.putExtra("FOLDER_MAXCOUNT", 1);
		intent.putExtra("SELECTION_MODE", 2);
		intent.putExtra("MULTI_SELECT", false);
		intent.putExtra("MUST_BE_WRITABLE", true);
		startActivityForResult(intent, SELECTFILE_ACTIVITY);
	}

	
	/**
	 * A result of 0 from the USB helper means success, after which the list is reloaded; otherwise
	 * the helper's last error message is shown.
	 */
	void USBDeleteFile(String fileName) {
		if (Globals.gUSBSupport.deleteFileByName(gSelectedDeviceIndex, gDeviceName, fileName, false) == 0) {
			reloadListFiles();
			Globals.messageBoxOK(this, "Delete File","File successfully Deleted");
		}
		else {
			Globals.messageBoxOK(this, "Delete File","Failed to Delete file: " + Globals.gUSBSupport.lastErrorMessage);
		}
		
	}
	

	/**
	 * The prompt resource is split on "|", with parts 1 and 2 used as title and message, so it
	 * needs at least three parts; e.g. "x|Delete|Sure?" gives title "Delete" and message "Sure?".
	 */
	private void confirmDelete(final String name) {
				
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
        
		String prompts = (String) getResources().getString(R.string.deleteconfirmalert);
        
        String[] sp = prompts.split("\\|");
    
        String title = sp[1];
        String message = sp[2];
        
        ad.setTitle(title);
        ad.setMessage(message);

        ad.setPositiveButton(R.string.pw4remindermessageyesbutton, 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Local files are deleted through the file system, and
										// other device types through the USB helper.
										if (gSelectedDeviceType == 0) {
											pwDeleteFile(name);
										} else {
											USBDeleteFile(name);
										}
		    			}});
        ad.setNegativeButton(R.string.pw4remindermessagenobutton, 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}});
        ad.setCancelable(true);
        ad.create().show();
        	
   
	}

	/**
	 * Performs no restore itself. It returns the folder and file name to the caller with
	 * returnStatus RESTOREBACKUP and closes this screen.
	 */
	public void pwRestoreFile (String fileName) {
		Bundle bundle = new Bundle();
        bundle.putString("returnStatus", "RESTOREBACKUP");
        bundle.putString("folder", gBackupFolder);
        bundle.putString("fileName", fileName);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
		finish();

	}

	/**
	 * Restore is offered only for local files; other device types get a message instead.
	 */
	private void confirmRestore(final String name) {
				
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
    
        String title = "Restore from Backup";
        String message = "Are you sure you want to restore from " +
        		"this backup. This will overwrite any changes to the current data.";
        
        ad.setTitle(title);
        ad.setMessage(message);

        ad.setPositiveButton(R.string.pw4remindermessageyesbutton, 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										if (gSelectedDeviceType == 0)
											pwRestoreFile(name);
										else
											Globals.messageBoxOK(ViewBackups.this, "Restore from Backup",
													"Not available yet");
		    			}});
        ad.setNegativeButton(R.string.pw4remindermessagenobutton, 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}});
        ad.setCancelable(true);
        ad.create().show();
        	
   
	}

	/**
	 * The authority is the package name plus ".provider", and it must match a FileProvider
	 * declared for the app. The read-grant flag lets the receiving app open the content URI, and
	 * any failure is logged and shown as a toast.
	 */
	void fileShare(String fileName) 
	{
		if (gSelectedDeviceType == 0) {
			try {
				String strPackageName = getApplicationContext().getPackageName();
				String authority = strPackageName + ".provider";
				File testfile = new File(gBackupFolder + fileName);
				Uri testuri = FileProvider.getUriForFile(getBaseContext(),
						authority, testfile);
				Intent email = new Intent(Intent.ACTION_SEND);

				email.setType("*/*");
				email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name)
						+ " Share Database");
				email.putExtra(Intent.EXTRA_STREAM, testuri);

				email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(Intent.createChooser(email, getString(R.string.app_name)
						+ " Share Database"));
			} 
			catch (Exception e) {
				Globals.LogException("ViewBackups", "Error Sharing: ", e);
				Toast.makeText(getApplicationContext(), "Error Sharing:\n" + e.getMessage(), Toast.LENGTH_LONG).show();
			}
		} else {
			Globals.messageBoxOK(this, "Share File","Not available yet");
		}
	}

	/**
	 * Shows a progress dialog and copies on a worker thread. The dialog's cancel button only
	 * dismisses the dialog, and the copy thread keeps running.
	 */
	private void copyToFolder(final String name, final String toFolder) {
    	
			PathAwayApp.createProgressDialog(this, "Copy to Folder", name);
			PathAwayApp.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, this
					.getText(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							PathAwayApp app = (PathAwayApp) getApplicationContext();
							dialog.dismiss();
							
						}
					});
        
		PathAwayApp.progressDialog.show();
		
        Thread thread = new Thread() {
        	public void run() {
        		
        		File file = new File(gBackupFolder + name);
        		
				// Adds a trailing "/" if missing, so "/sdcard/x" becomes "/sdcard/x/" before the
				// file name is appended.
				String toFolderName = !toFolder.endsWith("/") ? toFolder + "/" : toFolder;
				String toFileName = toFolderName + name;
				int err = 0;
				try {
					DBFile driveFile = new DBFile();
					// A return of 0 means success; any other value is reported together with the
					// helper's lastErrorMessage.
					err = driveFile.copyDatabase(gBackupFolder + name, toFileName);
					final String errorMessage = driveFile.lastErrorMessage; 
					
	        	    final int err2 = err;
					
	    			// Dialog updates must run on the UI thread, so both the success and failure
	    			// paths post back through runOnUiThread.
	    			runOnUiThread(new Runnable() {
	                    public void run() {
	                	   	PathAwayApp.finishProgress();
	                	   	if (err2 == 0)
	                	   		Globals.messageBoxOK(ViewBackups.this, "Copy Database", "Database copied to " + toFolder);
	                	   	else
	    						Globals.messageBoxOK(ViewBackups.this, "Copy Database", "Error copying database to " + toFolder + ".\n" + errorMessage);

	                    }
	                });
				} catch (Exception e) {
					Globals.LogException(TAG, "Error copying database to " + toFolder, e);

	    			runOnUiThread(new Runnable() {
	                    public void run() {
	                	   	PathAwayApp.finishProgress();
	                	   	Globals.messageBoxOK(ViewBackups.this, "Copy Database", "Error copying database to " + toFolder);
	                    }
	                });
					
				}
				
        	}
        };
        thread.start();
        
	}
	
	/**
	 * Takes a full path, not a name relative to gBackupFolder, and returns File.length narrowed to
	 * int; a missing file gives 0.
	 */
	private int iGetFileSize(String fileName) {
    	int fileLen = 0;
    	File file = new File(fileName);
		
		fileLen = (int) file.length();
		
		return fileLen;
	}
	
	/**
	 * Array adapter backed directly by model, reusing row views through a FileEntryWrapper stored
	 * in each view's tag.
	 */
	class FileAdapter extends ArrayAdapter<FileEntry> {
		FileAdapter() {
			super(ViewBackups.this, R.layout.row, model);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FileEntryWrapper wrapper = null;

			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.row, null);
				wrapper = new FileEntryWrapper(convertView);
				convertView.setTag(wrapper);
			}
			else
	            wrapper = (FileEntryWrapper)convertView.getTag();
		
			FileEntry currentEntry = getItem(position);
			convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_bg_selector));
			wrapper.populateFrom(currentEntry, position);
			return(convertView);
		}
	}   
	
	/**
	 * Row holder that looks up each child view once on first use and caches it.
	 */
	class FileEntryWrapper {
		private TextView title = null;
		private TextView comment = null;
		
		// fields specifically for moderation
		private CheckBox bulkCheck = null;
		private RelativeLayout bulkEditGroup = null;

		private View row = null;

    	FileEntryWrapper(View row) {
    		this.row = row;
    	}

			/**
			 * Sizes use decimal units, with above 1e9 as gb, above 1e6 as mb, below 1000 as bytes
			 * and kb otherwise. E.g. 2500000 bytes gives "2mb (2500000)", and modDate is divided
			 * by 1000 to pass seconds.
			 */
			void populateFrom(FileEntry entry, int position) {
			
			getTitle().setText(entry.fileName);
			
			String prettyDate = Globals.getPrettyDateTime(entry.modDate / 1000, false);
			
			String size = "";
			long divisor = 1;
			
			if (entry.fileSize > 1000000) {
				if (entry.fileSize > 1000000000) {
					divisor = 1000000000;
					size = "gb";
				}
				else {
					divisor = 1000000;					
					size = "mb";
				}
			}
			else {
				if (entry.fileSize < 1000)
					size = "bytes";
				else {
					divisor = 1000;					
					size = "kb";
				}
			}
				
			long lsize = entry.fileSize / divisor ;
			long sizeLength = entry.fileSize; 
			
			size = lsize + size + " (" + sizeLength + ")";
			
			String summary = prettyDate + " - " + size; 
			// The built summary is cached on the entry, which getSummaryStr later returns.
			entry.desc = summary;
			getComment().setText(summary);

			if (inModeration)
	 			getBulkEditGroup().setVisibility(View.VISIBLE);
			else
	 			getBulkEditGroup().setVisibility(View.GONE);
	 			
			// Every bind clears the entry's check state and its checkbox, so checks do not survive
			// a row being rebound.
			entry.state = false;
			getBulkCheck().setChecked(false);
			
			getBulkCheck().setTag(Integer.valueOf(position));

			// Looks the entry up through the list at the bound position and stores the new check
			// state on it; errors are ignored.
			getBulkCheck().setOnClickListener( new CheckBox.OnClickListener() {          
		        public void onClick( View view ) {
		        	ListView lv = getListView();
		        	
		        	try {
			        	FileEntry subjectEntry = (FileEntry)lv.getItemAtPosition(position);
			        	
		            	boolean newCheckState = getBulkCheck().isChecked();
		            	if (subjectEntry != null) {
			            	subjectEntry.state = newCheckState;
		            	}
		        	}
		        	catch (Exception e) {
		        		//do nothing in case model is no longer active
		        	}
		        }
			});			
				
		}

		TextView getComment() {
			if (comment == null) {
				comment = (TextView) row.findViewById(R.id.comment);
			}
			
			return comment;
		}
		
		TextView getTitle() {
			if (title == null) {
				title = (TextView) row.findViewById(R.id.postTitle);

			}
			
			return title;
		}

		CheckBox getBulkCheck() {
			if (bulkCheck == null) {
				bulkCheck = (CheckBox) row.findViewById(R.id.bulkCheck);
			}
			
			return bulkCheck;
		}

		RelativeLayout getBulkEditGroup() {
			if (bulkEditGroup == null) {
				bulkEditGroup = (RelativeLayout) row.findViewById(R.id.bulkEditGroup);
			}
			
			return bulkEditGroup;
		}

		
	}

	/**
	 * One listed file. index is its position at load time, before sorting; state holds the
	 * bulk-edit check and desc the summary text.
	 */
	class FileEntry {
	    String fileName;
	    long modDate;
	    long fileSize;
	    int index;
	    String desc = "";
	    boolean state = false;
	    
	    FileEntry(int index, String fileName, long modDate, long fileSize) {
	    	this.index = index;
	    	this.fileName = fileName;
	    	this.modDate = modDate;
	    	this.fileSize = fileSize;
	    }
	}
	
	
	private void editNewInfo() {
	}
	
	@Override
	public void saveChanges() {
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	
	/**
	 * Writes the summary onto the entry at that list position and stores the entry back into model
	 * at the same index.
	 */
	private void updateSummary(int position, String summaryStr) {
		ListView lv = getListView();
        FileEntry subjectEntry = (FileEntry)lv.getItemAtPosition(position);
        subjectEntry.desc = summaryStr;
        model.set(position, subjectEntry);
	}

	
	private String getSummaryStr(int position, FileEntry entry) {
		String descStr = entry.desc;
		return descStr;
	}

	/**
	 * Runs on a worker thread: it refreshes the entry's desc and then posts a list refresh to the
	 * UI thread through mHandler.
	 */
	private void thGetSummary(int position) {
		FileEntry subjectEntry = model.get(position);
		String summaryStr = getSummaryStr(position, subjectEntry);
		
		subjectEntry.desc = summaryStr;
		mHandler.post(mUpdateFileInfoResults);

	}

	/**
	 * Posted from summary threads so notifyDataSetChanged runs on the UI thread.
	 */
	final Runnable mUpdateFileInfoResults = new Runnable() {
	    public void run() {
	    	thumbs.notifyDataSetChanged();
	    }
	};

	/**
	 * Computes one row's summary on a new thread.
	 */
	private void bgGetSummary(final int position) {
		Thread t = new Thread() {
			public void run() {
				thGetSummary(position);
			}
		};
		
		t.start();
	}

	/**
	 * Walks the first qty entries until cancelled. It clears both flags when it ends, so a later
	 * loadFiles asks for cancellation only while a thread is running.
	 */
	private void bgGetAllSummaries(final int qty) {
		mProcessingSummaryThread = true;
		
		Thread t = new Thread() {
			public void run() {
				for (int i = 0; i < qty && mCancelSummaryThread == false; i++) {

					thGetSummary(i);
				}

				mCancelSummaryThread = false;
				mProcessingSummaryThread = false;
			
			}
		};
		
		t.start();
	}

	

}
