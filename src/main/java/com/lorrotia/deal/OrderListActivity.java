/*
 * Shows the signed-in user's orders as a paged list fetched from a remote service, ten rows per
 * page. onCreate builds a loading footer, wires up the list and requests page 1. When scrolling
 * stops on the last row, the next page is requested while pageIndex*pageSize is still below
 * recordCount. The service callback turns the JSON records into row maps, appends them to
 * orderList, and then either binds or refreshes a single SimpleAdapter. isRunning blocks
 * overlapping requests, and pageIndex is stepped back when a request fails.
 */
package com.lorrotia.deal;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrotia.deal.common.StringUtil;
import com.lorrotia.deal.net.ResultInfo;
import com.lorrotia.deal.net.ServiceInvoder;
import com.lorrotia.deal.ui.ActivityBase;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单列表
 * 
 */
public class OrderListActivity extends ActivityBase {

	/**
	 * loadingLayout is the footer row built in code by generateProgressBar rather than taken from
	 * the layout file.
	 */
	LinearLayout llOrderListTopBar, loadingLayout;
	ListView lvOrderList;
	/**
	 * Page numbers start at 1. A page is advanced before its request and stepped back if the
	 * request fails, so this holds the last page asked for.
	 */
	int pageIndex = 1;
	int pageSize = 10;
	/**
	 * Total count reported by the server. For example, 23 records with pageSize 10 allow pages 1
	 * to 3.
	 */
	int recordCount;
	TextView tvErrorMessage;
	TextView txtMyOrder;
	ServiceInvoder serviceInvoder;
	/**
	 * Backing list shared with adapterOrderList. Rows are appended in place, so the adapter only
	 * needs notifyDataSetChanged to see them.
	 */
	List<Map<String, ?>> orderList = new ArrayList<Map<String, ?>>();
	SimpleAdapter adapterOrderList;
	/**
	 * True from the moment a request is sent until its callback runs, so further scroll events
	 * cannot start a second call.
	 */
	private boolean isRunning;
	/**
	 * The launching intent's "act" extra, passed through unchanged to the detail screen.
	 */
	String actsString="";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_list);
		// Must run before init, because init adds loadingLayout as a list footer and needs it to
		// exist.
		generateProgressBar();
		init();
		loadOrderList();
	}

	private void init() {
		// Expects the launching intent to carry extras that include an "act" string.
		actsString=getIntent().getExtras().getString("act");
		llOrderListTopBar = (LinearLayout) findViewById(R.id.llOrderListTopBar);
		SetTopBar(getString(R.string.order_list_lbl_order_time_title_1),
				llOrderListTopBar, false, "", null);
		lvOrderList = (ListView) findViewById(R.id.lvOrderList);
		tvErrorMessage = (TextView) findViewById(R.id.tvErrorMessage);
		// The footer is added before any adapter is set, which older Android versions require for
		// footers.
		lvOrderList.addFooterView(loadingLayout);
		lvOrderList.setOnScrollListener(new OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_IDLE:
					// getCount includes the footer, so this matches once the footer, or the last
					// row after the footer is removed, is on screen.
					if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
						// With pageIndex 2, pageSize 10 and recordCount 23, 20 < 23 so page 3
						// loads. On page 3, 30 >= 23 and loading stops.
						if (pageIndex * pageSize < recordCount) {
							pageIndex++;
							loadOrderList();
						}
					}
					break;
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		lvOrderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
				Adapter adapter=parent.getAdapter() ;
				@SuppressWarnings("unchecked")
				Map<String,Object> rowMap=(Map<String,Object>)adapter.getItem(position);
				goToOrderDetailActivity(rowMap);
			}
		});
	}

	private void goToOrderDetailActivity(Map<String, Object >rowMap) {
		Intent intent=new Intent();
		Bundle bundle=new Bundle();
		bundle.putString("act", actsString);
		bundle.putString("SorderNo",rowMap.get("SorderNo").toString());
		intent.putExtras(bundle);
		intent.setClass(this,OrderDetailActivity.class);
		// Request code 1; the result is handled in onActivityResult.
		startActivityForResult(intent, 1);
		
	}
	
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// The switch is on resultCode, not requestCode, so any child activity that returns
		// RESULT_OK triggers the reload.
		switch (resultCode) {
		case RESULT_OK: {
			Bundle bundle = intent.getExtras();
			// Only RESULT_OK reloads. Shown rows are dropped and the list starts again from page 1.
			orderList.clear();
			pageIndex = 1;
			loadOrderList();
		}
		}
	}


	private void generateProgressBar() {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);

		ProgressBar progressBar = new ProgressBar(this);
		progressBar.setPadding(0, 0, 15, 0);
		layout.addView(progressBar);

		TextView textView = new TextView(this);
		textView.setText(getString(R.string.order_list_msg_loading_data));
		textView.setGravity(Gravity.CENTER_VERTICAL);
		layout.addView(textView);

		layout.setGravity(Gravity.CENTER);

		// The outer wrapper centres the progress-and-text row across the footer's width.
		loadingLayout = new LinearLayout(this);
		loadingLayout.addView(layout);
		loadingLayout.setGravity(Gravity.CENTER);

	}

	/**
	 * Sends a request for the current pageIndex and does nothing while one is in flight. The
	 * invoker is created once and reused, and its callback reads the activity's fields at the
	 * moment it runs.
	 */
	private void loadOrderList() {
		if (!isRunning) {
			if (serviceInvoder == null) {
				serviceInvoder = new ServiceInvoder(this,
						R.string.service_get_order_list_code, null,
						getString(R.string.com_msg_loading)) {
					@Override
					public void onCallBack(ResultInfo result) {
						if (result.getResponseCode() == HttpURLConnection.HTTP_OK) {
							try {
								JSONObject resultJSONObject = new JSONObject(
										result.getResult());
								// A ResultCode of 1 means success. Any other value shows
								// ErrorMessage and undoes the page advance.
								if (resultJSONObject.getInt("ResultCode") == 1) {
									JSONObject resultData = resultJSONObject
											.getJSONObject("Result");
									recordCount = resultData
											.getInt("RecordCount");
									// The title is rebuilt with the total appended, for example
									// "(23)" after the base title.
									SetTopBar(
											getString(R.string.order_list_lbl_order_time_title_1)
													+ "(" + recordCount + ")",
											llOrderListTopBar, false, "", null);
									JSONArray recordList = resultData
											.getJSONArray("RecordList");
									bindOrderListData(recordList);
								} else {
									pageIndex--;
									showMessageBox(resultJSONObject
											.getString("ErrorMessage"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							} finally {
								// Runs whether parsing succeeds or throws, so a later scroll can
								// request again.
								isRunning = false;
							}
						} else {
							isRunning = false;
							pageIndex--;
							showMessageBox(result.getMessage());
						}
					}
				};
			}
			// Set just before the asynchronous call; the callback clears it.
			isRunning = true;
			// Arguments in order: two fixed strings, the page index, the page size and the current
			// user ID.
			serviceInvoder.asynCallServiceWithProgressDialog("SERVICE_USER",
					"SERVICE_PASSWORD", Integer.valueOf(pageIndex),
					Integer.valueOf(pageSize), UserPreferences.getUserID());
		}

	}

	private void bindOrderListData(JSONArray orderListJsonArray)
			throws JSONException {
		// An empty page shows tvErrorMessage and leaves the list, the adapter and the footer
		// untouched.
		ArrayList<HashMap<String, ?>> tempOrderList = getOrderList(orderListJsonArray);
		if (tempOrderList.size() == 0) {
			tvErrorMessage.setVisibility(View.VISIBLE);
		} else {

			tvErrorMessage.setVisibility(View.GONE);
			orderList.addAll(tempOrderList);
			// The first non-empty page creates the adapter over orderList and attaches it; later
			// pages only notify it.
			if (adapterOrderList == null) {
				String[] from = new String[] { "SorderNo",
						"StatusCnNameDisplay", "CreateDateDisplay" };

				int[] to = new int[] { R.id.txtSorderNo, R.id.txtStatusCnName,
						R.id.txtOrderTime };

				adapterOrderList = new SimpleAdapter(this, orderList,
						R.layout.order_list_item, from, to);
				lvOrderList.setAdapter(adapterOrderList);
				// The footer is removed once the loaded pages cover the total. For example, page 3
				// gives 3*10 = 30 >= 23.
				if (pageIndex * pageSize >= recordCount) {
					lvOrderList.removeFooterView(loadingLayout);
				}
			} else {
				adapterOrderList.notifyDataSetChanged();
				if (pageIndex * pageSize >= recordCount) {
					lvOrderList.removeFooterView(loadingLayout);
				}
			}
			if (orderList != null && orderList.size() != 0) {
		        // Shows the number of the page that was just loaded.
		        Toast.makeText(this, "第" + pageIndex + "页", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Converts each JSON record into a row map. get() throws JSONException when a key is absent,
	 * while opt() stores null instead, so only SorderNo, OrderAmount, TotalAmount, TotalWeight and
	 * Createddt are required.
	 */
	private ArrayList<HashMap<String, ?>> getOrderList(
			JSONArray orderListJsonArray) throws JSONException {
		ArrayList<HashMap<String, ?>> tempOrderList = new ArrayList<HashMap<String, ?>>();
		int length = orderListJsonArray.length();
		for (int i = 0; i < length; i++) {
			HashMap<String,  Object> mapOrder = new HashMap<String, Object>();
			JSONObject orderJson = orderListJsonArray.getJSONObject(i);

			String createDate = StringUtil.GetFormatDateStringFromJsonDate(
					orderJson.getString("Createddt"), "yyyy-MM-dd HH:mm:ss");

			mapOrder.put("SorderNo", orderJson.get("SorderNo"));
			mapOrder.put("OrderAmount", orderJson.get("OrderAmount"));
			mapOrder.put("TotalAmount", orderJson.get("TotalAmount"));
			mapOrder.put("TotalWeight", orderJson.get("TotalWeight"));
			mapOrder.put("ReceiveName", orderJson.opt("ReceiveName"));
			mapOrder.put("WapTuanID", orderJson.opt("WapTuanID"));
			mapOrder.put("InvTitle", orderJson.opt("InvTitle"));
			mapOrder.put("OrderType", orderJson.opt("OrderType"));
			// Only SorderNo, StatusCnNameDisplay and CreateDateDisplay are bound to views; the
			// other keys simply travel along in the row map.
			mapOrder.put("CreateDateDisplay", createDate);
			mapOrder.put("StatusCnName", orderJson.opt("StatusCnName"));
			mapOrder.put("StatusCnNameDisplay", orderJson.opt("StatusCnNameDisplay"));
			tempOrderList.add(mapOrder);
		}

		return tempOrderList;
	}

}
