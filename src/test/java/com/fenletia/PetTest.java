/*
 * Tests the Pet form on its own, with no server: the order in which its fields are checked, the
 * Report activity and notification that a complete form produces, getScreenSize, and the options
 * menu's About and Quit entries. Each test builds its own activity.
 */
package com.fenletia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PetTest {

	@Test
	public void checksFormThenReportsAndNotifies() {
		Pet pet = Robolectric.buildActivity(Pet.class).setup().get();
		// With every field empty the name is reported first; the birthday is checked only once a
		// name is set.
		pet.findViewById(R.id.B_result).performClick();
		assertEquals(pet.getString(R.string.pet_err_realname), ShadowToast.getTextOfLatestToast());
		((EditText) pet.findViewById(R.id.eT_realname)).setText("小明");
		pet.findViewById(R.id.B_result).performClick();
		assertEquals(pet.getString(R.string.pet_err_birthday), ShadowToast.getTextOfLatestToast());
		((EditText) pet.findViewById(R.id.eT_birthday)).setText("1990-01-01");
		pet.findViewById(R.id.rB_female).performClick();
		// With name, birthday and the female button set, the form goes through to Report, whose
		// text opens with the three values joined by " + ".
		pet.findViewById(R.id.B_result).performClick();

		Report report = AppHarness.next(Report.class);
		String result = ((TextView) report.findViewById(R.id.Report_tV_result)).getText().toString();
		assertTrue(result, result.startsWith("小明 + 1990-01-01 + 女\n"));
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted with id 0, and tapping it opens HelloPoyy.
		Notification notification = shadowOf(manager).getNotification(0);
		assertEquals("幸运宠物测试结果", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(HelloPoyy.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void screenSizeIsInPixels() {
		Pet pet = Robolectric.buildActivity(Pet.class).setup().get();
		DisplayMetrics dm = pet.getResources().getDisplayMetrics();
		assertArrayEquals(new int[] { dm.widthPixels, dm.heightPixels }, pet.getScreenSize());
	}

	@Test
	public void optionsMenuAboutAndQuit() {
		Pet pet = Robolectric.buildActivity(Pet.class).setup().get();
		// performPanelIdentifierAction runs a menu item by its id without opening the menu; Quit
		// finishes the activity.
		pet.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, Pet.MENU_ABOUT, 0);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(pet.getString(R.string.about_title), shadowOf(about).getTitle().toString());
		pet.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, Pet.MENU_QUIT, 0);
		assertTrue(pet.isFinishing());
	}
}
