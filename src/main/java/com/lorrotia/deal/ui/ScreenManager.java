/*
 * Keeps one static, app-wide stack that callers push to and remove from. currentActivity reads its
 * top, and gotoActivity searches it from the top down, always launching from that top activity.
 */
package com.lorrotia.deal.ui;

import android.app.Activity;
import android.content.Intent;

import java.util.Stack;

/**
 * The stack of open activities, the newest on top.
 */
public class ScreenManager {
	private static final Stack<Activity> activityStack = new Stack<Activity>();

	public static void pushActivity(Activity activity) {
		activityStack.push(activity);
	}

	public static void removeActivity(Activity activity) {
		// Removes the first equal entry only; an activity not on the stack leaves it unchanged.
		activityStack.remove(activity);
	}

	public static Activity currentActivity() {
		return activityStack.isEmpty() ? null : activityStack.lastElement();
	}

	/**
	 * Brings the open activity of that class forward, closing those above it, and returns it; an
	 * activity not open is started, and null returned.
	 */
	public static Activity gotoActivity(Class<?> cls) {
		// At least one activity must be on the stack, since every intent below is started from
		// current.
		Activity current = currentActivity();
		for (int i = activityStack.size() - 1; i >= 0; i--) {
			Activity activity = activityStack.get(i);
			if (activity.getClass().equals(cls)) {
				// CLEAR_TOP with SINGLE_TOP closes the activities above the found one and delivers
				// the intent to it instead of creating a new instance.
				current.startActivity(new Intent(current, cls).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
				return activity;
			}
		}
		current.startActivity(new Intent(current, cls));
		return null;
	}
}
