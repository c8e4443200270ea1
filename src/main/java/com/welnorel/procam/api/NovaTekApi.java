/*
 * Implements the camera API interface over HTTP. Each operation constructs a HttpThreadHelper with
 * a Handler, a numeric command code and a parameter string, and creating that helper is the whole
 * call. Results reach the caller through the Handler passed in, not through return values.
 * Creating an instance rewrites the shared camera, stream and file addresses in Constants, using
 * the camera.host system property or a default host. Several operations are empty or return null.
 */
package com.welnorel.procam.api;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.welnorel.procam.helpers.HttpThreadHelper;
import com.welnorel.procam.impapi.AmbaApiInterface;
import com.welnorel.procam.models.FilesModels;
import com.welnorel.procam.models.PrencesMode;
import com.welnorel.procam.utils.Constants;
import com.welnorel.procam.utils.Logi;

import java.util.List;

public class NovaTekApi implements AmbaApiInterface {


	Bitmap bitmap=null;
	 public NovaTekApi() {
		Logi.x("NovaTekApi  - manager    ======");
		// These are static fields, so each instance created changes the addresses seen by all code
		// that reads Constants.
		Constants.CAMERA_ADDRESS ="http://" + System.getProperty("camera.host", "192.168.1.254") + "/";
		Constants.RTSP_URL = "rtsp://" + System.getProperty("camera.host", "192.168.1.254") + ":554/xxx.mov";
		Constants.RTSP_URL = "rtsp://" + System.getProperty("camera.host", "192.168.1.254") + "/CARDV/MOVIE/2014_1107_162229_022.MOV";
		Constants.FILE_URL = "\\CARDV\\MOVIE\\";
	}

	/**
	 * Posts a new Message carrying only the what code after the given delay; a null handler makes
	 * it do nothing.
	 */
	private void sendMyMessage(Handler mHandler, int what, int delayMillis) {
		if (mHandler != null) {
			Message message = new Message();
			message.what = what;
			mHandler.sendMessageDelayed(message, delayMillis);
		}
    }
	 
	@Override
	public void startSession(Handler handler, boolean isStill) {
		// The isStill flag does not change the request.
		new HttpThreadHelper(handler, 3024, "");
		return;
	}

	@Override
	public void stopSession() {
		return;
	}

	@Override
	public void takePhoto(Handler handler) {
		new HttpThreadHelper(handler, Constants.NT_SET_MODE_CHANGE, "0");

		return;
	}

	@Override
	public void startRecord(Handler handler, boolean isRecord) {
		// Turning recording on sends parameter "0", and turning it off sends "1".
		if (isRecord) {
			new HttpThreadHelper(handler, Constants.NT_START_MOVIE, "0");
		} else {
			new HttpThreadHelper(handler, Constants.NT_START_MOVIE, "1");
		}
		return;
	}

	@Override
	public void getConfig(Handler handler) {//获取设置
		new HttpThreadHelper(handler, Constants.NT_GET_CURRENT_STATUS, "");//发哥设置
	}

	@Override
	public void getSingleConfigOption(Handler handler, PrencesMode p) {
	}

	@Override
	public void sendConfigWithPrarm(String id, String value, Handler handler) {//id:2001 value:0
		// The id string becomes the command code, e.g. "2001" gives 2001; a non-numeric id throws
		// NumberFormatException here.
		new HttpThreadHelper(handler, Integer.valueOf(id), value);
	}

	@Override
	public List<FilesModels> readSDFile(Handler handler) {//从内存卡在读取
		return null;
	}

	@Override
	public void formatSD(Handler handler) {
		new HttpThreadHelper(handler, Constants.NT_FORMAT, "1");
	}

	@Override
	public void getFileList(Handler handler) {
		new HttpThreadHelper(handler,Constants.NT_GET_ALL_FILE,"2");
	}


	@Override
	public void deleteFile(List<FilesModels> mCheckedIndex, Handler mHandler,boolean isAllDelete,List<FilesModels> files) {
        // Uses the helper's list form, handing over the checked files, the delete-all flag and the
        // full file list.
        new HttpThreadHelper(mHandler, Constants.NT_DEL_ONE_FILE, mCheckedIndex, isAllDelete, files);
    }

	@Override
	public void setDate(String date) {
        // Date and time are sent with null in place of a Handler, so these calls give the caller
        // no reply path.
        new HttpThreadHelper(null, Constants.NT_SET_DATE, date);
    }

	@Override
	public void setTime(String date) {
        new HttpThreadHelper(null, Constants.NT_SET_TIME, date);
    }

	@Override
	public void update(Handler handler, String version) {//升级
		new HttpThreadHelper(handler, 3004, version);
	}

	@Override
	public void reset(Handler handler) {//恢复出厂转设置
		new HttpThreadHelper(handler, 3011, "");
	}

	@Override
	public Bitmap loadFrames(Handler handler) {//获取预览帧
		return null;
	}

	@Override
	public void RESET_VF() {

	}

	@Override
	public void sendBackToCMD() {//退到后台

	}

}
