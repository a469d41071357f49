/*
 * Tests MoreActivity's entries and the Signin screen it opens: sign-in with the form's checks and
 * sign-out, invitations by SMS and email, the call, About and Exit entries, and the update check
 * against the version the server reports. The helpers read the next started intent, press a
 * dialog's positive button and run what it posts, and fill and submit the sign-in form until a
 * given toast appears. Sign-in state lives in the FLAG_PREFERENCES_USER preferences, which the
 * tests read directly.
 */
package com.fenletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.fenletia.config.PoyyConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SigninMoreTest extends AppHarness {

	private static Intent nextIntent() {
		// getNextStartedActivity takes the intent off Robolectric's queue, so each call returns
		// the next one started.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs what the button's handler posted before the caller checks
		// the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String loginLabel(MoreActivity more) {
		return ((TextView) more.findViewById(R.id.more_act_tv_login)).getText().toString();
	}

	private static void submit(Signin signin, String account, String password, String message) throws Exception {
		// Clearing toasts first keeps waitFor from matching a toast left by an earlier submit.
		ShadowToast.reset();
		((EditText) signin.findViewById(R.id.signin_account)).setText(account);
		((EditText) signin.findViewById(R.id.signin_password)).setText(password);
		signin.findViewById(R.id.signin_btn_submit).performClick();
		AppHarness.waitFor(10, () -> message.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void signsInAndOut() throws Exception {
		ActivityController<MoreActivity> controller = Robolectric.buildActivity(MoreActivity.class).setup();
		assertEquals("登录", loginLabel(controller.get()));
		controller.get().findViewById(R.id.more_relative_login).performClick();
		Signin signin = AppHarness.next(Signin.class);
		// An empty account is caught first; a wrong password reaches the server and is refused.
		submit(signin, "", "pass3", "请输入邮箱和密码");
		submit(signin, "user3@example.com", "pass4", "账号或密码错误，请重试！");
		// The server's doLike answer goes from failed to success once sign-in succeeds.
		assertEquals("failed", AppHarness.api("act=doLike&picId=1"));
		submit(signin, "user3@example.com", "pass3", "登录成功！");
		assertTrue(signin.isFinishing());
		// Sign-in stores user id 3, a non-empty session id and an avatar URL for user 3.
		SharedPreferences user = RuntimeEnvironment.getApplication().getSharedPreferences(PoyyConfig.FLAG_PREFERENCES_USER, 0);
		assertEquals("3", user.getString("userid", ""));
		assertTrue(user.getString("session_id", "").length() > 0);
		assertTrue(user.getString("avatar_36", "").endsWith("/img/avatar/3.png"));
		assertEquals("success", AppHarness.api("act=doLike&picId=1"));

		// The label changes on resume; sign-out asks for confirmation, then empties the user
		// preferences.
		controller.pause().resume();
		assertEquals("退出登录", loginLabel(controller.get()));
		controller.get().findViewById(R.id.more_relative_login).performClick();
		confirm();
		AppHarness.waitFor(5, () -> loginLabel(controller.get()).equals("登录"));
		assertTrue(user.getAll().isEmpty());
	}

	@Test
	public void moreOffersInviteCallAboutAndExit() throws Exception {
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		more.findViewById(R.id.more_relative_invite).performClick();
		Invite invite = AppHarness.next(Invite.class);
		invite.findViewById(R.id.invite_relative_sms).performClick();
		Intent sms = nextIntent();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		// The SMS intent has no recipient, only the body text.
		assertEquals("smsto:", sms.getDataString());
		assertEquals(more.getString(R.string.invite_sms_body), sms.getStringExtra("sms_body"));
		invite.findViewById(R.id.invite_relative_email).performClick();
		Intent mail = nextIntent();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(more.getString(R.string.invite_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(more.getString(R.string.invite_email_body), mail.getStringExtra(Intent.EXTRA_TEXT));

		more.findViewById(R.id.more_relative_call).performClick();
		// The call entry asks for confirmation before the dial intent starts.
		confirm();
		Intent dial = nextIntent();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:400-123-4567", dial.getDataString());

		more.findViewById(R.id.more_relative_about).performClick();
		assertEquals("版本：1.0", ((TextView) AppHarness.next(About.class).findViewById(R.id.about_tv_version)).getText().toString());

		more.findViewById(R.id.more_relative_exit).performClick();
		// peek leaves the intent queued so AppHarness.next can build Welcome from it. Only the two
		// task flags are masked out and compared, so other flags may be set; with the exit extra,
		// Welcome finishes at once.
		Intent exit = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		assertTrue(exit.getBooleanExtra("exit", false));
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, exit.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		assertTrue(AppHarness.next(Welcome.class).isFinishing());
	}

	@Test
	public void checkUpdateComparesVersions() throws Exception {
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		more.findViewById(R.id.more_relative_checkupdate).performClick();
		// The first check finds no newer version.
		AppHarness.waitFor(10, () -> "当前软件已经是最新版本！".equals(ShadowToast.getTextOfLatestToast()));

		AppHarness.server.stop();
		more.findViewById(R.id.more_relative_checkupdate).performClick();
		AppHarness.waitFor(10, () -> "网络连接错误或返回数据错误，请检查后重试！".equals(ShadowToast.getTextOfLatestToast()));

		AppHarness.startServer(2, "1.1");
		more.findViewById(R.id.more_relative_checkupdate).performClick();
		// The progress dialog is itself an AlertDialog, so the wait is for a latest dialog that is
		// not one.
		AppHarness.waitFor(10, () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("有新版本 1.1， 是否需要更新？", shadowOf(update).getMessage().toString());

		// a newer version with more dots, compared number by number
		AppHarness.server.stop();
		AppHarness.startServer(2, "1.0.1");
		more.findViewById(R.id.more_relative_checkupdate).performClick();
		// The wait also requires a dialog other than the earlier update dialog, which would
		// otherwise still be the latest.
		AppHarness.waitFor(10, () -> ShadowAlertDialog.getLatestAlertDialog() != update
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("有新版本 1.0.1， 是否需要更新？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
