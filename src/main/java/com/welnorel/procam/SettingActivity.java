/*
 * Settings screen for a connected camera: it loads a preference XML chosen by locale, asks the
 * camera API for its config, and keeps four list settings in step with the values the camera
 * reports. Every remote action (change a setting, format, reset, new Wi-Fi password, read config)
 * passes messageHandler to the api, and results come back as Message codes handled on the main
 * thread. A change is not stored locally: the handler re-reads the config after success, and the
 * GET_CONFIG_OK case rewrites the summaries and dismisses the shared progress dialog. Cache
 * clearing runs on a background executor and reports back through the same handler.
 */
package com.welnorel.procam;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welnorel.procam.helpers.AppContext;
import com.welnorel.procam.helpers.DataCacheManager;
import com.welnorel.procam.impapi.AmbaApiInterface;
import com.welnorel.procam.models.CmdModel;
import com.welnorel.procam.models.ConfigModels;
import com.welnorel.procam.models.PrencesMode;
import com.welnorel.procam.utils.FileUtil;
import com.welnorel.procam.utils.HDCamUtils;
import com.welnorel.procam.utils.Logi;
import com.welnorel.procam.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@SuppressLint("NewApi")
public class SettingActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener{
	
	/**
	 * Result codes that the api calls deliver to messageHandler. FORMATTING_FALSE and
	 * GET_OTRIONS_NO are both 600, so a 600 message runs the FORMATTING_FALSE case.
	 */
	public static final int MODIFYSUCCESS = 400;
	public static final int MODIFYFAILURE = 500;
	public static final int GET_OTRIONS_OK = 300;
	public static final int GET_OTRIONS_NO = 600;
	public static final int FORMATTING_FALSE = 600;
	public static final int FORMATTING_TRUE = 700;
	public static final int UPDATE_WIFI_CORRECT = 800;
	public static final int UPDATE_WIFI_ERROR = 900;
	public static final int RESET_CORRECT = 1000;
	public static final int RESET_FAILURE = 1100;
	public static final int CLEARSUSS = 1111;
	private static final int TASK_LOOP_COMPLETE = 100;
	ViewGroup customView;
	private AlertDialog myDialog;
	ViewHolder holder;
	private View v;
	private ProgressDialog pDialog;
	ListPreference _MOVIE_SIZE;
	ListPreference _PHOTO_SIZE;
	ListPreference _MOVIE_CYCLICREC;
	ListPreference _DATE_TIME;
	/**
	 * settingName and listPreferences are parallel: slot i receives the preference keyed
	 * settingName[i]. When the fields are initialized the four named fields are still null, so the
	 * array starts as four nulls, and onCreate fills the array slots, not the named fields.
	 */
	String[] settingName = { "_MOVIE_SIZE", "_PHOTO_SIZE",
			"_MOVIE_CYCLICREC", "_DATE_TIME" };
	ListPreference[] listPreferences = { _MOVIE_SIZE, _PHOTO_SIZE,
			_MOVIE_CYCLICREC, _DATE_TIME };
	List<ListPreference> ListP;
	HashMap<String, PrencesMode> HashPrencesMode;
	List<PrencesMode> list = null;
	PrencesMode prencesMode;
	AmbaApiInterface api;
	Dialog dialogsetting;
	ConfigModels models;
	/**
	 * One builder shared by the format, clear-cache and reset dialogs. Each click sets the title,
	 * message and buttons again before show().
	 */
	AlertDialog.Builder dialog = null;
	/**
	 * Both are kept across calls: preferenceIndex picks the ListP entry that the choice dialog
	 * edits, and valueId is the option preselected in it.
	 */
	private int preferenceIndex;
	private int valueId;
	private String newValue;
	private int screenWidth;
	private TextWatcher watcher;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		// Screen width in pixels, used to size the password dialog to 90 percent of it.
		screenWidth = outMetrics.widthPixels;
		dialog = new AlertDialog.Builder(this);
		boolean isEnglish = Locale.getDefault().getLanguage()
				.equals("en");
		// "en" and "ja" get their own files and every other language uses the default one. Each
		// file must define the four keys in settingName, because each lookup is cast and given a
		// listener.
		if (isEnglish) {
			addPreferencesFromResource(R.xml.nov_perference_novatek_en);
		} else if (Locale.getDefault().getLanguage().equals("ja")){
			addPreferencesFromResource(R.xml.nov_perference_novatek_ja);
		}else {
			addPreferencesFromResource(R.xml.nov_perference_novatek);
		}
		PreferenceManager preferenceManager = getPreferenceManager();
		ListP = new ArrayList<ListPreference>();
		for (int i = 0; i < listPreferences.length; i++) {
			listPreferences[i] = (ListPreference) preferenceManager
					.findPreference(settingName[i]);
			ListP.add(listPreferences[i]);
		}
		for (int i = 0; i < ListP.size(); i++) {
			ListP.get(i).setOnPreferenceChangeListener(this);
		}
		// The progress dialog stays up until the GET_CONFIG_OK message arrives and dismisses it.
		pDialog = HDCamUtils.showProgressDialog(this);
		api = AppContext.getApiVersion(this);
		// The GET_CONFIG_OK case reads AppContext.cmdModelList to fill in the current values.
		api.getConfig(messageHandler);

