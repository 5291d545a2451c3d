/*
 * Downloads an image from a URL and decodes it into a Drawable or a Bitmap, using either
 * URL.getContent or an Apache HttpClient GET. Each loader prints the stack trace of a URL or I/O
 * error and returns null, and all network work runs on the calling thread. The HttpClient loaders
 * build a new client per call and shut down its connection manager afterwards.
 */
package com.lorrotia.deal.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class WebResourceUtil {
	public static Drawable loadImageFromUrl(String url) {
		InputStream is = null;
		Drawable drawable = null;

		try {
			URL imageUrl = new URL(url);
			is = (InputStream) imageUrl.getContent();
			drawable = Drawable.createFromStream(is, "src");
			is.close();
			is = null;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		return drawable;
	}

	public static Bitmap loadBitmapFromUrl(String url) {
		InputStream is = null;
		Bitmap bitmap = null;

		try {
			URL imageUrl = new URL(url);
			is = (InputStream) imageUrl.getContent();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
			is = null;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		return bitmap;
	}
	
	public static Bitmap loadBitmapByHttpGet(String url) {
		HttpGet request = new HttpGet(url);
		HttpClient httpclient = getDefaultHttpClient();
		try{
	        HttpResponse httpResponse = httpclient.execute(request);
	        HttpEntity entity = httpResponse.getEntity();
	        
	        // A response without an entity gives null.
	        if (entity == null) return null;
	        InputStream instream = entity.getContent();
	        // The stream is fully decoded before the return completes. This matters because the
	        // finally block shuts down the connection manager, which releases the connection.
	        return BitmapFactory.decodeStream(instream);
		} catch (ClientProtocolException cpe) {
			cpe.printStackTrace();
		} catch (IOException ie) {
			ie.printStackTrace();
		} finally {
            httpclient.getConnectionManager().shutdown();
        }
		
		return null;
	}
	
	public static Drawable loadDrawableByHttpGet(String url) {
		HttpGet request = new HttpGet(url);
		HttpClient httpclient = getDefaultHttpClient();
		try{
	        HttpResponse httpResponse = httpclient.execute(request);
	        HttpEntity entity = httpResponse.getEntity();
	        
	        if (entity == null) return null;
	        InputStream instream = entity.getContent();
	        // The URL is used as the source name for the Drawable.
	        return Drawable.createFromStream(instream, url);
		} catch (ClientProtocolException cpe) {
			cpe.printStackTrace();
		} catch (IOException ie) {
			ie.printStackTrace();
		} finally {
            httpclient.getConnectionManager().shutdown();
        }
		
		return null;
	}
	
	/**
	 * Configures HTTP/1.1 with a UTF-8 content charset, and turns off Expect: 100-continue so the
	 * request is sent without waiting for an interim response.
	 */
	private static HttpClient getDefaultHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpProtocolParams.setUseExpectContinue(params, false);

        return new DefaultHttpClient(params);
    }
}
