/*
 * A screen with a test button, plus two static helpers that fetch the same fixed address over HTTP
 * and return the body as text. One helper uses HttpURLConnection and the other uses Apache
 * HttpClient. Both read the body through GetResponseStringFormatContent and return an empty string
 * on failure.
 */
package com.lorrotia.deal;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorrotia.deal.ui.ActivityBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class TestActivity extends ActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test);
        Button btnTest = (Button)findViewById(R.id.btnTest);
        TextView tvUrl = (TextView)findViewById(R.id.tvURL);
        TextView tvHttpClient = (TextView)findViewById(R.id.tvHttpClient);
        
        btnTest.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
	}
	
	/**
	 * On success it returns the body. On MalformedURLException or IOException it prints the trace
	 * and falls through to return an empty string. The finally block disconnects in both cases.
	 */
	public static String testUrlConnection(){
		URL url;
		HttpURLConnection urlConnection = null;
		try {
			url = new URL("http://10.130.170.73/");
			urlConnection = (HttpURLConnection)url.openConnection();  
			InputStream in = urlConnection.getInputStream(); 
			StringBuilder sBuilder = GetResponseStringFormatContent(in); 
			in.close();
			return sBuilder.toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}   
		finally
	    {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
	    }
	    return "";
	}
	
	/**
	 * Works like testUrlConnection but goes through DefaultHttpClient. The body is returned
	 * whatever the status code.
	 */
	public static String testHttpClient(){
		try { 
			HttpClient httpClient = new DefaultHttpClient(); 
			HttpGet httpRequest = new HttpGet("http://10.130.170.73/"); 
			HttpResponse httpResponse = httpClient.execute(httpRequest); 
			HttpEntity httpEntity = httpResponse.getEntity(); 
			InputStream is = httpEntity.getContent(); 
			StringBuilder sBuilder = GetResponseStringFormatContent(is); 
			is.close();
			return sBuilder.toString();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		return "";
	}
	
	/**
	 * Reads the body line by line and adds "\n" after each line, so the text always ends with a
	 * newline and any "\r\n" endings become "\n". An empty stream gives an empty builder. Closing
	 * the reader also closes the stream, so the caller's later close is a second close.
	 */
	private static StringBuilder GetResponseStringFormatContent(InputStream is) throws IOException {
		InputStreamReader inReader = new InputStreamReader(is);
		BufferedReader bfReader = new BufferedReader(inReader);
		String lineString = bfReader.readLine();   
		StringBuilder sBuilder = new StringBuilder();   
		while (lineString != null) {     
			sBuilder.append(lineString + "\n");     
			lineString = bfReader.readLine();  
		}
		bfReader.close();
		inReader.close();
		return sBuilder;
	}
}
