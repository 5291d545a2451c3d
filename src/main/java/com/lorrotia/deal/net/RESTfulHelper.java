/*
 * Sends GET and POST requests with signed headers and returns the status code, reason phrase and
 * body text in a ResultInfo. Every request gets a fresh HttpClient that is shut down afterwards.
 * The shared Toffset is updated from each response's encrypted "st" header, and the next request's
 * signature uses it.
 */
package com.lorrotia.deal.net;

import android.util.Log;

import com.lorrotia.deal.common.LorrotiaApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class RESTfulHelper {

	/**
	 * Shared by every thread without synchronization. It is 0 until a response has been handled.
	 */
	public static long Toffset = 0;

	public static ResultInfo sendPostRequest(String service, ArrayList<NameValuePair> headers, String parameters) throws Exception 
	{
		return executePostRequest(service, headers, null, parameters);
	}

	public static ResultInfo sendPostRequest(String service, ArrayList<NameValuePair> headers, ArrayList<NameValuePair> params) throws Exception 
	{
		return executePostRequest(service, headers, params, null);
	}

	public static ResultInfo sendGetRequest(String service, ArrayList<NameValuePair> headers, ArrayList<NameValuePair> params) throws Exception 
	{
		return executeGetRequest(service, headers, params);
	}

	private static ResultInfo executePostRequest(String service, ArrayList<NameValuePair> headers, ArrayList<NameValuePair> params, String parameters) throws UnsupportedEncodingException{
		HttpPost request = new HttpPost(service);

		setRequestHeaders(request, headers);

		if (params != null && !params.isEmpty()) {
			// If a string body is also given, the entity below replaces this form entity; the
			// public overloads pass only one of the two.
			request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		}
		
		if (parameters != null) {
			Log.i("SERVICE", parameters);
			StringEntity entity = new StringEntity(parameters,HTTP.UTF_8);
			entity.setContentType("text/plain");
			request.setEntity(entity);
		}
		
		return executeRequest(request, service);
	}

	private static ResultInfo executeGetRequest(String service, ArrayList<NameValuePair> headers, ArrayList<NameValuePair> params) throws UnsupportedEncodingException{
		StringBuilder sbParams = new StringBuilder();
		// params must not be null. For a=1 and b=x y this builds "?a=1&b=x+y&", and the step below
		// removes the trailing "&". Only the values are URL-encoded, not the names.
		if (!params.isEmpty()) {
			sbParams.append("?");
			for (NameValuePair p : params) {
				sbParams.append(
						p.getName() + "="
								+ URLEncoder.encode(p.getValue(), "UTF-8") + "&");
			}
		}
		int lastAmp = sbParams.lastIndexOf("&");
		if (lastAmp >= 0) {
			sbParams.deleteCharAt(lastAmp);
		}
		String parameters = sbParams.toString();
		HttpGet request = new HttpGet(service + parameters);
		
		setRequestHeaders(request, headers);

		return executeRequest(request, service);
	}

	private static void setRequestHeaders(HttpRequestBase request, ArrayList<NameValuePair> headers) {
		

		request.addHeader("sid",ServiceInvoder.getCrypto().encryptAsBase64(LorrotiaApp.UserPhoneInfo.imei));
		// Local milliseconds times 10000 plus the last offset. For example, if the server's value
		// was 5000 above the local scaled time, Toffset is 5000 and is added here.
		String signature = LorrotiaApp.UserPhoneInfo.imei + "|" + (System.currentTimeMillis() * 10000 + Toffset);
		request.addHeader("signature",ServiceInvoder.getCrypto().encryptAsBase64(signature));
		if (headers != null) {
			for (NameValuePair h : headers) {
				// Caller headers are added after sid and signature, so they are added alongside
				// those headers rather than replacing them.
				request.addHeader(h.getName(), h.getValue());
			}
		}
	}

	private static ResultInfo executeRequest(HttpRequestBase request, String url){
		HttpClient httpclient = getDefaultHttpClient();
		ResultInfo result = new ResultInfo();
		try {
			Log.i("SERVICE", "Begin Request,Service:" + url);
			HttpResponse httpResponse = httpclient.execute(request);

			result.setResponseCode(httpResponse.getStatusLine()
					.getStatusCode());
			result.setMessage(httpResponse.getStatusLine().getReasonPhrase());

			HttpEntity entity = httpResponse.getEntity();
			if (entity != null) 
			{				
				InputStream instream = entity.getContent();
				// The body is read fully before the finally block shuts the connection manager
				// down.
				result.setResult(convertStreamToString(instream));
			}
			
			// server time arrives encrypted in the "st" header; keep the clock offset
			Header header= httpResponse.getHeaders("st")[0];
			String st = ServiceInvoder.getCrypto().decryptFromBase64(header.getValue());
			long serverTime = Long.parseLong(st);
			// The offset is kept in the same scaled units as the signature.
			Toffset = serverTime - System.currentTimeMillis() * 10000;
			
			Log.i("SERVICE", "End Request,Service:" + url);
			Log.i("SERVICE", result.getResult());
		} catch (ClientProtocolException err) {
			// Only protocol and I/O failures become a message on the result. Other exceptions,
			// such as from parsing the decrypted time, reach the caller.
			result.setMessage(err.getMessage());
			return result;
		} catch (IOException err) {
			result.setMessage(err.getMessage());
			return result;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return result;
	}
	

	private static HttpClient getDefaultHttpClient() 
	{
		HttpParams params = new BasicHttpParams();

		// The connect timeout is 10 seconds; a reply that stalls for 30 seconds fails.
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		HttpProtocolParams.setUseExpectContinue(params, false);

		return new DefaultHttpClient(params);
	}

	/**
	 * Builds a client that offers NT credentials for any host and port, with no timeouts set.
	 */
	@SuppressWarnings("deprecation")
	private static DefaultHttpClient getAuthenticateHttpClient()
	{
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		HttpProtocolParams.setUseExpectContinue(params, false);
	
		
		//设置认证凭据
		AuthScope authScope = new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT);
		BasicCredentialsProvider credentials = new BasicCredentialsProvider();
		credentials.setCredentials(authScope, new NTCredentials("admin", "PASSWORD_PLACEHOLDER", "DOMAIN_PLACEHOLDER", null));
		
		DefaultHttpClient httpclient = new DefaultHttpClient(params);
		httpclient.setCredentialsProvider(credentials);
		
		return httpclient;
	}
	
	private static String convertStreamToString(InputStream is)
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try 
		{
			while ((line = reader.readLine()) != null) 
			{
				// Every line, including the last, ends with "\n". Bytes are decoded with the
				// platform default charset, and a read error returns the text gathered so far.
				sb.append(line + "\n");
			}
		} 
		catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
