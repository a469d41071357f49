/*
 * Tests Pic, the picture detail screen, reached the way a tap on the photo wall reaches it. open
 * prepares the wall's cached first page, builds HelloPoyy, clicks wall items until the started
 * intent carries the wanted picIndex, then starts Pic with that intent and waits for a bitmap.
 * shown, text and swipe read and drive the resulting screen. HelloPoyy.picFiles is the picture
 * list that the wall and Pic share, and the server behind AppHarness holds the likes and comments
 * that tests read back after each action.
 */
package com.fenletia;

import static com.fenletia.HelloPoyyTest.fling;
import static com.fenletia.HelloPoyyTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenletia.config.PoyyConfig;
import com.fenletia.utils.BitmapCache;

import java.io.File;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PicTest extends AppHarness {
	Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	@Before
	public void setUp() throws Exception {
		// Added to the shadow SensorManager before each test so Pic has an accelerometer to listen
		// to for shakes.
		shadowOf(sensors()).addSensor(accelerometer);
	}

	static SensorManager sensors() {
		return (SensorManager) AppHarness.app().getSystemService(Activity.SENSOR_SERVICE);
	}

	/**
	 * Pic as the wall's tap on picture index opens it. The wall starts from a fresh init_data
	 * cache of the stand-in's page 1 whose big picture URLs differ from the thumbnails' (as the
	 * real server's do), so Pic downloads the big picture.
	 */
	static ActivityController<Pic> open(int index) throws Exception {
		JSONObject page = new JSONObject(AppHarness.api("act=getNewPics&page=1"));
		JSONArray list = page.getJSONArray("list");
		for (int i = 0; i < list.length(); i++) {
			JSONObject pic = list.getJSONObject(i);
			// Only the cached JSON changes: each big-picture URL u becomes u + "?size=600" before
			// the page is written to the cache.
			pic.put("pic_store_nail_600_0", pic.getString("pic_store_nail_600_0") + "?size=600");
		}
		HelloPoyyTest.cache(page.toString(), 0);
		HelloPoyy wall = HelloPoyyTest.wall(new Intent(AppHarness.app(), HelloPoyy.class), 10);
		ViewGroup columns = wall.findViewById(R.id.waterfall_container);
		// Every item of the three columns is clicked in turn, because the only way to tell which
		// one carries a given picIndex is the intent it starts.
		for (int c = 0; c < 3; c++) {
			ViewGroup column = (ViewGroup) columns.getChildAt(c);
			for (int i = 0; i < column.getChildCount(); i++) {
				column.getChildAt(i).performClick();
				Intent tap = started();
				if (tap.getIntExtra("picIndex", -1) == index) {
					ActivityController<Pic> pic = Robolectric.buildActivity(Pic.class, tap).setup();
					AppHarness.waitFor(20, () -> shown(pic.get()) != null);
					return pic;
				}
			}
		}
		throw new AssertionError("no picture " + index);
	}

	/**
	 * Returns null until the image view holds a BitmapDrawable, so waitFor can use it as the sign
	 * that the picture has loaded.
	 */
	static Bitmap shown(Activity pic) {
		ImageView image = pic.findViewById(R.id.pic_show);
		return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void swipe(Activity pic, int direction) {
		// The fling runs 200 pixels along y = 200: direction -1 goes from x 260 to 60 (leftward),
		// 1 from 60 to 260 (rightward); the tests below trace leftward to the next index in
		// picFiles and rightward to the previous one.
		fling(pic.findViewById(R.id.pic_show), 160 - direction * 100, 200, 160 + direction * 100, 200);
	}

	@Test
	public void detailShowsPictureSwipesShakesAndLinks() throws Exception {
		Pic pic = open(1).get();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		String big = HelloPoyy.picFiles.get(1).get("pic_store_nail_600_0");
		// The progress dialog's maximum equals the big picture's byte count, and the dialog is
		// hidden once the picture shows.
		assertEquals(AppHarness.download(big).length, progress.getMax());
		assertFalse(progress.isShowing());
		assertEquals(100, shown(pic).getWidth());
		assertEquals(150, shown(pic).getHeight());
		assertEquals("图集： 服饰", text(pic, R.id.pic_boardname));
		assertEquals("小红", text(pic, R.id.pic_user_nickname));
		assertEquals("2评论", text(pic, R.id.pic_count_comments));
		assertEquals("1喜欢", text(pic, R.id.pic_count_likes));
		assertEquals("图片 24 猫咪", text(pic, R.id.pic_desc));
		assertFalse(((ToggleButton) pic.findViewById(R.id.pic_btn_like)).isChecked());

		View image = pic.findViewById(R.id.pic_show);
		// The first tap on the image shows the bars; the second tap, after the links, hides them
		// again.
		image.performClick();
		assertEquals(View.VISIBLE, pic.findViewById(R.id.pic_bottombar).getVisibility());
		pic.findViewById(R.id.pic_boardname).performClick();
		Intent board = started();
		assertEquals(Board.class.getName(), board.getComponent().getClassName());
		assertEquals("4", board.getStringExtra("boardId"));
		assertEquals("服饰", board.getStringExtra("boardName"));
		pic.findViewById(R.id.pic_user_nickname).performClick();
		assertEquals("2", started().getStringExtra("userId"));
		pic.findViewById(R.id.pic_btn_from).performClick();
		Intent source = started();
		assertEquals(Intent.ACTION_VIEW, source.getAction());
		assertEquals("http://example.org/p/24", source.getDataString());
		image.performClick();
		assertEquals(View.GONE, pic.findViewById(R.id.pic_topdbar).getVisibility());

		// Starting from picture 24 at index 1: leftward goes to 23 at index 2, rightward back to
		// 24 and then to 25 at index 0; one more rightward stays on 25 with a first-picture toast.
		swipe(pic, -1);
		AppHarness.waitFor(20, () -> text(pic, R.id.pic_desc).equals("图片 23"));
		swipe(pic, 1);
		assertEquals("图片 24 猫咪", text(pic, R.id.pic_desc));
		swipe(pic, 1);
		AppHarness.waitFor(20, () -> text(pic, R.id.pic_desc).equals("图片 25"));
		swipe(pic, 1);
		assertEquals("已到第一张图片", ShadowToast.getTextOfLatestToast());
		assertEquals("图片 25", text(pic, R.id.pic_desc));

		// The listener may not be registered yet when open returns, so the test waits for it
		// before sending a reading.
		AppHarness.waitFor(20, () -> shadowOf(sensors()).hasListener(pic, accelerometer));
		// A reading of -15 on x with gravity on z counts as a shake and moves from 25 at index 0
		// to 24 at index 1, the same step as a leftward swipe.
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { -15, 0, 9.8f }).setTimestamp(1).build());
		assertEquals("图片 24 猫咪", text(pic, R.id.pic_desc));
	}

	@Test
	public void failedDownloadKeepsItsMessage() throws Exception {
		Pic pic = open(1).get();
		// With the server stopped after the first picture loaded, the next download fails: the
		// dialog stays up with the failure message and the description stays on picture 24.
		AppHarness.server.stop();
		swipe(pic, -1);
		AppHarness.waitFor(20, () -> ShadowDialog.getLatestDialog().isShowing()
				&& "图片加载失败，请重试！".equals(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
		assertEquals("图片 24 猫咪", text(pic, R.id.pic_desc));
	}

	static JSONObject item(int id) throws Exception {
		// Maps a picture id to where the server lists it, newest first and ten to a page: page (35
		// - id) / 10, position (25 - id) % 10. For id 24 that is page 1, position 1; for id 16,
		// page 1, position 9; for id 15, page 2, position 0.
		JSONArray list = new JSONObject(AppHarness.api("act=getNewPics&page=" + (35 - id) / 10)).getJSONArray("list");
		return list.getJSONObject((25 - id) % 10);
	}

	@Test
	public void likeAsksSignInRefusesOwnAndToggles() throws Exception {
		ActivityController<Pic> controller = open(1);
		Pic pic = controller.get();
		ToggleButton like = pic.findViewById(R.id.pic_btn_like);
		like.performClick();
		assertEquals("添加喜欢操作需要您先登录！", ShadowToast.getTextOfLatestToast());
		assertEquals(Signin.class.getName(), started().getComponent().getClassName());

		AppHarness.signIn(2);
		// The pause and resume let Pic pick up the user who signed in meanwhile.
		controller.pause().resume();
		like.performClick();
		// User 2 uploaded picture 24 (the nickname link above opens user 2), so the like is
		// refused, no Signin starts and the button stays unchecked.
		assertEquals("该图片是您自己分享的，不能进行此操作！", ShadowToast.getTextOfLatestToast());
		assertNull(started());
		assertFalse(like.isChecked());

		AppHarness.signIn(1);
		controller.pause().resume();
		like.performClick();
		// As user 1 the like goes through: the count rises from 1 to 2 on screen and on the
		// server, and unliking brings it back to 1.
		AppHarness.waitFor(20, () -> "添加喜欢成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(like.isChecked());
		assertEquals("2喜欢", text(pic, R.id.pic_count_likes));
		assertEquals("2", item(24).getString("count_likes"));
		assertEquals("true", item(24).getString("has_liked"));
		like.performClick();
		AppHarness.waitFor(20, () -> "取消喜欢成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(like.isChecked());
		assertEquals("1喜欢", text(pic, R.id.pic_count_likes));
		assertEquals("1", item(24).getString("count_likes"));
	}

	@Test
	public void commentsListPagesAndAdds() throws Exception {
		ActivityController<Pic> controller = open(0);
		Pic pic = controller.get();
		pic.findViewById(R.id.pic_btn_comment).performClick();
		ListView list = pic.findViewById(R.id.pic_comment_list);
		// The first page holds 20 comments. The drag moves 1500 pixels upward in ten steps of 150
		// over 1.1 seconds and then lifts, a fling the test expects to reach the end and load 5
		// more.
		AppHarness.waitFor(20, () -> list.getAdapter() != null && list.getAdapter().getCount() == 20);
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 170, 0));
		for (int k = 1; k <= 10; k++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 100, MotionEvent.ACTION_MOVE, 50, 170 - k * 150, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 50, 170 - 1500, 0));
		AppHarness.waitFor(20, () -> list.getAdapter().getCount() == 25);

		View add = pic.findViewById(R.id.pic_btn_add_comment);
		add.performClick();
		assertEquals("添加评论需要您先登录！", ShadowToast.getTextOfLatestToast());
		assertEquals(Signin.class.getName(), started().getComponent().getClassName());
		AppHarness.signIn(4);
		controller.pause().resume();
		add.performClick();
		EditText input = pic.findViewById(R.id.pic_comment_text);
		assertEquals(View.VISIBLE, input.getVisibility());
		// An empty text and one of only spaces and a newline get the same refusal, so whitespace
		// alone counts as saying nothing.
		for (String blank : new String[] { "", " \n " }) {
			input.setText(blank);
			add.performClick();
			assertEquals("啥都木有说，这是不行哒！", ShadowToast.getTextOfLatestToast());
		}
		// "真好看 & 美" is 7 characters, so comment is 7 + 1017 = 1024 long and passes, while 1025 is
		// refused; the ampersand and spaces check that the text reaches the server unchanged.
		String comment = "真好看 & 美" + ".".repeat(1017);
		input.setText(comment + ".");
		add.performClick();
		assertEquals("好像有点啰嗦了，不用写这么长啦！", ShadowToast.getTextOfLatestToast());
		input.setText(comment);
		add.performClick();
		AppHarness.waitFor(20, () -> "评论添加成功！".equals(ShadowToast.getTextOfLatestToast()));
		// The new comment goes to the top of the list and the count rises from 25 to 26; the
		// server's first page for picture 25, at index 0, lists it under user 4.
		assertEquals("26评论", text(pic, R.id.pic_count_comments));
		assertEquals(26, list.getAdapter().getCount());
		assertEquals(comment, ((Map<?, ?>) list.getAdapter().getItem(0)).get("text"));
		JSONObject first = new JSONObject(AppHarness.api("act=getPicComments&picId=25&page=1")).getJSONArray("list").getJSONObject(0);
		assertEquals(comment, first.getString("text"));
		assertEquals("4", first.getString("user_id"));
	}

	@Test
	public void shareWallpaperAndSave() throws Exception {
		Pic pic = open(1).get();
		pic.findViewById(R.id.pic_btn_share).performClick();
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared stream is the BitmapCache file for the big picture's URL, and that file
		// exists on disk.
		File cached = BitmapCache.getInstance().getCacheFile(HelloPoyy.picFiles.get(1).get("pic_store_nail_600_0"));
		assertEquals(Uri.fromFile(cached), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(cached.exists());

		pic.findViewById(R.id.pic_btn_setwallpaper).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.waitFor(5, () -> "设置壁纸成功！".equals(ShadowToast.getTextOfLatestToast()));
		Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(pic)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertTrue(wallpaper.sameAs(shown(pic)));

		pic.findViewById(R.id.pic_btn_save).performClick();
		// The toast carries the saved file's path after its prefix; the file, under PIC_SAVE_PATH,
		// decodes at the shown picture's height.
		String saved = ShadowToast.getTextOfLatestToast().replace("图片已保存至 ", "");
		assertTrue(saved.startsWith(PoyyConfig.PIC_SAVE_PATH));
		assertEquals(150, BitmapFactory.decodeFile(saved).getHeight());
	}

	@Test
	public void pastTheLastPictureLikeAndSwipeBackWork() throws Exception {
		// Signing in before open means Pic starts with user 4, so no pause and resume is needed.
		AppHarness.signIn(4);
		Pic pic = open(9).get();
		// Index 9, picture 16, is last in the list, so a leftward swipe only toasts; liking and
		// the rightward swipe to 17 still work there.
		swipe(pic, -1);
		assertEquals("已到最后一张图片", ShadowToast.getTextOfLatestToast());
		assertEquals("图片 16 猫咪", text(pic, R.id.pic_desc));
		pic.findViewById(R.id.pic_btn_like).performClick();
		AppHarness.waitFor(20, () -> "添加喜欢成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1喜欢", text(pic, R.id.pic_count_likes));
		assertEquals("true", item(16).getString("has_liked"));
		swipe(pic, 1);
		AppHarness.waitFor(20, () -> text(pic, R.id.pic_desc).equals("图片 17"));
	}
}
