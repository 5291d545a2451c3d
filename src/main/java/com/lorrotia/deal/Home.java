/*
 * A home page view flipper that inflates the home layout and wires up search, the recommended
 * product, the banner and add-to-cart, then fills them from the index focus-product service. The
 * first record of the reply becomes the recommended product, and the remaining records become
 * focus images in a horizontal strip, with one dot in llLayout per group of three images.
 * computeScroll maps the strip's scroll offset to a 270-pixel page and highlights the matching
 * dot. Requests are guarded by isBindingData and lastbindingDate: a new one is sent only when none
 * is running and at least 30 seconds have passed since the last one started.
 */
package com.lorrotia.deal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lorrotia.deal.common.LorrotiaApp;
import com.lorrotia.deal.common.StringUtil;
import com.lorrotia.deal.entity.CartInfo;
import com.lorrotia.deal.net.AsyncImageLoader;
import com.lorrotia.deal.net.ResultInfo;
import com.lorrotia.deal.net.ServiceInvoder;
import com.lorrotia.deal.ui.ActivityBase;
import com.lorrotia.deal.ui.OnDisplayListner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Home extends ViewFlipper implements OnDisplayListner{	
	
	ListView lvFocusImgListView;
	/**
	 * Count of focus images, which is the record count minus the recommended product; it drives
	 * the dot count in computeScroll.
	 */
	int imagesNum = 0; //焦点图片条数
	List<Map<String, Object>> list = null;	
	/**
	 * Set from record 0 in BindList and opened when the recommended panel is tapped; it stays
	 * empty until the first successful load.
	 */
	String RecommendProductNo = "";//商品编号
	/**
	 * Product opened by the banner tap; no service reply changes it.
	 */
	String productNo = "2050408000742";//商品编号
	/**
	 * Set just before a request is sent and cleared in its callback, so overlapping requests are
	 * refused.
	 */
	private boolean isBindingData = false;//是否在加载数据
	/**
	 * Start time in milliseconds of the last request; the initial 0 lets the first call through.
	 */
	private java.lang.Long lastbindingDate = (long) 0;//最后绑定数据的时间
	//主页
	ActivityBase  currentActivity;
	/**
	 * Same object as currentActivity, so the hosting activity must be both an ActivityBase and a
	 * MainActivity.
	 */
	MainActivity  mainActivity;
	//滚动
	HorizontalScrollView hScrollView; 
	//小圆点布局
	LinearLayout  llLayout;
	//推荐商品图片
	ImageView  ivRecommendProduct;
	//市场价
	TextView txtRecommendpriceTextView;
	//飞虎价
	TextView txtrecommandsaleprice;
	//焦点图片
	LinearLayout focusLayout;
	//标题
	LinearLayout focustitle;
	LinearLayout focusimageline;	
	//标题
	TextView txtrecommandTitleTextView;
	//推荐
	LinearLayout llrecommend;
	//异步图片加载控制器
	AsyncImageLoader imageLoader;
	//推荐图片
	LinearLayout  llrecommentimg;
	//搜索布局
	ImageButton btnSearchtxt;
	EditText etSearchtxt;
	//加入购物车
	ImageButton   ibaddtocart;
	RelativeLayout rlSearch; 
	//广告
	ImageView ivBanner;
	// 焦点图片布局
	LinearLayout focusImgLayout;
	public Home(Context context) {			
		super(context);
		this.currentActivity = (ActivityBase) context;		
		this.currentActivity.getLayoutInflater().inflate(R.layout.home, this);
		mainActivity= (MainActivity) context;
		//滚动布局
		hScrollView=(HorizontalScrollView) findViewById(R.id.hsfocusimage);
		//小圆点布局
		llLayout=(LinearLayout) findViewById(R.id.focusdianimage);
		//图片
		ivRecommendProduct=(ImageView) findViewById(R.id.ivRecommendProduct);
		//市场价
		txtRecommendpriceTextView=(TextView) findViewById(R.id.txtRecommendPrice);
		//飞虎价
		txtrecommandsaleprice=(TextView) findViewById(R.id.txtRecommendSalesPrice);
		//焦点的条目
		focusLayout=(LinearLayout) findViewById(R.id.focusLayout);
		//标题
		focustitle=(LinearLayout) findViewById(R.id.focustitle);
		focusimageline=(LinearLayout) findViewById(R.id.focusimageline);
		//标题
		txtrecommandTitleTextView=(TextView)findViewById(R.id.txtRecommendTitle);
		//推荐
		llrecommend=(LinearLayout) findViewById(R.id.llrecommend);
		//异步图片加载
		imageLoader=new AsyncImageLoader();
		//推荐图片
		llrecommentimg=(LinearLayout) findViewById(R.id.llrecommentimg);
		//搜索按钮
		btnSearchtxt = (ImageButton) findViewById(R.id.btnSearchtxt);
		etSearchtxt = (EditText) findViewById(R.id.etSearchtxt);
		//添加到购物车
		ibaddtocart=(ImageButton) findViewById(R.id.ibAddToCart);
		rlSearch = (RelativeLayout) findViewById(R.id.rlSearch);
		ivBanner = (ImageView) findViewById(R.id.ivBanner);
		//显示控制
		focustitle.setVisibility(LinearLayout.INVISIBLE);
		focusimageline.setVisibility(LinearLayout.INVISIBLE);
		llLayout.setVisibility(LinearLayout.INVISIBLE);
		btnSearchtxt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty keyword shakes the search bar and shows a message; otherwise
				// ProductSearchListActivity opens with the keyword and act set to "index".
				if (etSearchtxt.getText().toString().equals("")
						|| etSearchtxt.getText() == null) {
					ActivityBase.Shake(rlSearch, currentActivity);
					currentActivity.showMessageBox("请输入搜索关键字！");
				} else {
					Intent intent = new Intent(currentActivity,
							ProductSearchListActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("Keyword", etSearchtxt.getText().toString());
					bundle.putString("act", "index");
					intent.putExtras(bundle);
					currentActivity.startActivity(intent);
				}
				
			}
		});
	     llrecommend.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Uses whatever product number the latest BindList stored, which is empty before
				// the first load.
				openProductInfo(RecommendProductNo);
			}
		});
	     
	   //广告图片添加点击事件
				ivBanner.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(currentActivity,
								ProductInfo.class);
						Bundle bundle = new Bundle();
						bundle.putString("ProductNo", productNo);
						intent.putExtras(bundle);
						currentActivity.startActivity(intent);
					}
				});	

		//焦点图片加载
		focusImgLayout = (LinearLayout) findViewById(R.id.focusLayout);
		// The first load shows a progress dialog; later reloads through onDisplay run silently.
		bindComData(true);
	}

	//打开商品详情
	private void openProductInfo(String productNo) {
		Intent intent = new Intent(currentActivity,ProductInfo.class);
		Bundle bundle = new Bundle();
		bundle.putString("ProductNo", productNo);
		intent.putExtras(bundle);
		// The request code identifies the product page's result to the hosting activity.
		currentActivity.startActivityForResult(intent, MainActivity.PRODUCTDETAIL_REQUEST_CODE);
	}
	
	
    /**
     * Each page of the strip is 270 px wide and holds three images, so the dot count is imagesNum
     * divided by 3, rounded up. For example, 7 images give 3 dots, and a scrollX of 560 gives page
     * 560/270 = 2. Dots are updated only when there is more than one image.
     */
    public void computeScroll() {       
        int scrollX = hScrollView.getScrollX();
        int page = scrollX / 270;       
        if(imagesNum>1){
        	if(imagesNum%3==0){
        		changeDian(page, imagesNum/3);
        	}
        	else{
        		changeDian(page, imagesNum/3+1);
        	}
        }
        super.computeScroll();
    } 
     
    /**
     * Highlights dot currNum and resets every other dot up to dianNum; a negative page is ignored.
     * A dot index beyond llLayout's children throws, and that error is caught and only logged.
     */
    private void changeDian(int currNum, int dianNum) {
    	if(currNum >=0)
    	{
    		try {
    		    for(int i=0;i<dianNum;i++){//有几个小点就循环几次    
    		       if(i==currNum){    
    		           llLayout.getChildAt(i).setBackgroundResource(R.drawable.index_select);
    		       }else{    
    		           llLayout.getChildAt(i).setBackgroundResource(R.drawable.index_nm);
    		       }        	
    		    }
			} catch (Exception e) {
				e.printStackTrace();
			}
		    
    	}
    }
	/**
	 * Runs when this page is switched in; the reload is still subject to the in-progress and
	 * 30-second guards.
	 */
	@Override
	public void onDisplay() {		
		bindComData(false);		
	}

	/**
	 * Sends the focus-product request only if no request is running and at least 30000 ms have
	 * passed since lastbindingDate. For example, a call 12 s after the last start is only logged.
	 * The app's English name from resources is the single service argument.
	 */
	private void bindComData(boolean showProgressDialog) {
		//是否正在加载数据
		if (isBindingData == true) {
			Log.i("SS", "Previouse BindData is runing");
		} else {
			//判断时间差
			Long timeSpanLong = System.currentTimeMillis() - lastbindingDate;
			if (timeSpanLong < 30000) {
				Log.i("SS", "Time is in 10s");
			} else 
			{
				// The timestamp and flag are set before the asynchronous call, so a second call
				// made while this one is pending is refused.
				lastbindingDate = System.currentTimeMillis();
				isBindingData = true;
				ServiceInvoder serviceInvoder = new ServiceInvoder(
						currentActivity, R.string.service_get_index_focusproduct, null,
						"正在加载数据，请稍候...") {
					@Override
					public void onCallBack(ResultInfo result) {
						BindList(result);
						// BindList catches all exceptions, so the flag is cleared even when the
						// reply cannot be bound.
						isBindingData = false;
					}
				};
				//对于选择进行分支
				
				if (showProgressDialog == true) {
					serviceInvoder.asynCallServiceWithProgressDialog(currentActivity.getString(R.string.AppENName));

				} else {
					serviceInvoder.asynCallService(currentActivity.getString(R.string.AppENName));

				}
			}
		}
	}
	
	
	/**
	 * Unlike bindComData, this skips the 30-second check and honours only isBindingData. It
	 * requests the comproduct list with a fixed contract type name, 0.0, "Index", "0" and "TR";
	 * its callback only clears the flag.
	 */
	private void bindMoreComData(boolean showProgressDialog) {
	
		if (isBindingData == true) {
			Log.i("SS", "Previouse BindData is runing");
		} else {
		    Log.d("bindMoreComData", "true");
			lastbindingDate = System.currentTimeMillis();
			isBindingData = true;			
			ServiceInvoder serviceInvoder = new ServiceInvoder(
					currentActivity, R.string.service_get_comproduct_list_code, null,
					"正在加载数据，请稍候...") {
				@Override
				public void onCallBack(ResultInfo result) {

					isBindingData = false;
				}
			};
			if (showProgressDialog == true) {
				serviceInvoder
						.asynCallServiceWithProgressDialog(
								"Lorrotia.WAP.DataContract.PageSalesItemInfo, Lorrotia.WAP.Contract",
								0.0, "Index", "0", "TR");
			} else {
				serviceInvoder.asynCallService(
						"Lorrotia.WAP.DataContract.PageSalesItemInfo, Lorrotia.WAP.Contract",
						0.0, "Index", "0", "TR");
			}
		}
		
	}
	
	/**
	 * With ResultCode 1 and at least one record, record 0 fills the recommended panel and records
	 * 1 onward become focus images. Any other code, or an empty list, leaves the views unchanged,
	 * and any exception is only logged.
	 */
	protected void BindList(ResultInfo resultInfo) {	
		try {
			String result = resultInfo.getResult();
			JSONObject jsonObject = new JSONObject(result);
			int resultCode = jsonObject.getInt("ResultCode");			
			if (resultCode == 1) {
				JSONArray RecordList = jsonObject.getJSONArray("Result");
				List<HashMap<String, Object>> list = getListFromJSONArray(RecordList);
				if (list.size() > 0)
				{					
					// Record 0 is the recommended product, so, for example, 7 records give 6 focus
					// images.
					imagesNum = list.size() - 1;					
					//绑定推荐商品			
					setasyViewImage(ivRecommendProduct, list.get(0).get("ImageName")+"");
					TextPaint tPaint = txtrecommandTitleTextView.getPaint();  
					tPaint.setFakeBoldText(true);  
					String titleString=list.get(0).get("ProductName")+"";
					// Titles longer than 30 characters are cut to 30 plus an ellipsis, but only on
					// screens at most 480 px high.
					if(titleString.length()>30 && LorrotiaApp.screenHeight<=480)
					{
						titleString=titleString.substring(0, 30)+"...";
					}
					txtrecommandTitleTextView.setText(titleString);
					String marketprice=StringUtil.formatMoney(list.get(0).get("Price"));;					
					StringUtil.SetStrikeText(txtRecommendpriceTextView,
							"市场价：" + marketprice);
					txtRecommendpriceTextView.setTextColor(Color.GRAY);

					RecommendProductNo=list.get(0).get("ProductNo")+"";
					txtrecommandsaleprice.setText(Html.fromHtml("飞虎价：<font color='#ff0000'><b>"
							+ StringUtil.formatMoney(list.get(0).get("SalePrice")) + "</b></font>"));
					//当价格<=0时
					if(Double.parseDouble(list.get(0).get("SalePrice")+"")==0||Double.parseDouble(list.get(0).get("SalePrice")+"")<0)
					{
						ibaddtocart.setVisibility(ImageButton.GONE);
					}
					else
					{
						ibaddtocart.setVisibility(ImageButton.VISIBLE);
					}
					//添加到购物车
					final HashMap<String, Object> toCartListHashMap=list.get(0);
					ibaddtocart.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The button stays disabled until the cart callback runs, so taps
							// during an add are ignored; the callback re-enables it in both
							// branches.
							ibaddtocart.setClickable(false);
							currentActivity.getCart().addToCart(currentActivity, toCartListHashMap, new CartInfo.CartCallBack() {
								
								@Override
								public void onCallBack(String result) {
									// A null result means the add succeeded: the main cart view is
									// cleared and the product image animation runs. A non-null
									// result is shown as a toast.
									if (result == null) {
										MainActivity.maincart.removeAllViews();
										 LinearLayout animationLayout= new LinearLayout(currentActivity);										
										 LorrotiaApp.AnimationImg(ivRecommendProduct,currentActivity,animationLayout);										
										 ibaddtocart.setClickable(true);

									} else {
										Toast.makeText(currentActivity, result, Toast.LENGTH_SHORT).show();
									}
								ibaddtocart.setClickable(true);
								}
							});
						}
					});
					
					// Dots and focus images are cleared first, so a reload replaces the strip
					// instead of appending to it.
					llLayout.removeAllViews();
					focusLayout.removeAllViews();
					int size = list.size(); 
	    			
	    			for(int i = 1;i<size;i++) 
	    			{		
	    				ImageView imagedian=new ImageView(currentActivity);	
	    					if(i==0)
	    					{
	    						imagedian.setBackgroundResource(R.drawable.index_select);
	    						imagedian.setOnClickListener(new OnClickListener() {
	    							
	    							@Override
	    							public void onClick(View arg0) {
	    								 hScrollView.scrollTo(0, 0);   
	    							}
	    						});
	    						llLayout.addView(imagedian);
	    					}
	    					
	    					// A dot is added for records 1, 4, 7 and so on, which is the first
	    					// image of each group of three. Its tap scrolls to that group's page;
	    					// for example, i=4 gives imageIndex 3 and scrollX 3/3*270 = 270.
	    					if((i-1)%3==0&& i!=0){
	    						final int imageIndex = i-1;
	    						
	    						imagedian.setBackgroundResource(R.drawable.index_nm);
	    						imagedian.setOnClickListener(new OnClickListener() {
	    							
	    							@Override
	    							public void onClick(View arg0) {	    							
	    								 hScrollView.scrollTo(imageIndex/3*270, 0);   
	    							}
	    						});;
	    						llLayout.addView(imagedian);
	    					}
	    					
	    					final Map<String, Object> focusProduct = list.get(i);	
	    					
	    					ImageView v = new ImageView(currentActivity);
	    					
	    					v.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
								  // Each focus image opens its own product through the captured
								  // record, with the same request code as the recommended product.
								  openProductInfo(focusProduct.get("ProductNo")+"");
									
								}
							});
	    				    int width = v.getWidth();  
	    				    int height = v.getHeight();  								    
								if(width>height)
								{
									v.setMaxWidth(height);
								}else
								{
									v.setMaxHeight(width);
								}
											    					
	    					// Focus images load through the async loader, as the recommended image does.
	    					setViewImage(v, focusProduct.get("ImageName")+"");
	    					focusImgLayout.addView(v);

	    		    		}
			  }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * For ResultCode 1, parses a comproduct reply and shows an alert whose message is the number
	 * of records; no view is bound from the records.
	 */
	protected void BindComproductList(ResultInfo resultInfo) {		
		
		try {
			String result = resultInfo.getResult();
			JSONObject jsonObject = new JSONObject(result);
			int resultCode = jsonObject.getInt("ResultCode");
			if (resultCode == 1) {				
				JSONArray RecordList = jsonObject.getJSONArray("Result");
				List<HashMap<String, Object>> list = getListFromJSONArray(RecordList);
				final AlertDialog ad=new AlertDialog.Builder(currentActivity).setTitle("title").create();
				ad.setMessage(list.size()+"");
				ad.show();
				if (list.size() > 0) {					
					
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * 通过异步加载器为ImageView绑定图片
	 */
	public void setViewImage(ImageView v, String value) {
		// Uses the single loader created in the constructor, which setasyViewImage shares.
		imageLoader.loadImage(v,value);
	}
	
	/**
	 * 通过异步加载器为推荐商品的ImageView绑定图片
	 */
	public void setasyViewImage(ImageView v, String value) {
		imageLoader.loadImage(v,value);
	}
	
	/**
	 * Maps each JSON record to a HashMap under the keys the views read. Fields read with get,
	 * getString, getInt or getDouble are required: a missing one throws JSONException, which ends
	 * the loop and returns the records built so far. Istreasure and IsVatInv default to an empty
	 * string and 0, and an empty array gives an empty list.
	 */
	private List<HashMap<String, Object>> getListFromJSONArray(JSONArray recordList) {

		List<HashMap<String, Object>> list = null;

		try {
			int length = recordList.length();
			list = new ArrayList<HashMap<String, Object>>(length);
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = recordList.getJSONObject(i);
				HashMap<String, Object> item = new HashMap<String, Object>();

				item.put("Istreasure", jsonObject.optString("Istreasure"));
				item.put("ProductName", jsonObject.getString("ProductName"));
				// "Price" holds MarketPrice; opt leaves it null when the field is absent, and an
				// absent or null SalePrice reads 0.
				item.put("Price", jsonObject.opt("MarketPrice"));
				item.put("ProductNo", jsonObject.getString("ProductNo"));
				item.put("ProductUnit", jsonObject.get("ProductUnit"));
				item.put("ProductWeight", jsonObject.getDouble("PdtPackingweight"));
				// isNull is true for both an absent field and a JSON null, so either case stores
				// the integer 0.
				item.put("SalePrice", jsonObject.isNull("SalePrice") ? 0 : jsonObject.opt("SalePrice"));
				item.put("IsVatInv", jsonObject.optInt("IsVatInv"));
				item.put("MaxQtyPerOrder", jsonObject.getInt("MaxQtyPerOrder"));
				item.put("IsCod", jsonObject.getInt("Iscod"));
				item.put("Isscarebuying", jsonObject.getInt("Isscarebuying"));
				item.put("IsPromotion", jsonObject.getInt("Ispromotions"));
				item.put("IsUseBonus", jsonObject.getInt("IsUseBonus"));
				item.put("UserBonus", jsonObject.getInt("PerBouns"));
				// ImageName and BigImageName prefix the same file name with the small and medium
				// image base paths from ActivityBase.
				item.put("ImageName", ActivityBase.SmallProductImage + jsonObject.getString("ImageName"));
				item.put("BigImageName", ActivityBase.MediumProductImage	+ jsonObject.getString("ImageName"));
				list.add(item);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return list;

	}
	@Override
	public void onTransfer() {
		
	}
}
