/*
 * Shows a menu of maintenance actions and reports the one the user picks back to the activity that
 * started it. Each action ends the same way: it sets RESULT_OK with a "result" string extra naming
 * the action, then finishes. Which buttons are visible and wired depends on the product checks in
 * Globals (isCrawfisher, isCrawfisherPRO, isCrawfisherLE) and on the operator mode read from the
 * native library, with mode 2 and mode 3 as the thresholds. Destructive actions do not finish
 * directly. Their button opens a confirm* AlertDialog, whose Yes button calls the matching helper
 * that sets the result; No or cancel leaves this activity open.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaintenanceDialog extends Activity {
	/**
	 * Assigned in onCreate from Globals; it supplies the operator mode that gates most buttons.
	 */
	NativeLib nativeLib;

	int appVersionCode=0;
	String appVersionName="";
	String appPackageName="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);

    	setContentView(R.layout.maintenance_dialog);

    	PathAwayApp gApp = (PathAwayApp)this.getApplicationContext();
 		nativeLib = Globals.getNativeLib();
 		// Called before getOperatorMode, so the native library is pointed at this activity before
 		// any mode-dependent setup runs.
 		nativeLib.setActiveActivity(this);

 		// Read once, so visibility is fixed for the life of this screen. For example, on a PRO
 		// build at mode 2, Delete Backups is shown, but export/import, Delete Database and
 		// copy-to-all-flash-drives are hidden.
 		int operatorMode=nativeLib.getOperatorMode();

		// set up the onClickListeners

		Button ok = (Button)findViewById(R.id.ok);
		// Plain dismissal still returns RESULT_OK, with "ok" as the result, so the caller can tell
		// it apart from a cancelled activity.
		ok.setOnClickListener ( new View.OnClickListener() {

			public void onClick(View v) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("result","ok");
        		setResult(RESULT_OK,returnIntent);
        		finish();
			}

		});

		// Purge the Diagnostics
		Button b;
		b = (Button)findViewById(R.id.purgediagnostics);
		b.setVisibility(View.VISIBLE);
		// Finishes at once with no confirmation step, unlike the delete and replace actions
		// further down.
		b.setOnClickListener ( new View.OnClickListener() {
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("result","purgeDiagnostics");
        		setResult(RESULT_OK,returnIntent);
        		finish();
			}
		});

		// Purge the Database.
		b = (Button)findViewById(R.id.purgedatabase);
		b.setVisibility(View.VISIBLE);
		b.setOnClickListener ( new View.OnClickListener() {
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("result","purgeDatabase");
        		setResult(RESULT_OK,returnIntent);
        		finish();
			}
		});

		// Archive the trap tracks and related database operations
		Button btn_archivetracks = (Button)findViewById(R.id.archivetracks);
		// b now refers to the same button as btn_archivetracks, so the setText and
		// setOnClickListener calls on b below act on the archive-tracks button.
		b=btn_archivetracks;
		TextView txt_archivetracks = (TextView)findViewById(R.id.l_archivetracks);
        Button btn_archivetraptracks = (Button)findViewById(R.id.archivealltraptracks);
		Button btn_deletearchivedatabasemenuselection = (Button)findViewById(R.id.deletearchivedatabase);
		Button btn_deletexx = (Button)findViewById(R.id.deleteallxx);
		Button btn_setdatabasefolder = (Button)findViewById(R.id.setdatabasefolder);
		TextView txt_setdatabasefolder = (TextView)findViewById(R.id.l_setdatabasefolder);

		// Crawfisher builds never show the database-folder picker; only the mode check below
		// decides the rest of this group.
		if(Globals.isCrawfisher()) {

			btn_setdatabasefolder.setVisibility(View.GONE);
			txt_setdatabasefolder.setVisibility(View.GONE);

			if(operatorMode>=3) {  // at mode level 3 allow some risky database operations
				btn_deletexx.setVisibility(View.VISIBLE);
				btn_deletexx.setOnClickListener ( new View.OnClickListener() {
					public void onClick(View v) {
						Intent returnIntent = new Intent();
						returnIntent.putExtra("result","deleteXX");
			    		setResult(RESULT_OK,returnIntent);
			    		finish();
					}
				});

				// The disabled-database purge needs all three conditions: a Crawfisher build,
				// operator mode 3 or higher, and the PRO variant.
				if(Globals.isCrawfisherPRO()) {
					Button btn_purgepurgedatabases = (Button)findViewById(R.id.deletealldisabled);
					btn_purgepurgedatabases.setVisibility(View.VISIBLE);
					btn_purgepurgedatabases.setOnClickListener ( new View.OnClickListener() {
						public void onClick(View v) {
							Intent returnIntent = new Intent();
							returnIntent.putExtra("result","deleteDisabledDatabases");
				    		setResult(RESULT_OK,returnIntent);
				    		finish();
						}
					});
				}

				btn_archivetracks.setVisibility(View.VISIBLE);
				txt_archivetracks.setVisibility(View.VISIBLE);

				// The LE build only relabels the button; the result string it returns stays
				// "archivetraptracks".
				if (Globals.isCrawfisherLE()) b.setText("Delete Old Tracking Data");  // simpler text description for CrawfisherLE

				// Returns its result directly with no confirmation dialog, while the archive-all
				// button below goes through confirmArchiveAllTrapTracks first.
				b.setOnClickListener ( new View.OnClickListener() {
					public void onClick(View v) {
						Intent returnIntent = new Intent();
						returnIntent.putExtra("result","archivetraptracks");
			    		setResult(RESULT_OK,returnIntent);
			    		finish();
					}
				});
				btn_archivetraptracks.setVisibility(View.VISIBLE);

				if (Globals.isCrawfisherLE()) btn_archivetraptracks.setText("Delete All Trap Tracks");  // simpler text description for CrawfisherLE

				// Opens a confirmation first; "archivealltraptracks" is returned only if the user
				// answers Yes.
				btn_archivetraptracks.setOnClickListener ( new View.OnClickListener() {
					public void onClick(View v) {
						confirmArchiveAllTrapTracks();
					}
				});

			} else {   // at mode level lower than 3, hide the risky or not commonly needed database operations
				// Hiding the whole section container also hides any of its children not listed
				// individually here.
				LinearLayout section_dboperations = (LinearLayout)findViewById(R.id.section_dboperations);
				section_dboperations.setVisibility(View.GONE);

				btn_deletexx.setVisibility(View.GONE);
				btn_archivetracks.setVisibility(View.GONE);
				txt_archivetracks.setVisibility(View.GONE);

                btn_archivetraptracks.setVisibility(View.GONE);
			}

		} else {  // not Crawfisher
			// hide the database-capable buttons that are only relevant to Crawfisher or Crawfisher PRO
			btn_deletexx.setVisibility(View.GONE);
			btn_archivetracks.setVisibility(View.GONE);
			txt_archivetracks.setVisibility(View.GONE);
            btn_archivetraptracks.setVisibility(View.GONE);
			btn_setdatabasefolder.setVisibility(View.GONE);
			txt_setdatabasefolder.setVisibility(View.GONE);
			// The listener is attached even though the button was just set to GONE, so it only
			// fires if something later makes the button visible.
			btn_setdatabasefolder.setOnClickListener ( new View.OnClickListener() {
				public void onClick(View v) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("result","setdatabasefolder");
		    		setResult(RESULT_OK,returnIntent);
		    		finish();
				}
			});
		}

		// Delete the Archive Database
		if (Globals.isCrawfisherPRO() && operatorMode>=3) {
            // whichDB 1 selects the archive-database wording in the confirmation and the
            // "deletearchivedatabase" result.
            btn_deletearchivedatabasemenuselection.setVisibility(View.VISIBLE);
            btn_deletearchivedatabasemenuselection.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    confirmDeleteEntireDatabase(1);
                }
            });
        } else {
            // Runs after the Crawfisher block and can override it. A Crawfisher build that is not
            // PRO at mode 3 has the archive-tracks button shown above and hidden again here. The
            // button ends up visible only for PRO at mode 3 or higher.
            btn_archivetracks.setVisibility(View.GONE);
            btn_deletearchivedatabasemenuselection.setVisibility(View.GONE);
            btn_deletearchivedatabasemenuselection.setVisibility(View.GONE);
        }

		// Send database
		b = (Button)findViewById(R.id.senddatabase);
		// Shown on every build and mode, and returns its result without confirmation.
		b.setVisibility(View.VISIBLE);
		b.setOnClickListener ( new View.OnClickListener() {
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("result","sendDatabase");
	    		setResult(RESULT_OK,returnIntent);
	    		finish();
			}
		});

		// Download new database
		b = (Button)findViewById(R.id.downloaddatabase);
		// The download replaces the current database, so the click only opens the confirmation
		// dialog.
		b.setVisibility(View.VISIBLE);
		b.setOnClickListener ( new View.OnClickListener() {
			public void onClick(View v) {
				confirmDownloadDatabase();
			}
		});

        // Restore database from local usb Flashdrive
        b = (Button)findViewById(R.id.restorefromusb);
        // Restoring from a flash drive is offered only on the PRO build, regardless of operator
        // mode.
        if (Globals.isCrawfisherPRO()) {
            b.setVisibility(View.VISIBLE);
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    confirmRestoreFromUSBDatabase();
                }
            });
        } else {
            b.setVisibility(View.GONE);
        }

		// Export/import database.  Hidden for CrawfisherPRO users below operator mode 3.
		Button b_exportdatabase = (Button)findViewById(R.id.exportdatabase);
		Button b_importdatabase = (Button)findViewById(R.id.importdatabase);
		// Only the PRO build restricts export/import by mode; every other build shows both at any
		// operator mode.
		if(Globals.isCrawfisherPRO() && operatorMode<3) {
				b_exportdatabase.setVisibility(View.GONE);
				b_importdatabase.setVisibility(View.GONE);
		}
		else {
			// export database
			b_exportdatabase.setVisibility(View.VISIBLE);
			// Export leaves the current database in place, so it returns at once; import below
			// replaces it and asks first.
			b_exportdatabase.setOnClickListener ( new View.OnClickListener() {

				public void onClick(View v) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("result","exportDatabase");
		    		setResult(RESULT_OK,returnIntent);
		    		finish();
				}

			});
			// import database
			b_importdatabase.setVisibility(View.VISIBLE);
			b_importdatabase.setOnClickListener ( new View.OnClickListener() {
				public void onClick(View v) {
					confirmImportDatabase();
				}
			});

		}

        // Delete Backups is shown for operator mode 2 and higher
		Button b_deletebackups= (Button)findViewById(R.id.deletebackups);
		// Mode 0 or 1 hides the button; mode 2 and above get it with a confirmation step.
		if(operatorMode<2)	b_deletebackups.setVisibility(View.GONE);
		else {
			b_deletebackups.setVisibility(View.VISIBLE);
			b_deletebackups.setOnClickListener ( new View.OnClickListener() {
				public void onClick(View v) {
					confirmDeleteBackups();
				}
			});
		}

		// Delete the Database
		// Hidden for CrawfisherPRO users below operator mode 3
		Button b_deleteDatabase = (Button)findViewById(R.id.deletedatabase);
		// Same gate as export/import: hidden only for PRO below mode 3.
		if(Globals.isCrawfisherPRO() && operatorMode<3)
			b_deleteDatabase.setVisibility(View.GONE);
		else {
			b_deleteDatabase.setVisibility(View.VISIBLE);
			b_deleteDatabase.setOnClickListener ( new View.OnClickListener() {
	 			public void onClick(View v) {
	 				// whichDB 0 selects the main-database wording in the confirmation and the
	 				// "deleteDatabase" result.
	 				confirmDeleteEntireDatabase(0);
				}
			});
		}

		// The app-update section exists only for PRO. Other builds hide the container, which also
		// hides the update buttons without wiring them.
		if (Globals.isCrawfisherPRO()) {
			// Install the app update from a USB flash drive
			Button b_installAppFromFlashDrive = (Button)findViewById(R.id.installappfromflashdrive);
			// No visibility call is made here, so this button keeps whatever visibility the layout
			// gives it.
			b_installAppFromFlashDrive.setOnClickListener ( new View.OnClickListener() {
	 			public void onClick(View v) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("result","InstallAppUpdateFromFlashDrive");
					setResult(RESULT_OK,returnIntent);
					finish();
			}	});

			// Install the app update from the download folder
			Button btn_installAppFromDownloadFolder = (Button)findViewById(R.id.installappfromdownloadfolder);
			btn_installAppFromDownloadFolder.setOnClickListener ( new View.OnClickListener() {
				public void onClick(View v) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("result","InstallAppUpdateFromDownloadFolder");
					setResult(RESULT_OK,returnIntent);
					finish();
				}});


			// Copy the app update to all available flash drives, only for operators with top-level access
			Button btn_copyAppUpdateToAllFlashDrives = (Button)findViewById(R.id.copyAppUpdateToAllFlashDrives);
			// Of the update actions, only the copy-to-all-flash-drives action is limited to mode 3
			// and higher; below that it is hidden and never wired.
			if(operatorMode>=3) {
				btn_copyAppUpdateToAllFlashDrives.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent returnIntent = new Intent();
						returnIntent.putExtra("result", "CopyAppUpdateToAllFlashDrives");
						setResult(RESULT_OK, returnIntent);
						finish();
					}
				});
			} else btn_copyAppUpdateToAllFlashDrives.setVisibility(View.GONE);

			// Update the app
			Button b_updateapp = (Button)findViewById(R.id.updateapp);
			// Like the two install buttons, this takes its visibility from the layout and returns
			// its result without confirmation.
			b_updateapp.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("result", "updateApp");
					setResult(RESULT_OK, returnIntent);
					finish();
				}
			});
		} else {
			// hide the app update section for all other apps
			LinearLayout section_appupdates = (LinearLayout)findViewById(R.id.section_appupdates);
			section_appupdates.setVisibility(View.GONE);
		}


 	}

    /**
     * Reached only from the Yes button in confirmDeleteBackups.
     */
    void deleteBackups() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("result","deleteBackups");
		setResult(RESULT_OK,returnIntent);
		finish();
    }

    /**
     * Any whichDB other than 0 yields "deletearchivedatabase". The button at the top-level delete
     * passes 0, and the archive delete passes 1.
     */
    void deleteEntireDatabase(int whichDB) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("result",whichDB==0?"deleteDatabase":"deletearchivedatabase");
		setResult(RESULT_OK,returnIntent);
		finish();
    }

   void importDatabase() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("result","importDatabase");
		setResult(RESULT_OK,returnIntent);
		finish();
    }
    void downloadDatabase() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("result","downloadDatabase");
		setResult(RESULT_OK,returnIntent);
		finish();
    }

    void restoreFromUSBDatabase() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result","restoreFromUSB");
        setResult(RESULT_OK,returnIntent);
        finish();
    }

    /**
     * Shares the Yes/No layout of the other confirmations. Yes dismisses the alert, then calls
     * restoreFromUSBDatabase, which finishes this activity with "restoreFromUSB".
     */
    void confirmRestoreFromUSBDatabase() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Restore Database from USB Flash Drive");
        builder.setMessage("Note, this will copy the database on Flash drive and the replace your current database.\nRestore from USB?");
        builder.setPositiveButton(R.string.pw4remindermessageyesbutton,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Dismissed before the helper calls finish, so the alert is not left
                        // showing over a finishing activity.
                        dialog.dismiss();
                        restoreFromUSBDatabase();
                    }
                });
        builder.setNegativeButton(R.string.pw4remindermessagenobutton,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        // Back or a tap outside closes the alert with the same effect as No: no result is set and
        // this screen stays open.
        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
    }

    void confirmDownloadDatabase() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The title comes from a string resource, while the message is a fixed string; the title
		// is set only when the lookup returns non-null.
		String alerttitle = getString(R.string.downloadnewdatabasestring);
		if (alerttitle!=null) builder.setTitle(alerttitle);
		builder.setMessage("Note, this will replace your current database.\nDownload new Database?");
		builder.setPositiveButton(R.string.pw4remindermessageyesbutton,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						downloadDatabase();
					}
				  });
		builder.setNegativeButton(R.string.pw4remindermessagenobutton,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				  });
		builder.setCancelable(true);
		AlertDialog alert = builder.create();
		alert.show();

     }

    /**
     * Guards the import button. Yes leads to importDatabase and the "importDatabase" result; No
     * keeps the menu open.
     */
    private void confirmImportDatabase() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Import New Database");
		builder.setMessage("Note, this will replace your current database.\nImport new Database?");
		builder.setPositiveButton(R.string.pw4remindermessageyesbutton,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						importDatabase();
					}
				  });
		builder.setNegativeButton(R.string.pw4remindermessagenobutton,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				  });
		builder.setCancelable(true);
		AlertDialog alert = builder.create();
		alert.show();

     }

	/**
	 * Reached only through the confirmation, unlike the archive-tracks button, which returns
	 * "archivetraptracks" directly.
	 */
	void archiveAllTrapTracks() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("result", "archivealltraptracks");
		setResult(RESULT_OK, returnIntent);
		finish();
	}


	/**
	 * The result sent on Yes is "archivealltraptracks" on every build; only the wording shown to
	 * the user changes for LE.
	 */
	void confirmArchiveAllTrapTracks() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String alerttitle,alertmessage;
		// The LE wording describes a plain deletion, while other builds describe moving the tracks
		// to the archive database.
		if (Globals.isCrawfisherLE()) {
			alerttitle="Delete All Trap Tracks";
			alertmessage="This operation will delete all of the trap tracks in the database.\nDo you want to Delete All Trap Tracks?";
		} else {
			alerttitle="Archive All Trap Tracks";
			alertmessage="This operation will remove all of the trap tracks in the database. \nThe data will be moved to the Archive database but will not be viewable.\nDo you want to Delete All Trap Tracks?";
		}
		builder.setTitle(alerttitle);
		builder.setMessage(alertmessage);
		builder.setPositiveButton(R.string.pw4remindermessageyesbutton,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						archiveAllTrapTracks();
					}
				});
		builder.setNegativeButton(R.string.pw4remindermessagenobutton,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		builder.setCancelable(true);
		AlertDialog alert = builder.create();
		alert.show();

	}


    /**
     * Used only when operator mode is 2 or higher, since that is the only case where the Delete
     * Backups button gets a listener.
     */
    void confirmDeleteBackups() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Delete Backups");
		builder.setMessage("This operation will delete all of the dated historical backups. This may be necessary to save space on your device.\nDo you want to Delete All Historical Backups?");
		builder.setPositiveButton(R.string.pw4remindermessageyesbutton,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						deleteBackups();
					}
				  });
		builder.setNegativeButton(R.string.pw4remindermessagenobutton,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				  });
		builder.setCancelable(true);
		AlertDialog alert = builder.create();
		alert.show();

     }

    /**
     * whichDB picks both the wording here and the result string in deleteEntireDatabase. For
     * example, 1 shows "Delete Archive Database" and, on Yes, returns "deletearchivedatabase".
     */
    void confirmDeleteEntireDatabase(int whichDB) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String alerttitle,alertmessage;
		if (whichDB==0) {
			alerttitle="Delete Entire Database";
			alertmessage="This operation will delete all of the traps, areas, points, and tracks.\nDo you want to Delete your entire Database?";
		} else {
			alerttitle="Delete Archive Database";
			alertmessage="This operation will delete all of the old archived trap tracks and track logs.\nDo you want to Delete your entire Archive Database?";
		}
		builder.setTitle(alerttitle);
		builder.setMessage(alertmessage);
		builder.setPositiveButton(R.string.pw4remindermessageyesbutton,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// The anonymous listener captures whichDB, so the value passed when the
						// dialog was built is the one forwarded on Yes.
						deleteEntireDatabase(whichDB);
					}
				  });
		builder.setNegativeButton(R.string.pw4remindermessagenobutton,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				  });
		builder.setCancelable(true);
		AlertDialog alert = builder.create();
		alert.show();

     }

}
