/*
 * Runs each test against a local ShopServer started on ShopServer.PORT and drives activities
 * through Robolectric ActivityControllers, recording each one so teardown can destroy it. The
 * helpers copy the platform's lifecycle steps: launch sets an activity up fully, destroy tears one
 * down without finishing it, comeBack and returnTo deliver a result between pause and resume, and
 * next launches whatever activity another one started. waitFor is the shared pump the other
 * helpers rely on: it idles the main looper, checks a condition, sleeps 20 ms and gives up after
 * 15 seconds, so answers the request threads post reach the main thread.
 */
package com.lorrotia.deal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.lorrotia.deal.stub.ShopServer;
import com.lorrotia.deal.ui.ActivityBase;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/** Starts the stand-in shop server for each test and runs activities against it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Replaced by a new server on every startShop call, including restarts inside a test, so tests
	 * must read this field rather than keep an earlier instance.
	 */
	protected ShopServer shop;
	/**
	 * Every controller made by launch, in launch order; destroy removes the ones it tears down so
	 * teardown never destroys an activity twice.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void startShop() throws Exception {
		shop = new ShopServer(ShopServer.PORT).start();
	}

	@After
	public void stopShop() throws Exception {
		// let the answers land in this test rather than in the next one
		settle();
		for (ActivityController<?> controller : controllers) {
			// Pause, stop, destroy is the order the platform uses, applied to each activity still
			// recorded.
			controller.pause().stop().destroy();
		}
		shop.stop();
	}

	/** Launches the activity as Android does, and keeps it to be destroyed after the test. */
	protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
		// buildActivity only creates the controller; setup then runs create, start, postCreate,
		// resume and visible.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		controllers.add(controller);
		return controller.setup().get();
	}

	/** Destroys the activity as Android does on a configuration change, without finish(). */
	protected void destroy(Activity activity) {
		// An explicit iterator is needed because matches are removed while walking; removing
		// inside a for-each loop would throw ConcurrentModificationException.
		for (Iterator<ActivityController<?>> it = controllers.iterator(); it.hasNext();) {
			ActivityController<?> controller = it.next();
			if (controller.get() == activity) {
				controller.pause().stop().destroy();
				it.remove();
			}
		}
	}

	/** Hands the activity a result as Android does when it comes back to the front: onActivityResult, then onResume. */
	protected void comeBack(Activity activity, Intent request, int resultCode, Intent data) {
		for (ActivityController<?> controller : controllers) {
			if (controller.get() == activity) {
				// Pausing before and resuming after puts onActivityResult between onPause and
				// onResume, as when an activity returns to the front.
				controller.pause();
				shadowOf(activity).receiveResult(request, resultCode, data);
				controller.resume();
			}
		}
	}

	/** Hands the finished child's result to the activity that started it, as Android does. */
	protected void returnTo(Activity parent, Activity child) throws Exception {
		// The result is read only once the child has called finish(), so a result set just before
		// finishing is included.
		waitFor(child::isFinishing);
		comeBack(parent, child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** The activity of that class that this one starts, once it is the last one started, launched in turn. */
	protected <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
		waitFor(() -> {
			// peek leaves the intent queued so the check can repeat; only getNextStartedActivity
			// below takes it off.
			Intent last = shadowOf(from).peekNextStartedActivity();
			return last != null && last.getComponent() != null && cls.getName().equals(last.getComponent().getClassName());
		});
		return launch(cls, shadowOf(from).getNextStartedActivity());
	}

	/** Stops scrolling at the list's end with the shop down, waits for the failure, then stops there again with the shop back. */
	protected void scrollEndFailingOnce(AbsListView list, Callable<Boolean> failureShown) throws Exception {
		shop.stop();
		// Calling the scroll listener with SCROLL_STATE_IDLE acts as the end of a user's scroll,
		// which is what asks the list for its next page.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(failureShown);
		// A new server is started before the second idle state, so the same list retries its load
		// against a live shop.
		startShop();
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Waits for the app's request and image threads, and runs what they post to the main looper. */
	protected static void settle() throws Exception {
		// Request threads are recognised by the default Thread-N name Java gives unnamed threads,
		// so named threads never hold up the wait.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().matches("Thread-\\d+")));
		// An already true condition still idles the main looper once, running what the finished
		// threads posted.
		waitFor(() -> true);
	}

	/** Runs the main looper until the condition holds, while the request threads work. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Idling before each check lets callbacks posted by background threads run before the
			// condition reads their effects.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** The message of the dialog. */
	protected static String message(Dialog dialog) {
		// Only an AlertDialog works here; any other Dialog throws ClassCastException.
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	/** The message of the dialog shown last. */
	protected static String message() {
		return message(ShadowDialog.getLatestDialog());
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** MainActivity after its welcome sequence, showing its five pages, with the empty cart of a new start. */
	protected MainActivity startMain() throws Exception {
		new ActivityBase().setCart(null); // the cart and its lines are static and outlive a test
		final MainActivity main = launch(MainActivity.class, new Intent());
		main.getCart().getCartItemList().clear();
		// vfBodyShow holds the five pages; waiting for all five ensures the welcome sequence is
		// over before a test taps a page button.
		waitFor(() -> main.vfBodyShow != null && main.vfBodyShow.getChildCount() == 5);
		return main;
	}
}
