/*
 * Walks the app through start-up and its five bottom buttons, prints each page's visible texts and
 * saves a drawing of each page as a PNG. The activity is moved through its lifecycle by hand, so
 * the welcome label is read after resume but before the window is made visible. texts collects the
 * strings depth first, and show idles the main looper before it draws the window into a bitmap.
 */
package com.lorrotia.deal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user would: the stand-in shop server, then MainActivity under Robolectric
 * through its welcome sequence to each of its five pages. It prints what each page shows and
 * saves a picture of it in target/screens/. Run: mvn -q test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp extends AppTestBase {
	@Test
	public void start() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null);
		final MainActivity main = controller.get();
		controller.resume();
		System.out.println("Welcome: " + ((TextView) main.findViewById(R.id.lblInitProgressStatus)).getText());
		controller.visible();
		// Pages are added to vfBodyShow after start-up, so the buttons are clicked only once all
		// five exist.
		waitFor(() -> main.vfBodyShow != null && main.vfBodyShow.getChildCount() == 5);
		int[] buttons = { R.id.but1, R.id.but2, R.id.but3, R.id.but4, R.id.but5 };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			// For 1.5 s after each click, waitFor is called every 50 ms with a condition that is
			// always met, which gives the page's loads time to land before the page is printed.
			long end = System.currentTimeMillis() + 1500;
			while (System.currentTimeMillis() < end) {
				waitFor(() -> true);
				Thread.sleep(50);
			}
			View page = main.vfBodyShow.getCurrentView();
			System.out.println("Page " + (i + 1) + " (" + page.getClass().getSimpleName() + "):" + texts(page, new StringBuilder()));
			// Names such as 3-ScareBuyingLayout keep the saved files in page order.
			show(main, (i + 1) + "-" + page.getClass().getSimpleName());
		}
	}

	private static String texts(View view, StringBuilder out) {
		// An invisible view ends the walk of its whole subtree, its children included.
		if (view.getVisibility() != View.VISIBLE) {
			return out.toString();
		}
		// Empty TextViews add nothing. Buttons are TextViews too, so their labels are collected as
		// well.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(" [").append(((TextView) view).getText()).append("]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
		return out.toString();
	}

	static void show(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView().getRootView();
		// Idling first runs the layout work still posted, so the drawing shows the page as it
		// stands.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// createBitmap refuses a width or height of zero, which a window that is not laid out yet
		// would give; keeping each at least 1 px lets the drawing go ahead.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
