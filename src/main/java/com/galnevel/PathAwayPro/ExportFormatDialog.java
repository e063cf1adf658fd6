package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Gathers the export options (format, destination, folder, file name, zip) and returns them on a
 * RESULT_OK intent that also carries back every extra the caller sent (dbType, dbID, recordID,
 * pointName...). Cancel finishes without a result. Destination type 1 is an upload to the cloud.
 */
public class ExportFormatDialog extends Activity {

	public String gFolder = "";
	public String gName = "";
	public String gFormatStr = "gpx";
	public String gDestStr = "file";
	public int fileCount = 1;
	public int typeDest = 0;

	private static final int SELECTFOLDER_ACTIVITY = 1;
	private static final int Q_SELECTFOLDER_ACTIVITY = 2;
	private static final int Q_SELECTFOLDER_THEN_OK = 3;

	/**
	 * Labels and IDs are parallel arrays: a spinner position indexes the ID array directly.
	 */
	static private final String[] mStrings = {"GPX", "KML", "KMZ", "CSV"};
	static private final String[] mFormatIDs = {"gpx", "kml", "kmz", "pw"};
	static private final String[] mDestIDs = {"file", "share"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.export_format_dialog);
		setTitle(R.string.pw55exportstring);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			gFolder = extras.getString("folder", "");
			gName = extras.getString("name", "");
			fileCount = extras.getInt("count", 1);
			typeDest = extras.getInt("typeDest", 0);
			if (extras.getString("format") != null)
				gFormatStr = extras.getString("format");
			gDestStr = extras.getString("dest", "file");
		}
		if (gFolder == null || gFolder.length() == 0)
			gFolder = Globals.getDocumentsFolder();

		Spinner formats = (Spinner) findViewById(R.id.fileformatlist);
		ArrayAdapter<String> formatAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mStrings);
		formatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		formats.setAdapter(formatAdapter);
		for (int i = 0; i < mFormatIDs.length; i++) {
			if (mFormatIDs[i].equals(gFormatStr))
				formats.setSelection(i);
		}

		String[] destLabels = { getString(R.string.pw55exportdestinationlocalfilecheckbox), getString(R.string.sharestring) };
		Spinner dests = (Spinner) findViewById(R.id.sharelist);
		ArrayAdapter<String> destAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, destLabels);
		destAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dests.setAdapter(destAdapter);
		dests.setSelection(gDestStr.equals("share") ? 1 : 0);

		((TextView) findViewById(R.id.l_folder)).setText(gFolder);
		EditText name = (EditText) findViewById(R.id.filename);
		name.setText(gName);
		// Several databases are exported under their own names
		name.setVisibility(fileCount == 1 ? View.VISIBLE : View.GONE);
		((CheckBox) findViewById(R.id.zipallfiles)).setChecked(extras != null && extras.getBoolean("zipAllFiles", false));

		// Under scoped storage a local export is copied into a folder picked through the system's picker
		final boolean scoped = !Globals.gAppNeedsAllFilesAccess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
		Button browse = (Button) findViewById(R.id.select);
		browse.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Globals.doSelectFolder(ExportFormatDialog.this, scoped ? Q_SELECTFOLDER_ACTIVITY : SELECTFOLDER_ACTIVITY,
						getString(R.string.pw55exportstring), gFolder, !scoped);
			}
		});
		// An upload has no destination to choose
		if (typeDest == 1) {
			findViewById(R.id.sharelistsection).setVisibility(View.GONE);
			browse.setVisibility(View.GONE);
		}

		Button ok = (Button) findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gName = ((EditText) findViewById(R.id.filename)).getText().toString().trim();
				if (fileCount == 1 && gName.length() == 0) {
					Globals.customToast(ExportFormatDialog.this, getString(R.string.enterfilenamestring));
					return;
				}
				String dest = typeDest == 1 ? "upload" : mDestIDs[((Spinner) findViewById(R.id.sharelist)).getSelectedItemPosition()];
				// No folder picked yet for a local export: one is asked for first, then OK goes on
				if (scoped && Globals.gExportFolderUri == null && dest.equals("file")) {
					Globals.doSelectFolder(ExportFormatDialog.this, Q_SELECTFOLDER_THEN_OK, getString(R.string.pw55exportstring), gFolder, false);
					return;
				}
				Intent result = new Intent();
				if (getIntent().getExtras() != null)
					result.putExtras(getIntent().getExtras());
				result.putExtra("returnStatus", "OK");
				result.putExtra("folder", gFolder);
				result.putExtra("name", gName);
				result.putExtra("format", mFormatIDs[((Spinner) findViewById(R.id.fileformatlist)).getSelectedItemPosition()]);
				result.putExtra("dest", dest);
				result.putExtra("zipAllFiles", ((CheckBox) findViewById(R.id.zipallfiles)).isChecked());
				result.putExtra("count", fileCount);
				setResult(RESULT_OK, result);
				Util.closeKeyboard(ExportFormatDialog.this);
				finish();
			}
		});

		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Util.closeKeyboard(ExportFormatDialog.this);
				finish();
			}
		});
	}

	/**
	 * FileDialog hands the folder back in Globals.gSelectedFoldersList; the system picker hands back a
	 * folder uri, which later exports are copied into.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == SELECTFOLDER_ACTIVITY && Globals.gSelectedFoldersList != null) {
			gFolder = Globals.gSelectedFoldersList[0];
		} else if ((requestCode == Q_SELECTFOLDER_ACTIVITY || requestCode == Q_SELECTFOLDER_THEN_OK) && data != null && data.getData() != null) {
			Uri treeUri = data.getData();
			getContentResolver().takePersistableUriPermission(treeUri,
					Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			Globals.gExportFolderUri = treeUri;
			gFolder = Globals.convertUriToFolder(this, treeUri);
		}
		((TextView) findViewById(R.id.l_folder)).setText(gFolder);
		if (requestCode == Q_SELECTFOLDER_THEN_OK)
			findViewById(R.id.ok).performClick();
	}
}
