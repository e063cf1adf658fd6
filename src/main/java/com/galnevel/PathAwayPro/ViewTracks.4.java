package com.galnevel.PathAwayPro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.commonsware.cwac.thumbnail.ThumbnailAdapter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public class ViewTracks extends PWListActivity {

	private ThumbnailAdapter thumbs = null;
	private ArrayList<FileEntry> model = null;
	private ArrayList<FileEntry> gDBRecords = null;

	private Vector<String> checkedFiles;

	NativeLib nativeLib;

	private String id = "";
	private String moderateErrorMsg = "";

	private int numRecords = 0;

	PathAwayDB pathAwayDB;
	String gDBType = "track";
	int gDBTypeID = 0;
	int gDBSubTypeID = 0;

	private double gDistUnitsMultiplier = 1.0;
	private String gLocDistUnits;
	private String gSpeedUnits;

	private boolean mProcessingSummaryThread = false;
	
	// Passed to the native delete: also delete the attached points / tracks
	public boolean mDeleteTrapPointsToo = false;
	public boolean mDeleteTrapTracksToo = false;
	
	// If true, records are deleted by DB id, otherwise by list index
	private boolean mLoadFilesDirect = true;


	boolean progressState = true;
	SummaryThread bgSummariesThread = null;
	boolean bgSummaryCompleted = false;


	boolean inSubActivity = false;

	protected void deleteFiles() {

		// The background summary thread is stopped before any records are removed.
		stopBGSummaryThread();

		int totalcount = checkedFiles.size();

		if (totalcount <= 0) {

			return;
		}

		int count = 0;

		for (int i = 0; i < totalcount && progressState; i++) {

			if (checkedFiles.get(i).toString().equals("true")) {
				count = count + 1;
			}
		}

		PathAwayApp.progressDialog = new ProgressDialog(ViewTracks.this);
		PathAwayApp.progressDialog.setMessage("Deleting");
		PathAwayApp.progressDialog.setIndeterminate(false);
		PathAwayApp.progressDialog.setCancelable(false);
		PathAwayApp.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		nativeLib.setProgressState(0);
		progressState = true;
		// The bar's maximum is the number of checked entries, not the total size of the list.
		PathAwayApp.progressDialog.setMax(count);
		PathAwayApp.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Tells the native side to stop as well as the Java loop.
				nativeLib.setProgressState(1);
				progressState = false;
				return;
			}
		});

		inSubActivity = true;
		PathAwayApp.progressDialog.show();



		getListView();

		// The JNI background thread is prepared on the UI thread, started and stopped inside the
		// worker, and the UI thread is reattached only after the worker finishes.
		nativeLib.prepareForJNIBackgroundThread();

		new Thread() {
			public void run() {

				Globals.gInJNIBackgroundThread = true;
				nativeLib.startJNIBackgroundThread();

				getListView();

				int numDeleted = 0;

				// Runs only while progressState stays true, so Cancel stops the loop after the
				// record in progress; records not yet reached are kept.
				for (int i = 0; i < totalcount && progressState; i++) {

					// checkedFiles holds the string "true" for each checked list position, and
					// those positions index gDBRecords.
					if (checkedFiles.get(i).toString().equals("true")) {

						FileEntry fe = gDBRecords.get(i);

						boolean bRV = false;
						if (mLoadFilesDirect) {
							
							bRV = (0 != nativeLib.deleteDatabaseByDBID(gDBType, fe.dbID, mDeleteTrapPointsToo, mDeleteTrapTracksToo, false));
						} else {
							
							// earlier deletions shift the remaining indexes down
							bRV = (0 != nativeLib.deleteDatabaseByIndex(gDBType, i - numDeleted, mDeleteTrapPointsToo, mDeleteTrapTracksToo));
						}
						
						if (bRV) {

							moderateErrorMsg = "Deleted " + numDeleted + " of " + totalcount;
						} else {

							numDeleted++;
						}

						PathAwayApp.progressDialog.setProgress(numDeleted);

					}// if isTrue
				}// for i<totalcount

				nativeLib.stopJNIBackgroundThread();

				runOnUiThread(new Runnable() {
					public void run() {

						PathAwayApp.progressDialog.dismiss();
						PathAwayApp.progressDialog = null;

						nativeLib.attachMainThread();
						Globals.gInJNIBackgroundThread = false;
						inSubActivity = false;
						nativeLib.deleteCompleted(gDBType, -1, 0); // post delete processing

						// Show info popup
						if (moderateErrorMsg.equals("")) {

							Toast t1 = Toast.makeText(ViewTracks.this, getResources().getString(R.string.pw59deleted), Toast.LENGTH_LONG);
							t1.show();
						} else {

							AlertDialog.Builder builder = new AlertDialog.Builder(ViewTracks.this);
							builder.setTitle(R.string.errorstring);
							builder.setMessage(moderateErrorMsg);
							builder.setPositiveButton(R.string.okstring,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int id) {
										}
									});
							builder.setCancelable(true);
							// Showing a dialog on a finishing activity would fail, so it is
							// skipped.
							if (!isFinishing()) {
								builder.create().show();
							}
						}

						// The list is reloaded only when no message was recorded; otherwise the
						// old rows stay until the next load.
						if (moderateErrorMsg.equals("")) {
							loadFiles(false, true);
							showOrHideModerateButtons();
						}
					}//run
				});//runOnUIThread
			}//run
		}.start();// thread

	}// deleteFiles

	/*
	 * UpdateSummary - Update the summary string, pts, dist, time
	 */
	private void updateSummary(int index, String commentStr) {

		ListView lv = getListView();
		// index is a list position, and the entry at that position is replaced in the model.
		FileEntry fe1 = (FileEntry) lv.getItemAtPosition(index);

		fe1.comment = commentStr;

		model.set(index, fe1);
	}//updateSummary


	// Removes trailing zeros and a trailing decimal point
	private static String trimTrailingZeros(String number) {
	    // Without this check, integer text such as "100" would lose its zeros and become "1". If
	    // the default locale uses a comma as the decimal mark, no '.' is found and the text is
	    // returned as it is.
	    if(!number.contains(".")) {
	        return number;
	    }
	   
	    // "1.50" becomes "1.5", and "2.00" becomes "2".
	    return number.replaceAll("\\.?0*$", "");
	}

	String formatDist(double miles) {

		double dist = miles * gDistUnitsMultiplier;

		StringBuilder sb = new StringBuilder();

		
		// Values below one unit keep up to five decimals (0.12340 becomes "0.1234"); larger values
		// keep two (3.456 becomes "3.46"). Zero or negative values show as "0".
		if (dist <= 0) {
			sb.append("0");
		} else if (dist < 1.0) {
			sb.append(trimTrailingZeros(String.format("%.5f", dist)));
		} else {
			sb.append(trimTrailingZeros(String.format("%.2f", dist)));
		}

		sb.append(" ");
		sb.append(gLocDistUnits);

		return sb.toString();
	}// formatDist

	String formatTimeLapsed(double secs) {

		// Splits seconds into days, hours, minutes and whole seconds, dropping fractions: 90061.7
		// gives 1 day, 1 hour, 1 minute and 1 second. The day part is placed first, and each unit
		// is shown only when it is above zero.
		int days = (int) (secs / 86400.0);
		secs = secs - (86400 * days);

		int hrs = (int) (secs / 3600.0) * 3600;
		secs = secs - hrs;

		int mins = (int) (secs / 60.0) * 60;
		secs = secs - mins;

		String résultsString = "";

		hrs = hrs / 3600;
		mins = mins / 60;

		int iSecs = (int) secs;

		String strHrs = "";
		String strMins = "";

		if (hrs > 0) {
			strHrs = String.format("%d %s ", hrs, hrs > 1 ? getResources().getText(R.string.pw59hrsstring) : getResources().getText(R.string.pw59hrstring));
		}

		if (mins > 0) {
			strMins = String.format("%s%d %s ", strHrs, mins, getResources().getText(R.string.pw59minuteshortstring));
		} else {
			strMins = strHrs;
		}

		if (iSecs > 0) {
			résultsString = String.format("%s%d %s ", strMins, iSecs, getResources().getText(R.string.pw59secstring));
		} else {
			résultsString = strMins;
		}

		if (days > 0) {
			String dayString = Integer.toString(days) + " " + getResources().getText(R.string.pw55daysstring);
			résultsString = dayString + " " + résultsString;
		}

		return résultsString;
	}// formatTimeLapsed

	/*
	 * getProximityInfo - gets the start (0) or end (1) point of a track or route
	 */
	private PointInfoType getProximityInfo(String fullName, long dbID, int index) {

		if (gDBType.equals("map")) {

			return null;

		} else if (gDBType.equals("track") || gDBType.equals("route")) {

			return pathAwayDB.getPointRecordByIndex(this, gDBTypeID, gDBSubTypeID, dbID, 0, index);
		} else {

			return null;
		}

	}//getProximity info

	/*
	 * getSummaryStr
	 */
	private String getSummaryStr(int index, String fullName, long dbID) {

		String commentStr = "";

		if (gDBType.equals("map")) {

			// see how big the file is
			int size = iGetFileSize(fullName);

			// Sizes use integer division and strict thresholds: 2,500,000 gives "2 mb", and
			// exactly 1,000,000 gives "1000 kb".
			if (size > 1000000) {

				commentStr = Integer.toString(size / 1000000) + " mb";
			} else if (size > 1000) {

				commentStr = Integer.toString(size / 1000) + " kb";
			} else {

				commentStr = Integer.toString(size) + " bytes";
			}

		} else if (gDBType.equals("track") || gDBType.equals("route")) {

			DBInfoType dbi = pathAwayDB.getDBInfo(this, gDBTypeID, gDBSubTypeID, fullName, dbID, false);
			if (dbi != null) {

				int ptCount = pathAwayDB.getNumRecords(this, dbi);
				String ptsStr = Integer.toString(ptCount) + " " + getResources().getText(R.string.pw55ptsstring);
				String distStr = formatDist(dbi.totalDist);
				String timeElapsed = null;
				double dSpeed = 0;

				// A zero total time would make the speed divide by zero, so time and speed are
				// left out.
				if (dbi.totalTime != 0) {

					timeElapsed = formatTimeLapsed(dbi.totalTime);
					// Distance per hour in display units: 10 miles over 3600 seconds gives 10
					// times the unit multiplier.
					dSpeed = dbi.totalDist / dbi.totalTime * 3600.0 * gDistUnitsMultiplier;
				}

				// get creation date
				String creationDate = dbi.creationDate;
				long fileMillis = 0;
				if (creationDate != null) {
					try {
						// The stored date is in seconds. Text that cannot be parsed leaves 0, and
						// then no date prefix is added.
						fileMillis = Long.valueOf(creationDate) * 1000L;
					} catch (Exception e) {
						fileMillis = 0;
					}
				}// if

				if (fileMillis > 0) {

					ptsStr = DateFormat.getDateFormat(this).format(new Date(fileMillis)) + " "
							+ DateFormat.getTimeFormat(this).format(new Date(fileMillis)) + " - " + ptsStr;
				}// if

				// This edition shows only points and distance, with no time or speed.
				if (Globals.edition == 17) {

					commentStr = String.format("%s - %s", ptsStr, distStr);
				} else if (timeElapsed != null && timeElapsed.length() > 0) {

					commentStr = String.format("%s \n<br>%s - %s - %.2f %s", ptsStr, distStr, timeElapsed, dSpeed, gSpeedUnits);
				} else {

					commentStr = ptsStr + " - " + distStr;
				}
			}
		} else {

			DBInfoType dbi = pathAwayDB.getDBInfo(this, gDBTypeID, gDBSubTypeID, fullName, dbID, false);
			if (dbi != null) {

				int ptCount = pathAwayDB.getNumRecords(this, dbi);
				// get date from file
				String modifiedDate = dbi.modifiedDate;
				long fileMillis = 0;
				if (modifiedDate != null) {
					try {
						fileMillis = Long.valueOf(modifiedDate) * 1000L;
					} catch (Exception e) {
						fileMillis = 0;
					}
				}// if

				commentStr = Integer.toString(ptCount) + " " + getResources().getText(R.string.pw55ptsstring);
				if (fileMillis > 0) {

					commentStr = commentStr + " - " + DateFormat.getDateFormat(this).format(new Date(fileMillis));
				}// if
			}

		}

		return commentStr;


	}// GetSummaryStr

	public void stopBGSummaryThread() {

		if (bgSummariesThread != null) {

			// Sets the cancel flag and also interrupts, in case the thread is blocked. The
			// reference is cleared, so a second call does nothing.
			bgSummariesThread.mCancelSummaryThread = true;
			bgSummariesThread.interrupt();
			bgSummariesThread = null;
		}
	}

	/*
	 * Compute the summary of one entry, then update its row on the main thread
	 */
	private void thGetSummary(final int index) {

		PointInfoType PointInfoType = null;

		final int firstIndex = findIndexFromDBRecordID(index);

		// Reset here and set back to true on every exit path, including errors and rows with no
		// list position.
		bgSummaryCompleted = false;

		try {

			final FileEntry fe = gDBRecords.get(index);

			// Only entries with an empty comment are computed, which is why bgGetSummary clears
			// the comment first.
			if (fe.comment.length() == 0) {

				fe.comment = getSummaryStr(index, fe.fullName, fe.dbID);

				// -999999.0 marks a proximity that has not been computed yet.
				if (fe.proximityNM == -999999.0) {

					PointInfoType = getProximityInfo(fe.fullName, fe.dbID, 0); 
					if (PointInfoType != null) {

						fe.proximityNM = nativeLib.calcDistOnlyFromCurrentLocation(PointInfoType.latitude, PointInfoType.longitude, 0.0);
						fe.dfStartLatitude = PointInfoType.latitude;
						fe.dfStartLongitude = PointInfoType.longitude;

						PointInfoType tPointInfoType = getProximityInfo(fe.fullName, fe.dbID, 1);
						double tempDist = nativeLib.calcDistOnlyFromCurrentLocation(tPointInfoType.latitude, tPointInfoType.longitude, 0.0);
						fe.dfEndLatitude = tPointInfoType.latitude;
						fe.dfEndLongitude = tPointInfoType.longitude;
						// Proximity is the nearer of the track's start and end points.
						if (tempDist < fe.proximityNM) {
							fe.proximityNM = tempDist;
						}

					} else {

						// With no start point, proximity becomes 0.0, so the entry is not looked
						// up again.
						fe.proximityNM = 0.0;
					}

				}// if -999999

				// found a match, copy the name and comment to the model entry
				if (firstIndex >= 0 && firstIndex != index) {

					FileEntry fe1 = (FileEntry)model.get(firstIndex);
					fe1.comment = fe.comment;
					fe1.proximityNM = fe.proximityNM;
					fe1.dfStartLatitude = fe.dfStartLatitude;
					fe1.dfStartLongitude = fe.dfStartLongitude;
				}

			}// if no comment
		} catch (Exception e) {

			Globals.LogException("TracksDialog", "thGetSummary Error: " + index, e);
			bgSummaryCompleted = true;
			return;
		}

		if (firstIndex >= 0) {

			runOnUiThread(new Thread() {

				public void run() {

					try {

						ListView fileList2 = getListView();
						// Child views are numbered from the first visible row. Rows that are off
						// screen give null and are not updated.
						int location = firstIndex - fileList2.getFirstVisiblePosition();
						View v = fileList2.getChildAt(location);
						if (v != null) {

							// update the comment field
							TextView tv = (TextView) v.findViewById(R.id.comment);
							FileEntry fe = (FileEntry) model.get(firstIndex);

							if (tv != null) {
								tv.setText(fe.comment);
								thumbs.notifyDataSetChanged();
							}
							

						}// if
					} catch (Exception e) {

						Log.e("TracksDialog", "thGetSummary run: " + index);
						e.printStackTrace();
					}
					bgSummaryCompleted = true;
				}// run
			});
		} else {

			bgSummaryCompleted = true;
		}


	}// thGetSummary

	void refreshNameField(int firstIndex, String thumbUrl) {

		try {

			boolean callNotify = false;

			ListView lv = getListView();
			int location = firstIndex - lv.getFirstVisiblePosition();
			View v = lv.getChildAt(location);
			if (v != null) {

				TextView tv = (TextView) v.findViewById(R.id.postTitle);
				FileEntry fe = (FileEntry) model.get(firstIndex);
				if (tv != null) {

					tv.setText(fe.comment);
					callNotify = true;
				}

				if (thumbUrl != null) {
	
					callNotify = true;
					
					int iconID = Util.getActivityIconResID(thumbUrl);
					
					ImageView ivAvatar = (ImageView) v.findViewById(R.id.avatar);
					
					// An icon ID of 0 means no resource was found, so the placeholder is shown.
					if (iconID == 0) {
						
						ivAvatar.setImageResource(R.drawable.placeholder);
					} else {
					
						ivAvatar.setImageResource(iconID);
					}
				}// if !null

				if (callNotify) {

					thumbs.notifyDataSetChanged();
				}
			}// if
		} catch (Exception e) {

			Log.e("TracksDialog", "refreshNameField: " + e.getMessage());
			e.printStackTrace();
		}
	}// refreshNameField

	/*
	 * Clear the summary of one entry and recompute it on a background thread
	 */
	private void bgGetSummary(final int index) {

		try {

			FileEntry fe = model.get(index);
			fe.comment = "";

			new Thread() {
				public void run() {
					thGetSummary(index);
				}
			}.start();
		} catch (Exception e) {

			Log.e("TracksDialog", "bgGEtSummary: " + e.getMessage());
			e.printStackTrace();

		}

	}

	private void bgGetAllSummaries(int firstIndex) {

		mProcessingSummaryThread = true;
		bgSummariesThread = new SummaryThread(firstIndex);
		// Runs below normal priority so the UI thread is favored.
		bgSummariesThread.setPriority(Thread.NORM_PRIORITY - 1);
		bgSummariesThread.start();

	}// bgGetAllSummaries

}// ViewTracks
