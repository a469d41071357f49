/*
 * Drives PoyyService and PoyyReceive under Robolectric to check three things: the background
 * refresh of the new-pictures cache, the delivery of message-count broadcasts to the resumed
 * screen, and that the settings screen opens. Each test runs against the ApiServer that AppHarness
 * starts for it. Helpers fake wifi through the shadow ConnectivityManager and backdate the stored
 * lastRunTime. Every service is started through startService, so tearDown can reach each one.
 * Waits are measured in real wall-clock milliseconds while the main looper is idled, because the
 * service's timer runs on real time.
 */
package com.fenletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.fenletia.config.PoyyConfig;
import com.fenletia.service.PoyyReceive;
import com.fenletia.service.PoyyService;
import com.fenletia.utils.BitmapCache;
import com.fenletia.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * J16 background refresh, J17 message count, J18 settings.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest extends AppHarness {
	/**
	 * Milliseconds per minute, used both to backdate lastRunTime and to bound how recent upTime
	 * must be.
	 */
	private static final long MINUTE = 60 * 1000L;
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
	/**
	 * Every service a test starts, kept so that tearDown can send each one a connectivity change
	 * once the network is cleared.
	 */
	private final List<ServiceController<PoyyService>> services = new ArrayList<ServiceController<PoyyService>>();

	/**
	 * The services' timers outlive the test: off wifi, as a connectivity change tells them, they
	 * stay idle in later tests.
	 */
	@After
	public void tearDown() {
		// The network must be cleared first, so that the connectivity change each service then
		// receives finds no wifi.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		for (ServiceController<PoyyService> service : services) {
			service.withIntent(new Intent().putExtra("CONNECTIVITY_CHANGE", 1)).startCommand(0, 9);
		}
	}

	private ServiceController<PoyyService> startService(Intent intent) {
		// create() followed by a first startCommand with start id 1, as Android starts a service;
		// the intent may be null, as the timer tests pass it.
		ServiceController<PoyyService> service = Robolectric.buildService(PoyyService.class, intent).create().startCommand(0, 1);
		services.add(service);
		return service;
	}

	private SharedPreferences initData() {
		// The init_data preferences, where the service stores the newPics answer and its upTime.
		return Utils.getSharedPreferences(app, "init_data");
	}

	private void lastRunMinutesAgo(long minutes) {
		// Stores now minus the given minutes as lastRunTime in runInfo; for example, 11 gives a
		// time 660000 ms back, and 31 * 24 * 60 gives one about 31 days back.
		Utils.getSharedPreferences(app, "runInfo").edit().putLong("lastRunTime", System.currentTimeMillis() - minutes * MINUTE).commit();
	}

	private void wifi() {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	private Intent broadcastAndTakeStartedService(String action) {
		// Idling the main looper lets the receiver run; the service intent it started is then
		// taken from the application shadow and must target PoyyService.
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(PoyyService.class.getName(), started.getComponent().getClassName());
		return started;
	}

	private Notification reminder() {
		// The notification posted with tag poyy and id 9999, or null while none has been posted.
		return shadowOf(notifications).getNotification("poyy", 9999);
	}

	/** Starts a service and waits past its timer's first run, 10 s after its start. */
	private void startServiceAndWaitPastTimer() throws InterruptedException {
		startService(null);
		waitPastTimer();
	}

	private void waitPastTimer() throws InterruptedException {
		// Waits 12 s of wall clock; waitFor idles the main looper meanwhile, and its 15 s limit is
		// never reached before the 12 s are up.
		long end = System.currentTimeMillis() + 12000;
		AppHarness.waitFor(15, () -> System.currentTimeMillis() > end);
	}

	@Test
	public void bootThenWifiRefreshesCacheAndRemindsAfterThirtyDays() throws Exception {
		// A last run 31 days back makes the service both refresh and post the reminder.
		lastRunMinutesAgo(31 * 24 * 60);
		Intent boot = broadcastAndTakeStartedService(Intent.ACTION_BOOT_COMPLETED);
		// The boot start carries no CONNECTIVITY_CHANGE extra and the connectivity start does, so
		// the same service can tell the two intents apart.
		assertFalse(boot.hasExtra("CONNECTIVITY_CHANGE"));
		ServiceController<PoyyService> service = startService(boot);
		wifi();
		Intent change = broadcastAndTakeStartedService(ConnectivityManager.CONNECTIVITY_ACTION);
		assertTrue(change.hasExtra("CONNECTIVITY_CHANGE"));
		// The connectivity intent goes to the same service instance, with start id 2.
		service.withIntent(change).startCommand(0, 2);

		AppHarness.waitFor(30, () -> reminder() != null);
		String newPics = AppHarness.api("act=getNewPics&page=1");
		// The cached page must equal the server's current page 1 answer, and its upTime must be
		// under a minute old.
		assertEquals(newPics, initData().getString("newPics", ""));
		assertTrue(System.currentTimeMillis() - initData().getLong("upTime", 0) < MINUTE);
		JSONArray list = new JSONObject(newPics).getJSONArray("list");
		for (int i = 0; i < list.length(); i++) {
			// Both the 192 and the 600 thumbnail of every listed picture must already be in
			// BitmapCache's files.
			assertTrue(BitmapCache.getInstance().getCacheFile(list.getJSONObject(i).getString("pic_store_nail_192_0")).exists());
			assertTrue(BitmapCache.getInstance().getCacheFile(list.getJSONObject(i).getString("pic_store_nail_600_0")).exists());
		}
		// Tapping the reminder opens Welcome.
		Intent open = shadowOf(reminder().contentIntent).getSavedIntent();
		assertEquals(Welcome.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void refreshNeedsWifiTenIdleMinutesAndAStaleCache() throws Exception {
		lastRunMinutesAgo(31 * 24 * 60);
		// Without wifi, even a run 31 days back leaves the cache empty.
		startServiceAndWaitPastTimer();
		assertFalse(initData().contains("newPics"));

		wifi();
		// With wifi but right after a screen is paused, the service still writes nothing; only
		// with lastRunTime set 11 minutes back does it refresh, so the test relies on the pause
		// counting as recent use.
		Robolectric.buildActivity(MoreActivity.class).setup().pause();
		startServiceAndWaitPastTimer();
		assertFalse(initData().contains("newPics"));

		lastRunMinutesAgo(11);
		// a destroyed service polls no more
		startService(null).destroy();
		waitPastTimer();
		assertFalse(initData().contains("newPics"));
		// A fresh service, on wifi and with the app idle for 11 minutes, fills the cache within 20
		// s.
		startService(null);
		AppHarness.waitFor(20, () -> initData().contains("newPics"));
		assertEquals(AppHarness.api("act=getNewPics&page=1"), initData().getString("newPics", ""));

		// A cache that is present and fresh is kept, so the marker value survives a timer run, and
		// no reminder is posted with the last run only 11 minutes back.
		initData().edit().putString("newPics", "kept").commit();
		startServiceAndWaitPastTimer();
		assertEquals("kept", initData().getString("newPics", ""));
		assertNull(reminder());
	}

	@Test
	public void messageBroadcastGoesToTheResumedScreen() {
		// The count extra travels with the message action that PoyyReceive listens for.
		Intent message = new Intent(PoyyConfig.POYY_SERVICE_ACTION_MESSAGE).putExtra("count", 3);
		ActivityController<MoreActivity> more = Robolectric.buildActivity(MoreActivity.class).setup();
		// A resumed MoreActivity becomes the receiver's listener, and PoyyReceive is the only
		// receiver registered for the action.
		assertSame(more.get(), PoyyReceive.getInstance().getmOnServiceMessageCountListener());
		assertEquals(List.of(PoyyReceive.getInstance()), shadowOf(app).getReceiversForIntent(message));
		more.pause();
		// Pausing the screen unregisters the receiver, so nothing would take the broadcast.
		assertTrue(shadowOf(app).getReceiversForIntent(message).isEmpty());

		Invite invite = Robolectric.buildActivity(Invite.class).setup().get();
		// The next resumed screen takes over as the listener.
		assertSame(invite, PoyyReceive.getInstance().getmOnServiceMessageCountListener());
		// Delivered to the listener (whose override is empty) without error.
		app.sendBroadcast(message);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsOpensWithoutPreferences() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		assertFalse(settings.isFinishing());
		// The settings list has no entries.
		assertEquals(0, settings.getListView().getCount());
	}
}
