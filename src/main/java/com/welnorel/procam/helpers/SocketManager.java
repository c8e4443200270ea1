package com.welnorel.procam.helpers;

import android.os.Handler;
import android.os.Message;

import com.welnorel.procam.MainActivity;
import com.welnorel.procam.json.JSONException;
import com.welnorel.procam.json.JSONUtilities;
import com.welnorel.procam.utils.Constants;
import com.welnorel.procam.utils.Logi;
import com.welnorel.procam.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Singleton holding one static socket shared by every caller; requests and replies on it are
 * matched only by msg_id.
 */
public class SocketManager {
	
	static Socket socket = null;
	private static SocketManager manager;
	private String ip = "192.168.42.1"; // 设置的是服务器的IP地址
	private int port = 7878;// 服务器的监听端口设置，需要与服务器的设置一致，否则连接不成功；
	InetSocketAddress addr;
	OutputStream output = null;
	InputStream miInputStream;
	private static int timeout = 10000;
	
	/**
	 * The socket is created unconnected; sendTCP connects it on first use.
	 */
	private SocketManager() throws Exception {
		socket = new Socket();
	}

	/**
	 * If construction throws, null is returned and the next call tries again.
	 */
	public static SocketManager getInstance() {
		if(manager == null){
		try {
			manager = new SocketManager();
			Logi.x("manager  " + manager);
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
		return manager;
	}

	public String sendTCP(Map<String, Object> map) {
		String backStr = "";
		Logi.x("map --------"+socket);
		try {
			// isBrokenPipe == 2 forces a reconnect even when the socket still reports itself
			// connected.
			if(socket==null||socket.isClosed()||!socket.isConnected()||socket.isInputShutdown()||socket.isOutputShutdown()||Constants.isBrokenPipe==2){
				Logi.x("重新建立scoket连接");
				addr = new InetSocketAddress(ip, port);
				try {
					socket.connect(addr, timeout);
					Logi.x("TcpKeepAliveClientnew ");
					Constants.isBrokenPipe=0;
				} catch (Exception e) {
					Logi.x("错误>>>"+e.toString());
					stopSocket();
					// A Socket cannot be connected again once closed, so a fresh one replaces it
					// before retrying.
					socket = new Socket();
					// At most three recursive retries; the counter is reset on success or when
					// retries run out.
					if(Constants.isReconnection<3){
						Constants.isReconnection++;
						Logi.x("重新发送连接");
						// The retry sends the command; its reply is this call's reply.
						return sendTCP(map);
					}else{
						Constants.isReconnection=0;
					}
					e.printStackTrace();
				}
			}
			
		   output = socket.getOutputStream();
		   InputStream input = socket.getInputStream();			
			
			JSONObject jsonObject = new JSONObject(map);
			String s =jsonObject.toString();
			byte[] by = s.getBytes();
			Logi.x("jsonString:" + s);
			Logi.x("-----" + Utils.bytesToHexString(by));
			output.write(by);
			output.flush();
			Logi.x("连接成功");
			backStr = readReply(input);
			// A reply whose msg_id differs is dropped and exactly one more reply is read, with no
			// further check.
			if(!isMSG_IDCorrect(backStr,map)){
				Logi.x("########################33"+backStr);
				backStr = getSocket();
				// getSocket gives null when its read fails, a failure like the others.
				if(backStr==null){
					throw new IOException("no second reply");
				}
			}
			Constants.isReconnection=0;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure posts CONNECTTIMEOUT to Constants.handler after 60 ms and returns an empty
			// string.
			backStr = "";
			sendMyMessage(Constants.handler, MainActivity.CONNECTTIMEOUT,60);
		}
		return backStr;
	}
	
	private boolean isMSG_IDCorrect(String readLine,Map<String, Object> map){
		boolean isCorrent = false;
		// Throws if the request map has no msg_id.
		int map_id= Integer.parseInt(map.get("msg_id").toString());
		// Stays 0 when the reply cannot be parsed, so it matches only a request with msg_id 0.
		int readmap_Id = 0;
		try {
			HashMap<String,Object> infoMap = (HashMap) JSONUtilities.parse(readLine);
			readmap_Id = Integer.parseInt(infoMap.get("msg_id").toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// replies with msg_id 513 never count as a match
		if(readmap_Id!=513){
			if(map_id==readmap_Id){
				isCorrent = true;
			}
		}
		
		
		return isCorrent;
	}

	public String getSocket(){
		// Returns null if the read fails.
		String backStr = null;
		
		try {
			backStr = readReply(socket.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
		}
		Logi.x("$$$$$$$$$$$$$$$$$$$$"+backStr);
		return backStr;
	}

	/**
	 * Reads until the bytes read hold a whole JSON value, since a reply can be longer than one
	 * read or come in parts; only the bytes read are kept.
	 */
	private String readReply(InputStream input) throws IOException {
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		while (true) {
			int len = input.read(b);
			if (len < 0) {
				throw new IOException("connection closed");
			}
			reply.write(b, 0, len);
			try {
				JSONUtilities.parse(reply.toString());
				return reply.toString();
			} catch (JSONException e) {
				// not whole yet
			}
		}
	}

	/**
	 * Builds the JSON by hand: param is quoted, while msg_id and token are inserted unquoted.
	 */
	private String setmap(Map<String, Object> map) {
		String string = "";
		String token = map.get("token").toString();
		String msg_id = map.get("msg_id").toString();
		String param = map.get("param").toString();
		string = "{\"msg_id\":" + msg_id + "," + "\"param\":\"" + param + "\","
				+ "\"token\":" + token + "}";
		return string;
	}
	
	private void sendMyMessage(Handler h, int code,int time) {
        Message msg = new Message();
        msg.what = code;
        h.sendMessageDelayed(msg,time);
    }
	
	public boolean getSocketConnect(){
		return socket.isConnected();
	}
	
	public static void stopSocket(){
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
