/*
 * Shows a paged flash-sale product list with category labels, three mode buttons and live
 * countdowns, inflated from the scare_buying layout into this LinearLayout. The constructor wires
 * the listeners and requests the category list. After that, onDisplay, the mode buttons and
 * category taps call initData, which resets paging and asks for page one, and scrolling to the
 * bottom asks for later pages. Both service replies reach one Handler: bindCategory builds the
 * category labels, and bindList parses products, updates category counts on a first page, builds
 * or refreshes the adapter and restarts a Timer. The Timer posts to a second Handler every 30
 * seconds to shorten each registered countdown label.
 */
package com.lorrotia.deal;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrotia.deal.common.LorrotiaApp;
import com.lorrotia.deal.common.StringUtil;
import com.lorrotia.deal.entity.CartInfo;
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

public class ScareBuyingLayout extends LinearLayout implements OnDisplayListner {

	TableRow categoryRow;
	HorizontalScrollView hsCategoryRow;
	ServiceInvoder categoryServiceInvoder;
	ImageButton btnFinished;
	ImageButton btnScareBuying;
	ImageButton btnRightnow;
	/**
	 * Category id to its label, with key 0 for the all-categories label; filled by bindCategory
	 * and read by every selection and count update.
	 */
	Map<Integer, View> categoryMap;
	/**
	 * Category id to its plain name, so counts can be rewritten as name plus "(n)" without the
	 * label piling up suffixes.
	 */
	Map<Integer, String> originCategoryMap;
	/**
	 * One-based index of the page last requested; initData resets it to 1 and the scroll listener
	 * raises it.
	 */
	int PageIndex;
	/**
	 * True from initData until the first page of that load has built its adapter; while true,
	 * bindList rebinds category counts and recreates the adapter, and the scroll listener does not
	 * page.
	 */
	boolean bInit;
	int PageSize = 5;

	/**
	 * Footer shown instead of the loading footer when a load returns no products.
	 */
	TextView tvNoRecord;
	ImageView tvScrollToLeft;
	ImageView tvScrollToRight;
	LinearLayout loadingLayout;
	LinearLayout animationLayout;
	ImageView iview;
	/**
	 * Only the newest Timer is kept; TickerStart cancels the previous one and onDetachedFromWindow
	 * cancels the current one.
	 */
	Timer timer;

	// 当前选择的大类
	int SelectedCategory;
	// 当前大类的商品总数量
	int CategoryCount;
	// 所有大类的商品总数量
	int RecordCount = 0;

	/**
	 * Read on the timer thread; when true, a pending TimerTask cancels itself instead of posting a
	 * tick.
	 */
	boolean isTickerStop;
	/**
	 * Holds one of the three mode parameter strings (finished, scare buying, right now); it is
	 * sent with every product request and also decides row styling and which price is kept.
	 */
	String stringScarebuyingType;

	ListView lvProductList;
	BaseAdapter adapter;
	/**
	 * Rows for the adapter, one map per product; initData replaces it, and appendListFromJSONArray
	 * adds each page to the end.
	 */
	List<Map<String, Object>> list;
	private Handler handler;
	ServiceInvoder productServiceInvoder;
	ActivityBase currentActivity;
	private ProgressBar progressBar;

	/**
	 * Set by onDisplay and cleared only after a product reply is bound, so repeated onDisplay
	 * calls never overlap a load they started.
	 */
	private boolean isBindingData = false;
	/**
	 * Start time of the last load begun by onDisplay; 0 at first, so the first display always
	 * loads.
	 */
	private Long lastbindingDate = Long.valueOf(0);

	/**
	 * The context must be an ActivityBase, because the cast below fails for any other Context.
	 */
	public ScareBuyingLayout(Context context) {
		super(context);
		currentActivity = (ActivityBase) context;
		currentActivity.getLayoutInflater().inflate(R.layout.scare_buying,
				this);

		initControls();

	}

	@Override
	public void onTransfer(){
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The page leaves the window only when its activity goes, and its ticker goes with it.
		if (timer != null)
			timer.cancel();
	}

	@Override
	public void onDisplay() {
		// A display within 30 seconds of the last load started here reuses what is shown; mode
		// buttons and category taps bypass this check because they call initData directly.
		if (this.isBindingData) {
			Log.i("SS", "Previouse BindData is runing");
		} else {
			Long timeSpanLong = System.currentTimeMillis() - lastbindingDate;
			if (timeSpanLong < (30 * 1000)) {
				Log.i("SS", "Time is in 10s");
			} else {
				lastbindingDate = System.currentTimeMillis();
				this.isBindingData = true;
				initData();
			}
		}
	}

