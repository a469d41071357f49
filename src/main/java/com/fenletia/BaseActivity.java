/*
 * Gives each subclass screen the signed-in state, the bottom menu and the photo-to-upload flow.
 * The state is read again from the user preferences on create and on every resume. While a screen
 * is in front it is PoyyReceive's message-count listener and has that receiver registered for the
 * service's message action. onPause undoes the registration and stamps the run time. Choosing
 * upload opens a camera-or-gallery dialog, and onActivityResult turns either answer into the temp
 * file that Upload is started with.
 */
package com.fenletia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.fenletia.config.PoyyConfig;
import com.fenletia.interfaces.OnServiceCompleteListener;
import com.fenletia.interfaces.OnServiceConnectListener;
import com.fenletia.interfaces.OnServiceErrorListener;
import com.fenletia.interfaces.OnServiceMessageCountListener;
import com.fenletia.interfaces.OnServiceUpdateListener;
import com.fenletia.service.PoyyReceive;
import com.fenletia.utils.ImageUtils;
import com.fenletia.utils.Utils;

import java.io.File;
import java.util.HashMap;

/**
 * The app's screens: the signed-in user, the bottom menu, the message receiver and the shared
 * ways to other screens. A curUserId of 0 means no user is signed in.
 */
public abstract class BaseActivity extends Activity implements OnServiceConnectListener,
		OnServiceUpdateListener, OnServiceCompleteListener, OnServiceErrorListener,
		OnServiceMessageCountListener {
	/**
	 * Request codes that onActivityResult tells apart; only the pick code needs extra work there.
	 */
	private static final int REQUEST_TAKE_PHOTO = 1;
	private static final int REQUEST_PICK_PHOTO = 2;
	/**
	 * The three arrays run in parallel: index i holds a menu button, its plain background and its
	 * highlighted one, and button i answers to menu number i + 2.
	 */
	private static final int[] MENU_BUTTONS = { R.id.menu_pics, R.id.menu_people, R.id.menu_upload, R.id.menu_mine, R.id.menu_more };
	private static final int[] MENU_NORMAL = { R.drawable.menu_pics, R.drawable.menu_people, R.drawable.menu_upload, R.drawable.menu_mine, R.drawable.menu_more };
	private static final int[] MENU_OVER = { R.drawable.menu_pics_over, R.drawable.menu_people_over, R.drawable.menu_upload_over, R.drawable.menu_mine_over, R.drawable.menu_more_over };

	/**
	 * Set only by initUser, so it follows the preferences as of the last create or resume.
	 */
	protected int curUserId = 0;
	protected HashMap<String, String> curUserInfo = new HashMap<String, String>();
	protected boolean isLogin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUser();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read again on each resume, so that a sign-in or sign-out done on another screen shows
		// here when this one comes back.
		initUser();
		// PoyyReceive is one shared instance, so the screen in front takes over as its count
		// listener. The registration is paired with the unregister in onPause.
		PoyyReceive.getInstance().setmOnServiceMessageCountListener(this);
		registerReceiver(PoyyReceive.getInstance(), new IntentFilter(PoyyConfig.POYY_SERVICE_ACTION_MESSAGE));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(PoyyReceive.getInstance());
		// Stores milliseconds under runInfo/lastRunTime, which Utils.getLastRunTime reads back.
		Utils.getSharedPreferences(this, "runInfo").edit().putLong("lastRunTime", Utils.getUnixTime()).commit();
	}

	@SuppressWarnings("unchecked")
	protected void initUser() {
		String userId = Utils.getItemFromPreferences(this, PoyyConfig.FLAG_PREFERENCES_USER, "userid");
		// An absent userid reads as "", which means signed out; a stored id that is not a number
		// makes parseInt throw.
		isLogin = !userId.equals("");
		curUserId = isLogin ? Integer.parseInt(userId) : 0;
		// Copies every stored pair into a fresh map: the fields Signin saved from the sign-in
		// answer.
		curUserInfo = new HashMap<String, String>((java.util.Map<String, String>) Utils.getSharedPreferences(this, PoyyConfig.FLAG_PREFERENCES_USER).getAll());
	}

	public boolean isLogin() {
		return isLogin;
	}

	protected void goSignin() {
		startActivity(new Intent(this, Signin.class));
	}

	protected void goUser(String userId) {
		Intent intent = new Intent(this, User.class);
		intent.putExtra("userId", userId);
		startActivity(intent);
	}

	protected void goUrl(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * @return {width, height} in pixels
	 */
	public int[] getScreenSize() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	/**
	 * The file a picture to upload is kept in; its folders are made.
	 */
	protected File getTempFile() {
		// Always the same path, so each new photo replaces the previous one.
		File file = new File(PoyyConfig.STORE_TEMP_PATH);
		file.getParentFile().mkdirs();
		return file;
	}

	protected void doLog(String msg) {
		Utils.doLog(msg);
	}

	protected void doLogE(String msg) {
		if (PoyyConfig.doLog) {
			Log.e(PoyyConfig.logTag, msg);
		}
	}

	public void onServiceMessageCount(int count) {
	}

	/**
	 * Forgets the signed-in user and shows the screen again, signed out.
	 */
	protected void signOut() {
		// Clearing also removes session_id, so later requests made through Utils go out without
		// the session cookie.
		Utils.getSharedPreferences(this, PoyyConfig.FLAG_PREFERENCES_USER).edit().clear().commit();
		initUser();
		// Rebuilds the screen so that views drawn for the signed-in user are redone from the
		// cleared state.
		recreate();
	}

	/**
	 * Closes the app: Welcome, started over a cleared task with the "exit" extra, finishes at once.
	 */
	protected void killMySelf() {
		Intent intent = new Intent(this, Welcome.class);
		intent.putExtra("exit", true);
		// Clearing the task removes every screen of the app beneath Welcome.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	protected void gameOver() {
		killMySelf();
	}

	/**
	 * Highlights button current of the bottom menu (2 pics, 3 people, 4 upload, 5 mine, 6 more) and
	 * wires all five.
	 */
	protected void initMenuButton(final int current) {
		for (int i = 0; i < MENU_BUTTONS.length; i++) {
			// Example: with current 4, the upload button at index 2 is highlighted and the other
			// four stay plain.
			final int number = i + 2;
			View button = findViewById(MENU_BUTTONS[i]);
			button.setBackgroundResource(number == current ? MENU_OVER[i] : MENU_NORMAL[i]);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the button of the screen already shown does nothing.
					if (number != current) onMenuClick(number);
				}
			});
		}
	}

	private void onMenuClick(int number) {
		switch (number) {
		case 2:
			startActivity(new Intent(this, HelloPoyy.class));
			break;
		case 3:
			startActivity(new Intent(this, People.class));
			break;
		case 4:
			// Upload and mine need a user; when signed out, both go to Signin instead.
			if (isLogin()) choosePhoto();
			else goSignin();
			break;
		case 5:
			if (isLogin()) startActivity(new Intent(this, User.class));
			else goSignin();
			break;
		case 6:
			startActivity(new Intent(this, MoreActivity.class));
			break;
		}
	}

	private void choosePhoto() {
		String[] items = { getString(R.string.take_photo), getString(R.string.pick_photo) };
		new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes the full picture into the temp file, so the result carries
					// no image data.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile()));
					startActivityForResult(intent, REQUEST_TAKE_PHOTO);
				} else {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(intent, REQUEST_PICK_PHOTO);
				}
			}
		}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera or picker ends here and leaves the temp file untouched.
		if (resultCode != RESULT_OK) return;
		try {
			if (requestCode == REQUEST_PICK_PHOTO) {
				// A picked image is decoded from its content URI and rewritten as JPEG into the
				// temp file, so Upload always gets a file path.
				ImageUtils.saveBitmapToFile(getTempFile().getAbsolutePath(),
						MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData()));
			}
			// Apart from a pick, any OK result goes on with the temp file as the camera left it.
			Intent intent = new Intent(this, Upload.class);
			intent.putExtra("path", getTempFile().getAbsolutePath());
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Utils.msgShow(this, "读取图片数据失败！");
		}
	}

	public void showBottomMenu() {
		findViewById(R.id.menus).setVisibility(View.VISIBLE);
	}

	public void hideBottomMenu() {
		findViewById(R.id.menus).setVisibility(View.GONE);
	}
}
