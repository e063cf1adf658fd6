/*
 * Presents a support screen that shows the app version, edition and an identifier, and reports the
 * action the user picks back to the activity that started it. Every action button, directly or
 * after a confirmation dialog, puts a "returnStatus" string into a result Intent with RESULT_OK
 * and then finishes. When the edition check returns true, extra controls appear: checkboxes that
 * save merge and USB options to the default shared preferences, and a start/end date range that is
 * passed back with the backup request. The operator mode read from the native layer decides
 * whether the purge, delete-backups and download-database buttons are shown.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Has no result of its own beyond the Intent it sets, so adding a button means choosing a new
 * "returnStatus" string that the calling activity also handles.
 */
public class
SupportDialog extends Activity
{
	/**
	 * Set in onCreate from Globals; this activity also registers itself on it as the active
	 * activity.
	 */
	NativeLib nativeLib;

	/**
	 * Stay at 0 and empty strings when the package lookup in onCreate fails.
	 */
	int appVersionCode = 0;
	String appVersionName = "";
	String appPackageName = "";

	/**
	 * In-memory copies of the USB preferences, loaded by getUSBSettings and written back as a
	 * group by setUSBSettings; these initial values serve as the defaults when a key is missing.
	 */
	boolean mUSBUseTempFileForSave = false;
	boolean mUSBAllowBackups = false;
	boolean mKeepDevicesOpen = true;

	/**
	 * 60*60*24-1 = 86399 seconds, added to a day's midnight to get the last second of that day, so
	 * an end date covers the whole chosen day.
	 */
	static final long endOfDayNum = (60*60*24)-1;  //86400 sec/day - 1

    //values used only locally
    long startDateNum = 0;
    /**
     * Both range ends are in seconds since the epoch, and 0 means "not chosen yet";
     * sendDatabaseBackups passes them back as-is, so without the date-range controls both arrive
     * as 0.
     */
    long endDateNum = 0;


    /**
     * Builds the whole screen in one pass: it reads the edition and operator mode, fills the info
     * text, then shows or hides each control and wires its listener.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.support_dialog);

        PathAwayApp appState = (PathAwayApp) getApplicationContext();
        nativeLib = Globals.getNativeLib();
        // Registers this activity with the native layer before any of its values are read below.
        nativeLib.setActiveActivity(this);

        // Compared below: values under 2 hide the purge, delete-backups and download buttons; 3
        // and 2 also pick the label shown in the operator line.
        int operatorMode = nativeLib.getOperatorMode();

        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        // A failed lookup is ignored, leaving the version fields at their defaults, so the version
        // text can show as empty.
        try {
            info = manager.getPackageInfo(
                    this.getPackageName(), 0);
            appVersionCode = info.versionCode;
            appVersionName = info.versionName;
            appPackageName = info.packageName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        TextView version_tv = (TextView) findViewById(R.id.version);
        version_tv.setText(appVersionName);

        TextView edition_tv = (TextView) findViewById(R.id.edition);
        edition_tv.setText(Globals.getEditionStr(this));

        TextView uid_tv = (TextView) findViewById(R.id.uid);
        String uidString = Util.getUID(this);

        TextView sdid_tv = (TextView) findViewById(R.id.sdid);
        boolean isCrawfisherEdition = Globals.isCrawfisherPRO();
        // In this edition the identifier line is replaced with the configured company name plus
        // the operator name, and a second line shows the operator level.
        if (isCrawfisherEdition) {
            //replace uid with something more meaningful for crawfisher
            uidString = Config.gCompanyName + ": " + nativeLib.getOperatorName();
            // Any mode other than 3 or 2 is labelled "Boat", including modes 0 and 1.
            sdid_tv.setText("Operator: " + (operatorMode == 3 ? "Master" : operatorMode == 2 ? "Advanced" : "Boat") + ", " +
                            "DBVersion: 9");
            sdid_tv.setVisibility(View.VISIBLE);
        }
        uid_tv.setText(uidString);

        CheckBox checkDuplicates_cb = (CheckBox) findViewById(R.id.mergecheckduplicates);
        CheckBox usbUseTempFileForSave_cb = (CheckBox) findViewById(R.id.usbusetmpfile);
        CheckBox usbKeepBackups_cb = (CheckBox) findViewById(R.id.usbkeepbackups);
        CheckBox usbKeepDevicesOpen_cb = (CheckBox) findViewById(R.id.usbkeepopen);
        CheckBox useDeviceIfSameMergeDate_cb = (CheckBox) findViewById(R.id.usedeviceifsamemergedate);

        if (isCrawfisherEdition) {
            // Must run before the setChecked calls below so the checkboxes start from the saved
            // values rather than the field defaults.
            getUSBSettings();

            checkDuplicates_cb.setVisibility(View.VISIBLE);
            // The checked state is set before the listener is attached, so this initial set does
            // not write the preference back; the same order is kept for every checkbox here.
            checkDuplicates_cb.setChecked(getMergeCheckDuplicates());
            checkDuplicates_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    setMergeCheckDuplicates(isChecked);
                }
            });

            usbUseTempFileForSave_cb.setVisibility(View.VISIBLE);
            usbUseTempFileForSave_cb.setChecked(mUSBUseTempFileForSave);

            usbKeepDevicesOpen_cb.setVisibility(View.VISIBLE);
            usbKeepDevicesOpen_cb.setChecked(mKeepDevicesOpen);
            // Each USB checkbox updates its field and then saves all USB values together, so any
            // change rewrites all four keys.
            usbKeepDevicesOpen_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    mKeepDevicesOpen = isChecked;
                    setUSBSettings();
                }
            });
            usbKeepBackups_cb.setVisibility(View.VISIBLE);
            usbKeepBackups_cb.setChecked(mUSBAllowBackups);

            // This box reads and writes a flag held in Globals rather than a field here, so the
            // change is visible to other code at once and is also saved by setUSBSettings.
            useDeviceIfSameMergeDate_cb.setChecked(Globals.USB_USEDEVICEIFSAMEMERGEDATE);
            useDeviceIfSameMergeDate_cb.setVisibility(View.VISIBLE);
            useDeviceIfSameMergeDate_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    Globals.USB_USEDEVICEIFSAMEMERGEDATE = isChecked;
                    setUSBSettings();
                }
            });
            usbUseTempFileForSave_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    mUSBUseTempFileForSave = isChecked;
                    setUSBSettings();
                }
            });
            usbKeepBackups_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    mUSBAllowBackups = isChecked;
                    setUSBSettings();
                }
            });
        } else {
            // Outside this edition the merge and USB options are hidden, along with the whole USB
            // section container.
            checkDuplicates_cb.setVisibility(View.GONE);
            usbUseTempFileForSave_cb.setVisibility(View.GONE);
            usbKeepBackups_cb.setVisibility(View.GONE);

            LinearLayout section = (LinearLayout) findViewById(R.id.section_usb);
            section.setVisibility(View.GONE);
         }

        Button ok_b = (Button) findViewById(R.id.ok);
        ok_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each action button follows the same pattern: put the chosen status into a new
                // Intent, return it with RESULT_OK and finish, leaving the actual work to the
                // caller.
                Intent resultIntent = new Intent();
                resultIntent.putExtra("returnStatus", "ok");
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });

        Button sendDiagnostics_b = (Button) findViewById(R.id.senddiagnostics);
        sendDiagnostics_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("returnStatus", "sendDiagnostics");
                    setResult(RESULT_OK, resultIntent);
                    finish();
            }
        });

        Button sendTodaysDiagnostics_b = (Button) findViewById(R.id.sendtodaysdiagnostics);
        sendTodaysDiagnostics_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("returnStatus", "sendTodaysDiagnostics");
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });

        Button purgeDiagnostics_b = (Button) findViewById(R.id.purgediagnostics);
        // Operator modes below 2 cannot purge diagnostics, so the button is hidden and no listener
        // is attached.
        if (operatorMode < 2) {
            purgeDiagnostics_b.setVisibility(View.GONE);
        } else {
            purgeDiagnostics_b.setVisibility(View.VISIBLE);
            purgeDiagnostics_b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("returnStatus", "purgeDiagnostics");
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            });

        }

        Button sendDatabase_b = (Button) findViewById(R.id.senddatabase);
        sendDatabase_b.setVisibility(View.VISIBLE);
        sendDatabase_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("returnStatus", "sendDatabase");
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });

        Button sendDatabaseBackups_b = (Button) findViewById(R.id.senddatabasebackups);
        sendDatabaseBackups_b.setVisibility(View.VISIBLE);
        sendDatabaseBackups_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("returnStatus", "sendDatabaseBackups");
                // Sent as longs in seconds; either one is 0 when the user never picked that date.
                resultIntent.putExtra("startDate", startDateNum);
                resultIntent.putExtra("endDate", endDateNum);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });

        // Only this edition shows the date range and the delete-backups button; elsewhere the
        // range fields keep their 0 values.
        if (isCrawfisherEdition) {
            //BEGIN Date Range for sending Backups
            LinearLayout daterange_ll = (LinearLayout) findViewById(R.id.backupdaterange);
            daterange_ll.setVisibility(View.VISIBLE);
            final Button startDate_et = (Button) findViewById(R.id.startDate);
            final Button endDate_et = (Button) findViewById(R.id.endDate);

            startDate_et.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens on the current start date, or on today when none is chosen yet.
                    datePicker(startDateNum, "Choose Start Date", new datePickerCallbackInterface() {
                        @Override
                        public void onDatePicked(final long dateNum, final String dateFormatted) {
                            startDateNum = dateNum;
                            startDate_et.setText(dateFormatted);
                            // The end date is only adjusted if one was already chosen; an unset
                            // end (0) stays unset.
                            if (endDateNum != 0) {
                                //end day must be at or after startDate
                                if (endDateNum < startDateNum) {
                                    // Moves the end to the last second of the new start day, e.g.
                                    // start S gives end S + 86399, keeping the range non-empty.
                                    endDateNum = startDateNum + endOfDayNum;
                                    endDate_et.setText(getFormattedDate(endDateNum));
                                    // Reopens the end picker straight away so the user can confirm
                                    // or widen the end date that was just forced.
                                    doPickEndDate();
                                }
                            }
                        }
                    });
                }
            });

            endDate_et.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doPickEndDate();
                }
            });

            //END Date Range for sending Backups

            Button deleteBackups_b = (Button) findViewById(R.id.deletebackups);
            // Same rule as purge: deleting backups needs operator mode 2 or higher.
            if (operatorMode < 2) {
                deleteBackups_b.setVisibility(View.GONE);
            } else {
                deleteBackups_b.setVisibility(View.VISIBLE);
                deleteBackups_b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDeleteBackups();
                    }
                });

            }
        }

        Button downloadDatabase_b = (Button) findViewById(R.id.downloaddatabase);
        // Downloading a database also needs operator mode 2 or higher, and in every edition it
        // goes through a confirmation dialog first.
        if (operatorMode < 2) {
            downloadDatabase_b.setVisibility(View.GONE);
        } else {
            downloadDatabase_b.setVisibility(View.VISIBLE);
            downloadDatabase_b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDownloadDatabase();
                }
            });

        }

        Button restoreFromUSBDatabase_b = (Button) findViewById(R.id.restorefromusb);
        // Shown only in the same edition as the other USB controls; the click asks for
        // confirmation before returning.
        if (Globals.isCrawfisherPRO()) {
            restoreFromUSBDatabase_b.setVisibility(View.VISIBLE);
            restoreFromUSBDatabase_b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmRestoreFromUSBDatabase();
                }
            });
        } else {
            restoreFromUSBDatabase_b.setVisibility(View.GONE);
        }
    }

    /**
     * Reached only from the "Yes" button of confirmRestoreFromUSBDatabase.
     */
    void restoreFromUSBDatabase() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("returnStatus", "restoreFromUSB");
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Asks before a USB restore, since the caller replaces the current database; "No" or a cancel
     * just closes the dialog and keeps this screen open.
     */
    void confirmRestoreFromUSBDatabase() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Restore Database from USB Flash Drive");

        String mMessage =
                "Note, this will copy the database on Flash drive and the replace your current database.\nRestore from USB?";
        builder.setMessage(mMessage);
        builder
                .setPositiveButton(R.string.pw4remindermessageyesbutton/*"Yes"*/, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // Dismisses first, then returns the restore status and finishes this
                        // activity.
                        restoreFromUSBDatabase();
                    }
                });

        builder
                .setNegativeButton(R.string.pw4remindermessagenobutton /*"No"*/, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

        builder.setCancelable(true);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Opens the end-date picker and stores the result as the last second of the chosen day.
     */
    void doPickEndDate() {
        long pickerCurStartDateNum = 0;
        // Subtracting 86399 recovers the midnight of the stored end day, so the picker opens on
        // that day; with no end yet it passes 0, which makes the picker open on today.
        if (endDateNum != 0)
            pickerCurStartDateNum = endDateNum - endOfDayNum;

        datePicker(pickerCurStartDateNum, "Choose End Date", new datePickerCallbackInterface() {
            @Override
            public void onDatePicked(final long dateNum, final String dateFormatted) {
                //just end day... (24 hours later to be inclusive)
                long endDayNum = dateNum < startDateNum ? startDateNum : dateNum;
                // An end day earlier than the start is clamped to the start day; e.g. start S and
                // a pick of S - 86400 gives endDateNum = S + 86399.
                endDateNum = endDayNum + endOfDayNum;
                Button endDate_et = (Button) findViewById(R.id.endDate);
                // The button shows the day itself (midnight), not the stored end-of-day value, so
                // both format to the same calendar day.
                endDate_et.setText(getFormattedDate(endDayNum));
            }
        });
    }

    /**
     * Expects seconds since the epoch and turns them into milliseconds for Date; the result uses
     * the default locale and time zone, with an abbreviated month, two-digit day and four-digit
     * year.
     */
    String getFormattedDate(long millis) {

        Date date = new Date(millis * 1000L);
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy");

        return formatter.format(date);
    }

    /**
     * Receives the picked day as seconds at local midnight together with its display text.
     */
    interface datePickerCallbackInterface {
        void onDatePicked(final long dateNum, final String dateFormatted);
    }
    /**
     * Shows a date picker opened on toDateNum (seconds), or on today when it is 0, and reports the
     * chosen day to the callback in seconds.
     */
    public void datePicker(final long toDateNum, String prompt, final SupportDialog.datePickerCallbackInterface callbackMethod) {

        int year;
        int month;
        int day;

        Calendar cal = Calendar.getInstance();

        // Current time in seconds, used below as the latest date that can be picked.
        long currentDateNum = System.currentTimeMillis() / 1000;

        if (toDateNum == 0) {
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH);
            day = cal.get(Calendar.DAY_OF_MONTH);
        } else {
            // Converts seconds to milliseconds before reading year, month and day in the default
            // time zone.
            cal.setTime(new Date(toDateNum * 1000L));
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH);
            day = cal.get(Calendar.DAY_OF_MONTH);
        }


        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int date) {
                String selectedDate;

                //Month starts at 0
                selectedDate = String.format("%04d%02d%02d", year, month + 1, date);


                // Formats the picked fields as yyyyMMdd and parses them back, which yields
                // midnight of that day in the default time zone.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
                Date parsedDate = null;
                try {
                    parsedDate = formatter.parse(selectedDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Milliseconds divided by 1000 give the seconds unit that the range fields and
                // getFormattedDate use.
                long dayNum = parsedDate.getTime() / 1000;  // .getTime() returns msecs

                String formattedDate =  getFormattedDate(dayNum);

                callbackMethod.onDatePicked(dayNum, formattedDate);

            }
        };

        //dates after today can't be picked
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, listener, year, month, day);
        // The picker wants milliseconds, so the seconds value is multiplied back by 1000.
        datePickerDialog.getDatePicker().setMaxDate(currentDateNum * 1000);

        datePickerDialog.setTitle(prompt);
        datePickerDialog.show();
    }

    /**
     * Returns the same status as the send-diagnostics button in onCreate.
     */
    void sendDiagnostics() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("returnStatus", "sendDiagnostics");
        setResult(RESULT_OK, resultIntent);
        finish();
    }
    /**
     * Shows the diagnostics privacy text; a null title or message from resources is simply not set
     * on the dialog.
     */
    private void confirmSendDiagnostics() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        String messageTitle = getString(R.string.senddiagnosticsreportstring);
        String messageText = getString(R.string.privacy_diagnostics);

        if (messageTitle != null) {
            alert.setTitle(messageTitle);
        }
        if (messageText != null) {
            alert.setMessage(messageText);
        }

        alert
                .setPositiveButton(R.string.acceptstring, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        //privacy statement accepted, no need to ask again
                        SharedPreferences.Editor editor = getSharedPreferences("my_prefs", MODE_PRIVATE).edit();
                        // Saved in the "my_prefs" file, not in the default shared preferences that
                        // the USB and merge settings use.
                        editor.putBoolean("diagnosticsAcceptedPrivacy", true);
                        editor.commit();

                        sendDiagnostics();
                    }
                });

        alert
                .setNegativeButton(R.string.denystring, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

        alert.setCancelable(true);

        AlertDialog dialog = alert.create();
        dialog.show();
    }

    /**
     * Reached only from the "Yes" button of confirmDeleteBackups.
     */
    void deleteBackups() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("returnStatus", "deleteBackups");
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Reached only from the "Yes" button of confirmDownloadDatabase.
     */
    void downloadDatabase() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("returnStatus", "downloadDatabase");
        setResult(RESULT_OK, resultIntent);
        finish();
    }


    /**
     * Asks before a download because the caller replaces the current database; declining leaves
     * this screen open.
     */
    private void confirmDownloadDatabase() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = getString(R.string.downloadnewdatabasestring);
        if (title != null) {
            builder.setTitle(title);
        }

        String mMessage =
                "Note, this will replace your current database.\nDownload new Database?";
        builder.setMessage(mMessage);
        builder
                .setPositiveButton(R.string.pw4remindermessageyesbutton/*"Yes"*/, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        downloadDatabase();
                    }
                });

        builder
                .setNegativeButton(R.string.pw4remindermessagenobutton /*"No"*/, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

        builder.setCancelable(true);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Confirms deleting the dated backups; only "Yes" returns the deleteBackups status, while "No"
     * or a cancel keeps this screen open.
     */
    void confirmDeleteBackups() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = getString(R.string.deletebackupsstring);
        if (title != null) {
            builder.setTitle(title);
        }

        String mMessage =
                "This operation will delete all of the dated historical backups. This may be necessary to save space on your device." +
                        "\nDo you want to Delete All Historical Backups?";
        builder.setMessage(mMessage);
        builder
                .setPositiveButton(R.string.pw4remindermessageyesbutton/*"Yes"*/, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        deleteBackups();
                    }
                });

        builder
                .setNegativeButton(R.string.pw4remindermessagenobutton /*"No"*/, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

        builder.setCancelable(true);

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Loads the three USB fields from the default shared preferences, using each field's current
     * value as the fallback for a missing key.
     */
    void getUSBSettings() {
        //get/set Preferences
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        if (settings != null) {
            //for PRO - an option
            mUSBUseTempFileForSave = settings.getBoolean("USBUseTempFileForSave", mUSBUseTempFileForSave);

            mUSBAllowBackups = settings.getBoolean("USBKeepBackups", mUSBAllowBackups);

            mKeepDevicesOpen = settings.getBoolean("USBKeepOpen", mKeepDevicesOpen);
        }
    }

    /**
     * Writes every USB value at once, including the Globals flag, with a synchronous commit; any
     * exception is logged and the fields keep their new values.
     */
    void setUSBSettings() {
        try {
            //BEGIN - Save Settings
            //get/set Preferences
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

                editor.putBoolean("USBUseTempFileForSave", mUSBUseTempFileForSave);
                editor.putBoolean("USBKeepBackups", mUSBAllowBackups);
                editor.putBoolean("USBKeepOpen", mKeepDevicesOpen);
                editor.putBoolean("USB_USEDEVICEIFSAMEMERGEDATE", Globals.USB_USEDEVICEIFSAMEMERGEDATE);
                editor.commit();
        } catch (Exception ex) {
            Globals.LogException("PathAway", "Failed setUSBSettings", ex);
        }
    }

    //Merging settings
    boolean getMergeCheckDuplicates() {
        // Defaults to true, so duplicate checking is on until the user turns it off.
        boolean rt = true;
        //get/set Preferences
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        if (settings != null) {
            //for PRO - an option
            rt = settings.getBoolean("mergeCheckDuplicates", rt);
        }
        return rt;
    }

    /**
     * Saves only the merge-duplicates key with a synchronous commit; failures are logged and
     * otherwise ignored.
     */
    void setMergeCheckDuplicates(boolean newval) {
        try {
            //BEGIN Save Settings
            //get/set Preferences
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            //for PRO - an option
            editor.putBoolean("mergeCheckDuplicates", newval);
            editor.commit();
        } catch (Exception ex) {
            Globals.LogException("PathAway", "Failed setMergeCheckDuplicates", ex);
        }
    }

}
