/*
 * Callback pair with no arguments: one for transfer, one for display.
 */
package com.lorrotia.deal.ui;

public interface OnDisplayListner {
	public void onTransfer();
	public void onDisplay();
}
