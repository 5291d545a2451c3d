/*
 * Lets the user choose a pick-up point for self-fetch delivery and writes it, with the receiver's
 * name and phone, into the cart. init fills the name and phone fields from the user preferences,
 * wires the list and the spinner, then requests the provinces that have pick-up points. Choosing a
 * province requests that province's points for the cart's products and binds them to the list.
 * Tapping a point checks the name and phone, then has ChooseShippingAddressActivity.SetDC check
 * the point's division. Only in SetDC's callback are the cart's address and shipping fields
 * updated and the activity finished with RESULT_OK.
 */
package com.lorrotia.deal;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import com.lorrotia.deal.common.StringUtil;
import com.lorrotia.deal.entity.CartInfo;
import com.lorrotia.deal.entity.OmsPaymentTypeInfo;
import com.lorrotia.deal.entity.ShippingMethodType;
import com.lorrotia.deal.net.ResultInfo;
import com.lorrotia.deal.net.ServiceInvoder;
import com.lorrotia.deal.ui.ActivityBase;
import com.lorrotia.deal.ui.LinearLayoutListView;
import com.lorrotia.deal.ui.OnCallBackListner;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseSelfFetchAddressActivity extends ActivityBase {

	LinearLayout llChooseSelfFetchAddressTopBar;
	Spinner spnSelfFetchProvince;
	LinearLayoutListView lvSelfFetchAddress;
	ServiceInvoder serviceInvoder;
	CartInfo cartInfo;
	EditText txtShippingName;
	EditText txtShippingTel;
	/**
	 * Read from the cart in init and passed to SetDC with every pick-up choice.
	 */
	String prodctNos = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_self_fetch_address);

		init();
	}

	private void init() {
		
		cartInfo=getCart(); 
		prodctNos=cartInfo.getProdctNos();
		llChooseSelfFetchAddressTopBar = (LinearLayout) findViewById(R.id.llChooseSelfFetchAddressTopBar);

		SetTopBar(
				getString(R.string.choose_self_fetch_address_lbl_title_text),
				llChooseSelfFetchAddressTopBar, false, "", null);
		
		txtShippingName= (EditText)findViewById(R.id.txtShippingName);
		txtShippingName.setText(UserPreferences.getDisplayName());
		
		txtShippingTel= (EditText)findViewById(R.id.txtShippingTel);
		txtShippingTel.setText(UserPreferences.getCell());
		
		spnSelfFetchProvince = (Spinner) findViewById(R.id.spnSelfFetchProvince);

		lvSelfFetchAddress = (LinearLayoutListView) findViewById(R.id.lvSelfFetchAddress);
		lvSelfFetchAddress.setOnItemClickListener( 
				new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						// The row map is built by getSelfFetchAddressList, so its keys, spelling
						// included, must match the ones read below.
						final Map<String, Object> rowMap = lvSelfFetchAddress.getData(v);
						
						final String receiveName = txtShippingName.getText().toString();
						// Name checks come before phone checks, and each failure moves focus to
						// the field in question, so one tap shows at most one message.
						if (StringUtil.isNullOrEmpty(receiveName)) {
							showMessageBox("收货人姓名不能为空。");
							txtShippingName.requestFocus();
						}else if(
								StringUtil
										.GetLength(receiveName) > 20)
						{
							showMessageBox("姓名超出长度限制。");
							txtShippingName.requestFocus();
						} else {
							
							final String receivePhone = txtShippingTel.getText().toString();
						    if(StringUtil.isNullOrEmpty(receivePhone)){
						    	showMessageBox("收货人电话不能为空。");
								txtShippingTel.requestFocus();
						    }else	if(!StringUtil.isTelePhoneNumber(receivePhone))
							{
								showMessageBox("收货人电话格式错误。");
								txtShippingTel.requestFocus();
							}else {
						
								// Devision arrives as a string and is parsed through Double, so
								// "12" and "12.0" both give 12; the town is always sent as 0.
								int devisionId= Double.valueOf(rowMap.get("Devision").toString()).intValue();
								int townId = 0;  
								// The cart is changed only inside this callback, so if SetDC does
								// not call back, the activity stays open and the cart keeps its
								// earlier address.
								ChooseShippingAddressActivity.SetDC(ChooseSelfFetchAddressActivity.this,String.valueOf(devisionId), String.valueOf(townId), prodctNos, 1, new OnCallBackListner(){

									@Override
									public void Callback(Object data) { 
										
										cartInfo.SelfFetchAddress.City= rowMap.get("City").toString();
										cartInfo.SelfFetchAddress.Devision=rowMap.get("Devision").toString();
										cartInfo.SelfFetchAddress.District= rowMap.get("District").toString();
										
										// These are the name and phone captured when the row was
										// tapped, not values read again from the fields.
										cartInfo.SelfFetchAddress.ReceiveName=receiveName;
										cartInfo.SelfFetchAddress.ReceivePhone2=receivePhone;
										
										// SelfGetid was stored as a string and is parsed to a
										// double here, so "7" becomes 7.0.
										cartInfo.SelfFetchAddress.SelfGetid= Double.parseDouble(rowMap.get("SelfGetid").toString());
										cartInfo.SelfFetchAddress.SelfGetName=(String)rowMap.get("SelfGetname");
										
										cartInfo.SelfFetchAddress.SlefGetAddress=(String)rowMap.get("Slefgetaddress");
										
										// Self-fetch shipping is written as fixed strings: carrier
										// type "1", charge "0", ISEMS "false". The payment type is
										// cleared so that it is chosen again among self-fetch's.
										cartInfo.ShippingMethod=ShippingMethodType.SelfFetch;
										cartInfo.OmsPaymentType=new OmsPaymentTypeInfo();
										
										cartInfo.ShippingWay.CarrierName="客户自提";
										cartInfo.ShippingWay.CarrierTypeId ="1";
										cartInfo.ShippingWay.ShippingCharge ="0";
										cartInfo.ShippingWay.ISEMS ="false";
										
										// The result is set before finish so the caller receives
										// RESULT_OK.
										setResult(RESULT_OK);
										finish();
									}
									
								});
								

								
							}
						}
					}
				});
		
		
	
		spnSelfFetchProvince
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Each spinner item is a province map from getSelfFetchProvinceList.
						// ProvinceID is parsed to a float, so "5" gives 5.0, and it is sent with
						// the cart's product ID string, fetched again on each selection.
						Map<String, Object> row = (Map<String, Object>) parent
								.getAdapter().getItem(position);
						float provinceId = Float.parseFloat(row.get(
								"ProvinceID").toString());
						
						String productIdString= getCart().getProductIdString();

						loadSelfFetchAddress(provinceId,productIdString);
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}

				});

		// Called last, so the spinner's listener is already in place when the province adapter is
		// set.
		loadSelfFetchProvince();
	}
	private void loadSelfFetchAddress(float provinceId,String productIdString){
		ServiceInvoder serviceInvoder = new ServiceInvoder(this,
				R.string.service_get_self_fetch_code_by_province_id, null,
				getString(R.string.choose_self_fetch_address_msg_loading_data)) {

			@Override
			public void onCallBack(ResultInfo result) {
				// A failed response or a ResultCode other than 1 shows a message; a JSON error is
				// only logged, and the list keeps its previous rows.
				if (result.getResponseCode() == HttpURLConnection.HTTP_OK) {
					JSONObject responseJson;
					try {
						responseJson = new JSONObject(result.getResult());
						if (responseJson.getInt("ResultCode") == 1) {
							JSONArray selfFetchAddressJsonArray = responseJson
									.getJSONArray("Result");
							bindSelfFetchAddressData(selfFetchAddressJsonArray);
						} else {
							showMessageBox(responseJson.getString("ErrorMessage"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					showMessageBox(result.getMessage());
				}
			}
		};
		serviceInvoder.asynCallServiceWithProgressDialog(provinceId,productIdString);
	}
	
	private void bindSelfFetchAddressData(JSONArray selfFetchAddressJsonArray)
			throws JSONException {

		ArrayList<HashMap<String, ?>> addressList = getSelfFetchAddressList(selfFetchAddressJsonArray);

		// The three keys are bound by position to the three text views of each row layout.
		String[] from = new String[] { "Slefgetaddress", "Contacttel","SelfTime" };
		SimpleAdapter adapterSelfFetchAddress = new SimpleAdapter(this, addressList,
				R.layout.choose_self_fetch_address_self_fetch_item, from,
				new int[] {  R.id.txtSelfFetchAddress,R.id.txtContactTel,R.id.txtSelfTime});

		lvSelfFetchAddress.setAdapter(adapterSelfFetchAddress);

	}

	private ArrayList<HashMap<String, ?>> getSelfFetchAddressList(
			JSONArray selfFetchAddressJsonArray) throws JSONException {
		ArrayList<HashMap<String, ?>> selfFetchAddressList = new ArrayList<HashMap<String, ?>>();
		int length = selfFetchAddressJsonArray.length();
		// Each field is read with getString, so one element missing a key throws and the whole
		// list is dropped by the callback's catch.
		for (int i = 0; i < length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			JSONObject addressJsonObject = selfFetchAddressJsonArray
					.getJSONObject(i);
			map.put("SelfGetid", addressJsonObject.getString("SelfGetid"));
			map.put("SelfGetname", addressJsonObject.getString("SelfGetname"));
			map.put("District", addressJsonObject.getString("District"));
			map.put("City", addressJsonObject.getString("City"));
			map.put("Devision", addressJsonObject.getString("Devision"));
			map.put("Slefgetaddress", addressJsonObject.getString("Slefgetaddress"));
			map.put("SelfTime", addressJsonObject.getString("SelfTime"));
			map.put("Contacttel", addressJsonObject.getString("Contacttel"));

			selfFetchAddressList.add(map);
		}

		return selfFetchAddressList;
	}

	private void loadSelfFetchProvince() {
		// Created on the first call only; later calls reuse the same invoker.
		if (serviceInvoder == null) {
			serviceInvoder = new ServiceInvoder(this,
					R.string.service_get_self_fetch_province_code, null,
					getString(R.string.choose_self_fetch_address_msg_loading_data)) {

				@Override
				public void onCallBack(ResultInfo result) {
					if (result.getResponseCode() == HttpURLConnection.HTTP_OK) {
						JSONObject responseJson;
						try {
							responseJson = new JSONObject(result.getResult());
							if (responseJson.getInt("ResultCode") == 1) {
								JSONArray selfFetchProvinceJsonArray = responseJson
										.getJSONArray("Result");
								bindSelfFetchProvinceData(selfFetchProvinceJsonArray);
							} else {
								showMessageBox(responseJson.getString("ErrorMessage"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						showMessageBox(result.getMessage());
					}
				}
			};
		}
		serviceInvoder.asynCallService();
	}

	private void bindSelfFetchProvinceData(
			JSONArray selfFetchProvinceJsonArray) throws JSONException {

		ArrayList<HashMap<String, ?>> provinceList = getSelfFetchProvinceList(selfFetchProvinceJsonArray);

		// Only ProvinceName is shown; ProvinceID stays in the row map for the selection listener.
		String[] from = new String[] { "ProvinceName" };
		int[] to = new int[] { R.id.txtProvinceName };

		SimpleAdapter adapterSelfFetchProvince = new SimpleAdapter(this, provinceList,
				R.layout.choose_self_fetch_address_item, from, to);

		spnSelfFetchProvince.setAdapter(adapterSelfFetchProvince);

	}

	private ArrayList<HashMap<String, ?>> getSelfFetchProvinceList(
			JSONArray selfFetchProvinceJsonArray) throws JSONException {
		ArrayList<HashMap<String, ?>> selfFetchProvinceList = new ArrayList<HashMap<String, ?>>();
		int length = selfFetchProvinceJsonArray.length();
		// A missing key in any element throws, so the spinner keeps its previous adapter.
		for (int i = 0; i < length; i++) {
			HashMap<String, Object> mapProvince = new HashMap<String, Object>();
			JSONObject provinceJsonObject = selfFetchProvinceJsonArray
					.getJSONObject(i);
			mapProvince.put("ProvinceID", provinceJsonObject.getString("ProvinceID"));
			mapProvince.put("ProvinceName",
					provinceJsonObject.getString("ProvinceName"));
			mapProvince.put("FetchCount", provinceJsonObject.getString("FetchCount"));

			selfFetchProvinceList.add(mapProvince);
		}

		return selfFetchProvinceList;
	}
}
