/*
 * Shows the user's coupons as a paged list that loads the next page when scrolled to the bottom.
 * loadCouponList calls the service with pageIndex and pageSize, and isRunning keeps a second call
 * from starting while one is pending. The callback reads RecordCount and RecordList, shows the
 * count in the title and passes the records to bindCouponListData. That method flattens them
 * through getCouponList into maps appended to couponList behind one SimpleAdapter. A spinner
 * footer stays until pageIndex times pageSize reaches RecordCount. Errors decrement pageIndex to
 * undo the increment made by the scroll.
 */
package com.lorrotia.deal;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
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

public class CouponListActivity extends ActivityBase {
	/**
	 * Separator placed after each used order number.
	 */
	private final static String BLANK_SPACE = "  ";
	
	/**
	 * 记录总数
	 */
	private int recordCount;
	/**
	 * 记录集是否在运行
	 */
	private boolean isRunning;
	/**
	 * Page number counted from 1; it is sent as is to the service.
	 */
	private int pageIndex = 1;
	private int pageSize = 5;
	/**
	 * Grows by one page per load and backs the adapter, so later pages only need
	 * notifyDataSetChanged.
	 */
	private List<Map<String, ?>> couponList = new ArrayList<Map<String, ?>>();

	private SimpleAdapter adapterCouponList;

	private ListView lvCouponList;
	private LinearLayout loadingLayout;
	private LinearLayout llCouponListTopBar;
	TextView tvErrorMessage;
	
