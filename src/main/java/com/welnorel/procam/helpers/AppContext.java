/*
 * Holds process-wide static state for the app: the application context, the current activity, the
 * camera API instance, a token, a cached thread pool and a list of command models. onCreate builds
 * the thread pool and installs the crash handler, so mExcutors stays null until the Application
 * has been created. getApiVersion chooses the API implementation from the manifest metadata key
 * api_version.
 */
package com.welnorel.procam.helpers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.welnorel.procam.api.NovaTekApi;
import com.welnorel.procam.impapi.AmbaApiInterface;
import com.welnorel.procam.models.CmdModel;
import com.welnorel.procam.utils.CrashHandler;
import com.welnorel.procam.utils.Logi;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppContext extends Application {
	public static final String TAG = AppContext.class.getName();
	private static Context applicationContext;
	private static Activity currentActivity;
	static AmbaApiInterface api;
	public static boolean mBuuton = false;
	private static int TOKEN =0;
	public static ExecutorService mExcutors ;
	public static List<CmdModel> cmdModelList = new ArrayList<CmdModel>(); // 用于保存每个cmd的发送数据
	@Override
	public void onCreate() {
		super.onCreate();
		Logi.TEST = 0;
		mExcutors = Executors.newCachedThreadPool();

		CrashHandler crashHandler = CrashHandler.getInstance();
		// 注册crashHandler
		crashHandler.init(this);

	}

	public static AmbaApiInterface getApiVersion(Context context) {
		String myMsg = null;

		ApplicationInfo appInfo = null;
		try {
			appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		myMsg = appInfo.metaData.getString("api_version");

		// Only the value "NovaTek" creates an implementation, and each such call builds a new one.
		// Any other value returns whatever api held before, which is null at first.
		if (myMsg.equals("NovaTek")) {
			api = new NovaTekApi();
		}

		Logi.x("myMsg:" + myMsg);
		return api;

	}
	
	public static void setToken(int token){
		// Zero is ignored, so a token cannot be cleared: setToken(5) then setToken(0) leaves 5.
		if(token != 0){
			TOKEN = token;
		}
	}
	public static int getToken(){
		return TOKEN;
	}

	public static Activity currentActivity() {
		return currentActivity;
	}

	public static Context get() {
		return applicationContext;
	}

	/**
	 * applicationContext stays null until this is called, because onCreate does not set it.
	 */
	public static void set(Context context) {
		applicationContext = context;
	}

	public static void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}

}
