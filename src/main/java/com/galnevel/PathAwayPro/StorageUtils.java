package com.galnevel.PathAwayPro;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The removable storage volumes (SD cards, flash drives) mounted under /storage.
 */
public class StorageUtils {

	public static class StorageInfo {
		public final String path;

		public StorageInfo(String path) {
			this.path = path;
		}
	}

	/** Each volume folder under /storage other than the internal one ("emulated", "self"). */
	public static List<StorageInfo> getStorageList() {
		List<StorageInfo> list = new ArrayList<StorageInfo>();
		File[] volumes = new File("/storage").listFiles();
		if (volumes == null)
			return list;
		for (File volume : volumes) {
			String name = volume.getName();
			if (volume.isDirectory() && !name.equals("emulated") && !name.equals("self"))
				list.add(new StorageInfo(volume.getPath()));
		}
		return list;
	}
}
