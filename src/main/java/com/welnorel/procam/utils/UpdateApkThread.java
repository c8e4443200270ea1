/*
 * Downloads one file in the background while showing its progress in a status-bar notification,
 * then reports the result to a list adapter listener. The constructor hands the instance to a
 * shared executor, so run() begins on a pool thread without start() being called. run() writes to
 * a "<name>.unfinished" file while a Timer posts a progress message every 500 ms to a Handler
 * bound to the constructing thread's looper. That Handler redraws the notification. On success it
 * renames the file, stops the timer and calls the listener; on error it deletes the partial file,
 * stops the timer and removes the notification.
 */
package com.welnorel.procam.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

import com.welnorel.procam.R;
import com.welnorel.procam.adapter.FilesListAdapter;
import com.welnorel.procam.events.DownloadFileCallback;
import com.welnorel.procam.helpers.AppContext;
import com.welnorel.procam.models.FilesModels;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class UpdateApkThread extends Thread {
    private String downloadUrl, fileName;
    private File saveFile;
    private Context context;
    /**
     * Message codes sent to the handler for progress ticks, a finished download and a failure.
     */
    private final int updateProgress = 1;
    private final int downloadSuccess = 2;
    private final int downloadError = 3;
    /**
     * Set from the file model's ID, so each file gets its own notification slot as long as the IDs
     * differ.
     */
    private int notificationID = 0;
    private DownLoadUtil downLoadUtil;
    private NotificationManager notificationManager;
    private Notification notification;
    private RemoteViews notificationViews;
    private Timer timer;
    private TimerTask task;
    FilesModels file;
    int pos;
    FilesListAdapter.onDownloadLisener dlis;

    /**
     * Field initializers create the Handler before this body runs, so the constructor must be
     * called on a thread with a Looper. The last line hands this object to a shared executor,
     * which runs run() without start() being called.
     */
    public UpdateApkThread(String downloadUrl, String fileLocation, String fileName, Context context, FilesModels file, int pos, FilesListAdapter.onDownloadLisener dlis) {
        super();
        this.downloadUrl = downloadUrl;
        Logi.e("Tag","图片下载前路径：==" + downloadUrl);
        this.saveFile = new File(fileLocation);
        this.context = context;
        this.fileName = fileName;
        this.file = file;
        this.pos = pos;
        this.dlis = dlis;
        notificationID = file.getID();
        AppContext.mExcutors.execute(this);
    }

    @Override
    public void run() {
        super.run();
        try {

            initNofication();
            timer = new Timer();
            task = new TimerTask() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(updateProgress);
                }
            };
            // The first tick comes after 500 ms, then one every 500 ms until the success or error
            // path cancels the timer.
            timer.schedule(task, 500, 500);// 0.5秒后开启定时更新通知
            downLoadUtil = new DownLoadUtil(context);
            Logi.x(fileName);
            // Data is written to "<fileName>.unfinished" in the target directory, and the final
            // name appears only after the success handler renames it.
            int downSize = downLoadUtil.downloadUpdateFile(downloadUrl, saveFile,fileName + ".unfinished",  callback);
            // Success requires the byte count to equal the size DownLoadUtil reports and to be
            // nonzero, so an empty result does not count as finished.
            if (downSize == downLoadUtil.getRealSize() && downSize != 0) {
                handler.sendEmptyMessage(downloadSuccess);// 发送更新通知界面消息
            }
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(downloadError);
        }
    }

    /**
     * Only builds the notification; nothing is shown until the first progress tick calls notify().
     */
    private void initNofication() {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); // 创建一个
        notification = new Notification();// 创建一个实例
        notification.icon = R.drawable.icon;// 设置传给状态栏的图标
        notification.tickerText = context.getString(R.string.begin_download);// 下载开始时在状态栏提示xxx开始下载
        notificationViews = new RemoteViews(context.getPackageName(), R.layout.down_notification);// 这里创建notification的view视图
        notificationViews.setImageViewResource(R.id.download_icon, R.drawable.icon);// 这个布局.xml文件里面是个图片和一个textview
        Intent intent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,intent, 0);
        notification.contentIntent = pendingIntent;// 当我们点击通知时显示的内容
    }

    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == updateProgress) {
                // The percentage is bytes read over total size. For example, 512 of 2048 gives
                // 25.00, shown as "25.00%" with a bar value of 25 after truncation. Nothing is
                // posted before the first byte arrives.
                int fileSize = downLoadUtil.getRealSize();
                int totalReadSize = downLoadUtil.getTotalSize();
                if (totalReadSize > 0) {
                    float size = (totalReadSize * 100.0f / fileSize);
                    DecimalFormat format = new DecimalFormat("0.00");
                    String progress = format.format(size);// 获取到的progress
                    // notification状态栏更新
                    notificationViews.setTextViewText(R.id.progressTv,
                        context.getString(R.string.already_down_progress) + progress + "%");
                    if (progress.equals("100.00")) {
                        //设置标记
                        notificationViews.setTextViewText(R.id.progressTv,
                                context.getString(R.string.download_success));
                    }
                    notificationViews.setProgressBar(R.id.progressBar, 100, (int) (totalReadSize * 100.0f / fileSize), false);
                    notification.contentView = notificationViews;
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;// 点击后自动清除通知
                    notificationManager.notify(notificationID, notification);
                }
            } else if (msg.what == downloadSuccess) {
                // Renames the file within the same directory to drop the ".unfinished" suffix.
                File unfinishedFile = new File(saveFile + "/" + fileName + ".unfinished");
                unfinishedFile.renameTo(new File(saveFile + "/" + fileName));
                notificationViews.setTextViewText(R.id.progressTv,
                        context.getString(R.string.download_success));
                notificationViews.setProgressBar(R.id.progressBar, 100, 100, false);
                notification.contentView = notificationViews;
                notification.tickerText = context.getString(R.string.download_success);
                notificationManager.notify(notificationID, notification);
                file.setDownload(false);
                // The null check lets the timer be stopped only once, even if a later message
                // reaches this cleanup again.
                if(task != null && timer != null){
                    timer.cancel();
                    task.cancel();
                    timer = null;
                    task = null;
                }
                dlis.downLoadSuccess(pos,file);
            }
            if(msg.what == downloadError){
                // The partial file is removed and the file can be downloaded again.
                new File(saveFile, fileName + ".unfinished").delete();
                file.setDownload(false);
                if(task != null && timer != null){
                    timer.cancel();
                    task.cancel();
                    timer = null;
                    task = null;
                }
                notificationManager.cancel(notificationID);
            }
        }
    };

    /**
     * Download errors reported by DownLoadUtil go through the same error path as exceptions thrown
     * in run().
     */
    DownloadFileCallback callback = new DownloadFileCallback() {
        @Override
        public void downloadError(String msg) {
            handler.sendEmptyMessage(downloadError);
        }
    };
}
