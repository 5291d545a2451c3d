/*
 * Collects the registration form, checks it field by field, and sends it to the register service.
 * Clicking the register button or the top bar's action runs the same validation chain. The first
 * failing check shows its message and, in most branches, moves focus to that field. When all
 * checks pass, the button is disabled and the fields go through a cached ServiceInvoder. Its
 * callback re-enables the button, saves the returned user data, and on success finishes with
 * RESULT_OK.
 */
package com.lorrotia.deal;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lorrotia.deal.common.StringUtil;
import com.lorrotia.deal.net.ResultInfo;
import com.lorrotia.deal.net.ServiceInvoder;
import com.lorrotia.deal.ui.ActivityBase;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends ActivityBase {
    EditText txtUserName;
    EditText txtCellPhone;
    EditText txtEmail;
    EditText txtPassword;
    EditText txtConfirmPassword;
    EditText txtRecommandName;
    EditText txtActivityCode;
    CheckBox ckbAgreeLicence;
    Button btnRegister;
    LinearLayout llTopBar;
    ServiceInvoder registerServiceInvoker;

    /**
     * One listener instance serves both btnRegister and the top bar, so either control leads to
     * doRegister.
     */
    View.OnClickListener registerOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doRegister();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initCompoments();
    }

    private void initCompoments() {
        setContentView(R.layout.register);

        // 初始化控制屏幕的控件
        txtUserName = (EditText) findViewById(R.id.txtUserName);
        txtCellPhone = (EditText) findViewById(R.id.txtCellPhone);
        txtEmail = (EditText) findViewById(R.id.txtEmail);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        txtConfirmPassword = (EditText) findViewById(R.id.txtConfirmPassword);
        txtRecommandName = (EditText) findViewById(R.id.txtRecommandName);
        txtActivityCode = (EditText) findViewById(R.id.txtActivityCode);
        ckbAgreeLicence = (CheckBox) findViewById(R.id.ckbAgreeLicence);
        btnRegister = (Button) findViewById(R.id.btnRegister);

        llTopBar = (LinearLayout) findViewById(R.id.llTopBar);
        // The top bar gets registerOnClickListener as its handler, the same one set on btnRegister
        // on the next line.
        SetTopBar("新用户注册", llTopBar, true, "登录", true, "完成", registerOnClickListener);
        btnRegister.setOnClickListener(registerOnClickListener);
    }

    /**
     * The checks form an else-if chain, so only the first failing rule is reported. For example,
     * an empty user name together with mismatched passwords shows only the user-name message.
     * Email and activity code are optional: they are checked only when non-empty after trimming.
     */
    protected void doRegister() {
        String userName = txtUserName.getText().toString().trim();
        String cellPhone = txtCellPhone.getText().toString().trim();
        String email = txtEmail.getText().toString().trim();
        // Passwords are not trimmed, so leading or trailing spaces count toward the length and
        // must also appear in the confirmation.
        String password = txtPassword.getText().toString();
        String confirmPassword = txtConfirmPassword.getText().toString();
        String recommandName = txtRecommandName.getText().toString().trim();
        String activityCode = txtActivityCode.getText().toString().trim();
        if (StringUtil.isNullOrEmpty(userName)) {
            showMessageBox(R.string.register_msg_username_is_empty);
            txtUserName.requestFocus();
        } else if (!StringUtil.isValidateUserName(userName)) {
            showMessageBox(R.string.register_msg_username_wrong_format);
            txtUserName.requestFocus();
        } else if (StringUtil.isNullOrEmpty(cellPhone)) {
            showMessageBox(R.string.register_msg_cell_is_empty);
            txtCellPhone.requestFocus();
        } else if (!StringUtil.isCellPhoneNumber(cellPhone)) {
            showMessageBox(R.string.register_msg_cell_is_wrong_format);
            txtCellPhone.requestFocus();
        } else if (!StringUtil.isNullOrEmpty(email)
                && !StringUtil.isEmail(email)) {
            showMessageBox(R.string.register_msg_email_is_wrong_format);
            txtEmail.requestFocus();
        } else if (StringUtil.isNullOrEmpty(password)) {
            showMessageBox(R.string.register_msg_password_is_empty);
            txtPassword.requestFocus();
        } else if (password.length() < 6 || password.length() > 16) {
            showMessageBox(R.string.register_msg_password_length_wrong);
            txtPassword.requestFocus();
        } else if (StringUtil.isNullOrEmpty(confirmPassword)) {
            showMessageBox(R.string.register_msg_confirm_password_is_empty);
            txtConfirmPassword.requestFocus();
        } else if (!confirmPassword.equals(password)) {
            showMessageBox(R.string.register_msg_confirm_password_not_match);
            txtConfirmPassword.requestFocus();
        } else if (!StringUtil.isNullOrEmpty(activityCode)
                && !StringUtil.isInteger(activityCode)) {
            showMessageBox(R.string.register_msg_activity_code_is_wrong_format);
            txtActivityCode.requestFocus();
        } else if (!ckbAgreeLicence.isChecked()) {
            showMessageBox(R.string.register_msg_must_agree_license);
        } else {
            // Disabled so it cannot be tapped again while the request is pending; onCallBack
            // re-enables it on every outcome.
            btnRegister.setEnabled(false);
            // The arguments go as userName, password, email, cellPhone, recommandName,
            // activityCode, which is not the order the fields are read in above; keep this order
            // when editing.
            getRegisterServiceInvoker().asynCallServiceWithProgressDialog(
                    userName, password, email, cellPhone, recommandName,
                    activityCode);
        }

    }

    /**
     * Built on first use and reused on later taps, so the anonymous callback and the needEncrypt
     * setting are applied only once.
     */
    private ServiceInvoder getRegisterServiceInvoker() {
        if (registerServiceInvoker == null) {
            registerServiceInvoker = new ServiceInvoder(
                    this,
                    R.string.service_register_code,
                    null,
                    getString(R.string.register_msg_is_registering)) {
                @Override
                public void onCallBack(ResultInfo result) {
                    btnRegister.setEnabled(true);
                    // A non-200 response shows result.getMessage(). A 200 body is parsed as JSON:
                    // ResultCode 1 counts as success, and any other code shows the body's
                    // ErrorMessage.
                    if (result.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        try {
                            JSONObject resultJSONObject = new JSONObject(
                                    result.getResult());
                            int resultCode = resultJSONObject
                                    .getInt("ResultCode");
                            if (resultCode == 1) {
                                // 保存用户登录信息
                                UserPreferences.updateUserPreferences(resultJSONObject.getJSONObject("Result"));
                                showMessageBox(R.string.register_msg_register_ok);
                                // RESULT_OK tells a caller that started this activity for a result
                                // that registration succeeded.
                                RegisterActivity.this.setResult(RESULT_OK);
                                RegisterActivity.this.finish();
                            } else {
                                showMessageBox(resultJSONObject
                                        .getString("ErrorMessage"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        showMessageBox(result.getMessage());
                    }
                }
            };
            // Set on the cached instance right after construction, before any call is made through
            // it.
            registerServiceInvoker.needEncrypt = false;
        }
        return registerServiceInvoker;
    }
}
