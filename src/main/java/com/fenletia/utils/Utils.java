/*
 * Static helpers shared across the app: logging gated by PoyyConfig.doLog, toasts, unshown
 * progress dialogs, private preferences, version and network checks, and HTTP. Every GET and POST
 * goes through openConnection, which adds the session_id saved by Signin as a cookie. The answer
 * then goes through readResponse, which turns any non-200 status into a PoyyException and
 * otherwise joins the body's lines. getUrlWithParams builds the API query strings that those
 * requests use.
 */
package com.fenletia.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.fenletia.config.PoyyConfig;
import com.fenletia.exception.PoyyException;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class Utils {

	public static void doLog(String msg) {
		if (PoyyConfig.doLog) {
			Log.d(PoyyConfig.logTag, msg);
		}
	}

	/**
	 * The name of the method that calls this one.
	 */
	public static String _FUNC_() {
		// Frame 0 is this method, so frame 1 is its caller.
		return new Throwable().getStackTrace()[1].getMethodName();
	}

	public static void msgShow(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void msgShow(Context context, String text, int gravity) {
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		toast.setGravity(gravity, 0, 0);
		toast.show();
	}

	public static void exceptionShow(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * A dialog that is not shown yet. style is ProgressDialog.STYLE_SPINNER or STYLE_HORIZONTAL, or -1
	 * for the default.
	 */
	public static ProgressDialog showProgressDialog(Context context, int style, String title, String message, boolean cancelable) {
		ProgressDialog dialog = new ProgressDialog(context);
		// A negative style leaves the dialog's own default style.
		if (style >= 0) dialog.setProgressStyle(style);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
		return dialog;
	}

	/**
	 * As showProgressDialog, with a bar that counts up to the max it is given (100 at first).
	 */
	public static ProgressDialog showProgressDialogWithBar(Context context, int style, String title, String message, boolean cancelable) {
		// -1 becomes the horizontal bar, since that is the style that shows a count.
		ProgressDialog dialog = showProgressDialog(context, style < 0 ? ProgressDialog.STYLE_HORIZONTAL : style, title, message, cancelable);
		dialog.setIndeterminate(false);
		dialog.setMax(100);
		return dialog;
	}

	public static SharedPreferences getSharedPreferences(Context context, String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * The stored string, or "" when there is none.
	 */
	public static String getItemFromPreferences(Context context, String name, String key) {
		// An absent key and an empty stored value both read as "".
		return getSharedPreferences(context, name).getString(key, "");
	}

	public static long getUnixTime() {
		// Milliseconds rather than seconds; this is what lastRunTime stores.
		return System.currentTimeMillis();
	}

	/**
	 * When a screen of the app was last left, as BaseActivity records it; 0 before that.
	 */
	public static long getLastRunTime(Context context) {
		return getSharedPreferences(context, "runInfo").getLong("lastRunTime", 0);
	}

	public static int getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			// Returns 0 when the package info can't be read.
			return 0;
		}
	}

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static boolean checkNetwork(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// Only an active network that is connected counts.
		return info != null && info.isConnected();
	}

	public static boolean isWifi(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// Checks only the type of the active network, not whether it is connected.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * The body of a GET answer, its lines joined; any status but 200 is a PoyyException.
	 */
	public static String getDataWithHttpGet(Context context, String url) throws PoyyException, IOException {
		return readResponse(openConnection(context, url));
	}

	/**
	 * Posts the files as multipart/form-data and returns the answer as getDataWithHttpGet does.
	 */
	public static String getDataWithHttpPost(Context context, String url, FormFile[] files) throws PoyyException, IOException {
		// Parts are separated by -- plus this boundary, and the body ends with the boundary
		// followed by --.
		final String BOUNDARY = "---------7d4a6d158c9";
		HttpURLConnection conn = openConnection(context, url);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		// Each part is a boundary line, a disposition line with field and file name, the content
		// type, a blank line, the raw bytes and a closing CRLF. An empty array sends only the
		// closing boundary.
		for (FormFile file : files) {
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data;name=\"" + file.getFormnames()
					+ "\";filename=\"" + file.getFileName() + "\"\r\nContent-Type: " + file.getContentType() + "\r\n\r\n").getBytes());
			out.write(file.getData());
			out.write("\r\n".getBytes());
		}
		out.write(("--" + BOUNDARY + "--\r\n").getBytes());
		// The body must be complete before readResponse asks for the status.
		out.close();
		return readResponse(conn);
	}

	/**
	 * PoyyConfig.API_URL with the parameters as its query; the values go in as given, already
	 * encoded.
	 */
	public static String getUrlWithParams(Map<String, String> params) {
		// Example: {act=signin} gives API_URL?act=signin. The trailing & is cut off, or for an
		// empty map the ?, leaving API_URL alone. Pairs come in the map's iteration order, which
		// for a HashMap isn't insertion order.
		StringBuilder url = new StringBuilder(PoyyConfig.API_URL).append("?");
		for (Map.Entry<String, String> param : params.entrySet()) {
			url.append(param.getKey()).append("=").append(param.getValue()).append("&");
		}
		return url.substring(0, url.length() - 1);
	}

	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 rounds the result: 3 dp at density 1.5 is 4.5, plus 0.5 gives 5 px.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int px2dip(Context context, float pxValue) {
		return (int) (pxValue / context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * A connection that carries the session of the signed-in user and the app's headers.
	 */
	private static HttpURLConnection openConnection(Context context, String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Only the connect time is limited; no read timeout is set.
		conn.setConnectTimeout(6000);
		conn.setUseCaches(false);
		conn.setRequestProperty("Charsert", "UTF-8");
		conn.setRequestProperty("User-Mobile", "android");
		// When signed out, session_id is "" and no Cookie header is sent.
		String cookie = getItemFromPreferences(context, PoyyConfig.FLAG_PREFERENCES_USER, "session_id");
		if (!cookie.equals("")) {
			conn.setRequestProperty("Cookie", "sessid=" + cookie + ";");
		}
		conn.setRequestProperty("Authorization", "Basic YOUR_CREDENTIALS");
		conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2.3) Gecko/20100401 Firefox/3.6.3");
		return conn;
	}

	private static String readResponse(HttpURLConnection conn) throws PoyyException, IOException {
		// Non-200 answers are closed unread and reported as a PoyyException, which
		// ApiManagerAsyncTest expects for a missing page.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new PoyyException("连接错误");
		}
		StringBuilder result = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), PoyyConfig.ENCODEING));
		String line;
		while ((line = reader.readLine()) != null) {
			// readLine drops line breaks, so a multi-line body comes back as one line.
			result.append(line);
		}
		reader.close();
		conn.disconnect();
		return result.toString();
	}
}
