package com.galnevel.PathAwayPro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The flash drives: the removable storage volumes Android reports. Each drive keeps the app's
 * files in the app's own folder on it (Android/data/<package>/files), which the app may write
 * without a storage permission. One drive is the licence drive (Config.gUSBLicenseDeviceIndex):
 * the one the operator works from, chosen by the label the app wrote on it. The list follows
 * drives being plugged in and out until destroy.
 *
 * Error codes: 0 success, -1 no drive, -2 source file missing, -3 write failed, -4 the copy is
 * incomplete, -10 only some drives were copied, -123 no drive merged, -222 cancelled.
 */
public class USBSupport {
	private static final String TAG = "USBSupport";
	// Android cannot rename a volume, so the app's label for a drive is kept in this file on it
	private static final String LABEL_FILE = "VolumeLabel.txt";

	public List<USBDeviceInfo> gUSBDeviceList = new ArrayList<USBDeviceInfo>();
	public String lastErrorMessage = "";
	public int drivesCopied = 0;
	public int totalDrives = 0;

	private final Context mContext;
	private final String mPackageName;
	private final String mOperatorName;
	private File[] mFileList = new File[0];
	private BroadcastReceiver mMediaReceiver = null;

	public USBSupport(Context context, String pkg, String operatorName)
	{
		mContext = context;
		mPackageName = pkg;
		mOperatorName = operatorName == null ? "" : operatorName;
		findDrives(context);

		mMediaReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				findDrives(mContext);
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addDataScheme("file");
		// Only system broadcasts: no export flag is needed
		context.registerReceiver(mMediaReceiver, filter);
	}

	public void destroy()
	{
		if (mMediaReceiver != null)
		{
			try
			{
				mContext.unregisterReceiver(mMediaReceiver);
			}
			catch (Exception e)
			{
				Globals.LogException(TAG, "unregister media receiver ", e);
			}
			mMediaReceiver = null;
		}
		gUSBDeviceList = new ArrayList<USBDeviceInfo>();
		mFileList = new File[0];
	}

	/** Finds the drives again; returns how many the app can use. */
	public int getValidDrivesCount(Context context)
	{
		findDrives(context);
		int count = 0;
		for (USBDeviceInfo device : gUSBDeviceList)
			if (device.permitted) count++;
		return count;
	}

	private synchronized void findDrives(Context context)
	{
		List<USBDeviceInfo> list = new ArrayList<USBDeviceInfo>();
		// Makes Android create the app's folder on every mounted volume
		File[] appDirs = context.getExternalFilesDirs(null);
		StorageManager storageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
		try
		{
			if (Build.VERSION.SDK_INT >= 30)
			{
				for (StorageVolume volume : storageManager.getStorageVolumes())
				{
					File root = volume.getDirectory();
					if (!volume.isRemovable() || root == null || !Environment.MEDIA_MOUNTED.equals(volume.getState()))
						continue;
					list.add(newDevice(volume.getDescription(context), volume.getUuid(), new File(root, "Android/data/" + mPackageName + "/files")));
				}
			}
			else if (appDirs != null)
			{
				for (File dir : appDirs)
				{
					if (dir == null || !Environment.isExternalStorageRemovable(dir))
						continue;
					// .../<volume>/Android/data/<package>/files: the volume's folder is named by its id
					String volumeId = dir.getParentFile().getParentFile().getParentFile().getParentFile().getName();
					StorageVolume volume = Build.VERSION.SDK_INT >= 24 ? storageManager.getStorageVolume(dir) : null;
					list.add(newDevice(volume != null ? volume.getDescription(context) : volumeId, volume != null ? volume.getUuid() : volumeId, dir));
				}
			}
		}
		catch (Exception e)
		{
			Globals.LogException(TAG, "findDrives failed ", e);
		}
		gUSBDeviceList = list;
		selectLicenseDrive();
	}

	private USBDeviceInfo newDevice(String volumeName, String serialNumber, File folder)
	{
		USBDeviceInfo device = new USBDeviceInfo();
		device.volumeName = volumeName;
		device.serialNumber = serialNumber;
		device.folder = folder;
		device.permitted = (folder.isDirectory() || folder.mkdirs()) && folder.canWrite();
		File labelFile = new File(folder, LABEL_FILE);
		if (labelFile.isFile())
		{
			try
			{
				byte[] bytes = new byte[(int)labelFile.length()];
				FileInputStream in = new FileInputStream(labelFile);
				int len;
				try
				{
					len = in.read(bytes);
				}
				finally
				{
					in.close();
				}
				device.CFVolumeName = new String(bytes, 0, Math.max(len, 0), StandardCharsets.UTF_8).trim();
			}
			catch (IOException e)
			{
				Globals.LogException(TAG, "Failed reading the label of " + volumeName, e);
			}
		}
		return device;
	}

