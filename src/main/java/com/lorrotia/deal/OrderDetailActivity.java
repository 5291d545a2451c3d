/*
 * Shows one order's details and lets the user cancel it. onCreate reads the order number and
 * caller tag from the launching Intent, and init builds the top bar and calls loadOrderDetailData,
 * whose callback passes the server's JSON to bindOrderProductData. That method fills the header
 * views, totals the discounts, assembles the address, and turns the item list into adapter rows
 * through getOrderProductList. Once the status text is set, controlBtnCancelOrder decides whether
 * the cancel button shows; confirming its dialog calls updateOrderStatus, which on success returns
 * RESULT_OK with a "CancelOrder" extra and finishes.
 */
package com.lorrotia.deal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrotia.deal.common.LorrotiaApp;
import com.lorrotia.deal.common.StringUtil;
import com.lorrotia.deal.net.ResultInfo;
import com.lorrotia.deal.net.ServiceInvoder;
import com.lorrotia.deal.ui.ActivityBase;
import com.lorrotia.deal.ui.LinearLayoutListView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailActivity extends ActivityBase {

	TextView txtSorderNo;
	TextView txtPaymentType;
	TextView txtShippingAddress;
	TextView txtShippingType;
	TextView txtOrderRemark;
	TextView txtOrderCreateDate;
	TextView txtOrderAmount;
	TextView txtTotalAmount;
	TextView txtCouponDiscount;
	TextView txtOrderStatus;
	TextView txtTransitAmt;
	TextView txtTotalBounsAmount;
	TextView txtRuleDiscount;
	TextView lblVatInv;
	TextView lblInvTitle;
	TextView lblGiftInfo;
	LinearLayout llOrderDetailTopBar;
	LinearLayoutListView lvOrderProduct;
	/**
	 * Order number read from the "SorderNo" extra; it is sent to both service calls and copied
	 * into txtSorderNo.
	 */
	String strSorderNo;
	private Button btnCancelOrder;
	/**
	 * Caller tag read from the "act" extra in onCreate, replacing this empty default; init
	 * compares it with "OrderList".
	 */
	String actsString = "";

	/**
	 * Status labels compared by exact string equality with the server's StatusCnNameDisplay text,
	 * so they must match it character for character; ORDER_CANCEL is also the value returned in
	 * the result extra.
	 */
	private static final String WAIT_CONFIRM = "待确认";
	private static final String ALREADY_CONFIRM = "已确认";
	private static final String WAIT_PAY = "待付款";
	private static final String ORDER_CANCEL = "订单取消";
	private static final String CONFIRMING = "确认中";

	/**
	 * 更新订单状态
	 */
	private void updateOrderStatus(String userId,String orderId){
		// Uses the status-update service code; onCallBack checks the HTTP status first and then
		// the ResultCode field in the body.
		ServiceInvoder invoder=new ServiceInvoder(OrderDetailActivity.this, R.string.service_update_order_status_code, getString(R.string.text_default_title),getString(R.string.order_detail_msg_canceling)) {
			
			@Override
			public void onCallBack(ResultInfo info){
				if (info.getResponseCode()==HttpURLConnection.HTTP_OK){
					try {
						JSONObject jsonResult = new JSONObject(info.getResult());
						int resultCode=jsonResult.getInt("ResultCode");
						// ResultCode 1 is the success value in both responses handled here; any
						// other value shows the server's ErrorMessage and the activity stays open.
						if(resultCode==1){
							Toast toast=Toast.makeText(OrderDetailActivity.this,getString(R.string.order_detail_msg_canceled), Toast.LENGTH_SHORT);
							toast.show();
							Intent data = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("CancelOrder", ORDER_CANCEL);
							data.putExtras(bundle);
							// setResult is called before finish so the caller receives RESULT_OK
							// with extra "CancelOrder" equal to ORDER_CANCEL.
							setResult(RESULT_OK, data);
							OrderDetailActivity.this.finish();
						}else{
							showMessageBox(jsonResult.getString("ErrorMessage"));
						}
					} catch (JSONException e) {
						// A body that is not valid JSON or lacks ResultCode is only logged; no
						// message is shown.
						e.printStackTrace();
					} 
				}else{
					// Any non-200 response shows the generic reconnect message rather than text
					// from the server.
					showMessageBox(getString(R.string.com_msg_reconnect));
				}
			}
		};
		invoder.synCallService(userId,orderId);
	}
	
	
	
	/**
	 * Reads the status back from txtOrderStatus, so it must run after that text is set, as
	 * bindOrderProductData does. The button shows only for the four open states and an order
	 * number without a hyphen: status "待付款" with number "12345" shows it, while "12345-1" hides
	 * it.
	 */
	private void controlBtnCancelOrder(){
		if (txtOrderStatus.getText().toString().equals(ORDER_CANCEL)){
			btnCancelOrder.setVisibility(android.view.View.GONE);
		}else if (txtOrderStatus.getText().toString().equals(WAIT_CONFIRM)||
				txtOrderStatus.getText().toString().equals(ALREADY_CONFIRM)||
				txtOrderStatus.getText().toString().equals(WAIT_PAY)||
				txtOrderStatus.getText().toString().equals(CONFIRMING)){
			if (txtSorderNo.getText().toString().indexOf('-')>-1){
				btnCancelOrder.setVisibility(android.view.View.GONE);
			}else{
				btnCancelOrder.setVisibility(android.view.View.VISIBLE);
				// The listener is attached only on the visible branch; hidden buttons keep
				// whatever listener they had.
				btnCancelOrder.setOnClickListener(cancelOrderListener);
			}	
		}else{
			btnCancelOrder.setVisibility(android.view.View.GONE);
		}
	}
	
    private View.OnClickListener cancelOrderListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Cancelling is two-step: only the positive button of this dialog sends the update
        	// request.
        	AlertDialog.Builder builder = new AlertDialog.Builder(OrderDetailActivity.this);
        	builder
				.setTitle(getString(R.string.text_default_title))
				.setCancelable(true)
				.setMessage(getString(R.string.order_detail_msg_whether_cancel))
				.setPositiveButton(getString(R.string.text_ok),new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											// Uses the logged-in user id and the order number from
											// the Intent, not the text shown on screen.
											updateOrderStatus(UserPreferences.getUserID(), strSorderNo);
										}
								  })
				.setNegativeButton(getString(R.string.text_cancle),new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
								  });
			builder.show();
        }
    };    	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views are looked up after setContentView and before init, because the load callback
		// writes into them.
		setContentView(R.layout.order_detail);

		lblInvTitle=(TextView)findViewById(R.id.lblInvTitle);
		lblVatInv=(TextView)findViewById(R.id.lblVatInv);
		txtOrderAmount=(TextView)findViewById(R.id.txtOrderAmount);
		txtOrderCreateDate=(TextView)findViewById(R.id.txtOrderCreateDate);
		txtOrderRemark=(TextView)findViewById(R.id.txtOrderRemark);
		txtOrderStatus=(TextView)findViewById(R.id.txtOrderStatus);
		txtPaymentType=(TextView)findViewById(R.id.txtPaymentType);
		txtShippingAddress=(TextView)findViewById(R.id.txtShippingAddress);
		txtShippingType=(TextView)findViewById(R.id.txtShippingType);
		txtSorderNo=(TextView)findViewById(R.id.txtSorderNo);

		lvOrderProduct=(LinearLayoutListView)findViewById(R.id.lvOrderProduct);
		txtTransitAmt=(TextView)findViewById(R.id.txtTransitAmt);
		txtTotalBounsAmount=(TextView)findViewById(R.id.txtTotalBounsAmount);		
		txtTotalAmount=(TextView)findViewById(R.id.txtTotalAmount);
		lblGiftInfo=(TextView)findViewById(R.id.lblGiftInfo);
		txtCouponDiscount=(TextView)findViewById(R.id.txtCouponDiscount);
		txtRuleDiscount=(TextView)findViewById(R.id.txtRuleDiscount);
		btnCancelOrder=(Button)findViewById(R.id.btnCancelOrder);
		
		// The launching Intent must carry both extras; init runs only after they are read, since
		// it branches on act and loads data by order number.
		Bundle bundle = getIntent().getExtras();
		strSorderNo=bundle.getString("SorderNo");
		actsString = bundle.getString("act");
		init();
	}

	private void init(){
		llOrderDetailTopBar = (LinearLayout) findViewById(R.id.llOrderDetailTopBar);		
		
		// From the order list, the right-hand button uses the listener from
		// LorrotiaApp.GotoHomeActivity; from anywhere else an inline listener starts
		// MyAccountActivity directly.
		if (actsString.equals("OrderList")) {
			SetTopBar(getString(R.string.order_detail_lbl_title), llOrderDetailTopBar, true,
					"", true, "", LorrotiaApp.GotoHomeActivity(MyAccountActivity.class),R.drawable.back,R.drawable.my_acount);
		} else {
			SetTopBar(getString(R.string.order_detail_lbl_title), llOrderDetailTopBar, true,
					"", true, "", new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Intent mainIntent = new Intent(OrderDetailActivity.this,
						MyAccountActivity.class);
				OrderDetailActivity.this.startActivity(mainIntent);
				
			}
			}, R.drawable.back,R.drawable.my_acount);
		}
		loadOrderDetailData();
	}
	
	private void loadOrderDetailData(){	
		// A null title is passed here, unlike the cancel call; the request runs asynchronously
		// with a progress dialog showing the loading message.
		ServiceInvoder invoder = new ServiceInvoder(
				OrderDetailActivity.this,
				R.string.service_get_order_detail_code,
				null,
				getString(R.string.order_detail_msg_loading_data)) {
			@Override
			public void onCallBack(ResultInfo info) {
				if (info.getResponseCode() == HttpURLConnection.HTTP_OK) {
					try {
						bindOrderProductData(info);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// On a non-200 response the message from ResultInfo is shown and no views are
					// filled.
					showMessageBox(info.getMessage());
				}
			}
		};
		invoder.asynCallServiceWithProgressDialog("YOUR_SERVICE_USER","YOUR_SERVICE_PASSWORD",strSorderNo);
	}
	

	private void bindOrderProductData(ResultInfo info) throws JSONException{
		JSONObject jsonResult = new JSONObject(info.getResult());
		JSONArray resultJsonList = null;
		int resultCode = jsonResult.getInt("ResultCode");
		if (resultCode == 1) {	
			
			String strCreateDate = "";
			String strRemark = "";
			// Bonus and coupon default to "-0", so the money fields show a negative zero when the
			// order has no such discount.
			String strTotalBounsAmount = "-0";
			String strCouponDiscount = "-0";
			Double dblRuleDiscount = 0d;
			// Holds only the minus sign; the numeric rule discount is appended after the discount
			// loop.
			String strRuleDiscount = "-";
			String strAddressDisplay = "";			
			
			JSONObject jsonOrder = jsonResult.getJSONObject("Result");
			strCreateDate = StringUtil.GetFormatDateStringFromJsonDate(jsonOrder.getString("Createddt"), "yyyy-MM-dd HH:mm:ss");
			//处理订单备注为空时的格式
			strRemark = jsonOrder.optString("Remark");
			// An empty remark is shown as "无".
			if ("".equals(strRemark)||strRemark==null) {
				strRemark = "无";
			}
			// 发票类型  34=普通发票；35=增值税发票
			int invoiceType = jsonOrder.getInt("InvType");
			// Invoice types other than 34 and 35 leave both labels with their layout visibility.
			if(invoiceType == 34){
				String strTitle = "普通发票";
				lblInvTitle.setText(strTitle);				
				lblInvTitle.setVisibility(android.view.View.VISIBLE);
				lblVatInv.setVisibility(android.view.View.GONE);
			}
			if(invoiceType == 35){
				String strTitleVat = "增值税发票";
				lblVatInv.setText(strTitleVat);				
				lblVatInv.setVisibility(android.view.View.VISIBLE);
				lblInvTitle.setVisibility(android.view.View.GONE);
			}
			//处理优惠信息
			int intBonus = 0; // 积分红利
			JSONArray jsonDiscountList = jsonOrder.getJSONArray("DiscountList");
			int length = jsonDiscountList.length();
            // BONUS amounts are summed as integers, only the last COUPON amount is kept, and
            // CAMPAIGN amounts are summed as doubles. Example: BONUS 5 and 3 give "-8"; COUPON 10
            // then 20 gives "-20".
            for (int i = 0; i<length; ++i) {
            	JSONObject jsonDiscount = jsonDiscountList.getJSONObject(i);
            	String discountType = jsonDiscount.optString("DiscountType");
            	if (discountType.equals("BONUS")){
            		intBonus += jsonDiscount.optInt("Amount");
            	}else if (discountType.equals("COUPON")){
            		strCouponDiscount = jsonDiscount.optString("Amount");
            		strCouponDiscount = "-"+strCouponDiscount;
            	}else if (discountType.equals("CAMPAIGN")){
            		dblRuleDiscount = dblRuleDiscount + jsonDiscount.optDouble("Amount");
            	}
            }
            strTotalBounsAmount = "-"+intBonus;
            //团购订单另计订单金额与折后金额之差
            Integer intWapTuanID = StringUtil.formatInt(StringUtil.isNullOrEmpty(jsonOrder.optString("WapTuanID")) ? 0 : jsonOrder.optString("WapTuanID"));
            if (intWapTuanID>0){
            	// Example: campaign total 5.0, OrderAmount 100 and DiscountAmount 90 give "-15.0";
            	// without a group-buy id the result would be "-5.0".
            	strRuleDiscount = strRuleDiscount + (dblRuleDiscount + jsonOrder.optDouble("OrderAmount") - jsonOrder.optDouble("DiscountAmount"));
            }else{
            	strRuleDiscount = strRuleDiscount + dblRuleDiscount;
            }
			
            //组装收货人收货地址
            strAddressDisplay = strAddressDisplay + jsonOrder.getString("ReceiveDistrictName");
            strAddressDisplay = strAddressDisplay + jsonOrder.getString("ReceiveCityName");
            strAddressDisplay = strAddressDisplay + jsonOrder.getString("ReceiveDevisionName");
            if (jsonOrder.has("ReceiveTownName")) {
            	strAddressDisplay = strAddressDisplay + jsonOrder.getString("ReceiveTownName");
            }
            strAddressDisplay = strAddressDisplay + jsonOrder.getString("ReceiveAddr");
            strAddressDisplay = strAddressDisplay + "\n";
            if (!StringUtil.isNullOrEmpty(jsonOrder.optString("ReceivePostno"))) {
            	strAddressDisplay = strAddressDisplay + jsonOrder.optString("ReceivePostno") + ",";
            }
            strAddressDisplay = strAddressDisplay + jsonOrder.getString("ReceiveName") + ",";
            strAddressDisplay = strAddressDisplay + jsonOrder.getString("ReceivePhone2");
			
            txtSorderNo.setText(strSorderNo);
			txtOrderStatus.setText(jsonOrder.getString("StatusCnNameDisplay"));
			// Must follow the status setText, because the button decision reads that view.
			controlBtnCancelOrder();				
			txtOrderCreateDate.setText(strCreateDate);
			txtShippingAddress.setText(strAddressDisplay);
			txtShippingType.setText(jsonOrder.getString("CarrierName"));
			txtPaymentType.setText(jsonOrder.getString("PaymentType"));
			txtOrderRemark.setText(strRemark);		
			txtOrderAmount.setText(StringUtil.formatMoney(jsonOrder.getString("OrderAmount")));		
			txtTransitAmt.setText(StringUtil.formatMoney(jsonOrder.getString("TransitAmt")));
			txtTotalBounsAmount.setText(StringUtil.formatMoney(strTotalBounsAmount));
			txtCouponDiscount.setText(StringUtil.formatMoney(strCouponDiscount));
			txtRuleDiscount.setText(StringUtil.formatMoney(strRuleDiscount));
			txtTotalAmount.setText(StringUtil.formatMoney(jsonOrder.getString("TotalAmount")));
			//显示商品信息
			resultJsonList = jsonOrder.getJSONArray("SOItemList");
		} else {
			// resultJsonList stays null on this branch, so no adapter is set and the product list
			// keeps its previous content.
			String resultMsg = jsonResult.getString("ErrorMessage");
			showMessageBox(resultMsg);
		}

		if (resultJsonList!=null) {
			ArrayList<HashMap<String, ?>> productList =getOrderProductList(resultJsonList);
			String[] from = { "ProductName","SalePrice","ProductQty","GiftProductName"};
			int[] to = {R.id.txtOrderProductName,R.id.txtSalePrice,R.id.txtProductQty,R.id.lblGiftInfo};

			// Maps the four row keys to views in order_detail_item; the override gives the gift
			// label special handling.
			SimpleAdapter adapterTemp = new SimpleAdapter(this, productList,R.layout.order_detail_item, from, to){

				@Override
				public void setViewText(TextView v, String text){
					// The gift/attachment label is hidden when its text is empty, so rows without
					// sub-items take no space; every other view just gets the text.
					if (v instanceof TextView && v.getId() == R.id.lblGiftInfo){
						if (StringUtil.isNullOrEmpty(text)) {
							TextView lblGiftInfo = v;
							lblGiftInfo.setVisibility(android.view.View.GONE);
						} else {
							TextView lblGiftInfo = v;
							lblGiftInfo.setText(text);
							lblGiftInfo.setVisibility(android.view.View.VISIBLE);
						}
					}else
					{
						v.setText(text);
					}					
				}				
			};
			lvOrderProduct.setAdapter(adapterTemp);		
		}
	}

	/**
	 * Flattens the item list into one row per main item in array order, attaching each main item's
	 * attachments and gifts as text. Each main item scans the whole array, so work grows with the
	 * square of the item count.
	 */
	private ArrayList<HashMap<String, ?>> getOrderProductList(JSONArray jsonArray) throws JSONException{
		ArrayList<HashMap<String, ?>> tempList = new ArrayList<HashMap<String, ?>>();
		int length = jsonArray.length();
		int attachmentCount=0,giftCount=0;
		StringBuffer subProductName = new StringBuffer();
		StringBuffer subGiftName = new StringBuffer();
		String strSubProductName="",strSubGiftName="";
		String strAttachGiftName="";
		String strAttachmentFlag="";
		//外层循环
		for (int i=0;i<length;i++) {
			//父节点不存在，或父节点等于节点号且销售价格大于0时为主商品，否则跳过此次循环
			HashMap<String, Object> mapProduct=new HashMap<String, Object>();
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			String relatedNo=jsonObject.optString("RelatedProductNo");
			String nodeNo=jsonObject.getString("ProductNo");
			// && binds tighter than ||: an item is a main item if RelatedProductNo is empty, or if
			// it equals its own ProductNo and SalePrice > 0; all others are skipped here.
			if (!(StringUtil.isNullOrEmpty(relatedNo)||relatedNo.equals(nodeNo)&&jsonObject.getDouble("SalePrice")>0)) {
				continue;
			}
		
			mapProduct.put("ProductName",jsonObject.get("ProductName"));
			mapProduct.put("SalePrice", StringUtil.formatMoney(jsonObject.get("SalePrice")));
			mapProduct.put("ProductQty", StringUtil.formatInt(jsonObject.get("ProductQty")));
			strAttachmentFlag=jsonObject.optString("AttachmentFlag");
			
			// Counters and strings are reset for each main item so numbering restarts at 1.
			attachmentCount=0;giftCount=0;
			strSubProductName="";strSubGiftName="";
			//内层循环
			for (int j=0;j<length; j++) {
				JSONObject subJsonObject = jsonArray.getJSONObject(j);
				String relatedNoSub=subJsonObject.optString("RelatedProductNo");
				String nodeNoSub=subJsonObject.getString("ProductNo");
				
				// The same main-item test, negated, so only sub-items reach the parent match
				// below.
				if (StringUtil.isNullOrEmpty(relatedNoSub)||relatedNoSub.equals(nodeNoSub)&&subJsonObject.getDouble("SalePrice")>0) {
					continue;
				}
				
				String strProType=subJsonObject.optString("ProductType");
				//查找所有父节点与节点相同的，则是子节点
				if (relatedNoSub.equals(nodeNo)){
					//如果子节点类型为ATTACHMENT（配件商品）
					if (strProType.equalsIgnoreCase("ATTACHMENT")){
						//且主商品AttachmentFlag为Y
						if (strAttachmentFlag.equalsIgnoreCase("Y")){
							//获取配件商品名称及数量
							if (attachmentCount==0) {
								attachmentCount++;
								// The first attachment also writes the header line. Example: A
								// with quantity 1 and B with quantity 2 give "附件：\n1.A  [x1]\n2.B
								// [x2]\n".
								subProductName.append("附件："+"\n"+attachmentCount+"."+subJsonObject.getString("ProductName")+"  ["+"x"+StringUtil.formatInt(subJsonObject.getString("ProductQty"))+"]"+"\n");									
							}else{
								attachmentCount++;
								subProductName.append(attachmentCount+"."+subJsonObject.getString("ProductName")+"  ["+"x"+StringUtil.formatInt(subJsonObject.getString("ProductQty"))+"]"+"\n");									
							}
						}
					}else if (strProType.equalsIgnoreCase("GIFT")) {
						//如果子节点类型为GIFT（赠品），则获取赠品名称及数量
						if (giftCount==0) {
							giftCount++;
							subGiftName.append("赠品："+"\n"+giftCount+"."+subJsonObject.getString("ProductName")+"  ["+"x"+StringUtil.formatInt(subJsonObject.getString("ProductQty"))+"]"+"\n");								
						}else{
							giftCount++;
							subGiftName.append(giftCount+"."+subJsonObject.getString("ProductName")+"  ["+"x"+StringUtil.formatInt(subJsonObject.getString("ProductQty"))+"]"+"\n");
						}
					}					
				}										
			}
			
			// Drops the trailing newline and empties the shared buffer, so the next main item does
			// not inherit these lines.
			if (subProductName.length()>0) {
				strSubProductName=subProductName.substring(0, subProductName.length()-1);
				subProductName.delete(0, subProductName.length());
			}
			// Same trim and reset for the gift buffer.
			if (subGiftName.length()>0) {
				strSubGiftName=subGiftName.substring(0, subGiftName.length()-1);
				subGiftName.delete(0, subGiftName.length());
			}			
			
			// A newline separates the attachment and gift blocks only when both are present;
			// otherwise the single block, or an empty string, is used.
			if (!StringUtil.isNullOrEmpty(strSubProductName)&&!StringUtil.isNullOrEmpty(strSubGiftName)) {
				strAttachGiftName=strSubProductName+"\n"+strSubGiftName;
			}else{
				strAttachGiftName=strSubProductName+strSubGiftName;
			}
			
			mapProduct.put("GiftProductName", strAttachGiftName);
			tempList.add(mapProduct);
		}		
		return tempList;
	}
}
