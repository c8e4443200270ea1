/*
 * Shows the camera's live RTSP preview and the controls for recording video, taking photos,
 * opening settings and the file list, and keeps them in step with Wi-Fi state. Touch and click
 * listeners call the api object, which reports back as Message codes to the one handler (also
 * published in Constants.handler), whose switch updates buttons, the record timer and the
 * resolution label. A Wi-Fi broadcast receiver disables the controls on every network change and,
 * when connected while this screen is active, starts a session whose START_SESSION reply leads to
 * getConfig and then GET_CONFIG_OK, which enables the controls and starts the stream.
 * AppContext.mBuuton is the shared flag mainButton reads to enable or disable the controls.
 * refresh rebuilds the whole screen by calling onCreate again.
 */
package com.welnorel.procam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welnorel.procam.api.NovaTekApi;
import com.welnorel.procam.helpers.AppContext;
import com.welnorel.procam.helpers.SocketManager;
import com.welnorel.procam.impapi.AmbaApiInterface;
import com.welnorel.procam.models.CmdModel;
import com.welnorel.procam.utils.Constants;
import com.welnorel.procam.utils.HDCamUtils;
import com.welnorel.procam.utils.Logi;
import com.welnorel.wearcam.rtsp.VideoPlayerView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class MainActivity extends Activity implements View.OnClickListener,
		View.OnTouchListener {
	private final static String TAG = "MainActivity";
	/** 录像 定时器 **/
	Timer timer = null;
	/** 退出定时器 **/
	Timer tExit = new Timer();
	/** 录像计时任务 **/
	TimerTask taskREC;
	/** 视频分辨率 **/
	private String videosetting = "";
	/** 拍照分辨率 **/
	private String photosetting = "";
	/** 摄像头图片显示 **/
	ImageView imageView;
	/** 获取更新摄像机图片的线程 **/
	Thread mLoadImgThread;
	MediaController mController;
	/** 设置、文件、刷新按钮 **/
	private ImageButton setting, multimediaButton,
			refreshButton;
	/** 底部栏和 logo **/
	private View bottom, imgLogo;
	/** 录像指示 **/
	TextView rec;
	/** 录像时长显示 **/
    TextView timeText;
	/** 录像/拍照按钮 **/
	Button recordingButton;
	/** switch 视频,照相选择 **/
	CheckBox mSwitchPhotoVideo;
	/** 视频模式（视频与拍照共用一个按钮） **/
	private boolean isVideo = true;
	/** 开始录像 **/
	boolean isStartVideo = false;
	/** apiInterface **/
	AmbaApiInterface api;
	/** 主界面连接提示 **/
	TextView lianjie_Text1, lianjie_Text2, mainsettingshow;
	/** wifi 图标、相机图标、手机图标 **/
	ImageView main_wifitu, main_xiangji, main_shouji;
	/**
	 * Message.what codes the handler switches on, so each value must stay distinct; START_SESSION
	 * is also read from msg.arg1 in the REFRESH_RTSP case.
	 */
	public static final int ERROR_START_SESSION = 2007;
	/*** 开始Session **/
	public final static int START_SESSION = 2001;
	/**终止Session **/
	public final int STOP_SESSION = 2002;
	/**重置view **/
	public final int RESET_VF = 2003;
	/**拍照 **/
	public final int TAKE_PHOTO = 2004;
	/**开始录像 **/
	public final int START_RECORD = 2005;
	/**结束录像 **/
	public final int STOP_RECORD = 2006;
	/** 刷新数据 **/
	private static final int REFRESH_DATA = 1007;
	/***显示图片  *****/
	public final static int SHOWPIC = 1003;
	/** 更新计时 **/
	public final static int UPDATATIMER = 1004;
	/** 显示参数设置 **/
	public final static int SHOWSETTING = 1006;
	/**
	 * Like START_CHECK below, this code is handled only by removing pending copies of itself.
	 */
	private final static int STARTSHUTDOWN = 101;
	/** 连接超时 **/
	public final static int CONNECTTIMEOUT = 1015;
	private final static int START_CHECK = 103;
	/** 显示视频参数 **/
	private final static int UPSHOWSETTINGLX = 1008;
	/** 显示拍照参数 **/
	private final static int UPSHOWSETTINGZX = 1009;
	/** 关闭录像 **/
	public final static int STOPRECORD = 1010;
	/** 开始录像 **/
	private final static int STARRECORD = 1011;
	public final static int GET_CONFIG_OK = 1012;
	public final static int GET_CONFIG_ERROR = 1013;
	/** rtsp开始播放 **/
	public final static int GET_RTSP = 1014;
	/**录像错误信息 **/
	public final static int RECORDERROR = 1018;
	/** 刷新主界面 **/
	public final static int REFRESH_ACTIVITY = 1019;
	/**
	 * Both photo results re-enable the record, switch, file and settings buttons that the photo
	 * press disabled.
	 */
	public final static int TAKEPHOTO_SUCCESS = 1020;
	public final static int TAKEPHOTO_ERROR=1021;
	/** 刷新rtsp **/
	public final static int REFRESH_RTSP = 1022;
	/** 刷新设置参数 **/
	public final static int REFRESHSETTING = 1016;
	public final static int RECORD_ERROR_NOVA = 1023;
	/** 启动时wifi是否可用 **/
	private boolean wifibuuton;
	/** 录像指示闪烁状态 **/
	private boolean change = false;
	/** 是否在主界面 **/
	private boolean isMainActivity = false;
	/**
	 * Fetched again on each STATE_CHANGE broadcast and used only to read the signal level.
	 */
	private WifiManager wifiManager = null;
	/**点击刷新**/
	private boolean isRefresh = true;
	/**
	 * Built in initView over surfaceView, so each refresh (which re-runs onCreate) replaces it
	 * after releasing the old player.
	 */
	private VideoPlayerView videoPlayerView;
	/**是否正在设置页面**/
	boolean isSettingActivity = false;
	/**是否已连接**/
	boolean isConnetion = true;
	/**是否在录像**/
	boolean isRecord = false;
	/**
	 * The pending task that clears isExit; replaced on each first back press.
	 */
	MyTimerTask task;
	/** 是否已按过一次返回键 **/
	private static Boolean isExit = false;
	/**
	 * Recycled under its own lock in onPause, onStop and the back-key exit; the SHOWPIC case draws
	 * it only while it is non-null and not recycled.
	 */
	private Bitmap bitmap = null;
	/** 录像提示音 **/
	private MediaPlayer videoSoundPlayer;
	/** 拍照提示音 **/
	private MediaPlayer cameraSoundPlayer;
	/**
	 * Static, and set from SocketManager.getInstance() each time refreshRTSP runs.
	 */
	static SocketManager socketManager;
	private SurfaceView surfaceView;
	int cacheSize = 0;
	RelativeLayout    RelativeLayoutss;

	/**
	 * Runs on normal creation and again from refresh with a null bundle, so each step here must
	 * tolerate re-running: the api is fetched again, the layout replaced, and the receiver
	 * registered again after refresh unregistered it.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("MainActivity", "找错1");
		api = AppContext.getApiVersion(MainActivity.this);
		setContentView(R.layout.activity_main);
		// Reassigned on every onCreate, so code that posts through Constants.handler reaches the
		// handler of the most recent build.
		Constants.handler = handler;
		//广播
		registeWifiBST();
		// Defaults to true when the extra is absent, so a launch without it counts as connected;
		// false makes nullJudge in initView show the disconnected icons.
		wifibuuton = getIntent().getBooleanExtra("wifibutton", true);
		if (!wifibuuton) {
			Toast.makeText(MainActivity.this, R.string.eeror_wifi,
					Toast.LENGTH_SHORT).show();
			isConnetion = false;
		}
		initView();
		
		// Hidden after initView because mainButton inside it makes imageView visible whenever
		// mBuuton is already true.
		imageView.setVisibility(View.INVISIBLE);
		// Set only after initView, so on first creation mainButton does not start the stream; it
		// starts later through GET_CONFIG_OK and mainButton.
		isMainActivity = true;
		Log.e("MainActivity", "找错2");
	}

	/**
	 * Must run after setContentView, since every lookup here reads the layout just set.
	 */
	private void initView() {
		//界面元素
		bottom = findViewById(R.id.bottom_bar_main);
		imgLogo = findViewById(R.id.logo_image);
		surfaceView = (SurfaceView) findViewById(R.id.surface_view);
		// The stream host comes from the camera.host system property, falling back to a built-in
		// default when the property is unset.
		videoPlayerView = new VideoPlayerView(surfaceView, "rtsp://" + System.getProperty("camera.host", "192.168.1.254") + ":554/xxx.mov", MainActivity.this);
		
		// Created on each initView and released in onDestroy and in refresh before onCreate makes
		// new ones.
		videoSoundPlayer = MediaPlayer.create(this, R.raw.video_record);
		cameraSoundPlayer = MediaPlayer.create(this, R.raw.camera_click);
		//控件
		setting = (ImageButton) findViewById(R.id.settingButton);
		refreshButton = (ImageButton) findViewById(R.id.refreshButton);
		
		recordingButton = (Button) findViewById(R.id.recording);

		timeText = (TextView) findViewById(R.id.time_Text);
		
		lianjie_Text1 = (TextView) findViewById(R.id.lianjie_Text1);
		lianjie_Text2 = (TextView) findViewById(R.id.lianjie_Text2);
		imageView = (ImageView) findViewById(R.id.imageview_real_time);
		main_wifitu = (ImageView) findViewById(R.id.main_wifitu);
		main_xiangji = (ImageView) findViewById(R.id.main_xiangji);
		main_shouji = (ImageView) findViewById(R.id.main_shouji);
		mainsettingshow = (TextView) findViewById(R.id.mainsettingshow);
		rec = (TextView) findViewById(R.id.rec);
		rec.setVisibility(View.INVISIBLE);
		
		// The elapsed-time label starts visible only when Constants.isRecord reports a recording
		// in progress.
		if (!Constants.isRecord) {
			timeText.setVisibility(View.INVISIBLE);
		}
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		
		// Portrait bottom padding uses integer division: width 1080 and height 1920 give
		// (1080/9)*5 - 1920/20 = 600 - 96 = 504 pixels.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			rec.setPadding(0, 0, 0,
					(width / 9) * 5 - height / 20);
		}
		// wifi 图标闪烁动画
		AlphaAnimation alphaAnimation1 = new AlphaAnimation((float) 0.1,
				(float) 1.0);
		alphaAnimation1.setDuration(2000);
		alphaAnimation1.setRepeatCount(Animation.INFINITE);
		alphaAnimation1.setRepeatMode(Animation.REVERSE);
		main_wifitu.setAnimation(alphaAnimation1);
		alphaAnimation1.start();
		multimediaButton = (ImageButton) findViewById(R.id.multimedia);
		mSwitchPhotoVideo = (CheckBox) findViewById(R.id.switch_photo_video);
		// mainButton sets the controls from AppContext.mBuuton and nullJudge sets the connection
		// icons and texts from isConnetion.
		mainButton();
		nullJudge();
		//录像监听
		recordingButton.setOnClickListener(this);
		// onClick has no case for this button, so recording and photos are driven by the
		// ACTION_DOWN branch of recordingTouchListener.
		recordingButton.setOnTouchListener(recordingTouchListener);
		mSwitchPhotoVideo
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Re-enables the record button, which switchTouchListener disabled when
						// the finger went down on the switch.
						recordingButton.getBackground().setAlpha(254);
						recordingButton.setEnabled(true);
						// Checked means video mode; Constants.isPictures mirrors the choice so it
						// survives a rebuild, and the label update is posted 60 ms later.
						if (isChecked) {
							//录像
							isVideo = true;
							Constants.isPictures = false;
							recordingButton
									.setBackgroundResource(R.drawable.shoot);
							sendMyMessage(UPSHOWSETTINGLX, 60);
						} else {
							//拍照
							isVideo = false;
							Constants.isPictures = true;
							sendMyMessage(UPSHOWSETTINGZX, 60);
							recordingButton
									.setBackgroundResource(R.drawable.camera_bt);
							
							Log.e("TAG", "找错3");
						}
					}
				});
		mSwitchPhotoVideo.setOnTouchListener(switchTouchListener);
		//文件系统
		multimediaButton.setOnClickListener(this);
		//设置
		setting.setOnClickListener(this);
		//刷新
		refreshButton.setOnClickListener(this);
		
		// Constants.isPictures restores photo mode after a rebuild; if the box was checked this
		// fires the listener above, which sets the camera icon and photo label.
		if (Constants.isPictures) {
			mSwitchPhotoVideo.setChecked(false);
		}
		
		// 横屏时点击画面切换底部栏和 logo 的显示
		surfaceView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only landscape taps toggle the bars; returning false leaves the event unconsumed
				// in every orientation.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					Log.e("MainActivity", "找错4");
					int action = event.getAction();
					switch (action) {
					case MotionEvent.ACTION_UP:
						bottom.setVisibility(bottom.getVisibility() == View.VISIBLE ? View.GONE
								: View.VISIBLE);
						imgLogo.setVisibility(imgLogo.getVisibility() == View.VISIBLE ? View.GONE
								: View.VISIBLE);
						break;
					}
				}
				return false;
			}
		});
	}

	/**
	 * Resizes the preview to 16:9 with integer division before the multiply: landscape height 1080
	 * gives 1080/36*64 = 1920 wide, while portrait width 1080 gives 1080/64*36 = 16*36 = 576 high
	 * instead of 607.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			lp.height = height;
			lp.width = height / 36 * 64;
			surfaceView.setLayoutParams(lp);
		}else{
			lp.width = width;
			lp.height = width/64*36;
			surfaceView.setLayoutParams(lp);
			// Portrait forces the bar and logo back on, since landscape taps may have hidden them.
			bottom.setVisibility(View.VISIBLE);
			imgLogo.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		
		return true;
	}
	/**
	 * Only with NovaTekApi does pausing stop and release the player; onStop does this for every
	 * api.
	 */
	@Override
	protected void onPause() {
		Log.e("MainActivity", "找错5");
		super.onPause();
		Logi.x("onPause()onPause()");
			if (api instanceof NovaTekApi) {
				if (videoPlayerView != null) {
					if(bitmap !=null && (!bitmap.isRecycled())){
						synchronized (bitmap){
							bitmap.recycle();
							bitmap = null;
							System.gc();
						}
					}
					Log.e("MainActivity", "找错6");
					
					videoPlayerView.stop();
					videoPlayerView.releasePlayer();
				}
			}
	}
	/** 图片按钮和设置按钮控制 **/
	private void mainButton() {
		if (!AppContext.mBuuton) {
			setting.setEnabled(false);
			setting.getBackground().setAlpha(75);
			recordingButton.setEnabled(false);
			recordingButton.getBackground().setAlpha(75);
			mSwitchPhotoVideo.setEnabled(false);
			mSwitchPhotoVideo.getBackground().setAlpha(75);
		} else {
			Logi.x("可以按");
			imageView.setVisibility(View.VISIBLE);
			setting.setEnabled(true);
			setting.getBackground().setAlpha(254);
			recordingButton.setEnabled(true);
			recordingButton.getBackground().setAlpha(254);
			mSwitchPhotoVideo.setEnabled(true);
			mSwitchPhotoVideo.getBackground().setAlpha(254);
			Logi.x("isMainActivity==========" + isMainActivity);
			if (isMainActivity) {
				loadFram();
			}
			Logi.x("可以按重新播放结束");
		}
	}
	
	/** 加载实时画面 **/
	private void loadFram() {
		Log.e("MainActivity", "找错7");
		if ((AppContext.mBuuton) && (api instanceof NovaTekApi)) {
			Logi.x(videoPlayerView.getPlayerState() + "");
			surfaceView.setVisibility(View.VISIBLE);
			if (!videoPlayerView.getPlayerState()) {
				//创建播放
				Logi.x("创建RTSP");
				imageView.setVisibility(View.GONE);
				videoPlayerView.createPlayer();
			} else {
				Logi.x("播放RTSP");
				sendMyMessage(REFRESH_RTSP, 60);
			}
			imageView.setVisibility(View.GONE);
		}

	}
	/** 开始会话 **/
	private void doOtherInit() {
		Log.e("MainActivity", "找错10");
		Logi.x("去startSession");
		api.startSession(handler, false);
	}

	/**
	 * Created while the activity is constructed on the main thread, so every case below runs on
	 * the UI thread and may touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Log.e("MainActivity", "找错11");
			int what = msg.what;
			switch (what) {
				case START_SESSION:
					Log.e("MainActivity", "找错115");
					Bundle bundle = msg.getData();
					boolean sessionRecord = bundle.getBoolean("isRecord");
					Logi.x("mainActivity   --------" + sessionRecord);
					// When the camera reports it is already recording, getConfig is skipped, so
					// GET_CONFIG_OK never arrives for that session.
					if (!sessionRecord) {
						Logi.x("去获取数据");
						// 会话已经建立，获取参数
						api.getConfig(handler);
					}
					timeText.setText(" ");
					break;
				case SHOWSETTING://显示视频和图片的分辨率
					Log.e("MainActivity", "找错117");
					Bundle settingData = msg.getData();
					videosetting = settingData.getString("video");
					if (!(api instanceof NovaTekApi)) {
						// For other api types every "P" becomes "fps", so a value "30P" shows as
						// "30fps".
						videosetting = videosetting.replaceAll("P", "fps");
					}
					photosetting = settingData.getString("photo");
					if (isVideo) {
						sendMyMessage(UPSHOWSETTINGLX, 60);
					} else {
						sendMyMessage(UPSHOWSETTINGZX, 60);
					}
					break;
				case TAKEPHOTO_SUCCESS:
					Log.e("MainActivity", "找错1111");
					recordingButton.setEnabled(true);
					recordingButton.getBackground().setAlpha(254);
					setTakePhotoSwitchBtnState(true);
					// Success also posts REFRESH_RTSP so the preview resumes playing.
					sendMyMessage(REFRESH_RTSP, 60);
					break;
				case TAKEPHOTO_ERROR:
					Log.e("MainActivity", "找错1112");
					recordingButton.setEnabled(true);
					recordingButton.getBackground().setAlpha(254);
					setTakePhotoSwitchBtnState(true);
					Toast.makeText(MainActivity.this, R.string.error,
							Toast.LENGTH_SHORT).show();
					break;
				// Posted 60 ms after the press that stops recording; setSwitchBtnState has already
				// stopped the timer, and this stops it again.
				case STOPRECORD:
					Log.e("MainActivity", "找错1115");
					removeMessages(STOPRECORD);
					timerStop();
					break;
				// Only removes pending copies; the elapsed time is counted by the Timer from
				// timerStart.
				case UPDATATIMER://更新
					Log.e("MainActivity", "找错112");
					removeMessages(UPDATATIMER);
					break;
				case STARTSHUTDOWN:
					Log.e("MainActivity", "找错1110");
					removeMessages(STARTSHUTDOWN);
					break;
				case CONNECTTIMEOUT:
					Log.e("MainActivity", "找错1116");//连接超时
					removeMessages(CONNECTTIMEOUT);
					break;
				case START_CHECK:
					Log.e("MainActivity", "找错114");
					removeMessages(START_CHECK);
					break;
				case UPSHOWSETTINGLX:
					Log.e("MainActivity", "找错119");
					mainsettingshow.setText(videosetting);
					break;
				case UPSHOWSETTINGZX:
					Log.e("MainActivity", "找错118");
					mainsettingshow.setText(photosetting);
					break;
				// A new value containing "M" is taken as the photo size; any other is the video
				// size cut at the first semicolon, so "abc;def" becomes "abc".
				case REFRESHSETTING://刷新
					Log.e("MainActivity", "找错1118");
					removeMessages(REFRESHSETTING);
					String newsettingvalue = Constants.newsettingvalue;
					if (newsettingvalue.indexOf("M") >= 0) {
						photosetting = newsettingvalue;
					} else {
						videosetting = newsettingvalue;//以分号结尾
						if (!(videosetting.indexOf(";") == -1)) {
							videosetting = videosetting.substring(0,
									videosetting.indexOf(";"));
						}
					}
					if (isVideo) {
						mainsettingshow.setText(videosetting);
					} else {
						mainsettingshow.setText(photosetting);
					}
					break;
				case SHOWPIC:
					Log.e("MainActivity", "找错111");
					//更新
					removeMessages(SHOWPIC);
					// Locks on the bitmap, the same monitor the recycle paths hold while
					// recycling.
					if(bitmap !=null && (!bitmap.isRecycled())){
						synchronized (bitmap){
							imageView.setImageBitmap(bitmap);
						}
					}
					break;
				// Resets to the disconnected-control state, clears the label and opens a new
				// session, which leads back to GET_CONFIG_OK.
				case REFRESH_DATA:
					Log.e("MainActivity", "找错113");
					isConnetion = true;
					AppContext.mBuuton = false;
					surfaceView.setVisibility(View.INVISIBLE);
					mainButton();
					mainsettingshow.setText("");
					doOtherInit();
					break;
				case GET_CONFIG_OK://取到参数后显示画面
					Log.e("MainActivity", "找错116");
					isConnetion = true;
					// Setting mBuuton before mainButton takes its enabled branch, which calls
					// loadFram while this screen is active.
					AppContext.mBuuton = true;
					mainButton();
                  if (api instanceof NovaTekApi) {
						List<CmdModel> cmdModelList = AppContext.cmdModelList;
						String currentVideoSize = "";
						String currentImagesSize = "";
						for (int i = 0; i < cmdModelList.size(); i++) {
							// Command 1002 selects the photo size entry and command 2002 the movie
							// size entry, each looked up by its status index. Both indexes are
							// range-checked, and a status outside its array leaves the size empty.
							if (cmdModelList.get(i).getCmd() == Constants.NT_SET_CAPTURE_SIZE) {
								if (cmdModelList.get(i).getStatus() <= MainActivity.this
										.getResources().getStringArray(
												R.array._PHOTO_SIZE).length - 1) {
									currentImagesSize = MainActivity.this.getResources()
											.getStringArray(R.array._PHOTO_SIZE)[cmdModelList
											.get(i).getStatus()];
								}
							} else if (cmdModelList.get(i).getCmd() == Constants.NT_SET_MOVIE_SIZE) {
								if (cmdModelList.get(i).getStatus() <= MainActivity.this
										.getResources().getStringArray(
												R.array._MOVIE_SIZE).length - 1) {
									currentVideoSize = MainActivity.this.getResources()
											.getStringArray(R.array._MOVIE_SIZE)[cmdModelList
											.get(i).getStatus()];
								} else {
									currentVideoSize = "";
								}
							}
						}
					
						// Posts SHOWSETTING so the label updates through the same path as other
						// apis, then pushes the phone's clock to the camera.
						mainsettingshow(currentVideoSize, currentImagesSize);
						updateTimeCAM();
					}
					break;
				// Shows the memory-card dialog, stops the timer, clears both recording flags so
				// the next press starts recording, then rebuilds the screen.
				case RECORDERROR:
					Log.e("MainActivity", "找错1113");
					SimpleTipsDialog(R.string.prompt, R.string.memory_card_full);
					timerStop();
					timeText.setText(" ");
					recordingButton.getBackground().setAlpha(254);
					recordingButton.setEnabled(true);
					isStartVideo = false;
					isRecord = false;
					refresh();
					break;
				case REFRESH_ACTIVITY:
					Log.e("MainActivity", "找错1117");
					timerStop();
					timeText.setText(" ");
					refresh();
					break;
					case REFRESH_RTSP:
					Log.e("MainActivity", "找错1119");
					Logi.x("~~~~~~~~~~~~refesh_rtsp~~~~~~~~~~~~~~~");
					if (videoPlayerView != null) {
						videoPlayerView.play();
					}
					// Only a sender that sets arg1 to START_SESSION re-enables settings;
					// sendMyMessage leaves arg1 at 0, so its copies only play.
					if (msg.arg1 == START_SESSION) {
						setting.getBackground().setAlpha(254);
						setting.setEnabled(true);
					}
					break;
				// Same reset as RECORDERROR, with a toast instead of the dialog.
				case RECORD_ERROR_NOVA:
					Log.e("MainActivity", "找错1114");
					Toast.makeText(MainActivity.this, R.string.error,
							Toast.LENGTH_SHORT).show();
					timerStop();
					timeText.setText(" ");
					recordingButton.getBackground().setAlpha(254);
					recordingButton.setEnabled(true);
					isStartVideo = false;
					isRecord = false;
					refresh();
					break;
			}
		}
	};

	/** 定义消息 **/
	private void sendMyMessage(int what, int time) {
		Message msg = new Message();
		msg.what = what;
		handler.sendMessageDelayed(msg, time);
	}
	// 用于显示出错信息
	AlertDialog builder = null;

	/*********** 提示对话框 ***********/
	private void SimpleTipsDialog(int title,int message) {
		// Only one dialog shows at a time; an error arriving while it is open is dropped.
		if (builder == null || !builder.isShowing()) {
			builder = new AlertDialog.Builder(MainActivity.this)
					.setTitle(getString(title))
					.setMessage(getString(message))
					// 设置内容
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									dialog.dismiss();
									timeText.setText(" ");
								}
							}).show();
		}
	}
	
	/** 校正摄影机时间设置 **/
	protected void updateTimeCAM() {
		// Pushes the date and then the time as two calls; "HH" is 24-hour, so 2:05:09 pm is sent
		// as "14:05:09".
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String date = sDateFormat.format(new Date());
		SimpleDateFormat sDateFormat1 = new SimpleDateFormat("HH:mm:ss");
		String time = sDateFormat1.format(new Date());
		api.setDate(date);
		api.setTime(time);
	}

	/** 主界面连接状态图片 **/
	protected void nullJudge() {
		// The disconnected branch also clears mBuuton and forces all three connection icons
		// visible.
		if (isConnetion) {
			main_xiangji.setImageDrawable(getResources().getDrawable(
					R.drawable.main_xiangji));
			main_wifitu.setImageDrawable(getResources().getDrawable(
					R.drawable.main_wifitu));
			lianjie_Text1.setText(R.string.Connect_camera);
			lianjie_Text1.setTextColor(Color.GRAY);
			lianjie_Text2.setText(R.string.Keep_steady);
		} else {
			AppContext.mBuuton = false;
			// 未连接
			main_xiangji.setImageDrawable(getResources().getDrawable(
					R.drawable.main_x));
			main_wifitu.setImageDrawable(getResources().getDrawable(
					R.drawable.main_w));
			lianjie_Text1.setText(R.string.disconnected);
			lianjie_Text1.setTextColor(Color.YELLOW);
			lianjie_Text2.setText(R.string.Please_check);
			main_wifitu.setVisibility(View.VISIBLE);
			main_xiangji.setVisibility(View.VISIBLE);
			main_shouji.setVisibility(View.VISIBLE);
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		Logi.x("onstart");
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// unRegisteWifiBST nulls the receiver, so this is a no-op if the back-key exit already
		// unregistered it.
		unRegisteWifiBST();
		videoSoundPlayer.release();
		cameraSoundPlayer.release();
	}

	/**
	 * Settings opens only for NovaTekApi, but isSettingActivity is set either way and is read
	 * later by refreshRTSP; Constants.isList is set before the file list starts.
	 */
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
			case R.id.refreshButton:
				refresh();
				break;
			case R.id.settingButton:
				//设置界面
				isSettingActivity = true;
				Intent settingIntent = new Intent();
				if (api instanceof NovaTekApi) {
					settingIntent.setClass(MainActivity.this,
							SettingActivity.class);
					startActivity(settingIntent);
				} 
				break;
			case R.id.multimedia:
				Constants.isList = true;
				Intent intentmedia = new Intent();
				intentmedia.setClass(MainActivity.this, FilesListActivity.class);
				startActivity(intentmedia);
				break;
		}
	}
	
	// 录像秒数
	private int time = 0;
	/** 开始录像计时 **/
	private void timerStart() {
		// 设置按钮不能用
		setting.getBackground().setAlpha(75);
		// Settings stays disabled while recording; timerStop does not re-enable it.
		setting.setEnabled(false);
		// A cancelled Timer cannot be scheduled again, so any earlier one is cancelled and a new
		// one made, leaving one ticking at a time.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		taskREC = new TimerTask() {
			public void run() {
				// The task runs on the Timer thread, so the count and view updates are posted to
				// the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						time++;
						DecimalFormat df = new DecimalFormat("00");
						// Seconds split into zero-padded minutes and seconds: time 125 shows
						// "02:05"; minutes keep counting past 99 rather than rolling into hours.
						String minute = df.format(time / 60);
						String second = df.format(time % 60);
						Logi.x("tx_timer  + " + minute + ":" + second);
						timeText.setVisibility(View.VISIBLE);
						timeText.setText(minute + ":" + second);
						recordingButton.getBackground().setAlpha(254);
						// The REC text switches between red and transparent each tick, so it
						// blinks with a 2-second period.
						if (change) {
							change = false;
							rec.setTextColor(Color.TRANSPARENT);
						} else {
							change = true;
							rec.setTextColor(Color.RED);
						}
					}
				});
			}
		};
		// First tick after 100 ms, then every 1000 ms.
		timer.schedule(taskREC, 100, 1000);
		rec.setVisibility(View.VISIBLE);
	}

	/** 停止录像计时 **/
	private void timerStop() {
		// Resetting time to 0 makes the next recording start at 00:00.
		if (timer != null) {
			timer.cancel();
		}
		timeText.setVisibility(View.GONE);
		rec.setVisibility(View.GONE);
		time = 0;
	}
	
	//----------------按钮触摸监听-----------
	private View.OnTouchListener recordingTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Log.e("MainActivity", "找错8");
			switch (event.getAction()) {
			// Acts on ACTION_DOWN and returns false so the click still follows. Video: startRecord
			// gets the old isRecord, then both flags flip; the first press sends false and sets
			// them true, the second sends true and clears them.
			case MotionEvent.ACTION_DOWN: {
				if (isVideo) {
					setSwitchBtnState(isStartVideo);
					sendMyMessage(isStartVideo ? STOPRECORD : UPDATATIMER, 60);
					api.startRecord(handler,isRecord);
					isRecord = isRecord ? false : true;
					isStartVideo = isStartVideo ? false : true;
					videoSoundPlayer.start();
				} else {
					// Photo: the switch, file, settings and record buttons stay disabled until
					// TAKEPHOTO_SUCCESS or TAKEPHOTO_ERROR.
					setTakePhotoSwitchBtnState(false);
					recordingButton.getBackground().setAlpha(75);
					isStartVideo = false;
					api.takePhoto(handler);
					recordingButton.setEnabled(false);
					cameraSoundPlayer.start();
				}
				break;
			}
			}
			return false;
		}
	};
	/**
	 * false locks the switch and file buttons and starts the timer (start of recording); true
	 * unlocks them and stops it.
	 */
	private void setSwitchBtnState(boolean isEnable) {
		multimediaButton.setEnabled(isEnable);
		mSwitchPhotoVideo.setEnabled(isEnable);
		multimediaButton.getBackground().setAlpha(isEnable ? 254 : 75);
		mSwitchPhotoVideo.getBackground().setAlpha(isEnable ? 254 : 75);
		if (!isEnable) {
			recordingButton.getBackground().setAlpha(75);
			timerStart();
		} else {
			timerStop();
		}
	}
	private void setTakePhotoSwitchBtnState(boolean isEnable) {
		multimediaButton.setEnabled(isEnable);
		mSwitchPhotoVideo.setEnabled(isEnable);
		setting.setEnabled(isEnable);
		multimediaButton.getBackground().setAlpha(isEnable ? 254 : 75);
		mSwitchPhotoVideo.getBackground().setAlpha(isEnable ? 254 : 75);
		setting.getBackground().setAlpha(isEnable ? 254 : 75);
	}
	/**
	 * Disables the record button while a finger is down on the switch so a mode change and a
	 * capture cannot overlap; ACTION_UP or onCheckedChanged re-enable it.
	 */
	private View.OnTouchListener switchTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Log.e("MainActivity", "找错9");
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				recordingButton.setEnabled(false);
				break;
			case MotionEvent.ACTION_UP:
				recordingButton.setEnabled(true);
				break;
			}
			return false;
		}
	};

	/**
	 * Never consumes a touch.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
	//=========================广播接收wifi状态====================================
	private void registeWifiBST() {
		// The raw strings are the framework actions for signal strength, network state and Wi-Fi
		// on/off; onReceive ignores the signal-strength one.
		IntentFilter filter = new IntentFilter();
		//信号强度
		filter.addAction("android.net.wifi.RSSI_CHANGED");
		//网络连接状态
		filter.addAction("android.net.wifi.STATE_CHANGE");
		//wifi开关状态
		filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		registerReceiver(wifiReceiver, filter);

	}

	private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every network-state change, connected or not, first stops the player and runs
			// wifibreak, so a connect event tears down before it re-initialises.
			if (action.equals("android.net.wifi.STATE_CHANGE")) {//网络状态改变
				Logi.x("网络状态改变");
				wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiinfo = wifiManager.getConnectionInfo();
				//信号强度
				int level = wifiinfo.getRssi();
				Log.e("----------------wifi强弱", level + "");
				videoPlayerView.stop();
				mainsettingshow.setText(" ");
				surfaceView.setVisibility(View.INVISIBLE);
				
				Constants.isBrokenPipe = 1;
				wifibreak();
				//网络连接信息类
				NetworkInfo info = (NetworkInfo) intent.getParcelableExtra("networkInfo");
				if (info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
					Logi.e("",
							"-----------------断开连接");
					Toast.makeText(MainActivity.this,
							R.string.wifi_disconnect, Toast.LENGTH_SHORT)
							.show();
				}
				if (NetworkInfo.State.CONNECTED == info.getState()) {
					Logi.e("", "11111111111111连接到wifi网络");
					if (isMainActivity) {
						wificonnect();
					}
					// loadFram needs mBuuton, which wifibreak has just cleared, so the stream
					// starts later from GET_CONFIG_OK.
					loadFram();
				}
			} else if (action.equals("android.net.wifi.WIFI_STATE_CHANGED")) {
				// A missing extra defaults to disabled and is treated as Wi-Fi off.
				int wifistate = intent.getIntExtra("wifi_state",
						WifiManager.WIFI_STATE_DISABLED);
				if (wifistate == WifiManager.WIFI_STATE_DISABLED) {
					Logi.x("系统关闭wifi");
					Constants.isBrokenPipe = 1;
					wifibreak();
				}
			}
		}
	};

	/**
	 * Clearing isMainActivity keeps mainButton from starting the stream while the screen is
	 * hidden.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		videoPlayerView.stop();
		videoPlayerView.releasePlayer();
		Logi.x("~~~~~~~~~~~~onStop()~~~~~~~~~~~~~~~~~~");
		isConnetion = false;
		imageView.setVisibility(View.GONE);
		isMainActivity = false;
		if(bitmap !=null && (!bitmap.isRecycled())){
			synchronized (bitmap){
				bitmap.recycle();
				bitmap = null;
				System.gc();
			}
		}
		if (mLoadImgThread != null) {
			mLoadImgThread.interrupt();
			mLoadImgThread = null;
		}
	}

	/**
	 * Runs on the tExit thread after 2000 ms and clears isExit, which is static, so the flag is
	 * shared by every instance.
	 */
	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			isExit = false;
		}
	}
	/**返回键监听，两秒内按两次退出*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press arms a 2000 ms window; a second press inside it ends the session
		// and the process. super.onKeyDown is never called and false is returned for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			if (!isExit) {
				isExit = true;
				Toast.makeText(MainActivity.this, R.string.Again_exit_program,
						Toast.LENGTH_SHORT).show();
				// Cancelling the earlier reset makes the window start fresh from this press.
				if (task != null) {
					task.cancel();
				}
				task = new MyTimerTask();
				tExit.schedule(task, 2000);
			} else {
				//退出程序关闭session
				new Thread(new Runnable() {
					public void run() {
						HDCamUtils.executeHttpGet("http://" + System.getProperty("camera.host", "192.168.42.1") + "/cgi-bin/cgi?CMD=SESSION_STOP");
					}
				}).start();
				// An error while unregistering is logged and the exit continues.
				try {
					unRegisteWifiBST();
				} catch (Exception e) {
					e.printStackTrace();
				}
				isConnetion = false;
				if(handler != null){
					handler.removeMessages(SHOWPIC);
				}
				if(bitmap !=null && (!bitmap.isRecycled())){
					synchronized (bitmap){
						bitmap.recycle();
						bitmap = null;
						System.gc();
					}
				}
				finish();
				// Ends the process right after finish, so the exit Timer and record Timer stop
				// with it.
				System.exit(0);
			}
		}
		return false;
	}
	@Override
	protected void onResume() {
		super.onResume();
		Logi.x("onResume()onResume()onResume()");
		// With NovaTekApi the surface is hidden and REFRESH_RTSP posted; its arg1 is 0, so
		// settings stays in its current state.
		if (api instanceof NovaTekApi) {
			Logi.x("onResume()onResume()");
			surfaceView.setVisibility(View.INVISIBLE);
			sendMyMessage(REFRESH_RTSP, 60);
		}
	}

	/**
	 * Runs on return from settings or the file list, before onStart and onResume; controls are
	 * disabled first and, with NovaTekApi, refresh rebuilds the screen.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		Logi.e("", "从新的界面返回从新刷新下设置参数数据");
		isConnetion = true;
		AppContext.mBuuton = false;// 保证按钮为false
		mainButton();
		surfaceView.setVisibility(View.INVISIBLE);
		mainsettingshow.setText("");
		if (api instanceof NovaTekApi) {
			refresh();
		} 
	}
	
	/** 从设置页面返回时先通过 socket 发送 259 指令，再刷新数据 **/
	protected void refreshRTSP() {
		// Sends message id 259 with the token only after the settings screen, clearing the flag,
		// and always posts REFRESH_DATA with no delay.
		Logi.x("refreshRTSP()");
		socketManager = SocketManager.getInstance();
		new Thread() {
			public void run() {
				if (isSettingActivity) {
					isSettingActivity = false;
					Constants.isStop_VF = false;
					Map<String, Object> map_rest = new HashMap<String, Object>();
					map_rest.put("msg_id", 259);
					map_rest.put("token", AppContext.getToken());
					socketManager.sendTCP(map_rest);
				}
				sendMyMessage(REFRESH_DATA, 0);
			};
		}.start();
	}
	
	/**
	 * isConnetion and mBuuton are cleared before nullJudge and mainButton so both take their
	 * disconnected branches.
	 */
	protected void wifibreak() {
		surfaceView.setVisibility(View.INVISIBLE);
		imageView.setVisibility(View.INVISIBLE);
		mainsettingshow.setText(" ");
		isConnetion = false;
		nullJudge();
		AppContext.mBuuton = false;
		mainButton();
	}
	
	protected void wificonnect() {

		Logi.x("连接上wifi");
		// Only a value of 1 moves to 2; other values are left as they are.
		if (Constants.isBrokenPipe == 1) {
			Constants.isBrokenPipe++;
		}
		// The session starts before the icons switch to connected; the controls stay disabled
		// until GET_CONFIG_OK.
		doOtherInit();
		mainsettingshow.setVisibility(View.VISIBLE);
		isConnetion = true;
		nullJudge();
		wifibuuton = true;
	}

	private void unRegisteWifiBST() {
		// Nulling the field makes a second call a no-op instead of unregistering twice.
		if (wifiReceiver != null) {
			unregisterReceiver(wifiReceiver);
			wifiReceiver = null;
		}
	}

	/**
	 * Needs both markers present: a missing one makes indexOf return -1 and the substring bounds
	 * meaningless.
	 */
	private void analyzeConfig(String strParam) {
		// 视频分辨率的关键词是 #video resolution
		int videoindex = strParam.indexOf("#video resolution");
		// Skips the 17-character key plus one more character and takes the next 18; a marker at
		// index 0 gives substring(18, 36), with every "o" removed.
		String pattern = strParam.substring(videoindex + 18, videoindex + 36);
		String videosetting = pattern.replace("o", "");
		// 只取 分辨率
		int index = strParam.indexOf("#size");
		int sizeindex = strParam.indexOf(")o");
		// Photo text runs from 6 past "#size" (5-character key plus one) through the ")" of ")o",
		// with each "o" turned into a space.
		String photosetting = strParam.substring(index + 6,
				(sizeindex + 1));
		photosetting = photosetting.replace("o", " ");
		mainsettingshow(videosetting, photosetting);
	}

	/**
	 * Posts SHOWSETTING with no delay, so callers on any thread reach the UI through the handler.
	 */
	private void mainsettingshow(String videosetting, String photosetting) {
		Message message = new Message();
		message.what = SHOWSETTING;//设置
		Bundle bundle = new Bundle();
		bundle.putString("video", videosetting);
		bundle.putString("photo", photosetting);
		message.setData(bundle);
		handler.sendMessage(message);
	}
	//刷新界面
	private void refresh() {
		// With NovaTekApi a recording in progress is resumed by startRecord(handler, true); other
		// apis always send that call. The timer is cancelled and mBuuton cleared so the rebuilt
		// screen starts disabled.
		Logi.x("从新调用onCreate刷新界面");
		if (api instanceof NovaTekApi) {
			Constants.isBrokenPipe = 0;
			mainsettingshow.setText("");
			if (isRecord) {
				Constants.isRecord = true;
				api.startRecord(handler,true);
			}
		} else {
			api.startRecord(handler,true);
		}
		if (timer != null) {
			timer.cancel();
		}
		AppContext.mBuuton = false;
		// The players are released and the receiver unregistered here because the onCreate call
		// below creates them again and leaves the old ones unreachable.
		videoPlayerView.releasePlayer();
		videoSoundPlayer.release();
		cameraSoundPlayer.release();
		unregisterReceiver(wifiReceiver);
		Log.e("", "13的前面");
		// Rebuilds the screen by calling onCreate directly, so setContentView, the view lookups,
		// the player and the sound players are all created again, and registeWifiBST registers the
		// receiver again.
		onCreate(null);
		Log.e("", "走到13");
	}

	/**
	 * Truncates to whole seconds and pads only minutes and seconds: 3,725,000 ms gives "1:02:05",
	 * 125,000 gives "2:05", and -5,000 gives "-0:05".
	 */
	public static String millisToString(long millis) {
	    boolean negative = millis < 0;
	    millis = java.lang.Math.abs(millis);

	    millis /= 1000;
	    int sec = (int) (millis % 60);
	    millis /= 60;
	    int min = (int) (millis % 60);
	    millis /= 60;
	    int hours = (int) millis;

	    String time;
	    DecimalFormat format = (DecimalFormat)
	            NumberFormat.getInstance(Locale.US);
	    // Locale.US keeps the two-digit pattern in ASCII digits whatever the device locale.
	    format.applyPattern("00");
	    // millis now holds whole hours, so the hour field appears only when at least one hour has
	    // passed.
	    if (millis > 0) {
	        time = (negative ? "-" : "") + hours + ":" + format.format(min) + ":"
                + format.format(sec);
	    }
	    else {
	    	time = (negative ? "-" : "") + min + ":"
	                + format.format(sec);
	    }
	    return time;
	}
}
