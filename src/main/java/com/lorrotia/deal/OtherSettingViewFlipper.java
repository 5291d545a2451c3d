/*
 * A settings page, inflated into a ViewFlipper, whose rows open the category, account, help, login
 * and register screens, start a QR or product barcode scan, or log out. Its context must be an
 * ActivityBase: every screen is launched through that activity, and login state is read from its
 * UserPreferences. updateStatus swaps the login and register rows for the logout row based on that
 * state. It runs after setup, after a confirmed logout, and from both OnDisplayListner callbacks.
 */
package com.lorrotia.deal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.lorrotia.deal.ui.ActivityBase;
import com.lorrotia.deal.ui.OnDisplayListner;

public class OtherSettingViewFlipper extends ViewFlipper implements
		OnDisplayListner {

	LinearLayout llTopBar, llMyAccount, llHelpCenter, llLogout, llLogin,
			llServicePhone, llCategory, llRegister;
	LinearLayout llscanner, llQRscanner;
	ActivityBase currentActivity;

	public OtherSettingViewFlipper(Context context) {
		super(context);
		// The cast fails with ClassCastException if the view is created from a context that is not
		// an ActivityBase.
		currentActivity = (ActivityBase) context;
		initComponents();

	}

	private void initComponents() {
		// Inflating into this view means the findViewById calls below search the settings layout.
		currentActivity.getLayoutInflater().inflate(R.layout.other_setting,
				this);
		llTopBar = (LinearLayout) findViewById(R.id.llTopBar);
		llMyAccount = (LinearLayout) findViewById(R.id.llMyAccount);
		llHelpCenter = (LinearLayout) findViewById(R.id.llHelpCenter);
		llServicePhone = (LinearLayout) findViewById(R.id.llServicePhone);
		llLogout = (LinearLayout) findViewById(R.id.llLogout);
		llLogin = (LinearLayout) findViewById(R.id.llLogin);
		llCategory = (LinearLayout) findViewById(R.id.llCategory);
		llRegister = (LinearLayout) findViewById(R.id.llRegister);
		llscanner= (LinearLayout) findViewById(R.id.llscanner);
		llQRscanner=(LinearLayout) findViewById(R.id.llQRscanner);
		
		// Uses a seven-argument SetTopBar overload, unlike the five-argument one used by the
		// activities.
		currentActivity.SetTopBar(
				currentActivity.getString(R.string.other_setting_topbar_title),
				llTopBar, false, "", false, "", null);

		llCategory.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent category = new Intent(currentActivity, CategoryActivity.class);
				currentActivity.startActivity(category);
			}
		});

		llMyAccount.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent account = new Intent(currentActivity,MyAccountActivity.class);
				// Results return to the hosting activity. Account and login share LOGIN_REQUEST_CODE,
				// register uses REGISTER_REQUEST_CODE, and both scans use PRODUCT_BARCODE.
				currentActivity.startActivityForResult(account, MainActivity.LOGIN_REQUEST_CODE);
			}
		});
		llHelpCenter.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				Intent helpCenter = new Intent(currentActivity,HelpCenterActivity.class);
				currentActivity.startActivity(helpCenter);

			}
		});

		llServicePhone.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			}
		});
		llQRscanner.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				// An implicit SCAN action that any installed scanner app may answer. SCAN_MODE
				// asks for QR codes here and for product barcodes in the row below.
				Intent intent = new Intent("com.google.zxing.client.android.SCAN");
				intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
				currentActivity.startActivityForResult(intent, MainActivity.PRODUCT_BARCODE);				
			}
			
		});

		llscanner.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent("com.google.zxing.client.android.SCAN");

				intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
				currentActivity.startActivityForResult(intent, MainActivity.PRODUCT_BARCODE);


			}
		});
		 

		llLogout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				confirmLogout();
			}
		});

		llLogin.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent login = new Intent(currentActivity, LoginActivity.class);
				currentActivity.startActivityForResult(login, MainActivity.LOGIN_REQUEST_CODE);
			}
		});

		llRegister.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent register = new Intent(currentActivity, RegisterActivity.class);
				currentActivity.startActivityForResult(register, MainActivity.REGISTER_REQUEST_CODE);
			}
		});
		updateStatus();
	}

	/**
	 * Nothing changes unless the user confirms. The positive button logs out, shows a toast and
	 * refreshes the rows; the negative button only closes the dialog.
	 */
	protected void confirmLogout() {
		new AlertDialog.Builder(currentActivity).setTitle("提示")
				.setMessage("是否注销登录?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						currentActivity.UserPreferences.logout(currentActivity);
						currentActivity.showToastMessage(R.string.other_setting_logout_ok);
						updateStatus();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}
	
	/**
	 * When logged in, only logout is visible. When logged out, logout is hidden and both login and
	 * register are shown.
	 */
	public void updateStatus() {
		if (currentActivity.UserPreferences.isLogin()) {
			llLogout.setVisibility(View.VISIBLE);
			llLogin.setVisibility(View.GONE);
			llRegister.setVisibility(View.GONE);
		} else {
			llLogout.setVisibility(View.GONE);
			llLogin.setVisibility(View.VISIBLE);
			llRegister.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Both display callbacks refresh the rows, so a login or logout finished on another screen
	 * shows up when this page appears again.
	 */
	public void onDisplay() {
		updateStatus();
	}


	public void onTransfer() {
		updateStatus();
	}




}
