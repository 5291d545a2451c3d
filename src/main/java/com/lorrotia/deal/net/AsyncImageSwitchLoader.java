/*
 * Does the same job as the bitmap loader, but for ImageSwitcher widgets and Drawables. Downloads
 * run in ImageLoadThread, which writes into this loader's cache and posts the URL to this loader's
 * handler. Unlike the bitmap loader, a cached null here triggers a fresh download.
 */
package com.lorrotia.deal.net;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageSwitcher;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AsyncImageSwitchLoader {

	int mLoadingImageResId;
	int mNoImageResId;
	/**
	 * Worker threads write it, hence the synchronized wrapper; a null value marks a failed load.
	 */
	private Map<Object, Drawable> imageCache;
	HashMap<Object, ImageSwitcher> imageurlMap;
	Handler handler;

	public AsyncImageSwitchLoader(int loadingImageResId, int noImageResId) {
		this.mLoadingImageResId = loadingImageResId;
		this.mNoImageResId = noImageResId;

		imageCache = Collections.synchronizedMap(new HashMap<Object, Drawable>());
		imageurlMap = new HashMap<Object, ImageSwitcher>();

		handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				ImageSwitcher sview = imageurlMap.get(message.obj);
				if (sview != null) {
					Drawable drawable = imageCache.get(message.obj);
					if (drawable == null) {
						sview.setImageResource(mNoImageResId);
					} else
						sview.setImageDrawable(drawable);
				}
			}
		};

	}

	public void loadImage(ImageSwitcher switcher, String imageUrl) {
		// A switcher shown another URL no longer receives the one it asked for before.
		if (imageurlMap.get(imageUrl) != switcher)
			imageurlMap.values().remove(switcher);
		if (imageCache.containsKey(imageUrl)) {
			Drawable drawable = imageCache.get(imageUrl);
			if (drawable == null) {
				// A cached failure is retried, and the loading image is shown again meanwhile.
				ReloadImage(switcher, imageUrl);
			} else {
				switcher.setImageDrawable(drawable);
			}
		} else {
			// A URL already registered is pending, so no second thread is started for it.
			if (!imageurlMap.containsKey(imageUrl)) {
				ReloadImage(switcher, imageUrl);
			}
		}
	}

	/**
	 * The switcher must be registered before the thread starts, so that the handler can find it
	 * when the message arrives.
	 */
	private void ReloadImage(ImageSwitcher switcher, String imageUrl) {
		imageurlMap.put(imageUrl, switcher);
		// default image
		switcher.setImageResource(mLoadingImageResId);
		ImageLoadThread imgThread = new ImageLoadThread(imageUrl, imageCache,
				handler);
		Thread t = new Thread(imgThread);
		t.start();
	}
}
