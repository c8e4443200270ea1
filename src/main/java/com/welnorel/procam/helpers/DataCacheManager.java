/*
 * Static helpers for cache directories: summing file sizes recursively, formatting a byte count
 * with binary units, and recursively deleting a directory's contents. An instance only keeps a
 * Handler and the PackageManager.
 */
package com.welnorel.procam.helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import java.io.File;
import java.text.DecimalFormat;

public class DataCacheManager {
	private PackageManager packageManager;
	private int size = 0;
	private Handler handler;

	public DataCacheManager(Handler handler, Context context) {
		packageManager = context.getPackageManager();
		this.handler = handler;
	}

	/**
	 * Returns true when the running SDK level is at least the given one.
	 */
	public static boolean isMethodsCompat(int VersionCode) {
		int currentVersion = Build.VERSION.SDK_INT;
		return currentVersion >= VersionCode;
	}

	public static long getDirSize(File dir) {
		if (dir == null) {
			return 0;
		}
		if (!dir.isDirectory()) {
			return 0;
		}
		long dirSize = 0;
		File[] files = dir.listFiles();
		for (File file : files) {
			if (file.isFile()) {
				dirSize += file.length();
			} else if (file.isDirectory()) {
				// A subdirectory adds its own entry length as well as the size of everything
				// inside it.
				dirSize += file.length();
				dirSize += getDirSize(file);
			}
		}
		return dirSize;
	}

	/**
	 * get the externalCacheDir dir
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public static File getExternalCacheDir(Context context) {
		return context.getExternalCacheDir();
	}

	public static String formatFileSize(long fileS) {
		// The "#.00" pattern keeps two decimals and no leading zero, so 1536 bytes gives "1.50KB"
		// and 0 gives ".00B".
		DecimalFormat df = new DecimalFormat("#.00");
		String fileSizeString = "";
		if (fileS < 1024) {
			fileSizeString = df.format((double) fileS) + "B";
		} else if (fileS < 1048576) {
			fileSizeString = df.format((double) fileS / 1024) + "KB";
		} else if (fileS < 1073741824) {
			fileSizeString = df.format((double) fileS / 1048576) + "MB";
		} else {
			fileSizeString = df.format((double) fileS / 1073741824) + "G";
		}
		return fileSizeString;
	}

	/**
	 * 递归删除目录下的文件和子目录，返回删除的数量
	 * 
	 * @param dir
	 * @return
	 */
	public static int clearCacheFolder(File dir) {
		int deletedFiles = 0;
		if (dir == null) {
			return deletedFiles;
		}
		if (!dir.isDirectory()) {
			return deletedFiles;
		}
		try {
			for (File child : dir.listFiles()) {
				// Subdirectories are emptied first so that delete() on them can succeed. The dir
				// passed in is kept. An exception stops the walk, but the count so far is still
				// returned.
				if (child.isDirectory()) {
					deletedFiles += clearCacheFolder(child);
				}
				if (child.delete()) {
					deletedFiles++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deletedFiles;
	}

}
