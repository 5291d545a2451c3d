/*
 * Loads bitmaps into ImageView widgets on one new thread per uncached URL and caches every result
 * by URL, including null for a failed load. loadImage draws a cached bitmap at once; otherwise it
 * registers the view, shows the loading image and starts a download that stores its result and
 * posts the URL to the handler. The handler draws the result into whichever view is still
 * registered for that URL.
 */
package com.lorrotia.deal.net;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.lorrotia.deal.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AsyncImageLoader {

	int mLoadingImageResId;
	int mNoImageResId;
	/**
	 * Synchronized because download threads write it. A cached null counts as present, so that URL
	 * shows the no-image resource and is never fetched again.
	 */
	private Map<Object, Bitmap> imageCache;
	/**
	 * Maps a URL to the view waiting for it. Once a URL is here, no second download starts. A
	 * second view asking for the same pending URL is not registered, so it gets neither the
	 * placeholder nor the result.
	 */
	HashMap<Object, ImageView> imageurlMap;
	Handler handler;

	public AsyncImageLoader() {
		this(R.drawable.loadings, R.drawable.noimgs);
	}

	public AsyncImageLoader(int loadingImageResId, int noImageResId) {
		this.mLoadingImageResId = loadingImageResId;
		this.mNoImageResId = noImageResId;

		imageCache = Collections.synchronizedMap(new HashMap<Object, Bitmap>());
		imageurlMap = new HashMap<Object, ImageView>();

		// Built without a Looper argument, so messages are handled on the thread that created the
		// loader.
		handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				ImageView sview = imageurlMap.get(message.obj);
				if (sview != null) {
					Bitmap bitmap = imageCache.get(message.obj);
					if (bitmap == null) {
						sview.setImageResource(mNoImageResId);
					} else
						sview.setImageBitmap(bitmap);
				}
			}
		};

	}

	public void loadImage(ImageView imageView, String imageUrl) {
		// A view reused for another URL no longer receives the one it asked for before.
		if (imageurlMap.get(imageUrl) != imageView)
			imageurlMap.values().remove(imageView);
		if (imageCache.containsKey(imageUrl)) {
			Bitmap bitmap = imageCache.get(imageUrl);
			if (bitmap == null) {
				imageView.setImageResource(mNoImageResId);
			} else {
				imageView.setImageBitmap(bitmap);
			}
		} else {
			final String url = imageUrl;
			if (!imageurlMap.containsKey(url)) {
				imageurlMap.put(url, imageView);
				// default image
				imageView.setImageResource(mLoadingImageResId);
				// create thread
				new Thread() {
					@Override
					public void run() {
						try {
							Bitmap bitmap = WebResourceUtil
									.loadBitmapFromUrl(imageUrl);
							
							if (bitmap == null) 
							{
								Log.i("ImageFailed", imageUrl);
							}
							else
							{
								Log.i("ImageOK", imageUrl);
							}
							// Stores null as well, so the handler shows the no-image resource.
							imageCache.put(imageUrl, bitmap);
							Message message = handler.obtainMessage(0, imageUrl);
							handler.sendMessage(message);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		}
	}
}
