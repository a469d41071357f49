/*
 * Robolectric tests of the User profile screen and of Board, run against the HTTP server that
 * AppHarness starts, stops and signs in to. Each test builds an activity from an Intent, uses
 * AppHarness.waitFor until the asynchronous loads have filled the views or a toast has shown, and
 * then checks texts, toasts, started activities and, through AppHarness.api, the follow state the
 * server holds. The helpers open a profile, switch tabs by clicking and then idling the main
 * looper, and wait for the people list or the waterfall to be filled. WaterFallFragment.picFiles
 * is static, so waterfallIds reads whichever list that field holds when it is called.
 */
package com.fenletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenletia.fragment.WaterFallFragment;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserTest extends AppHarness {

	/**
	 * The profile as the people list opens it (a "userId" extra), or with no extra as the menu's
	 * "mine" does; waits until the header is filled or a message came.
	 */
	private static User openUser(String userId) throws Exception {
		Intent intent = new Intent(AppHarness.app(), User.class);
		if (userId != null) intent.putExtra("userId", userId);
		// Clearing toasts here means a toast left from an earlier open can neither end the wait
		// below nor be read by the caller as this open's message.
		ShadowToast.reset();
		User user = Robolectric.buildActivity(User.class, intent).setup().get();
		// The wait also ends when a toast appears, so a profile that failed to load returns
		// without an error and the caller must check the toast.
		AppHarness.waitFor(10, () -> text(user, R.id.user_city).length() > 0 || ShadowToast.getTextOfLatestToast() != null);
		return user;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void waitForToast(String text) throws Exception {
		// Only the latest toast is compared, so a matching toast that has since been followed by
		// another does not count.
		AppHarness.waitFor(10, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Taps a follow button; once its message came, the button and the server both tell the given
	 * state of following that user.
	 */
	private static void follow(ToggleButton button, String message, boolean followed, int userId) throws Exception {
		button.performClick();
		waitForToast(message);
		assertEquals(followed, button.isChecked());
		// isFollow comes back as the text "true" or "false" (ApiServer's userInfo writes
		// String.valueOf of a boolean), so the expected flag is turned into the same text.
		assertEquals(String.valueOf(followed), new JSONObject(AppHarness.api("act=getUserInfo&user_id=" + userId)).getString("isFollow"));
	}

	private static void tab(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Idling the main looper runs the fragment transaction and the work the click posted
		// before the caller looks at the views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The fans or follows list, once its first page is in.
	 */
	private static ListView list(Activity activity) throws Exception {
		ListView list = activity.findViewById(R.id.user_list);
		AppHarness.waitFor(10, () -> list.getAdapter() != null);
		return list;
	}

	/**
	 * The ids of the pictures the waterfall shows, once all of them are placed in its columns.
	 */
	private static String waterfallIds(Activity activity) throws Exception {
		LinearLayout columns = activity.findViewById(R.id.waterfall_container);
		AppHarness.waitFor(10, () -> {
			int placed = 0;
			for (int c = 0; c < columns.getChildCount(); c++) placed += ((LinearLayout) columns.getChildAt(c)).getChildCount();
			// The placed > 0 check keeps an empty container and an empty list from passing at
			// once. The sum counts the pictures in all the columns together.
			return placed > 0 && placed == WaterFallFragment.picFiles.size();
		});
		StringBuilder ids = new StringBuilder();
		// Ids are read in picFiles order, not in column order.
		for (HashMap<String, String> pic : WaterFallFragment.picFiles) ids.append(pic.get("id")).append(' ');
		return ids.toString().trim();
	}

	@Test
	public void showsProfileAndFollows() throws Exception {
		AppHarness.signIn(2);
		User user = openUser("1");
		assertEquals("小明", text(user, R.id.user_nickname));
		// ApiServer's seed has users 2 to 12 each following user 1, which gives count_fans 11.
		assertEquals("11 粉丝", text(user, R.id.user_count_fans));
		assertEquals("来自北京", text(user, R.id.user_city));
		assertEquals("爱拍照的人", text(user, R.id.user_intro));
		ToggleButton follow = user.findViewById(R.id.user_btn_follow);
		assertEquals(View.VISIBLE, follow.getVisibility());
		// Signed in as user 2, who follows user 1 in the seed, so isFollow is true.
		assertTrue(follow.isChecked());

		// ApiServer's doFollow toggles membership, so the two taps end in the seeded state.
		follow(follow, "取消关注成功！", false, 1);
		follow(follow, "关注成功！", true, 1);
	}

	@Test
	public void ownProfileTabs() throws Exception {
		AppHarness.signIn(2);
		User user = openUser(null);
		assertEquals("小红", text(user, R.id.user_nickname));
		assertEquals("来自上海", text(user, R.id.user_city));
		// User 2 has an empty intro in the seed, so this default text is the one shown.
		assertEquals("该用户很懒，啥介绍都木有写！", text(user, R.id.user_intro));
		assertEquals(View.GONE, user.findViewById(R.id.user_btn_follow).getVisibility());

		ListView boards = user.findViewById(R.id.boards_list);
		// Boards are owned by (i + 1) / 2, so user 2 owns boards 3 (宠物) and 4, and row 0 is board
		// 3.
		AppHarness.waitFor(10, () -> boards.getChildCount() == 2);
		boards.performItemClick(boards.getChildAt(0), 0, 0);
		// getNextStartedActivity consumes the recorded start, so later checks see only newer ones.
		Intent board = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Board.class.getName(), board.getComponent().getClassName());
		assertEquals("3", board.getStringExtra("boardId"));
		assertEquals("宠物", board.getStringExtra("boardName"));

		tab(user, R.id.user_btn_pics);
		// Pictures sit on board (i - 1) % 5 + 1, so boards 3 and 4 hold i = 3, 4, 8, 9, …, 23, 24.
		// Newest first, that is one page of exactly 10.
		assertEquals("24 23 19 18 14 13 9 8 4 3", waterfallIds(user));
		tab(user, R.id.user_btn_likes);
		// In the seed, user 2 likes pictures 23, 24 and 25, and user 2's only follow is user 1.
		assertEquals("25 24 23", waterfallIds(user));
		tab(user, R.id.user_btn_follows);
		assertEquals("1", ((HashMap<?, ?>) list(user).getItemAtPosition(0)).get("user_id"));
	}

	@Test
	public void emptyBoardSaysSo() throws Exception {
		User user = openUser("3");
		ListView boards = user.findViewById(R.id.boards_list);
		// User 3 owns boards 5 and 6. No seeded picture maps to board 6, so its count is 0 and the
		// tap on row 1 must not open Board.
		AppHarness.waitFor(10, () -> boards.getChildCount() == 2);
		boards.performItemClick(boards.getChildAt(1), 1, 1);
		assertEquals("该图集目前还木有图片！", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/**
	 * Following the first user of a list flips that row's stored state: shown again, or tapped
	 * again, the row sends the opposite request.
	 */
	@Test
	public void fansPageAndFollowFirstRow() throws Exception {
		AppHarness.signIn(1);
		User user = openUser(null);
		tab(user, R.id.user_btn_fans);
		ListView fans = list(user);
		// getCount includes footer views, so they are subtracted. User 1 has 11 fans and the first
		// page holds 10.
		assertEquals(10, fans.getCount() - fans.getFooterViewsCount());

		// a recycled row shows none of its former user's pictures while its own ones load
		int a = 0;
		while (!((HashMap<?, ?>) fans.getItemAtPosition(a)).containsKey("pic1")) a++;
		// Only fans who own pictures get a "pic1" key. Fans are listed by id, so the two loops
		// stop at users 2 and 3, at positions 0 and 1.
		int b = a + 1;
		while (!((HashMap<?, ?>) fans.getItemAtPosition(b)).containsKey("pic1")) b++;
		// A null convertView makes a fresh row. Passing that row back for position b reuses it as
		// a recycled row.
		View row = fans.getAdapter().getView(a, null, fans);
		ImageView pic1 = row.findViewById(R.id.user_pic1);
		AppHarness.waitFor(10, () -> pic1.getDrawable() != null);
		fans.getAdapter().getView(b, row, fans);
		assertNull(pic1.getDrawable());

		// a page that failed is asked for again on the next scroll to the end
		AppHarness.server.stop();
		PeopleTest.scroll(fans, true);
		waitForToast("读取数据失败， 请重试！");
		// The server is started afresh, and because ApiServer keeps its sessions in memory, user 1
		// signs in again.
		AppHarness.startServer(1, "1.0");
		AppHarness.signIn(1);
		// Scrolling up and then down again is what triggers a new load at the end.
		PeopleTest.scroll(fans, false);
		PeopleTest.scroll(fans, true);
		// The second page adds only user 12, which brings the rows to 11.
		AppHarness.waitFor(10, () -> fans.getCount() - fans.getFooterViewsCount() == 11);
		PeopleTest.scroll(fans, false);
		// Back at the top, child 0 is the row of user 2, whom user 1 follows in the seed, so the
		// tap unfollows.
		AppHarness.waitFor(10, () -> fans.getFirstVisiblePosition() == 0);

		((ToggleButton) fans.getChildAt(0).findViewById(R.id.user_btn_follow)).performClick();
		waitForToast("取消关注成功！");
		assertEquals("false", new JSONObject(AppHarness.api("act=getUserInfo&user_id=2")).getString("isFollow"));

		// The follow tap did not reload the list, because position 10 still holds user 12.
		assertEquals("12", ((HashMap<?, ?>) fans.getItemAtPosition(10)).get("user_id"));
		PeopleTest.scroll(fans, true);
		// A third page is empty, and ApiServer answers status "empty" for it.
		waitForToast("已经是最后一个啦！");

		PeopleTest.scroll(fans, false);
		AppHarness.waitFor(10, () -> fans.getFirstVisiblePosition() == 0);
		ToggleButton follow = fans.getChildAt(0).findViewById(R.id.user_btn_follow);
		assertFalse(follow.isChecked());
		follow(follow, "关注成功！", true, 2);
		follow(follow, "取消关注成功！", false, 2);

		// back from the follows, the fans list is shown again from its first page, once
		tab(user, R.id.user_btn_follows);
		list(user);
		// Popping the back stack returns to the fans fragment, which loads its first page again.
		user.getSupportFragmentManager().popBackStackImmediate();
		ListView again = list(user);
		assertEquals(10, again.getCount() - again.getFooterViewsCount());
	}

	/**
	 * Signed out, the own profile has no user: each tab tells so and loads nothing.
	 */
	@Test
	public void signedOutOwnProfileTabsSaySo() throws Exception {
		User user = openUser(null);
		tab(user, R.id.user_btn_boards);
		// Each tab gives its own message, and each is read right after that tab's click and idle.
		assertEquals("用户参数错误，请点击图集按钮重试！", ShadowToast.getTextOfLatestToast());
		tab(user, R.id.user_btn_likes);
		assertEquals("参数错误，请重试！", ShadowToast.getTextOfLatestToast());
		tab(user, R.id.user_btn_fans);
		assertEquals("用户参数错误，请重试！", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Signed out, follow opens Signin; back on the profile after signing in, follow reaches the
	 * server.
	 */
	@Test
	public void followSignedOutOpensSigninThenFollows() throws Exception {
		Intent intent = new Intent(AppHarness.app(), User.class).putExtra("userId", "3");
		// The controller is kept so that the activity can be paused and resumed after signing in.
		ActivityController<User> controller = Robolectric.buildActivity(User.class, intent).setup();
		User user = controller.get();
		AppHarness.waitFor(10, () -> text(user, R.id.user_city).length() > 0);
		ToggleButton follow = user.findViewById(R.id.user_btn_follow);
		follow.performClick();
		// Signed out, the tap opens Signin and leaves the button unchecked.
		assertFalse(follow.isChecked());
		assertEquals(Signin.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

		AppHarness.signIn(2);
		controller.pause().resume();
		// User 2 follows only user 1 in the seed, so this tap follows user 3.
		follow(follow, "关注成功！", true, 3);
	}

	@Test
	public void unknownUserOrServerDownSaysSo() throws Exception {
		openUser("99");
		// No user 99 exists, so getUserInfo answers status "failed". With the server stopped, the
		// request itself fails and the message differs.
		assertEquals("读取用户资料不正确，请返回重试！", ShadowToast.getTextOfLatestToast());
		AppHarness.server.stop();
		ShadowToast.reset();
		openUser("1");
		assertEquals("读取用户资料失败，请返回重试！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void boardShowsItsPictures() throws Exception {
		Intent intent = new Intent(AppHarness.app(), Board.class).putExtra("boardId", "1").putExtra("boardName", "风景");
		Board board = Robolectric.buildActivity(Board.class, intent).setup().get();
		assertEquals("风景", text(board, R.id.board_title));
		// Board 1 holds i with (i - 1) % 5 == 0, which newest first is 21, 16, 11, 6, 1.
		assertEquals("21 16 11 6 1", waterfallIds(board));
		board.findViewById(R.id.board_btn_back).performClick();
		assertTrue(board.isFinishing());
	}

	@Test
	public void waterfallSearchesAndShowsRandomPictures() throws Exception {
		Intent intent = new Intent(AppHarness.app(), Board.class).putExtra("boardId", "1").putExtra("boardName", "风景");
		Board board = Robolectric.buildActivity(Board.class, intent).setup().get();
		// The board's own waterfall is let finish before the fragment is replaced.
		waterfallIds(board);
		// The seed adds " 猫咪" to the descriptions of multiples of 4, and no board title contains
		// it, so the search gives 24, 20, …, 4.
		board.getSupportFragmentManager().beginTransaction().replace(R.id.board_fg_container,
				WaterFallFragment.getInstance(1, WaterFallFragment.CALLFROM_SEARCH, "猫咪")).commit();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("24 20 16 12 8 4", waterfallIds(board));
		// getRandomPics returns min(10, 25) shuffled pictures, so only the count is checked.
		board.getSupportFragmentManager().beginTransaction().replace(R.id.board_fg_container,
				WaterFallFragment.getInstance(1, WaterFallFragment.CALLFROM_RANDOM)).commit();
		shadowOf(Looper.getMainLooper()).idle();
		waterfallIds(board);
		assertEquals(10, WaterFallFragment.picFiles.size());
	}
}
