package com.galnevel.PathAwayPro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

public class ViewTracks extends PWListActivity {

	NativeLib nativeLib;
	private ArrayList<FileEntry> model = null;
	private ArrayList<FileEntry> gDBRecords = null;
	private String id = "";
	private String moderateErrorMsg = "";
	/**
	 * Holds the strings "true"/"false", one per record, matching gDBRecords by index.
	 */
	private Vector<String> checkedFiles; // check status of records
	String gDBType = "track";

	private boolean inModeration = false;
	private boolean inShowOnMap = false;
	private int lastTopVisItem = -1;

	private int searchState = 0;
	private int gFollowTrack = 0;
	private String gFollowTrackName = "";
	private int gShowDisabledDatabases = 1;
	private final Handler mHandler = new Handler();
	private boolean mProcessingSummaryThread = false;
	String activityFilterIconStr = "";

	boolean bgSummaryCompleted = false;

	private void doExportAllChecked(final String exfilePath, final String exformat, final String exportOption,
			final boolean zipAllFiles, final String exportDest) {

		stopBGSummaryThread();

		PathAwayApp.progressDialog = new ProgressDialog(this);
		PathAwayApp.progressDialog.setTitle(getResources().getString(R.string.pw55exportstring));
		PathAwayApp.progressDialog.setIndeterminate(false);
		// Back cannot dismiss the dialog. Only the cancel button ends it, and that closes the
		// activity.
		PathAwayApp.progressDialog.setCancelable(false);
		PathAwayApp.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		nativeLib.setProgressState(0);
		PathAwayApp.progressDialog.setMax(100);
		PathAwayApp.progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getText(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						PathAwayApp pathAwayApp = (PathAwayApp) getApplicationContext();
						Toast.makeText(ViewTracks.this, "Cancelled", Toast.LENGTH_LONG).show();
						finish();
					}
				});

		PathAwayApp.progressDialog.show();

		getListView();
		final ArrayList<Uri> fileUris = new ArrayList<Uri>();

		new Thread() {
			public void run() {

				Thread mThread = new Thread() {
					public void run() {
						// This is created on the main thread (see the runOnUiThread call below),
						// so the result runnable posted from the worker thread runs on the UI
						// thread and may touch dialogs.
						final Handler handler = new Handler();
						nativeLib.prepareForJNIBackgroundThread();
						mHandler.postDelayed(mUpdateTimeTask, 1000);
						Thread tmpThread = new Thread(new Runnable() {
							public void run() {
								count = 0;
								successCount = 0;
								// Stays true from here until the main-thread result runnable
								// clears it.
								Globals.gInJNIBackgroundThread = true;
								nativeLib.startJNIBackgroundThread();
								int size = checkedFiles.size();
								String exportDest2 = exfilePath;

								// Shared files, and exports on Android 10+ without all-files
								// access, are first written to the app cache dir. Scoped storage
								// only allows direct paths there.
								if (exportDest.equals("share")) {
									exportDest2 = getBaseContext().getCacheDir().getAbsolutePath();
								} else if (!Globals.gAppNeedsAllFilesAccess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
									exportDest2 = getBaseContext().getCacheDir().getAbsolutePath();
								}

								moderateErrorMsg = "";
								// The export stops early once the progress dialog is no longer
								// showing.
								for (int i = 0; i < size && PathAwayApp.progressDialogShowing(); i++) {

									if (((String) checkedFiles.get(i)).equals("true")) {

										try {
											FileEntry t = (FileEntry) (gDBRecords.get(i));
											if ((t.isHidden == false) || (gShowDisabledDatabases != 0)) {
												String fullName = t.fullName;
												String name = t.name;
												PathAwayApp.setProgressTitle((count + 1) + ": " + name);

												if (nativeLib.exportToDataFile(gDBType, t.dbID, fullName,
														exportDest2 + "/" + name, exformat, zipAllFiles, null, 0, false, false) == 0) {

													String lastExportFileName = nativeLib.getLastExportDestName();

													if (exportDest.equals("share")) {
														File f = new File(lastExportFileName);
														// This authority must match the FileProvider
														// declared for the app, or getUriForFile throws.
														String authority = getApplicationContext().getPackageName() + ".provider";
														Uri fileUri = FileProvider.getUriForFile(getBaseContext(), authority, f);
														fileUris.add(fileUri);
														successCount++;
													} else {
														if (!Globals.gAppNeedsAllFilesAccess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

														    // Under scoped storage the cache file is copied into
														    // the user-chosen folder Uri. A null result counts
														    // as a failure for that record only.
														    String outputFilePath = Globals.copyPrivateFileToUriFolder(ViewTracks.this, lastExportFileName, Globals.gExportFolderUri);
														    if (outputFilePath == null){
														        moderateErrorMsg += name + ": Error exporting to shared folder";														        moderateErrorMsg += "\n";
                                                            }
														    else{
														        successCount++;
                                                            }
														} else {
															successCount++;    // Java IO is OK
                                                        }


													}
												} else if (nativeLib.isMessageWaiting() && moderateErrorMsg.length() < 512) {
													moderateErrorMsg += nativeLib.getMessageText();
													moderateErrorMsg += "\n";
												}
												// Cleared after every record so a message is never
												// reported against the next file.
												nativeLib.clearMessage();
											}
										} catch (Exception e) {
											Globals.LogException("TracksDialog", "Error Exporting # " + (count + 1), e);
										}
										// count includes checked records skipped as hidden, so the
										// result can read "2 of 3" when one record was skipped and
										// none failed.
										count++;
									}
								}

								PathAwayApp.setProgressMessage("Completed");
								nativeLib.stopJNIBackgroundThread();

								handler.post(new Runnable() {
									public void run() {
										PathAwayApp.progressDialog.dismiss();
										PathAwayApp.progressDialog = null;
										nativeLib.attachMainThread();
										Globals.gInJNIBackgroundThread = false;
										int copy_count = count;
										int copy_successCount = successCount;

										// The share chooser opens only if at least one file
										// succeeded. Otherwise even a share export ends with the
										// result dialog.
										if ((successCount > 0) && exportDest.equals("share")) {

											Intent sendIntent = new Intent();
											sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
											sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);

											// kmz, or any zipped export, is sent as
											// application/zip. Everything else is sent as
											// text/plain.
											if (exformat.equals("kmz")) {
												sendIntent.setType("application/zip");
											} else {
												if (zipAllFiles) {
													sendIntent.setType("application/zip");
												} else {
													sendIntent.setType("text/plain");
												}
											}

											startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.sharedatatostring) + ".."));
										} else {
											AlertDialog.Builder mBuilder = new AlertDialog.Builder(ViewTracks.this);
											mBuilder.setTitle("Export Result");
											if (!moderateErrorMsg.equals("")) {
												mBuilder.setMessage(
														copy_successCount + " of " + copy_count + " " + getResources().getString(R.string.pw59filesexportedsuccessfullystring)
																+ ".\n" + moderateErrorMsg);
											} else {
												mBuilder.setMessage(copy_successCount + " " + getResources().getString(R.string.pw59filesexportedsuccessfullystring) + ".\n");
											}
											mBuilder.setPositiveButton(R.string.okstring, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int item) {
												}
											});

											mBuilder.setCancelable(true);
											// The cancel button calls finish(). Showing a dialog
											// on a finishing activity would fail, so the result is
											// dropped instead.
											if (!isFinishing()) {
												AlertDialog mDialog = mBuilder.create();
												mDialog.show();
											}
										}
									}
								});

							}
						});
						tmpThread.start();
					}
				};
				// Thread implements Runnable, so runOnUiThread only calls mThread.run() on the
				// main thread and never starts it as a thread. That is why the Handler created
				// inside is bound to the main looper.
				runOnUiThread(mThread);

			}
		}.start();
	}

	/**
	 * These are shared with the export worker and reset at the start of each export.
	 */
	int count = 0;
	int successCount = 0;

	private int iGetFileSize(String fileName) {
		File t = new File(fileName);
		int fileSize = (int) t.length();
		return fileSize;
	}

	@Override
	public void saveChanges() {}

	private void changeFileStatus(String fileName, int status, int i) {}

	class FileEntry {
		int index;
		long dbID;
		String name;
		String fullName;
		int lineColor;
		String status;
		String comment;
		String dateCreated;
		String dateModified;
		String activity;
		int DBattributes;
		boolean showOnMap;
		String displayName;
		int isDisabled;
		int iTLLatitude;
		int iTLLongitude;
		int iBRLatitude;
		int iBRLongitude;
		double dfStartLatitude, dfStartLongitude;
		double dfEndLatitude, dfEndLongitude;
		double proximityNM;
		boolean isHidden = false;

		FileEntry(int indexIn, long dbIDIn, String nameIn, String fullNameIn, String displayNameIn, String commentIn, String statusIn, String dateCreatedIn, String dateModifiedIn,
				  String activityIn, int lineColorIn, boolean showOnMapIn, int isDisabledIn, int DBattributesIn, int iTLLatitudeIn, int iTLLongitudeIn, int iBRLatitudeIn, int iBRLongitudeIn) {
			index = indexIn;
			dbID = dbIDIn;
			name = nameIn;
			fullName = fullNameIn;
			lineColor = lineColorIn;
			status = statusIn;
			comment = commentIn;
			dateCreated = dateCreatedIn;
			dateModified = dateModifiedIn;
			activity = activityIn;
			DBattributes = DBattributesIn;
			showOnMap = showOnMapIn;
			displayName = displayNameIn;
			isDisabled = isDisabledIn;
			iTLLatitude = iTLLatitudeIn;
			iTLLongitude = iTLLongitudeIn;
			iBRLatitude = iBRLatitudeIn;
			iBRLongitude = iBRLongitudeIn;
			// Starts at -999999, a value no real distance takes, until it is set.
			proximityNM = -999999;
		}
	}

	class SummaryThread extends Thread {
		/**
		 * The loop runs over record indexes 0..totalCount-1.
		 */
		int totalCount = 0;
		volatile boolean mCancelSummaryThread = false;

		SummaryThread(int count) {
			totalCount = count;
			mCancelSummaryThread = false;
		}

		@Override
		public void run() {

			int startIndex = 0;
			int endIndex = totalCount;
			int i;

			// Summaries start 30 rows above the last top visible row, so the rows on screen are
			// filled first. With totalCount 100 and lastTopVisItem 50, rows 20..99 run first, then
			// 0..19.
			if ((lastTopVisItem >= 30) && (lastTopVisItem < totalCount)) startIndex = lastTopVisItem - 30;

			bgSummaryCompleted = true;

			for (i = startIndex; (i < endIndex) && !mCancelSummaryThread && !Thread.interrupted(); i++) {
				// While bgSummaryCompleted is false, the loop polls every 10 ms without advancing
				// i.
				if (bgSummaryCompleted) {
					try {
						FileEntry t = gDBRecords.get(i);
						// Records that already have a comment are skipped, so a restarted thread
						// does not redo finished rows.
						if (t.comment.length() == 0) {
							thGetSummary(i);
						}
					} catch (Exception e) {
						Log.e("TracksDialog", "SummaryThread: " + e.getMessage());
						e.printStackTrace();
					}
				} else {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					i--;
				}

				if ((i + 1) == totalCount && startIndex > 0) {
					endIndex = startIndex;
					startIndex = 0;
					// The loop's i++ turns -1 into 0. Because startIndex is now 0, the wrap
					// happens at most once.
					i = -1; // restart from the first record
				}
			}

			// Both flags are reset so a new summary thread can be started.
			mCancelSummaryThread = false;
			mProcessingSummaryThread = false;
		}
	}

	class FileAdapter extends ArrayAdapter<FileEntry> {
		FileAdapter() {
			super(ViewTracks.this, R.layout.row, model);
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			FileEntryWrapper wrapper;

			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.row, null);
				wrapper = new FileEntryWrapper(convertView);
				convertView.setTag(wrapper);
			} else {
				wrapper = (FileEntryWrapper) convertView.getTag();
			}

			final FileEntry t = getItem(position);

			// ListView cannot drop a row, so hidden entries get a 1px GONE row. Recycled views
			// must be reset to WRAP_CONTENT and VISIBLE.
			if (t.isHidden) {
				convertView.setLayoutParams(new AbsListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, 1));
				convertView.setVisibility(View.GONE);
			} else {
				convertView.setVisibility(View.VISIBLE);
				convertView.setLayoutParams(new AbsListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
			}
			// Only the track or route being followed (gFollowTrack 1 or -1) gets the active
			// background.
			if ((gDBType.equals("track") || gDBType.equals("route")) && ((gFollowTrack == 1) || (gFollowTrack == -1)) && t.fullName.equals(gFollowTrackName)) {
				convertView.setBackground(getResources().getDrawable(R.drawable.list_bg_activeselector));
			} else {
				if (t.isDisabled != 0) {
					convertView.setBackground(getResources().getDrawable(R.drawable.list_bg_disabledselector));
				} else {
					convertView.setBackground(getResources().getDrawable(R.drawable.list_bg_selector));
				}
			}

			wrapper.populateFrom(t, position);
			return (convertView);
		}

		@Override
		public Filter getFilter() {
			Filter myFilter = new Filter() {

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Null means the full list is already in model, so it is only re-sorted in
					// place.
					if (results == null) {
						sortList();
						getCurrentActiveIndexes();
						notifyDataSetChanged();
						getListView().invalidateViews();
						return;
					}

					final int oldSize = model.size();
					final int newSize = results.count;

					model.clear();
					model.addAll((ArrayList<FileEntry>) results.values);
					sortList();
					getCurrentActiveIndexes();
					notifyDataSetChanged();
					getListView().invalidateViews();
				}

				@Override
				protected FilterResults performFiltering(CharSequence charSequence) {
					String searchStr = "";
					int searchType = 0;

					if (charSequence != null) {
						String charSeqStr = charSequence.toString();
						searchType = getTypeSearch(charSeqStr);
						searchStr = getSearchStrByType(searchType, charSeqStr);
					}

					FilterResults filterResults = new FilterResults();
					final ArrayList<FileEntry> tmpList = new ArrayList<FileEntry>();

					// Filtering applies only when search is on and there is a search string or an
					// activity icon filter.
					if (searchState != 0
							&& !(searchStr.length() < 1 && activityFilterIconStr.length() == 0)) {
						// perform filtering

						for (int i = 0; i < gDBRecords.size(); i++) {
							FileEntry val = gDBRecords.get(i);
							if (compareDBRecord(searchType, searchStr, val)) {
								if ((gShowDisabledDatabases != 0) || (val.isDisabled == 0)) {
									tmpList.add(val);
								}
							}
						}
						filterResults.count = tmpList.size();
						filterResults.values = tmpList;
						Log.e("VALUES", filterResults.values.toString());
					} else {
						if (gShowDisabledDatabases == 0) {
							for (int i = 0; i < gDBRecords.size(); i++) {
								FileEntry val = gDBRecords.get(i);
								if (val.isDisabled == 0) {
									tmpList.add(val);
								}
							}
							filterResults.count = tmpList.size();
							filterResults.values = tmpList;
						} else {
							// no active search: return all records
							if (gDBRecords.size() == model.size()) {
								// we already have a sorted list
								return null;
							}
							filterResults.count = gDBRecords.size();
							filterResults.values = gDBRecords;
						}
					}
					return filterResults;
				}

			};
			return myFilter;
		}
	}

	class FileEntryWrapper {
		private View row = null;
		private TextView author = null;
		private TextView comment = null;
		private TextView categories = null;
		private TextView timeLabel = null;
		private TextView status = null;
		private TextView postTitle = null;
		private ImageView avatar = null;
		private CheckBox bulkCheck = null;
		private RelativeLayout bulkEditGroup = null;

		FileEntryWrapper(View row) {
			this.row = row;
		}

		void populateFrom(final FileEntry t, final int position) {
			final int dbRecordID = t.index;
			String displayString = "";

			// A position past the model gets an empty row with every field hidden.
			if (position >= model.size()) {
				getBulkEditGroup().setVisibility(View.GONE);

				getTimeLabel().setVisibility(View.INVISIBLE);
				getComment().setVisibility(View.GONE);
				getStatus().setVisibility(View.GONE);
				getPostTitle().setVisibility(View.INVISIBLE);
				getAvatar().setVisibility(View.GONE);

				return;
			}

			getTimeLabel().setVisibility(View.VISIBLE);
			getPostTitle().setVisibility(View.VISIBLE);
			getAvatar().setVisibility(View.VISIBLE);

			displayString = t.comment;
			// The comment is parsed as HTML inside the italic tags, so any markup in it is
			// rendered.
			getTimeLabel().setText(Html.fromHtml("<i>" + displayString + "</i>"));

			getComment().setVisibility(View.GONE);
			getStatus().setVisibility(View.GONE);

			displayString = generateTitle(t, position);

			getPostTitle().setText(displayString);

			row.setId(position);

			if (!inModeration && !inShowOnMap) {
				getBulkEditGroup().setVisibility(View.GONE);
			} else {
				getBulkEditGroup().setVisibility(View.VISIBLE);
			}

			if (inShowOnMap) {
				getBulkCheck().setChecked(t.showOnMap);
			} else {
				// checkedFiles is indexed by the record's own index, not by list position, so a
				// check stays with its record after filtering or sorting.
				getBulkCheck().setChecked(Boolean.parseBoolean(checkedFiles.get(dbRecordID)));
			}

			getBulkCheck().setTag(Integer.valueOf(position));
			getBulkCheck().setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					boolean itemIsChecked = getBulkCheck().isChecked();

					// The bound guards against indexes outside checkedFiles.
					if (dbRecordID < checkedFiles.size()) {
						checkedFiles.set(dbRecordID, String.valueOf(itemIsChecked));
						showOrHideModerateButtons();
						if (inShowOnMap) {
							// position is the one captured when the row was bound.
							showOnMap(position, model.get(position).dbID, itemIsChecked);
						}
					}
				}
			});

			try {
				int imageRes = Util.getActivityIconResID(t.activity);
				ImageView ivReview = getAvatar();

				if (imageRes == 0) {
					ivReview.setImageResource(R.drawable.placeholder);
				} else {
					ivReview.setImageResource(imageRes);
				}

				if (t.lineColor != 0) {
					ivReview.setBackgroundColor(t.lineColor);
				} else {
					// 0x000000 has zero alpha, so the avatar background is transparent, the same
					// as a lineColor of 0.
					ivReview.setBackgroundColor(0x000000);
				}

			} catch (Throwable e) {
				goBlooey(e);
			}
		}

		TextView getTimeLabel() {
			if (timeLabel == null) {
				timeLabel = (TextView) row.findViewById(R.id.timeLabel);
			}
			return timeLabel;
		}

		TextView getComment() {
			if (comment == null) {
				comment = (TextView) row.findViewById(R.id.comment);
			}
			return comment;
		}

		TextView getStatus() {
			if (status == null) {
				status = (TextView) row.findViewById(R.id.status);
			}
			// The size is reset on every call. With gFontMulFactor 1.5 it becomes 15 px.
			status.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 10f * Globals.gFontMulFactor);
			return status;
		}

		TextView getPostTitle() {
			if (postTitle == null) {
				postTitle = (TextView) row.findViewById(R.id.postTitle);
			}
			return postTitle;
		}

		ImageView getAvatar() {
			if (avatar == null) {
				avatar = (ImageView) row.findViewById(R.id.avatar);
			}
			return avatar;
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
}
