/*
 * A mutable holder with no logic: the setters store what the caller passes and the getters return
 * it unchanged.
 */
package com.lorrotia.deal.net;

/**
 * One service reply: the HTTP status (0 until a reply arrives), the body and the reason phrase or
 * error message.
 */
public class ResultInfo {
	private int responseCode;
	private String result;
	private String message;

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
