/*
 * Lets the user choose, reset or clear the folder that caches web map tiles, keeping the folder
 * path in an edit box and the field currentWebMapsFolder. The folder can be chosen from a
 * file-browser activity or, on Android Q and later without all-files access, from the system tree
 * picker, whose persistable URI is kept in webMapsCacheFolderUri. Each path passes through
 * fixWebMapsCachePath so that it ends in a PWWebMaps folder. Clearing runs on a worker thread
 * behind a progress dialog that is updated through runOnUiThread, with the shared cancelClearCache
 * flag stopping the recursion. OK and Back save the path to the native library, Globals and shared
 * preferences.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

public class WebMapsCacheDialog extends Activity
{
	/**
	 * Set by the progress dialog's Cancel button and read by the erase loop on the worker thread;
	 * doClearCache resets it before each run.
	 */
	boolean cancelClearCache = false;
	
	private ProgressDialog dialog;
	/**
	 * Name of the subfolder now being emptied, read later by the UI-thread runnable that updates
	 * the progress message.
	 */
	private static String deletingCurrentFolder = "";

	NativeLib nativeLib = null;

	String currentWebMapsFolder;
	Uri webMapsCacheFolderUri;

	/**
	 * Request codes that tell onActivityResult which picker returned: the file-browser activity or
	 * the system tree picker.
	 */
	private static final int CACHE_DIALOG = 1;
	private static final int Q_CACHE_DIALOG = 2;

    public WebMapsCacheDialog()
    {
        super();

		cancelClearCache = false;
		currentWebMapsFolder = "";
	}
    
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.webmaps_cache_dialog );

		PathAwayApp app = (PathAwayApp) getApplicationContext();
		nativeLib = Globals.getNativeLib();
		// Registers this activity with the native library before the folder queries below are
		// made.
		nativeLib.setActiveActivity(this);

		Button btnOK;
		Button btnCancel;
		Button btnSelect;
		Button btnClearCache;
		Button btnRestoreDefault;
		EditText einput;
		
		// get result activities request code value from the intent
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		LinearLayout extfolder = (LinearLayout) findViewById( R.id.extfolder );

		currentWebMapsFolder = nativeLib.getWebMapsFolder(-1);

		// Normalizes the stored folder so the edit box starts with a path ending in PWWebMaps, or
		// the native default when it is empty.
		currentWebMapsFolder = fixWebMapsCachePath(currentWebMapsFolder);

		// Starts from the saved tree URI so that pressing OK without picking again keeps it.
		webMapsCacheFolderUri = Globals.gWebMapsCacheFolderUri;

		einput = (EditText) findViewById( R.id.filename );
		einput.setText( currentWebMapsFolder );
		extfolder.setVisibility(LinearLayout.VISIBLE);

		
		btnSelect = (Button) findViewById( R.id.select );
		btnSelect.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				// With no all-files access on Android Q or later, the system tree picker is used,
				// and its URI grants access; otherwise the file browser works on plain paths.
				if( !Globals.gAppNeedsAllFilesAccess && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) )
				{
					Globals.doSelectFolder(WebMapsCacheDialog.this, Q_CACHE_DIALOG, "Select Webmaps Cache Storage Folder",
							null, false);
				}
				else
				{
					EditText istartPath;
					String startPath;
					String startFile = "";

					istartPath = (EditText) findViewById(R.id.filename);
					startPath = istartPath.getText().toString();

					String startFolder[] = new String[1];

					// The typed path is normalized and written back into the edit box before the
					// browser opens on it.
					startFolder[0] = fixWebMapsCachePath(startPath);

					istartPath.setText(startFolder[0]);

					Intent intent = new Intent(getBaseContext(), FileDialog.class);
					intent.putExtra("START_PATH", startFolder[0]);
					intent.putExtra("START_FILE", startFile);
					// The browser gets a one-element folder list and a limit of one, so a single
					// writable folder can come back.
					intent.putExtra("FOLDER_LIST", startFolder);
					intent.putExtra("FOLDER_MAXCOUNT", 1);
					intent.putExtra("SELECTION_MODE", 2);
					intent.putExtra("MULTI_SELECT", false);
					intent.putExtra("MUST_BE_WRITABLE", true);
					startActivityForResult(intent, CACHE_DIALOG);
				}
			}
		});

		btnClearCache = (Button) findViewById( R.id.clearcache );
		btnClearCache.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				EditText isettings_edit = (EditText) findViewById( R.id.filename );
				String folder = isettings_edit.getText().toString();

				// Clears the folder currently in the edit box after confirmation, which may differ
				// from the saved folder.
				confirmDeleteAlert(folder);
			}
		});	

		btnRestoreDefault = (Button) findViewById( R.id.restoredefault );
		btnRestoreDefault.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				// Drops any picked tree URI even when the path is already the default, so the next
				// save stores an empty URI.
				webMapsCacheFolderUri = null;

				String defaultpath = Globals.documentsFolder + "/PWWebMaps";

				if( !currentWebMapsFolder.equals(defaultpath) )
				{
					EditText iWebMapsFolder_edit = (EditText) findViewById( R.id.filename );

					// On failure createFolders has already shown the read-only alert, and the edit
					// box and field keep their old value.
					if( !createFolders(defaultpath) )
						return;

					iWebMapsFolder_edit.setText( defaultpath );
					currentWebMapsFolder = defaultpath;
				}
			}
		});	
		
		btnCancel = (Button) findViewById( R.id.cancel );

		btnOK = (Button) findViewById( R.id.ok );
		btnOK.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				// Saving happens before the result is sent, so the caller sees the new folder when
				// it resumes.
				saveSettings();

				// Send Ok result
				Intent i = new Intent();
				setResult(RESULT_OK, i);
				
				finish();
			}
		});

		btnCancel.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				// Send Cancelled result
				Intent i = new Intent();
				setResult(RESULT_CANCELED, i);
				
				finish();
			}
		});
	}

	public void setUriPermissions(Activity act, Uri uri)
	{
		ContentResolver resolver = act.getContentResolver();

		// Keeps read and write access to the picked tree across restarts; without it, access would
		// end with this process.
		resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	}

	private void readOnlyAlert(String folder)
	{
		String message = "[" + folder + "]\n" + getResources().getString(R.string.folderreadonlystring);

		new AlertDialog.Builder(this)
				.setIcon(R.mipmap.ic_launcherfree)
				.setTitle(R.string.errorstring)
				.setMessage(message)
				.setPositiveButton(R.string.okstring, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// nothing
					}
				}).show();
	}

	private void confirmDeleteAlert(String folder)
	{		
		new AlertDialog.Builder(this)
		.setIcon(R.mipmap.ic_launcherfree)
		.setTitle("Clear Webmaps Cache")
		.setMessage("Delete the entire Webmaps Cache folder? All Webmaps will need to be downloaded again.")
		.setPositiveButton(R.string.pw4remindermessageyesbutton, new DialogInterface.OnClickListener(){
		    public void onClick(DialogInterface dialog, int which) { 
				// Starts the erase on a worker thread; this callback returns at once.
				doClearCache();
		    }
		})
		.setNegativeButton(R.string.pw4remindermessagenobutton, new DialogInterface.OnClickListener(){
		    public void onClick(DialogInterface dialog, int which) { 
		        // do nothing
		    }
		}).show();					
	}

	/**
	 * Returns true when the folder already exists or mkdirs makes it with all its parents, and
	 * false after showing the read-only alert.
	 */
	private boolean createFolders(String folder)
	{
		File dirCheck = new File(folder);

		if( !dirCheck.exists() )
		{
			boolean success = dirCheck.mkdirs();

			if(success)
			{
				// success

			}
			else
			{
				// write error
				readOnlyAlert(folder);

				return false;
			}
		}

		return true;
	}

	/**
	 * Normalizes a folder path so it names a PWWebMaps folder. Input of length 0 or 1 after
	 * trimming, such as "/", yields the native default. "/sdcard/maps/" becomes
	 * "/sdcard/maps/PWWebMaps" and "/sdcard/maps" becomes "/sdcard/maps/PWWebMaps". A path that
	 * holds PWWebMaps anywhere is kept and only loses a trailing slash, so "/x/PWWebMaps/" gives
	 * "/x/PWWebMaps".
	 */
	private String fixWebMapsCachePath(String in)
	{
		String path = in.trim();

		if( path.length() <= 1 )
		{
			return nativeLib.getWebMapsDefaultFolder();
		}

		int iSlash = path.lastIndexOf('/');

		if( path.contains("PWWebMaps") )
		{
			// remove trailing slash on PWWebMaps folder
			if (iSlash >= path.length() - 1)
			{
				path = path.substring(0, path.length() - 1);
			}
		}
		else
		{
			// add the PWWebMaps folder if it's not there
			if (iSlash >= path.length() - 1)
			{
				path = path.concat("PWWebMaps");
			}
			else
			{
				path = path.concat("/PWWebMaps");
			}
		}

		return path;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A picker that is backed out of can return no intent, and then nothing changes.
		if(data == null)
			return;

		Bundle bundle = data.getExtras();

		EditText isettings_edit;
		String aPath;

		if (requestCode == CACHE_DIALOG)
		{
			if (resultCode == RESULT_OK)
			{
				// The browser is expected to leave its choice in the first slot of the global
				// selection list.
				aPath = Globals.gSelectedFoldersList[0];

				aPath = fixWebMapsCachePath(aPath);

				if( !currentWebMapsFolder.equals(aPath) )
				{
					isettings_edit = (EditText) findViewById( R.id.filename );

					if( !createFolders(aPath) )
						return;

					isettings_edit.setText( aPath );
					currentWebMapsFolder = aPath;
				}
			}
		}
		else if( requestCode == Q_CACHE_DIALOG )
		{
			if( resultCode == Activity.RESULT_OK)
			{
				Uri treeUri = data.getData();

				// The tree URI's raw path is used only for its last segment, which checks whether
				// the user already picked a PWWebMaps folder.
				aPath = treeUri.getPath();

				File selectedDir = new File(aPath);

				String last = selectedDir.getName();

				setUriPermissions(this, treeUri);

				DocumentFile dir = DocumentFile.fromTreeUri(this, treeUri);

				if (!last.equals("PWWebMaps"))
				{
					// Creates the PWWebMaps subfolder through the document provider; if that
					// returns null, the picked tree itself is kept.
					DocumentFile newPWWebMapsDir = dir.createDirectory("PWWebMaps");

					if( newPWWebMapsDir != null )
					{
						treeUri = newPWWebMapsDir.getUri();
					}
				}

				webMapsCacheFolderUri = treeUri;

				Globals.LogD("PathAway", "URI String: " + treeUri.toString());
				Globals.LogD("PathAway", "URI PATH: " + treeUri.getPath());
				Globals.LogD("PathAway", "URI Encoded PATH: " + treeUri.getEncodedPath());
				Globals.LogD("PathAway", "URI Encoded PATH: " + treeUri.getEncodedPath());

				// Turns the URI into a file-system path so the edit box and the native library can
				// still work with paths.
				aPath = Globals.convertUriToFolder(this, treeUri);

				aPath = fixWebMapsCachePath(aPath);

				if( !currentWebMapsFolder.equals(aPath) )
				{
					isettings_edit = (EditText) findViewById( R.id.filename );

					if( !createFolders(aPath) )
						return;

					isettings_edit.setText( aPath );
					currentWebMapsFolder = aPath;
				}
			}
		}
	}

	/**
	 * Empties a folder depth-first and returns 0 on success or -1 when a delete fails. The folder
	 * itself is kept. A folder that cannot be listed counts as success. The loop stops at the
	 * first failure or on cancel.
	 */
	private int iEraseAllFilesInFolder(String folder)
	{
		File f = new File(folder);

		File file[] = f.listFiles();

		if( file == null )
			return 0;

		int status = 0;

		for( int i=0; status==0 && !cancelClearCache && i < file.length; i++ )
		{
			if( file[i].isFile() )
			{
				// plain files are deleted below
				;
			}
			else if( file[i].isDirectory() )
			{
				// recursively erase sub-folders
				deletingCurrentFolder = file[i].getName();

				// Progress text must be set on the UI thread, so the update is posted there while
				// the recursion goes on here.
				Thread r = new Thread()
				{
					public void run()
					{
						dialog.setMessage(deletingCurrentFolder + "\r\n\r\n" + getResources().getString(R.string.pw55pleasewaitstring));
					}
				};
				runOnUiThread(r);
				
				status = iEraseAllFilesInFolder(file[i].getAbsolutePath());
			}

			// Each subfolder is deleted only after its recursive call emptied it, since a
			// directory that is not empty cannot be deleted.
			if( status == 0 &&
				!cancelClearCache )
			{
				if( file[i].delete() )
					status = 0;
				else
					status = -1;
			}
		}

		return( status );
	}

	/**
	 * clear cache
	 */
	private void doClearCache()
	{    	
		// show a process dialog until complete
		EditText einput = (EditText) findViewById(R.id.filename);
		final String webmapsfolder = fixWebMapsCachePath(einput.getText().toString());

		// The native temp folder, when there is one, is cleared as well.
		final String webmapstempfolder = nativeLib.getWebMapsTempFolder(-1);

		cancelClearCache = false;

		dialog = new ProgressDialog(this);
		dialog.setTitle(getResources().getString(R.string.pw59clearcache));
		dialog.setMessage(getResources().getString(R.string.pw55pleasewaitstring));
		dialog.setIndeterminate(false);
		// The dialog cannot be dismissed, so its Cancel button is the only way to stop, and it
		// works by setting the flag.
		dialog.setCancelable(false);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int sumthin) {
				cancelClearCache = true;
			}});
		dialog.show();

		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				int err = 0;

				err = iEraseAllFilesInFolder(webmapsfolder);

				if( webmapstempfolder != null )
					err = Math.min(err, iEraseAllFilesInFolder(webmapstempfolder));

				final int status = err;

				// Called from the worker thread; reportCompletion moves the UI work to the main
				// thread.
				reportCompletion(status);
			}
		};
		thread.start();
	}

	private void reportCompletion(final int err)
	{
		Thread r = new Thread()
		{
			public void run()
			{
				dialog.dismiss(); // no more process dialog needed
				dialog = null;

				// A cancelled run only closes the progress dialog and shows no result message.
				if (cancelClearCache)
					return;

				if (err == 0)
				{
					iMessageBoxOK(getResources().getString(R.string.pw59clearcache),
							getResources().getString(R.string.pw59cachecleared));
				}
				else
				{
					iMessageBoxOK(getResources().getString(R.string.pw59clearcache),
							getResources().getString(R.string.pw59cacheclearfailed));
				}
			}
		};
		runOnUiThread(r);
	}

	private int iMessageBoxOK(String title, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(title);
		builder.setMessage(message);

		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
										int whichButton) {
					}
				});

		builder.setCancelable(true);
		builder.create().show();

		// Always returns 0; the dialog is shown without waiting for the user.
		return 0;
	}

	private void saveSettings()
	{
		EditText isettings_edit;
		String aPath = null;

		isettings_edit = (EditText) findViewById(R.id.filename);
		aPath = fixWebMapsCachePath(isettings_edit.getText().toString());

		nativeLib.setWebMapsFolder(aPath);

		// Updates the global URI too, so other code sees the new tree without reading preferences
		// again.
		Globals.gWebMapsCacheFolderUri = webMapsCacheFolderUri;

		final String PREF_FILE_NAME = "PWWebMapsSettings";

		SharedPreferences settings = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();

		// An empty string stands for "no tree URI" and is stored when the default or a plain path
		// is used.
		if( webMapsCacheFolderUri != null )
			editor.putString("WebMapsCacheFolder", Globals.gWebMapsCacheFolderUri.toString());
		else
			editor.putString("WebMapsCacheFolder", "");

		// commit writes synchronously, so the value is stored before the activity finishes.
		editor.commit();

		// Makes sure the saved folder exists; a failure only shows the read-only alert and does
		// not undo the save.
		createFolders(aPath);
	}

	@Override
	public void onBackPressed()
	{
		// Back saves the same way OK does, but no RESULT_OK is set here.
		saveSettings();

		super.onBackPressed();
	}
	
}
