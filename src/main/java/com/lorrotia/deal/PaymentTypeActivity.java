/*
 * Lets the user choose a payment method for the current cart. onLoadData builds a comma-separated
 * list of candidate payment IDs, trimmed by cart conditions. It sends that list with the product
 * IDs, a division, the DC code and a carrier value, and shows the returned methods in a
 * LinearLayoutListView. Tapping one copies its PaymentId, PaymentType and TransactionType into the
 * shared cart's OmsPaymentType and finishes with RESULT_OK, so the caller reads the choice from
 * the cart.
 */
package com.lorrotia.deal;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import com.lorrotia.deal.entity.CartInfo;
import com.lorrotia.deal.entity.ShippingMethodType;
import com.lorrotia.deal.net.ResultInfo;
import com.lorrotia.deal.net.ServiceInvoder;
import com.lorrotia.deal.ui.ActivityBase;
import com.lorrotia.deal.ui.LinearLayoutListView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentTypeActivity extends ActivityBase {
	LinearLayout llTopBar;
	LinearLayoutListView lvPaymentType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initComponents();
		onLoadData();
	}

	private void initComponents() {
		setContentView(R.layout.payment_type);
		llTopBar = (LinearLayout) findViewById(R.id.llTopBar);
		SetTopBar("选择支付方式", llTopBar, false, null, null);
		lvPaymentType = (LinearLayoutListView) findViewById(R.id.lvPaymentType);

		lvPaymentType.setOnItemClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// getData returns the map behind the tapped row. All three keys must be present,
				// since toString on a missing one throws NullPointerException.
				HashMap<String, Object> rowMap = lvPaymentType.getData(v);
				CartInfo cart = getCart();
				cart.OmsPaymentType.PaymentId = rowMap.get("PaymentId")
						.toString();
				cart.OmsPaymentType.PaymentType = rowMap.get("PaymentType")
						.toString();
				cart.OmsPaymentType.TransactionType = rowMap.get(
						"TransactionType").toString();

				setResult(RESULT_OK);
				finish();
			}

		});

	}

	private void onLoadData() {
		ServiceInvoder serviceInvoder = new ServiceInvoder(this,
				R.string.service_get_payment_type_code, null,
				getString(R.string.com_msg_loading)) {
			@Override
			public void onCallBack(ResultInfo result) {
				if (result.getResponseCode() == HttpURLConnection.HTTP_OK) {
					JSONObject resultJSONObject;
					try {
						resultJSONObject = new JSONObject(result.getResult());
						int resultCode = resultJSONObject.getInt("ResultCode");
						if (resultCode == 1) {
							ArrayList<HashMap<String, Object>> dataList = getList(resultJSONObject
									.getJSONArray("Result"));

							// Only the PaymentType text is shown, reusing the help-center row
							// layout.
							String[] from = new String[] { "PaymentType" };
							int[] viewIds = new int[] { R.id.lblTitle };
							SimpleAdapter adapter = new SimpleAdapter(
									PaymentTypeActivity.this, dataList,
									R.layout.help_center_item, from, viewIds);
							lvPaymentType.setAdapter(adapter);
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

		String producIdString = getCart().getProductIdString();
		// IDs are removed by literal substring replacement. A non-COD cart becomes "2,3,62", and a
		// self-fetch cart then drops ",62" as well, leaving "2,3". Repeating a removal that
		// already happened changes nothing.
		String paymentIDsString = "2,3,4,62";
		//过滤货到付款
		if (!getCart().isCodOrder()) {
			paymentIDsString = paymentIDsString.replace(",4", "");
		}
		if (getCart().ShippingMethod == ShippingMethodType.SelfFetch) {
			paymentIDsString = paymentIDsString.replace(",62", "");
		}
		//货到付款
		if ("true".equals(getCart().ShippingWay.ISEMS)) {
			paymentIDsString = paymentIDsString.replace(",4", "");
		}
		
		// The division comes from the self-fetch address or the receiving address, whichever
		// matches the shipping method.
		String devision;
		if (getCart().ShippingMethod == ShippingMethodType.SelfFetch) {
			devision = getCart().SelfFetchAddress.Devision;
		} else {
			devision = getCart().ShippingAddress.ReceiveDevision;
		}
		String dcCode = getCart().getCurrentDccode().DCCode;
		// The last argument is "1" for self-fetch; otherwise it is the carrier type ID converted
		// to a string.
		serviceInvoder.asynCallServiceWithProgressDialog(paymentIDsString,
				producIdString, devision, dcCode,
				getCart().ShippingMethod == ShippingMethodType.SelfFetch ? "1"
						: getCart().ShippingWay.CarrierTypeId + "");
	}
}
