/*
 * Shows one HTML section of a product, chosen by the actionType extra. Values 1, 2 and 3 pick the
 * description, packing list or after-sales service, and set both the top bar title and the reply
 * field that is read. For descriptions, anchors and images are stripped first. HTML with no
 * visible text between tags is swapped for a placeholder paragraph, and the result is loaded into
 * a new WebView appended to the layout. When the flag is set, a product header is inserted at
 * index 1 after the reply is handled.
 */
package com.lorrotia.deal;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.lorrotia.deal.common.LorrotiaApp;
import com.lorrotia.deal.common.StringUtil;
import com.lorrotia.deal.entity.ProductInfoEntity;
import com.lorrotia.deal.net.ResultInfo;
import com.lorrotia.deal.net.ServiceInvoder;
import com.lorrotia.deal.ui.ActivityBase;
import com.lorrotia.deal.ui.ProductInfoUserControl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ProductInfomationService extends ActivityBase {
	LinearLayout llwebview;
	String productNo;
	String resulttitle;

	boolean isShowProductInfo = true;
	/**
	 * Defaults to 0 when the extra is missing, which matches none of the three cases and leaves
	 * the title null.
	 */
	int actionType = 0;
	ProductInfoEntity productInfo = new ProductInfoEntity();
	LinearLayout llProductInfoService;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_infomation_service);
		llwebview = (LinearLayout) findViewById(R.id.llwebview);
		Bundle bundle = this.getIntent().getExtras();
		productNo = bundle.getString("ProductNo");
		actionType = bundle.getInt("actionType");
		isShowProductInfo = bundle.getBoolean("IsShowProductInfo");
		productInfo = (ProductInfoEntity) bundle.getSerializable("ProductInfo");
		llProductInfoService = (LinearLayout) findViewById(R.id.llProductInfoService);
		if (actionType == 1) {
			resulttitle = "商品描述";
		}
		if (actionType == 2) {
			resulttitle = "包装清单";
		}
		if (actionType == 3) {
			resulttitle = "售后服务";
		}
		SetTopBar(resulttitle, llProductInfoService, true, "", true, "",
				LorrotiaApp.GotoHomeActivity(MainActivity.class), R.drawable.back,
				R.drawable.goto_home);

		bindProductInfo();

	}

	private void bindProductInfo() {
		ServiceInvoder serviceInvoder = new ServiceInvoder(
				ProductInfomationService.this,
				R.string.service_get_product_detail_code, null, "正在加载数据，请稍候...") {
			@Override
			public void onCallBack(ResultInfo result) {
				bindProductData(result);
				if (isShowProductInfo) {
					ProductInfoUserControl productInfoLayout = new ProductInfoUserControl(
							ProductInfomationService.this,
							productInfo.getProductInfoMap());
					// Index 1 places the header right after the layout's first child.
					llProductInfoService.addView(productInfoLayout, 1);
				}
			}
		};
		serviceInvoder.asynCallServiceWithProgressDialog(productNo);

	}

	protected void bindProductData(ResultInfo resultInfo) {
		try {
			String result = resultInfo.getResult();
			JSONObject jsonObject = new JSONObject(result);
			// getJSONObject throws when Result is missing or not an object, so such a reply
			// reaches the catch before ResultCode is read.
			JSONObject productDetail = jsonObject.getJSONObject("Result");
			int resultCode = jsonObject.getInt("ResultCode");

			if (resultCode == 1) {
				String htmlText = null;
				if (actionType == 1) {
					// p1 removes whole anchors including their text. p2 removes img tags and
					// paragraphs holding only &nbsp; or an image.
					Pattern p1 = Pattern.compile("<a\\s(.|\\n)*?>(.|\\n)*?</\\s?a>");
					Pattern p2 = Pattern.compile("<img(.|\\n)*?>|<img(.|\\n)?/\\s*?>|<\\s*?/\\s*?img>|<p>(&nbsp;|<img(.|\\n)*?>|<img(.|\\n)?/\\s*?>|<\\s*?/\\s*?img>)</p>");
					htmlText = productDetail.optString("PdtDetailinfo");
					// Anchors go first, then images and empty paragraphs, each pass replacing
					// every match with nothing.
					htmlText = p1.matcher(htmlText).replaceAll("");
					htmlText = p2.matcher(htmlText).replaceAll("");
				}
				if (actionType == 2) {
					htmlText = productDetail.optString("PdtAttachment");
				}
				if (actionType == 3) {
					htmlText = productDetail.optString("PdtService");
				}
				// The check runs on a copy, so the HTML shown keeps its &nbsp; and line breaks.
				String temp = htmlText;
				temp = temp.replaceAll("&nbsp;", "");
				temp = temp.replaceAll("\\r\\n", "");
				// Matches text between a '>' and the next '<'. "<p>Hi</p>" matches "Hi", while
				// "<p>&nbsp;</p>" becomes "<p></p>" once &nbsp; is removed and has no match.
				Pattern p3 = Pattern.compile("\\>([^\\>\\<]+?)\\<");
				Matcher m = p3.matcher(temp);
				// A null or empty string, or one with no text between tags, gets the placeholder
				// paragraph.
				if (!m.find() || StringUtil.isNullOrEmpty(htmlText)) {
					htmlText = "<p>推荐商品</p>";
				}
				WebView webView = new WebView(this);
				// The HTML is loaded as UTF-8 text/html with about:blank as its base URL.
				webView.loadDataWithBaseURL("about:blank", htmlText, "text/html", "utf-8",null);
				llwebview.addView(webView);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
