/*
 * Runs ApiManagerAsync against the app's API under Robolectric and checks which listener calls
 * arrive, in what order, and what they carry. A Recorder wired to all four listener slots logs
 * each call. Each test waits for enough calls, compares the lists, and checks any server data a
 * request changed through AppHarness.api or AppHarness.download. The tests cover a single GET, two
 * chained GETs and a multipart upload, each with a failing URL as well.
 */
package com.fenletia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenletia.config.PoyyConfig;
import com.fenletia.exception.PoyyException;
import com.fenletia.interfaces.OnServiceCompleteListener;
import com.fenletia.interfaces.OnServiceConnectListener;
import com.fenletia.interfaces.OnServiceErrorListener;
import com.fenletia.interfaces.OnServiceUpdateListener;
import com.fenletia.utils.ApiManagerAsync;
import com.fenletia.utils.FormFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The order and content of ApiManagerAsync's messages against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiManagerAsyncTest extends AppHarness {
	private ApiManagerAsync manager;
	private Recorder recorder;

	/** Records each message as "CONNECT", "UPDATE", "COMPLETE" or "ERROR" and what it carried. */
	private static class Recorder implements OnServiceConnectListener, OnServiceUpdateListener,
			OnServiceCompleteListener, OnServiceErrorListener {
		/**
		 * events and values grow together, one entry per call, so index i in one matches index i
		 * in the other.
		 */
		final List<String> events = new ArrayList<String>();
		final List<Object> values = new ArrayList<Object>();

		public void onServiceConnect(ApiManagerAsync manager) {
			record("CONNECT", null);
		}

		public void onServiceUpdate(ApiManagerAsync manager, Object result) {
			record("UPDATE", result);
		}

		public void onServiceComplete(ApiManagerAsync manager, Object result) {
			record("COMPLETE", result);
		}

		public void onServiceError(ApiManagerAsync manager, Exception e) {
			record("ERROR", e);
		}

		private void record(String event, Object value) {
			events.add(event);
			values.add(value);
		}

		/**
		 * True once a final call has arrived; used where the number of UPDATE calls isn't fixed in
		 * advance.
		 */
		boolean ended() {
			return events.contains("COMPLETE") || events.contains("ERROR");
		}
	}

	@Before
	public void setUp() throws Exception {
		// A new manager and recorder for each test keep one test's calls out of the next.
		manager = new ApiManagerAsync(AppHarness.app());
		recorder = new Recorder();
		manager.setmOnServiceConnectListener(recorder);
		manager.setmOnServiceUpdateListener(recorder);
		manager.setmOnServiceCompleteListener(recorder);
		manager.setmOnServiceErrorListener(recorder);
	}

	private void waitForEvents(int count) throws InterruptedException {
		// Waits until at least count calls have been recorded, passing 20 as the limit
		// AppHarness.waitFor takes.
		AppHarness.waitFor(20, () -> recorder.events.size() >= count);
	}

	private int fansOfUserFive() throws Exception {
		return new JSONObject(AppHarness.api("act=getUserInfo&user_id=5")).getInt("count_fans");
	}

	@Test
	public void singleRequestConnectsThenCompletesUpdatesOrFails() throws Exception {
		String url = PoyyConfig.API_URL + "?act=checkVersion";
		manager.getDataFromApi(url);
		waitForEvents(2);
		assertEquals(Arrays.asList("CONNECT", "COMPLETE"), recorder.events);
		// The COMPLETE value is the raw body, the same text AppHarness.api gets for that query.
		assertEquals(AppHarness.api("act=checkVersion"), recorder.values.get(1));

		recorder.events.clear();
		// With true as the second argument the answer arrives as UPDATE instead of COMPLETE.
		// values isn't cleared here, so only events is checked.
		manager.getDataFromApi(url, true);
		waitForEvents(2);
		assertEquals(Arrays.asList("CONNECT", "UPDATE"), recorder.events);

		recorder.events.clear();
		recorder.values.clear();
		manager.getDataFromApi(PoyyConfig.BASE_URL + "missing");
		waitForEvents(2);
		assertEquals(Arrays.asList("CONNECT", "ERROR"), recorder.events);
		// A missing page gives a non-200 status, reported as a PoyyException.
		assertTrue(recorder.values.get(1) instanceof PoyyException);
	}

	@Test
	public void twoRequestsGiveUpdateThenCompleteAndStopAtFirstFailure() throws Exception {
		// doFollow needs a signed-in user, so user 2 is signed in first.
		AppHarness.signIn(2);
		String follow = PoyyConfig.API_URL + "?act=doFollow&user_id=5";
		manager.getDataFromApi2(PoyyConfig.API_URL + "?act=getVersion", follow);
		waitForEvents(3);
		assertEquals(Arrays.asList("CONNECT", "UPDATE", "COMPLETE"), recorder.events);
		// null is the CONNECT entry; the first request's answer comes as UPDATE and the second's
		// as COMPLETE.
		assertEquals(Arrays.asList(null, "1.0", "success"), recorder.values);
		// The follow took effect: user 5 now has one fan.
		assertEquals(1, fansOfUserFive());

		recorder.events.clear();
		manager.getDataFromApi2(PoyyConfig.BASE_URL + "missing", follow);
		waitForEvents(2);
		assertEquals(Arrays.asList("CONNECT", "ERROR"), recorder.events);
		// After the first request fails, the run ends with ERROR and the fan count is still 1.
		assertEquals(1, fansOfUserFive());
	}

	@Test
	public void uploadReportsPercentagesThenTheAnswerOrNullError() throws Exception {
		AppHarness.signIn(1);
		byte[] data = new byte[2500];
		// A fixed seed makes the 2500 bytes the same on every run.
		new java.util.Random(7).nextBytes(data);
		FormFile file = new FormFile(data, "upload.jpg", "img", "image/jpeg");
		manager.getDataFromApiWithUpload(PoyyConfig.API_URL + "?act=uploadPic", file);
		AppHarness.waitFor(20, recorder::ended);
		assertEquals(Arrays.asList("CONNECT", "UPDATE", "UPDATE", "UPDATE", "COMPLETE"), recorder.events);
		// The UPDATE values are upload percentages, ending at 100.
		assertEquals(Arrays.asList(40, 81, 100), recorder.values.subList(1, 4));
		JSONObject answer = new JSONObject((String) recorder.values.get(4));
		assertEquals("success", answer.getString("status"));
		// Sharing the stored picture makes it downloadable, and the bytes that come back must
		// equal those sent.
		AppHarness.api("act=doShare&category_id=other&board_id=1&desc=x&pic_store_id=" + answer.getInt("pic_store_id"));
		assertArrayEquals(data, AppHarness.download(PoyyConfig.BASE_URL + "img/pic/26.png"));

		recorder.events.clear();
		recorder.values.clear();
		manager.getDataFromApiWithUpload(PoyyConfig.BASE_URL + "missing", file);
		AppHarness.waitFor(20, recorder::ended);
		assertEquals("ERROR", recorder.events.get(recorder.events.size() - 1));
		// The failing upload ends with an ERROR that carries null rather than an exception.
		assertEquals(null, recorder.values.get(recorder.values.size() - 1));
	}
}
