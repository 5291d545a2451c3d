/*
 * Shows one help article. On creation it inflates the help layout and reads the numeric id from
 * the intent extras. It then asks the help-detail service for that entry in the background, behind
 * a loading dialog. When the reply is HTTP 200 and its ResultCode is 1, the returned Title fills
 * the top bar and the Content is rendered as HTML in the web view. Any other status, or any other
 * ResultCode with its ErrorMessage, is shown in a message box.
 */
package com.lorrotia.deal;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.lorrotia.deal.common.LorrotiaApp;
import com.lorrotia.deal.net.ResultInfo;
import com.lorrotia.deal.net.ServiceInvoder;
import com.lorrotia.deal.ui.ActivityBase;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpDetailActivity extends ActivityBase {
	WebView lblHelpContent;
	LinearLayout llTopBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Views must be bound before loadData, because the service callback writes into
		// lblHelpContent and llTopBar.
		initComponents();
		loadData();

	}

	////////////////////////////////////////////////////////////////
	// 函数名称：initComponents()
	// 功能描述：初始化控件的状态
	// 参数描述：无
	///////////////////////////////////////////////////////////////
	private void initComponents() {

		this.setContentView(R.layout.help_detail);
		lblHelpContent = (WebView) findViewById(R.id.lblHelpContent);
		llTopBar = (LinearLayout) findViewById(R.id.llTopBar);

	}

	////////////////////////////////////////////////////////////////
	// 函数名称：loadData()
	// 功能描述:加载数据
	// 参数描述:无
	///////////////////////////////////////////////////////////////
	private void loadData() {
		// The id travels as a double and is passed unchanged as the single service argument; a
		// missing "id" extra reads as 0.0.
		Double helpId = this.getIntent().getExtras().getDouble("id");
		ServiceInvoder serviceInvoder = new ServiceInvoder(this,
				R.string.service_get_help_detail_code, null,
				getString(R.string.com_msg_loading)) {

			@Override
			public void onCallBack(ResultInfo result) {
				if (result.getResponseCode() != HttpURLConnection.HTTP_OK) {
					showMessageBox(result.getMessage());
				} else {
					try {
						JSONObject resultJSONObject = new JSONObject(
								result.getResult());
						if (resultJSONObject.getInt("ResultCode") == 1) {
							JSONObject jsonObject = resultJSONObject
									.getJSONObject("Result");							
							SetTopBar(jsonObject.getString("Title"), llTopBar, true, "", true,
									"", LorrotiaApp.GotoHomeActivity(MainActivity.class), R.drawable.back,R.drawable.btn_more);
							String content=jsonObject.getString("Content");
							// Each CRLF pair in the content becomes a <br/> tag so line breaks
							// survive HTML rendering; the page is loaded with about:blank as its
							// base URL.
							lblHelpContent.loadDataWithBaseURL("about:blank",content.replaceAll("\\r\\n", "<br/>"), "text/html", "utf-8",null);
						} else {
							showMessageBox(resultJSONObject
									.getString("ErrorMessage"));
						}
					} catch (JSONException e) {
						// A reply that is not valid JSON, or lacks Result, Title or Content, is
						// only logged, so the page stays empty with no message.
						e.printStackTrace();
					}
				}
			}
		};
		serviceInvoder.asynCallServiceWithProgressDialog(helpId);
	}
}
