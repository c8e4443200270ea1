/*
 * Shows one photo or video taken from a list passed in the Intent, and offers a details dialog,
 * delete, share and a switch to landscape. A photo is either decoded from the local copy on the UI
 * thread or loaded by the image loader from the camera address, and a spinner dialog covers the
 * load. A video starts only when the play overlay is tapped. showvideoThread picks the path, and
 * createVideoView hands it to an EventHandler on its own HandlerThread, which waits on
 * SYNC_Playing until the player is idle and then starts it. The player callbacks move
 * mPlayerStatus, wake that wait, drive the 200 ms position refresh in mUIHandler and take or
 * release the wake lock, while messageHandler turns load, delete and completion results into UI
 * changes on the main thread.
 */
package com.welnorel.procam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.cyberplayer.core.BVideoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.welnorel.procam.api.NovaTekApi;
import com.welnorel.procam.helpers.AppContext;
import com.welnorel.procam.helpers.DataCacheManager;
import com.welnorel.procam.helpers.ImageLoaderHelper;
import com.welnorel.procam.impapi.AmbaApiInterface;
import com.welnorel.procam.models.FilesModels;
import com.welnorel.procam.utils.Constants;
import com.welnorel.procam.utils.FileUtil;
import com.welnorel.procam.utils.HDCamUtils;
import com.welnorel.procam.utils.Logi;
import com.welnorel.procam.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 文件预览界面 支持图片及视频的预览
 */
