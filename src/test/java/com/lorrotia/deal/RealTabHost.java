/*
 * Neither class declares an @Implementation method, so no TabHost or TabSpec call is replaced and
 * the framework's own code runs.
 */
package com.lorrotia.deal;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost and its tab specs run their own code under Robolectric, whose built-in shadow
 * finds the tab widget only through the activity, which a page still being built is not yet
 * part of.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
