/*
 * Drives MainActivity under Robolectric against the local shop server held in shop. It covers page
 * switching, the exit prompt, and what the start-up version check does in four server states: a
 * newer version, no server, a refused app name, and a server that accepts connections but never
 * replies. Each test changes shop.data or stops shop before launching. It then polls with waitFor
 * until the expected dialog or view appears, and answers the dialog through its buttons as a user
 * would. Dialogs are read through ShadowDialog, so the latest shown dialog is what each step
 * inspects.
 */
package com.lorrotia.deal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.lorrotia.deal.stub.ShopServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

public class MainActivityTest extends AppTestBase {
	@Test
	public void startsAndSwitchesBetweenTheFivePages() throws Exception {
		// startMain returns MainActivity with its body built, so child 0 is the Home page and
		// child 3 the cart, and llWelcome is no longer in the view tree.
		MainActivity main = startMain();
		assertTrue(main.vfBodyShow.getChildAt(0) instanceof Home);
		assertTrue(main.vfBodyShow.getChildAt(3) instanceof CartLayout);
		assertNull(main.findViewById(R.id.llWelcome));
		assertEquals(View.VISIBLE, main.findViewById(R.id.flBottomMenu).getVisibility());
		// The two arrays pair up by index: but2 shows page 1, and so on up to but1, which brings
		// the body back to page 0, so the loop ends where it started.
		int[] buttons = { R.id.but2, R.id.but3, R.id.but4, R.id.but5, R.id.but1 };
		int[] pages = { 1, 2, 3, 4, 0 };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			// The condition is true at once, so the assertion runs after whatever waitFor does
			// before testing a condition, not after a real state change.
			waitFor(() -> true);
			assertEquals(pages[i], main.vfBodyShow.getDisplayedChild());
		}
		main.finish(); // what Back does on the platforms the app targets
		// Finishing does not close the app here: the test waits for an AlertDialog whose message
		// starts with 确认退出 and then checks the activity is not finishing, so leaving waits on the
		// user's answer.
		waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog && message(d).startsWith("确认退出")));
		assertFalse(main.isFinishing());
	}

	@Test
	public void offersANewerVersionAndDownloadsIt() throws Exception {
		// Raising the reported version to 1.1.0 is what makes the start-up check offer an upgrade.
		shop.data.getJSONObject("version").put("Version", "1.1.0");
		final MainActivity main = launch(MainActivity.class, new Intent());
		// Both checks are needed because getLatestDialog keeps returning a dialog after it is
		// dismissed, so only one still showing counts.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.text_confirm_upgrade_message), message(dialog));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// peekNextStartedActivity does not consume the intent, so polling with it leaves the
		// install intent for getNextStartedActivity to read.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The downloaded file is LorrotiaDeal.apk under external storage, the install intent
		// points at that path, and its UTF-8 content must read LorrotiaDeal 1.1.0, tying the file
		// to the version offered.
		File apk = new File(Environment.getExternalStorageDirectory(), "LorrotiaDeal.apk");
		assertEquals(apk.getPath(), install.getData().getPath());
		assertEquals("LorrotiaDeal 1.1.0", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
	}

	@Test
	public void withoutTheServerOffersRetryAndQuit() throws Exception {
		// With the server stopped the version request fails, and the app shows its reconnect
		// message with a positive retry button and a negative quit button.
		shop.stop();
		final MainActivity main = launch(MainActivity.class, new Intent());
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.com_msg_reconnect), message(dialog));
		assertEquals(main.getString(R.string.text_quit), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// Retrying against the still-stopped server fails again and yields a new dialog object,
		// which is why the wait compares identity with the first one.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
		AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotSame(dialog, again);
		// Quit on the second dialog finishes the activity.
		again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(main::isFinishing);
	}

	@Test
	public void aVersionRefusedByTheServerIsShownWithRetryAndQuit() throws Exception {
		// An AppName with no version record gets the refusal text 没有该应用的版本信息。, which the app shows
		// as is, again with a quit button.
		shop.data.getJSONObject("version").put("AppName", "OtherApp");
		final MainActivity main = launch(MainActivity.class, new Intent());
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("没有该应用的版本信息。", message(dialog));
		assertEquals(main.getString(R.string.text_quit), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// Restoring the app name before pressing retry lets the second version check pass, so
		// start-up goes on to build all five body pages.
		shop.data.getJSONObject("version").put("AppName", "LorrotiaDeal");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> main.vfBodyShow != null && main.vfBodyShow.getChildCount() == 5);
	}

	@Test
	public void aServerThatNeverAnswersOffersRetryAndQuit() throws Exception {
		shop.stop();
		try (ServerSocket silent = new ServerSocket(ShopServer.PORT, 50, InetAddress.getByName("127.0.0.1"))) { // takes calls, answers none
			final MainActivity main = launch(MainActivity.class, new Intent());
			// A socket read times out in real time, not on Robolectric's clock, so the test sleeps
			// 25 seconds before looking for the resulting dialog.
			Thread.sleep(25000);
			// ProgressDialog is a subclass of AlertDialog, so the second check excludes any
			// progress dialog and holds out for a plain message box.
			waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
			assertEquals(main.getString(R.string.com_msg_reconnect), message());
		}
	}
}