public class FileActivity extends Activity implements View.OnClickListener,
        BVideoView.OnPreparedListener, BVideoView.OnCompletionListener, BVideoView.OnErrorListener,
        BVideoView.OnInfoListener, BVideoView.OnPlayingBufferCacheListener {
    public static final int CHANGE_DIALOG = 105;
    /**
     * Posted by onCompletion so that the play overlay is shown again through messageHandler on the
     * main thread.
     */
    public static final int VIDEOSTART_VISIBLE = 106;
    /**
     * The TASK_LOOP_VIDEO case in messageHandler does nothing but repost itself every target
     * milliseconds.
     */
    private static final int TASK_LOOP_VIDEO = 100;
    private static final int TASK_LOOP_PHOTO = 101;
    /**
     * Used both as the repost delay in milliseconds for TASK_LOOP_VIDEO and as the size argument
     * passed to FileUtil.getResizedBitmap.
     */
    private static final int target = 400;
    /**
     * messageHandler handles DELECT_FILE_SUCCES and DELECT_FILE_ERROR after a delete; the
     * local-delete branch sends the success code itself, and the camera branch hands
     * messageHandler to api.deleteFile.
     */
    public static final int DELECT_FILE_SUCCES = 103;
    public static final int DELECT_FILE_ERROR = 104;
    String fileName;
    /**
     * Read from the Serializable "file" extra; every detail field and the shown item come from
     * files.get(i_position).
     */
    List<FilesModels> files;
    File file;
    ImageButton full_screen, share, imageDetail;
    TextView numText;
    ImageView image;
    ImageView videostart;
    AmbaApiInterface api;
    RelativeLayout bottom_stripes, actionBar;
    private Uri uri;
    /**
     * isList is true when the viewer was opened from the camera file list, where paths are camera
     * paths; isLocal means a copy under HDCamUtils.getFilePath() may exist.
     */
    boolean isList, isLocal;
    private String path;
    private Bitmap bitmap;
    DisplayImageOptions options;
    ImageLoader imageLoader;
    FilesModels mFileModels;
    private ProgressDialog mDialog;
    /**
     * Index of the shown item, read from the "position" extra; numText shows it one-based.
     */
    private int i_position;
    /**
     * Total count for the "n/size" label; -1 when the extra is missing.
     */
    private int i_size;
    // 本地文件是否存在
    private boolean bExist = false;
    /**
     * Local path of the current file, built in initView; it is used to decode, play, share and
     * delete the local copy.
     */
    private String str_path = "";
    /**
     * Text shown by the details dialog, filled in onCreate.
     */
    private String Detail_Name = "", Detail_Tiem = "", Detail_size = "";
    /**
     * AK and SK are passed to BVideoView.setAKSK in initUI.
     */
    private String AK = "YOUR_ACCESS_KEY";
    private String SK = "YOUR_SECRET_KEY";

    /**
     * Written by createVideoView on the UI thread and read by EventHandler on the background
     * thread when it sets the player source.
     */
    private String mVideoSource = null;
    private ImageButton mPlaybtn = null;
    private LinearLayout mController = null;
    private SeekBar mProgress = null;
    private TextView mDuration = null;
    private TextView mCurrPostion = null;

    /**
     * Position saved by onPause; EventHandler seeks to it on the next start and then resets it to
     * 0 so it is applied once.
     */
    private int mLastPos = 0;

    /**
     * Volatile because the EventHandler thread writes PLAYER_PREPARING while other code, such as
     * onPause and the play button, reads it.
     */
    private volatile PLAYER_STATUS mPlayerStatus = PLAYER_STATUS.PLAYER_IDLE;
    // 播放视频
    private BVideoView mVV = null;

    private HandlerThread mHandlerThread;
    private EventHandler mEventHandler;
    /**
     * Monitor that EventHandler waits on while a previous playback is not idle; onCompletion and
     * onError notify it.
     */
    private final Object SYNC_Playing = new Object();
    /**
     * FULL_WAKE_LOCK keeps the screen on during playback. It is acquired in createVideoView and on
     * resume, and released on pause, completion, error and destroy.
     */
    private PowerManager.WakeLock mWakeLock = null;
    private static final String POWER_LOCK = "VideoViewPlayingActivity";

    /* 是否使用硬件解码 */
    private boolean mIsHwDecode = false;

    /**
     * EVENT_PLAY goes to mEventHandler and UI_EVENT_UPDATE_CURRPOSITION goes to mUIHandler, so
     * their equal small values never meet in one handler.
     */
    private final int EVENT_PLAY = 0;
    private final int UI_EVENT_UPDATE_CURRPOSITION = 1;

    /**
     * Created during construction on the main thread, so its messages update the seek bar and
     * labels on the UI thread.
     */
    Handler mUIHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case UI_EVENT_UPDATE_CURRPOSITION:
                    // Both values are shown by updateTextViewWithTimeFormat, which reads them as
                    // seconds. The seek bar uses the same unit, so the value from a drag goes
                    // straight back to seekTo.
                    int currPosition = mVV.getCurrentPosition();
                    int duration = mVV.getDuration();
                    updateTextViewWithTimeFormat(mCurrPostion, currPosition);
                    updateTextViewWithTimeFormat(mDuration, duration);
                    mProgress.setMax(duration);
                    mProgress.setProgress(currPosition);
                    // Reschedules itself every 200 ms while playing; onError, onCompletion,
                    // seek dragging and onDestroy remove it.
                    mUIHandler.sendEmptyMessageDelayed(UI_EVENT_UPDATE_CURRPOSITION, 200);
                    break;
            }
        }
    };

    /**
     * Main-thread handler that turns photo, delete and playback results into UI changes; it is
     * passed to api.deleteFile, which reports through it.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int state = msg.what;
            switch (state) {
                case TASK_LOOP_VIDEO:
                    // Removing any pending copy before reposting keeps at most one TASK_LOOP_VIDEO
                    // message queued.
                    this.removeMessages(TASK_LOOP_VIDEO);
                    Message ms = new Message();
                    ms.what = TASK_LOOP_VIDEO;
                    messageHandler.sendMessageDelayed(ms, target);
                    break;
                case TASK_LOOP_PHOTO:
                    // bitmap is set only when a local photo exists and was decoded; when the image
                    // loader is used, bitmap stays null and onImageLoadLisenner dismisses the
                    // dialog instead.
                    if (bitmap != null) {
                        image.setImageBitmap(bitmap);
                        mDialog.dismiss();
                        Logi.x("关掉0");
                    }
                    break;
                case DELECT_FILE_SUCCES:
                    // RESULT_OK tells the caller that a file was removed before the activity
                    // finishes.
                    setResult(RESULT_OK);
                    FileActivity.this.finish();
                    mDialog.dismiss();
                    Toast.makeText(FileActivity.this,
                            R.string.delect_success, Toast.LENGTH_SHORT).show();
                    break;
                case DELECT_FILE_ERROR:
                    Toast.makeText(FileActivity.this, R.string.delect_error,
                            Toast.LENGTH_SHORT).show();
                    mDialog.dismiss();
                    break;
                case VIDEOSTART_VISIBLE:
                    videostart.setVisibility(View.VISIBLE);
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Constants.isLandscape is set by the full-screen button and cleared at the end of
        // initView. When it is still true here, the title and status bars are hidden, and these
        // window features must be requested before setContentView.
        if (Constants.isLandscape) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        files = (List<FilesModels>) intent.getSerializableExtra("file");
        // i_position has not been read from the Intent yet, so this takes the first item; initView
        // reassigns mFileModels and fileName from the real position.
        mFileModels = files.get(i_position);
        fileName = mFileModels.getmText();
        setContentView(R.layout.file_detail_layout);

        // Camera API used for deletes; video playback is only set up when it is a NovaTekApi.
        api = AppContext.getApiVersion(this);

        mDialogProgressDialog();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ON_AFTER_RELEASE resets the user-activity timer on release, so the screen stays on for a
        // while after playback stops.
        mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                POWER_LOCK);

        mIsHwDecode = getIntent().getBooleanExtra("isHW", false);

        // 是否为本地路径
        isLocal = intent.getBooleanExtra("local", false);
        // 是否从相机文件列表进入
        isList = intent.getBooleanExtra("isList", false);
        // 图片和视频列表的数量
        i_size = intent.getIntExtra("size", -1);
        // 当前浏览文件的position
        i_position = intent.getIntExtra("position", -1);
        Detail_Name = files.get(i_position).getmText();
        String str_time = "";
        // Camera-list items carry their own time string. Local names are read by fixed offsets
        // instead, so "1234_5678_901234.jpg" gives "1234/56/78 90:12:34", and a name shorter than
        // 16 characters throws StringIndexOutOfBoundsException.
        if (isList) {
            str_time = files.get(i_position).getmTime();
        } else {
            String x1 = Detail_Name.substring(0, 4);
            String x2 = Detail_Name.substring(5, 7);
            String x3 = Detail_Name.substring(7, 9);
            String x4 = Detail_Name.substring(10, 12);
            String x5 = Detail_Name.substring(12, 14);
            String x6 = Detail_Name.substring(14, 16);
            str_time = x1 + "/" + x2 + "/" + x3 + " " + x4 + ":" + x5 + ":"
                    + x6;
            // The last-modified time is formatted only for the log; the details dialog keeps the
            // name-derived string.
            long time = files.get(i_position).getmLastModified();
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            Date curDate = new Date(time);
            String str_time1 = formatter.format(curDate);
            Log.e("=====", str_time1);
        }

        Detail_Tiem = str_time;
        Log.e("11111111111", Detail_Tiem);
        Detail_size = files.get(i_position).getmSize();
        Log.e(" ", "----------------" + Detail_size);
        initView();

    }

    private void mDialogProgressDialog() {
        mDialog = new ProgressDialog(this);
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDialog.setMessage(getString(R.string.loading));
    }

    private void initView() {
        numText = (TextView) findViewById(R.id.num_textview);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.delete_ibtn).setOnClickListener(this);

        // Position 2 of 5 items shows "3/5".
        numText.setText((i_position + 1) + "/" + i_size);
        bottom_stripes = (RelativeLayout) findViewById(R.id.bottom_stripes);
        actionBar = (RelativeLayout) findViewById(R.id.actionBar);
        share = (ImageButton) findViewById(R.id.share);
        full_screen = (ImageButton) findViewById(R.id.full_screen);
        share.setOnClickListener(this);
        full_screen.setOnClickListener(this);
        // Share appears only when Constants.isShare is set, and is hidden again for camera-list
        // files, since sharing sends the local str_path.
        if (Constants.isShare) {
            share.setVisibility(View.VISIBLE);
        }
        if (isList) {
            share.setVisibility(View.INVISIBLE);
        }
        RelativeLayout video_f = (RelativeLayout) findViewById(R.id.video_f);
        video_f.setDrawingCacheEnabled(false);
        videostart = (ImageView) findViewById(R.id.videostart);
        videostart.setOnClickListener(this);
        image = (ImageView) findViewById(R.id.imageView);
        imageDetail = (ImageButton) findViewById(R.id.imageDetail);
        imageLoader = ImageLoaderHelper.getImageLoader(this);
        imageDetail.setOnClickListener(this);
        options = ImageLoaderHelper.getOptions();
        mFileModels = files.get(i_position);
        fileName = mFileModels.getmText();
        str_path = HDCamUtils.getFilePath() + "/" + fileName;
        file = new File(str_path);
        // A local copy counts only when the caller also passed "local" as true; otherwise photos
        // come from the camera address.
        if (file.exists() && isLocal) {
            bExist = true;
        } else {
            bExist = false;
        }
        // initUI must run before the branch below, because it assigns mController.
        initUI();

        // Videos hide the image view and wait for the videostart overlay; the controller bar is
        // shown only for a NovaTekApi camera.
        if (isVideo(fileName)) {
            image.setVisibility(View.GONE);
            if (api instanceof NovaTekApi) {
                mController.setVisibility(View.VISIBLE);
            }

        } else {
            // The dialog shown here is dismissed either by TASK_LOOP_PHOTO after a local decode or
            // by onImageLoadLisenner when a remote load ends.
            mDialog.show();
            mController.setVisibility(View.INVISIBLE);
            image.setVisibility(View.VISIBLE);
            videostart.setVisibility(View.INVISIBLE);
            showPicThread();
        }
        // Cleared so that a later creation is fullscreen only after the full-screen button is
        // pressed again.
        Constants.isLandscape = false;
    }

    // 判断是否为视频文件
    private boolean isVideo(String name) {
        // Every caller passes fileName. Only the exact lower- and upper-case forms of .mp4 and
        // .mov match, so a name ending in ".Mp4" is treated as a photo.
        if (fileName.endsWith(".mp4") || fileName.endsWith(".MP4")
                || fileName.endsWith(".MOV") || fileName.endsWith(".mov")) {
            return true;
        }
        return false;
    }

    /**
     * 调用短彩信息
     *
     * @param context
     */
    public static void shareMsg(Context context, String activityTitle,
                                String msgTitle, String msgText, String imgPath, String videoPath) {
        // Builds an ACTION_SEND chooser with the subject, text and file stream. If imgPath is
        // non-null, videoPath is ignored, and a missing file leaves the stream null and no type
        // set.
        Intent intent = new Intent(Intent.ACTION_SEND);
        Uri u = null;
        if (imgPath != null) {
            File f = new File(imgPath);
            // For images, the intent is pinned to the messaging compose activity, while the video
            // intent names no class.
            intent.setClassName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity");
            if (f != null && f.exists() && f.isFile()) {
                intent.setType("image/*");
                u = Uri.fromFile(f);
                Logi.x(imgPath + "jinnnnnnnnnnnn" + f);
            }
        } else {
            if (videoPath != null) {

                File f = new File(videoPath);
                if (f != null && f.exists() && f.isFile()) {
                    intent.setType("video/*");
                    u = Uri.fromFile(f);
                }
            }
        }


        intent.putExtra("android.intent.extra.TEXT", msgText);
        intent.putExtra(Intent.EXTRA_STREAM, u);
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the chooser.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("android.intent.extra.SUBJECT", msgTitle);
        context.startActivity(Intent.createChooser(intent, activityTitle));
    }

    /**
     * 重写（屏幕旋转）函数
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only logs the new orientation; the keyboard checks have empty branches.
        super.onConfigurationChanged(newConfig);

        // 检测屏幕的方向：纵向或横向
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logi.x("当前为横屏， 在此处添加额外的处理代码");
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Logi.x("当前为竖屏， 在此处添加额外的处理代码");
        }
        // 检测实体键盘的状态：推出或者合上
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
        }

    }

    /**
     * Runs on the UI thread: a local decode happens right here, while remote images load
     * asynchronously into the image view.
     */
    private void showPicThread() {
        try {
            if (isLocal) {
                // 如果是本地图片，且存在
                if (bExist) {
                    bitmap = FileUtil.getResizedBitmap(str_path, null, this,
                            null, target, false);
                } else {
                    imageLoader.displayImage(Constants.CAMERA_ADDRESS
                            + mFileModels.getmPath(), image, new onImageLoadLisenner());
                }

            } else {
                Logi.x("jinnnnnnnnnnnnnnnnnnnnnnnnnnn" + mFileModels.getmPath());
                imageLoader.displayImage(Constants.CAMERA_ADDRESS
                        + mFileModels.getmPath(), image, new onImageLoadLisenner());
            }
            // Posted even for remote loads; it only fills the image when the local decode produced
            // a bitmap.
            Message msg = messageHandler.obtainMessage();
            msg.what = TASK_LOOP_PHOTO;
            messageHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the video source and starts playback, only for a NovaTekApi camera.
     */
    private void showvideoThread() {

        if (api instanceof NovaTekApi) {
            Logi.x("**********************" + isLocal + isList);
        }
        String mPath = "";
        // Camera list: a matching "_thm" variant in Constants.resultall replaces the main path. If
        // mPath is "/D/A.mp4" and the list holds "/D/A_thm.mp4", it plays CAMERA_ADDRESS +
        // "/D/A_thm.mp4"; replaceAll reads its first argument as a regex, so each "." matches any
        // character.
        if (isList) {
            mPath = mFileModels.getmPath();
            path = "";
            List<FilesModels> filesall = Constants.resultall;


            path = Constants.CAMERA_ADDRESS + mPath;
            for (int i = 0; i < filesall.size(); i++) {

                if (filesall.get(i).getmPath().contains("_thm")) {

                    String newName = filesall.get(i).getmPath().replaceAll("_thm.mp4", ".mp4");

                    if (newName.equals(mPath)) {
                        String newPath = mPath.replaceAll(".mp4", "_thm.mp4");
                        path = Constants.CAMERA_ADDRESS + newPath;
                    }
                }
            }
            if (api instanceof NovaTekApi) {

                // The dialog stays up until onPrepared or onError dismisses it.
                if (!mDialog.isShowing()) {
                    mDialog.show();
                }
                Logi.x("~~~~" + path);
                createVideoView(path);
            }
        } else {
            Logi.x("本地文件是否存在，存在就播放本地文件 否则播放网络文件");
            // Outside the camera list, only an existing local copy is played; when it is missing,
            // nothing starts.
            if (bExist) {
                if (api instanceof NovaTekApi) {
                    Logi.x(str_path);
                    createVideoView(str_path);

                }
            }
        }

    }


    private void createVideoView(String str_path) {
        this.mVideoSource = str_path;

        // Each call starts a new background thread whose handler feeds the player, so the wait in
        // EventHandler never blocks the UI thread; the previous one is ended.
        if (mHandlerThread != null)
            mHandlerThread.quit();
        mHandlerThread = new HandlerThread("event handler thread",
                Process.THREAD_PRIORITY_BACKGROUND);
        mHandlerThread.start();
        mEventHandler = new EventHandler(mHandlerThread.getLooper());
        // Acquired for each new play request so the screen stays on while the player prepares and
        // plays.
        if (mWakeLock != null && !mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }

        mEventHandler.sendEmptyMessage(EVENT_PLAY);
    }

    /**
     * Binds the controller views, registers the player listeners and sets the decode mode before
     * any video is started.
     */
    private void initUI() {
        mPlaybtn = (ImageButton) findViewById(R.id.play_btn);
        mController = (LinearLayout) findViewById(R.id.controlbar);
        mProgress = (SeekBar) findViewById(R.id.media_progress);
        mDuration = (TextView) findViewById(R.id.time_total);
        mCurrPostion = (TextView) findViewById(R.id.time_current);
        registerCallbackForControl();
        BVideoView.setAKSK(AK, SK);
        mVV = (BVideoView) findViewById(R.id.video_view);
        mVV.setOnPreparedListener(this);
        mVV.setOnCompletionListener(this);
        mVV.setOnErrorListener(this);
        mVV.setOnInfoListener(this);
        // 0 为硬件解码，1 为软件解码
        mVV.setDecodeMode(mIsHwDecode ? 0 : 1);
    }

    /**
     * The play button toggles pause and resume and swaps the icon to show the action available
     * next.
     */
    private void registerCallbackForControl() {
        mPlaybtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVV.isPlaying()) {
                    mPlaybtn.setImageResource(R.drawable.play_btn_style);
                    mVV.pause();
                    if (mWakeLock.isHeld()) {
                        mWakeLock.release();
                    }
                } else {
                    mPlaybtn.setImageResource(R.drawable.pause_btn_style);
                    mVV.resume();
                    // On resume, the wake lock is taken again only once onPrepared has marked the
                    // player PREPARED.
                    if (mPlayerStatus == PLAYER_STATUS.PLAYER_PREPARED && !mWakeLock.isHeld()) {
                        mWakeLock.acquire();
                    }
                }
            }
        });

        SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
            // Last position picked on the seek bar, in the same units as getDuration.
            int iseekPos = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                iseekPos = progress;
                // While dragging, the label follows the thumb; onStartTrackingTouch stops the
                // refresh loop so it cannot overwrite the label.
                updateTextViewWithTimeFormat(mCurrPostion, iseekPos);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mUIHandler.removeMessages(UI_EVENT_UPDATE_CURRPOSITION);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                iseekPos = seekBar.getProgress();
                // Seeks on release and restarts the 200 ms refresh loop.
                mVV.seekTo(iseekPos);
                mUIHandler.sendEmptyMessage(UI_EVENT_UPDATE_CURRPOSITION);
            }
        };
        mProgress.setOnSeekBarChangeListener(seekBarListener);
    }

    /**
     * Splits a count of seconds into hours, minutes and seconds: 3725 gives "01:02:05" and 125
     * gives "02:05", with the hour field shown only when it is nonzero.
     */
    private void updateTextViewWithTimeFormat(TextView view, int second) {
        int hh = second / 3600;
        int mm = second % 3600 / 60;
        int ss = second % 60;
        String strTemp = null;
        if (0 != hh) {
            strTemp = String.format("%02d:%02d:%02d", hh, mm, ss);
        } else {
            strTemp = String.format("%02d:%02d", mm, ss);
        }
        view.setText(strTemp);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a prepared player is paused. The position is saved in mLastPos, which EventHandler
        // applies on the next start rather than on resume.
        if (mPlayerStatus == PLAYER_STATUS.PLAYER_PREPARED) {
            mLastPos = mVV.getCurrentPosition();
            mVV.pause();
            mPlaybtn.setImageResource(R.drawable.play_btn_style);
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
    }

    /**
     * IDLE means free to start, PREPARING is set before start, PREPARED is set by onPrepared.
     */
    private enum PLAYER_STATUS {
        PLAYER_IDLE, PLAYER_PREPARING, PLAYER_PREPARED,
    }

    private long mTouchTime;
    private boolean barShow = true;

    /**
     * For videos, a touch released within 400 ms of going down toggles the controller bar; down at
     * t and up at t+300 toggles, up at t+500 does not. Every event is reported as consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (isVideo(fileName)) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mTouchTime = System.currentTimeMillis();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (System.currentTimeMillis() - mTouchTime < 400) {
                    updateControlBar(!barShow);
                }
            }
        }
        return true;
    }

    /**
     * barShow records the state, so the next short tap flips it.
     */
    public void updateControlBar(boolean show) {
        if (show) {
            mController.setVisibility(View.VISIBLE);
        } else {
            mController.setVisibility(View.INVISIBLE);
        }
        barShow = show;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Ends the event thread, stops the refresh loop, releases the wake lock, deletes the video
     * cache folder and stops the player.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandlerThread != null)
            mHandlerThread.quit();
        mUIHandler.removeMessages(UI_EVENT_UPDATE_CURRPOSITION);
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        // 退出的时候清除本地视频缓存
        String localUrl = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/MicroCapture" + "/VideoCache/";
        FileUtil.DeleteFile(localUrl);
        mVV.stopPlayback();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // 退出
            case R.id.back:
                // Playback is stopped before leaving so the player stops with this screen.
                mVV.stopPlayback();
                onBackPressed();
                break;
            // 详细信息
            case R.id.imageDetail:
                // Lists name, time and size with no item click action; the single button just
                // closes it.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.image_detail)
                        .setItems(
                                new String[]{
                                        getString(R.string.detail_name)
                                                + ":" + Detail_Name,
                                        getString(R.string.detail_time)
                                                + ":" + Detail_Tiem,
                                        getString(R.string.detail_size)
                                                + ":" + Detail_size}, null)
                        .setNegativeButton(R.string.detail_yes, null).show();
                break;
            // 全屏播放
            case R.id.full_screen:
                // Requests landscape and sets Constants.isLandscape, so a recreation for the
                // rotation hides the title and status bars in onCreate; the bottom bar and action
                // bar are hidden at once.
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                // 切换横屏并隐藏actionbar
                Constants.isLandscape = true;
                if(Constants.isLandscape){
                    bottom_stripes.setVisibility(View.GONE);
                    actionBar.setVisibility(View.GONE);
                }
                break;
            // 删除影片或图片
            case R.id.delete_ibtn:
                // Deletion runs only after the user confirms in this dialog; Cancel does nothing.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(fileName)
                        .setMessage(R.string.delect)
                        .setPositiveButton(R.string.confirm,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        List<FilesModels> result = new ArrayList<FilesModels>();
                                        mDialog.show();
                                        // Camera files go to api.deleteFile, which reports back
                                        // through messageHandler, unless the item is still
                                        // downloading, in which case the delete is refused and the
                                        // dialog dismissed.
                                        if (isList) {
                                            if (mFileModels.isDownload()) {
                                                Toast.makeText(FileActivity.this,
                                                        getString(R.string.being_downloaded),
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                                mDialog.dismiss();
                                            } else {
                                                result.add(mFileModels);
                                                api.deleteFile(result,
                                                        messageHandler,
                                                        false, result);
                                            }
                                        } else {
                                            // Local delete also removes the thumbnail: "a.mp4"
                                            // becomes "a_thm.mp4" and then "a_thm.jpg", and
                                            // "b.jpg" becomes "b_thm.jpg". Both offsets assume a
                                            // three-letter extension.
                                            FileUtil.clearObject(str_path);
                                            StringBuffer sb = new StringBuffer(str_path);
                                            if (str_path.contains(".mp4")||str_path.contains(".MP4")||str_path.contains(".MOV")||str_path.contains(".mov")) {
                                                sb.insert(sb.length() - 4, "_thm");
                                                sb.replace(sb.length() - 4, sb.length(), ".jpg");
                                            } else {
                                                sb.insert(str_path.length() - 4, "_thm");
                                            }
                                            FileUtil.clearObject(sb.toString());
                                            // Success is reported right after the two clearObject
                                            // calls, with no result checked here.
                                            messageHandler
                                                    .sendEmptyMessage(DELECT_FILE_SUCCES);
                                        }
                                        System.out.println("FileActivity mFileModels.getmPath()  -----" + mFileModels.getmPath());
                                        // Runs on every confirm path, even the refused-download
                                        // one, clearing the files dir, the cache dir and the
                                        // "cache_download" folder off the UI thread.
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                File file = FileActivity.this.getFilesDir();
                                                File file1 = getCacheDir();
                                                File file2 = new File(FileUtil.getInternalCachePath(FileActivity.this, "cache_download"));
                                                DataCacheManager.clearCacheFolder(file);
                                                DataCacheManager.clearCacheFolder(file1);
                                                DataCacheManager.clearCacheFolder(file2);
                                            }
                                        }.start();
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                    }
                                }).show();
                break;
            // 分享
            case R.id.share:
                // Sharing needs a network connection and no active camera session; otherwise the
                // same connect-to-internet tip is shown.
                if (Utils.isNetworkAvailable(this)) {
                    if (!Constants.isStartSession) {
                        if (isVideo(fileName)) {
                            shareMsg(this, getString(R.string.app_name),
                                    "Wearcam", "Wearcam", null, str_path);

                        } else {
                            shareMsg(this, getString(R.string.app_name),
                                    "Wearcam", "Wearcam", str_path, null);

                        }

                    } else {
                        Utils.SimpleTipsDialog(
                                this,
                                getString(R.string.prompt),
                                getString(R.string.please_connect_internet));
                    }
                } else {
                    Utils.SimpleTipsDialog(this,
                            getString(R.string.prompt),
                            getString(R.string.please_connect_internet));
                }

                break;

            case R.id.videostart:
                // The overlay is hidden once playback is requested; onCompletion shows it again.
                showvideoThread();
                videostart.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Each finishing callback (failed, complete, cancelled) dismisses the loading dialog opened
     * for the photo.
     */
    class onImageLoadLisenner implements ImageLoadingListener {

        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            mDialog.dismiss();
            Logi.x("关掉2");
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            mDialog.dismiss();
            Logi.x("关掉3");
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            mDialog.dismiss();
            Logi.x("关掉4");
        }

    }

    /**
     * Runs on mHandlerThread's looper, so the wait on SYNC_Playing blocks only that thread and
     * never the UI.
     */
    class EventHandler extends Handler {
        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_PLAY:
                    // 等待上一次播放结束
                    if (mPlayerStatus != PLAYER_STATUS.PLAYER_IDLE) {
                        synchronized (SYNC_Playing) {
                            try {
                                SYNC_Playing.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    mVV.setVideoPath(mVideoSource);

                    // A position saved by onPause is restored by seeking before start.
                    if (mLastPos > 0) {
                        mVV.seekTo(mLastPos);
                        mLastPos = 0;
                    }
                    mVV.showCacheInfo(true);
                    // Marked PREPARING before start, so onPrepared's PREPARED is not overwritten.
                    mPlayerStatus = PLAYER_STATUS.PLAYER_PREPARING;
                    mVV.start();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onPlayingBufferCache(int percent) {

    }

    /**
     * Reports every info code as handled and takes no action.
     */
    @Override
    public boolean onInfo(int what, int extra) {
        switch (what) {
            default:
                return true;
        }
    }

    /**
     * Wakes any pending EventHandler wait, marks the player idle, stops the refresh loop, closes
     * the dialog and releases the wake lock; returning true marks the error as handled.
     */
    @Override
    public boolean onError(int what, int extra) {
        synchronized (SYNC_Playing) {
            SYNC_Playing.notify();
        }
        mPlayerStatus = PLAYER_STATUS.PLAYER_IDLE;
        mUIHandler.removeMessages(UI_EVENT_UPDATE_CURRPOSITION);
        mDialog.dismiss();
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        return true;
    }

    /**
     * Frees the player for the next EVENT_PLAY the same way onError does, then shows the play
     * overlay again through messageHandler.
     */
    @Override
    public void onCompletion() {
        synchronized (SYNC_Playing) {
            SYNC_Playing.notify();
        }
        mPlayerStatus = PLAYER_STATUS.PLAYER_IDLE;
        mUIHandler.removeMessages(UI_EVENT_UPDATE_CURRPOSITION);
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        Message msg = messageHandler.obtainMessage();
        msg.what = VIDEOSTART_VISIBLE;
        messageHandler.sendMessage(msg);
    }

    /**
     * Closes the loading dialog, marks the player PREPARED so pause and resume can manage the wake
     * lock, and starts the position refresh loop.
     */
    @Override
    public void onPrepared() {
        mDialog.dismiss();
        mPlayerStatus = PLAYER_STATUS.PLAYER_PREPARED;
        mUIHandler.sendEmptyMessage(UI_EVENT_UPDATE_CURRPOSITION);
    }
}
