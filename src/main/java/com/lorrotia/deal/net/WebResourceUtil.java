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

/**
 * Every loader returns null on failure instead of throwing.
 */
public class WebResourceUtil {
	public static Drawable loadImageFromUrl(String url) {
		InputStream is = null;
		Drawable d = null;

		try {
			URL imaegUrl = new URL(url);
			is = (InputStream) imaegUrl.getContent();
			d = Drawable.createFromStream(is, "src");
			// Nulling after closing keeps the finally block from closing the stream a second time.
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

		return d;
	}

	public static Bitmap loadImageFromUrl2(String url) {
		InputStream is = null;
		Bitmap d = null;

		try {
			URL imaegUrl = new URL(url);
			is = (InputStream) imaegUrl.getContent();
			d = BitmapFactory.decodeStream(is);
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

		return d;
	}
	
	public static Bitmap loadImageFromUrl3(String url) {
		HttpGet request = new HttpGet(url);
		HttpClient httpclient = getDefaultHttpClient();
		Bitmap b = null;
		try{
	        HttpResponse httpResponse = httpclient.execute(request);
	        HttpEntity entity = httpResponse.getEntity();
	        
	        // A response without a body yields null rather than an empty bitmap.
	        if (entity == null) return null;
	        InputStream instream = entity.getContent();
	        b = BitmapFactory.decodeStream(instream);
	        return b;
		} catch (ClientProtocolException cpe) {
			cpe.printStackTrace();
		} catch (IOException ie) {
			ie.printStackTrace();
		} finally {
            // Each call creates its own client, and shutting it down here releases its connections
            // on every path. The bitmap is already decoded before this runs.
            httpclient.getConnectionManager().shutdown();
        }
		
		return null;
	}
	
	public static Drawable loadImageFromUrl4(String url) {
		HttpGet request = new HttpGet(url);
		HttpClient httpclient = getDefaultHttpClient();
		Drawable d = null;
		try{
	        HttpResponse httpResponse = httpclient.execute(request);
	        HttpEntity entity = httpResponse.getEntity();
	        
	        if (entity == null) return null;
	        InputStream instream = entity.getContent();
	        d = Drawable.createFromStream(instream, url);
	        return d;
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
	 * A new client per call, using HTTP/1.1, UTF-8 content and no Expect: 100-continue handshake.
	 */
	private static HttpClient getDefaultHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpProtocolParams.setUseExpectContinue(params, false);

        DefaultHttpClient httpclient = new DefaultHttpClient(params);

        return httpclient;
    }
}