	/**
	 * Keeps the drive in use as the licence drive while it is there; otherwise takes the drive
	 * labelled with the operator's name, otherwise the first drive.
	 */
	private void selectLicenseDrive()
	{
		List<USBDeviceInfo> list = gUSBDeviceList;
		int index = -1;
		for (int i = 0; i < list.size() && index < 0; i++)
			if (list.get(i).permitted && Config.gUSBSerialNumber.length() > 0 && Config.gUSBSerialNumber.equals(list.get(i).serialNumber))
				index = i;
		for (int i = 0; i < list.size() && index < 0; i++)
			if (list.get(i).permitted && mOperatorName.length() > 0 && mOperatorName.equals(list.get(i).CFVolumeName))
				index = i;
		for (int i = 0; i < list.size() && index < 0; i++)
			if (list.get(i).permitted)
				index = i;
		setLicenseDrive(index);
	}

	private void setLicenseDrive(int index)
	{
		Config.gUSBLicenseDeviceIndex = index;
		if (index < 0)
			return;
		USBDeviceInfo device = gUSBDeviceList.get(index);
		Config.gUSBSerialNumber = device.serialNumber == null ? "" : device.serialNumber;
		Config.gUSBVolumeName = device.volumeName == null ? "" : device.volumeName;
		Config.gUSBDeviceName = device.folder.getPath();
		Config.gUSBCFVolumeName = device.CFVolumeName == null ? "" : device.CFVolumeName;
		Config.gUSBLicenseIsMaster = isMasterLabel(device.CFVolumeName);
	}

	private USBDeviceInfo getLicenseDrive()
	{
		List<USBDeviceInfo> list = gUSBDeviceList;
		int index = Config.gUSBLicenseDeviceIndex;
		if (index < 0 || index >= list.size())
		{
			lastErrorMessage = "No Flash Drive found.";
			return null;
		}
		return list.get(index);
	}

	// A master drive is labelled "M_" and the company name
	private static boolean isMasterLabel(String label)
	{
		return label != null && label.startsWith("M_");
	}

	private static String getDisplayName(USBDeviceInfo device)
	{
		return device.CFVolumeName != null ? device.CFVolumeName : device.volumeName;
	}

	/** Makes the master drive the licence drive; false when no master drive is plugged in. */
	public boolean assignMasterAsLicenseUSBDrive()
	{
		List<USBDeviceInfo> list = gUSBDeviceList;
		for (int i = 0; i < list.size(); i++)
		{
			if (list.get(i).permitted && isMasterLabel(list.get(i).CFVolumeName))
			{
				setLicenseDrive(i);
				return true;
			}
		}
		lastErrorMessage = "Master Flash Drive not found.";
		return false;
	}

	public void setAsMasterLicenseDrive()
	{
		if (getLicenseDrive() != null)
			Config.gUSBLicenseIsMaster = true;
	}

