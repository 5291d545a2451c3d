/*
 * Lets the user apply a coupon to the current cart, either by picking one from the user's coupon
 * list or by typing a coupon number. On creation it requests the coupon list for the stored user
 * ID and builds one radio button per coupon, each tagged with its coupon number. Both submit
 * buttons lead to validateCoupon(String). That method asks the service for the coupon's details
 * and checks them against the cart's order totals. A coupon that passes is stored on the cart's
 * order, and the activity finishes with RESULT_OK.
 */
package com.lorrotia.deal;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lorrotia.deal.entity.CartInfo;
import com.lorrotia.deal.entity.CouponTicketInfo;
import com.lorrotia.deal.net.ResultInfo;
import com.lorrotia.deal.net.ServiceInvoder;
import com.lorrotia.deal.ui.ActivityBase;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseCoupon extends ActivityBase {
	Button btnSubmitCouponSelect;
	Button btnSubmitCouponInput;
	LinearLayout llCouponTopBar;
	EditText  txtCoupon;
	
	RadioGroup rgcouponList;
	LinearLayout llcouponList;
	
	CartInfo currentCart;
	
	 private boolean isRunning;
	 private ServiceInvoder serviceInvoder;
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_coupon);
		 
		// Starts the asynchronous list request; the coupons reach the radio group later through
		// the callback and bindcouponList.
		loadCouponList();
		 
		// Kept for validateCoupon and getArgs, which read the order totals and product IDs from
		// it.
		currentCart = getCart();
		 
		rgcouponList = (RadioGroup) findViewById(R.id.lvcouponList);
		llcouponList = (LinearLayout) findViewById(R.id.llcouponList);
		llCouponTopBar= (LinearLayout) findViewById(R.id.llCouponTopBar); 
		
		btnSubmitCouponSelect = (Button) findViewById(R.id.btnSubmitCouponSelect);
		
		btnSubmitCouponSelect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getselectCoupon();
			}
		});
		
		btnSubmitCouponInput = (Button) findViewById(R.id.btnSubmitCouponInput);
		
		btnSubmitCouponInput.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only an empty field is stopped here; other text is trimmed before validation, so
				// " AB12 " is sent as "AB12".
				if(txtCoupon.getText().length()==0)
				{
					showMessageBox("请输入优惠券。");
				}
				else
				{
					validateCoupon((""+txtCoupon.getText()).trim());
				}
			}
		});
		
		txtCoupon=(EditText) findViewById(R.id.txtCoupon);
		
		SetTopBar("使用优惠券",llCouponTopBar, false,"",null);
	}
	 protected void getselectCoupon(){
		 // When nothing is checked, getCheckedRadioButtonId gives -1, findViewById returns null
		 // and the user is asked to choose; otherwise the button's tag carries the coupon number
		 // set in bindRadio.
		 RadioButton rb = (RadioButton)findViewById(rgcouponList.getCheckedRadioButtonId());  
		   if(rb==null){ 
			   showMessageBox("请选择优惠卷。");
		   }else{
			   validateCoupon((rb.getTag())+"");
		   }
	 } 
      protected void validateCoupon(RadioGroup rb){
    	  
    	  
      } 
	 private void loadCouponList()
		{
			serviceInvoder = new ServiceInvoder(this,
					R.string.service_get_user_coupon_list_code, null,
					getString(R.string.com_msg_loading)) {

				@Override
				public void onCallBack(ResultInfo result) {
					// A non-OK response is passed over with no message, and the radio group stays
					// empty.
					if (result.getResponseCode() == HttpURLConnection.HTTP_OK) {
						bindcouponList(result);  
					}
				}
			};
			serviceInvoder.asynCallServiceWithProgressDialog(UserPreferences.getUserID()); 
			
		}

		protected void bindcouponList(ResultInfo result) {
			String resultString = result.getResult();
			JSONObject responseJson;
			try {
				responseJson = new JSONObject(resultString);
				// A ResultCode other than 1 hides the whole list section; a parse failure is only
				// logged.
				if (responseJson.getInt("ResultCode") == 1) { 
					JSONArray couponJsonArray = responseJson.getJSONArray("Result");
					bindRadio(couponJsonArray);
				} else {
					llcouponList.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		private void bindRadio(JSONArray couponJsonArray) {
			ArrayList<HashMap<String, ?>> couponList = getCouponList(couponJsonArray);
			int count = couponList.size();
			if (count >0) {

				// fill radio buttons
				for (int i = 0; i < count; i++) {
					RadioButton radioButton = new RadioButton(this);
					radioButton.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					radioButton
							.setText(couponList.get(i).get("CouponTitle")+"");
					// IDs start at 100000, so the third coupon gets 100002; getselectCoupon finds
					// the checked button again by this ID.
					radioButton.setId(100000 + i);
					radioButton.setTextColor(getResources().getColor(R.color.blue_dark));
					// The tag, not the shown title, is what gets sent for validation.
					radioButton.setTag(couponList.get(i).get("CouponNo")+"");
					rgcouponList.addView(radioButton);
					 
				}
			}else{
				llcouponList.setVisibility(View.GONE);
			}
		}
		
		
		/**
		 * Copies CouponTitle and CouponNo of each element into a map as strings. If an element
		 * fails to parse, the loop stops and only the elements before it are returned.
		 */
		private ArrayList<HashMap<String, ?>> getCouponList(
				JSONArray couponJsonArray) {
			ArrayList<HashMap<String, ?>> RadioList = new ArrayList<HashMap<String, ?>>();
			int length = couponJsonArray.length();
			for (int i = 0; i < length; i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				try {
					JSONObject couponJsonObject = couponJsonArray.getJSONObject(i);
					map.put("CouponTitle", couponJsonObject.get("CouponTitle") + "");
					map.put("CouponNo", couponJsonObject.get("CouponNo") + "");
					RadioList.add(map);

				
				} catch (JSONException e) {
					e.printStackTrace();
					break;
				}
			}

			return RadioList;
		}
	
	/**
	 * Carts with a scare-buying item are refused before any request. Otherwise, in the callback a
	 * missing Result means the coupon does not exist, a non-empty Message is shown as the refusal,
	 * and an empty Message lets the amount check run. Returns false on every path, since the
	 * outcome arrives only through the callback.
	 */
	protected boolean validateCoupon(final String couponNo) {
	
		if(currentCart.hasScareBuyingItem()){
			showMessageBox("抢购商品不能使用优惠券。");
		}else{
			 ServiceInvoder serviceInvoder = new ServiceInvoder(this,
						R.string.service_get_user_coupon_detail_code, null,
						getString(R.string.order_common_loading)) {

					@Override
					public void onCallBack(ResultInfo result) {
						if (result.getResponseCode() != HttpURLConnection.HTTP_OK) {
							showMessageBox(result.getMessage());
						} else { 
						
							JSONObject responseJson;
							try {
								responseJson = new JSONObject(result.getResult());
								if (responseJson.getInt("ResultCode") == 1) {
									JSONObject couponJsonObject = responseJson.optJSONObject("Result");
									
									if(couponJsonObject==null)
									{ 
										showMessageBox("优惠券不存在。"); 
										
									}
									else
									{
										String errorMessage = couponJsonObject.getString("Message");
			                           
									   if(errorMessage.length()==0){
										   CouponTicketInfo couponTicketInfo = new CouponTicketInfo();
										   couponTicketInfo.Discount = couponJsonObject.getDouble("Discount");
										   couponTicketInfo.CouponNo = couponJsonObject.getString("CouponNo");
										   couponTicketInfo.CouponTitle = couponJsonObject.getString("CouponTitle");
										   // Example: ItemTotalAmount 50, Bonus 300 and Discount
										   // 45 give 50 - 10 - 45 = -5, so the coupon is refused. Only
										   // a coupon that passes is stored and the order updated.
										   if((currentCart.ShoppingOrder.ItemTotalAmount-currentCart.ShoppingOrder.Bonus/30-couponTicketInfo.Discount)<0){
											   showMessageBox("下单失败，抵扣金额超过商品总价。");
										   }else{
											   // The coupon is set on the order before
											   // updateShoppingOrderInfo runs, so the update sees
											   // it, and the result is set before finish so the
											   // caller receives RESULT_OK.
											   currentCart.ShoppingOrder.CouponTicketInfo = couponTicketInfo; 
											   currentCart.updateShoppingOrderInfo(ChooseCoupon.this); 
											   ChooseCoupon.this.setResult(RESULT_OK); 
											   ChooseCoupon.this.finish();
										   }
									   }else{
										   showMessageBox(errorMessage);
									   }
									}
								}
								else
								{
									showMessageBox(responseJson.getString("ErrorMessage"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							} 
						}
					}
				};
				serviceInvoder.asynCallServiceWithProgressDialog(getArgs(couponNo));
		}
		return false;
	}
	
     
	/**
	 * Argument order for the detail service: coupon number, user ID, cart product ID string, item
	 * total amount.
	 */
	private Object[] getArgs(String couponNo) { 
		return new Object[] { couponNo, UserPreferences.getUserID(),
				currentCart.getProductIdString(), currentCart.getItemTotalAmount() }; 
	}
}
