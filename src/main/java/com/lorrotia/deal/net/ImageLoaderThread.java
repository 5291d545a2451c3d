/*
 * Fetches a bitmap for the URL held in an ImageView's tag, caches it keyed by that view, and sends
 * the view itself as the message object, so the handler can find both.
 */
package com.lorrotia.deal.net;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.util.HashMap;

public class ImageLoaderThread extends Thread {
	private ImageView m_imageView;

	private Handler m_Handler;
	private HashMap<ImageView, Bitmap> m_imageCache;

	public ImageLoaderThread(ImageView imageView, Handler handler,
			HashMap<ImageView, Bitmap> imageCache) {

		this.m_imageCache = imageCache;
		this.m_imageView = imageView;
		this.m_Handler = handler;
	}

	@Override
	public void run() {
		try {
			// The tag must be set before start; a null tag throws here and is caught below, so
			// nothing is cached or sent.
			String imageUrl = m_imageView.getTag().toString();
			Bitmap bitmap = WebResourceUtil.loadBitmapByHttpGet(imageUrl);
			
			if (bitmap == null) 
			{
				Log.i("ImageFailed", imageUrl);
			}
			else
			{
				Log.i("ImageOK", imageUrl);
			}
			// Null is cached too when the download fails.
			m_imageCache.put(m_imageView, bitmap);
			Message message = m_Handler.obtainMessage(0, m_imageView);
			m_Handler.sendMessage(message);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
