package com.welnorel.procam.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;

import com.welnorel.procam.FilesListActivity;
import com.welnorel.procam.models.FilesModels;

import java.io.File;
import java.util.List;

/**
 * Work on local files.
 */
public class FileUtil {

	/**
	 * Path of the folder name inside the app's internal cache directory; the folder is not
	 * created here.
	 */
	public static String getInternalCachePath(Context context, String name) {
		return context.getCacheDir().getAbsolutePath() + File.separator + name;
	}

	/**
	 * Shows pd, deletes each model's local file (getmPath()) on a worker thread, then dismisses pd
	 * and sends FilesListActivity.DELETE_RETURN to handler once all are done.
	 */
	public static void deleteFile(Context context, final List<FilesModels> files,
			final ProgressDialog pd, final Handler handler) {
		// pd is shown before the worker starts, so it is already up while the files are deleted.
		pd.show();
		new Thread() {
			@Override
			public void run() {
				for (FilesModels file : files) {
					// The result of each delete is ignored: a file already gone is passed over.
					clearObject(file.getmPath());
				}
				pd.dismiss();
				// Sent only after every delete, so the handler sees the finished state.
				handler.sendEmptyMessage(FilesListActivity.DELETE_RETURN);
			}
		}.start();
	}

	/**
	 * Decodes the image at path, sampled down by a power of two so that its longer side is about
	 * size px (never below it). uri, options and exact are not used: the only caller passes null,
	 * null and false.
	 */
	public static Bitmap getResizedBitmap(String path, Uri uri, Context context,
			BitmapFactory.Options options, int size, boolean exact) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int longer = Math.max(opts.outWidth, opts.outHeight);
		int sample = 1;
		// For example, a 4000x3000 image with size 1000 gives 2, then 4, and stops at 8, leaving a
		// 1000 px longer side.
		while (longer / (sample * 2) >= size) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * Deletes folder with everything it holds.
	 */
	public static void DeleteFile(String folder) {
		File file = new File(folder);
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				DeleteFile(child.getPath());
			}
		}
		// Children are deleted first, because File.delete removes only an empty directory.
		file.delete();
	}

	/**
	 * Deletes the one file at path.
	 */
	public static void clearObject(String path) {
		new File(path).delete();
	}
}
