/*
 * Extends SimpleAdapter's binding so that image values starting with "http" load through an
 * AsyncImageLoader built from the two drawable ids passed in. Any other value keeps
 * SimpleAdapter's own handling.
 */
package com.lorrotia.deal.ui;

import android.content.Context;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.lorrotia.deal.R;
import com.lorrotia.deal.net.AsyncImageLoader;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter whose image views show the http URLs bound to them.
 */
public class WebImageSimpleAdapter extends SimpleAdapter {
	private AsyncImageLoader imageLoader;

	public WebImageSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		this(context, data, resource, from, to, R.drawable.loadings, R.drawable.noimgs);
	}

	public WebImageSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to,
			int loadingImageResId, int noImageResId) {
		super(context, data, resource, from, to);
		imageLoader = new AsyncImageLoader(loadingImageResId, noImageResId);
	}

	@Override
	public void setViewImage(ImageView v, String value) {
		// "https" addresses pass too, as they start with "http". Other text goes to SimpleAdapter,
		// which reads it as a resource id, or failing that as a URI.
		if (value.startsWith("http")) {
			imageLoader.loadImage(v, value);
		} else {
			super.setViewImage(v, value);
		}
	}
}
