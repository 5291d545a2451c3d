/*
 * A static pass-through to WebResourceUtil.loadBitmapFromUrl that returns its bitmap unchanged.
 */
package com.lorrotia.deal.ui;

import android.graphics.Bitmap;

import com.lorrotia.deal.net.WebResourceUtil;

/**
 * Loads an image on the calling thread.
 */
public class WebImageBuilder {
	/** The image at the URL, or null when it can't be had. */
	public static Bitmap returnBitMap(String url) {
		return WebResourceUtil.loadBitmapFromUrl(url);
	}
}
