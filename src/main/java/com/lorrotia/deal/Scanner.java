/*
 * Looks up a product from a scanner result or a typed barcode and either opens ProductInfo or
 * shows a not-found screen. onCreate reads SCAN_RESULT. Numeric or null values go to the
 * 13-character barcode lookup. Other text is searched for "pno=" and looked up as a product number
 * through a separate service. A hit starts ProductInfo and finishes. A miss shows the error
 * layout, whose buttons rescan, browse categories or switch to manual entry. The static
 * MainActivity flags PRODUCT_BARCODE_RESULT and PRODUCT_QRCODE are set here to 0, 5 or 6 to record
 * the outcome for other screens.
 */
package com.lorrotia.deal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lorrotia.deal.common.StringUtil;
import com.lorrotia.deal.net.ResultInfo;
import com.lorrotia.deal.net.ServiceInvoder;
import com.lorrotia.deal.ui.ActivityBase;
import com.lorrotia.deal.ui.ScreenManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 扫描商品条码
 */
public class Scanner extends ActivityBase {
	LinearLayout llAllScanner;
	LinearLayout llinputlayout;
	LinearLayout llerrlayput;
	EditText txtScannerCode;
	Button btnsearch;
	Button btnRescan;
	Button btnBrowseCategory;
	Button btnsearch2;
	LinearLayout llscannerTopBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, so it comes ahead of the layout
		// call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scanner);
		llinputlayout = (LinearLayout) findViewById(R.id.llinputlayout);
		llscannerTopBar = (LinearLayout) findViewById(R.id.llscannerTopBar);
		llerrlayput = (LinearLayout) findViewById(R.id.llerrlayput);
		llAllScanner = (LinearLayout) findViewById(R.id.llAllScanner);
		txtScannerCode = (EditText) findViewById(R.id.txtScannerCode);
		btnsearch2 = (Button) findViewById(R.id.btnsearch2);
		// Switches to the manual-entry layout through getResult(true) without starting a lookup.
		btnsearch2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getResult(true);
			}
		});
		btnsearch = (Button) findViewById(R.id.btnsearch);
		btnsearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The keyboard is hidden first, whatever the validation below decides.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(txtScannerCode.getWindowToken(), 0);
				String codeString = txtScannerCode.getText().toString().trim();
				// A typed code must be non-empty, all digits per StringUtil.isInteger, and exactly
				// 13 characters. For example, a 12-digit code passes the first two checks and
				// fails the length check.
				if(StringUtil.isNullOrEmpty(codeString)){
					Shake(txtScannerCode,Scanner.this);
					showToastMessage("请输入条形码！");
				}else if(!StringUtil.isInteger(codeString)){
					Shake(txtScannerCode,Scanner.this);
					showToastMessage("请输入数字条形码！");
				}else if(!(codeString.length() == 13)){
					Shake(txtScannerCode,Scanner.this);
					showToastMessage("请输入13位条形码！");
				}else{
					// The flag is reset before the lookup; bindProductData sets it to 5 on a hit.
					MainActivity.PRODUCT_BARCODE_RESULT = 0;
					scannercode(codeString);
				}
			}
		});
		btnRescan = (Button) findViewById(R.id.Button01);
		btnRescan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starts the external scanner by intent action in product mode with plain
				// startActivity, so no result comes back to this activity, which then closes.
				Intent intent = new Intent(
						"com.google.zxing.client.android.SCAN");
				intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
				Scanner.this.startActivity(intent);
				MainActivity.PRODUCT_BARCODE_RESULT = 0;
				finish();
			}
		});
		btnBrowseCategory = (Button) findViewById(R.id.Button02);
		btnBrowseCategory.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens category browsing and closes this screen.
				Intent intent = new Intent(Scanner.this, CategoryActivity.class);
				startActivity(intent);
				MainActivity.PRODUCT_BARCODE_RESULT = 0;
				finish();
			}
		});
		Bundle bundle = getIntent().getExtras();
		// This value picks the path. A numeric code such as "6901234567892" goes to the barcode
		// lookup, while text containing "pno=AB12" goes to checkQrcode("AB12").
		String scannercodeqr = bundle.getString("SCAN_RESULT");
		if(StringUtil.isInteger(scannercodeqr) || scannercodeqr == null){
			// The whole layout stays hidden while the lookup runs; the result handlers make it
			// visible again on a miss.
			llAllScanner.setVisibility(View.GONE);
			try {
				String scannercode = bundle.getString("SCAN_RESULT");
				MainActivity.PRODUCT_BARCODE_RESULT = 0;
				scannercode(scannercode);
				// Right after the lookup starts, the IsInputCode extra sets the screen to the
				// manual-input or not-found state. A later hit replaces the screen with
				// ProductInfo.
				getResult(bundle.getBoolean("IsInputCode"));
			} catch (Exception e) {
			}
		}else {
			if(scannercodeqr != ""){
				// \w+ captures letters, digits and underscores after "pno=" and stops at the first
				// other character, such as '&'.
				Pattern p = Pattern.compile("pno=(\\w+)");
				Matcher m = p.matcher(scannercodeqr);
				if(m.find()){
					checkQrcode(m.group(1));
				}else {
					// No product number in the text, so the not-found view is shown directly, as
					// badQRscanner does.
					MainActivity.PRODUCT_QRCODE = 0;
					View.OnClickListener indexClickListener = new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							MainActivity main = (MainActivity) ScreenManager
									.gotoActivity(MainActivity.class);
							MainActivity.PRODUCT_BARCODE_RESULT = 0;
							main.gotoPage(1);
							finish();
						}
					};
					SetTopBar("未找到扫描商品", llscannerTopBar, true, "", true, "", indexClickListener,
							R.drawable.back, R.drawable.goto_home);
					llerrlayput.setVisibility(View.VISIBLE);
					llinputlayout.setVisibility(View.GONE);
					btnsearch2.setVisibility(View.GONE);
					// In the not-found view, btnRescan switches to a QR-mode scan.
					btnRescan.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(
									"com.google.zxing.client.android.SCAN");
							intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
							Scanner.this.startActivityForResult(intent, MainActivity.PRODUCT_BARCODE);
							finish();
						}
					});
				}
			}
			// Runs on every non-numeric path, including right after checkQrcode has sent its
			// request.
			MainActivity.PRODUCT_BARCODE_RESULT = 0;
		}
		
	}
	/**
	 * check二维码
	 * @param productNo 二维码取出的ProductNo
	 */
	private void checkQrcode(String productNo) {
		bindProductByQrcodeInfo(productNo);
	}
	/**
	 * false shows the not-found layout; true makes the whole screen visible with the input layout.
	 * Both set a top bar whose listener returns to MainActivity page 1 and closes this screen.
	 */
	public void getResult(boolean isInputCode){
		View.OnClickListener indexClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ScreenManager.gotoActivity's return value is cast to MainActivity so that
				// gotoPage(1) can be called on it.
				MainActivity main = (MainActivity) ScreenManager
						.gotoActivity(MainActivity.class);
				MainActivity.PRODUCT_BARCODE_RESULT = 0;
				main.gotoPage(1);
				finish();
			}
		};
		if(!isInputCode){
			SetTopBar("未找到扫描商品", llscannerTopBar, true, "", true, "", indexClickListener,
					R.drawable.back, R.drawable.goto_home);
			llinputlayout.setVisibility(View.GONE);
			llerrlayput.setVisibility(View.VISIBLE);
		}else {
			SetTopBar("请输入条形码", llscannerTopBar, true, "", true, "", indexClickListener,
					R.drawable.back, R.drawable.goto_home);
			llAllScanner.setVisibility(View.VISIBLE);
			llerrlayput.setVisibility(View.GONE);
			llinputlayout.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Only a code of exactly 13 characters reaches the service; any other length shows a toast. A
	 * null code throws on length(), and the catch prints it.
	 */
	public void scannercode(String scannercode) {
		try {
			if (!(scannercode.length() == 13)) {
				showToastMessage("条形码错误！");
			} else {
				bindProductByBarcodeInfo(scannercode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onResume() {
		// 5 is the value bindProductData sets on a barcode hit, so coming back after a hit keeps
		// the layout hidden.
		if(MainActivity.PRODUCT_BARCODE_RESULT== 5){
			llAllScanner.setVisibility(View.GONE);
		}
		
		super.onResume();
	}
	/**
	 * productNo is final so the callback can pass the scanned number on to bindProductQrCodeData.
	 */
	private void bindProductByQrcodeInfo(final String productNo) {
		try {
			ServiceInvoder serviceInvoder = new ServiceInvoder(this,
					R.string.service_get_product_detail_code, null,
					getString(R.string.com_msg_loading)) {
				@Override
				public void onCallBack(ResultInfo result) {
					bindProductQrCodeData(result, productNo);
				}
			};
			serviceInvoder.asynCallServiceWithProgressDialog(productNo);
		} catch (Exception e) {

		}
	}

	/**
	 * ResultCode 1 with a Result object opens ProductInfo with the scanned number and sets
	 * PRODUCT_QRCODE to 6. Any exception shows the QR not-found view. Any other ResultCode only
	 * clears the flag and shows the layout again.
	 */
	protected void bindProductQrCodeData(ResultInfo resultInfo, String productNo) {

		String result = resultInfo.getResult();
		try {
			JSONObject jsonObject = new JSONObject(result);
			int rCode = jsonObject.getInt("ResultCode");
			if (rCode == 1) {
				JSONObject productRecord = jsonObject.getJSONObject("Result");		
				if (productRecord != null) {
					// 转到商品详情
					Intent intent = new Intent(Scanner.this, ProductInfo.class);
					Bundle productBundle = new Bundle();
					productBundle.putString("ProductNo", productNo);
					intent.putExtras(productBundle);
					MainActivity.PRODUCT_QRCODE = 6;
					startActivity(intent);
					finish();
				}else {
					MainActivity.PRODUCT_QRCODE = 0;
					llAllScanner.setVisibility(View.VISIBLE);
					badQRscanner();
				}
			} else {
				MainActivity.PRODUCT_QRCODE = 0;
				llAllScanner.setVisibility(View.VISIBLE);
			}
		}catch (Exception e) {
			MainActivity.PRODUCT_QRCODE = 0;
			llAllScanner.setVisibility(View.VISIBLE);
			badQRscanner();
		}

	}
	/**
	 * Same not-found view as getResult(false), but it also hides btnsearch2 and rewires btnRescan to
	 * scan in QR mode.
	 */
	private void badQRscanner() {
		MainActivity.PRODUCT_QRCODE = 0;
		View.OnClickListener indexClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MainActivity main = (MainActivity) ScreenManager
						.gotoActivity(MainActivity.class);
				MainActivity.PRODUCT_BARCODE_RESULT = 0;
				main.gotoPage(1);
				finish();
			}
		};
		SetTopBar("未找到扫描商品", llscannerTopBar, true, "", true, "", indexClickListener,
				R.drawable.back, R.drawable.goto_home);
		llerrlayput.setVisibility(View.VISIBLE);
		llinputlayout.setVisibility(View.GONE);
		btnsearch2.setVisibility(View.GONE);
		btnRescan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						"com.google.zxing.client.android.SCAN");
				intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
				Scanner.this.startActivityForResult(intent, MainActivity.PRODUCT_BARCODE);
				finish();
			}
		});
	}
	/**
	 * 通过条码获取商品
	 */
	private void bindProductByBarcodeInfo(String barcode) {
		// Uses service_get_barcode, unlike the QR path, which uses the product-detail service.
		int serviceCode = R.string.service_get_barcode;
		try {
			ServiceInvoder serviceInvoder = new ServiceInvoder(this,
					serviceCode, null, getString(R.string.com_msg_loading)) {
				@Override
				public void onCallBack(ResultInfo result) {
					bindProductData(result);
				}
			};
			serviceInvoder.asynCallServiceWithProgressDialog(barcode);
		} catch (Exception e) {

		}
	}

	/**
	 * 加载条码查询结果
	 */
	protected void bindProductData(ResultInfo resultInfo) {

		String result = resultInfo.getResult();
		try {
			JSONObject jsonObject = new JSONObject(result);
			int rCode = jsonObject.getInt("ResultCode");
			// Result is an array here, and only the first record's ProductNo is used; with two
			// matches, the first one opens. An empty array, another ResultCode or any exception
			// each reset the flag, show the layout and call getResult(false).
			if (rCode == 1) {
				JSONArray RecordList = jsonObject.getJSONArray("Result");
				if (RecordList.length() > 0) {
					// 5 is the value onResume checks to keep the layout hidden when this screen
					// comes back.
					MainActivity.PRODUCT_BARCODE_RESULT = 5;
					Intent intent = new Intent(Scanner.this, ProductInfo.class);
					intent.putExtra("ProductNo", RecordList.getJSONObject(0)
							.get("ProductNo").toString());
					startActivity(intent);
					finish();

				} else {
					MainActivity.PRODUCT_BARCODE_RESULT = 0;
					llAllScanner.setVisibility(View.VISIBLE);
					getResult(false);
				}
			} else {
				MainActivity.PRODUCT_BARCODE_RESULT = 0;
				llAllScanner.setVisibility(View.VISIBLE);
				getResult(false);
			}
		} catch (Exception e) {
			MainActivity.PRODUCT_BARCODE_RESULT = 0;
			llAllScanner.setVisibility(View.VISIBLE);
			getResult(false);
		}

	}
}