		preferenceManager.findPreference("formatting").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// A fresh title view is inflated on each click, and the button handlers
						// empty it with removeAllViews.
						customView = (ViewGroup) LayoutInflater.from(SettingActivity.this).inflate(R.layout.dialog_title, null);
						tv_dialogtitle = (TextView)customView.findViewById(R.id.tx_dialogtitle);
                        tv_dialogtitle.setText(R.string.str_format_sd);
						dialog.setCustomTitle(customView).setMessage(R.string.foramt_prompt)
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
													int which) {
												customView.removeAllViews();
												dialog.dismiss();
												api.formatSD(messageHandler);
											}
										})
								.setNegativeButton(R.string.out,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
													int which) {
												customView.removeAllViews();
												dialog.dismiss();
											}
										}).create();
						dialog.show();
						return true;
					}
				});
		preferenceManager.findPreference("the_cache").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {

						customView = (ViewGroup) LayoutInflater.from(SettingActivity.this).inflate(R.layout.dialog_title, null);
						tv_dialogtitle = (TextView)customView.findViewById(R.id.tx_dialogtitle);
						tv_dialogtitle.setText(R.string.wipe_cache);
						dialog.setCustomTitle(customView).setMessage(R.string.Clear_cache)
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
													int which) {
												customView.removeAllViews();
												dialog.dismiss();
												// The Thread is only used as a Runnable on the
												// shared executor, so the folders are cleared off
												// the main thread.
												Thread mThread = new Thread(){
													@Override
													public void run() {
														File filesDir = getFilesDir();
														File cacheDir = getCacheDir();
														File imageCache = new File( FileUtil.getInternalCachePath(SettingActivity.this, "cache_download"));
														DataCacheManager.clearCacheFolder(filesDir);
														DataCacheManager.clearCacheFolder(cacheDir);
														DataCacheManager.clearCacheFolder(imageCache);
														// Toasts must be shown on the main thread, so the
														// result is posted to messageHandler instead of
														// shown here.
														messageHandler.sendEmptyMessage(CLEARSUSS);
													}
												};
												AppContext.mExcutors.execute(mThread);
												
											}
										})
								.setNegativeButton(R.string.out,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
													int which) {
												customView.removeAllViews();
												dialog.dismiss();
											}
										}).create();
						dialog.show();
						return true;
					}
				});

		preferenceManager.findPreference("wifi_update").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						showMyDialog();
						
						return true;
					}
                
				});
		preferenceManager.findPreference("reset")
		.setOnPreferenceClickListener(
				new ResetPreferenceClickListener());

	}
	
	/**
	 * Builds or reuses the Wi-Fi password dialog. The first call creates the view and its
	 * ViewHolder and keeps them in v. Later calls take the holder from the view tag and detach v
	 * from the previous dialog's container, because a view can't be added to a new parent while it
	 * is still attached.
	 */
	private void showMyDialog() {
		if (v== null) {
			 holder = new ViewHolder();
			 v = LayoutInflater.from(this).inflate(R.layout.dialog_item, null);
			 holder.input = (EditText) v.findViewById(R.id.edit_dialog_input);
			 holder.input.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			 holder.ok = (Button) v.findViewById(R.id.edit_dialog_username_ok);
			 holder.cancel = (Button) v.findViewById(R.id.edit_dialog_username_can);
			 v.setTag(holder);
		}else {
			holder = (ViewHolder)v.getTag();
			ViewGroup parent = (ViewGroup) v.getParent();
			parent.removeAllViews();
		}
		// A new TextWatcher is added each time the dialog opens, replacing the previous one.
		holder.input.removeTextChangedListener(watcher);
		holder.input.addTextChangedListener(watcher = new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				@Override
				public void afterTextChanged(Editable s) {
					// Only lengths 8 to 11 enable OK: "abcdefgh" (8) makes it black and clickable,
					// while 7 or 12 characters grey it out. The click listener captures the text
					// at this edit, so each valid edit installs a new listener with the latest
					// value.
					final String pwd = holder.input.getText().toString();
					if ((pwd.length()>=8 && pwd.length()<=11) ) {
						holder.ok.setTextColor(Color.BLACK);
						holder.ok.setClickable(true);
						holder.ok.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
									api.update(messageHandler, pwd);
									myDialog.dismiss();
							}
						});
					}else {
						holder.ok.setTextColor(Color.GRAY);
						holder.ok.setClickable(false);
					}
				}
			});
			
			holder.cancel.setTextColor(Color.BLACK);
			holder.cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					myDialog.dismiss();

				}
			});
			
			// Clearing the field fires afterTextChanged with length 0, so OK starts grey and
			// unclickable on every open.
			holder.input.setText("");
			holder.input.setSelection(0);
			// A new AlertDialog wraps the same view each time, and myDialog points at the latest
			// one, which the OK and cancel listeners dismiss.
			AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.customDialog);
			builder.setView(v);
			myDialog = builder.create();
			myDialog.setCanceledOnTouchOutside(false);
			myDialog.show();
			 // The width is set after show(), once the window exists. For example, a 1080-pixel
			 // screen gives 972.
			 WindowManager.LayoutParams params = myDialog.getWindow().getAttributes();
		     params.width = (int) (screenWidth*0.90F);
		     myDialog.getWindow().setAttributes(params);
		
		
	}

	class ResetPreferenceClickListener implements
			Preference.OnPreferenceClickListener {
		@Override
		public boolean onPreferenceClick(Preference preference) {
             customView = (ViewGroup) LayoutInflater.from(SettingActivity.this).inflate(R.layout.dialog_title, null);
             tv_dialogtitle = (TextView)customView.findViewById(R.id.tx_dialogtitle);
             tv_dialogtitle.setText(R.string.reset);
			dialog.setCustomTitle(customView).setMessage(R.string.reset_prompt)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								    customView.removeAllViews();
									// RESET_CORRECT re-reads the config so the summaries show the
									// reset values.
									api.reset(messageHandler);
								}
							})
					.setNegativeButton(R.string.out,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									customView.removeAllViews();
									dialog.dismiss();
								}
							}).create();
			dialog.show();
			return true;
		}
	}

	/**
	 * Finds the camera command number for the changed key by scanning AppContext.cmdModelList for
	 * a CmdModel of the same name. Null names are skipped, and if several models match, the last
	 * one wins. If none matches, cmd stays "" and is still sent. Returning false stops the
	 * ListPreference from storing the value itself, so its summary changes only after
	 * MODIFYSUCCESS leads to getConfig and GET_CONFIG_OK.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValues) {
		String key = preference.getKey();
		Logi.e("Preference", "key=="+key);
		String cmd = "";
		List<CmdModel> mCmdModels = AppContext.cmdModelList;
		int size = mCmdModels.size();
		Logi.e("Preference", "size=="+size);
		for (int j = 0; j < size; j++) {
			CmdModel cmdModel = mCmdModels.get(j);
			String name = cmdModel.getName();
			if (name == null) {
				continue;
			}
			Logi.e("Preference", cmdModel.toString());
			Logi.e("Preference", "name=="+name);
			if (name.equals(key)) {
				int cmdValue = cmdModel.getCmd();
				cmd = String.valueOf(cmdValue); 
			}
		}
		Logi.e("Preference", "newValues==="+newValues);
		pDialog = HDCamUtils.showProgressDialog(this);
		api.sendConfigWithPrarm(cmd, newValues.toString(),messageHandler);
		return false;
	}
	


	/**
	 * Looks up a string resource named enkey. If none exists (id 0), or the id's decimal text
	 * equals enkey, it returns enkey unchanged and sets newValue to prencesMode's default string.
	 * Otherwise it returns the localized text and also stores it in newValue.
	 */
	private String internationalization(String enkey) {
		Resources res = getResources();
		int resourcesId = res.getIdentifier(enkey, "string",getPackageName());
		String resourcesIdStr = String.valueOf(resourcesId);
		if (resourcesId == 0 || resourcesIdStr.equals(enkey)) {
			newValue = prencesMode.getDef_str_value();
		}else{
			  enkey = getString(resourcesId);
			  newValue = enkey;
		}
		return enkey; 
	}
	
	/**
	 * Shows a single-choice dialog for the setting held in prencesMode. The ListP entry keyed
	 * def_str gets the localized default as its summary. Labels come from list_item, and valueId
	 * marks the last item equal to def_str_value, or keeps its old value if none is equal.
	 */
	private void setDefaultValue(){
		int k;
	    final String settingKey = prencesMode.def_str;
		// preferenceIndex keeps the index of the last ListPreference whose key equals def_str; with
		// no match it keeps its old value.
		for (k = 0; k < ListP.size(); k++){
			if( ListP.get(k).getKey().toString().equals(settingKey)){
				 preferenceIndex = k;
				 String DefaultValue = prencesMode.def_str_value;
				 DefaultValue = internationalization(DefaultValue);
				 ListP.get(k).setSummary(DefaultValue);
					
				}
			}
		
		int size = prencesMode.list_item.size();
		String[] arr = new String[size];
		for (int i = 0; i < size; i++) {
			String enString = prencesMode.list_item.get(i);

			String DValue = prencesMode.def_str_value;
			if (enString.equals(DValue)) {
				valueId = i;
			}
			// Spaces and slashes become underscores to form a resource name, so "a b/c" is looked
			// up as "a_b_c".
			String enkey = enString.replace(" ", "_").replace("/", "_");
			arr[i] = internationalization(enkey);
		}
		
		dialogsetting = new AlertDialog.Builder(this)
				.setTitle(ListP.get(preferenceIndex).getTitle())
				.setSingleChoiceItems(arr, valueId,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The raw list item, not its label, is stored and sent, with
								// def_str as the command key. Only then is it turned into a
								// resource name (slashes only) for the summary, and the progress
								// dialog is shown again to cover the wait for the reply.
								newValue = prencesMode.getList_item().get(which);
								ListP.get(preferenceIndex).setDefaultValue(newValue);
								api.sendConfigWithPrarm(settingKey, newValue,messageHandler);
								newValue = newValue.replace("/", "_");
								newValue = internationalization(newValue);
								ListP.get(preferenceIndex).setSummary(newValue);
									dialog.dismiss();
									pDialog.show();
								}
							}).setNegativeButton(getString(R.string.out),null).create();
		// The progress dialog is dismissed once the choice dialog is up.
		dialogsetting.show();
		pDialog.dismiss();
	}
	
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The progress dialog stays up until the re-read config arrives as GET_CONFIG_OK.
			case MODIFYSUCCESS:
				Toast.makeText(SettingActivity.this, getString(R.string.modify_success), Toast.LENGTH_LONG)
						.show();
				api.getConfig(messageHandler);
				break;
			case MODIFYFAILURE:	
				pDialog.dismiss();
				Toast.makeText(SettingActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
				break;
			case FORMATTING_FALSE:
				Toast.makeText(SettingActivity.this, getString(R.string.formattingfalse), Toast.LENGTH_LONG)
						.show();
				break;
			case FORMATTING_TRUE:
				api.getConfig(messageHandler);
				Toast.makeText(SettingActivity.this, getString(R.string.formattingtrue), Toast.LENGTH_LONG).show();
				break;
			case UPDATE_WIFI_CORRECT:
				Toast.makeText(SettingActivity.this, getString(R.string.update_wifi_password), Toast.LENGTH_LONG).show();
				break;
			case UPDATE_WIFI_ERROR:
				Toast.makeText(SettingActivity.this, getString(R.string.update_wifi_fail), Toast.LENGTH_LONG).show();
				break;
			case RESET_CORRECT:
				api.getConfig(messageHandler);
				Toast.makeText(SettingActivity.this, getString(R.string.reset_success), Toast.LENGTH_LONG).show();
				break;
			case RESET_FAILURE:
				Toast.makeText(SettingActivity.this, getString(R.string.reset_failure), Toast.LENGTH_LONG).show();
				break;
			case GET_OTRIONS_OK:
				break;
			case MainActivity.GET_CONFIG_OK:
				// Camera config loaded: show each setting's current value
				for (int i = 0; i < ListP.size(); i++) {
					String key = ListP.get(i).getKey();
					for (int j = 0; j < AppContext.cmdModelList.size(); j++) {
						CmdModel cmdModel = AppContext.cmdModelList.get(j);
						String prekey = cmdModel.getName();
						
						if (null!= prekey && prekey.equals(key)) {
							// Each CmdModel names a string-array resource of labels and a status
							// index into it. A status past the end falls back to index 0 with an
							// empty summary: for a 3-item array, status 5 gives setValueIndex(0)
							// and summary "".
							int arraysR = cmdModel.getArraysR();
							String[] arr = getResources().getStringArray(arraysR);
							int status = cmdModel.getStatus();
							int size  = arr.length;
							Logi.e("tag", "status:===" + status + "   size:===" + size);
							String DefaultValue = "";
							if (status < size) {
								 DefaultValue = arr[status];
							}else {
								status = 0;
							}
							ListP.get(i).setValueIndex(status);
							ListP.get(i).setSummary(DefaultValue);
						}
					}
				}
				pDialog.dismiss();
				break;
			case CLEARSUSS:
				 ToastUtils.showLong(SettingActivity.this, R.string.clearcachetrue);
				break;
			}
		};
	};
	
	/**
	 * Title view of the most recently inflated dialog_title layout, reassigned on each dialog
	 * click.
	 */
	TextView tv_dialogtitle;
	
	@SuppressWarnings("unused")
	class ViewHolder{
		EditText input;
		Button ok;
		Button cancel;
	}
}
