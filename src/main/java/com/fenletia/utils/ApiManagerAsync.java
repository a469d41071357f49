/*
 * Runs each HTTP request on a new thread and reports progress through a Handler, which calls up to
 * four optional listeners on the thread that owns the Handler's Looper. Each request posts CONNECT
 * first, then zero or more UPDATE messages, then one COMPLETE or ERROR, and they are delivered in
 * that order. Listener fields are read only when a message is handled, so a listener set before
 * the call receives every message, and a null listener just drops that kind of message. Each call
 * starts its own thread, but all calls share the same listeners.
 */
package com.fenletia.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.fenletia.config.PoyyConfig;
import com.fenletia.exception.PoyyException;
import com.fenletia.interfaces.OnServiceCompleteListener;
import com.fenletia.interfaces.OnServiceConnectListener;
import com.fenletia.interfaces.OnServiceErrorListener;
import com.fenletia.interfaces.OnServiceUpdateListener;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApiManagerAsync {

	private OnServiceConnectListener mOnServiceConnectListener;
	private OnServiceUpdateListener mOnServiceUpdateListener;
	private OnServiceErrorListener mOnServiceErrorListener;
	private OnServiceCompleteListener mOnServiceCompleteListener;
	
	private Context context;
	/**
	 * Message codes for the four callbacks; handleMessage switches on them.
	 */
	private static final int SERVICE_CONNECT = 0;
	private static final int SERVICE_UPDATE = 1;
	private static final int SERVICE_COMPLETE = 2;
	private static final int SERVICE_ERROR = -1;

	public ApiManagerAsync(Context context) {
		this.context = context;
	}

	/**
	 * 根据Url获取返回的字符串
	 * 
	 * @param url
	 */
	public void getDataFromApi(final String url) {
		// Both catch branches post the exception as ERROR, so the error listener gets a
		// PoyyException or any other failure in the same way.
		new Thread(new Runnable() {
			public void run() {
				try {
					sendMessage(SERVICE_CONNECT);
					String result = Utils.getDataWithHttpGet(context, url);
					sendMessage(SERVICE_COMPLETE, result);
				} catch (PoyyException e) {
					sendMessage(SERVICE_ERROR,e);
				} catch (Exception e) {
					sendMessage(SERVICE_ERROR,e);
				}
			}
		}).start();
	}
	
	/**
	 * 根据Url获取返回的字符串
	 * 
	 * @param url
	 */
	public void getDataFromApi(final String url,final boolean update) {
		// With update true the response goes to the update listener and no COMPLETE is posted, so
		// a caller must listen for UPDATE to get the body.
		new Thread(new Runnable() {
			public void run() {
				try {
					sendMessage(SERVICE_CONNECT);
					String result = Utils.getDataWithHttpGet(context, url);
					if(update){
						sendMessage(SERVICE_UPDATE, result);
					}else{
						sendMessage(SERVICE_COMPLETE, result);
					}
				} catch (PoyyException e) {
					sendMessage(SERVICE_ERROR,e);
				} catch (Exception e) {
					sendMessage(SERVICE_ERROR,e);
				}
			}
		}).start();
	}

	/**
	 * Fetches url1 and then url2 on the same thread: url1's body arrives as UPDATE and url2's as
	 * COMPLETE. If url1 fails, url2 is never requested and only ERROR follows CONNECT.
	 */
	public void getDataFromApi2(final String url1, final String url2) {
		new Thread(new Runnable() {
			public void run() {
				try {
					sendMessage(SERVICE_CONNECT);
					String result = Utils.getDataWithHttpGet(context, url1);
					sendMessage(SERVICE_UPDATE, result);
					
					String result2 = Utils.getDataWithHttpGet(context, url2);
					sendMessage(SERVICE_COMPLETE, result2);
				} catch (PoyyException e) {
					sendMessage(SERVICE_ERROR,e);
				} catch (Exception e) {
					sendMessage(SERVICE_ERROR,e);
				}
			}
		}).start();
	}

	/**
	 * Posts the files through Utils.getDataWithHttpPost; on failure ERROR is sent without an
	 * exception, so the error listener receives null.
	 */
	public void getDataFromApi(final String url, final FormFile[] files) {
		new Thread(new Runnable() {
			public void run() {
				try {
					sendMessage(SERVICE_CONNECT);
					String result = Utils.getDataWithHttpPost(context, url, files);
					sendMessage(SERVICE_COMPLETE, result);
				} catch (Exception e) {
					sendMessage(SERVICE_ERROR);
				}
			}
		}).start();
	}
	
	/**
	 * Builds a multipart/form-data POST by hand for one file, posting upload percentages as UPDATE
	 * (an Integer in msg.obj) and the joined response lines as COMPLETE.
	 */
	public void getDataFromApiWithUpload(final String postUrl, final FormFile file) {
		new Thread(new Runnable() {
			public void run() {
				try {
					sendMessage(SERVICE_CONNECT);
			        final String BOUNDARY = "---------7d4a6d158c9";	//数据分隔线
					URL url = new URL(postUrl);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			        conn.setConnectTimeout(6000);	//设置连接超时为6秒
			        conn.setDoOutput(true);				//允许输出
			        conn.setDoInput(true);				//允许输入
			        conn.setUseCaches(false);			//不使用缓冲
			        conn.setRequestMethod("POST");		//使用POST方法
			        conn.setRequestProperty("connection", "Keep-Alive");
			        conn.setRequestProperty("Charsert", "UTF-8");
			        conn.setRequestProperty("User-Mobile", "android");
			     // 取出保存在配置文件中的SESSIONID
					String cookie = Utils.getSharedPreferences(context, PoyyConfig.FLAG_PREFERENCES_USER).getString("session_id", "");
					if(!cookie.equals("")){
						conn.setRequestProperty("Cookie","sessid="+cookie+";");
					}
					conn.setRequestProperty("Authorization", "Basic YOUR_CREDENTIALS");
					conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2.3) Gecko/20100401 Firefox/3.6.3");
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
					
					
					OutputStream outputSteam = new DataOutputStream(conn.getOutputStream());
					String ENDLINE = "--" + BOUNDARY + "--\r\n";			//数据结束标志
			        byte[] endData = ENDLINE.getBytes();					//数据结束标志
					
					// With a null file, no part and no closing boundary are written, so the
					// request is sent with headers only.
					if (file != null) {
						String fileName = "Content-Disposition: form-data;name=\""+file.getFormnames() + "\";filename=\"" + file.getFileName() + "\"\r\n";
						String fileType = "Content-Type: " + file.getContentType() + "\r\n\r\n";
						
						StringBuilder split = new StringBuilder();
						split.append("--");
						split.append(BOUNDARY);
						split.append("\r\n");
						split.append(fileName);
						split.append(fileType);
						outputSteam.write(split.toString().getBytes());

						int size = file.getData().length;
						int num = 1024;
						int offset = 0;
						// Writes full 1024-byte chunks while more than 1024 bytes remain, then
						// writes the rest at once. Example: size 2500 writes 1024 (UPDATE 40, from
						// 1024*100/2500), then 1024 (UPDATE 81), then 452, then UPDATE 100; a file
						// of 1024 bytes or fewer gets only the final 100.
						while (size - offset > num) {
							outputSteam.write(file.getData(), offset, num);
							offset += num;
							
							int newoffset = offset*100/size;
							sendMessage(SERVICE_UPDATE, newoffset);
						}
						outputSteam.write(file.getData(), offset, size - offset);
						sendMessage(SERVICE_UPDATE, 100);
						// CRLF ends the file part ahead of the final boundary, which carries the
						// trailing "--".
						outputSteam.write("\r\n".getBytes());
						outputSteam.write(endData);
						outputSteam.flush();
						outputSteam.close();

					}
				
					// Only HTTP 200 counts as success; any other code disconnects and becomes a
					// PoyyException, which is reported like every other failure.
					int response = conn.getResponseCode(); // 服务器的返回值
					if (response == HttpURLConnection.HTTP_OK) {
						String returnStr = "";
						BufferedReader responseReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
						String line = null;
						while ((line = responseReader.readLine()) != null) {
							// Lines are joined without separators, so line breaks in the response
							// are lost.
							returnStr += line;
						}
						responseReader.close();
						conn.disconnect();
						sendMessage(SERVICE_COMPLETE,returnStr);
					} else {
						conn.disconnect();
						throw new PoyyException("连接错误");
					}
				} catch (Exception e) {
					e.printStackTrace();
					// ERROR is sent without the exception here as well, so the error listener
					// receives null.
					sendMessage(SERVICE_ERROR);
				}
			}
		}).start();
	}
	
	/**
	 * Created with the manager; the no-argument Handler binds to the constructing thread's Looper,
	 * so the manager must be built on a Looper thread such as the UI thread, and all callbacks run
	 * there.
	 */
	BxHandler mHandler = new BxHandler(this);

	@SuppressLint("HandlerLeak")
	private class BxHandler extends Handler {
		private ApiManagerAsync mManager;
		
		private BxHandler(ApiManagerAsync manager) {
			mManager = manager;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SERVICE_CONNECT:
				if (mOnServiceConnectListener != null) {
					mOnServiceConnectListener.onServiceConnect(mManager);
				}
				break;
			case SERVICE_UPDATE:
				if (mOnServiceUpdateListener != null) {
					mOnServiceUpdateListener.onServiceUpdate(mManager,msg.obj);
				}
				break;
			case SERVICE_COMPLETE:
				if (mOnServiceCompleteListener != null) {
					mOnServiceCompleteListener.onServiceComplete(mManager,msg.obj);
				}
				break;
			case SERVICE_ERROR:
				if (mOnServiceErrorListener != null) {
					// The cast passes null through; the upload and form-post methods send null.
					mOnServiceErrorListener.onServiceError(mManager,(Exception) msg.obj);
				}
				break;
			}
		}
	}

	/**
	 * obtainMessage takes a Message from the shared pool, and sendMessage queues it behind earlier
	 * ones, so callbacks follow posting order.
	 */
	private void sendMessage(int what, Object obj) {
		Message msg = mHandler.obtainMessage(what, obj);
		mHandler.sendMessage(msg);
	}

	private void sendMessage(int what) {
		Message msg = mHandler.obtainMessage(what);
		mHandler.sendMessage(msg);
	}
	
	public void setmOnServiceConnectListener(
			OnServiceConnectListener mOnServiceConnectListener) {
		this.mOnServiceConnectListener = mOnServiceConnectListener;
	}

	public void setmOnServiceUpdateListener(
			OnServiceUpdateListener mOnServiceUpdateListener) {
		this.mOnServiceUpdateListener = mOnServiceUpdateListener;
	}

	public void setmOnServiceCompleteListener(
			OnServiceCompleteListener mOnServiceCompleteListener) {
		this.mOnServiceCompleteListener = mOnServiceCompleteListener;
	}
	
	public void setmOnServiceErrorListener(
			OnServiceErrorListener mOnServiceErrorListener) {
		this.mOnServiceErrorListener = mOnServiceErrorListener;
	}
}
