/*
 * Lets the user pick a shipping carrier for the shared cart. On creation it builds the screen,
 * then asks the shipping-way service for carriers that match the cart's address, distribution
 * center, item weight and product ids. A good reply is turned into rows by getShippingWayList and
 * bound to the list. An empty list shows a prompt whose OK button closes the screen. Tapping a row
 * copies that carrier into the cart and returns RESULT_OK, but only when the carrier changed.
 */
package com.lorrotia.deal;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import com.lorrotia.deal.common.StringUtil;
import com.lorrotia.deal.entity.CartInfo;
import com.lorrotia.deal.entity.DCInfo;
import com.lorrotia.deal.entity.OmsPaymentTypeInfo;
import com.lorrotia.deal.entity.SelfFetchAddressInfo;
import com.lorrotia.deal.entity.ShippingMethodType;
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

public class ShoppingWayActivity extends ActivityBase {
	
	LinearLayout llTopBar;
	LinearLayoutListView  lvShippingWay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initComponents();
		onLoadData();
	}

	private void initComponents() {
		setContentView(R.layout.shipping_way);
		
		llTopBar = (LinearLayout) findViewById(R.id.llTopBar);
			SetTopBar("选择送货方式", llTopBar, false, null, null);

		lvShippingWay = (LinearLayoutListView)findViewById(R.id.lvShippingWay);
		lvShippingWay.setOnItemClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The row map is the one built by getShippingWayList, so the keys read below match
				// the ones it stores.
				HashMap<String, Object> rowMap = lvShippingWay.getData(v);
				CartInfo cart = getCart();
				
				String carrierTypeId = rowMap.get("CarrierTypeId").toString();
					// Picking the carrier already in the cart changes nothing and sets no result.
					// A new or first pick switches the cart to express delivery and clears the
					// self-fetch address.
					if (cart.ShippingWay.CarrierTypeId == null ||!cart.ShippingWay.CarrierTypeId.equals(carrierTypeId))
					{
						cart.SelfFetchAddress = new SelfFetchAddressInfo();
						cart.ShippingMethod = ShippingMethodType.Express;
						
						cart.ShippingWay.CarrierName = rowMap.get("CarrierName").toString();
						cart.ShippingWay.CarrierTypeId = rowMap.get("CarrierTypeId").toString();
						cart.ShippingWay.ShippingCharge = rowMap.get("ShippingCharge").toString();
						// Parses the string form of the raw charge, so a JSON number 8 becomes "8"
						// and then 8.0.
						cart.ShoppingOrder.OrderShippingCharge = Double.parseDouble(cart.ShippingWay.ShippingCharge);
						cart.ShippingWay.ISEMS =  rowMap.get("ISEMS").toString();
						cart.OmsPaymentType = new OmsPaymentTypeInfo();
						setResult(RESULT_OK);
						
					}

				finish();
			}
		});
	}

	private void onLoadData() {
		ServiceInvoder serviceInvoder = new ServiceInvoder(this, R.string.service_get_shipping_way_code
				, null, getString(R.string.com_msg_loading)){
			
			// Used by the empty-list prompt, where pressing OK closes this screen with
			// RESULT_CANCELED.
			DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setResult(RESULT_CANCELED);
					finish();
				}
			};
				@Override
			public void onCallBack(ResultInfo result) {
				if (result.getResponseCode() == HttpURLConnection.HTTP_OK) {
					try {
						JSONObject resultJSONObject = new JSONObject(result.getResult());
						int resultCode = resultJSONObject.getInt("ResultCode");
						// Only ResultCode 1 reads the Result array; any other code goes to the
						// ChangedDC branch.
						if (resultCode == 1) {
							ArrayList<HashMap<String, Object>> dataList = getShippingWayList(resultJSONObject.getJSONArray("Result"));
							if (dataList.size() == 0) {
								showMessageBox(getString(R.string.text_default_title), 
										"收货地址不在配送区域内,请重新选择收货地址。", 
										getString(R.string.text_ok),
										okClickListener, null, null);
							}
							else
							{
							 // Only the name and the formatted charge are shown. The other keys
							 // stay in each row for the click handler.
							 String[] from =new String[] {"CarrierName","DisplayShippingCharge"}; 
						     SimpleAdapter adapter = new SimpleAdapter(ShoppingWayActivity.this, dataList, R.layout.shipping_way_item, from,
						     								new int[] { R.id.lblTitle,R.id.lblShippingPrice });
						     lvShippingWay.setAdapter(adapter);
							}
						}else {
							CartInfo cart = getCart();
							// Retry once with ChangedDC set before showing the error
							if (cart.ShoppingOrder.ChangedDC == null) {
								cart.ShoppingOrder.ChangedDC = new DCInfo();
								// The repeat call passes false for the ChangedDC flag. If that
								// call also fails, ErrorMessage is shown.
								onLoadData();
							}
							else
							{
								showMessageBox(resultJSONObject.getString("ErrorMessage"));
							}
						}
					} catch (JSONException e) {
						// Malformed JSON is only logged, so the list stays empty and the screen
						// stays open.
						e.printStackTrace();
					}
				} else {
					showMessageBox(result.getMessage());
				}
			}
		};
		
		CartInfo cart = getCart();
		// The arguments are positional: district, city, ReceiveDevision, town, DC code, total
		// weight, a flag that is true until ChangedDC is set, then the product id string.
		serviceInvoder.asynCallServiceWithProgressDialog(cart.ShippingAddress.ReceiveDistrict ,
										 cart.ShippingAddress.ReceiveCity ,
										 cart.ShippingAddress.ReceiveDevision , 
										 cart.ShippingAddress.ReceiveTown ,
										 cart.ShippingAddress.DC.DCCode ,
										 cart.getItemTotalWeight(), 
										 cart.ShoppingOrder.ChangedDC == null ,
										 cart.getProductIdString());
	}
	
	/**
	 * CarrierName, CarrierTypeId, ShippingCharge and ISEMS are read with get, so a missing one
	 * throws JSONException. Description uses opt and may be null. DisplayShippingCharge holds the
	 * formatMoney form of the same charge.
	 */
	protected ArrayList<HashMap<String, Object>> getShippingWayList(JSONArray jsonArray) throws JSONException {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
		int length = jsonArray.length();
		for (int i = 0; i < length; i++) {
			HashMap<String, Object> row = new HashMap<String, Object>();
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			Object CarrierName =  jsonObject.get("CarrierName");
			row.put("CarrierName",CarrierName);
			row.put("CarrierTypeId", jsonObject.get("CarrierTypeId"));
			row.put("Description", jsonObject.opt("Description"));
			Object shippingcharge = jsonObject.get("ShippingCharge");
			row.put("ShippingCharge", shippingcharge);
			row.put("DisplayShippingCharge", StringUtil.formatMoney(shippingcharge));
			row.put("ISEMS", jsonObject.get("ISEMS"));
			list.add(row);
		}
		
		return list;
	}

}
