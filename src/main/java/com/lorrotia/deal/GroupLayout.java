/*
 * Lists group-buy deals in two tabs, one for deals running now and one for finished deals, loading
 * pages of records from a remote service into two ListViews. A display or a tab change calls
 * InitComponents, which empties the data and asks the ServiceInvoder for page one. Its callback
 * picks BindRightnowList or BindList by currentType, and both fill the shared row list through
 * GetListFromJSONArray. End-date labels are registered with their remaining milliseconds in a map,
 * which a one-second Timer counts down by posting to a Handler. The isInit and isBindingData flags
 * keep paging, tab changes and repeated displays from starting a load while one is pending.
 */
package com.lorrotia.deal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrotia.deal.common.LorrotiaApp;
import com.lorrotia.deal.common.StringUtil;
import com.lorrotia.deal.entity.CartInfo;
import com.lorrotia.deal.net.AsyncImageLoader;
import com.lorrotia.deal.net.ResultInfo;
import com.lorrotia.deal.net.ServiceInvoder;
import com.lorrotia.deal.ui.ActivityBase;
import com.lorrotia.deal.ui.OnDisplayListner;
import com.lorrotia.deal.ui.WebImageSimpleAdapter;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupLayout extends LinearLayout implements OnDisplayListner {
	/**
	 * The hosting activity, cast from the constructor's context; it supplies strings, the
	 * inflater, message boxes, the cart and activity starts.
	 */
	ActivityBase currentActivity;
	/**
	 * Query type sent to the service and read again in the callback to choose which list to bind;
	 * it holds one of the two group_query_data_parameter_type strings.
	 */
	String currentType = null;
	TabHost groupTabHost;
	ListView lvTuanList, lvRightnowList;
	WebImageSimpleAdapter adapter;
	/**
	 * Total record count from the last reply; paging goes on while PageIndex * PageSize is below
	 * it.
	 */
	int RecordCount = 0;
	int PageIndex = 1;
	int PageSize = 5;
	int currSeleted = 0;
	Timer timer;
	/**
	 * When true, the running TimerTask cancels itself on its next run; InitTimeTicker sets it
	 * before new rows are bound.
	 */
	boolean isTimerStop;
	/**
	 * True only until the first load starts, so only that load shows a progress dialog; later
	 * loads go through synCallService.
	 */
	boolean isProcessingDialogShow;
	LinearLayout animationLayout;
	LinearLayout loadingLayout;
	ProgressBar progressBar;
	ImageView iview;
	/**
	 * True during construction and while a first page is loading; the tab and scroll listeners
	 * then ignore events, and BindList builds a fresh adapter instead of notifying the old one.
	 */
	boolean isInit = true;
	/**
	 * Rows built by GetListFromJSONArray, each a map from field name to value; getDataList creates
	 * it lazily, so setDataList(null) empties it.
	 */
	private List<HashMap<String, Object>> list;
	private AsyncImageLoader asyncImageLoader;
	private ServiceInvoder serviceInvoder;
	/**
	 * Maps each end-date label to its milliseconds left; keyed by view, so a recycled row view
	 * replaces its own entry.
	 */
	private Map<TextView, Long> textlist;
	private Handler timeHandler;
	/**
	 * True from a load started by onDisplay until the service callback, so displays in between
	 * start no second load.
	 */
	private boolean isBindingData = false;
	/**
	 * Start time of the last load begun by onDisplay; at 0 the first display passes the 30000 ms
	 * check.
	 */
	private Long lastbindingDate = 0L;

	/**
	 * Inflates R.layout.group into this view and wires tabs and listeners while isInit is still
	 * true, so adding the tabs loads nothing; onDisplay does the first load.
	 */
	public GroupLayout(Context context) {
		super(context);

		currentActivity = (ActivityBase) context;
		currentActivity.getLayoutInflater().inflate(R.layout.group, this);
		isProcessingDialogShow = true;
		InitControl();
		isInit = false;
	}

	/**
	 * Starts on the running-now type, builds the two tab indicators from their own layouts, sizes
	 * them, and installs the tab and scroll listeners.
	 */
	private void InitControl() {
		currentType = currentActivity
				.getString(R.string.group_query_data_parameter_type_rightnow);
		groupTabHost = (TabHost) findViewById(R.id.group_tabhost);
		groupTabHost.setup();

		TabWidget tabWidget = groupTabHost.getTabWidget();

		lvTuanList = (ListView) findViewById(R.id.lstGroup);
		lvRightnowList = (ListView) findViewById(R.id.lstRightnow);

		// 即时开团Tab
		LinearLayout rightnowTabLayout = (LinearLayout) LayoutInflater.from(
				currentActivity).inflate(R.layout.tuan_tab_bar_left,
				groupTabHost, false);
		TabHost.TabSpec rightnowSpec = groupTabHost.newTabSpec("RIGHTNOW")
				.setIndicator(rightnowTabLayout)
				.setContent(R.id.group_rightnow_layout);
		groupTabHost.addTab(rightnowSpec);

		// 往期团购Tab
		RelativeLayout finishedTabLayout = (RelativeLayout) LayoutInflater.from(
				currentActivity).inflate(R.layout.tuan_tab_bar_right,
				groupTabHost, false);
		TabHost.TabSpec finishedSpec = groupTabHost.newTabSpec("FINISHED")
				.setIndicator(finishedTabLayout).setContent(R.id.group_finished_layout);
		groupTabHost.addTab(finishedSpec);

		WindowManager windowManager = currentActivity.getWindowManager();
		Display display = windowManager.getDefaultDisplay();

		// 这里设置Tab的宽度为屏幕宽度的一半
		int TabWidth = display.getWidth() / 2;
		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			tabWidget.getChildAt(i).getLayoutParams().width = TabWidth;
			tabWidget.getChildAt(i).getLayoutParams().height = 45;
		}

		groupTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				// During construction and while a first page is pending, a tab change leaves the
				// type and data as they are.
				if (isInit == true) {
					return;
				} else {
					Log.d("GroupLayout", "onTabChanged");
					final String curTag = groupTabHost.getCurrentTabTag();

					// Each tab sets its query type and reloads from page one; the callback later
					// reads currentType to bind the matching list.
					if (curTag == "RIGHTNOW") {
						currentType = currentActivity
								.getString(R.string.group_query_data_parameter_type_rightnow);
						InitComponents(isProcessingDialogShow);
					} else if (curTag == "FINISHED") {
						currentType = currentActivity
								.getString(R.string.group_query_data_parameter_type_finished);
						InitComponents(isProcessingDialogShow);
					}
				}
			}
		});

		// When scrolling of the finished list stops with its last row visible, the next page is
		// requested.
		lvTuanList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (isInit)
						return;
					if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
						// Example: PageIndex 2, PageSize 5, RecordCount 12 gives 10 < 12, so page
						// 3 is asked for; then 15 is not below 12 and paging stops.
						if (PageIndex * PageSize < RecordCount) {
							PageIndex++;

							// The reply reaches the same callback; since isInit is false, BindList
							// notifies the existing adapter, and the new records are appended to
							// the list.
							getServiceInvoder()
									.asynCallServiceWithProgressDialog(
											currentType, PageSize, PageIndex);
						}
					}
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	/**
	 * Starts a fresh load: empties the rows, drops the adapter and countdown map, goes back to
	 * page one and sets isInit so listeners wait and a new adapter is built; the argument chooses
	 * a call with or without a progress dialog.
	 */
	private void InitComponents(boolean isProgressDialogShow) {
		this.setDataList(null);

		isInit = true;

		adapter = null;
		textlist = null;
		iview = null;
		PageIndex = 1;

		if (isProgressDialogShow)
			getServiceInvoder().asynCallServiceWithProgressDialog(currentType,
					PageSize, PageIndex);
		else
			getServiceInvoder().synCallService(currentType, PageSize,
					PageIndex);

		isProcessingDialogShow = false;

	}

	/**
	 * Tells a tap from other touches: onDown clears isItemFliping and onSingleTapUp sets it, so a
	 * row opens its detail screen only after a single tap; returning true from onDown keeps the
	 * detector receiving the rest of the gesture.
	 */
	private GestureDetector groupItemDetector = new GestureDetector(
			new GestureDetector.OnGestureListener() {

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					isItemFliping = true;
					return true;
				}

				@Override
				public void onShowPress(MotionEvent e) {
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2,
						float distanceX, float distanceY) {

					return false;
				}

				@Override
				public void onLongPress(MotionEvent e) {
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {
					return false;
				}

				@Override
				public boolean onDown(MotionEvent e) {
					isItemFliping = false;
					return true;
				}
			});

	boolean isItemFliping;

	/**
	 * Parses a running-now reply: on ResultCode 1 it stores RecordCount, appends the records and
	 * builds a new adapter over the whole list, then starts the ticker; otherwise the reply's
	 * ErrorMessage is shown. A JSONException is only printed.
	 */
	protected void BindRightnowList(ResultInfo resultInfo) {
		try {
			// Empties the countdown map and stops the old tick task, so only labels bound from
			// this reply are counted down.
			InitTimeTicker();

			String result = resultInfo.getResult();
			JSONObject jsonObject = new JSONObject(result);

			if (jsonObject.optInt("ResultCode") == 1) {
				JSONObject searchResult = jsonObject.getJSONObject("Result");

				RecordCount = searchResult.getInt("RecordCount");
				JSONArray RecordList = searchResult.getJSONArray("RecordList");

				GetListFromJSONArray(RecordList);

				// Fields and control ids pair by index, e.g. ImageName goes to the product image
				// and TuanRemaindate to the end-date label.
				String[] fileds = new String[] { "ImageName", "PriceRebate",
						"MarketPrice", "TuanPrice", "BuyQty", "TuanRemaindate",
						"SavePrice", "TuanHeader" };
				int[] controlIds = new int[] { R.id.imgTuanProductImage,
						R.id.lblTuanRebate, R.id.lblTuanMarketPrice,
						R.id.lblTuanSalePrice, R.id.lblTuanBuyQty,
						R.id.lblTuanEndDate, R.id.lblTuanSaving,
						R.id.lblTuanHeader };

				adapter = new WebImageSimpleAdapter(currentActivity,
						getDataList(), R.layout.group_list_item, fileds,
						controlIds, R.drawable.loadingm, R.drawable.noimgm) {
					@Override
					public View getView(final int position, View convertView,
							ViewGroup parent) {
						// A reused row's cart button drops the state of the deal it showed before.
						if (convertView != null) {
							View oldBtn = convertView.findViewById(R.id.btnAddTuanToCart);
							oldBtn.setVisibility(View.VISIBLE);
							oldBtn.setEnabled(true);
							oldBtn.setBackgroundResource(android.R.drawable.ic_input_add);
						}
						final View v = super.getView(position, convertView,
								parent);
						// Every event goes to the detector; on a single tap the row's position is
						// read back from the cart button's tag, set further down, and the deal's
						// TuanId and GroupId are sent to TuanInfo.
						v.setOnTouchListener(new OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if (groupItemDetector.onTouchEvent(event)) {
									if (isItemFliping) {
										ImageButton btnAddToCart = (ImageButton) v
												.findViewById(R.id.btnAddTuanToCart);
										if (btnAddToCart.getTag() != null) {
											int position = Integer
													.parseInt(btnAddToCart
															.getTag()
															.toString());
											String TuanId = getDataList()
													.get(position).get("TuanId")
													.toString();
											String GroupId = getDataList()
													.get(position)
													.get("GroupId").toString();
											final Intent intent = new Intent(
													currentActivity,
													TuanInfo.class);
											Bundle bundle = new Bundle();
											bundle.putString("TuanId", TuanId);
											bundle.putString("GroupId", GroupId);

											intent.putExtras(bundle);

											// The product detail request code identifies this
											// TuanInfo launch to the activity's result handling.
											currentActivity
													.startActivityForResult(
															intent, MainActivity.PRODUCTDETAIL_REQUEST_CODE);
										}
									}
								}
								// The detector's answer for this event tells the view system
								// whether the row consumed the touch.
								return groupItemDetector.onTouchEvent(event);
							}
						});

						final ImageButton btn = (ImageButton) 
								v.findViewById(R.id.btnAddTuanToCart);
						Button SelectTuan = (Button) v.findViewById(R.id.btnTuanChooseGuid);
						String TuanId =  getDataList()
								.get(position).get("TuanId")
								.toString();
						String GroupId = getDataList()
								.get(position)
								.get("GroupId")
								.toString();
						// Rows whose MultiTuan value is 1 show the choose-specification button; others
						// hide it.
						if (getDataList()
								.get(position)
								.get("MultiTuan")
								.toString().equals("1")){
							SelectTuan.setVisibility(View.VISIBLE);
						}
						else
							SelectTuan.setVisibility(View.GONE);
						// The click reads the position from the cart button's tag, then opens
						// ChooseTuanspecifica with the deal's ids and TuanList as its source.
						SelectTuan.setOnClickListener(new  OnClickListener() {
							
							@Override
							public void onClick(View v) {
								int position = Integer
										.parseInt(btn
												.getTag()
												.toString());
								Intent IntentSelect = new Intent(currentActivity,ChooseTuanspecifica.class);
								Bundle bdSelect = new Bundle();
								bdSelect.putString("GroupId", getDataList()
										.get(position)
										.get("GroupId")
										.toString());
								bdSelect.putString("TuanId",  getDataList()
										.get(position).get("TuanId")
										.toString());
								bdSelect.putString("Source", "TuanList");
								IntentSelect.putExtras(bdSelect);
								currentActivity.startActivityForResult(IntentSelect, MainActivity.PRODUCTDETAIL_REQUEST_CODE);
							}
						});
						

						// The row position as a string; the touch, choose and cart listeners all
						// parse it back to index the data list.
						btn.setTag(position + "");
						// The casts hold because GetListFromJSONArray stores IsOverQty and
						// IsExpired as Integer and SalePrice as a Double.
						HashMap<String, Object> tuan = (HashMap<String, Object>) lvRightnowList
								.getAdapter().getItem(position);

						int isOverQty = ((Integer) tuan.get("IsOverQty"))
								.intValue();
						int isExpired = ((Integer) tuan.get("IsExpired"))
								.intValue();
						double price = Double.parseDouble(tuan
								.get("SalePrice").toString());

						// 团购失效提示
						if (isOverQty == 1 || isExpired == 1) {
							SetButtonFinished(btn);
						} else if (price <= 0) {
							btn.setVisibility(View.GONE);
						} else {
							btn.setOnClickListener(getBtnClickListener());
						}

						return v;
					}

					@Override
					public void setViewText(TextView v, String text) {
						// The market price is struck through, the buy count is bound as HTML, and
						// the end-date label becomes a countdown; other fields bind as usual.
						if (v.getId() == R.id.lblTuanMarketPrice) {
							StringUtil.SetStrikeText(v, text);
							v.invalidate();
						} else if (v.getId() == R.id.lblTuanBuyQty) {
							v.setText(Html.fromHtml(text));
							v.invalidate();
						} else if (v.getId() == R.id.lblTuanEndDate) {
							if (!StringUtil.isNullOrEmpty(text)) {
								// The text is the end stored under TuanRemaindate, on this
								// device's clock; less the time now, it is the time left. It is
								// registered in the text map so the timer keeps counting it down.
								final long remainDate = Long.valueOf(text) - System.currentTimeMillis();

								String remainDateString = StringUtil
										.GetRemainDateStringFromMill(remainDate);
								// A null string marks the label ended and disables the row's cart
								// button; the view is still registered, but the handler only ticks
								// entries above zero.
								if (remainDateString != null) {
									v.setText(Html.fromHtml(currentActivity
											.getString(R.string.lbl_text_remaintime)
											+ remainDateString));
								} else {

									SetFinishedStatus(v);
								}
								getTextlist().put(v, remainDate);
							} else
								SetFinishedStatus(v);
							v.invalidate();
						} else
							super.setViewText(v, text);
					}
				};
				lvRightnowList.setAdapter(adapter);

				// Cleared once the adapter is attached, which allows paging and tab changes again;
				// any other reply clears it too.
				isInit = false;
				// Starts a new one-second tick over the labels registered while the rows were
				// bound.
				TimeTickerStart();
			} else
				currentActivity.showMessageBox(jsonObject
						.getString("ErrorMessage"));

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Parses a finished-deals reply like BindRightnowList, but after the first page it keeps the
	 * adapter and only notifies it; its rows get no touch or cart listeners, only the ended state
	 * for sold-out or expired deals.
	 */
	protected void BindList(ResultInfo resultInfo) {
		try {
			InitTimeTicker();

			String result = resultInfo.getResult();
			JSONObject jsonObject = new JSONObject(result);

			if (jsonObject.optInt("ResultCode") == 1) {
				JSONObject searchResult = jsonObject.getJSONObject("Result");

				RecordCount = searchResult.getInt("RecordCount");
				JSONArray RecordList = searchResult.getJSONArray("RecordList");

				GetListFromJSONArray(RecordList);

				String[] fileds = new String[] { "ImageName", "PriceRebate",
						"MarketPrice", "TuanPrice", "BuyQty", "TuanRemaindate",
						"SavePrice", "TuanHeader" };
				Log.d("fileds------", fileds.toString());
				int[] controlIds = new int[] { R.id.imgTuanProductImage,
						R.id.lblTuanRebate, R.id.lblTuanMarketPrice,
						R.id.lblTuanSalePrice, R.id.lblTuanBuyQty,
						R.id.lblTuanEndDate, R.id.lblTuanSaving,
						R.id.lblTuanHeader };

				// isInit is false once a first page has been bound, so later pages refresh the
				// same adapter over the grown list.
				if (adapter != null && !isInit)
					adapter.notifyDataSetChanged();
				else {
					adapter = new WebImageSimpleAdapter(currentActivity,
							getDataList(), R.layout.group_list_item, fileds,
							controlIds, R.drawable.loadingm, R.drawable.noimgm) {
						@Override
						public View getView(int position, View convertView,
								ViewGroup parent) {
							View v = super.getView(position, convertView,
									parent);
							ImageButton btn = (ImageButton) v
									.findViewById(R.id.btnAddTuanToCart);
							HashMap<String, Object> tuan = (HashMap<String, Object>) lvTuanList
									.getAdapter().getItem(position);

							int isOverQty = ((Integer) tuan.get("IsOverQty"))
									.intValue();
							int isExpired = ((Integer) tuan.get("IsExpired"))
									.intValue();

							if (isOverQty == 1 || isExpired == 1)
								SetButtonFinished(btn);
							return v;
						}

						@Override
						public void setViewText(TextView v, String text) {
							if (v.getId() == R.id.lblTuanMarketPrice) {
								StringUtil.SetStrikeText(v, text);
								v.invalidate();
							} else if (v.getId() == R.id.lblTuanBuyQty) {
								v.setText(Html.fromHtml(text));
								v.invalidate();
							} else if (v.getId() == R.id.lblTuanEndDate) {
								if (!StringUtil.isNullOrEmpty(text)) {
									final long remainDate = Long.valueOf(text) - System.currentTimeMillis();

									String remainDateString = StringUtil
											.GetRemainDateStringFromMill(remainDate);
									if (remainDateString != null) {
										v.setText(Html.fromHtml(currentActivity
												.getString(R.string.lbl_text_remaintime)
												+ remainDateString));
									} else {

										SetFinishedStatus(v);
									}
									getTextlist().put(v, remainDate);
								} else
									SetFinishedStatus(v);
								v.invalidate();
							} else
								super.setViewText(v, text);
						}
					};
					lvTuanList.setAdapter(adapter);

					isInit = false;
				}

				TimeTickerStart();
			} else
				currentActivity.showMessageBox(jsonObject
						.getString("ErrorMessage"));

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Empties the countdown map and flags the running tick task to cancel itself.
	 */
	private void InitTimeTicker() {
		getTextlist().clear();
		isTimerStop = true;
	}

	/**
	 * Cancels any old timer, then schedules a task every 1000 ms from now; each run sends an empty
	 * message to the time handler, which does the countdown. Calling getTimeHandler here also
	 * creates the handler before the first tick.
	 */
	private void TimeTickerStart() {
		if (getTimeHandler() != null) {
			if (timer != null) {
				timer.cancel();
				isTimerStop = true;
			}
		}
		timer = null;
		timer = new Timer();

		isTimerStop = false;
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// Checked on every run, so a task flagged by InitTimeTicker ends itself even if
				// its timer was not cancelled.
				if (isTimerStop) {
					cancel();
				} else {
					Message message = new Message();

					getTimeHandler().sendMessage(message);
				}
			}
		}, 0, 1000);

	}

	/**
	 * Shows the ended image and disables the button; a null button is ignored.
	 */
	private void SetButtonFinished(View btn) {
		if (btn == null)
			return;
		btn.setBackgroundResource(R.drawable.tuanend);
		btn.setEnabled(false);
		btn.invalidate();
	}

	/**
	 * Marks the label ended and finds the cart button in the same row two parents up; the cast
	 * needs that grandparent to be a LinearLayout.
	 */
	private void SetFinishedStatus(TextView v) {
		v.setText("已结束");
		ImageButton btn = (ImageButton) ((LinearLayout) v.getParent()
				.getParent()).findViewById(R.id.btnAddTuanToCart);

		if (btn != null) {
			SetButtonFinished(btn);
		}
	}

	/**
	 * Turns each record into a row map and appends it to the shared list, so pages add up until
	 * setDataList(null); missing numbers default through optInt and optDouble, and a JSONException
	 * ends the loop keeping the rows added so far.
	 */
	private void GetListFromJSONArray(JSONArray recordList) {
		String imageRoot = ActivityBase.MediumProductImage;

		try {
			int length = recordList.length();

			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = recordList.getJSONObject(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("AttachmentFlag", jsonObject.optString("AttachmentFlag"));
				map.put("TuanId", jsonObject.optInt("Id"));
				map.put("GroupId", jsonObject.optInt("TuanGroupId"));
				map.put("IsOverQty", jsonObject.optInt("IsOverQty"));
				map.put("IsExpired", jsonObject.optInt("IsExpired"));

				map.put("ProductNo", jsonObject.optString("ProductNo"));
				map.put("ProductName", jsonObject.optString("ProductName"));
				map.put("ImageName", imageRoot
						+ jsonObject.optString("ImageName"));
				// SalePrice keeps the numeric price for the cart and the price check, while the
				// TuanPrice key below holds the formatted text for display.
				map.put("SalePrice", jsonObject.optDouble("TuanPrice"));
				map.put("MaxQtyPerOrder", jsonObject.optInt("LimitNum"));
				map.put("ProductWeight", jsonObject.optDouble("PdtWeight"));
				map.put("ProductUnit", jsonObject.optString("ProductUnit"));
				map.put("PurchasedQty", jsonObject.optInt("BuyQty"));
				map.put("IsFreeFreight", jsonObject.optInt("IsFreeFreight"));
				map.put("IsCod", jsonObject.optInt("IsCod"));
				map.put("TuanMaxordercount", jsonObject.optInt("TuanMaxordercount"));
				map.put("MultiTuan", jsonObject.optInt("MultiTuan"));
				map.put("TuanPdtCount", jsonObject.optInt("TuanPdtCount"));
				map.put("IsVatInv", jsonObject.optInt("IsVatInv"));

				// 添加价格等强相关信息
				String tuanPrice = jsonObject.optString("TuanPrice");
				String strPrice;
				if (!StringUtil.isNullOrEmpty(tuanPrice))
					strPrice = StringUtil.formatMoney(tuanPrice);
				else
					strPrice = "￥ 0.00";
				map.put("TuanPrice", strPrice);

				String marketPrice = jsonObject.optString("MarketPrice");
				String strMarketPrice;
				if (!StringUtil.isNullOrEmpty(marketPrice))
					strMarketPrice = StringUtil.formatMoney(marketPrice);
				else
					strMarketPrice = "￥ 0.00";
				map.put("MarketPrice", strMarketPrice);

				String strRebate = "0.0 折";
				String strSaving = "￥ 0.00";
				// Example: market 100 and price 68 give 68 percent, rounded to 68, shown as "6.8
				// 折", with 32 saved; when the market price is below the price the defaults stay.
				if (!StringUtil.isNullOrEmpty(tuanPrice)
						&& !StringUtil.isNullOrEmpty(marketPrice)) {
					double doubleMarket = Double.parseDouble(marketPrice);
					double doublePrice = Double.parseDouble(tuanPrice);
					if (doubleMarket >= doublePrice) {
						double rebatePercent = Math.round((doublePrice
								/ doubleMarket * 100));
						strRebate = (String.valueOf(rebatePercent / 10)) + " 折";
						strSaving = StringUtil.formatMoney(doubleMarket
								- doublePrice);
					}
				}
				map.put("PriceRebate", strRebate);
				map.put("SavePrice", strSaving);

				// 已经购买数字
				String strBuyQty = jsonObject.optString("BuyQty");
				String strQty = "<font color='#f06800'>0</font> 人已购买";
				if (!StringUtil.isNullOrEmpty(strBuyQty)) {
					// Parsed as a double and truncated, so "15.0" shows as 15 inside the orange
					// font markup.
					int qty = (int) Double.parseDouble(strBuyQty);
					strQty = "<font color='#f06800'>"
							+ String.valueOf(qty)
							+ "</font> 人已购买";
				}
				map.put("BuyQty", strQty);

				// 剩余时间
				String strEnddate = jsonObject.optString("TuanEnddate");
				String strSysdate = jsonObject.optString("CurrentDate");
				// 日期缺失的话传0
				long remainDate = 0;
				if (!StringUtil.isNullOrEmpty(strEnddate)
						&& !StringUtil.isNullOrEmpty(strSysdate)) {
					remainDate = StringUtil.GetDateNumberFromJsonDate(strEnddate)
							- StringUtil.GetDateNumberFromJsonDate(strSysdate);

				}
				// Kept as the end on this device's clock, so a row bound again shows the time left
				// then.
				map.put("TuanRemaindate", System.currentTimeMillis() + remainDate);

				// 团购头衔
				String strHeader = jsonObject.optString("TuanProducthead");
				// An empty header stays an empty string rather than null, so the label binds as
				// blank.
				String strTuanHeader = "";
				if (!StringUtil.isNullOrEmpty(strHeader)) {
					strTuanHeader = strHeader;
				}
				map.put("TuanHeader", strTuanHeader);

				getDataList().add(map);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reloads when the page is shown, unless a load is still pending or the last one started less
	 * than 30000 ms ago; exceptions are printed.
	 */
	@Override
	public void onDisplay() {
		try {

			if (isBindingData) {

				Log.i("SS", "Previouse BindData is runing");

			} else {
				Long timeSpanLong = System.currentTimeMillis()
						- lastbindingDate;

				if (timeSpanLong < 30000) {
					Log.i("SS", "Time is in 10s");
				} else {
					lastbindingDate = System.currentTimeMillis();
					isBindingData = true;
					// Only the first display shows the progress dialog, since the flag is then
					// cleared.
					InitComponents(isProcessingDialogShow);
					isProcessingDialogShow = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onTransfer() {
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The page leaves the window only when its activity goes, and its ticker goes with it.
		if (timer != null)
			timer.cancel();
	}

	/**
	 * Passing null makes the next getDataList call start an empty list.
	 */
	void setDataList(List<HashMap<String, Object>> value) {
		this.list = value;
	}

	List<HashMap<String, Object>> getDataList() {
		if (this.list == null)
			this.list = new ArrayList<HashMap<String, Object>>();

		return this.list;
	}

	/**
	 * Created once with the tuan list service code and loading text; every load, first page or
	 * next, goes through it, and its callback picks the list by currentType at reply time.
	 */
	ServiceInvoder getServiceInvoder() {
		if (serviceInvoder == null) {
			serviceInvoder = new ServiceInvoder(currentActivity,
					R.string.service_get_tuan_list_code, null,
					"正在加载数据，请稍候...") {
				@Override
				public void onCallBack(final ResultInfo result) {
					// Only an HTTP 200 reply is parsed; any other code shows the result's message.
					if (result.getResponseCode() == HttpURLConnection.HTTP_OK) {
						if (currentActivity
								.getString(R.string.group_query_data_parameter_type_rightnow)
								.equals(currentType))
							BindRightnowList(result);
						else if (currentActivity
								.getString(R.string.group_query_data_parameter_type_finished)
								.equals(currentType)) {
							BindList(result);
						}
					} else
						currentActivity.showMessageBox(result.getMessage());
					// Whatever the reply, the load is over: tabs, paging and the next display may
					// load again.
					isInit = false;
					isBindingData = false;
				};
			};
		}

		return serviceInvoder;
	}

	Map<TextView, Long> getTextlist() {
		if (textlist == null)
			textlist = new HashMap<TextView, Long>();

		return textlist;
	}

	AsyncImageLoader getAsyncImageLoader() {

		if (asyncImageLoader == null) {
			asyncImageLoader = new AsyncImageLoader(R.drawable.loadingm,
					R.drawable.noimgm);

		}

		return asyncImageLoader;
	}

	/**
	 * Each message walks the countdown map, takes 1000 ms from every positive entry and rewrites
	 * its label; once formatting gives null the label shows ended and the row's cart button is
	 * disabled. Example: 3000 ms left becomes 2000, 1000, then 0, and stays there.
	 */
	Handler getTimeHandler() {

		if (timeHandler == null) {
			timeHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					Iterable<TextView> keyList = getTextlist().keySet();
					for (TextView curTextView : keyList) {
						long remainDate = getTextlist().get(curTextView);

						if (remainDate > 0) {
							remainDate -= 1000;
							// Replacing the value of a key already present leaves the map's
							// structure unchanged, so the key iteration goes on.
							getTextlist().put(curTextView, remainDate);

							String remainDateString = StringUtil
									.GetRemainDateStringFromMill(remainDate);

							if (remainDateString != null) {
								curTextView
										.setText(Html
												.fromHtml(currentActivity
														.getString(R.string.lbl_text_remaintime)
														+ remainDateString));
							} else {
								curTextView.setText("已结束");

								ImageButton btn = (ImageButton) ((LinearLayout) curTextView
										.getParent().getParent())
										.findViewById(R.id.btnAddTuanToCart);

								if (btn != null)
									SetButtonFinished(btn);
							}
							curTextView.invalidate();
						}
					}

				}
			};

		}

		return timeHandler;
	}

	private View.OnClickListener btnClickListener;

	/**
	 * One listener shared by all cart buttons: it reads the row position from the tag and adds
	 * that row's map to the activity's cart.
	 */
	View.OnClickListener getBtnClickListener() {
		if (btnClickListener == null) {
			btnClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final ImageButton btnAddTuanToCart = (ImageButton) v;
					// The product image is looked up in the same row two parents above the button,
					// for the add animation.
					final ImageView ivTuanProduct = (ImageView) ((LinearLayout) btnAddTuanToCart
							.getParent().getParent())
							.findViewById(R.id.imgTuanProductImage);
					Object content = btnAddTuanToCart.getTag();
					if (content != null) {
						Integer position = Integer
								.parseInt(btnAddTuanToCart.getTag().toString());
						currentActivity.getCart().addToCart(currentActivity,
								list.get(position), new CartInfo.CartCallBack() {
									@Override
									public void onCallBack(String result) {

										// A null result means the add succeeded: the main cart
										// view is cleared, the product image is animated and a
										// toast confirms; any other result is shown as a toast.
										if (result == null) {
											MainActivity.maincart.removeAllViews();
											LinearLayout animationLayout = new LinearLayout(
													currentActivity);
											LorrotiaApp.AnimationImg(
													ivTuanProduct,
													currentActivity,
													animationLayout);

											Toast.makeText(currentActivity,
													"团购商品添加成功！",
													Toast.LENGTH_SHORT).show();
											btnAddTuanToCart.setEnabled(true);
										} else {
											Toast.makeText(currentActivity,
													result, Toast.LENGTH_SHORT)
													.show();
										}

									}
								}

						);
					}
				}
			};
		}

		return btnClickListener;

	}
}
