/*
 * Static helpers for a camera reached over HTTP: creating local storage folders, turning the
 * camera's HTML file listing into pages of FilesModels, fetching files and raw bytes, sending
 * command GETs, checking JSON replies and formatting durations. listAddItem drives the listing
 * path: getAllList extracts and sorts entries, then each entry on the requested page gets a time
 * from a HEAD request and is added to the caller's list and to Constants.resultall. The network
 * helpers catch IOException themselves and signal failure through a false or null result.
 * readInputStream instead declares Exception and leaves the handling to its caller.
 */
package com.welnorel.procam.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.welnorel.procam.R;
import com.welnorel.procam.json.JSONException;
import com.welnorel.procam.json.JSONUtilities;
import com.welnorel.procam.models.FilesModels;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HDCamUtils {

	public static final boolean bImageview = true;
	public static final String filePath = "/MicroCapture";
	public static final String filePath_file = "/download";
	public static final String thm_filePath_file = "/Thm";
	public static final String str_del_cmd = "DCIM/100MEDIA/";
    static BufferedWriter wr;
    static BufferedReader rr;
    public static String file_name = "";
    public static boolean bFormat = false;
    /**
     * Page size used by listAddItem.
     */
    private static int rowPerPage =10;
    public static void setFileName(String str_RecFileName) {
		 file_name = str_RecFileName;
	}
    
    /**
     * Creates the base folder and then its download subfolder; mkdir makes only one level, so the
     * base must exist first. Nothing is created when storage is not mounted.
     */
    public static void createFilePath() {
    	  String sdPath = HDCamUtils.getSDPath();
          if (sdPath != null) {
                  String path = sdPath + HDCamUtils.filePath;
 				File file = new File(path);
 				if (!file.exists()) {
 			         file.mkdir();
 				}
 				     File file_video = new File(HDCamUtils.getFilePath());
 				    if (!file_video.exists()) {
 			    	      file_video.mkdir();
 				    }
          }
    }

    private static List<FilesModels> getAllList(StringBuilder sb){
        // Lazy groups make each match stop at the first size and unit spans that follow the link,
        // so one listing entry yields one match: group 1 is the link, and groups 2 and 3 are the
        // size and unit, joined without a space, as 12 and MB give 12MB.
        String entryPattern = "class=\"link\" href=\"(.*?)\".*?<span class=\"size\">(.*?)</span><span class=\"unit\">(.*?)</span>";
        List<FilesModels> res = new ArrayList<>();
        // Pulls file link, size and unit out of the camera's HTML directory listing
        Pattern p = Pattern.compile(entryPattern);
        Matcher m = p.matcher(sb.toString());

        while (m.find()) {
            MatchResult mr = m.toMatchResult();
            String str = mr.group(1);
            FilesModels filesModels = new FilesModels(str, mr.group(2)+mr.group(3), Constants.FILE_URL+str, "", -1L);

            res.add(filesModels);
        }

        if(res.size() >0){
            FileComparator fComparator = new FileComparator();
            fComparator.setCompareByName(true);
            Collections.sort(res, fComparator);
        }

        return res;
    }

	/**
	 * Appends one page of non-thumbnail files to result. Only non-thumbnail entries advance i, before
	 * begin as within the page, so thumbnails do not use up page slots.
	 */
	public static void listAddItem(StringBuilder sb,int currentPageIndex, List<FilesModels> result){
		 List<FilesModels> vlist = getAllList(sb);
        Logi.x("vlist  +"+vlist.size());
		// For currentPageIndex 2, begin is 20 and end is 29, so the loop stops after the ten
		// non-thumbnail entries at positions 20 to 29 have been added.
		int begin = currentPageIndex * rowPerPage;

		int end = begin + rowPerPage -1;
		int i = 0;
        for(FilesModels videoFile: vlist){
        	if(i < begin){
        		if(!videoFile.getmText().contains("_thm")) i++;
        		continue;
        	}

        	if(i> end) break;
        	  // time stays 0 if the HEAD request fails, and the date below is then built from 0
        	  // minus the raw offset.
        	  long time = 0; 
        	try {
    			URL url = new URL(Constants.CAMERA_ADDRESS+videoFile.getmPath());
    			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    			// HEAD fetches only headers; getLastModified returns the Last-Modified header in
    			// epoch milliseconds, or 0 when the header is absent.
    			conn.setRequestMethod("HEAD");
    			conn.setReadTimeout(3000);
    			 time=conn.getLastModified();
    			}catch (MalformedURLException e) {
    			} catch (IOException e) {
    			}
        	TimeZone tz = TimeZone.getDefault();
        	// Only the raw offset is subtracted, so daylight saving time is not taken into
        	// account.
        	time -=tz.getRawOffset();
        	SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
        	Date curDate = new Date(time);
            Log.e("11111111111111111111",  curDate+"");
        	String str_time = formatter.format(curDate); 
        	videoFile.setmTime(str_time);
            videoFile.setmLastModified(time);
          
        	// Thumbnails on the page are timed and added to Constants.resultall but never to
        	// result, and they do not advance i.
        	if(!videoFile.getmText().contains("_thm")){
        		result.add(videoFile);	
        		i++;
        	}
        	Constants.resultall.add(videoFile);
        }
        
		Logi.x("HDCamUtil      listAddItem   =="+result.size());
	}
       
    
	
	public static String getSDPath() {
		boolean exist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (exist)
			return Environment.getExternalStorageDirectory().toString();
		else
			return null;
	}
	/**
	 * Joins the storage root, the base folder and the download subfolder; when storage is
	 * unmounted getSDPath returns null and the result begins with the text null.
	 */
	public static String getFilePath() {
		return ""+getSDPath() + filePath+filePath_file;
	}
	
	

	/**
	 * Reads the stream to its end into one in-memory array and closes it, so the caller must not
	 * reuse inStream afterwards.
	 */
	public static byte[] readInputStream( InputStream inStream) throws Exception{
		ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
		
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inStream.read(buffer)) != -1) {
			outSteam.write(buffer, 0, len);
		}
		outSteam.close();
		inStream.close();
		return outSteam.toByteArray();
	}
	
	/**
	 * Returns the body on HTTP 200, and null for any other status, an IOException, or a failed
	 * body read.
	 */
	public static byte[] getdownLoadFileData(String path) {
		
		URL url;
		try {
			url = new URL(path);
			
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(5000);
		if (conn.getResponseCode() == 200) {
			byte[] data = null;
			
				try {
					data = readInputStream(conn.getInputStream());
				} catch (Exception e) {
					e.printStackTrace();
				}
		
		conn.disconnect();
		return data;
		}
		conn.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * True only when the reply has rval 0 and a msg_id equal to the argument: for msg_id 5, a
	 * reply with rval 0 and msg_id 5 passes, while rval -1, msg_id 6 or a missing key fails.
	 * Values that are not integers raise NumberFormatException, which is not caught here.
	 */
	public static boolean isSuccess(String str, int msg_id) {
		try {
			HashMap<String, Object> rootData = (HashMap<String, Object>) JSONUtilities.parse(str);
			if(rootData.get(Constants.RVAL) != null && rootData.get(Constants.MSG_ID) !=null ){				
				int rval = Integer.parseInt(rootData.get(Constants.RVAL).toString());
				int msg_ids = Integer.parseInt(rootData.get(Constants.MSG_ID).toString());
				if(rval!=0 || msg_id!=msg_ids) return false;
				return true;
			}
			return false;
		}catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Streams the body into the file at path in 4 KB chunks. The file is opened only after a 200
	 * response, so other statuses leave no file. Try-with-resources closes both streams before the
	 * finally block disconnects.
	 */
	public static void downLoadFile(String path ,String str_url) {
		URL url;
		try {
			url = new URL(str_url);
			
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(5000);
		if (conn.getResponseCode() == 200) {
			File file = new File(path);
			try (BufferedInputStream inStream = new BufferedInputStream(conn.getInputStream());
					BufferedOutputStream outSteam = new BufferedOutputStream(new FileOutputStream(file))) {
			
			byte[] buffer = new byte[4096];
			int len = 0;
			while ((len = inStream.read(buffer)) != -1) {
				outSteam.write(buffer, 0, len);
			}
			} finally {
				conn.disconnect();
			}
		}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public static ProgressDialog showProgressDialog(Context _context) {
		ProgressDialog progressDialog = new ProgressDialog(_context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		progressDialog.setMessage(_context.getString(R.string.loading));
		progressDialog.show();
		return progressDialog;
	}
	/**
	 * Same as showProgressDialog, but a touch outside the dialog does not cancel it.
	 */
	public static ProgressDialog showProgressDialogList(Context _context) {
		ProgressDialog progressDialog = new ProgressDialog(_context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(_context.getString(R.string.loading));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		return progressDialog;
	}
	/* Sends a GET request; true only when the camera answers with HTTP 200 */
	public static boolean executeHttpGet(String str_cmd) {
		
		boolean bresult = false;
		HttpParams httpParams = new BasicHttpParams();
		// Allows 8 seconds for connecting and 8 seconds of waiting for data.
		HttpConnectionParams.setConnectionTimeout(httpParams, 8000);
		HttpConnectionParams.setSoTimeout(httpParams, 8000);
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		HttpGet httpGet = new HttpGet(str_cmd);
		try {
			HttpResponse response = httpClient.execute(httpGet);	
			Logi.x("esponse.getStatusLine().getStatusCode()"+response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() != 200) {
				
			Logi.i("GET", "Bad Request!");
			}else {
			bresult = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Each call builds its own client, so its connection manager is shut down here
			// whatever the outcome.
			httpClient.getConnectionManager().shutdown();
		}
		return bresult;
	}
	/**
	 * Formats a duration in milliseconds as HH:mm:ss.
	 */
	public static String formatLongToTimeStr(Long l) {
		Logi.x("dddddddd -------"+l);
		StringBuilder str = new StringBuilder();
	
		int hour = 0;
		int minute = 0;
		// Worked example: 3,725,000 ms gives 3725 s, then 62 min 5 s, then 1 h 2 min 5 s, printed
		// 01:02:05. intValue keeps only the low 32 bits of larger inputs, and a null argument
		// throws.
		int second = l.intValue()/1000 ; 
		if (second >= 60) {
			minute = second / 60;
			second = second % 60;
		}
		if (minute >= 60) {
			hour = minute / 60;
			minute = minute % 60;
		}
	
		// Each part is zero-padded to two digits; hours of 100 or more print with three or more
		// digits.
		str.append((hour<10)?"0"+hour:hour).append(":").append((minute<10)?"0"+minute:minute).append(":").append((second<10)?"0"+second:second);
	
	Logi.x("ssssssssssss -------"+str.toString());
	return str.toString();
    }
}
