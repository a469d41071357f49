package com.fenletia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import com.fenletia.config.PoyyConfig;
import com.fenletia.utils.Utils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import picshare.ApiServer;

/**
 * The host's part for the tests: the API stand-in, PoyyConfig pointed at it, AsyncTask's pool
 * executor as Android gives this target SDK, a signed-in user, and waiting on the main looper.
 * Test classes that extend it get a fresh stand-in, at the app's own version, for each test.
 */
public class AppHarness {
	public static ApiServer server;

	@Before
	public void startStandIn() throws Exception {
		startServer(1, "1.0");
	}

	@After
	public void stopStandIn() {
		server.stop();
	}

	public static ApiServer startServer(int versionCode, String versionName) throws Exception {
		server = new ApiServer(versionCode, versionName, new File("target/resources.ap_"));
		PoyyConfig.BASE_URL = server.baseUrl();
		PoyyConfig.API_URL = server.apiUrl();
		PoyyConfig.APK_URL = server.apkUrl();
		AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return server;
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Runs the main looper until the condition holds; fails after the given seconds.
	 */
	public static void waitFor(int seconds, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + seconds + " s");
			Thread.sleep(20);
		}
	}

	/**
	 * The answer of the stand-in to a query, sent with the session of cur_user as the app sends it.
	 */
	public static String api(String query) throws Exception {
		return Utils.getDataWithHttpGet(app(), server.apiUrl() + "?" + query);
	}

	/**
	 * Signs the user in through the Signin screen.
	 */
	public static void signIn(int userId) throws Exception {
		Signin signin = Robolectric.buildActivity(Signin.class).setup().get();
		((EditText) signin.findViewById(R.id.signin_account)).setText("user" + userId + "@example.com");
		((EditText) signin.findViewById(R.id.signin_password)).setText("pass" + userId);
		signin.findViewById(R.id.signin_btn_submit).performClick();
		waitFor(10, signin::isFinishing);
	}

	public static byte[] download(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		InputStream in = conn.getInputStream();
		byte[] data = in.readAllBytes();
		in.close();
		return data;
	}

	/**
	 * The activity the last startActivity asked for, started as Android would.
	 */
	public static <T extends Activity> T next(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
