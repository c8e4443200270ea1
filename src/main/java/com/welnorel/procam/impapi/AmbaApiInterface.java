/*
 * Declares the camera operations a client can call: session start and stop, date and time, preview
 * frames, file listing, reading and deletion, configuration reads and writes, recording, photos,
 * reset, update and SD formatting. Most of them take an android Handler and return nothing.
 */
package com.welnorel.procam.impapi;

import android.graphics.Bitmap;
import android.os.Handler;

import com.welnorel.procam.models.FilesModels;
import com.welnorel.procam.models.PrencesMode;

import java.util.ArrayList;
import java.util.List;

public interface AmbaApiInterface {
	public  void  startSession(Handler h , boolean isMonitor);
	public  void  stopSession();
	public  void  setDate(String date);
	public  void  setTime(String time);
	public Bitmap loadFrames(Handler h);
	public  void getFileList(Handler h);
	public  void  sendConfigWithPrarm(String key,String value,Handler h);
	public  void  getSingleConfigOption(Handler h,PrencesMode prencesModel);
	public  void getConfig(Handler h);
	public void startRecord(Handler h, boolean isRecord);
	public void RESET_VF();
	public void reset(Handler h);
	public void update(Handler h,String dstPath);

	public void deleteFile(List<FilesModels> list,Handler h,boolean isResume,List<FilesModels> resumeList);
	public void sendBackToCMD();
	public void takePhoto(Handler h);
	/**
	 * Interface fields are implicitly public static final, so this is one list shared by every
	 * implementer and caller.
	 */
	ArrayList<FilesModels> result = new ArrayList<FilesModels>();
	List<FilesModels> readSDFile(Handler h);
	void formatSD(Handler h);
}
