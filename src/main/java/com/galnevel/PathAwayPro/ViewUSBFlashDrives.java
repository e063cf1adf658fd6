/*
 * Shows the USB drives in gUSBDeviceList that are permitted and have a volume name, and opens the
 * backups screen for the row tapped. onCreate fills deviceIndexes, deviceNames and the adapter
 * titles together, one entry each per kept drive, so a row position indexes all three.
 * deviceIndexes holds the drive's slot in gUSBDeviceList, which differs from the row once a drive
 * is skipped.
 */
package com.galnevel.PathAwayPro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Lists the flash drives the app can use (iViewFlashDrives, request 54); a chosen drive opens
 * its files in the backups list (ViewBackups with "deviceType" 1, its "deviceIndex" and
 * "deviceName").
 */
public class ViewUSBFlashDrives extends PWListActivity {

	ArrayList<Integer> deviceIndexes = new ArrayList<Integer>();
	ArrayList<String> deviceNames = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Flash Drives");
		// Without USB support the screen closes at once, so the lists stay empty and no row can be
		// clicked.
		if (Globals.gUSBSupport == null) {
			Toast.makeText(getBaseContext(), "No Flash Drives found.", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		Globals.gUSBSupport.getValidDrivesCount(this);
		ArrayList<String> titles = new ArrayList<String>();
		for (int i = 0; i < Globals.gUSBSupport.gUSBDeviceList.size(); i++) {
			USBDeviceInfo usbDevice = Globals.gUSBSupport.gUSBDeviceList.get(i);
			// CFVolumeName is preferred over volumeName; a drive with neither gets no row.
			String deviceName = usbDevice.CFVolumeName != null ? usbDevice.CFVolumeName : usbDevice.volumeName;
			if (!usbDevice.permitted || deviceName == null)
				continue;
			deviceIndexes.add(i);
			deviceNames.add(deviceName);
			// A known serial number is appended in parentheses, e.g. name BACKUP with serial 1234
			// shows "BACKUP (1234)".
			titles.add(usbDevice.serialNumber != null ? deviceName + " (" + usbDevice.serialNumber + ")" : deviceName);
		}
		// An empty list still gets its adapter and the screen stays open, unlike the case without
		// USB support above.
		if (titles.isEmpty())
			Toast.makeText(getBaseContext(), "No Flash Drives found.", Toast.LENGTH_LONG).show();
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, Globals.getClass("ViewBackups"));
		intent.putExtra("deviceType", 1);
		// If drive 0 was skipped, row 0 sends deviceIndex 1.
		intent.putExtra("deviceIndex", deviceIndexes.get(position).intValue());
		intent.putExtra("deviceName", deviceNames.get(position));
		startActivity(intent);
	}
}
