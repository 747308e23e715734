/*
 * Thin wrappers over Environment and Context for the storage path, mount state and cache folder.
 */
package com.rensato.player.common;

import android.content.Context;
import android.os.Environment;

public class SystemUtility {
	/**
	 * Without a trailing "/".
	 */
	public static String getExternalStoragePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static boolean isExternalStorageExist() {
		// Only MEDIA_MOUNTED counts, so a read-only mount gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * An existing directory outside getFilesDir(), which MainActivity empties before it downloads
	 * the codec.
	 */
	public static String getDownloadPath(Context ctx) {
		return ctx.getCacheDir().getAbsolutePath();
	}
}
