/*
 * Exercises the People activity's user list: a first page taken from the init_data preferences or
 * from the server, follow and unfollow for a signed-in user, opening a user's page on tap, and the
 * next page fetched when the list is dragged at its end. Every test builds a fresh activity
 * through openPeople. Results are checked on screen and by querying the server through
 * AppHarness.api, so what the activity sent is read back. The keys hotPeoples and upTimeHP hold
 * the cached first page and the time it was stored.
 */
package com.fenletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.time.Duration;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PeopleTest extends AppHarness {

	/**
	 * Builds People with its own Intent and takes it through setup, so each call yields a new
	 * activity that reads the cache and the server anew.
	 */
	private static ListView openPeople() {
		People people = Robolectric.buildActivity(People.class, new Intent(AppHarness.app(), People.class)).setup().get();
		return people.findViewById(R.id.people_list);
	}

	/**
	 * Rows are HashMaps, and the id goes through toString so it compares as a string whatever type
	 * the adapter stored.
	 */
	private static String userIdAt(ListView list, int position) {
		return ((HashMap<?, ?>) list.getItemAtPosition(position)).get("user_id").toString();
	}

	/**
	 * Scrolls the list to its end (or its top) as a fling does, and lets it come to rest there.
	 */
	static void scroll(ListView list, boolean toEnd) {
		// idleFor advances the paused main looper by three seconds, enough for the smooth scroll
		// to finish before the caller looks at the list.
		list.smoothScrollToPosition(toEnd ? list.getCount() - 1 : 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	@Test
	public void listsPagesFollowsAndOpensUser() throws Exception {
		AppHarness.signIn(2);
		ListView list = openPeople();
		// The adapter's count includes the loading footer, so it is subtracted to leave the ten
		// people of the first page.
		assertEquals(10, list.getAdapter().getCount() - list.getFooterViewsCount());
		assertEquals("1", userIdAt(list, 0));
		SharedPreferences initData = AppHarness.app().getSharedPreferences("init_data", 0);
		// A page fetched from the server is stored in init_data with a timestamp from within the
		// last minute.
		assertTrue(initData.getString("hotPeoples", "").contains("\"user_id\":\"10\""));
		assertTrue(System.currentTimeMillis() - initData.getLong("upTimeHP", 0) < 60000);

		// The third row is user 3, whose follow state getUserInfo then reports from the server.
		ToggleButton follow = list.getChildAt(2).findViewById(R.id.people_btn_follow);
		follow.performClick();
		// Waiting on the toast lets the request finish before the server's record is read back.
		AppHarness.waitFor(10, () -> "关注成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(follow.isChecked());
		assertEquals("true", new JSONObject(AppHarness.api("act=getUserInfo&user_id=3")).getString("isFollow"));
		follow.performClick();
		AppHarness.waitFor(10, () -> "取消关注成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(follow.isChecked());
		assertEquals("false", new JSONObject(AppHarness.api("act=getUserInfo&user_id=3")).getString("isFollow"));

		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent user = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(User.class.getName(), user.getComponent().getClassName());
		assertEquals("1", user.getStringExtra("userId"));

		// The list comes to rest at its end, and is dragged again while the next page is fetched.
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		// The listener is called by hand with the idle state, as a fling coming to rest at the end
		// would report it; the next page's fetch is expected to start from here.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, OnScrollListener.SCROLL_STATE_IDLE);
		Thread.sleep(500);
		long t = SystemClock.uptimeMillis();
		// A drag of 50 pixels downward, from y 100 to 150, ended by a cancel rather than an up so
		// it makes no click.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 150, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_CANCEL, 50, 150, 0));
		// A tap on the loading footer, below the last person, opens no one.
		list.performItemClick(list.getChildAt(0), 10, 10);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// The second page adds two people, 12 in all, and the footer is removed once they arrive.
		AppHarness.waitFor(10, () -> list.getAdapter().getCount() - list.getFooterViewsCount() == 12);
		assertEquals("12", userIdAt(list, 11));
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void recycledRowDropsFormerPictures() throws Exception {
		ListView list = openPeople();
		// Finds the first item with no pic1 entry; item 0 is expected to have one.
		int without = 0;
		while (((HashMap<?, ?>) list.getItemAtPosition(without)).containsKey("pic1")) without++;
		View row = list.getAdapter().getView(0, null, list);
		ImageView pic1 = row.findViewById(R.id.people_pic1);
		AppHarness.waitFor(10, () -> pic1.getDrawable() != null);
		// The row inflated for item 0 comes back as convertView for the item without pictures; the
		// adapter must clear pic1, or the recycled row would keep item 0's picture.
		list.getAdapter().getView(without, row, list);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(pic1.getDrawable());
	}

	@Test
	public void firstPageComesFromFreshCacheElseFromServer() throws Exception {
		SharedPreferences initData = AppHarness.app().getSharedPreferences("init_data", 0);
		String cached = AppHarness.api("act=getPeoples&page=2");
		// A cache four minutes old, holding the server's page 2, is shown as is: the first row is
		// user 11.
		initData.edit().putString("hotPeoples", cached).putLong("upTimeHP", System.currentTimeMillis() - 4 * 60000).commit();
		ListView list = openPeople();
		assertEquals("11", userIdAt(list, 0));
		assertEquals("用户11", ((TextView) list.getChildAt(0).findViewById(R.id.people_nickname)).getText().toString());

		// At six minutes old the cache is passed over: page 1 comes from the server and replaces
		// both the cached page and its timestamp, so the freshness limit lies between four and six
		// minutes.
		long stale = System.currentTimeMillis() - 6 * 60000;
		initData.edit().putLong("upTimeHP", stale).commit();
		list = openPeople();
		assertEquals("1", userIdAt(list, 0));
		assertEquals(AppHarness.api("act=getPeoples&page=1"), initData.getString("hotPeoples", ""));
		assertTrue(initData.getLong("upTimeHP", 0) > stale);
	}

	@Test
	public void followSignedOutOpensSignin() throws Exception {
		// Signed out, the click leaves the button unchecked and starts Signin instead.
		ListView list = openPeople();
		ToggleButton follow = list.getChildAt(0).findViewById(R.id.people_btn_follow);
		follow.performClick();
		assertFalse(follow.isChecked());
		assertEquals(Signin.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void serverDownSaysSo() throws Exception {
		// The server is stopped before the activity opens, so the first page's fetch fails.
		AppHarness.server.stop();
		openPeople();
		assertEquals("读取网络数据失败，请检查网络设置后重试！", ShadowToast.getTextOfLatestToast());
	}
}
