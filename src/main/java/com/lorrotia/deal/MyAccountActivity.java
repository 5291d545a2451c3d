/*
 * Shows the signed-in user's name, email, level and bonus points, with buttons that open the order
 * and coupon lists. Without a login it first starts LoginActivity for a result. On return it
 * builds the screen if UserPreferences now reports a login, or else finishes with RESULT_CANCELED.
 * Name, email and level come from UserPreferences, and the bonus count is fetched asynchronously
 * with the user ID.
 */
package com.lorrotia.deal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrotia.deal.common.StringUtil;
import com.lorrotia.deal.net.ResultInfo;
import com.lorrotia.deal.net.ServiceInvoder;
import com.lorrotia.deal.ui.ActivityBase;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * The Account Activity
 */
public class MyAccountActivity extends ActivityBase{
	
	LinearLayout llTopBar;
	TextView lblUserName;
	TextView lblEmailAddress;
	TextView lblLevelText;
	TextView lblBonusCount;
	Button btnOrderList;
	Button btnCouponList;
	

	/**
	 * onActivityResult never compares against this code; only the login state decides what happens
	 * on return.
	 */
	private static final int LOGIN_REQUEST_CODE = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout and data load only when a login exists; otherwise no view is set until the
		// login result arrives.
		if(UserPreferences.isLogin()){
			initComponents();
			loadData();
		}else{
			startActivityForResult(new Intent(this, LoginActivity.class), LOGIN_REQUEST_CODE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request and result codes are not checked; the login state alone decides between building
		// the screen and cancelling.
		if(UserPreferences.isLogin()){
			initComponents();
			loadData();
		}else{
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void initComponents(){
		setContentView(R.layout.my_account);
		
		llTopBar = (LinearLayout) findViewById(R.id.llTopBar);
		SetTopBar(getString(R.string.my_account_top_bar_title), llTopBar, false, null, null);
		
		lblUserName = (TextView) findViewById(R.id.lblUserName);
		lblEmailAddress = (TextView) findViewById(R.id.lblEmailAddress);
		lblLevelText = (TextView) findViewById(R.id.lblLevelText);
		lblBonusCount = (TextView) findViewById(R.id.lblBonusCount);
		
		btnOrderList = (Button) findViewById(R.id.btnOrderList);
		btnOrderList.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		    	Bundle bundle = new Bundle();    	 
		    	bundle.putString("act", "OrderList");

		    	Intent it = new Intent(MyAccountActivity.this, OrderListActivity.class);
		    	it.putExtras(bundle);
		    	startActivity(it);
			}
			
		});
		
		btnCouponList = (Button) findViewById(R.id.btnCouponList);
		btnCouponList.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		    	Bundle bundle = new Bundle();    	 
		    	bundle.putString("act", "OrderList");

		    	Intent it = new Intent(MyAccountActivity.this, CouponListActivity.class);
		    	it.putExtras(bundle);
		    	startActivity(it);
			}
			
		});
	}
	
	private void loadData(){
		String displayName = UserPreferences.getDisplayName();
		// A null or empty display name falls back to the user ID.
		if(StringUtil.isNullOrEmpty(displayName)){
			displayName = UserPreferences.getUserID();
		}
		lblUserName.setText(displayName);
		
		CharSequence emailAddress = UserPreferences.getEmailAddress();
		// A null or empty email shows a fixed placeholder text instead.
		if(emailAddress == null||emailAddress.length() == 0){
			lblEmailAddress.setText("无");
		}else{
			lblEmailAddress.setText(emailAddress);
		}

		String levelText = UserPreferences.getLevelText();
		lblLevelText.setText(levelText);
		
		loadUserBonus();
	}
	
	private void loadUserBonus(){
		ServiceInvoder serviceInvoder = new ServiceInvoder(this, R.string.service_get_member_bonus_code, null, getString(R.string.order_common_loading)) {
			@Override
			public void onCallBack(ResultInfo result) {
				try {
					// A non-200 status or a ResultCode other than 1 leaves the bonus label
					// unchanged and shows no message.
					if(result.getResponseCode() == HttpURLConnection.HTTP_OK){
						JSONObject jsonObject = new JSONObject(result.getResult());
						int resultCode = jsonObject.getInt("ResultCode");
						if (resultCode == 1) {
							int userBonus = jsonObject.getInt("Result");
							lblBonusCount.setText(String.valueOf(userBonus));
						}
					}
				}catch (Exception e) {
					// Any exception, including malformed JSON or a missing or non-integer Result,
					// shows this fixed notice.
					showMessageBox("温馨提示","读取积分失败");
				}
			}
		};
		// The request carries only the user ID; the label is filled in later by the callback.
		serviceInvoder.asynCallService(UserPreferences.getUserID());
	}

}
