/*
 * Static helpers that share no state: a blocking HTTP GET, hex encoding of bytes, an OK-only
 * dialog, a network check and a read of the default preferences.
 */
package com.welnorel.procam.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.welnorel.procam.R;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class Utils {

	/**
	 * Sends a GET request with the same timeouts as HDCamUtils.executeHttpGet and returns the
	 * reply's body, whatever its status code.
	 */
	public static String executeHttpGet(String url) throws IOException {
		HttpParams httpParams = new BasicHttpParams();
		// Both waits are 8000 ms, one for connecting and one for each wait on data from the
		// socket; running out of either throws an IOException from execute.
		HttpConnectionParams.setConnectionTimeout(httpParams, 8000);
		HttpConnectionParams.setSoTimeout(httpParams, 8000);
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		// Blocks the calling thread until the reply arrives or a timeout ends the wait.
		HttpResponse response = httpClient.execute(new HttpGet(url));
		Logi.x("executeHttpGet status " + response.getStatusLine().getStatusCode());
		// The body is read as UTF-8 unless the reply names its own charset.
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}

	/**
	 * Two lower-case hex digits per byte, without separators.
	 */
	public static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// b & 0xff lifts a negative byte into 0–255 before formatting, so (byte) -1 gives
			// "ff"; an empty array gives "".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	public static void SimpleTipsDialog(Context context, String title, String message) {
		// The OK button has no listener, so all it does is close the dialog.
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.ok, null)
				.show();
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// info is null when no network is active, which counts as unavailable.
		return info != null && info.isConnected();
	}

	/**
	 * The default SharedPreferences' string for key, or null when it is not set.
	 */
	public static String getShared(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
	}
}
