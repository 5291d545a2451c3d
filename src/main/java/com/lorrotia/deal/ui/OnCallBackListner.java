/*
 * Single-method callback that receives one untyped result object.
 */
package com.lorrotia.deal.ui;

public interface OnCallBackListner {
	 public void Callback(Object obj); 
}
