/*
 * Sends one command to the camera's HTTP interface on a pool thread and reports the outcome to a
 * Handler as a Message. Each constructor sets up the request and then submits the object to
 * AppContext.mExcutors, so making one starts the work. buildUrl turns cmd and param into a URL,
 * and run fetches it (or a fixed list URL for NT_GET_ALL_FILE). javaHttpGet reads the reply and
 * hands it to parsingCMD, which parses it, picks the message and, for some commands, starts the
 * next request in a chain by creating a new helper, such as 3024 leading to START_SESSION and then
 * 6001. Other constructors fetch thumbnail bytes and save them as a JPEG, or send one delete per
 * file and sum the outcomes.
 */
package com.welnorel.procam.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.welnorel.procam.FileActivity;
import com.welnorel.procam.FilesListActivity;
import com.welnorel.procam.MainActivity;
import com.welnorel.procam.R;
import com.welnorel.procam.SettingActivity;
import com.welnorel.procam.models.CmdModel;
import com.welnorel.procam.models.FilesModels;
import com.welnorel.procam.utils.Constants;
import com.welnorel.procam.utils.HDCamUtils;
import com.welnorel.procam.utils.Logi;
import com.welnorel.procam.utils.PullFilesParser;
import com.welnorel.procam.utils.PullSingleParser;
import com.welnorel.procam.utils.PullStatusParser;
import com.welnorel.procam.utils.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;

public class HttpThreadHelper extends Thread {

    /**
     * Receives every result message; results are posted from the pool thread, so they reach
     * whatever thread owns the handler's looper.
     */
    private Handler callBackHandler;
    private int cmd;
    private String param;
    /**
     * Base of every command URL; the host comes from the camera.host system property, read once
     * when the class loads, with a built-in default. The command number and its parameters are
     * appended after cmd=.
     */
    public static final String head = "http://" + System.getProperty("camera.host", "192.168.1.254") + "/?custom=1&cmd=";
    /**
     * Final request URL; set by buildUrl, or directly by the thumbnail constructor.
     */
    private String cmdUrl;
    // 删除部分
    private List<FilesModels> delresult;
    /**
     * Set by buildUrl only for NT_DEL_ONE_FILE; makes run send every URL in delCmdList instead of
     * cmdUrl.
     */
    private boolean isListDel = false;
    /**
     * True when the request comes from the file list screen: progress and the summary then go out
     * as list messages carrying counts, rather than a single success or error.
     */
    private boolean isList;
    /**
     * The list the screen shows; each file whose delete succeeds is removed from it, on the pool
     * thread.
     */
    private List<FilesModels> result;// 原有的集合
    /**
     * Deletes that succeeded so far in this batch; read and reset by sendHandleMessage.
     */
    private int delNum = 0;

    /**
     * One delete URL per file, in the same order as delresult, which parsingCMD relies on through
     * num.
     */
    ArrayList<String> delCmdList;

    /**
     * param must not be null, since buildUrl calls equals on it; an empty param adds no parameter
     * to the URL.
     */
    public HttpThreadHelper(Handler mHandle, int cmd, String param) {
        this.callBackHandler = mHandle;
        this.param = param;
        this.cmd = cmd;
        buildUrl();
        AppContext.mExcutors.execute(this);
    }

    /**
     * Builds every delete URL before submitting, so delresult must be fully filled first. In list
     * mode a SHOW_PD message with arg1 0 and arg2 the file count is sent right away from the
     * calling thread.
     */
    public HttpThreadHelper(Handler mHandle, int cmd, List<FilesModels> delresult, boolean isList,
                                 List<FilesModels> result) {
        delCmdList = new ArrayList<>();
        this.callBackHandler = mHandle;
        this.cmd = cmd;
        this.delresult = delresult;
        this.result = result;
        this.isList = isList;
        if (isList) {
            sendListMessage(mHandle, FilesListActivity.SHOW_PD, 0, delresult.size());
        }
        for (int i = 0; i < delresult.size(); i++) {
            param = "A:/" + this.delresult.get(i).getmPath();
            // Every forward slash becomes a single backslash: a path "DCIM/a.JPG" gives
            // "A:\DCIM\a.JPG".
            param = param.replaceAll("/", "\\\\");
            // buildUrl reads param and overwrites cmdUrl, so each URL is copied into delCmdList
            // before the next file is handled.
            buildUrl();
            delCmdList.add(cmdUrl);
        }
        AppContext.mExcutors.execute(this);
    }