	/**
	 * Built on the first load and reused for every later page.
	 */
	private ServiceInvoder serviceInvoder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_list);
		// The footer has to exist before init adds it, and it is added before bindCouponListData
		// sets the adapter.
		generateProgressBar();
		init();
		loadCouponList();
	}

	private void init() {
		llCouponListTopBar=(LinearLayout) findViewById(R.id.llCouponListTopBar);
		SetTopBar(getString(R.string.coupon_list_lbl_title), llCouponListTopBar, false, "", null);
		lvCouponList = (ListView) findViewById(R.id.lvCouponList);
		tvErrorMessage = (TextView) findViewById(R.id.tvErrorMessage);
		lvCouponList.addFooterView(loadingLayout);
		lvCouponList.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Fires when scrolling stops with the last row, the footer, in view. E.g. page 2,
				// size 5, count 12: 10 < 12, so page 3 loads; then 15 >= 12 stops paging.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
						&& (view.getLastVisiblePosition() == view.getCount() - 1)) {
					if (pageIndex * pageSize < recordCount) {
						pageIndex++;
						loadCouponList();
					}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
	}
 
	private void generateProgressBar() {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		ProgressBar bar = new ProgressBar(this);
		bar.setPadding(0, 0, 15, 0);
		layout.addView(bar);

		TextView textView = new TextView(this);
		textView.setText(getString(R.string.com_msg_loading));
		textView.setGravity(Gravity.CENTER_VERTICAL);
		layout.addView(textView);
		layout.setGravity(Gravity.CENTER);

		loadingLayout = new LinearLayout(this);
		loadingLayout.addView(layout);
		loadingLayout.setGravity(Gravity.CENTER);
	}

	private void loadCouponList() {
		if (!isRunning) {
			if (serviceInvoder == null) {
				serviceInvoder = new ServiceInvoder(
						this,
						R.string.service_get_user_coupon_list_other_code, null,
						getString(R.string.com_msg_loading)) {

					@Override
					public void onCallBack(ResultInfo result) {
						if (result.getResponseCode() == HttpURLConnection.HTTP_OK) {
							try {
								JSONObject resultJSONObject = new JSONObject(
										result.getResult());
								if (resultJSONObject.getInt("ResultCode") == 1) {// 返回结果正常
									JSONObject couponJSONObject = resultJSONObject
											.getJSONObject("Result");
									// 得到记录集总数
									recordCount = couponJSONObject
											.getInt("RecordCount");
									SetTopBar(getString(R.string.coupon_list_lbl_title)+"("+recordCount+")", llCouponListTopBar, false, "", null);
									JSONArray couponListJSONArray = couponJSONObject
											.getJSONArray("RecordList");
									bindCouponListData(couponListJSONArray);
								} else {//返回错误
									// Restores the page number so the next scroll asks for the
									// same page again.
									pageIndex--;
									showMessageBox(resultJSONObject
											.getString("ErrorMessage"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							} finally {
								// Cleared on every outcome of a 200 response, including a parse
								// failure.
								isRunning = false;
							}
						} else {//服务出错
							isRunning = false;
							pageIndex--;
							showMessageBox(getString(R.string.com_msg_reconnect));
						}
					}
				};
			}
			isRunning = true;
			serviceInvoder.asynCallServiceWithProgressDialog("dolphin",
					"dolphin123", pageIndex, pageSize, UserPreferences.getUserID());
		}
	}

	/**
	 * 绑定优惠券列表数据
	 * @param couponListJSONArray
	 * @throws JSONException
	 */
	private void bindCouponListData(JSONArray couponListJSONArray) throws JSONException {
		ArrayList<HashMap<String, ?>> tempCouponList = getCouponList(couponListJSONArray);
		// An empty page shows the message view and adds no rows, even when earlier pages are
		// listed.
		if (tempCouponList.size() == 0) {
			tvErrorMessage.setVisibility(View.VISIBLE);
		} else {
			tvErrorMessage.setVisibility(View.GONE);
			couponList.addAll(tempCouponList);
			// The adapter is made on the first non-empty page; mapName and viewId pair keys to
			// views by position.
			if (adapterCouponList == null) {
				String[] mapName = { "CouponTitle", "CouponNo", "Discount",
						"ValidFrom", "GoodThrough", "StatusDesc","UsedOrder" };
				int[] viewId = { R.id.lblCouponTitle, R.id.lblCouponNo, R.id.lblDiscount, R.id.lblValidFrom,
						R.id.lblGoodThrough, R.id.lblStatusDesc,R.id.lblUsedOrder };
				adapterCouponList = new SimpleAdapter(this, couponList,
						R.layout.coupon_list_item, mapName, viewId);
				lvCouponList.setAdapter(adapterCouponList);
				// All records are loaded, so the footer goes; e.g. count 5, page 1, size 5 removes
				// it at once.
				if (pageIndex * pageSize >= recordCount) {
					lvCouponList.removeFooterView(loadingLayout);
				}
			} else {
				adapterCouponList.notifyDataSetChanged();
				if (pageIndex * pageSize >= recordCount) {
					lvCouponList.removeFooterView(loadingLayout);
				}
			}
			if (couponList != null && couponList.size() != 0) {
				Toast.makeText(this, "第" + pageIndex + "页", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * 得到优惠券列表集合
	 * @param couponListJSONArray
	 * @return
	 * @throws JSONException
	 */
	private ArrayList<HashMap<String, ?>> getCouponList(
			JSONArray couponListJSONArray) throws JSONException {
		ArrayList<HashMap<String, ?>> tempCouponList = new ArrayList<HashMap<String, ?>>();
		int length = couponListJSONArray.length();
		for (int i = 0; i < length; i++) {
			HashMap<String, Object> mapCoupon = new HashMap<String, Object>();
			JSONObject jsonObject = couponListJSONArray.getJSONObject(i);
			// get, getString and getJSONArray throw JSONException on a missing key, which drops
			// the whole page in the callback; the optString fields fall back to empty text
			// instead.
			String validFrom = StringUtil
					.GetFormatDateStringFromJsonDate(
							jsonObject.getString("ValidFrom"),
							"yyyy-MM-dd HH:mm:ss");
			String goodThrough = StringUtil
					.GetFormatDateStringFromJsonDate(
							jsonObject.getString("GoodThrough"),
							"yyyy-MM-dd HH:mm:ss");
			mapCoupon.put("CouponTitle", jsonObject.optString("CouponTitle"));
			mapCoupon.put("CouponNo", jsonObject.optString("CouponNo"));
			mapCoupon.put("CouponModelID", jsonObject.get("CouponModelID"));
			mapCoupon.put("ValidFrom", validFrom);
			mapCoupon.put("GoodThrough", goodThrough);
			mapCoupon.put("MinimumSpending", jsonObject.get("MinimumSpending"));
			mapCoupon.put("Discount",
					StringUtil.formatMoney(jsonObject.get("Discount")));
			mapCoupon.put("Status", jsonObject.optString("Status"));
			mapCoupon.put("StatusDesc", jsonObject.get("StatusDesc").toString());
			
			JSONArray usedOrderList = jsonObject.getJSONArray("UsedOrder");
			String tempUsedOrder = dealUsedOrderListData(usedOrderList);
			mapCoupon.put("UsedOrder",  tempUsedOrder);
			tempCouponList.add(mapCoupon);
		}
		
		return tempCouponList;
	}

	/**
	 * 处理使用订单号列表数据
	 * @param usedOrderList
	 * @return
	 * @throws JSONException
	 */
	private String dealUsedOrderListData(JSONArray usedOrderList) throws JSONException {
		// Each order number is followed by two spaces, e.g. ["A1","B2"] gives "A1  B2  ", and an
		// empty array gives "".
		String strUsedOrder = "";
		
		int length = usedOrderList.length();
		
		if (length == 0) {
			return strUsedOrder;
		}
		
		for (int i = 0; i < length; i++) {
			strUsedOrder += usedOrderList.getString(i) + BLANK_SPACE;
		}
		
		return strUsedOrder;
	}
}
