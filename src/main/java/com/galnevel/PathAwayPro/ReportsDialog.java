package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The report of one database (iDataReports, request 72: "dbID"): its name, number of records,
 * total distance and elevation range from the database's totals, in the user's units as the
 * engine formats them, and when it was created and last changed.
 */
public class ReportsDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reports_dialog);
		setTitle("Report");
		NativeLib nativeLib = Globals.getNativeLib();
		nativeLib.setActiveActivity(this);

		long dbID = getIntent().getLongExtra("dbID", 0L);
		PathAwayDB pathAwayDB = ((PathAwayApp) getApplicationContext()).getPathAwayDB();
		DBInfoType dbInfo = (pathAwayDB != null && dbID > 0) ? pathAwayDB.getDBInfo(this, 0, 0, null, dbID, true) : null;
		TextView reportText = (TextView) findViewById(R.id.reporttext);
		if (dbInfo == null) {
			reportText.setText("No data for this database");
			return;
		}
		reportText.setText(dbInfo.name
				+ "\nRecords: " + pathAwayDB.getNumRecords(this, dbInfo)
				+ "\nDistance: " + nativeLib.getFormattedDistStr(dbInfo.totalDist)
				+ "\nElevation: " + nativeLib.getFormattedElevationStr(dbInfo.eleMin)
				+ " - " + nativeLib.getFormattedElevationStr(dbInfo.eleMax)
				+ "\nCreated: " + dateStr(dbInfo.creationDate)
				+ "\nModified: " + dateStr(dbInfo.modifiedDate));
	}

	/** The database's dates are stored as the text of their seconds. */
	static String dateStr(String secs) {
		try {
			return Globals.getPrettyDateTime(Long.parseLong(secs), false);
		} catch (NumberFormatException e) {
			return secs;
		}
	}
}
