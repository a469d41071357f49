/*
 * Robolectric tests of the Welcome launch activity and of UpdateService. A launch from the
 * launcher is checked for a single shortcut broadcast, for the page data stored in the "init_data"
 * preferences and for the start of HelloPoyy. The server's version, the network state and shake
 * events steer the launch through the update dialog or its error dialogs. Helpers read the latest
 * dialogs, post an accelerometer event to Welcome as a registered sensor listener, and wait for
 * the download notification to gain a title. Where an update must be offered, the server is
 * restarted with version 2 and name "1.1".
 */
package com.fenletia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.fenletia.config.PoyyConfig;
import com.fenletia.service.UpdateService;
import com.fenletia.utils.Utils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/**
 * J1 launch from the launcher and J2 the update download it can start.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest extends AppHarness {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

	private Welcome launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(Welcome.class, intent).setup().get();
	}

	private long shortcutBroadcasts() {
		// This counts every shortcut broadcast recorded during the test, not those of one launch.
		return shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> i.getAction().equals("com.android.launcher.action.INSTALL_SHORTCUT")).count();
	}

	private SharedPreferences initData() {
		return Utils.getSharedPreferences(app, "init_data");
	}

	private void waitForWall() throws InterruptedException {
		// peekNextStartedActivity leaves the start recorded for the assertion below, and
		// getNextStartedActivity then consumes it, so a later wait sees only newer starts.
		AppHarness.waitFor(30, () -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(HelloPoyy.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	private void clickOnUpdateDialog(int button) throws InterruptedException {
		// ProgressDialog extends AlertDialog, so while the progress dialog is the latest one it is
		// what getLatestAlertDialog returns. The wait lasts until the update dialog replaces it.
		AppHarness.waitFor(30, () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The title carries the version name the server was started with, "1.1".
		assertEquals("发现新版 1.1", shadowOf(dialog).getTitle().toString());
		dialog.getButton(button).performClick();
		// The idle runs the work the button's click handler posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ProgressDialog progress() {
		return (ProgressDialog) ShadowDialog.getLatestDialog();
	}

	private void shake(Welcome welcome) {
		SensorManager sensors = app.getSystemService(SensorManager.class);
		// Checking the registration first means a failure points at a missing listener rather than
		// at the event.
		assertTrue(shadowOf(sensors).hasListener(welcome));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 20, 0, 9.8f }).build());
	}

	private Notification waitForDownloadEnd() throws InterruptedException {
		// The test takes a title on notification 1001 as the end of the download. The notification
		// first shown is checked to use the notification_item layout.
		AppHarness.waitFor(30, () -> shadowOf(notifications).getNotification(1001).extras.containsKey(Notification.EXTRA_TITLE));
		return shadowOf(notifications).getNotification(1001);
	}

	@Test
	public void launchStoresFirstPageAndOpensPhotoWall() throws Exception {
		launch();
		assertEquals(1, shortcutBroadcasts());
		Intent shortcut = shadowOf(app).getBroadcastIntents().get(0);
		Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(Welcome.class.getName(), target.getComponent().getClassName());
		waitForWall();
		assertEquals(AppHarness.api("act=getNewPics&page=1"), initData().getString("newPics", ""));
		assertFalse(progress().isShowing());
	}

	@Test
	public void updateButtonStartsDownloadThatEndsInInstallNotification() throws Exception {
		AppHarness.server.stop();
		AppHarness.startServer(2, "1.1");
		File apk = new File(PoyyConfig.APK_SAVE_PATH);
		// Deleting the file makes the byte comparison at the end prove this download wrote it.
		apk.delete();
		launch();
		clickOnUpdateDialog(AlertDialog.BUTTON_POSITIVE);
		// Robolectric only records a service start, so the recorded intent is used below to build
		// and run UpdateService by hand.
		Intent update = shadowOf(app).getNextStartedService();
		assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
		waitForWall();

		Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1);
		assertEquals(R.layout.notification_item, shadowOf(notifications).getNotification(1001).contentView.getLayoutId());
		Notification done = waitForDownloadEnd();
		assertEquals("新版本下载完成", done.extras.getCharSequence(Notification.EXTRA_TITLE));
		// getSavedIntent gives the Intent wrapped in the notification's PendingIntent.
		Intent install = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(apk), install.getData());
		// The downloaded package must be byte for byte the file the server serves,
		// target/resources.ap_.
		assertArrayEquals(Files.readAllBytes(new File("target/resources.ap_").toPath()), Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void cancelOnUpdateDialogGoesOnToLoad() throws Exception {
		AppHarness.server.stop();
		AppHarness.startServer(2, "1.1");
		launch();
		clickOnUpdateDialog(AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(app).getNextStartedService());
		waitForWall();
		assertEquals(AppHarness.api("act=getNewPics&page=1"), initData().getString("newPics", ""));
	}

	@Test
	public void failedDownloadSaysSoInNotification() throws Exception {
		// ApiServer answers 404 for any path outside /api, /download/android and /img/, so this
		// download fails.
		PoyyConfig.APK_URL = AppHarness.server.baseUrl() + "missing.apk";
		Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
		Notification done = waitForDownloadEnd();
		assertEquals("新版本下载失败", done.extras.getCharSequence(Notification.EXTRA_TITLE));
		// On failure the notification's intent has no action, unlike the ACTION_VIEW install
		// intent.
		assertNull(shadowOf(done.contentIntent).getSavedIntent().getAction());
	}

	@Test
	public void offlineLaunchWaitsForShakeOnceOnline() throws Exception {
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		// The current network is saved so that it can be restored later in this test.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Welcome welcome = launch();
		assertEquals("没有可用的网络连接", shadowOf(progress()).getTitle());
		assertEquals("请检查网络设置后重新运行，或摇一摇手机重试！", shadowOf(progress()).getMessage());
		shake(welcome);
		// A shake while still offline retries and fails again, this time under a different title.
		assertEquals("网络连接不可用", shadowOf(progress()).getTitle());
		shadowOf(connectivity).setActiveNetworkInfo(online);
		shake(welcome);
		waitForWall();
	}

	@Test
	public void apiErrorAfterFailedVersionCheckWaitsForShake() throws Exception {
		AppHarness.server.stop();
		Welcome welcome = launch();
		// Only the page load reports errors: the failed version check still went on to load.
		AppHarness.waitFor(30, () -> "错误提示".equals(String.valueOf(shadowOf(progress()).getTitle())));
		assertEquals("从网络读取图片数据失败，请检查网络设置或摇一摇手机重试！", shadowOf(progress()).getMessage());
		AppHarness.startServer(1, "1.0");
		shake(welcome);
		waitForWall();
	}

	@Test
	public void laterHotPeopleAreCachedAndNewBackgroundShowsOnNextLaunch() throws Exception {
		launch();
		waitForWall();
		// The people data is stored only after the wall has opened, so it gets a wait of its own.
		AppHarness.waitFor(30, () -> initData().contains("hotPeoples"));
		assertEquals(AppHarness.api("act=getPeoples&page=1"), initData().getString("hotPeoples", ""));
		AppHarness.waitFor(60, () -> initData().contains("default_bg"));

		Welcome next = launch();
		// The count is still 1 after two launches, so the second launch sent no shortcut.
		assertEquals(1, shortcutBroadcasts());
		Bitmap background = ((BitmapDrawable) next.findViewById(R.id.welcome).getBackground()).getBitmap();
		// ApiServer's bg.png is a 480 by 800 image filled with rgb(90, 110, 140).
		assertEquals(Color.rgb(90, 110, 140), background.getPixel(0, 0));
		int[] screen = next.getScreenSize();
		// The stored background is at most the screen's size in each dimension and never larger
		// than the served 480 by 800.
		assertEquals(Math.min(screen[0], 480), background.getWidth());
		assertEquals(Math.min(screen[1], 800), background.getHeight());
	}

	@Test
	public void exitExtraOnlyFinishes() {
		Intent intent = new Intent(app, Welcome.class).putExtra("exit", true);
		Welcome welcome = Robolectric.buildActivity(Welcome.class, intent).setup().get();
		assertTrue(welcome.isFinishing());
		// With the exit extra, the activity finishes without a shortcut and without any dialog.
		assertEquals(0, shortcutBroadcasts());
		assertNull(ShadowDialog.getLatestDialog());
	}
}
