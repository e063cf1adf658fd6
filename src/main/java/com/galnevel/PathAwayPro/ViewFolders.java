/*
 * Shows the folders registered with the native library as a list, where each row has a checkbox
 * for the folder's active state and a context menu to remove or activate it, and a button adds
 * folders through a picker. loadFiles reads the folder count and each folder's name and state
 * strings from nativeLib into model, then wraps a FileAdapter over model in a ThumbnailAdapter and
 * sets it as the list adapter. Picker results return through onActivityResult and reach
 * modifyRegisteredFolders, which compares them with origFolderList, updates nativeLib and reloads
 * the list. Checkbox changes go to nativeLib at once, and onStop asks it to save the folder
 * preferences. The summary threads share model with the adapter and coordinate through the two
 * summary flags.
 */
package com.galnevel.PathAwayPro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.commonsware.cwac.cache.SimpleWebImageCache;
import com.commonsware.cwac.thumbnail.ThumbnailAdapter;
import com.commonsware.cwac.thumbnail.ThumbnailBus;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewFolders extends PWListActivity
{
  private static final String TAG = "FoldersDialog";
  String gDBType;
  /**
   * View ids that ThumbnailAdapter looks for in each row to fill with images; only the avatar view
   * is listed.
   */
  private static final int[] IMAGE_IDS={ R.id.avatar };
  /**
   * The adapter actually set on the list; it stays at its previous value, null on first load, if
   * its construction throws in loadFiles, and mUpdateFileInfoResults refreshes it.
   */
  private ThumbnailAdapter thumbs=null;
  /**
   * One FileEntry per native folder, in native index order; FileAdapter uses this same list as its
   * backing data, so loadFiles clears it in place on reloads instead of replacing it.
   */
  private ArrayList<FileEntry> model=null;
  int itemCount;
  /**
   * Folders registered before a picker edit; modifyRegisteredFolders treats null as an empty set,
   * so it removes nothing and adds every selected folder.
   */
  String[] origFolderList = null;
  ListActivity thisactivity;
  public ProgressDialog pd;
  public HashMap<String, HashMap<?, ?>> allFiles = new HashMap<String, HashMap<?, ?>>();
  private static final int MENU_ACTIVATE = 1;
  private static final int MENU_DELETE   = 2;
  private static final int MENU_ADDNEWFOLDER = 3;
  private static final int Q_MENU_ADDNEWFOLDER = 4;
  public int ID_DIALOG_MODERATING = 1;
  public int ID_DIALOG_REPLYING = 2;
  public int ID_DIALOG_DELETING = 3;
  NativeLib nativeLib;
  public  boolean initializing = true;
  /**
   * Id of the row view targeted by the context menu; populateFrom sets each row's id to its
   * FileEntry index, so this holds a native folder index.
   */
  public int selectedID = 0;
  public int rowID = 0;
  boolean loadMore = false;
  int totalFiles = 0;
  int alertsToLoad = 30;
  public Object[] origFiles;
  private ViewSwitcher switcher;
  private final Handler mHandler = new Handler();
  /**
   * First visible position saved when a context item is chosen and restored after the next reload;
   * -1 means nothing to restore.
   */
  private int lastTopVisItem = -1;
  /**
   * loadFiles raises mCancelSummaryThread to stop the loop in bgGetAllSummaries, and that thread
   * clears both flags when it exits.
   */
  private boolean mCancelSummaryThread = false;
  private boolean mProcessingSummaryThread = false;

  public int[] changedStatuses;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        thisactivity = this;
        setContentView(R.layout.viewfolderslist);
        
        Bundle extras = getIntent().getExtras();
      PathAwayApp app = (PathAwayApp)getApplicationContext();

      nativeLib = Globals.getNativeLib();
      // Registers this screen with the native library before onPostCreate runs loadFiles, which
      // queries it.
      nativeLib.setActiveActivity(this);
    }

  @Override
  public void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
    setTitle(getResources().getString(R.string.foldersstring));
          
    // Footer pair with the button added first and the progress view second, so showNext swaps the
    // button for the progress indicator.
    switcher = new ViewSwitcher(this);
    Button more = (Button) View.inflate(this, R.layout.list_footer_btn, null);
    more.setText("load_more");
    more.setOnClickListener(new View.OnClickListener() {
          
        @Override
        public void onClick(View v) 
        {
          switcher.showNext();
        }
      });
      View progress = View.inflate(this, R.layout.list_footer_progress, null);
      switcher.addView(more);
      switcher.addView(progress);
      // Not a reload, so loadFiles allocates a fresh model for the first adapter.
      loadFiles(false, false);
      
      Button addNewDbButton = (Button)findViewById(R.id.newDatabase);
      addNewDbButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          addNewFolder();
        }
      });
  }
  
  
  /**
   * Works only on the rows currently attached to the ListView; rows bound later get their group
   * shown by populateFrom, without animation.
   */
  protected void showOrHideBulkCheckBoxes()
  {
    ListView lv = getListView();
    int childcount = lv.getChildCount();
    for (int i = 0; i < (childcount); i++)
    {
      View v = lv.getChildAt(i);
      RelativeLayout rlayout = (RelativeLayout)v.findViewById(R.id.bulkEditGroup);
      showBulkCheckBoxes(rlayout);
    }
  }
  
  
  /**
   * Fades out over 500 ms while sliding right by the group's own width; AnimationSet(true) makes
   * both parts share one interpolator.
   */
  protected void hideBulkCheckBoxes(RelativeLayout rl)
  {
    AnimationSet set = new AnimationSet(true);
    
    Animation a = new AlphaAnimation(1.0f, 0.0f);
    a.setDuration(500);
    set.addAnimation(a);
    
    a = new TranslateAnimation(
               Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
               Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
             );
    a.setDuration(500);
    set.addAnimation(a);

    rl.startAnimation(set);
    rl.setVisibility(View.GONE);
  }

  /**
   * The reverse of hideBulkCheckBoxes; visibility is set before the animation starts so the
   * slide-in is drawn.
   */
  protected void showBulkCheckBoxes(RelativeLayout rl)
  {
    AnimationSet set = new AnimationSet(true);

    Animation a = new AlphaAnimation(0.0f, 1.0f);
    a.setDuration(500);
    set.addAnimation(a);
    
    a = new TranslateAnimation(
               Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
               Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
             );
    a.setDuration(500);
    set.addAnimation(a);

    rl.setVisibility(View.VISIBLE);
    rl.startAnimation(set);
  }

  
  /**
   * index is the native folder index, status is 1 for an active folder and 0 otherwise, and
   * comment holds the summary text.
   */
  class FileEntry
  {
    int index;
    String name;
    String comment;
    int status;
    
    FileEntry(int index_, String name_, int status_, String comment_)
    {
      index = index_;
      name = name_;
      status = status_;
      comment = comment_;
    }
  }
  
  
  /**
   * Reads the entry by list position and writes it back into model at the same index, so it relies
   * on list positions matching model indices.
   */
  private void updateSummary(int position, String summaryStr)
  {
    ListView lv = getListView();
    FileEntry fe = (FileEntry)lv.getItemAtPosition(position);

    fe.comment = summaryStr;
    model.set(position, fe);
  }

  
  /**
   * Runs on a worker thread; the post hands notifyDataSetChanged to mHandler, which was created
   * with the activity on the UI thread. getSummaryStr returns its second argument, so the comment
   * keeps its current text.
   */
  private void thGetSummary(int position)
  {
    FileEntry fe = model.get(position);
    
    fe.comment = getSummaryStr(position, fe.comment);
    mHandler.post(mUpdateFileInfoResults);
  }
  
  private void bgGetSummary(final int position)
  {
    Thread thread = new Thread() {
      public void run() {
        thGetSummary(position);
      }
    };
    thread.start();
  }
  
  /**
   * Walks positions 0 to itemsCount-1 unless cancelled; with itemsCount 5 and the flag raised
   * after position 2, positions 0 to 2 are processed, and then both flags reset.
   */
  private void bgGetAllSummaries(final int itemsCount)
  {
    mProcessingSummaryThread = true;
    
    Thread thread = new Thread() {
      public void run() {
        // run through the list as long as nobody has set the cancel flag
        int pos = 0;
        while ((pos < itemsCount) && (mCancelSummaryThread == false))
        {
          thGetSummary(pos);
          pos++;
        }
        
        mCancelSummaryThread = false;
        mProcessingSummaryThread = false;
      }
    };
    thread.start();
  }
  
  /**
   * With bReload true the existing model is emptied in place and refilled, otherwise a new list is
   * created. Three folders give three entries; zero folders leave model empty, and the one-slot
   * title array holds the empty-list string.
   */
  private boolean loadFiles(boolean isRefresh, boolean bReload)
  {
    // See if we have a summaryThread going. If yes, this will allocate a new model, but
    // will also tell the thread to cancel. If there isn't a thread running, this will
    // reset the model if the caller wants to reset it.
    
    if (mProcessingSummaryThread == true)
      mCancelSummaryThread = true;
    
    if (bReload == true)
    {
      if(model != null)
      {
        model.clear();
      }
    }
    else
      model = new ArrayList<FileEntry>();
    
    try 
    {
      Integer.valueOf(android.os.Build.VERSION.SDK).intValue();
    } catch (Exception e) {}

    itemCount = nativeLib.getFolderCount();
    Log.d("FoldersDialog", "Folder count: " + itemCount);
    int msgCount = itemCount;
    // Keeps the title array at least one slot long so the empty-list text has a place when the
    // native count is zero or negative.
    if (msgCount <= 0) msgCount = 1;

    String[] mailTitles = new String[msgCount];
    
    if (itemCount <= 0)
    {
      mailTitles[0] = getResources().getString(R.string.pw41emptystring);
    }
    else
    {
      for (int i=0; i<itemCount; i++) 
      {
        String folderPath = "";
        String folderName = "";
        String isDefaultStr = "0";
        int status = 0;
        int separator;
        int extension;
        
        folderName = nativeLib.getFolderInfoString(i, "name");
        String isActive = nativeLib.getFolderInfoString(i, "state");
        isDefaultStr = nativeLib.getFolderInfoString(i, "isDefault");

        // Only the exact string "1" marks a folder active; any other state string counts as
        // inactive.
        if (isActive.equals("1"))
          status = 1;
        else
          status = 0;
        
        separator = folderName.lastIndexOf('/');
        extension = folderName.lastIndexOf('.');
        
        folderPath = folderName;
        
        mailTitles[i] = folderPath;

        // Only reached as null when a reload is requested before any model exists.
        if (model == null)
          model = new ArrayList<FileEntry>();
        model.add(new FileEntry(i, (String) folderPath, status, ""));
      }
    }

    ListView listView = (ListView) findViewById(android.R.id.list);
    
    listView.removeFooterView(switcher);

    try
    {
      // Builds a new FileAdapter over the current model on every load, wrapped with an image cache
      // that reports on this bus.
      ThumbnailBus bus = new ThumbnailBus();
      
      thumbs = new ThumbnailAdapter(this, new FileAdapter(),
                                    new SimpleWebImageCache<>(null, null, 101, bus),
                                    IMAGE_IDS);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    
    setListAdapter(this.thumbs);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    {
      public void onItemClick(AdapterView<?> parent, View view,
                              int position, long id) 
      {
        // getChildAt counts only attached children, so the first visible position is subtracted;
        // position 12 with 10 first visible gives child 2, and a row scrolled out gives null.
        View row = (View)parent.getChildAt(position - parent.getFirstVisiblePosition());

        if (row != null)
          parent.showContextMenuForChild(row);
      }
    });

    listView.setOnCreateContextMenuListener( new View.OnCreateContextMenuListener() 
    {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
      {
        AdapterView.AdapterContextMenuInfo info;
        
        try 
        {
          // Only adapter-backed menus carry the row and position this listener needs; any other
          // menu info ends it without adding items.
          info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        } 
        catch (ClassCastException e) 
        {
          return;
        }

        // The row's view id, set to the folder's native index by populateFrom, not its list
        // position.
        selectedID = info.targetView.getId();
        rowID = info.position;
        
        menu.setHeaderTitle(getResources().getText(R.string.optionsstring));
        menu.add(0, MENU_DELETE,   0, getResources().getText(R.string.pw50removestring));
        menu.add(0, MENU_ACTIVATE, 0, getResources().getText(R.string.pw50activatestring));
      }
    });

    showOrHideBulkCheckBoxes();
    
    // Clamps the saved scroll spot to the new size: a saved 7 with 5 folders becomes 4, and zero
    // folders give -1, so no selection is set.
    if (lastTopVisItem >= itemCount)
      lastTopVisItem = itemCount - 1;
    
    if (lastTopVisItem >= 0)
      listView.setSelection(lastTopVisItem);
    
    return (true);
  }

  
  private int iGetFileSize(String fileName)
  {
    int fileSize = 0;
    
    return (fileSize);
  }
  
  
  private void changeFileStatus(String fileName, int index, int newStatus)
  {
  }
  
  
  private String getSummaryStr(int index, String fileName)
  {
    String summary = fileName;
    return (summary);
  }

  
  @Override
  public void onDestroy() 
  {
      super.onDestroy();
  }


  @Override
  public Object onRetainNonConfigurationInstance() 
  {
      // Hands the current model to the framework across a configuration change.
      return(model);
  }


  /**
   * Logs the throwable and shows its toString text in an error dialog with a single OK button.
   */
  private void goBlooey(Throwable t) 
  {
    Log.e("PW", "Exception!", t);
    new AlertDialog.Builder(this)
        .setTitle(R.string.errorstring)
        .setMessage(t.toString())
        .setPositiveButton(R.string.okstring, null)
        .show();
  }

  
  /**
   * Only the deleting dialog is built here: an indeterminate spinner the user cannot cancel; other
   * ids go to the superclass.
   */
  protected Dialog onCreateDialog(int id) 
  {
    if (id == ID_DIALOG_DELETING)
    {
      final ProgressDialog deletingPD = new ProgressDialog(this);
      deletingPD.setMessage(getResources().getString(R.string.deletingstring));
      deletingPD.setIndeterminate(true);
      deletingPD.setCancelable(false);
      return(deletingPD);
    }
    else
      return super.onCreateDialog(id);
  }

  
  public void onConfigurationChanged(Configuration newConfig) 
  {
    super.onConfigurationChanged(newConfig);
  }
  
  
  @Override
  public boolean onContextItemSelected(MenuItem item) 
  {
    final int itemID;

    // Captured before any action reloads the list, so loadFiles can scroll back to it.
    lastTopVisItem = getListView().getFirstVisiblePosition();
    
    itemID = item.getItemId();
    
    switch (itemID) 
    {
      case (MENU_ACTIVATE):
          break;
      case (MENU_DELETE):
        // Folder index 0 is refused with a toast and the menu counts as handled.
        if (selectedID == 0)
        {      
          Toast toast = Toast.makeText(getBaseContext(), getResources().getString(R.string.pw59systemfoldercantberemovedstring), Toast.LENGTH_LONG);
          toast.show();
          return(true);
        }
        else if (selectedID == 0)
        {      
          Toast toast = Toast.makeText(getBaseContext(), getResources().getString(R.string.pw59sdcardfoldercannotberemovedstring), Toast.LENGTH_LONG);
          toast.show();
          return(true);
        }

        // Passes the native index taken from the row id, not the list position.
        deleteFile(selectedID);
        
          break;
        default:
        return false;
    }
    return true;
  }
  
  
  /**
   * Removes the folder in the native library first, then runs the reload through runOnUiThread
   * because loadFiles changes views; this lets worker threads call it. The Thread object serves
   * only as the Runnable and is never started.
   */
  private void deleteFile(int index)
  {
    nativeLib.removeFolderByIndex(index);

    this.runOnUiThread(new Thread()
    { 
      public void run()
      {
        pd = new ProgressDialog(thisactivity);
        loadFiles(false, true);     // force a full reload or else rowID will be incorrect
      }
    });

   }

  
  //Implement our onActivityResult functionality here, and do something when our iterating activity returns
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent extras)
  {
    super.onActivityResult(requestCode, resultCode, extras);

    // Without a result intent there is no bundle or URI to read, so nothing happens.
    if (extras == null)
    {
      return;
    }
    
    //Create a bundle object
    Bundle b = extras.getExtras();
    
    // Codes 3 and 4 match addNewFolder's two picker paths; code 2 expects comment_id to hold a
    // folder index as a decimal string, and parseInt throws on anything else.
    switch(requestCode)
    {
      case 2:
        if(resultCode == RESULT_OK)
        {
          String commentID = b.getString("comment_id");
          b.getInt("position");
          if (b.getString("action").equals("delete"))
          {
            final int folderIndex = Integer.parseInt(commentID);
            new Thread()
            {
              public void run()
              {
                deleteFile(folderIndex);
              }
            }.start();
          }
        }// endif requestCode
        break;

     case 3:
        if(resultCode == RESULT_OK)
        {
          // The path picker leaves its selection in this global, and the whole list is treated as
          // the new set of registered folders.
          String[] foldersToAdd = Globals.gSelectedFoldersList;
          if (foldersToAdd != null)
          {
            modifyRegisteredFolders(foldersToAdd);
          }
        }// endif requestCode
        break;
        
    case 4:
      if (resultCode == RESULT_OK)
      {
        // The tree picker returns a single folder, converted below from its URI to a folder path.
        String[] foldersToAdd = new String[1];

        Uri treeUri = extras.getData();
        String uriPath = treeUri.getPath();

        Globals.LogD("PathAway", "URI String: " + treeUri.toString());
        Globals.LogD("PathAway", "URI PATH: " + treeUri.getPath());
        Globals.LogD("PathAway", "URI Encoded PATH: " + treeUri.getEncodedPath());
        Globals.LogD("PathAway", "URI Encoded PATH: " + treeUri.getEncodedPath());

        int takeFlagsInt = extras.getFlags();
        // Keeps only the read and write grant bits, the only ones takePersistableUriPermission
        // accepts; persisting the grant keeps access to the tree across restarts.
        takeFlagsInt &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        getContentResolver().takePersistableUriPermission(treeUri, takeFlagsInt);

        foldersToAdd[0] = Globals.convertUriToFolder(this, treeUri);
        modifyRegisteredFolders(foldersToAdd);
      }
      break;
    }// end switch(requestCode)
    
  }// end on activity result
  
  
  void addNewFolder()
  {
    int targetRequestCode;
    
    // Uses the path-based picker when the app has all-files access or runs below API 29, otherwise
    // the Storage Access Framework tree picker; the choice decides which request code comes back.
    if ((Globals.gAppNeedsAllFilesAccess == true) || (Build.VERSION.SDK_INT < 29))
    {
      targetRequestCode = 3;
      Globals.doSelectFolder(this, targetRequestCode, "Select Folder to Store Data", null, true);
    }
    else
    {
      // launch the SAF
      targetRequestCode = 4;
      Globals.doSelectFolder(this, targetRequestCode, "Select Folder to Store Data", null, false);
    }
  }
  
  
  /**
   * Exact, case-sensitive string match against each entry; a null array never matches.
   */
  protected boolean isSelectedFolder(String oneRegFolder, String[] arOtherFolders)
  {
    boolean wasFound = false;

    if (arOtherFolders == null)
      return wasFound;
    
    for(int i = 0; i < arOtherFolders.length; i++)
    {
      if (oneRegFolder.equals(arOtherFolders[i]))
        return true;
    }

    return wasFound;
  }
  
  
  /**
   * Removals run first, then additions: with original {A, B} and new {B, C}, A is removed, C is
   * added and B is left alone. The reload then refills model in place so row positions line up
   * with native indices.
   */
  void modifyRegisteredFolders(String[] arNewRegisteredFolders)
  {
    // find out what needs to be removed and do that first
    if (origFolderList != null)
    {
      for (int i = 0; i < origFolderList.length; i++)
      {
        if (isSelectedFolder(origFolderList[i], arNewRegisteredFolders) == false)
          nativeLib.removeFolder(origFolderList[i]);
      }
    }
    
    for (int i = 0; i < arNewRegisteredFolders.length; i++)
    {
      if (isSelectedFolder(arNewRegisteredFolders[i], origFolderList) == false)
        nativeLib.addFolder(arNewRegisteredFolders[i]);
    }
    
    loadFiles(false, true);  // force a full reload or else rowID will be incorrect
  }

  
  @Override
  protected void onStop()
  {
    // Saves folder preferences while the activity is stopping, before the superclass call.
    nativeLib.saveFolderPrefs();
    super.onStop();
  }
  
  
  public void saveChanges()
  {
    // no action needs to be done here, as the data has been changed at each click
  }


  /**
   * Row holder stored in the row's tag, so child views are looked up once per row and reused when
   * the row is recycled.
   */
  class FileEntryWrapper 
  {
    private View row = null;
    private TextView title = null;
    private CheckBox bulkCheck = null;
    private RelativeLayout bulkEditGroup = null;
    
    FileEntryWrapper(View row) 
    {
      this.row = row;
    }

    /**
     * Row id carries the native index for the context menu, and the click listener is replaced on
     * every bind so it uses the row's current position.
     */
    void populateFrom(FileEntry r, final int position)
    {
      getTitle().setText(r.name);
      row.setId(r.index);
      getBulkEditGroup().setVisibility(View.VISIBLE);
      getBulkCheck().setChecked(r.status == 1);
      getBulkCheck().setTag(position);
      getBulkCheck().setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) 
        {
          // The first folder cannot be disabled; a toast explains and nothing is written.
          if (position == 0)
          {      
            Toast toast = Toast.makeText(getBaseContext(), getResources().getString(R.string.pw59systemfoldercantbedisabledstring), Toast.LENGTH_LONG);
            toast.show();
            return;
          }

          ListView lv = getListView();
          
          try
          {
            FileEntry fe = (FileEntry)lv.getItemAtPosition(position);

            if (getBulkCheck().isChecked())
              fe.status = 1;
            else
              fe.status = 0;
            
            // Uses the list position as the native index, which matches because loadFiles creates
            // entries in index order; any exception here is swallowed.
            nativeLib.setFolderStateByIndex(position, fe.status);
          }
          catch(Exception e)
          {}
        }
      });
    }

    /**
     * Each getter looks up its child view once and caches it for later binds of the same row.
     */
    TextView getTitle() 
    {
      if (title == null) 
      {
        title = (TextView)row.findViewById(R.id.postTitle);
      }
      
      return(title);
    }

    CheckBox getBulkCheck() 
    {
      if (bulkCheck == null) 
      {
        bulkCheck = (CheckBox)row.findViewById(R.id.bulkCheck);
      }
      
      return(bulkCheck);
    }

    RelativeLayout getBulkEditGroup() 
    {
      if (bulkEditGroup == null) 
      {
        bulkEditGroup = (RelativeLayout)row.findViewById(R.id.bulkEditGroup);
      }
      
      return(bulkEditGroup);
    }
    
  }

  
  class FileAdapter extends ArrayAdapter<FileEntry> 
  {
    FileAdapter() 
    {
      // Backed directly by model, so changes made by loadFiles and the summary threads show after
      // a data-set refresh.
      super(ViewFolders.this, R.layout.folder_row, model);
    }

    public View getView(int position, View convertView, ViewGroup parent) 
    {
      // Reuses a recycled row and its holder when the list supplies one, and inflates a new row
      // otherwise.
      View row = convertView;
      FileEntryWrapper wrapper = null;
    
      if (row == null) 
      {
        LayoutInflater inflater = getLayoutInflater();
    
        row = inflater.inflate(R.layout.folder_row, null);
        wrapper = new FileEntryWrapper(row);
        row.setTag(wrapper);
      }
      else 
      {
        wrapper = (FileEntryWrapper) row.getTag();
      }

      FileEntry r = getItem(position);
      Resources res = getResources();
      // The background selector is fetched and applied again on every bind, including for recycled
      // rows.
      Drawable listBgBlack = res.getDrawable(R.drawable.list_bg_selector);
      row.setBackgroundDrawable(listBgBlack);
      wrapper.populateFrom(r, position);
      return(row);
    }
  }
  
  
  /**
   * Posted by the summary threads through mHandler, so the adapter refresh runs on the UI thread.
   */
  final Runnable mUpdateFileInfoResults = new Runnable()
  {
    public void run()
    {
      thumbs.notifyDataSetChanged();
    }
  }; 

}