    /**
     * Selects the branch in javaHttpGet that saves the reply bytes as a thumbnail instead of
     * parsing them as text.
     */
    private boolean isGetThumb = false;

    private String fileName = "";

    /**
     * 获取缩略图并保存本地时使用
     */
    public HttpThreadHelper(String HEAD, String url, String url2) {
        this.cmdUrl = HEAD + url + url2;
        Logi.e("Tag", "图片下载完成后路径：==" + cmdUrl);
        // Drops the first 12 and the last 4 characters of url and adds "_thm"; for a 20-character
        // url, characters 12 to 15 remain. url must be at least 16 characters long, or substring
        // throws before the request is submitted.
        fileName = url.substring(12, url.length() - 4) + "_thm";
        isGetThumb = true;
        AppContext.mExcutors.execute(this);
    }

    /**
     * Four commands carry param as &str=, the rest as &par=, and an empty param carries nothing:
     * cmd 3004 with "abc" gives head + "3004&str=abc", while a default command with "" gives head
     * plus the bare number.
     */
    private void buildUrl() {
        StringBuilder sb = new StringBuilder();
        switch (cmd) {
            case 3004:
                sb.append("&str=");
                sb.append(param);
                if (param.equals("")) {
                    sb = new StringBuilder("");
                }
                break;
            case Constants.NT_SET_DATE:
                sb.append("&str=");
                sb.append(param);
                if (param.equals("")) {
                    sb = new StringBuilder("");
                }
                break;
            case Constants.NT_SET_TIME:
                sb.append("&str=");
                sb.append(param);
                if (param.equals("")) {
                    sb = new StringBuilder("");
                }
                break;
            case Constants.NT_DEL_ONE_FILE:
                sb.append("&str=");
                sb.append(param);
                // Side effect that switches run into batch delete mode.
                isListDel = true;
                if (param.equals("")) {
                    sb = new StringBuilder("");
                }
                break;
            default:
                sb.append("&par=");
                sb.append(param);
                if (param.equals("")) {
                    sb = new StringBuilder("");
                }
                break;
        }
        // Keeps only the parameter suffix, taken before the head is inserted, for the commands
        // rewritten below.
        String parString = sb.toString();
        sb.insert(0, head + cmd);
        cmdUrl = sb.toString();

        switch (cmd) {
            // 3024 is always sent without a parameter, whatever param holds.
            case 3024:
                sb.setLength(0);
                sb.append(head);
                sb.append(cmd);
                cmdUrl = sb.toString();
                break;
            // START_SESSION and 6001 go out as NT_SET_MODE_CHANGE with the same suffix, but cmd
            // keeps its own value, so parsingCMD still handles the reply under START_SESSION or
            // 6001.
            case Constants.START_SESSION:
                sb.setLength(0);
                sb.append(head + Constants.NT_SET_MODE_CHANGE);
                sb.append(parString);
                cmdUrl = sb.toString();
                break;
            case 6001:
                sb.setLength(0);
                sb.append(head + Constants.NT_SET_MODE_CHANGE);
                sb.append(parString);
                cmdUrl = sb.toString();
                break;
            default:
                break;
        }

    }