	private void initControls() {

		this.stringScarebuyingType = currentActivity
				.getString(R.string.scarebuying_query_data_parameter_type_scarebuying);

		// The invokers below are built with the same string ids this handler switches on, so the
		// message code tells which service replied.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case R.string.service_get_category_level1_code:
					bindCategory(msg);
					break;
				case R.string.service_query_scare_buying_code:
					bindList(msg);
					// Cleared whatever the response code was, since bindList returns normally on
					// errors too.
					isBindingData = false;
					break;
				}
			}
		};

		SelectedCategory = 0;
		originCategoryMap = new HashMap<Integer, String>();
		categoryMap = new HashMap<Integer, View>();

		productServiceInvoder = new ServiceInvoder(currentActivity,
				R.string.service_query_scare_buying_code, "请稍候",
				"正在加载数据，请稍候...");
		categoryServiceInvoder = new ServiceInvoder(currentActivity,
				R.string.service_get_category_level1_code, "请稍候",
				"正在加载数据，请稍候...");

		// Adds the row's product to the cart. The button stays unclickable until the cart callback
		// runs, so a second tap cannot add it twice.
		onAddToCartClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				 final ImageButton btnAddToCart = (ImageButton) v;
				 // The product image is found two parents above the button, so this depends on how
				 // scare_buying_list_item nests the button.
				 final ImageView ivProduct = (ImageView) ((LinearLayout) v.getParent().getParent()).findViewById(R.id.imgProductImage);
				btnAddToCart.setClickable(false);
				 // The tag holds the row position set in getView; with no header views, that
				 // position indexes the list adapter directly, even when a footer is present.
				 int position = Integer.parseInt(btnAddToCart.getTag().toString());
				 final HashMap<String, Object> product = (HashMap<String, Object>) lvProductList.getAdapter().getItem(position);
				 currentActivity.getCart().addToCart(currentActivity, product, new CartInfo.CartCallBack() {
					@Override
					public void onCallBack(String result) {
						 btnAddToCart.setClickable(true);
						// 添加成功时播放动画并提示，失败时提示原因
						 if(result==null){ 
							   // A null result means success: the main cart container is emptied
							   // and the product image is animated before the toast.
							   MainActivity.maincart.removeAllViews();	
							   LinearLayout animationLayout = new LinearLayout(currentActivity);
							   LorrotiaApp.AnimationImg(ivProduct, currentActivity,
									   animationLayout); 
								 Toast.makeText(currentActivity,"抢购商品添加成功！",Toast.LENGTH_SHORT).show(); 
						 } 
						 else{
							 Toast.makeText(currentActivity, result, Toast.LENGTH_SHORT).show();
						 }
					}
				});
			}
		};

		// Opens product details on a single tap or a leftward swipe; in finished mode, touches
		// only feed the gesture detector and never open details.
		onItemTouchListener = new OnTouchListener() {
			
			@SuppressWarnings("unchecked")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (currentActivity
						.getString(R.string.scarebuying_query_data_parameter_type_finished).equals(stringScarebuyingType)) {
					return itemGestureDetector.onTouchEvent(event);
				} else if (itemGestureDetector.onTouchEvent(event)
						&& isItemFling) {
					ImageButton btnAddToCart = (ImageButton) v
							.findViewById(R.id.btnAddToCart);
					// The tag is set only after getView has bound the row; a row without it falls
					// through to the detector.
					if (btnAddToCart.getTag() != null) {
						int position = Integer.parseInt(btnAddToCart.getTag()
								.toString());
						HashMap<String, Object> product =
						((HashMap<String, Object>)lvProductList.getAdapter().getItem(position));
						String productNo =	(String) product.get("ProductNo");

						Intent intent = new Intent(currentActivity,ProductInfo.class);
						Bundle bundle = new Bundle();
						bundle.putString("ProductNo", productNo);
						intent.putExtras(bundle);
						// Opens the product details with the product detail request code. The product is
						// looked up through the position stored in the add-to-cart button's tag.
						currentActivity.startActivityForResult(intent, MainActivity.PRODUCTDETAIL_REQUEST_CODE);

						return true;
					}
				}

				return itemGestureDetector.onTouchEvent(event);
			}
		};

		// horizontal scroll view
		hsCategoryRow = (HorizontalScrollView) this
				.findViewById(R.id.horizontalscroll_category);

		tvNoRecord = new TextView(currentActivity);
		tvNoRecord.setText("暂无相关信息");
		tvNoRecord.setBackgroundColor(Color.rgb(255, 255, 255));
		tvNoRecord.setGravity(Gravity.CENTER_HORIZONTAL);

		tvScrollToLeft = (ImageView) this.findViewById(R.id.lbl_scroll_to_left);
		tvScrollToRight = (ImageView) this
				.findViewById(R.id.lbl_scroll_to_right);

		tvScrollToLeft.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Moves the category strip 178 pixels per tap; the right arrow below moves it back
				// by the same amount.
				hsCategoryRow.smoothScrollBy(-178, 0);
			}
		});

		tvScrollToRight.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hsCategoryRow.smoothScrollBy(178, 0);
			}
		});
		
		// Builds the loading footer: a spinner with padding on its right, followed by the loading
		// text, all centred.
		LinearLayout layout = new LinearLayout(currentActivity);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		
		 progressBar = new ProgressBar(currentActivity);
		progressBar.setPadding(0, 0, 15, 0);
		layout.addView(progressBar);
		
		TextView textview = new TextView(currentActivity);
		textview.setText("加载中..."); 
		textview.setGravity(Gravity.CENTER_VERTICAL);
		layout.addView(textview);
		
		layout.setGravity(Gravity.CENTER);

		loadingLayout = new LinearLayout(currentActivity);  
		loadingLayout.addView(layout);  
		loadingLayout.setGravity(Gravity.CENTER); 

		lvProductList = (ListView) this.findViewById(R.id.lvProductList);

		// 滚动到列表底部且还有未加载的记录时，加载下一页
		lvProductList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// The count includes any footer, so this fires when the footer row or the last
					// product is in view.
					if (view.getLastVisiblePosition() == (view.getCount() - 1)) { 
						if (!bInit) {

							// Pages only while earlier pages hold fewer items than the category
							// total; with PageSize 5 and CategoryCount 12, pages 2 and 3 are asked
							// for, and then 3*5=15 is not below 12, so paging stops.
							if ((PageIndex) * PageSize < CategoryCount) {
								PageIndex++;
								productServiceInvoder.asynCallService(handler, new Object[] { stringScarebuyingType, SelectedCategory, PageSize, PageIndex });
								
							} 
						}
					}  
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		
		btnFinished = (ImageButton) this
				.findViewById(R.id.button_scarebuying_finished);
		btnScareBuying = (ImageButton) this
				.findViewById(R.id.button_scarebuying_scarebuying);
		btnRightnow = (ImageButton) this
				.findViewById(R.id.button_scarebuying_rightnow);

		// Scare-buying is the starting mode, so its button starts highlighted, matching the type
		// set at the top of initControls.
		btnScareBuying.setBackgroundResource(R.drawable.sc12); 

		btnFinished.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				stringScarebuyingType = currentActivity
						.getString(R.string.scarebuying_query_data_parameter_type_finished);

				// Previous selection
				TextView lblPreviouseCategory = (TextView) categoryMap
						.get(SelectedCategory);
				// Turns the previously selected category label black, because selection resets to
				// all categories.
				lblPreviouseCategory.setTextColor(Color.rgb(0, 0, 0));

				// Back to all categories; the first page's bindCategoryData then sets
				// CategoryCount to the overall total.
				SelectedCategory = 0;
				btnFinished.setBackgroundResource(R.drawable.sc22); 
				btnRightnow.setBackgroundResource(R.drawable.scb3);
				btnScareBuying.setBackgroundResource(R.drawable.scb1); 

				// The category strip is scrolled back so that the all-categories label, now
				// selected, is in view.
				initData();
				hsCategoryRow.scrollTo(0,0);
							
			}
		});

		btnScareBuying.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				stringScarebuyingType = currentActivity
						.getString(R.string.scarebuying_query_data_parameter_type_scarebuying);

				// Previous selection
				TextView lblPreviouseCategory = (TextView) categoryMap
						.get(SelectedCategory);
				lblPreviouseCategory.setTextColor(Color.rgb(0, 0, 0));

				SelectedCategory = 0;
				btnFinished.setBackgroundResource(R.drawable.scb2); 
				btnRightnow.setBackgroundResource(R.drawable.scb3);
				btnScareBuying.setBackgroundResource(R.drawable.sc12); 

				initData();
				hsCategoryRow.scrollTo(0,0);
							
			}
		});

		btnRightnow.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				stringScarebuyingType = currentActivity
						.getString(R.string.scarebuying_query_data_parameter_type_rightnow);

				// Previous selection
				TextView lblPreviouseCategory = (TextView) categoryMap
						.get(SelectedCategory);
				lblPreviouseCategory.setTextColor(Color.rgb(0, 0, 0));

				SelectedCategory = 0;
				btnFinished.setBackgroundResource(R.drawable.scb2);
				btnRightnow.setBackgroundResource(R.drawable.sc32);
				btnScareBuying.setBackgroundResource(R.drawable.scb1);

				initData();
				hsCategoryRow.scrollTo(0,0);
							
			}
		});

		// Categories are requested once, here; bindCategoryData does nothing until this reply has
		// filled originCategoryMap.
		categoryServiceInvoder.asynCallService(handler, new Object[0]);
	}
 
	/**
	 * Starts a fresh load of page one for the current mode and category, hiding the list behind
	 * its loading layout until bindList shows it again.
	 */
	private void initData() {
		bInit = true; 
		PageIndex = 1;
		textList = null;
		list = null;
		list = new ArrayList<Map<String, Object>>();
        // Both footers are removed first, so a reload never stacks a second copy of either.
        lvProductList.removeFooterView(loadingLayout);        
        lvProductList.removeFooterView(tvNoRecord);
		lvProductList.setVisibility(View.GONE);
		this.findViewById(R.id.scarebuying_list_loading_layout).setVisibility(View.VISIBLE);
		productServiceInvoder.asynCallService(handler, new Object[] {
				stringScarebuyingType, SelectedCategory, PageSize, PageIndex });
	}

	/**
	 * Binds one page of products. Each call first clears the countdown registry and stops the
	 * ticker, and TickerStart restarts it after a successful bind. On an HTTP error the reply
	 * message is shown and the list stays hidden.
	 */
	protected void bindList(Message msg) {
		int responseCode = msg.getData().getInt("ResponseCode");
		if (responseCode != HttpURLConnection.HTTP_OK) {
			currentActivity.showMessageBox(msg.getData().getString("Message"));
		} else {
			String result;
			try {
				InitTicker();

				result = msg.getData().getString("Result");
				JSONObject jsonObject;

				jsonObject = new JSONObject(result);
				int resultCode = jsonObject.getInt("ResultCode");
				if (resultCode == 1) {
					JSONObject searchResult = jsonObject.getJSONObject("Result");

					JSONArray ProductList = searchResult
							.getJSONArray("ProductList");
					JSONArray categoryList = searchResult
							.getJSONArray("CategoryGroup"); 
					
					// ProductTotalCount counts all categories; it is the total the all-categories
					// label shows.
					RecordCount = searchResult.getInt("ProductTotalCount");

					// Category counts arrive with each reply, but they are applied only for a
					// load's first page.
					if (bInit) {
						bindCategoryData(categoryList);
					}

					appendListFromJSONArray(ProductList); 

					String[] fileds = { "ImageName", "ProductNameDisplay",
							"MarketPrice", "SalePriceText", "Remaindate" };

					int[] controlIds = new int[] { R.id.imgProductImage,
							R.id.lblProductName, R.id.lblMarketPrice,
							R.id.lblSalePrice, R.id.RemainedTime };

					// Create the adapter on first load, otherwise notify list data is updated
					if (adapter == null || bInit) { 
						// Add list bottom view for showing record size status. 
						// 如果记录数比每页显示的大小要大的话，就加上加载更多，没有记录时给出没信息。
						if (this.CategoryCount > PageSize && list.size() > 0) { 
							// Footers are added before setAdapter, which list views on older
							// Android versions require. More than one page gets the loading
							// footer; no rows gets the empty-state footer.
							lvProductList.addFooterView(loadingLayout); 
						}
						else if(list.size()<=0)
						{
							lvProductList.addFooterView(tvNoRecord); 
						}
						
						// The adapter is rebuilt for each new load because its getView and
						// setViewText read the current mode and list.
						adapter = new WebImageSimpleAdapter(currentActivity,
								list, R.layout.scare_buying_list_item, fileds,
								controlIds) { 							
							@Override
							public View getView(int position, View convertView,
									ViewGroup parent) {   
								// A reused row's cart button drops the state of the offer it showed before.
								if (convertView != null) {
									View oldBtn = convertView.findViewById(R.id.btnAddToCart);
									// Recycled rows may carry a hidden or disabled button from
									// another product, so it is restored before binding.
									oldBtn.setVisibility(View.VISIBLE);
									oldBtn.setEnabled(true);
									oldBtn.setBackgroundResource(android.R.drawable.ic_input_add);
								}
								View v = super.getView(position, convertView,
										parent); 
								 
								// Each row gets the shared touch listener, which uses the button
								// tag to find the product.
								v.setOnTouchListener(onItemTouchListener); 
								
								ImageButton btn = (ImageButton) v
										.findViewById(R.id.btnAddToCart);

								btn.setTag(position + "");
								
								// 已结束的抢购显示结束图片并禁用按钮，价格无效时隐藏按钮
								double price = Double.parseDouble(list.get(position).get("SalePrice").toString());
								// In finished mode SalePrice was filled from ScarebuyingOrgPrice.
								// In other modes a price at or below 0 hides the cart button.
								if (currentActivity
										.getString(R.string.scarebuying_query_data_parameter_type_finished).equals(stringScarebuyingType)) {
									v.setBackgroundResource(R.drawable.scare_bg_black);
									btn.setBackgroundResource(R.drawable.scareend);
									btn.setFocusable(false);
									btn.setClickable(false);
									btn.setEnabled(false);								
								}
								else{ 
									if (price<= 0) {	
										btn.setVisibility(View.GONE);	
									} else {
										
										btn.setOnClickListener(onAddToCartClickListener);										
									}
								}
  
												
								return v;
							}
							
							@Override
							public void setViewText(TextView v, String text) {
								if (v.getId() == R.id.lblMarketPrice) {
									StringUtil.SetStrikeText(v, text);
								} else if (v.getId() == R.id.RemainedTime) {
									if (StringUtil.isNullOrEmpty(text)
											|| currentActivity
													.getString(R.string.scarebuying_query_data_parameter_type_finished).equals(stringScarebuyingType)) {
										SetFinishedStatus(v);										
										v.invalidate();
									} else {
										// The Remaindate text is an end time on the device clock,
										// so this gives milliseconds left now. A row whose dates
										// were missing stores 0, which gives a large negative
										// value, and so is shown as finished.
										long remainDate = Long.valueOf(text) - System.currentTimeMillis();
										String remainDateString = GetRemainDateStringFromMill(remainDate);
										// A null string means 59 seconds or less are left,
										// including any negative time.
										if (remainDateString != null) {
											v.setText(Html
													.fromHtml(currentActivity.getString(R.string.lbl_text_remaintime)+ remainDateString));
										} else {
											SetFinishedStatus(v);										
										}
										v.invalidate();
										// Registers the label so the timer keeps counting it down.
										// The text is the end stored as Remaindate, less the time now.
										getTextList().put(v, remainDate);
									}
								} else if (v.getId() == R.id.lblSalePrice) {
									v.setText(Html.fromHtml(currentActivity.getString(R.string.lbl_text_scarebuying_price)+"<font color='#ff0000'><b>"
											+ text + "</b></font>"));
								} else {
									super.setViewText(v, text);
								}
							}
						};

						lvProductList.setAdapter(adapter);					
					
						lvProductList.setVisibility(View.VISIBLE);
						this.findViewById(R.id.scarebuying_list_loading_layout).setVisibility(View.GONE);
						// Later replies for this load only append rows and notify the existing
						// adapter.
						bInit = false;
						
						
					} else {

						adapter.notifyDataSetChanged();
						// The loading footer is removed once the pages loaded cover the total;
						// with PageSize 5 and a total of 12, that is at page 3.
						if(PageSize*PageIndex>=CategoryCount)
						{
							
							lvProductList
							.removeFooterView(loadingLayout);
						}					
					
					}

					// TickerStart runs after the rows are bound, so each new tick shortens the
					// labels registered during that bind.
					TickerStart();
					
					 
				} else {
					// A result code other than 1 marks every category as empty and disabled.
					this.clearCategoryData();
				}
				
				// The page toast shows whenever there are rows, even after a failed page.
				if(list!=null&&list.size() != 0){
					Toast.makeText(currentActivity, "第"+PageIndex+"页",Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Blanks a countdown label and turns its row's cart button into the disabled end image; the
	 * button is looked up two parents above the label.
	 */
	private void SetFinishedStatus(TextView v) {
		v.setText("");
		ImageButton btn = (ImageButton) ((LinearLayout) v.getParent()
				.getParent()).findViewById(R.id.btnAddToCart);
		if (btn != null) {
			btn.setBackgroundResource(R.drawable.scareend);
			btn.setEnabled(false);
			btn.invalidate();
		}
	}

	/**
	 * Empties the countdown registry and stops the old ticker before a bind, so labels from
	 * earlier rows are not counted down.
	 */
	private void InitTicker() {
		this.getTextList().clear();
		this.isTickerStop = true;
	}

	/**
	 * Any earlier timer is cancelled before a new one starts. The first tick runs after 30 seconds
	 * and then every 30 seconds.
	 */
	private void TickerStart() {
		// getTimeHandler always returns a Handler, and calling it here on the UI thread makes sure
		// the tick handler is created on this thread before the timer thread uses it.
		if (this.getTimeHandler() != null) {
			if (timer != null) {
				timer.cancel();
				this.isTickerStop = true;
			}
		}
		timer = null;
		timer = new Timer();
		this.isTickerStop = false;
		timer.schedule(new TimerTask() {
			public void run() {
				// A task from an earlier timer sees this flag and cancels itself instead of
				// posting.
				if (isTickerStop) {
					cancel();
				} else {
					Message message = new Message();
					getTimeHandler().sendMessage(message);
				}
			}
		}, 1000 * 30, 1000 * 30);
	}

	/**
	 * Turns one page of product JSON into row maps added to list. A JSONException ends the loop,
	 * and the rows added before it stay.
	 */
	private void appendListFromJSONArray(JSONArray recordList) {
		String imageRoot = ActivityBase.SmallProductImage;
		try {

			for (int i = 0; i < recordList.length(); i++) {
				JSONObject productJson = recordList.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();

				// Numbers products across pages: with PageSize 5, the first product of page 2 gets
				// 6.
				int index = (PageIndex - 1) * PageSize + i + 1;

				map.put("ProductNameDisplay",
						index + "." + productJson.getString("ProductName"));
				map.put("ProductName", productJson.getString("ProductName"));
				map.put("ImageName",
						imageRoot
								+ productJson.getString("ImageName"));
				map.put("ProductNo", productJson.getString("ProductNo"));
				map.put(
						"MarketPrice",
						currentActivity.getString(R.string.lbl_text_marketprice) 
								+ StringUtil
										.formatMoney(productJson
												.optString("MarketPrice")));
				map.put("SalePriceText", StringUtil.formatMoney(productJson
						.optString("SalePrice")));

				if (currentActivity
						.getString(R.string.scarebuying_query_data_parameter_type_finished).equals(stringScarebuyingType)) {
					// Finished offers keep the original scare-buying price as SalePrice, which
					// getView reads.
					map.put("SalePrice", productJson.optDouble("ScarebuyingOrgPrice"));
				}
				else{
					map.put("SalePrice", productJson.optDouble("SalePrice"));
				}
				
				map.put("ProductWeight",
						productJson.optDouble("PdtWeight"));
				map.put("ProductUnit", productJson.opt("ProductUnit"));
				map.put("IsCod", productJson.optInt("Iscod"));
				map.put("Isscarebuying", productJson.optInt("Isscarebuying"));
				map.put("IsPromotion", productJson.optInt("Ispromotions"));
				map.put("UserBonus", productJson.optInt("PerBouns"));
				
				map.put("IsUseBonus", productJson.optInt("IsUseBonus"));
				map.put("MaxQtyPerOrder", productJson.optInt("MaxQtyPerOrder"));
				map.put("IsVatInv", productJson.optInt("IsVatInv"));

				String strEnddate = productJson.optString("EndDate");
				String strSysdate = productJson.optString("CurrentDate");
				long remainDate = 0;
				if (StringUtil.isNullOrEmpty(strEnddate)
						|| StringUtil.isNullOrEmpty(strSysdate)) {
					map.put("Remaindate", remainDate);
				} else {
					// Remaining time uses the server's end and current dates from the same
					// response, so the device clock does not shift it. It stays 0 when either date
					// is missing. It is kept as the end on this device's clock, so a row bound
					// again shows the time left then.
					remainDate = StringUtil.GetDateNumberFromJsonDate(strEnddate)
							- StringUtil.GetDateNumberFromJsonDate(strSysdate);
					map.put("Remaindate", System.currentTimeMillis() + remainDate);
				}
					// Every parsed product is appended, whether or not its dates were present.
					list.add(map);
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds the category strip from the category service: an all-categories label under key 0,
	 * then one separator and label for each category under its Id.
	 */
	private void bindCategory(Message msg) {
		int responseCode = msg.getData().getInt("ResponseCode");
		if (responseCode != HttpURLConnection.HTTP_OK) {
			currentActivity.showMessageBox(msg.getData().getString("Message"));
		} else {
			String result;
			try {
				categoryRow = (TableRow) this.findViewById(R.id.row_category);

				// Clearing the row first means a repeated category reply does not duplicate
				// labels; map entries with the same id are replaced.
				categoryRow.removeAllViews();

				result = msg.getData().getString("Result");
				JSONObject jsonObject;

				jsonObject = new JSONObject(result);
				int resultCode = jsonObject.getInt("ResultCode");
				if (resultCode == 1) {
					JSONArray categoryArray = jsonObject.getJSONArray("Result");

					JSONObject category;
					int length = categoryArray.length();

					TextView tv = new TextView(currentActivity);
					tv.setText("全部分类");
					// Each label is two sevenths of the screen width, so about three and a half
					// labels fit across it.
					tv.setWidth(LorrotiaApp.screenWidth * 2 / 7);
					tv.setTextColor(Color.rgb(0, 0, 0));
					tv.setGravity(Gravity.CENTER);
					tv.setSelected(true);

					categoryRow.addView(tv);
					categoryMap.put(0, tv);
					originCategoryMap.put(0, "全部分类");

					for (int i = 0; i < length; i++) {
						category = categoryArray.getJSONObject(i);
						LinearLayout llLayout = new LinearLayout(
								currentActivity);
						ImageView iView = new ImageView(currentActivity);
						iView.setBackgroundResource(R.drawable.tabbar_bg_line);
						TextView categoryTextView = new TextView(
								currentActivity);
						categoryTextView.setText(category
								.getString("CategoryName"));
						Integer categoryIdInteger = category.getInt("Id");
						categoryTextView.setWidth(LorrotiaApp.screenWidth * 2 / 7);
						categoryTextView.setTextColor(Color.rgb(0, 0, 0));
						categoryTextView.setGravity(Gravity.CENTER);

						llLayout.addView(iView);
						llLayout.addView(categoryTextView);

						categoryRow.addView(llLayout);
						// Keyed by the service Id, which must match the CategoryId in the product
						// reply's CategoryGroup for counts to be set.
						categoryMap.put(categoryIdInteger, categoryTextView);
						originCategoryMap.put(categoryIdInteger,
								(String) categoryTextView.getText());
					}

				}

			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Shows every category as name plus "(0)" and disables it. A disabled TextView does not fire
	 * its click listener, so empty categories cannot be chosen.
	 */
	private void clearCategoryData() {
		if (categoryMap != null && categoryMap.size() > 0) {
			Iterable<Integer> keyList = categoryMap.keySet();
			for (Integer key : keyList) {
				TextView categoryView = (TextView) categoryMap.get(key);

				categoryView.setText(originCategoryMap.get(key) + "(0)");
				categoryView.setEnabled(false);
			}
		}

	}
 
	/**
	 * Rewrites category counts from a first page's CategoryGroup and rebinds the click handlers.
	 * It needs bindCategory to have run first, and with an empty group list every label stays
	 * disabled at (0).
	 */
	private void bindCategoryData(JSONArray categoryList) {
		// 设置大类分组的可选择数量
		try {

			if (originCategoryMap.size() > 0) {
				this.clearCategoryData();

				if (categoryList != null && categoryList.length() > 0) {

					// For all categories, or before any count is known, paging uses the overall
					// total.
					if (CategoryCount == 0 || SelectedCategory == 0) {
						CategoryCount = RecordCount;
					}

					TextView tv = (TextView) categoryMap.get(0);
					tv.setText("全部分类" + "(" + RecordCount + ")");
					// The all-categories label is highlighted only when it is the selection and
					// has products.
					if (SelectedCategory == 0 && RecordCount > 0) {
						selectCategory(tv);
					}

					// 全部的OnClick事件绑定需要在所有的dataset变化的时候绑定，否则外部变量更新后没有及时的
					// 刷新就会导致OnClick的捕获的变量值不正确。
					// 如果RecordCount为0的话，就不用绑定事件。

					if (RecordCount > 0) {
						tv.setEnabled(true);
						tv.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								SelectedCategory = 0;
								initData();
								CategoryCount = RecordCount;
								selectCategory((TextView) v);
							}
						});
					}

					JSONObject categoryJSON;
					int length = categoryList.length();

					for (int i = 0; i < length; i++) {
						categoryJSON = categoryList.getJSONObject(i);
						String categoryText = categoryJSON
								.getString("CategoryName")
								+ "("
								+ categoryJSON.getString("GroupCount") + ")";

						final int CategoryId = categoryJSON.getInt("CategoryId");
						final int CategoryGroupCount = categoryJSON.getInt("GroupCount");

						// A selected category found in this reply takes its group count; a
						// selected one that is missing keeps its old CategoryCount.
						if (SelectedCategory == CategoryId) {
							CategoryCount = CategoryGroupCount;
						}

						// Categories in the reply but unknown to the strip are skipped; known ones
						// missing from the reply stay disabled from clearCategoryData.
						if (categoryMap.containsKey(CategoryId)) {
							TextView categoryTextView = (TextView) categoryMap
									.get(CategoryId);
							categoryTextView.setText(categoryText);
							categoryTextView.setEnabled(true);
							// 每次数据集变化后，需要更新onClick的事件的绑定
							categoryTextView
									.setOnClickListener(new OnClickListener() {
										public void onClick(View v) {
											SelectedCategory = CategoryId;
											initData();
											CategoryCount = CategoryGroupCount;
											selectCategory((TextView) v);
										}
									});

						}
					}
				}
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Turns every category label black and the given one red; the selection state itself lives in
	 * SelectedCategory.
	 */
	private void selectCategory(TextView v) {

		Iterable<Integer> keyList = categoryMap.keySet();
		for (Integer key : keyList) {
			TextView category = (TextView) categoryMap.get(key);
			category.setTextColor(Color.rgb(0, 0, 0));
		}

		v.setTextColor(Color.rgb(255, 0, 0));

	}

	/**
	 * Countdown label to milliseconds left, keyed by the label itself, so a recycled label rebound
	 * to another product replaces its earlier entry.
	 */
	private Map<TextView, Long> textList;
	private GestureDetector itemGestureDetector = new GestureDetector(
			new GestureDetector.OnGestureListener() {
				// A fling counts as a leftward swipe only when the finger ends more than 80 pixels
				// left of where it went down.
				private final static int SWIPE_MIN_DISTANCE = 80;
				@Override
				public boolean onSingleTapUp(MotionEvent ev) {
					// A completed single tap is treated like a swipe, so tapping a row also opens
					// its details.
					isItemFling = true;
					return true;
				}

				@Override
				public void onShowPress(MotionEvent ev) {}
				@Override
				public void onLongPress(MotionEvent ev) {}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2,
						float distanceX, float distanceY) {
					return false;
				}

				@Override
				public boolean onDown(MotionEvent ev) {
					// Each new touch clears the flag, so it only shows a tap or swipe from the
					// current gesture.
					isItemFling = false;
					return true;
				}

				@Override
				public boolean onFling(MotionEvent e1,
						MotionEvent e2, float velocityX, float velocityY) {
					// 向左滑动超过最小距离时视为打开商品详情
					if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE) {
 
						isItemFling = true;
						return true;
					}
					return false;
				}
			});
	/**
	 * Written by the gesture callbacks and read by onItemTouchListener right after it feeds the
	 * detector.
	 */
	private boolean isItemFling;
	OnClickListener onAddToCartClickListener;
	OnTouchListener onItemTouchListener;

	/**
	 * Formats milliseconds as days, hours and minutes with the seconds dropped, or returns null
	 * for 59 seconds or less. For example, 90,061,000 ms is 90,061 s, which gives 1 day, 1 hour
	 * and 1 minute.
	 */
	private String GetRemainDateStringFromMill(long MilliSeconds) {
		long remainseconds = MilliSeconds / 1000;
		String s = null;

		if (remainseconds <= 59) {
			s = null;
		} else {
			long days = remainseconds / (24 * 3600);
			long hours = (remainseconds - days * (24 * 3600)) / 3600;
			long minutes = (remainseconds - days * (24 * 3600) - hours * 3600) / 60;
			
			s = "<font color='#f06800'>" + days + "</font>天<font color='#f06800'>"
			+ hours + "</font>小时<font color='#f06800'>" + minutes + "</font>分";
		}
		return s;
	}

	/**
	 * Created on first use, so InitTicker and setViewText can use it before any tick.
	 */
	Map<TextView, Long> getTextList() {
		if (textList == null) {
			textList = new HashMap<TextView, Long>();
		}
		return textList;
	}

	private Handler timeHandler;

	/**
	 * Runs every 30 seconds on the UI thread, taking 30,000 ms off each positive entry. For
	 * example, 125,000 ms becomes 95,000 ms, shown as 0 days 0 hours 1 minute.
	 */
	Handler getTimeHandler() {
		if (timeHandler == null) {
			timeHandler = new Handler() {
				@Override
				public void handleMessage(android.os.Message msg) {
					super.handleMessage(msg);
					if (getTextList() == null || getTextList().size() <= 0)
						return;

					Iterable<TextView> keyList = getTextList().keySet(); 
					for (TextView curTextView : keyList) {
						long remainDate = getTextList().get(curTextView); 

						// Entries at or below zero are already shown as finished and are left
						// alone.
						if (remainDate > 0) {
							remainDate = remainDate - 30 * 1000;
							getTextList().put(curTextView, remainDate);

							String remainDateString = GetRemainDateStringFromMill(remainDate);
							if (remainDateString != null) {
								curTextView.setText(Html
										.fromHtml(currentActivity.getString(R.string.lbl_text_remaintime)
												+ remainDateString));
							} else {
								// Once the time left reaches 59 seconds or less, the row is
								// switched to finished. Its entry keeps being reduced until it
								// drops to zero or below.
								SetFinishedStatus(curTextView);
							}
							curTextView.invalidate();
						}
					}
				}
			};
		}
		return timeHandler;
	}

}
