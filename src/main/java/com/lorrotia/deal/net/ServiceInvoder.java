/*
 * Sends a POST request whose body comes from a table of templates in a raw resource, looked up by
 * a service code and filled in with format arguments. The request runs either on the calling
 * thread or on a new background thread. The service code is the string resource passed to the
 * constructor, and it is appended to the base service URL. Asynchronous calls return their result
 * in one of two ways: the invoker stores it and posts itself to the UI thread, where run calls
 * onCallBack, or a Message is sent to a supplied Handler. The template table, base URL and Crypto
 * are cached in static fields that all instances share.
 */
package com.lorrotia.deal.net;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorrotia.deal.R;
import com.lorrotia.deal.common.Crypto;
import com.lorrotia.deal.common.LorrotiaApp;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class ServiceInvoder implements Runnable {
	/**
	 * Built lazily by getCrypto and then shared by every instance.
	 */
	private static Crypto crypto = null;
	/**
	 * Only the background runnable reads this flag, so synchronous calls always send the body
	 * unencrypted.
	 */
	public boolean needEncrypt = false;
	
	private Activity activity;
	private String Title;
	private String Message;
	private int r_service_code;
	/**
	 * The background runnable writes this just before it posts the invoker to the UI thread, and
	 * run then reads it.
	 */
	private ResultInfo Result;
	/**
	 * Maps a service code to its body template. It is loaded once, by the first getRequestBody
	 * call of any instance.
	 */
	private static HashMap<String, String> serviceList;
	
	private static String serviceUrl;
	private static String encryptKey;
	
	
	public ServiceInvoder(Activity activity, int r_service_code) {
		this.activity = activity;
		this.r_service_code = r_service_code;
	}
	
	public ServiceInvoder(Activity activity, int r_service_code,String Title,String Message) {
		this.activity = activity;
		this.r_service_code = r_service_code;
		this.Title = Title;
		this.Message = Message;
	}
	
	/**
	 * The check is not synchronized, so two threads making the first call at the same time may
	 * each build a Crypto, and the later assignment wins.
	 */
	public static Crypto getCrypto() {
		if(crypto == null) {
			initEncryptKey();
			
			String keyString = LorrotiaApp.toString(encryptKey);
			crypto = new Crypto(keyString);
		}
		
		return crypto;
	}
	
	// Builds the key by joining the tokens and substituting the LorrotiaApp values into them
	private static void initEncryptKey() {
		StringBuilder sBuilder = new StringBuilder();
		String resultString = "";
		
		// Needs LorrotiaApp.keyStrings to have at least as many entries as keyValues (10).
		// Replacements run in index order, so text inserted by an earlier one can be matched by a
		// later token.
		Object[] keyValues = new Object[] { LorrotiaApp.a, LorrotiaApp.b, LorrotiaApp.c, LorrotiaApp.d, LorrotiaApp.e, 
				LorrotiaApp.f, LorrotiaApp.g, LorrotiaApp.h, LorrotiaApp.j, LorrotiaApp.m };
		String[] keyStrings = LorrotiaApp.keyStrings;
		String[] newStrings = new String[] { "ggc", "cm", "gga", "gfg", "gfa", "gfg", "gfh", "gfe", "ggm", "bb", "je", "bh", 
				"hm", "hj", "hh", "gfa", "gfg", "gfh", "gfe", "ggm", "gff", "ggm", "gfh" };
		
		int i;
		// Joins the tokens with single spaces before the replacements below run.
		for(i = 0; i < newStrings.length; i++) {
			if(i == 0) {
				resultString += newStrings[i];
			} else {
				resultString += (" " + newStrings[i]);
			}
		}
		
		for(i = 0; i < keyValues.length; i++) {
			resultString = resultString.replace(keyStrings[i].toString(), ("" + keyValues[i]));
		}
		
		String text = "addnewchar";
		for(i = 0; i < text.length(); i++) {
			sBuilder.append(text.charAt(i));
		}
		
		text = "deletechar";
		for(i = 0; i < text.length(); i++) {
			sBuilder.append(text.charAt(i));
		}
		
		// Only resultString feeds the key, and it is lowercased after every replacement has run.
		encryptKey = resultString.toString().toLowerCase();
	}

	/**
	 * The base URL is read once and cached statically. The code is appended directly, with no
	 * separator added.
	 */
	private String getServiceUrl(String code) {
		if(serviceUrl == null) {
			serviceUrl = activity.getString(R.string.service_url);
		}
		
		return (serviceUrl + code);
	}
	
	/**
	 * Reads only the static table, so it returns templates only after some instance's
	 * getRequestBody has loaded them.
	 */
	public static String getRequestString(String key, Object... args) {
		String requestString = serviceList.get(key);
		// With no arguments the template is returned unformatted, so any '%' in it stays literal.
		if(args != null && args.length > 0) {
			requestString = String.format(requestString, args);
		}
		return requestString;
	}
	
	private String getRequestBody(String key, Object[] args) {
		if(serviceList == null) {
			serviceList = new HashMap<String, String>();
			try {
				InputStream is = activity.getResources().openRawResource(R.raw.service_requests);
				InputStreamReader irs = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(irs);
				String data = br.readLine();
				while(data != null) {					
					// Each line is split at its first '#', giving the code before it and the
					// template after it. For example, "login#{\"u\":\"%s\"}" maps "login" to
					// {"u":"%s"}. A line without '#' gives index -1, and substring then throws.
					int index = data.indexOf("#");
					String code = data.substring(0, index);
					String body = data.substring(index + 1, data.length());					
					
					// If a code appears twice, the later line replaces the earlier one.
					serviceList.put(code, body);	
					data = br.readLine();
				}
				br.close();
				irs.close();
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// An unknown code yields null. Formatting null with arguments throws, and the callers
		// catch that.
		String requestString = serviceList.get(key);
		
		if(args != null && args.length > 0) {
			requestString = String.format(requestString, args);
		}
		
		return requestString;
	}
		
	/**
	 * Shows a modal, indeterminate dialog on the calling thread, so the call must come from the UI
	 * thread. The request then runs on a new thread, which dismisses the dialog when it finishes.
	 */
	public void asynCallServiceWithProgressDialog(Object... args) {
		try {
			String code = activity.getString(r_service_code);
			String requestBody = getRequestBody(code, args);			
			Log.d("requestBody", requestBody);
			ProgressDialog progressDialog = ProgressDialog.show(activity, Title, Message,true);
			
			// Passing this as the callback routes the result through run and onCallBack on the UI
			// thread.
			ServiceRunable sr = new ServiceRunable(getServiceUrl(code), requestBody,progressDialog,this,activity);		
			
			Thread thread = new Thread(sr);
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void asynCallService(Object... args) {		
		try {
			String code = activity.getString(r_service_code);
			String requestBody = getRequestBody(code, args);	
			
			
			ServiceRunable sr = new ServiceRunable(getServiceUrl(code), requestBody,null,this,activity);		
			
			Thread thread = new Thread(sr);
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The Handler variant delivers the result as a Message whose what field is the resource id
	 * r_service_code.
	 */
	public void asynCallServiceWithProgressDialog(Handler handler,Object... args) {
		try {
			String code = activity.getString(r_service_code);
			String requestBody = getRequestBody(code, args);
			ProgressDialog progressDialog = ProgressDialog.show(activity, Title, Message,true);
			ServiceRunable sr = new ServiceRunable(r_service_code,getServiceUrl(code), requestBody,progressDialog,handler,activity);		
			Thread thread = new Thread(sr);
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void asynCallService(Handler handler,Object... args) {		
		try {
			String code = activity.getString(r_service_code);
			String requestBody = getRequestBody(code, args);			
			ServiceRunable sr = new ServiceRunable(r_service_code,getServiceUrl(code), requestBody,null,handler,activity);			
			Thread thread = new Thread(sr);
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on the calling thread and calls onCallBack directly there. Exceptions from the request
	 * or from the callback are printed and swallowed.
	 */
	public void synCallService(Object... args) {
		try {
			String code = activity.getString(r_service_code);
			String requestBody = getRequestBody(code, args);
			Result = RESTfulHelper.sendPostRequest(getServiceUrl(code), null, requestBody);
			onCallBack(Result);
		} catch (Exception e) {			
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null on any exception, including a missing template.
	 */
	public ResultInfo synCallServiceWithResult(Object... args) {
		try {
			String code = activity.getString(r_service_code);
			String requestBody = getRequestBody(code, args);
			return RESTfulHelper.sendPostRequest(getServiceUrl(code), null, requestBody);
			
		} catch (Exception e) {			
			return null;
		}
	}

	@Override
	public void run() {
		// Runs on the UI thread through runOnUiThread and reads the Result set by ServiceRunable.
		onCallBack(Result);
	}
	
	/**
	 * Does nothing by default; subclasses override it to receive results.
	 */
	public void onCallBack(ResultInfo result) { }
	
	/**
	 * An inner class, so it reads the outer needEncrypt at run time rather than when it is
	 * constructed.
	 */
	class ServiceRunable implements Runnable {
		private String serviceUrl;
		private String requestBody;
		private ProgressDialog progressDialog;
		private ServiceInvoder serviceCallBack;
		private Handler handler;
		private Activity activity;
		private int r_service_code;
		
		public ServiceRunable(String serviceUrl, String requestBody,ProgressDialog progressDialog,ServiceInvoder serviceCallBack,Activity activity) {
			this.serviceUrl = serviceUrl;
			this.requestBody = requestBody;
			this.progressDialog = progressDialog;
			this.serviceCallBack = serviceCallBack;
			this.activity = activity;
		}
		
		public ServiceRunable(int r_service_code, String serviceUrl, String requestBody,ProgressDialog progressDialog,Handler handler,Activity activity) {
			this.serviceUrl = serviceUrl;
			this.requestBody = requestBody;
			this.progressDialog = progressDialog;
			this.handler = handler;
			this.activity = activity;
			this.r_service_code = r_service_code;
		}
		
		@Override
		public void run() {
			ResultInfo resultInfo = null;
			try {				
				if(needEncrypt) {
					requestBody = getCrypto().encryptAsBase64(requestBody);
				}

				resultInfo = RESTfulHelper.sendPostRequest(serviceUrl, null, requestBody);
			} catch (Exception e) { 
				resultInfo = new ResultInfo();
				resultInfo.setResponseCode(-1);
				resultInfo.setResult(e.toString());
				resultInfo.setMessage("服务器发生错误，请稍候重试。");				
			} finally {
				if(progressDialog != null) {
					progressDialog.dismiss();
				}
				
				// The callback takes precedence over the handler. A runnable built with neither
				// only dismisses the dialog.
				if(serviceCallBack != null) {
					serviceCallBack.Result = resultInfo;
					activity.runOnUiThread(serviceCallBack);
				} else if(handler != null) {
					Message m = new Message();
					// Tagging what with the resource id lets one Handler tell results from
					// different services apart.
					m.what = r_service_code;
					
					Bundle data = new Bundle();
					// Copies the three result fields into the Bundle keys "Result", "ResponseCode"
					// and "Message".
					data.putString("Result", resultInfo.getResult());
					data.putInt("ResponseCode", resultInfo.getResponseCode());
					data.putString("Message", resultInfo.getMessage());
					
					m.setData(data);
					
					handler.sendMessage(m);
				}
			}
		}
		
	}
}