	/** Labels the licence drive with the new name. */
	public int renameUsbVolumeLabel(String newName)
	{
		USBDeviceInfo device = getLicenseDrive();
		if (device == null)
			return -1;
		try
		{
			FileOutputStream out = new FileOutputStream(new File(device.folder, LABEL_FILE));
			try
			{
				out.write(newName.getBytes(StandardCharsets.UTF_8));
				out.getFD().sync();
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			Globals.LogException(TAG, "renameUsbVolumeLabel failed ", e);
			lastErrorMessage = "Could not label the Flash Drive " + getDisplayName(device) + ": " + e.getMessage();
			return -3;
		}
		device.CFVolumeName = newName;
		Config.gUSBCFVolumeName = newName;
		Config.gUSBLicenseIsMaster = isMasterLabel(newName);
		return 0;
	}

	/**
	 * Copies through a temporary file that replaces the target only when complete; verify also
	 * checks the copy's size.
	 */
	private int copyFile(File from, File to, boolean verify)
	{
		if (!from.isFile())
		{
			lastErrorMessage = "File not found: " + from.getPath();
			return -2;
		}
		File temp = new File(to.getPath() + ".tmp");
		try
		{
			File parent = to.getParentFile();
			if (parent != null) parent.mkdirs();
			FileInputStream in = new FileInputStream(from);
			FileOutputStream out;
			try
			{
				out = new FileOutputStream(temp);
			}
			catch (IOException e)
			{
				in.close();
				throw e;
			}
			try
			{
				long totalBytes = from.length();
				long bytesCopied = 0;
				byte[] buff = new byte[32768];
				int bytesRead;
				while ((bytesRead = in.read(buff)) > 0)
				{
					out.write(buff, 0, bytesRead);
					bytesCopied += bytesRead;
					if (totalBytes > 0)
						PathAwayApp.setProgress((int)(bytesCopied * 100 / totalBytes));
				}
				// A flash drive may be pulled out as soon as the copy is reported done
				out.getFD().sync();
			}
			finally
			{
				in.close();
				out.close();
			}
		}
		catch (IOException e)
		{
			Globals.LogException(TAG, "Failed copying " + from.getPath() + " to " + to.getPath(), e);
			lastErrorMessage = "Failed copying " + from.getName() + ": " + e.getMessage();
			temp.delete();
			return -3;
		}
		if (verify && temp.length() != from.length())
		{
			lastErrorMessage = "The copy of " + from.getName() + " is incomplete.";
			temp.delete();
			return -4;
		}
		if ((to.exists() && !to.delete()) || !temp.renameTo(to))
		{
			lastErrorMessage = "Could not replace " + to.getPath();
			temp.delete();
			return -3;
		}
		return 0;
	}

	/** Copies a file to the licence drive, named destName there. */
	public int copyToUSBFile(String sourceFullPath, String destName, boolean verify)
	{
		USBDeviceInfo device = getLicenseDrive();
		if (device == null)
			return -1;
		return copyFile(new File(sourceFullPath), new File(device.folder, destName), verify);
	}

	/** Copies the licence drive's file sourceName to destFullPath. */
	public int copyFromUSBFile(String destFullPath, String sourceName, boolean verify)
	{
		USBDeviceInfo device = getLicenseDrive();
		if (device == null)
			return -1;
		return copyFile(new File(device.folder, sourceName), new File(destFullPath), verify);
	}

	public int deleteUSBFile(String fileName)
	{
		USBDeviceInfo device = getLicenseDrive();
		if (device == null)
			return -1;
		if (!new File(device.folder, fileName).delete())
		{
			lastErrorMessage = "Could not delete " + fileName + " on " + getDisplayName(device);
			return -3;
		}
		return 0;
	}

	/** When the licence drive's file was written (milliseconds), 0 when it has no such file. */
	public long getDatabaseDateStamp(String fileName)
	{
		USBDeviceInfo device = getLicenseDrive();
		if (device == null)
			return 0;
		File file = new File(device.folder, fileName);
		return file.isFile() ? file.lastModified() : 0;
	}

	/** The size of the licence drive's file, 0 when it has no such file. */
	public long getDatabaseSize(String fileName)
	{
		USBDeviceInfo device = getLicenseDrive();
		if (device == null)
			return 0;
		File file = new File(device.folder, fileName);
		return file.isFile() ? file.length() : 0;
	}

	public int copyToAllUSBDrives(Context context, String path, String licenseFileName, String databaseName)
	{
		return copyFilesToAllDrives(context, new String[] { path + licenseFileName, path + databaseName },
				new String[] { licenseFileName, databaseName });
	}

	public int copyFileToAllUSBDrives(Context context, String sourceFullPath, String destName)
	{
		return copyFilesToAllDrives(context, new String[] { sourceFullPath }, new String[] { destName });
	}

	/**
	 * Copies the files to every drive the app can use. drivesCopied and totalDrives tell how many
	 * were reached; each drive's copyState tells whether it was.
	 */
	private int copyFilesToAllDrives(Context context, String[] sources, String[] destNames)
	{
		findDrives(context);
		List<USBDeviceInfo> list = gUSBDeviceList;
		drivesCopied = 0;
		totalDrives = 0;
		for (USBDeviceInfo device : list)
		{
			device.copyState = 0;
			if (device.permitted) totalDrives++;
		}
		if (totalDrives == 0)
		{
			lastErrorMessage = "No Flash Drives found.";
			return -1;
		}
		String errors = "";
		for (USBDeviceInfo device : list)
		{
			if (!device.permitted)
				continue;
			if (PathAwayApp.isProgressCancelled())
			{
				lastErrorMessage = errors;
				return -222;
			}
			PathAwayApp.setProgressMessage("Copying to " + getDisplayName(device) + " (" + (drivesCopied + 1) + " of " + totalDrives + ")");
			int result = 0;
			for (int i = 0; i < sources.length && result == 0; i++)
				result = copyFile(new File(sources[i]), new File(device.folder, destNames[i]), true);
			if (result == 0)
			{
				device.copyState = 1;
				drivesCopied++;
			}
			else
				errors += getDisplayName(device) + ": " + lastErrorMessage + "\n";
		}
		lastErrorMessage = errors;
		return drivesCopied == totalDrives ? 0 : -10;
	}

	/**
	 * Merges the database databaseName of every drive into the device's database, one at a time
	 * through the file mergeFileName, each as the operator the drive is labelled with, then
	 * reports to the activity's mergeCompleted (on this thread). drivesCopied counts the drives
	 * merged; each drive's mergeDBState tells whether it was.
	 */
	public void mergeAllUSBDrives(PathAwayPro activity, String mergeFileName, String databaseName, long mergeDateStamp)
	{
		findDrives(activity);
		List<USBDeviceInfo> list = gUSBDeviceList;
		drivesCopied = 0;
		totalDrives = 0;
		int err = 0;
		String errors = "";
		for (USBDeviceInfo device : list)
		{
			device.mergeDBState = 0;
			if (!device.permitted || err != 0)
				continue;
			totalDrives++;
			if (PathAwayApp.isProgressCancelled())
			{
				err = -222;
				continue;
			}
			PathAwayApp.setProgressMessage("Merging " + getDisplayName(device));
			int result = mergeDrive(activity, device, mergeFileName, databaseName, mergeDateStamp);
			if (result == 0)
			{
				device.mergeDBState = 1;
				drivesCopied++;
			}
			else
				errors += getDisplayName(device) + ": " + lastErrorMessage + "\n";
		}
		lastErrorMessage = errors;
		if (err == 0 && drivesCopied == 0)
			err = -123;
		activity.mergeCompleted(err);
	}

	/** Merges the licence drive's database databaseName into the device's database. */
	public int mergeActiveUSBDrive(PathAwayPro activity, String mergeFileName, String databaseName, long mergeDateStamp)
	{
		USBDeviceInfo device = getLicenseDrive();
		if (device == null)
			return -1;
		int result = mergeDrive(activity, device, mergeFileName, databaseName, mergeDateStamp);
		device.mergeDBState = result == 0 ? 1 : 0;
		return result;
	}

	/** The main activity merges the copied file (its mergeData, as bgMergeFile calls it). */
	private int mergeDrive(PathAwayPro activity, USBDeviceInfo device, String mergeFileName, String databaseName, long mergeDateStamp)
	{
		int result = copyFile(new File(device.folder, databaseName), new File(mergeFileName), true);
		if (result != 0)
			return result;
		result = activity.mergeData(mergeFileName, getDisplayName(device), "0", mergeDateStamp, true, true);
		if (result != 0)
			lastErrorMessage = "Merge error " + result;
		return result;
	}

	/**
	 * Lists the files of the drive at deviceIndex (the licence drive when the index is not a
	 * drive's), by name; returns their number.
	 */
	public int getUSBFileList(int deviceIndex)
	{
		List<USBDeviceInfo> list = gUSBDeviceList;
		USBDeviceInfo device = deviceIndex >= 0 && deviceIndex < list.size() ? list.get(deviceIndex) : getLicenseDrive();
		mFileList = new File[0];
		if (device == null)
			return 0;
		File[] files = device.folder.listFiles();
		if (files == null)
			return 0;
		ArrayList<File> fileList = new ArrayList<File>();
		for (File file : files)
			if (file.isFile() && !file.getName().equals(LABEL_FILE))
				fileList.add(file);
		mFileList = fileList.toArray(new File[0]);
		Arrays.sort(mFileList);
		return mFileList.length;
	}

	public String getUSBFileListName(int index)
	{
		return mFileList[index].getName();
	}

	/** Milliseconds. */
	public long getUSBFileModifiedDate(int index)
	{
		return mFileList[index].lastModified();
	}

	public long getUSBFileListSize(int index)
	{
		return mFileList[index].length();
	}

	/**
	 * Deletes the file from the drive at deviceIndex, or, when the drives changed since, from the
	 * drive of that name; with allDrives from every drive. Returns 0 when a file was deleted.
	 */
	public int deleteFileByName(int deviceIndex, String deviceName, String fileName, boolean allDrives)
	{
		List<USBDeviceInfo> list = gUSBDeviceList;
		int target = -1;
		if (deviceIndex >= 0 && deviceIndex < list.size()
				&& (deviceName == null || deviceName.length() == 0 || deviceName.equals(getDisplayName(list.get(deviceIndex)))))
			target = deviceIndex;
		for (int i = 0; i < list.size() && target < 0; i++)
			if (deviceName != null && deviceName.equals(getDisplayName(list.get(i))))
				target = i;

		int result = -1;
		lastErrorMessage = fileName + " not found.";
		for (int i = 0; i < list.size(); i++)
		{
			if (!allDrives && i != target)
				continue;
			File file = new File(list.get(i).folder, fileName);
			if (!file.isFile())
				continue;
			if (file.delete())
				result = 0;
			else
				lastErrorMessage = "Could not delete " + fileName + " on " + getDisplayName(list.get(i));
		}
		return result;
	}
}
