/*
 * Lets the user choose a source file, an import format and a destination, then hands those choices
 * back to the calling activity as result extras. onCreate reads the starting choices from the
 * launching intent and turns them into spinner positions through setSelectedFormat and a scan of
 * mDestIDs. It then fills the views. The browse button opens a file picker whose answer comes back
 * through onActivityResult, which refreshes the folder, name, format and file list. The OK handler
 * copies content URIs into a private folder when all-files access is unavailable on Android 10 and
 * later, then packs the choices into a bundle; multi-file selections go out through
 * Globals.gSelectedFoldersList.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class ImportFormatDialog extends Activity {

	/**
	 * Index into whichever format ID array is in use; it stays 0 ("gpx") when the requested format
	 * matches no entry.
	 */
	private int gLastImportFormat=0;
	/**
	 * Index into mDestIDs, taken from gDestStr in onCreate and read back from the destination
	 * spinner on OK.
	 */
	private int gLastImportDestination = 0;
	public String gFolder = "";
	public String gName = "";
	public String gFormatStr = "gpx";
	public String gDestStr = "file";
	/**
	 * When above 1, the chosen paths come from mMultiFiles rather than gSrcName and gName.
	 */
	public int fileCount = 1;
	/**
	 * A value of 1 forces the destination to "download" and hides the destination, browse and
	 * folder views.
	 */
	public int typeDest = 0;

	public String gSrcName = "";
	public Uri gSrcUri = null;
	public String gSrcType = "";

	public Boolean gImportAsTraps = false;
	public Boolean gGenerateAreas = false;

	/**
	 * One entry per selected file: URI strings from the URI picker, plain paths from the path
	 * picker, replaced on OK by the paths of private copies whenever a copy succeeds.
	 */
	ArrayList<String> mMultiFiles = null;

	/**
	 * Destination IDs returned as "dest"; a spinner position is used directly as an index here.
	 */
	ArrayList<CharSequence> mDestIDs;

	/**
	 * SELECTFILE_ACTIVITY marks the path-based picker, and Q_SELECTFILE_ACTIVITY marks the URI
	 * picker used on Android 10 and later without all-files access.
	 */
	private static final int SELECTFILE_ACTIVITY = 1;
	private static final int Q_SELECTFILE_ACTIVITY = 2;
	private static final int Q_CREATEFILE_ACTIVITY = 3;
	private static final int Q_SELECTFOLDER_ACTIVITY = 4;

	/**
	 * Display labels paired by index with mFormatIDs, so one position names the same format in
	 * both arrays.
	 */
	static private final String[] mStrings = {"GPX", "KML", "KMZ", "PathAway CSV"};
	static private final String[] mFormatIDs = {"gpx", "kml", "kmz", "pw"};

	/**
	 * Alternative pair used for labels and IDs when Globals.edition is 17 and the source type is
	 * "route"; its last ID is upper-case "CSV", and the case-sensitive equals in setSelectedFormat
	 * only matches that exact spelling.
	 */
	static private final String[] mCrawfisherStrings = {"GPX", "KML", "KMZ", "CSV"};
	static private final String[] mCrawfisherFormatIDs = {"gpx", "kml", "kmz", "CSV"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.import_format_dialog);

		final Bundle extras = getIntent().getExtras();
		if(extras !=null)
		{
			gFormatStr = extras.getString("format");
			gFolder = extras.getString("folder");
			gName = extras.getString("name");
			fileCount = extras.getInt("count", 1);
			typeDest = extras.getInt("typeDest", 0);
			// A typeDest of 1 overrides any "dest" extra.
			if (typeDest == 1)
				gDestStr = "download";
			else
				gDestStr = extras.getString("dest", "file");

			gSrcName = extras.getString("fullName");
			gSrcType = extras.getString("dbType", "route");
			// Both flags default to true only in edition 17; in other editions they stay false
			// whatever the extras hold.
			if(Globals.edition == 17)
			{
				gImportAsTraps = extras.getBoolean("importAsTraps", true);
				gGenerateAreas = extras.getBoolean("generateAreas", true);
			}

			gSrcUri = extras.getParcelable("uri");
			// If the bundle lookup yields null, the URI is looked up again as a parcelable extra
			// on the intent.
			if (gSrcUri == null)
				gSrcUri = getIntent().getParcelableExtra("uri");

			// getUriInfo replaces the name, path and folder taken from the extras with values from
			// the URI, and may replace the format with one derived from the MIME type.
			if (gSrcUri != null)
				getUriInfo(gSrcUri);

			setSelectedFormat();

			mDestIDs = new ArrayList<>();
			mDestIDs.clear();

			mDestIDs.add("file");
			mDestIDs.add("share");
			if (Globals.featurePWCloud)
				mDestIDs.add("download");
			// Linear scan: for example, "share" gives index 1. With no match the index stays 0
			// ("file"), and "download" can only match when Globals.featurePWCloud added it.
			if (gDestStr != null) {
				for (int i = 0; i < mDestIDs.size(); i++) {
					if (mDestIDs.get(i).equals(gDestStr)) {
						gLastImportDestination = i;
						break;
					}
				}
			}
		}

		setTitle(R.string.pw55importstring);

		// An empty folder falls back to the external storage root.
		if(gFolder.length() == 0)
			gFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
   
    // A third label exists only when both DEBUG and featurePWCloud are set.
    String[] curMode;
    if (Globals.DEBUG && Globals.featurePWCloud) {
      curMode = new String[3];
      curMode[2] = "Download from PathAway Cloud";
    }
    else
      curMode = new String[2];
    curMode[0] = getResources().getString(R.string.pw55exportdestinationlocalfilecheckbox);
    curMode[1] = getResources().getString(R.string.sharestring);

		final CheckBox c = findViewById(R.id.importtrapscheckbox);
		c.setChecked(gImportAsTraps);
		final CheckBox c2 = findViewById(R.id.generateareascheckbox);
		c2.setChecked(gGenerateAreas);

		TextView l = findViewById(R.id.sharelistlabel);
		Spinner s = findViewById(R.id.sharelist);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, curMode);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		s.setAdapter(adapter);
		s.setSelection(gLastImportDestination);

		l.setVisibility(View.VISIBLE);
		s.setVisibility(View.VISIBLE);

		TextView tv1 = findViewById(R.id.l_folder);
		tv1.setText(gFolder);

		TextView sourceFile = findViewById(R.id.l_sourceFile);
		final EditText et1 = findViewById(R.id.filename);
		et1.setText(gName);
		sourceFile.setText(gName);

		Spinner sp = findViewById(R.id.fileformatlist);
		// Uses the same edition and source-type test that the OK handler uses to pick the ID
		// array, so the selected position indexes the matching IDs.
		ArrayAdapter<String> adapter2 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, (Globals.edition == 17 && gSrcType.equals("route")) ? mCrawfisherStrings : mStrings);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(adapter2);
		sp.setSelection(gLastImportFormat);

    //Add an onClick listener for the OK button
    Button ok = findViewById(R.id.ok);
    ok.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
				EditText et = findViewById(R.id.filename);
        gName = et.getText().toString();
				 
				// Under this condition selections are content URIs, so copying them into a private
				// folder gives the import plain file paths.
				if(Globals.gAppNeedsAllFilesAccess == false && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				{
					if(fileCount > 1 && mMultiFiles != null)
					{
						//Make a copy of the files and change the file paths
						for(int i = 0; i < fileCount; i++)
						{
							String uri = mMultiFiles.get(i);
							Uri fileUri = Uri.parse(uri);
							// If a copy fails, that entry keeps its original URI string.
							File tempFile = Globals.copyUriToPrivateFolder(getContentResolver(), fileUri);
							if(tempFile != null)
							{
								mMultiFiles.set(i, tempFile.getPath());
							}
						}
					}
					else if(gSrcUri != null)
					{
						//Make a copy of the file and change the file path
						File tempFile = Globals.copyUriToPrivateFolder(getContentResolver(), gSrcUri);
						// On success both the full path and the name switch to the copy; on
						// failure the full name is emptied.
						if(tempFile != null) {
							gSrcName = tempFile.getPath();
							gName = tempFile.getName();
						}
						else
							gSrcName = "";
					}
				}

        CheckBox c = findViewById(R.id.importtrapscheckbox);
        gImportAsTraps = c.isChecked();
				CheckBox c2 = findViewById(R.id.generateareascheckbox);
        gGenerateAreas = c2.isChecked();
        Spinner sp = findViewById(R.id.fileformatlist);
        gLastImportFormat = sp.getSelectedItemPosition();
        Spinner sl = findViewById(R.id.sharelist);
        gLastImportDestination = sl.getSelectedItemPosition();

        Bundle bundle = new Bundle();
				bundle.putString("returnStatus", "OK");

        bundle.putString("dest", mDestIDs.get(gLastImportDestination).toString());

        bundle.putString("format", (Globals.edition == 17 && gSrcType.equals("route")) ? mCrawfisherFormatIDs[gLastImportFormat] : mFormatIDs[gLastImportFormat]);
        bundle.putString("folder", gFolder);
				bundle.putInt("count", fileCount);

        try {
          // For several files the bundle carries only the count, and the paths travel in the
          // shared static list.
          if(fileCount > 1) {
            Globals.gSelectedFoldersList = new String[fileCount];
            for(int i = 0; i < fileCount; i++) {
               Globals.gSelectedFoldersList[i] = mMultiFiles.get(i);
            }
          }
          else {
						bundle.putString("name", gName);
						bundle.putString("fullName", gSrcName);
						if(gSrcUri != null)
							bundle.putString("uri", gSrcUri.toString());
          }

					bundle.putString("dbType", gSrcType);
					bundle.putBoolean("importAsTraps", gImportAsTraps);
					bundle.putBoolean("generateAreas", gGenerateAreas);

          Intent mIntent = new Intent();
          mIntent.putExtras(bundle);
          setResult(Activity.RESULT_OK, mIntent);
          Util.closeKeyboard(ImportFormatDialog.this);
          finish();
        }
        catch(Exception e) {
          Log.e("PathAway", "Select Files Error: " + e.getMessage());
          Globals.customToast(ImportFormatDialog.this, "Too many files selected");
          e.printStackTrace();
        }
      }
    });

    //Add an onClick listener for the Cancel button
    Button cancel = findViewById(R.id.cancel);
    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Util.closeKeyboard(ImportFormatDialog.this);
        finish();
      }
    });

    Button browse = findViewById(R.id.select);
    browse.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
				// Uses the same condition as the copy step on OK, so URI selections made here are
				// the ones later copied.
				if((Globals.gAppNeedsAllFilesAccess == false && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
					Globals.openFileSelectorURI(ImportFormatDialog.this, Q_SELECTFILE_ACTIVITY, null, true);
				}
				else
					Globals.openFileSelector(ImportFormatDialog.this, SELECTFILE_ACTIVITY, gFolder, gName, true);
      }
    });

		// For downloads, the destination spinner, browse button and folder label are removed from
		// the layout.
		if(typeDest == 1) {
			LinearLayout l1;
			l1 = findViewById(R.id.sharelistsection);
			l1.setVisibility(View.GONE);
			browse.setVisibility(View.GONE);
			tv1.setVisibility(View.GONE);
		}

	}

	/**
	 * Maps gFormatStr to its index, so "kmz" gives 2. With no match gLastImportFormat keeps its
	 * previous value. The array is chosen by Globals.isCrawfisher(), not by the edition and
	 * source-type test that onCreate uses for the spinner.
	 */
	void setSelectedFormat()
	{
		int i = 0;
		if(Globals.isCrawfisher())
		{
			for(i = 0; i < mCrawfisherFormatIDs.length; i++)
			{
				String id = mCrawfisherFormatIDs[i];
				if(id.equals(gFormatStr))
				{
					gLastImportFormat = i;
					break;
				}

			}
		}
		else
		{
			for(i = 0; i < mFormatIDs.length; i++)
			{
				String id = mFormatIDs[i];
				if(id.equals(gFormatStr))
				{
					gLastImportFormat = i;
					break;
				}

			}
		}
	}

	/**
	 * Fills the name, path, folder and URI from the URI's path, then prefers a MIME-derived
	 * extension as the format and the display name as gName. Returns 0, or -1 when any step
	 * throws; fields set before the failure keep their new values.
	 */
	int getUriInfo(Uri inUri)
	{
		try
		{
			int returnCode = 0;
			File file = new File(inUri.getPath());
			Globals.LogD("PathAway", "File Name: " + file);

			gName = file.getName();
			gSrcName = file.getPath();
			gFolder = file.getParent();
			gSrcUri = inUri;

			final ContentResolver cr = getContentResolver();
			String extensionStr = Globals.getExtensionFromMimeType(cr.getType(gSrcUri));
			// A null extension keeps the format set earlier.
			if(extensionStr != null)
				gFormatStr = extensionStr;
			setSelectedFormat();

			String displayName = Globals.getURIDisplayName(this, inUri);
			if(displayName != null) {
				gName = displayName;
			}

			if(gName != null) {
				if(gName.length() >= 4) {
					String ext = gName.substring(gName.length() - 4);
				}
			}
			return returnCode;
		}
		catch (Exception e)
		{
			Globals.LogException("PathAway", "Error getting URI.", e);
			return -1;
		}
	}

	/**
	 * Both pickers report back here; a missing data intent leaves every field unchanged.
	 */
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		Bundle bundle;
		if(data != null) {
			bundle = data.getExtras();
			switch(requestCode) {
				// A single pick arrives in getData(); a multiple pick leaves getData() null and
				// puts the URIs in the ClipData items.
				case Q_SELECTFILE_ACTIVITY:
					if(resultCode == Activity.RESULT_OK)
					{
						Uri uri = data.getData();
						if(uri != null) {
							fileCount = 1;
							Globals.dumpFileMetaData(this, uri);

							getUriInfo(uri);

							TextView tv = findViewById(R.id.l_folder);
							tv.setText(gFolder);

							EditText text = findViewById(R.id.filename);
							text.setText(gName);

							Spinner sp = findViewById(R.id.fileformatlist);
							sp.setSelection(gLastImportFormat);
						}
						else {
							ClipData clip = data.getClipData();

							mMultiFiles = new ArrayList<>();
							mMultiFiles.clear();
              int i = 0;
							if(clip != null) {
								fileCount = clip.getItemCount();

                for(i = 0; i < clip.getItemCount(); i++) {
                  ClipData.Item item = clip.getItemAt(i);
                  Uri thisUri = item.getUri();

                  String tempName = thisUri.toString();
                  mMultiFiles.add(tempName);

                  // The folder is taken from the first item's path only.
                  if(i == 0) {
                    File file = new File(thisUri.getPath());
                    Globals.LogD("PathAway", "File Name: " + file);

                    gFolder = file.getParent();
                  }
								}
								// After the loop, i equals the item count, so any non-empty clip,
								// even one with a single item, shows the multiple-files
								// placeholder.
								if(i > 0) {
									EditText text = findViewById(R.id.filename);
									text.setText("*** Multiple files ***");
								}
							}
						}
					}
					break;

				// The path picker returns its selection through Globals.gSelectedFoldersList
				// rather than through the intent.
				case SELECTFILE_ACTIVITY:
					if(resultCode == Activity.RESULT_OK)
					{
						fileCount = 1;
						mMultiFiles = new ArrayList<>();
						mMultiFiles.clear();
						String[] selectedList = Globals.gSelectedFoldersList;
						fileCount = selectedList.length;

						if(fileCount > 0)
							gSrcName = selectedList[0];

						if (fileCount > 0) {
							File file = new File(gSrcName);
							gFolder = file.getParent();
							String[] sl = file.getName().split(".");
							if(sl.length > 1) {
								String name = sl[0];
							}
							// gName holds the first file's name even when several files are
							// chosen; only the text box shows the placeholder.
							gName = file.getName();

							if(selectedList != null) {
								for (int i = 0; i < fileCount; i++) {
									String outFile = selectedList[i];
									mMultiFiles.add(outFile);
								}
							}

							TextView tv = findViewById(R.id.l_folder);
							tv.setText(gFolder);

							EditText text = findViewById(R.id.filename);
							if(fileCount > 1)
								text.setText("*** Multiple files ***");
							else
								text.setText(gName);
						}
					}
					break;

			}
		}
	}
}
