/*
 * Shows a product's specification list. onCreate reads the product number, a serialized product
 * entity and a show-header flag from the intent extras, then requests the specifications
 * asynchronously. The callback parses the JSON reply and fills the top bar. It groups the
 * attribute rows by AttributeMode, then adds to the list layout one heading TextView per group,
 * each followed by indented item TextViews. When the flag is set, a product header control built
 * from the passed entity is appended to the top bar layout after parsing.
 */
package com.lorrotia.deal;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrotia.deal.common.LorrotiaApp;
import com.lorrotia.deal.entity.ProductInfoEntity;
import com.lorrotia.deal.net.ResultInfo;
import com.lorrotia.deal.net.ServiceInvoder;
import com.lorrotia.deal.ui.ActivityBase;
import com.lorrotia.deal.ui.ProductInfoUserControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

//查看商品规格界面
public class ProductInfoSpecifica extends ActivityBase {
	/**
	 * Stays empty until onCreate reads the ProductNo extra; it is the only argument sent to the
	 * service.
	 */
	String productNo = "";
	boolean isShowProductInfo = true;
	ProductInfoEntity productInfo = new ProductInfoEntity();
	LinearLayout lllist;
	LinearLayout llproductTopBar;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_info_specifica);
		lllist = (LinearLayout) findViewById(R.id.llproductlist);

		Bundle bundle = this.getIntent().getExtras();
		// The starting intent must carry extras; without them getExtras returns null and these
		// reads fail.
		productNo = bundle.getString("ProductNo");
		productInfo = (ProductInfoEntity) bundle.getSerializable("ProductInfo");
		isShowProductInfo = bundle.getBoolean("IsShowProductInfo");
		llproductTopBar = (LinearLayout) findViewById(R.id.llproductTopBar);
		bindProductInfo();

	}

	private void bindProductInfo() {
		// The string resource picks the service call, and the last argument is the progress
		// message shown while the request runs; onCallBack receives the reply.
		ServiceInvoder serviceInvoder = new ServiceInvoder(ProductInfoSpecifica.this, R.string.service_get_product_info_specifica, null, "正在加载数据，请稍候...") {
			@Override
			public void onCallBack(ResultInfo result) {
				// Runs first so the product header goes under the top bar that SetTopBar fills.
				bindProductData(result);
				if (isShowProductInfo) {
					ProductInfoUserControl productInfoLayout = new ProductInfoUserControl(ProductInfoSpecifica.this, productInfo.getProductInfoMap());
					// Appended after the top bar, or alone when the reply could not be read.
					llproductTopBar.addView(productInfoLayout);
				}
			}
		};
		serviceInvoder.asynCallServiceWithProgressDialog(productNo);

	}

	protected void bindProductData(ResultInfo resultInfo) {
		try {
			// Keyed by AttributeMode, each value holding that mode's rows in reply order; list
			// then gets one row per group.
			Map<String, List<Map<String, Object>>> groupMap = new LinkedHashMap<String, List<Map<String, Object>>>();
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			String result = resultInfo.getResult();

			JSONObject jsonObject = new JSONObject(result);
			// optJSONArray gives null when "Result" is missing or not an array, as in an error
			// reply; only ResultCode 1 reads it.
			JSONArray productspecificaArray = jsonObject.optJSONArray("Result");
			// getInt throws when ResultCode is absent or not numeric, which jumps to the catch
			// before the top bar is filled.
			int resultCode = jsonObject.getInt("ResultCode");
			SetTopBar("商品规格", llproductTopBar, true, "", true, "", LorrotiaApp.GotoHomeActivity(MainActivity.class), R.drawable.back,R.drawable.goto_home);
			
			
			if (resultCode == 1) {
				if (productspecificaArray.length() != 0) {
					for (int i = 0; i < productspecificaArray.length(); i++) {
						JSONObject itemJsonObject = productspecificaArray.getJSONObject(i);
						Map<String, Object> itemMap = new HashMap<String, Object>();
						// The colon is appended here so the item reads name:value; a name of Size
						// and a value of L give "Size:L".
						itemMap.put("AttributeName", itemJsonObject.get("AttributeName") + ":");
						itemMap.put("Attributevalue", itemJsonObject.get("Attributevalue"));
						// An item without AttributeMode gets "" from optString and falls into a
						// group with an empty key, whose heading shows only a newline.
						String mode = itemJsonObject.optString("AttributeMode");
						mode = (mode == null ? "" : mode);
						List<Map<String, Object>> groupItems;
						if (groupMap.containsKey(mode)) {
							groupItems = groupMap.get(mode);
						} else {
							groupItems = new ArrayList<Map<String, Object>>();
							groupMap.put(mode, groupItems);
						}
						groupItems.add(itemMap);
					}
					// Groups keep the order in which the server first names them.
					for (String mode : groupMap.keySet()) {
						Map<String, Object> rowMap = new HashMap<String, Object>();
						rowMap.put("Mode", mode);
						rowMap.put("Items", groupMap.get(mode));
						list.add(rowMap);
					}
					for (Map<String, Object> map : list) {
						TextView tView = new TextView(this);
						tView.setTextColor(Color.parseColor("#333333"));
						tView.setTextSize(16);
						tView.setText((String) map.get("Mode") + "\n");
						// Passing getChildCount as the index appends after whatever the layout
						// already holds.
						lllist.addView(tView, lllist.getChildCount());
						for (Map<String, Object> itemMap : (List<Map<String, Object>>) map.get("Items")) {
							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							TextView itemView = new TextView(this);
							// The 20-pixel left margin indents each item under its group heading.
							layoutParams.setMargins(20, 0, 0, 0);
							itemView.setTextColor(Color.parseColor("#666666"));
							itemView.setText("" + (String) itemMap.get("AttributeName") + itemMap.get("Attributevalue") + "\n");
							itemView.setLayoutParams(layoutParams);
							lllist.addView(itemView, lllist.getChildCount());
						}
					}
				} else {
					// A success reply with an empty array shows this single placeholder text
					// instead of groups.
					TextView tView = new TextView(this);
					tView.setTextColor(Color.parseColor("#333333"));
					tView.setTextSize(16);
					tView.setText("推荐商品");
					lllist.addView(tView, lllist.getChildCount());
				}

			} else {
				// Any ResultCode other than 1 shows the same placeholder text as an empty list.
				TextView tView = new TextView(this);
				tView.setTextColor(Color.parseColor("#333333"));
				tView.setTextSize(16);
				tView.setText("推荐商品");
				lllist.addView(tView, lllist.getChildCount());

			}
		} catch (Exception e) {
			// Views added before a failing element stay on screen; the rest of the reply is
			// dropped.
			e.printStackTrace();
		}

	}

}
