/*
 * Holds shared static configuration and global state for the camera client: the camera's base
 * address and HTTP command paths, a stream address, numeric command codes, JSON key names and a
 * set of mutable flags. Relative paths such as TAKE_PHOTO are meant to be appended to
 * CAMERA_ADDRESS. The constants from VIDEOTAB to RESTORE_VIEW carry the full host themselves.
 * Every field is public static, so the non-final ones act as process-wide state that any class can
 * read or change.
 */
package com.welnorel.procam.utils;

import android.os.Handler;

import com.welnorel.procam.models.FilesModels;

import java.util.ArrayList;
import java.util.List;

public class Constants {
	/**
	 * Not final, so the base address can be changed at runtime; HDCamUtils.listAddItem prefixes it
	 * to each file path when it sends its HEAD request.
	 */
	public static String CAMERA_ADDRESS="http://192.168.42.1/";
	/**
	 * HDCamUtils.getAllList puts this in front of every link parsed from a directory listing,
	 * forming the path that is later appended to CAMERA_ADDRESS.
	 */
	public static String FILE_URL="DCIM/100MEDIA/";

	public static String RTSP_URL="rtsp://192.168.42.1/live";
	public static final String CAMERA_ADDRESS_NOVATEK="rtsp://192.168.1.254:554/xxx.mov";
	public static final String DEVICEWIFINAME ="amba_boss";
	/**
	 * Positional format pattern: String.format(SETPARAM, "x", "7") yields cgi-bin/cgi?xSETPARAM=7,
	 * so the first argument lands directly before SETPARAM with no separator.
	 */
	public static final String SETPARAM ="cgi-bin/cgi?%1$sSETPARAM=%2$s";
	public static final String TAKE_PHOTO ="cgi-bin/cgi?CMD=TAKE_PHOTO";
	public static final String START_RECORD ="cgi-bin/cgi?CMD=START_RECORD";
	public static final String STOP_RECORD ="cgi-bin/cgi?CMD=STOP_RECORD";
	public static final String FORMAT ="cgi-bin/cgi?CMD=FORMAT_SD";
	public static final String AMBA_JPG="mjpeg/amba.jpg";
	public static String newsettingvalue ="";
	/**
	 * This and the following absolute URLs embed the host in full, so changing CAMERA_ADDRESS at
	 * runtime does not redirect them.
	 */
	public static final String VIDEOTAB ="http://192.168.42.1/cgi-bin/cgi?SETTINGS=videoTab";
	public static final String CAM_SETTINGS ="http://192.168.42.1/cgi-bin/cgi?CMD=CAM_SETTINGS";
	public static final String BACKTOCMD ="cgi-bin/cgi?CMD=BACKTOCMD";
	public static final String CAM_BACKTOCMD ="http://192.168.42.1/cgi-bin/cgi?CMD=BACKTOCMD";
	public static final String CONFIG ="http://192.168.42.1/pref/config";
	public static final String RESET_VF="http://192.168.42.1/cgi-bin/cgi?CMD=RESET_VF";
	public static final String SESSION_START = "http://192.168.42.1/cgi-bin/cgi?CMD=SESSION_START";
	public static final String SESSION_STOP = "http://192.168.42.1/cgi-bin/cgi?CMD=SESSION_STOP";
	public static final String RESTORE_VIEW = "http://192.168.42.1/cgi-bin/cgi?CMD=RESTORE_VIEW";

	
	public static final String A7_FILE_URL="/tmp/fuse_d/DCIM/100MEDIA";
	
	public static final int NT_TAKE_PHOTO = 1001;
	public static final int NT_GET_CAPTURE_NUM = 1003;
	public static final int NT_SET_CAPTURE_SIZE = 1002;
	public static final int NT_START_MOVIE = 2001;
	public static final int NT_SET_MOVIE_SIZE = 2002;
	public static final int NT_SET_CYCLE_RECODE_VALUE= 2003;
	public static final int NT_ENABLE_HDR = 2004;
	public static final int NT_DISABLE_HDR = 2004;
	public static final int NT_SET_EV = 2005;
	public static final int NT_ENABLE_MOTION_DETECTION = 2006;
	public static final int NT_ENABLE_AUDIO = 2007;
	public static final int NT_ENABLE_DATE = 2008;
	public static final int NT_GET_MAX_RECODE_TIME = 2009;
	public static final int NT_SET_LIVE_VIEW_SIZE= 2010;
	public static final int NT_SET_MODE_CHANGE = 3001;
	public static final int NT_FORMAT = 3010;
	public static final int NT_GET_CURRENT_STATUS = 3014;
	public static final int NT_GET_ALL_FILE = 3015;
	public static final int NT_SET_DATE = 3005;
	public static final int NT_SET_TIME = 3006;
	public static final int NT_DEL_ONE_FILE = 4003;
	public static final int NT_DEL_ALL = 4004;
	public static final int NT_GET_THUMB_NAIL = 4001;

    /**
     * JSON key names; RVAL and MSG_ID are the two keys HDCamUtils.isSuccess reads from a reply.
     */
    public static final String PARAM_SIZE ="param_size";
	public static final String MSG_ID ="msg_id";
	public static final String OPTIONS ="options";
	public static final String TYPE ="type";
	public static final String RVAL ="rval";
	public static final String CFIG ="config";
	public static final String PARAM ="param";
	public static final String STREAM_TYPE ="stream_type";
	public static final String VIDEO_RESOLUTION ="video_resolution";
	public static final String TOKEN ="token";

	public static final int START_SESSION = 5001;

	/**
	 * Shared mutable state; these fields are neither volatile nor guarded, so code that touches
	 * them from several threads must provide its own ordering.
	 */
	public static boolean isLandscape = false;
	public static Handler handler = null;
	public static boolean isShare = true;
	public static boolean isHaveData = false;
	public static boolean isMultiSelect = false;
	public static boolean isPictures = false;
	public static boolean isStartSession = false;
    /**
     * HDCamUtils.listAddItem appends every entry it processes on the requested page, thumbnails
     * included, so this list keeps growing across calls unless it is cleared.
     */
    public static List<FilesModels> resultall =new ArrayList<FilesModels>();
	public static boolean isList = true;
	public static boolean isStop_VF = false;
	public static int isBrokenPipe = 0;

	public static int isReconnection = 0;
	public static boolean isCloseApp = false;
	public static boolean isdeleteFile = false;
	public static boolean isRecord = false;

	}
