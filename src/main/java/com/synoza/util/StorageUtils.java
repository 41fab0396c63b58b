package com.synoza.util;

import android.os.Environment;
import android.os.StatFs;

/**
 * Helper to read the free space of the device storage
 */
public final class StorageUtils {

	/**
	 * Return the free bytes of the storage that holds the app's files
	 */
	public static long getAvailableSpace() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		return stat.getAvailableBytes();
	}
}
