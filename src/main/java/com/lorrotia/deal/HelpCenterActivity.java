/*
 * Loads the help topic list once at startup and shows the titles in a LinearLayoutListView.
 * Tapping a row reads that row's HelpId and opens HelpDetailActivity with it. The service callback
 * turns a non-200 response or a ResultCode other than 1 into a message box, and otherwise binds
 * the list.
 */
package com.lorrotia.deal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import com.lorrotia.deal.net.ResultInfo;
import com.lorrotia.deal.net.ServiceInvoder;
import com.lorrotia.deal.ui.ActivityBase;
import com.lorrotia.deal.ui.LinearLayoutListView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpCenterActivity extends ActivityBase {
	LinearLayout llTopBar;
	LinearLayoutListView lvHelpContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An exception during setup is only printed, leaving the screen as far as it was built.
		try{
		initComponents();
		loadData();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
 
	private void initComponents() {
		setContentView(R.layout.help_center);
		llTopBar = (LinearLayout) findViewById(R.id.llTopBar);
		SetTopBar(getString(R.string.help_center_top_bar_title), llTopBar,
				false, null, null);
		lvHelpContent = (LinearLayoutListView) findViewById(R.id.lvHelpContent);
		lvHelpContent.setOnItemClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row's data map must hold HelpId as a Double, or the cast fails.
				Double id = (Double) lvHelpContent.getData(v).get("HelpId");
				showHelpDetail(id);
			}
		});
	}

	protected void showHelpDetail(Double helpId) {
		Intent intent = new Intent(this, HelpDetailActivity.class);
		Bundle bundle = new Bundle();
		// Sent as a double under the key "id".
		bundle.putDouble("id", helpId);
		intent.putExtras(bundle);
		this.startActivity(intent);
	}

	private void loadData() {
		ServiceInvoder serviceInvoder = new ServiceInvoder(this,
				R.string.service_get_help_list_code, null,
				getString(R.string.com_msg_loading)) {

			@Override
			public void onCallBack(ResultInfo result) {
				if (result.getResponseCode() != HttpURLConnection.HTTP_OK) {
					showMessageBox(result.getMessage());
				} else {
					try {
						JSONObject resultJSONObject = new JSONObject(result
								.getResult());
						int resultCode=resultJSONObject.getInt("ResultCode");
						if (resultCode == 1) {
							ArrayList<HashMap<String, Object>> list = getList(resultJSONObject
									.getJSONArray("Result"));
							// Only Title is shown; HelpId stays in each row map for the click
							// handler.
							String[] from = { "Title" };
							int[] to = { R.id.lblTitle };
							SimpleAdapter adapter = new SimpleAdapter(
									HelpCenterActivity.this, list,
									R.layout.help_center_item, from, to);
							lvHelpContent.setAdapter(adapter);
						} else {
							showMessageBox(resultJSONObject
									.getString("ErrorMessage"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		serviceInvoder.asynCallServiceWithProgressDialog(getString(R.string.AppENName));
	}
}
