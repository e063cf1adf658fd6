package com.galnevel.PathAwayPro;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The secondary (removable) storage places mounted under /storage: SD cards and flash drives.
 * The primary storage (/storage/emulated) and the /storage/self link are not listed.
 */
public class StorageUtils {
	private static final String STORAGE_ROOT = "/storage";

	public static class StorageInfo {
		public final String path;

		StorageInfo(String path) {
			this.path = path;
		}
	}

	/** Never null; empty when nothing is mounted or /storage cannot be listed. */
	public static List<StorageInfo> getStorageList() {
		List<StorageInfo> list = new ArrayList<StorageInfo>();
		File[] volumes = new File(STORAGE_ROOT).listFiles();
		if (volumes == null)
			return list;
		for (File volume : volumes) {
			String name = volume.getName();
			if (name.equals("emulated") || name.equals("self") || !volume.isDirectory() || !volume.canRead())
				continue;
			list.add(new StorageInfo(volume.getAbsolutePath()));
		}
		return list;
	}
}
