/*
 * Downloads one URL into a file over HttpURLConnection, reports failures through a
 * DownloadFileCallback and asks the media scanner to index the saved file. Byte counts live in
 * instance fields: realSize holds the server's declared length and totalSize the bytes written,
 * both readable through the getters.
 */
package com.welnorel.procam.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.welnorel.procam.events.DownloadFileCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadUtil {
	private static final String TAG = "DownLoadUtil";
	private Context mContext;
	/**
	 * Accumulates across calls and is never reset, so a second download on the same instance
	 * reports the sum of both.
	 */
	private int totalSize = 0;

	private int realSize = 0;

	public DownLoadUtil(Context context) {
		mContext = context;
	}

	public int getTotalSize() {
		return totalSize;
	}
	public int getRealSize() {
		return realSize;
	}
	

	/**
	 * Returns 0 after a non-200 response, otherwise the running totalSize, also when an exception
	 * is caught after part of the file was written; downloadError is called on both failure paths,
	 * so the callback must not be null there.
	 */
	public int downloadUpdateFile(String updateUrl, File saveFile, String fileName, DownloadFileCallback downloadFileCallback) throws Exception {

		HttpURLConnection httpConnection = null;
		InputStream is = null;
		FileOutputStream fos = null;

		try {
			URL url = new URL(updateUrl);
			httpConnection = (HttpURLConnection) url.openConnection();
						httpConnection.setConnectTimeout(10*1000);
						httpConnection.setReadTimeout(20*1000);
				if (httpConnection.getResponseCode() != 200) {
					httpConnection.disconnect();
					downloadFileCallback.downloadError("---connect error---");
					return 0;
				}

			// getContentLength gives -1 when the server sends no length.
			realSize = httpConnection.getContentLength();
			
			is = httpConnection.getInputStream();
			
			File file = new File(saveFile, fileName);
			if(!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			// Passing false overwrites an existing file of that name instead of appending to it.
			fos = new FileOutputStream(file, false);
			byte buffer[] = new byte[4096];
			while (true) {
				int size = is.read(buffer);
				if (size <= 0) {
					break;
				}
				fos.write(buffer, 0, size);
				totalSize += size;
			}
			long time = file.lastModified();
			Log.e("long  ====",time+"");
			file.setLastModified(time);
			Uri localUri = Uri.fromFile(file);
			Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri);
			// Broadcasting a scan request lets the media gallery pick up the new file.
			mContext.sendBroadcast(localIntent);
			

		} catch (Exception e) {
			Logi.e(TAG, "download error");
			downloadFileCallback.downloadError("download error");
			return totalSize;
		} finally {
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
			if (is != null) {
				is.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
		return totalSize;
	}
}