    @Override
    public void run() {
        Logi.x(cmdUrl);
        // The file list is fetched from the fixed 3015 URL through Utils.executeHttpGet, not from
        // cmdUrl.
        if (cmd == Constants.NT_GET_ALL_FILE) {
            try {
                String js = Utils.executeHttpGet("http://" + System.getProperty("camera.host", "192.168.1.254") + "/?custom=1&cmd=3015");
                ByteArrayInputStream is = new ByteArrayInputStream(js.getBytes("UTF-8"));
                parsingCMD(is);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                parsingCMD(null);
            } catch (IOException e) {
                e.printStackTrace();
                // No list came back: the screen gets the empty list, as for a reply that cannot
                // be parsed.
                parsingCMD(null);
            }
        } else {
            if (isListDel) {
                // Deletes go one after another on this thread; each reply passes through
                // parsingCMD, which counts successes, and only after the last one is the summary
                // sent.
                for (int i = 0; i < delCmdList.size(); i++) {
                    Logi.x(delCmdList.get(i));
                    javaHttpGet(delCmdList.get(i));
                }
                sendHandleMessage();
                return;
            }
            javaHttpGet(cmdUrl);
        }
    }

    /**
     * Fetches url and either parses the reply as text or saves it as a thumbnail. The connect wait
     * is limited to 10 seconds.
     */
    protected void javaHttpGet(String url) {
        URL pathUrl = null;
        try {
            pathUrl = new URL(url);
            HttpURLConnection urlConnect = (HttpURLConnection) pathUrl.openConnection();
            urlConnect.setConnectTimeout(10000);
            urlConnect.connect();

            if (!isGetThumb) {
                InputStreamReader in = new InputStreamReader(urlConnect.getInputStream());
                BufferedReader buffer = new BufferedReader(in);
                String inputLine = "";
                String resultData = "";
                // Lines are joined with no separator, so line breaks in the reply are dropped
                // before parsing.
                while ((inputLine = buffer.readLine()) != null) {
                    resultData += inputLine;
                }
                buffer.close();
                urlConnect.disconnect();
                Logi.x("resultData-----------------" + resultData);
                // The text is turned back into UTF-8 bytes so the parsers can read it as a stream.
                ByteArrayInputStream is = new ByteArrayInputStream(resultData.getBytes("UTF-8"));
                parsingCMD(is);
            } else {
                Logi.x("获取到缩略图");
                InputStream inputStream = urlConnect.getInputStream();
                if (inputStream == null) {
                    throw new RuntimeException("stream is null");
                }

                try {
                    // The whole body is buffered in memory before decoding.
                    byte[] data = readStream(inputStream);
                    if (data != null) {
                        // decodeByteArray can return null for bytes that are not an image;
                        // saveMyBitmap then writes no file.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        Logi.e("tag", "缩略图url路径：===" + url);
                        saveMyBitmap(fileName, bitmap);
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }
                inputStream.close();

            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // No reply (camera unreachable, connection dropped, HTTP error): the command takes
            // the same path as a reply that cannot be parsed, so the handler hears of it.
            if (!isGetThumb) {
                parsingCMD(null);
            }
        }
    }

    /**
     * Copies the stream into memory 1024 bytes at a time until read returns -1, then closes both
     * streams; an empty stream gives an empty array, not null.
     */
    private byte[] readStream(InputStream inStream) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }

        outStream.close();
        inStream.close();
        return outStream.toByteArray();
    }

