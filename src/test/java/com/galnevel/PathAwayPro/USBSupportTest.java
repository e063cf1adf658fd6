/*
 * Exercises USBSupport against two fake mounted removable volumes added through Robolectric's
 * StorageManager shadow; only one of them has a VolumeLabel.txt naming operator Op1. The first
 * test checks that a single-file copy goes only to the drive labelled for the operator, and that
 * size, date, listing and deletion work on that drive. The second test checks copying one file to
 * every drive, and the failure when the source is missing.
 */
package com.galnevel.PathAwayPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class USBSupportTest {
	Context ctx;
	/**
	 * The app's files folder on each drive, where test files are placed and read back.
	 */
	File folderA, folderB;

	/** A mounted removable volume at root, as Android reports a plugged-in flash drive. */
	private File addDrive(String name, String fsUuid) {
		// Roots sit under the cache directory, so each volume is a real folder the code can write
		// to.
		File root = new File(ctx.getCacheDir(), name);
		root.mkdirs();
		StorageManager sm = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
		// Registered as MEDIA_MOUNTED, so the volume counts as plugged in; each drive gets its own
		// fsUuid.
		shadowOf(sm).addStorageVolume(new StorageVolume("public:" + name, root, root, name, false, true, false, false, false,
				0, UserHandle.getUserHandleForUid(0), null, fsUuid, Environment.MEDIA_MOUNTED));
		// Returns the app-specific folder on that volume, Android/data/<package>/files, not the
		// volume root.
		return new File(root, "Android/data/" + ctx.getPackageName() + "/files");
	}

	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		// A static field, so it is set again before each test instead of keeping an earlier test's
		// value.
		Config.gUSBSerialNumber = "";
		folderA = addDrive("driveA", "AAAA-1111");
		folderB = addDrive("driveB", "BBBB-2222");
		// the operator's drive carries the operator's label
		write(new File(folderB, "VolumeLabel.txt"), "Op1");
	}

	@Test
	public void copiesToAndFromTheOperatorsDrive() throws Exception {
		USBSupport usb = new USBSupport(ctx, ctx.getPackageName(), "Op1");
		// Both mounted volumes count as valid, and reading drive B's label sets the global volume
		// name to Op1.
		assertEquals(2, usb.getValidDrivesCount(ctx));
		assertEquals("Op1", Config.gUSBCFVolumeName);

		File source = new File(ctx.getFilesDir(), "work.db");
		write(source, "database");
		assertEquals(0, usb.copyToUSBFile(source.getPath(), "Op1.db", true));
		// The copy lands on the Op1 drive only; drive A stays without the file.
		assertEquals("database", new String(Files.readAllBytes(new File(folderB, "Op1.db").toPath()), "UTF-8"));
		assertFalse(new File(folderA, "Op1.db").exists());
		// 8 is the byte length of "database" in UTF-8.
		assertEquals(8, usb.getDatabaseSize("Op1.db"));
		assertTrue(usb.getDatabaseDateStamp("Op1.db") > 0);

		File restored = new File(ctx.getFilesDir(), "restore/work.db");
		assertEquals(0, usb.copyFromUSBFile(restored.getPath(), "Op1.db", true));
		assertEquals("database", new String(Files.readAllBytes(restored.toPath()), "UTF-8"));
		// A name missing from the drive gives -2 on copy and a size of 0.
		assertEquals(-2, usb.copyFromUSBFile(restored.getPath(), "missing.db", true));
		assertEquals(0, usb.getDatabaseSize("missing.db"));

		// getUSBFileList(1) returns how many files it listed, 1 here, and getUSBFileListName reads
		// them by index; after deleteFileByName the count is 0.
		assertEquals(1, usb.getUSBFileList(1));
		assertEquals("Op1.db", usb.getUSBFileListName(0));
		assertEquals(0, usb.deleteFileByName(1, "Op1", "Op1.db", false));
		assertEquals(0, usb.getUSBFileList(1));
		usb.destroy();
	}

	@Test
	public void copiesToEveryDrive() throws Exception {
		USBSupport usb = new USBSupport(ctx, ctx.getPackageName(), "Op1");
		File update = new File(ctx.getFilesDir(), "update.apk");
		write(update, "apk");
		assertEquals(0, usb.copyFileToAllUSBDrives(ctx, update.getPath(), "Install.apk"));
		// drivesCopied counts successful drives, 2 here, and the first drive's copyState becomes
		// 1.
		assertEquals(2, usb.drivesCopied);
		assertTrue(new File(folderA, "Install.apk").isFile() && new File(folderB, "Install.apk").isFile());
		assertEquals(1, usb.gUSBDeviceList.get(0).copyState);

		// A missing source file gives -10, with drivesCopied back at 0.
		assertEquals(-10, usb.copyFileToAllUSBDrives(ctx, new File(ctx.getFilesDir(), "none.apk").getPath(), "Install.apk"));
		assertEquals(0, usb.drivesCopied);
		usb.destroy();
	}
}
