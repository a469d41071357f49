/*
 * Launches the app as a user would and records it: starts the server, launches Welcome from a
 * launcher intent, waits for Welcome to start the wall and then for every wall picture to show its
 * image, saving a screenshot of each screen along the way. It makes no assertions.
 */
package com.fenletia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the API stand-in, then the app launched from Welcome as the launcher does, on to the
 * photo wall. Screenshots go to target/screens. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppHarness.startServer(1, "1.0");
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity welcome = Robolectric.buildActivity(Welcome.class, launch).setup().get();
		show(welcome);
		// Welcome starts the wall by itself; peek leaves the intent for AppHarness.next to build.
		AppHarness.waitFor(30, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		HelloPoyy wall = AppHarness.next(HelloPoyy.class);
		LinearLayout columns = (LinearLayout) wall.findViewById(R.id.waterfall_container);
		// Requiring more than zero keeps an empty wall from passing, since zero loaded of zero
		// listed would match.
		AppHarness.waitFor(30, () -> loaded(columns) == HelloPoyy.picFiles.size() && loaded(columns) > 0);
		show(wall);
		System.out.println("The photo wall holds " + loaded(columns) + " pictures.");
	}

	/**
	 * How many pictures of the wall's columns show their image.
	 */
	private static int loaded(LinearLayout columns) {
		int count = 0;
		for (int c = 0; c < columns.getChildCount(); c++) {
			LinearLayout column = (LinearLayout) columns.getChildAt(c);
			for (int i = 0; i < column.getChildCount(); i++) {
				// Only BitmapDrawables count, so a missing or non-bitmap drawable counts as not
				// loaded.
				if (((ImageView) column.getChildAt(i)).getDrawable() instanceof BitmapDrawable) count++;
			}
		}
		return count;
	}

	private static void show(Activity activity) throws Exception {
		String name = activity.getClass().getSimpleName();
		View root = activity.getWindow().getDecorView();
		// The decor view is drawn into a bitmap of its own size; PNG ignores the quality argument.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		// mkdirs creates target/screens when it is absent.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Showing " + name + ", screenshot " + file.getPath());
	}
}