    /**
     * Writes bitmap as a JPEG at quality 100 to bitName plus ".JPG" in HDCamUtils.getFilePath(),
     * so "x_thm" becomes ".../x_thm.JPG". A null bitmap writes nothing.
     */
    public void saveMyBitmap(String bitName, Bitmap bitmap) throws IOException {
        if (bitmap == null) {
            return;
        }
        File f = new File(HDCamUtils.getFilePath() + "/" + bitName + ".JPG");
        Logi.x(f.toString());
        // createNewFile leaves an existing file alone; opening the stream then truncates it, so a
        // second save under the same name replaces the image.
        f.createNewFile();
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the reply for cmd into one Message for the handler and, for some commands, starts the
     * next request. in is null when no reply was read, and each case treats a null model as
     * failure. A fresh Message has what 0, so a case that sets nothing still sends a message with
     * what 0.
     */
    private void parsingCMD(InputStream in) {
        Message msg = new Message();
        switch (cmd) {
            case Constants.NT_TAKE_PHOTO: {
                CmdModel cmdModel = getCmdModel(in);
                // A photo the camera did not take reports 1021. Either way it chains to 3001 with
                // "1" to leave photo mode.
                if (cmdModel == null || cmdModel.getStatus() != 0) {
                    msg.what = MainActivity.TAKEPHOTO_ERROR;
                }
                new HttpThreadHelper(callBackHandler, Constants.NT_SET_MODE_CHANGE, "1");
            }
                break;
            case Constants.NT_START_MOVIE: {
                CmdModel cmdModel = getCmdModel(in);
                // A reply that cannot be parsed gives a null model, which counts as a failure.
                if (cmdModel != null && cmdModel.getStatus() == 0) {
                    msg.what = MainActivity.REFRESH_RTSP;
                    // arg1 is set to cmd only when param is "0"; for other values it stays 0.
                    if (param.equals("0")) {
                        msg.arg1 = cmd;
                    }
                } else {
                    msg.what = MainActivity.RECORD_ERROR_NOVA;
                }
            }
                break;
            case Constants.NT_SET_MODE_CHANGE: {
                CmdModel cmdModel = getCmdModel(in);
                // "2" always fetches the file list, whatever the reply. With success, "0" goes on
                // to take a photo and other values report TAKEPHOTO_SUCCESS; failure reports
                // TAKEPHOTO_ERROR.
                if (!param.equals("2")) {// 0 1
                    if (cmdModel != null && cmdModel.getStatus() == 0) {
                        if (param.equals("0")) {
                            // On this path msg.what stays 0; the photo result arrives later from
                            // the chained request.
                            new HttpThreadHelper(callBackHandler, Constants.NT_TAKE_PHOTO, "");
                        } else {
                            msg.what = MainActivity.TAKEPHOTO_SUCCESS;
                        }
                    } else {
                        msg.what = MainActivity.TAKEPHOTO_ERROR;
                    }
                } else {// 回放模式
                    new HttpThreadHelper(callBackHandler, Constants.NT_GET_ALL_FILE, "");
                }
            }
                break;
            case 3004: {
                CmdModel cmdModel = getCmdModel(in);
                if (cmdModel != null && cmdModel.getStatus() == 0) {
                    msg.what = SettingActivity.UPDATE_WIFI_CORRECT;
                } else {
                    msg.what = SettingActivity.UPDATE_WIFI_ERROR;
                }
            }
                break;
            case Constants.NT_SET_DATE:
            case Constants.NT_SET_TIME:
                break;
            case Constants.NT_FORMAT: {
                CmdModel cmdModel = getCmdModel(in);
                if (cmdModel != null && cmdModel.getStatus() == 0) {
                    msg.what = SettingActivity.FORMATTING_TRUE;
                } else {
                    msg.what = SettingActivity.FORMATTING_FALSE;
                }
            }
                break;
            case 3011: {
                CmdModel cmdModel = getCmdModel(in);
                if (cmdModel != null && cmdModel.getStatus() == 0) {
                    msg.what = SettingActivity.RESET_CORRECT;
                } else {
                    msg.what = SettingActivity.RESET_FAILURE;
                }
            }
                break;
            case Constants.NT_GET_CURRENT_STATUS: {
                List<CmdModel> cmdModelList = getSettingCmdModel(in);
                // A reply that cannot be parsed (null) or lists nothing keeps the settings read
                // before.
                if (cmdModelList != null && cmdModelList.size() != 0) {
                    // The shared settings in AppContext.cmdModelList are replaced as a whole.
                    AppContext.cmdModelList = cmdModelList;
                    msg.what = MainActivity.GET_CONFIG_OK;
                }
            }
                break;
            case Constants.NT_GET_ALL_FILE: {
                // On a failed fetch or parse this is an empty list, so the screen still gets
                // TASK_LOOP_COMPLETE.
                ArrayList<FilesModels> fileList = (ArrayList<FilesModels>) getFileList(in);
                Message msgfile = callBackHandler.obtainMessage();
                Bundle b = new Bundle();
                b.putInt("state", FilesListActivity.TASK_LOOP_COMPLETE);
                b.putSerializable("result", fileList);
                msgfile.setData(b);
                // This bundle message is separate from msg, which is still sent with what 0 after
                // the switch.
                callBackHandler.sendMessage(msgfile);
            }
            break;
            case 3024:
                // Any reply, success or not, chains to START_SESSION with "1".
                new HttpThreadHelper(callBackHandler, Constants.START_SESSION, "1");
                break;
            case Constants.NT_DEL_ONE_FILE: {
                CmdModel cmdModel = getCmdModel(in);
                if (cmdModel != null && cmdModel.getStatus() == 0) {
                    // 删除成功
                    Logi.x("成功删除一个");
                    // num pairs this reply with its file because delCmdList and delresult share an
                    // order and the URLs are fetched one at a time; remove drops the matching
                    // entry from the shown list.
                    result.remove(delresult.get(num));
                    delNum++;
                }
                // Advances on failure too, so the next reply still matches the next file.
                num++;
            }
            break;
            case Constants.START_SESSION: {
                CmdModel cmdModel = getCmdModel(in);
                if (cmdModel != null && cmdModel.getStatus() == 0) {
                    msg.what = MainActivity.START_SESSION;
                }
                // Chains to 6001 whatever the reply; that request is handled by the default case
                // below.
                new HttpThreadHelper(callBackHandler, 6001, "1");
                break;
            }
            // Also handles 6001 and any other setting change.
            default: {
                CmdModel cmdModel = getCmdModel(in);
                if (cmdModel != null && cmdModel.getStatus() == 0) {
                    // 修改成功
                    Logi.e("Preference", "修改之后的 ：：" + cmdModel.toString());
                    msg.what = SettingActivity.MODIFYSUCCESS;
                } else {
                    msg.what = SettingActivity.MODIFYFAILURE;
                }
                break;
            }
        }
        if (!(cmd == Constants.NT_SET_DATE || cmd == Constants.NT_SET_TIME)) {
            // 3005、3006 不回调
            callBackHandler.sendMessage(msg);
        }

    }

    /**
     * Index in delresult of the delete reply being handled; reset to 0 by sendHandleMessage.
     */
    int num = 0;


    /**
     * Sends the batch summary and resets the counters. List mode sends DELECT_FILE_SUCCES_LIST
     * with arg1 the successes and arg2 the total, for example 3 and 5. Single mode sends success
     * only when exactly one delete succeeded.
     */
    private void sendHandleMessage() {
        int suc = delNum;
        delNum = 0;
        num = 0;
        if (isList) {
            sendListMessage(callBackHandler, FilesListActivity.DELECT_FILE_SUCCES_LIST, suc, delresult.size());
        } else {
            if (suc == 1) {
                callBackHandler.sendEmptyMessage(FileActivity.DELECT_FILE_SUCCES);
            } else {
                callBackHandler.sendEmptyMessage(FileActivity.DELECT_FILE_ERROR);
            }
        }
    }

    /**
     * Sends the parsed file list as msg.obj with what 0; both branches do the same.
     */
    public void handleResult(InputStream in) {
        Message msg = new Message();
        switch (cmd) {
            case Constants.NT_GET_ALL_FILE:
                msg.what = 0;
                msg.obj = getFileList(in);
                break;
            default:
                msg.what = 0;
                msg.obj = getFileList(in);
                break;
        }
        callBackHandler.sendMessage(msg);
    }

    /**
     * Returns the parser's list, or the empty list made first if parsing throws.
     */
    public List<FilesModels> getFileList(InputStream in) {
        PullFilesParser parser;
        List<FilesModels> fileList = new ArrayList<FilesModels>();
        try {
            parser = new PullFilesParser();
            fileList = parser.parse(in);
        } catch (Exception e) {
        }
        return fileList;
    }

    /**
     * Returns null when parsing throws, which callers treat as failure.
     */
    public CmdModel getCmdModel(InputStream in) {
        PullSingleParser parser;
        CmdModel cmdModel = null;
        try {
            parser = new PullSingleParser();
            cmdModel = parser.parse(in);
        } catch (Exception e) {
        }
        return cmdModel;
    }

    /**
     * Parses the status reply and labels known settings with a name and a string array. For the
     * cycle record and date settings the array follows the device language: "en" picks the _EN
     * array, "ja" the _JAPAN one, anything else the default. Returns null if parsing throws; if
     * labelling throws partway, the list comes back with only the earlier entries labelled.
     */
    public List<CmdModel> getSettingCmdModel(InputStream in) {
        boolean isEnglish = (Locale.getDefault().getLanguage().equals("en"));
        boolean isJapan = (Locale.getDefault().getLanguage().equals("ja"));
        PullStatusParser parser;
        List<CmdModel> cmdModelList = null;
        try {
            parser = new PullStatusParser();
            cmdModelList = parser.parse(in);
            for (CmdModel cmdmodel : cmdModelList) {
                Logi.x(cmdmodel.toString());
                switch (cmdmodel.getCmd()) {
                    case Constants.NT_SET_CAPTURE_SIZE:
                        cmdmodel.setName("_PHOTO_SIZE");
                        cmdmodel.setArraysR(R.array._PHOTO_SIZE);
                        break;
                    case Constants.NT_SET_MOVIE_SIZE:
                        cmdmodel.setName("_MOVIE_SIZE");
                        cmdmodel.setArraysR(R.array._MOVIE_SIZE);
                        break;
                    case Constants.NT_SET_CYCLE_RECODE_VALUE:
                        cmdmodel.setName("_MOVIE_CYCLICREC");
                        if (isEnglish) {
                            cmdmodel.setArraysR(R.array._MOVIE_CYCLICREC_EN);
                        } else if (isJapan) {
                            cmdmodel.setArraysR(R.array._MOVIE_CYCLICREC_JAPAN);
                        } else {
                            cmdmodel.setArraysR(R.array._MOVIE_CYCLICREC);
                        }

                        break;
                    case Constants.NT_SET_EV:
                        cmdmodel.setName("_VIDEO_EV_");
                        cmdmodel.setArraysR(R.array._VIDEO_EV_);
                        break;
                    case Constants.NT_ENABLE_MOTION_DETECTION:
                        cmdmodel.setName("_MOTION_DET");
                        cmdmodel.setArraysR(R.array._MOTION_DET);
                        break;
                    case Constants.NT_ENABLE_AUDIO:
                        cmdmodel.setName("_MOVIE_AUDIO");
                        cmdmodel.setArraysR(R.array._MOVIE_AUDIO);
                        break;
                    case Constants.NT_ENABLE_DATE:
                        cmdmodel.setName("_DATE_TIME");
                        if (isEnglish) {
                            cmdmodel.setArraysR(R.array._DATE_TIME_EN);
                        } else if (isJapan) {
                            cmdmodel.setArraysR(R.array._DATE_TIME_JAPAN);
                        } else {
                            cmdmodel.setArraysR(R.array._DATE_TIME);
                        }
                        break;
                    case 3007:
                        cmdmodel.setName("_POWEROFF_SETTING");
                        cmdmodel.setArraysR(R.array._POWEROFF_SETTING);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
        }
        return cmdModelList;
    }


    /**
     * arg1 carries the count done and arg2 the total; a null handler drops the message.
     * Message.obtain takes a pooled instance.
     */
    private void sendListMessage(Handler mHandle, int msgIndex, int shu, int zong) {

        if (mHandle == null)
            return;
        Message msg = Message.obtain();
        msg.what = msgIndex;
        msg.arg1 = shu;
        msg.arg2 = zong;
        mHandle.sendMessage(msg);
    }
}
