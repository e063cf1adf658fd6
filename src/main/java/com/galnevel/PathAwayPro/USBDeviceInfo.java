package com.galnevel.PathAwayPro;

import java.io.File;

/**
 * One flash drive (a removable storage volume) as USBSupport found it.
 */
public class USBDeviceInfo {
	/** The name Android gives the volume. */
	public String volumeName;
	/** The label the app wrote on the drive (USBSupport.renameUsbVolumeLabel), null when it has none. */
	public String CFVolumeName;
	/** The volume's file-system id, null when Android reports none. */
	public String serialNumber;
	/** True when the app's folder on the drive exists and can be written. */
	public boolean permitted;
	/** The app's folder on the drive: every file USBSupport copies lives here. */
	public File folder;
	/** 1 when the last copy to all drives reached this drive, otherwise 0. */
	public int copyState;
	/** 1 when the last merge took in this drive's database, otherwise 0. */
	public int mergeDBState;
}
