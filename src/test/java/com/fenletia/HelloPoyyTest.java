/*
 * Exercises the picture wall HelloPoyy and the Board screen's WaterFallFragment against the
 * ApiServer, covering paging, column layout, the init_data cache, refresh, search, shake mode,
 * back-key exit and the bottom menu. Helpers start a wall and wait until HelloPoyy.picFiles
 * reaches an expected size, render picture ids and column layouts as strings, and synthesize
 * four-event touch strokes. picFiles is static and shared by every wall built in a test, so a wait
 * on its size reads whichever wall filled it last. started() consumes one started-activity intent
 * per call, so each check of it follows the action that should start something.
 */
package com.fenletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenletia.fragment.WaterFallFragment;
import com.fenletia.utils.Utils;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HelloPoyyTest extends AppHarness {
	/**
	 * Ids of the first getNewPics page, newest first and ten per page; the second page, as
	 * asserted below, continues from 15 down to 6.
	 */
	static final String NEWEST = "[25, 24, 23, 22, 21, 20, 19, 18, 17, 16]";

	/** The wall started with the intent, once its first page of the given size is listed. */
	static HelloPoyy wall(Intent intent, int count) throws Exception {
		// setup() takes the activity to resumed, which starts its fetch; the wait then polls the
		// static list for up to 20 s.
		HelloPoyy wall = Robolectric.buildActivity(HelloPoyy.class, intent).setup().get();
		AppHarness.waitFor(20, () -> HelloPoyy.picFiles.size() == count);
		return wall;
	}

	static String ids(List<HashMap<String, String>> pics) {
		// Each picture's id is turned into an Integer and kept in list order, so the result prints
		// as "[25, 24, ...]", the same form as NEWEST.
		return pics.stream().map(p -> Integer.valueOf(p.get("id"))).toList().toString();
	}

	/** Each column's pictures as width x height of their layout, columns split by "|". */
	static String columns(Activity activity) {
		// Walks the container's column views in order, then each column's picture views top to
		// bottom.
		ViewGroup container = activity.findViewById(R.id.waterfall_container);
		StringBuilder text = new StringBuilder();
		for (int c = 0; c < container.getChildCount(); c++) {
			ViewGroup column = (ViewGroup) container.getChildAt(c);
			for (int i = 0; i < column.getChildCount(); i++) {
				ViewGroup.LayoutParams lp = column.getChildAt(i).getLayoutParams();
				// A width of -1 is ViewGroup.LayoutParams.MATCH_PARENT, so "-1x70" means full
				// column width and 70 px high.
				text.append(lp.width).append('x').append(lp.height).append(' ');
			}
			text.append('|');
		}
		return text.toString();
	}

	/** A quick finger stroke from (x1, y1) to (x2, y2) over the view. */
	static void fling(View view, float x1, float y1, float x2, float y2) {
		// The stroke goes down at t, moves a quarter and then three quarters of the way at 5 and
		// 15 ms, and lifts at 20 ms; from y 300 to 100 the moves pass y 250 and 150, and the short
		// span gives a fast stroke.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 5, MotionEvent.ACTION_MOVE, (3 * x1 + x2) / 4, (3 * y1 + y2) / 4, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 15, MotionEvent.ACTION_MOVE, (x1 + 3 * x2) / 4, (y1 + 3 * y2) / 4, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	/**
	 * At the end of the wall, a fling up on it, then its 100 ms check. The end is reached by
	 * scrollTo: at SDK 35 ScrollView won't take a drag that starts at the top over a picture,
	 * since MyLazyScrollView gives its horizontal range as the vertical one.
	 */
	static void flingUp(Activity activity) {
		View scroll = activity.findViewById(R.id.waterfall_scroll);
		// 100000 is beyond any wall height, and ScrollView.scrollTo clamps it to the bottom.
		scroll.scrollTo(0, 100000);
		fling(scroll, 100, 300, 100, 100);
		// idleFor advances the main looper clock by 100 ms, so tasks posted with that delay run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static Intent started() {
		// Returns the next activity intent the app asked to start, or null if none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void wallShowsPagesPlacesColumnsAndOpensPicture() throws Exception {
		HelloPoyy wall = wall(new Intent(AppHarness.app(), HelloPoyy.class), 10);
		// The first wall shows page 1 of the new pictures.
		assertEquals(NEWEST, ids(HelloPoyy.picFiles));
		// 320 px screen, 106 px columns: 720x480 -> 70 high, 300x1500 -> 1024 high -> 532, 100x150
		// narrow; column 0 and each tallest column pass their picture on to the next one
		assertEquals("-1x106 -1x159 100x150 -1x532 |-1x70 -1x532 |100x150 -1x70 -1x106 -1x159 |", columns(wall));

		// Flinging up at the end of the wall fetches page 2, appended after the first ten.
		flingUp(wall);
		AppHarness.waitFor(20, () -> HelloPoyy.picFiles.size() == 20);
		assertEquals("[15, 14, 13, 12, 11, 10, 9, 8, 7, 6]", ids(HelloPoyy.picFiles.subList(10, 20)));
		// The same upward fling hides the bottom menu bar.
		assertEquals(View.GONE, wall.findViewById(R.id.menus).getVisibility());
		// a fling down shows both bars again, a fling up in the middle of the wall hides them
		View scroll = wall.findViewById(R.id.waterfall_scroll);
		fling(scroll, 100, 100, 100, 300);
		// 200 ms covers the delayed work of the downward fling before both bars are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(View.VISIBLE, wall.findViewById(R.id.menus).getVisibility());
		assertEquals(View.VISIBLE, wall.findViewById(R.id.main_top_menus).getVisibility());
		// At 300 px down the wall is not at its end, so a 60 px upward fling only hides the bars
		// and loads nothing.
		scroll.scrollTo(0, 300);
		fling(scroll, 100, 300, 100, 240);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(View.GONE, wall.findViewById(R.id.menus).getVisibility());
		assertEquals(View.GONE, wall.findViewById(R.id.main_top_menus).getVisibility());

		ViewGroup container = wall.findViewById(R.id.waterfall_container);
		((ViewGroup) container.getChildAt(1)).getChildAt(0).performClick();
		Intent pic = started();
		assertEquals(Pic.class.getName(), pic.getComponent().getClassName());
		assertEquals(0, pic.getIntExtra("picIndex", -1));
		assertEquals(Pic.CALLFROM_MAIN, pic.getIntExtra("callFrom", -1));
	}

	static void cache(String newPics, long age) {
		// upTime is set to now minus the age; the tests below show an age of 290000 counts as
		// fresh and one of 310000 as stale.
		Utils.getSharedPreferences(AppHarness.app(), "init_data").edit().putString("newPics", newPics)
				.putLong("upTime", Utils.getUnixTime() - age).commit();
	}

	@Test
	public void cacheUsedWhileFreshAndRefreshReloadsIt() throws Exception {
		String page2 = AppHarness.api("act=getNewPics&page=2");
		// Page 2 cached 290000 back is fresh enough, so the wall shows it instead of fetching page
		// 1.
		cache(page2, 290000);
		HelloPoyy wall = wall(new Intent(AppHarness.app(), HelloPoyy.class), 10);
		assertEquals("[15, 14, 13, 12, 11, 10, 9, 8, 7, 6]", ids(HelloPoyy.picFiles));

		// The refresh button starts a new wall with the refresh extra; that wall fetches page 1
		// and stores the answer in init_data.
		wall.findViewById(R.id.main_top_menu_refresh).performClick();
		Intent refresh = started();
		assertTrue(refresh.hasExtra("refresh"));
		wall(refresh, 10);
		assertEquals(NEWEST, ids(HelloPoyy.picFiles));
		String stored = Utils.getItemFromPreferences(AppHarness.app(), "init_data", "newPics");
		assertEquals(AppHarness.api("act=getNewPics&page=1"), stored);

		// A cache 310000 old is stale, so the wall fetches page 1 again.
		cache(page2, 310000);
		wall(new Intent(AppHarness.app(), HelloPoyy.class), 10);
		assertEquals(NEWEST, ids(HelloPoyy.picFiles));

		// a refresh replaces the page, and the replaced page's fetch adds nothing to the new one
		HelloPoyy loading = Robolectric.buildActivity(HelloPoyy.class).create().get();
		loading.findViewById(R.id.main_top_menu_refresh).performClick();
		assertTrue(loading.isFinishing());
		wall(started(), 10);
		// The pause and the idle give a late fetch from the finished wall time to land, and the
		// list must still hold only the ten newest.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(NEWEST, ids(HelloPoyy.picFiles));
	}

	@Test
	public void searchFieldSearchesAndTellsEnds() throws Exception {
		HelloPoyy wall = wall(new Intent(AppHarness.app(), HelloPoyy.class), 10);
		View button = wall.findViewById(R.id.main_top_menu_search);
		TextView field = wall.findViewById(R.id.main_top_text_search);
		// With an empty field the search button only shows or hides it and starts nothing.
		button.performClick();
		assertEquals(View.VISIBLE, field.getVisibility());
		button.performClick();
		assertEquals(View.GONE, field.getVisibility());
		assertNull(started());

		// With text entered, the button finishes this wall and starts one for the search word,
		// which matches six pictures whose ids step down by 4.
		button.performClick();
		field.setText("猫咪");
		button.performClick();
		assertTrue(wall.isFinishing());
		HelloPoyy found = wall(started(), 6);
		assertEquals("[24, 20, 16, 12, 8, 4]", ids(HelloPoyy.picFiles));
		// At the end of the search results the wall reports that there are no more pictures
		// instead of loading.
		flingUp(found);
		AppHarness.waitFor(20, () -> "没有更多图片了！".equals(ShadowToast.getTextOfLatestToast()));

		// A word that matches nothing gives the not-found toast.
		Robolectric.buildActivity(HelloPoyy.class, new Intent().putExtra("searchWord", "没有这个")).setup();
		AppHarness.waitFor(20, () -> "没有找到图片，请换个关键词试试！".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void shakeModeLoadsRandomPictures() throws Exception {
		// The shadow sensor manager has no accelerometer until one is added, and the shake button
		// registers the wall as its listener.
		SensorManager sensors = (SensorManager) AppHarness.app().getSystemService(Activity.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		HelloPoyy wall = wall(new Intent(AppHarness.app(), HelloPoyy.class), 10);
		wall.findViewById(R.id.main_top_menu_yyy).performClick();
		assertTrue(shadowOf(sensors).hasListener(wall, accelerometer));
		// A reading of 15 on x next to 9.8 on z is enough to count as a shake here.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 15, 0, 9.8f }).setTimestamp(1).build());
		// The shake finishes the wall and starts one with the yyy extra, which loads ten pictures
		// other than the newest page.
		Intent shake = started();
		assertTrue(shake.hasExtra("yyy"));
		assertTrue(wall.isFinishing());
		ActivityController<HelloPoyy> random = Robolectric.buildActivity(HelloPoyy.class, shake).setup();
		AppHarness.waitFor(20, () -> HelloPoyy.picFiles.size() == 10);
		assertTrue(shadowOf(sensors).hasListener(random.get(), accelerometer));
		assertNotEquals(NEWEST, ids(HelloPoyy.picFiles));

		// the mode outlives a pause (a picture opened and closed): the listener comes back, and
		// the end of the wall asks for another shake instead of the next page of new pictures
		random.pause();
		assertFalse(shadowOf(sensors).hasListener(random.get(), accelerometer));
		random.resume();
		assertTrue(shadowOf(sensors).hasListener(random.get(), accelerometer));
		flingUp(random.get());
		// The toast must already be there right after the fling's 100 ms, with no fetch to wait
		// for.
		assertEquals("请继续摇一摇手机更换图片", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backTwiceExitsAndFailedFetchTells() throws Exception {
		HelloPoyy wall = wall(new Intent(AppHarness.app(), HelloPoyy.class), 10);
		// The first back press only warns and starts nothing.
		wall.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次回退键退出...", ShadowToast.getTextOfLatestToast());
		assertNull(started());
		// The second back press starts Welcome with the exit extra in a new, cleared task.
		wall.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent exit = started();
		assertEquals(Welcome.class.getName(), exit.getComponent().getClassName());
		assertTrue(exit.getBooleanExtra("exit", false));
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		assertEquals(flags, exit.getFlags() & flags);

		// With the server stopped, a new wall's fetch fails and tells the user so.
		AppHarness.server.stop();
		Robolectric.buildActivity(HelloPoyy.class).setup();
		AppHarness.waitFor(20, () -> "读取数据失败，请重试！".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void fragmentPlacesAndScalesColumns() throws Exception {
		// Reusing one intent lets the second putExtra replace boardId; the test expects five
		// pictures from each board.
		Intent board = new Intent(AppHarness.app(), Board.class).putExtra("boardName", "风景");
		Activity tall = Robolectric.buildActivity(Board.class, board.putExtra("boardId", "1")).setup().get();
		AppHarness.waitFor(20, () -> WaterFallFragment.picFiles.size() == 5);
		// Board 1's pictures come out 532 high at full column width and board 4's keep 100x150;
		// the five pictures fill one slot in column 0, then two in each of the other columns.
		assertEquals("-1x532 |-1x532 -1x532 |-1x532 -1x532 |", columns(tall));
		Activity narrow = Robolectric.buildActivity(Board.class, board.putExtra("boardId", "4")).setup().get();
		AppHarness.waitFor(20, () -> WaterFallFragment.picFiles.size() == 5);
		assertEquals("100x150 |100x150 100x150 |100x150 100x150 |", columns(narrow));
	}

	static boolean highlighted(Activity activity, int button, int over) {
		// Compares constant states by identity, which matches when the background came from the
		// same drawable resource.
		return activity.findViewById(button).getBackground().getConstantState() == activity.getDrawable(over).getConstantState();
	}

	@Test
	public void bottomMenuOpensScreensAndHighlightsCurrent() throws Exception {
		// Before sign-in, the current pics button starts nothing, while upload and mine both lead
		// to Signin.
		ActivityController<HelloPoyy> controller = Robolectric.buildActivity(HelloPoyy.class).setup();
		HelloPoyy wall = controller.get();
		assertTrue(highlighted(wall, R.id.menu_pics, R.drawable.menu_pics_over));
		assertTrue(highlighted(wall, R.id.menu_people, R.drawable.menu_people));
		wall.findViewById(R.id.menu_pics).performClick();
		assertNull(started());
		wall.findViewById(R.id.menu_upload).performClick();
		assertEquals(Signin.class.getName(), started().getComponent().getClassName());
		wall.findViewById(R.id.menu_mine).performClick();
		assertEquals(Signin.class.getName(), started().getComponent().getClassName());

		// The pause and resume let the wall pick up the signed-in state before the menu is used
		// again.
		AppHarness.signIn(1);
		controller.pause().resume();
		wall.findViewById(R.id.menu_upload).performClick();
		// Signed in, upload offers the camera first and the album second.
		ShadowAlertDialog upload = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("拍照", upload.getItems()[0]);
		assertEquals("从相册选择", upload.getItems()[1]);
		// Mine opens User with no extras at all.
		wall.findViewById(R.id.menu_mine).performClick();
		Intent mine = started();
		assertEquals(User.class.getName(), mine.getComponent().getClassName());
		assertNull(mine.getExtras());

		wall.findViewById(R.id.menu_more).performClick();
		// Each screen highlights its own button, and the bottom bar moves between MoreActivity and
		// People.
		Activity more = AppHarness.next(MoreActivity.class);
		assertTrue(highlighted(more, R.id.menu_more, R.drawable.menu_more_over));
		assertTrue(highlighted(more, R.id.menu_pics, R.drawable.menu_pics));
		more.findViewById(R.id.menu_people).performClick();
		Activity people = AppHarness.next(People.class);
		assertTrue(highlighted(people, R.id.menu_people, R.drawable.menu_people_over));
		View menus = people.findViewById(R.id.menus);
		// On People an upward stroke over the whole window hides the bar and a downward one shows
		// it again, at once, without the looper.
		fling(people.getWindow().getDecorView(), 100, 300, 100, 100);
		assertEquals(View.GONE, menus.getVisibility());
		fling(people.getWindow().getDecorView(), 100, 100, 100, 300);
		assertEquals(View.VISIBLE, menus.getVisibility());
		people.findViewById(R.id.menu_pics).performClick();
		assertEquals(HelloPoyy.class.getName(), started().getComponent().getClassName());
	}
}
