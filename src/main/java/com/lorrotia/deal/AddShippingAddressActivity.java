/*
 * Collects a new shipping address through a form whose four district spinners (province, city,
 * prefecture, town) are filled level by level from a remote service. The confirm button checks the
 * fields, then sends the address with the cart's product numbers to another service. On a success
 * result it hands the response to ChooseShippingAddressActivity.setShoppingOrderDC, whose callback
 * copies the address into the cart, resets the shipping and payment choices, and closes with
 * RESULT_OK. Every spinner row is a map whose first entry is a placeholder with DistrictId 0, and
 * that 0 is what the form treats as "nothing chosen".
 */
package com.lorrotia.deal;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorrotia.deal.common.StringUtil;
import com.lorrotia.deal.entity.CartInfo;
import com.lorrotia.deal.entity.OmsPaymentTypeInfo;
import com.lorrotia.deal.entity.SelfFetchAddressInfo;
import com.lorrotia.deal.entity.ShippingMethodType;
import com.lorrotia.deal.entity.ShippingWayInfo;
import com.lorrotia.deal.net.ResultInfo;
import com.lorrotia.deal.net.ServiceInvoder;
import com.lorrotia.deal.ui.ActivityBase;
import com.lorrotia.deal.ui.OnCallBackListner;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddShippingAddressActivity extends ActivityBase {
	/**
	 * Each spinner's adapter holds HashMaps keyed DistrictId (an int) and DistrictName, built by
	 * bindDistrictData. getSelectedItem therefore returns a map, which the click handler casts.
	 */
	Spinner spnShippingCity;
	Spinner spnShippingProvince;
	Spinner spnShippingPrefecture;
	Spinner spnShippingTown;

	TextView txtPostCode;
	TextView txtShippingDetailAddress;
	TextView txtShippingName;
	TextView txtShippingTel;
	LinearLayout llAddShippingAddressTopBar;
	/**
	 * Copied from the cart in init and sent unchanged as the strItem argument of the add-address
	 * call.
	 */
	String prodctNos = "";
	/**
	 * The cart read once in init; the success callback writes the new address and reset choices
	 * into this object.
	 */
	CartInfo cartInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_shipping_addres);

		// init looks up views, so it must run after setContentView has inflated the layout.
		init();
	}

	private void init() {
		cartInfo = getCart();
		prodctNos = cartInfo.getProdctNos();
		llAddShippingAddressTopBar = (LinearLayout) this
				.findViewById(R.id.llAddShippingAddressTopBar);

		// The confirm listener reads the view fields assigned further down in init. This works
		// because a click can only arrive after init has returned.
		SetTopBar(getString(R.string.add_shipping_address_lbl_title_text),
				llAddShippingAddressTopBar, true, "确认", new View.OnClickListener() {

					public void onClick(View v) {
						try {
							Map<String, Object> dicCityMap = (Map<String, Object>) spnShippingCity
									.getSelectedItem();
							Map<String, Object> dicProvinceMap = (Map<String, Object>) spnShippingProvince
									.getSelectedItem();
							Map<String, Object> dicPrefectureMap = (Map<String, Object>) spnShippingPrefecture
									.getSelectedItem();
							Map<String, Object> dicTownMap = (Map<String, Object>) spnShippingTown
									.getSelectedItem();
							String receiveNameString = txtShippingName.getText()
									.toString();
							if (StringUtil.isNullOrEmpty(receiveNameString)) {
								showMessageBox("姓名不能为空。");
								txtShippingName.requestFocus();
								return;
							}
							// The limit of 20 is measured by StringUtil.GetLength, not by
							// String.length.
							if (StringUtil.GetLength(receiveNameString) > 20) {
								showMessageBox("姓名超出长度限制。");
								txtShippingName.requestFocus();
								return;
							}

							Double tempDouble;
							int receiveProvince;
							// DistrictId is stored as an int, so toString gives text like "12".
							// Going through Double also accepts "12.0"; both yield 12.
							tempDouble = Double.valueOf(dicProvinceMap.get(
									"DistrictId").toString());
							receiveProvince = tempDouble.intValue();
							// Levels are checked top-down, so focus lands on the highest level
							// still showing its placeholder (DistrictId 0).
							if (receiveProvince == 0) {
								showMessageBox("请选择省、市、区、街/镇。");
								spnShippingProvince.requestFocus();
								return;
							}
							int receiveCity;
							receiveCity = Double.valueOf(dicCityMap.get("DistrictId")
									.toString()).intValue();
							if (receiveCity == 0) {
								showMessageBox("请选择市、区、街/镇。");
								spnShippingCity.requestFocus();
								return;
							}
							int receivePrefecture;
							receivePrefecture = Double.valueOf(dicPrefectureMap.get(
									"DistrictId").toString()).intValue();
							if (receivePrefecture == 0) {
								showMessageBox("请选择区、街/镇。");
								spnShippingPrefecture.requestFocus();
								return;
							}
							int town;
							town = Double.valueOf(dicTownMap.get("DistrictId")
									.toString()).intValue();
							// Town is only required when its spinner holds real entries besides
							// the placeholder (count above 1). With just the placeholder, any town
							// value is accepted.
							if (spnShippingTown.getAdapter().getCount() > 1
									&& town == 0) {
								showMessageBox("请选择街/镇。");
								spnShippingTown.requestFocus();
								return;
							}

							String receiveAddress = txtShippingDetailAddress
									.getText().toString();
							if (StringUtil.isNullOrEmpty(receiveAddress)) {
								showMessageBox("详细地址不能为空。");
								txtShippingDetailAddress.requestFocus();
								return;
							}
							if (StringUtil.GetLength(receiveAddress) > 255) {
								showMessageBox("详细地址超出长度限制。");
								txtShippingDetailAddress.requestFocus();
								return;
							}
							String postnoString = txtPostCode.getText().toString();
							if (StringUtil.isNullOrEmpty(postnoString)) {
								showMessageBox("邮编不能为空。");
								txtPostCode.requestFocus();
								return;
							}
							// Only the length is checked here: the postcode must be exactly 6
							// characters, whatever they are.
							if (postnoString.length() != 6) {
								showMessageBox("邮编格式错误。");
								txtPostCode.requestFocus();
								return;
							}
							String phone = txtShippingTel.getText().toString();
							if (StringUtil.isNullOrEmpty(phone)) {
								showMessageBox("联系电话不能为空。");
								txtShippingTel.requestFocus();
								return;
							} else {
								if (!StringUtil.isTelePhoneNumber(phone)) {
									showMessageBox("联系电话格式错误。");
									txtShippingTel.requestFocus();
									return;
								}
							}
							// With real town entries, the selected town's id and name are sent.
							// Otherwise town 0 and an empty name are sent, so the placeholder
							// prompt never reaches the service as a town name.
							if (spnShippingTown.getAdapter().getCount() > 1) {
								AddShippingAddressToDB(receiveNameString, phone,
										postnoString, receiveProvince, receiveCity,
										receivePrefecture, town, receiveAddress,
										dicProvinceMap.get("DistrictName")
												.toString(), dicCityMap.get(
												"DistrictName").toString(),
										dicPrefectureMap.get("DistrictName")
												.toString(), dicTownMap.get(
												"DistrictName").toString(), prodctNos);
							} else {
								AddShippingAddressToDB(receiveNameString, phone,
										postnoString, receiveProvince, receiveCity,
										receivePrefecture, 0, receiveAddress,
										dicProvinceMap.get("DistrictName")
												.toString(), dicCityMap.get(
												"DistrictName").toString(),
										dicPrefectureMap.get("DistrictName")
												.toString(), "", prodctNos);
							}
						} catch (Exception e) {
							// Any exception, including a failed cast or number parse, is only
							// printed. The user sees no message and the form stays open.
							e.printStackTrace();
						}
					}
				});
		txtShippingName = (TextView) findViewById(R.id.txtShippingName);
		txtShippingDetailAddress = (TextView) findViewById(R.id.txtDetailShippingAddress);
		txtPostCode = (TextView) findViewById(R.id.txtPostCode);
		txtShippingTel = (TextView) findViewById(R.id.txtCellPhone);
		spnShippingProvince = (Spinner) findViewById(R.id.spnShippingProvince);
		spnShippingCity = (Spinner) findViewById(R.id.spnShippingCity);
		spnShippingPrefecture = (Spinner) findViewById(R.id.spnShippingPrefecture);
		spnShippingTown = (Spinner) findViewById(R.id.spnShippingTown);
		// Each level's selection reloads the next level down. Choosing a placeholder (DistrictId
		// 0) makes loadDistrict bind just a hidden placeholder to the child instead of calling the
		// service.
		spnShippingProvince
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view,
							int pos, long id) {
						// Here DistrictId goes through Integer.parseInt, which works because
						// bindDistrictData always stores it as an int. Failures in this listener
						// are caught and printed.
						Map<String, Object> dicProvinceMap = (Map<String, Object>) parent
								.getAdapter().getItem(pos);
						try {
							String districtIdString = dicProvinceMap.get(
									"DistrictId").toString();
							int districtPId = Integer.parseInt(districtIdString);
							loadDistrict(districtPId, spnShippingCity);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
		spnShippingCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				String districtIdString = ((Map<String, Object>) parent
						.getAdapter().getItem(pos)).get("DistrictId").toString();
				int districtPId = Integer.parseInt(districtIdString);
				loadDistrict(districtPId, spnShippingPrefecture);

			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		spnShippingPrefecture
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view,
							int pos, long id) {
						String districtIdString = ((Map<String, Object>) parent
								.getAdapter().getItem(pos))
								.get("DistrictId").toString();
						int districtPId = Integer.parseInt(districtIdString);
						loadDistrict(districtPId, spnShippingTown);

					}

					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

		// The province list is requested with parent id 1. Its placeholder selection then cascades
		// down through the listeners above.
		loadDistrict(1, spnShippingProvince);
	}

	/**
	 * The parameter names do not follow the spinner names: receiveDistrict carries the province id
	 * and receiveDevision the prefecture id, and likewise for the names. Callers must keep this
	 * positional order.
	 */
	private void AddShippingAddressToDB(String receiveName,
			String receivePhone, String receivePostno, int receiveDistrict,
			int receiveCity, int receiveDevision, int receiveTown,
			String receiveAddr, String receiveDistrictName,
			String receiveCityName, String receiveDevisionName,
			String receiveTownName, String strItem) {
		String userIdString = UserPreferences.getUserID();
		ServiceInvoder serviceInvoder = new ServiceInvoder(this,
				R.string.service_add_shipping_address_with_check_dc_stock_code, null,
				getString(R.string.com_msg_loading)) {

			@Override
			public void onCallBack(ResultInfo result) {

				// A non-200 HTTP response shows the invoker's message and leaves the cart
				// untouched.
				if (result.getResponseCode() != HttpURLConnection.HTTP_OK) {
					showMessageBox(result.getMessage());
					return;
				}
				try {
					JSONObject resultJSONObject = new JSONObject(result.getResult());
					int resultCode = resultJSONObject.getInt("ResultCode");
					// ResultCode 1 means the service accepted the address. The whole response
					// object is passed on, and the cart is only updated once the callback from
					// setShoppingOrderDC runs.
					if (resultCode == 1) {
						ChooseShippingAddressActivity.setShoppingOrderDC(0, getCart(), resultJSONObject, new OnCallBackListner() {
							public void Callback(Object result) {
								// These writes go to cartInfo, the cart captured in init, while
								// the calls above and below fetch the cart again through
								// getCart().
								cartInfo.ShippingAddress.ReceiveName = receiveName;
								cartInfo.ShippingAddress.ReceiveAddr = receiveAddr;
								cartInfo.ShippingAddress.ReceivePostno = receivePostno;
								cartInfo.ShippingAddress.ReceivePhone2 = receivePhone;

								// District ids are stored as strings. For a form without town
								// entries, ReceiveTown becomes "0" and ReceiveTownName the empty
								// string.
								cartInfo.ShippingAddress.ReceiveCity = String.valueOf(receiveCity);
								cartInfo.ShippingAddress.ReceiveDevision = String.valueOf(receiveDevision);
								cartInfo.ShippingAddress.ReceiveDistrict = String.valueOf(receiveDistrict);
								cartInfo.ShippingAddress.ReceiveTown = String.valueOf(receiveTown);

								cartInfo.ShippingAddress.ReceiveCityName = receiveCityName;
								cartInfo.ShippingAddress.ReceiveDevisionName = receiveDevisionName;
								cartInfo.ShippingAddress.ReceiveDistrictName = receiveDistrictName;
								cartInfo.ShippingAddress.ReceiveTownName = receiveTownName;
								// A new address forces express shipping and replaces the
								// self-fetch address, shipping way and payment type with fresh
								// empty objects. Later checkout steps have to set these again.
								cartInfo.ShippingMethod = ShippingMethodType.Express;
								cartInfo.SelfFetchAddress = new SelfFetchAddressInfo();
								cartInfo.ShippingWay = new ShippingWayInfo();
								cartInfo.OmsPaymentType = new OmsPaymentTypeInfo();
								// Tells the calling activity the address was added. The activity
								// finishes only in this path.
								setResult(Activity.RESULT_OK);
								finish();
							}
						});
					} else {
						// On any other ResultCode the server's ErrorMessage is shown and the form
						// stays open for editing.
						showMessageBox(resultJSONObject.getString("ErrorMessage"));
					}
				} catch (JSONException e) {
					// Malformed or incomplete JSON, for example a missing ResultCode, is only
					// printed and the user gets no feedback.
					e.printStackTrace();
				}
			}
		};
		// Arguments are passed positionally to the service: user id, the contact fields, province,
		// city and prefecture ids, the address, the user id twice more, the three names, the
		// cart's WapTuanId, the product numbers, and last the town id and name.
		serviceInvoder.asynCallServiceWithProgressDialog(userIdString,
				receiveName, receivePhone, receivePostno, receiveDistrict,
				receiveCity, receiveDevision, receiveAddr, userIdString,
				userIdString, receiveDistrictName, receiveCityName,
				receiveDevisionName, getCart().ShoppingOrder.WapTuanId, strItem,
				receiveTown, receiveTownName);
	}

	/**
	 * A positive parent id fetches that parent's children asynchronously. Zero or a negative id,
	 * meaning a placeholder was chosen above, binds a list with only the placeholder and makes no
	 * request.
	 */
	private void loadDistrict(int districtPId, Spinner spinner) {
		if (districtPId > 0) {
			ServiceInvoder serviceInvoder = new ServiceInvoder(this,
					R.string.service_get_devision_list_code, null,
					getString(R.string.add_shipping_address_msg_loading_data)) {

				public void onCallBack(ResultInfo result) {

					if (result.getResponseCode() == HttpURLConnection.HTTP_OK) {
						try {
							JSONObject resultJSONObject = new JSONObject(result
									.getResult());
							int resultCode = resultJSONObject
									.getInt("ResultCode");
							if (resultCode == 1) {
								JSONArray districtJsonArray = resultJSONObject
										.getJSONArray("Result");
								// The spinner is captured when the request is made, so each
								// response fills the level that asked for it.
								bindDistrictData(districtJsonArray, spinner);
							} else {
								showMessageBox(resultJSONObject
										.getString("ErrorMessage"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						showMessageBox(result.getMessage());
					}
				}

			};
			serviceInvoder
					.asynCallServiceWithProgressDialog(districtPId);
		} else {
			// 塞省市区默认值
			String defaultsString;
			// Spinners are matched by reference, and any spinner not listed here gets the district
			// prompt. The same choice is repeated in getDistrictList, so keep both in step.
			if (spinner == spnShippingProvince) {
				defaultsString = "请选择省";
			} else if (spinner == spnShippingCity) {
				defaultsString = "请选择市";
			} else if (spinner == spnShippingTown) {
				defaultsString = "请选择街/镇";
			} else {
				defaultsString = "请选择区";
			}
			// A one-item list is hidden by bindDistrictData. That count of 1 is also what the town
			// check in the confirm handler relies on.
			ArrayList<HashMap<String, ?>> districtList = new ArrayList<HashMap<String, ?>>();
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("DistrictId", 0);
			map.put("DistrictName", defaultsString);
			districtList.add(map);
			bindDistrictData(districtList, spinner);
		}
	}

	/**
	 * Converts the service array, placeholder included, and delegates to the list overload.
	 */
	private void bindDistrictData(JSONArray districtJsonArray, Spinner spinner)
			throws JSONException {
		ArrayList<HashMap<String, ?>> districtList = getDistrictList(districtJsonArray,
				spinner);
		bindDistrictData(districtList, spinner);
	}

	private void bindDistrictData(ArrayList<HashMap<String, ?>> districtList,
			Spinner spinner) {
		// Only DistrictName is shown in each row. The other map keys ride along for the confirm
		// handler.
		String[] from = { "DistrictName" };
		int[] to = { R.id.txtPrefectureByCityId };

		SimpleAdapter districtAdapter = new SimpleAdapter(AddShippingAddressActivity.this,
				districtList, R.layout.add_shipping_address_prefecture_item, from, to);
		spinner.setAdapter(districtAdapter);
		// A count of 0 or 1 means there are no real choices beyond the placeholder. INVISIBLE
		// hides the spinner but keeps its layout space, and the adapter stays set, so
		// getSelectedItem still returns the placeholder map.
		if (districtAdapter.getCount() == 0 || districtAdapter.getCount() == 1) {
			spinner.setVisibility(View.INVISIBLE);
		} else {
			spinner.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the rows for one level: the level's placeholder at index 0, then one map per array
	 * element in server order.
	 */
	private ArrayList<HashMap<String, ?>> getDistrictList(
			JSONArray districtJsonArray, Spinner spinner) throws JSONException {
		ArrayList<HashMap<String, ?>> districtList = new ArrayList<HashMap<String, ?>>();
		HashMap<String, Object> placeholderMap = new HashMap<String, Object>();

		String defaultsString;
		if (spinner == spnShippingProvince) {
			defaultsString = "请选择省";
		} else if (spinner == spnShippingCity) {
			defaultsString = "请选择市";
		} else if (spinner == spnShippingTown) {
			defaultsString = "请选择街/镇";
		} else {
			defaultsString = "请选择区";
		}
		placeholderMap.put("DistrictId", 0);
		placeholderMap.put("DistrictName", defaultsString);
		districtList.add(placeholderMap);

		int length = districtJsonArray.length();
		JSONObject districtJsonObject;
		for (int i = 0; i < length; i++) {

			HashMap<String, Object> districtMap = new HashMap<String, Object>();
			districtJsonObject = districtJsonArray.getJSONObject(i);
			// optInt returns 0 when DistrictId is missing or not numeric, which makes such a row
			// look like the placeholder to the checks above.
			districtMap.put("DistrictId", districtJsonObject.optInt("DistrictId"));
			// Concatenating with "" turns any JSON value into text. Names over 15 characters are
			// cut to 15 plus "...", so a 20-character name becomes 18 characters, and that
			// shortened name is also what the confirm handler sends as DistrictName.
			String disString = districtJsonObject.get("DistrictName") + "";
			if (disString.length() > 15) {
				disString = disString.substring(0, 15) + "...";
			}
			districtMap.put("DistrictName", disString);
			// These keys use get, which throws JSONException when absent and fails the whole list.
			// They are kept in the map but never displayed.
			districtMap.put("DistrictPid", districtJsonObject.get("DistrictPid"));
			districtMap.put("OrderNo", districtJsonObject.get("OrderNo"));
			districtMap.put("ExtractedFlag", districtJsonObject.get("ExtractedFlag"));
			districtList.add(districtMap);
		}
		return districtList;
	}
}
