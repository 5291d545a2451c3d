/*
 * Downloads one Drawable by HTTP GET and stores it in a shared cache under its URL. It then sends
 * the URL as the message object to a handler, which looks the Drawable up in that same cache. It
 * stores null when the download returns nothing.
 */
package com.lorrotia.deal.net;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Map;

public class ImageLoadThread extends Thread {

	String imageUrl;
	Map<Object, Drawable> imageCache;
	Handler handler;

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String value) {
		this.imageUrl = value;
	}

	public Handler getCallBack() {
		return handler;
	}

	public void setCallBack(Handler callBack) {
		this.handler = callBack;
	}

	public Map<Object, Drawable> getImageCache() {
		return imageCache;
	}

	public void setImageCache(Map<Object, Drawable> cache) {
		this.imageCache = cache;
	}

	public ImageLoadThread(String imgUrl,
			Map<Object, Drawable> imgCache, Handler callBack) {
		this.setImageUrl(imgUrl);
		this.setImageCache(imgCache);
		this.setCallBack(callBack);
	}

	@Override
	public void run() {
		try {
			Drawable drawable = WebResourceUtil.loadDrawableByHttpGet(imageUrl);
			if (drawable == null) 
			{
				Log.i("LoadImageFailed", imageUrl);
			}
			// Null is stored on failure, so the receiver sees the key and can react to the missing
			// image.
			imageCache.put(imageUrl, drawable);
			Message message = handler.obtainMessage(0, imageUrl);
			handler.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
