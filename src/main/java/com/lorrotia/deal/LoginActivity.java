/*
 * Signs a user in and reports success to the caller through RESULT_OK. If UserPreferences already
 * reports a login, onCreate finishes at once with RESULT_OK; otherwise it builds the form. A tap
 * on login checks both fields, disables the button and sends the user name and password through a
 * single lazily created ServiceInvoder. Its callback re-enables the button, saves the returned
 * user record together with the remember-me choice into UserPreferences, and finishes. A
 * successful registration started from here also ends this activity with RESULT_OK.
 */
package com.lorrotia.deal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrotia.deal.common.StringUtil;
import com.lorrotia.deal.net.ResultInfo;
import com.lorrotia.deal.net.ServiceInvoder;
import com.lorrotia.deal.ui.ActivityBase;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends ActivityBase {
	
	//using this constant to check the flow of the 
	//register intent
	public static final int REQUEST_CODE_REGISTER = 0;
	
	LinearLayout llTopBar;
	EditText txtUserName;
	EditText txtPassword;
	CheckBox ckbRememberMe;
	Button btnLogin;
	Button btnRegister;
	TextView lnkForgetPassword;
	
	//Define the service invoker for login
 	ServiceInvoder loginServiceInvoker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Check if current user already login
		if(UserPreferences.isLogin()){
			//set current result ok 
			setResult(RESULT_OK);
			//every pre-requirement is ok return to the caller page
			finish();
		}else{
			// The content view and listeners exist only on this branch; on the logged-in path the
			// activity finishes before any field is assigned.
			initComponents();
		}
	}
	
	/**
	 * Initialize the components of the this acitity
	 */
	private void initComponents() {
		setContentView(R.layout.login);
		
		llTopBar = (LinearLayout) findViewById(R.id.llTopBar);
		setTopBar(R.string.login_top_bar_title, llTopBar);
		
		txtUserName = (EditText) findViewById(R.id.txtUserName);
		txtPassword = (EditText) findViewById(R.id.txtPassword);
		
		ckbRememberMe = (CheckBox) findViewById(R.id.ckbRememberMe);
		
		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				executeLogin();
			}
		});
		
		btnRegister = (Button) findViewById(R.id.btnRegister);
		btnRegister.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(v.getContext(), RegisterActivity.class);
				// The result comes back to onActivityResult under REQUEST_CODE_REGISTER.
				startActivityForResult(it, REQUEST_CODE_REGISTER);
			}
		});
		
		lnkForgetPassword = (TextView) findViewById(R.id.lnkForgetPassword);
		lnkForgetPassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(v.getContext(), HelpDetailActivity.class);
		    	Bundle bundle = new Bundle(); 
		    	// The value is stored with putDouble, so it sits in the extras as a double, not an
		    	// int.
		    	bundle.putDouble("id", 30);
		    	it.putExtras(bundle);
		    	startActivity(it);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any other result, such as a cancelled registration, leaves this form open.
		if ((requestCode == REQUEST_CODE_REGISTER)&&(resultCode == RESULT_OK)) {
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Execute login
	 */
	private void executeLogin(){
		// The button stays disabled from submission until the service callback runs, so repeated
		// taps send only one request.
		if(!btnLogin.isEnabled()){
			return;
		}
		
		// The user name is trimmed but the password is not, so surrounding spaces stay part of the
		// password, while a user name made only of spaces counts as empty.
		String username = txtUserName.getText().toString().trim();
		String password = txtPassword.getText().toString();
		
		//Check if user name is empty
		if(StringUtil.isNullOrEmpty(username)){
			Shake(txtUserName, LoginActivity.this);
			showToastMessage(R.string.login_msg_username_is_empty);
			txtUserName.requestFocus();
			return;
		}
		
		
		//Check if password is empty
		if(StringUtil.isNullOrEmpty(password)){
			Shake(txtPassword, LoginActivity.this);
			showToastMessage(R.string.login_msg_password_is_empty);
			txtPassword.requestFocus();
			return;
		}
		
		//Disable login button
		btnLogin.setEnabled(false);
		
		// The button is disabled only just before this call; the validation returns above leave it
		// enabled.
		getLoginServiceInvoker().asynCallServiceWithProgressDialog(username, password);				
	}
	
	/**
	 * Get Login service invoker
	 * and implement the callback method for getting the response from server 
	 */
	private ServiceInvoder getLoginServiceInvoker(){
		// One invoker is built on first use and reused for every later attempt.
		if(loginServiceInvoker != null){
			return loginServiceInvoker;
		}
		
		loginServiceInvoker = new ServiceInvoder(this, R.string.service_login_code, null, getString(R.string.login_msg_is_logining)) {
			@Override
			public void onCallBack(ResultInfo result) {
				//enable login button
				btnLogin.setEnabled(true);
				//Check the response status code
				if (!(result.getResponseCode() == HttpURLConnection.HTTP_OK)) {
					// A non-200 response shows the invoker's message and leaves the form open for
					// another try, because the button was already re-enabled above.
					showMessageBox(result.getMessage());
					return;
				}else{
					try {
						JSONObject resultJSONObject = new JSONObject(result.getResult());
						int resultCode = resultJSONObject.getInt("ResultCode");
						if(resultCode == 1){
							JSONObject userJsonObject = resultJSONObject.getJSONObject("Result");
							// org.json's getJSONObject returns the stored object, so the
							// RememberMe flag added here is part of the object passed to
							// updateUserPreferences on the next line.
							userJsonObject.put("RememberMe", ckbRememberMe.isChecked());
							UserPreferences.updateUserPreferences(resultJSONObject.getJSONObject("Result"));
							showToastMessage(R.string.login_msg_login_ok);
							setResult(RESULT_OK);
							finish();
						}else{
							// Any ResultCode other than 1 counts as a failure and shows the
							// server's ErrorMessage.
							showMessageBox(resultJSONObject.getString("ErrorMessage"));
						}
					} catch (JSONException e) {
						// A malformed body only logs the stack trace; no message is shown, and the
						// button is already enabled again.
						e.printStackTrace();
					}	
				}

			}
		};
		return loginServiceInvoker;
	}
}
