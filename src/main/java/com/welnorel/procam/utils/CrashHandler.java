package com.welnorel.procam.utils;

import android.content.Context;
import android.util.Log;

/**
 * Logs an uncaught exception, then hands it on to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";
	/**
	 * Created when the class loads. init takes a context but does not use it.
	 */
	private static final CrashHandler INSTANCE = new CrashHandler();
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * Installs this handler. A second call (the application created again in the same process)
	 * keeps the first previous handler, so the chain never points back at itself.
	 */
	public void init(Context context) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// A second init keeps the first saved handler rather than saving itself.
		if (current != this) {
			mDefaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "Uncaught exception in thread " + thread.getName(), ex);
		// A plain JVM (the Robolectric host) may have no default handler.
		if (mDefaultHandler != null) {
			// Passing the exception on lets the earlier handler still act on the crash after it is
			// logged.
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
