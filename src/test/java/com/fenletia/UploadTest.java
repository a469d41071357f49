/*
 * Tests Upload, which sends a picture to the server and shares it on a board: from the menu's
 * camera choice, from another app's SEND intent, and through its failure paths. uploadFromCamera
 * plays the camera by writing a red 200 by 300 picture to the file the app named and returning
 * RESULT_OK. MediaProvider, registered before each test, answers the media scan that starting the
 * camera intent asks for. Successful uploads are checked on the server: the board's newest
 * picture, its uploader, description, pixel size and colour.
 */
package com.fenletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenletia.config.PoyyConfig;
import com.fenletia.utils.ImageUtils;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UploadTest extends AppHarness {
	/**
	 * A colour distinct from a blank bitmap, so the shared picture's centre pixel shows that the
	 * camera's file was used.
	 */
	private static final int RED = Color.rgb(200, 40, 40);

	/**
	 * Android's media provider as far as a camera request needs it: SDK 35's startActivity asks it
	 * to scan the EXTRA_OUTPUT file of a target-10 app (MediaStore.scanFile); this hands back the
	 * file's own Uri.
	 */
	public static class MediaProvider extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * The method name is not checked; arg is taken as a file path and its file Uri is returned
		 * under EXTRA_STREAM.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		// Registered under MediaStore.AUTHORITY so the framework's media calls reach
		// MediaProvider.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	private static void savePicture(File file) throws Exception {
		Bitmap picture = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
		picture.eraseColor(RED);
		ImageUtils.saveBitmapToFile(file.getAbsolutePath(), picture);
	}

	/**
	 * The menu's upload, camera chosen, the camera's picture saved where the app asked for it.
	 */
	private static Upload uploadFromCamera() throws Exception {
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		// The upload entry opens a chooser dialog whose first item is the camera.
		more.findViewById(R.id.menu_upload).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(more).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The picture is written to the path of the EXTRA_OUTPUT Uri before the result arrives, as
		// a camera app would do.
		savePicture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		// The result carries no data intent, so Upload must read the picture from the file it
		// chose.
		shadowOf(more).receiveResult(camera, Activity.RESULT_OK, null);
		return AppHarness.next(Upload.class);
	}

	private static View submit(Upload upload) throws Exception {
		View submit = upload.findViewById(R.id.upload_btn_submit);
		// Submit is shown only once the boards have loaded, which boardsFailingHideSubmit checks
		// from the other side.
		AppHarness.waitFor(10, () -> submit.getVisibility() == View.VISIBLE);
		return submit;
	}

	@Test
	public void uploadsAndSharesOnBoard() throws Exception {
		AppHarness.signIn(2);
		Upload upload = uploadFromCamera();
		Spinner categories = upload.findViewById(R.id.upload_category);
		// Ten categories, 服饰 first; then two boards with 服饰 second, and selecting it sends the
		// picture to board 4, checked below.
		assertEquals(10, categories.getCount());
		assertEquals("服饰", categories.getItemAtPosition(0));
		View submit = submit(upload);
		Spinner boards = upload.findViewById(R.id.upload_board);
		assertEquals(2, boards.getCount());
		assertEquals("服饰", boards.getItemAtPosition(1));
		boards.setSelection(1);

		submit.performClick();
		// An empty description is refused with a help text and no upload.
		assertEquals("啥都木有写，好像不能提交哒！", ((TextView) upload.findViewById(R.id.upload_help)).getText().toString());
		((EditText) upload.findViewById(R.id.upload_pic_description)).setText("红色 的图");
		submit.performClick();
		AppHarness.waitFor(10, () -> "图片分享成功！".equals(ShadowToast.getTextOfLatestToast()));
		Intent user = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(User.class.getName(), user.getComponent().getClassName());
		// After sharing, User starts with no extras at all.
		assertEquals(null, user.getExtras());

		JSONObject newest = new JSONObject(AppHarness.api("act=getPicsByBoardId&board_id=4")).getJSONArray("list").getJSONObject(0);
		// The new picture heads board 4's list as id 26, by user 2, with the description as sent,
		// space included.
		assertEquals("26", newest.getString("id"));
		assertEquals("2", newest.getString("user_id"));
		assertEquals("红色 的图", newest.getString("description"));
		byte[] image = AppHarness.download(newest.getString("pic_store_nail_600_0"));
		Bitmap shared = BitmapFactory.decodeByteArray(image, 0, image.length);
		assertEquals(200, shared.getWidth());
		assertEquals(300, shared.getHeight());
		int pixel = shared.getPixel(100, 150);
		// The summed difference of the three channels must stay below 24, which allows for
		// encoding; the picture keeps its 200 by 300 size.
		assertTrue(Math.abs(Color.red(pixel) - 200) + Math.abs(Color.green(pixel) - 40) + Math.abs(Color.blue(pixel) - 40) < 24);
	}

	/**
	 * Under Robolectric MediaStore.Images.Media.getBitmap gives a blank 100x100 bitmap whatever the
	 * Uri holds, so what another app shares can't be fed; this checks what Upload does around it.
	 */
	@Test
	public void sendFromAnotherApp() throws Exception {
		AppHarness.signIn(2);
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_TEXT, "别人的图");
		Upload upload = Robolectric.buildActivity(Upload.class, send).setup().get();
		// An image SEND without EXTRA_STREAM finishes Upload with an error toast.
		assertTrue(upload.isFinishing());
		assertTrue(ShadowToast.showedToast("错误提示：每日美图只能提供图片内容的分享！"));

		// Deleting the temp file first means a non-empty file afterwards shows Upload wrote the
		// shared picture there; EXTRA_TEXT fills the description.
		new File(PoyyConfig.STORE_TEMP_PATH).delete();
		send.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/7"));
		upload = Robolectric.buildActivity(Upload.class, send).setup().get();
		assertEquals("别人的图", ((EditText) upload.findViewById(R.id.upload_pic_description)).getText().toString());
		assertTrue(new File(PoyyConfig.STORE_TEMP_PATH).length() > 0);
	}

	@Test
	public void refusedUploadSaysSo() throws Exception {
		AppHarness.signIn(2);
		// The stored session id is replaced, so the server refuses the upload and Upload toasts
		// the error.
		RuntimeEnvironment.getApplication().getSharedPreferences(PoyyConfig.FLAG_PREFERENCES_USER, 0).edit().putString("session_id", "expired").commit();
		Upload upload = uploadFromCamera();
		((EditText) upload.findViewById(R.id.upload_pic_description)).setText("图");
		submit(upload).performClick();
		AppHarness.waitFor(10, () -> "上传图片返回错误，请重试！".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void boardsFailingHideSubmit() throws Exception {
		AppHarness.signIn(2);
		// Stopping the server before Upload opens makes its boards fetch fail: the progress dialog
		// shows the failure message and submit stays hidden.
		AppHarness.server.stop();
		Upload upload = uploadFromCamera();
		ProgressDialog message = (ProgressDialog) ShadowDialog.getLatestDialog();
		AppHarness.waitFor(10, () -> "获取必要的数据失败，请按返回键，重新提交分享！".equals(shadowOf(message).getMessage().toString()));
		assertEquals(View.GONE, upload.findViewById(R.id.upload_btn_submit).getVisibility());
	}

	@Test
	public void noPictureFinishes() throws Exception {
		// Started with no extras, Upload finishes with a missing-data toast.
		Upload upload = Robolectric.buildActivity(Upload.class).setup().get();
		assertTrue(upload.isFinishing());
		assertTrue(ShadowToast.showedToast("有错误发生，缺少必要的上传数据！"));
	}

	@Test
	public void signedOutMenuUploadOpensSignin() throws Exception {
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		// Signed out, the upload entry opens Signin instead of the chooser.
		more.findViewById(R.id.menu_upload).performClick();
		assertEquals(Signin.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
	}
}
