/*
 * Loads a product's details by ProductNo and shows one of its HTML fields in a WebView, chosen by
 * actionType from the intent. onCreate reads the extras and starts the asynchronous service call.
 * The callback passes the response to bindProductData, which picks the field and adds a new
 * WebView to llwebview.
 */
package com.lorrotia.deal;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.lorrotia.deal.net.ResultInfo;
import com.lorrotia.deal.net.ServiceInvoder;
import com.lorrotia.deal.ui.ActivityBase;

import org.json.JSONException;
import org.json.JSONObject;

public class TuanInfoService extends ActivityBase {
    String productNo;
    LinearLayout llwebview;

    /**
     * Bundle.getInt returns 0 when the extra is missing, and 0 matches none of the three cases in
     * bindProductData.
     */
    int actionType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_infomation_service);
        this.llwebview = (LinearLayout) findViewById(R.id.llwebview);
        Bundle bundle = this.getIntent().getExtras();
        this.productNo = bundle.getString("ProductNo");
        this.actionType = bundle.getInt("actionType");
        bindProductInfo();
    }

    private void bindProductInfo() {
        ServiceInvoder serviceInvoder = new ServiceInvoder(this, R.string.service_get_product_detail_code) {
            @Override
            public void onCallBack(ResultInfo result) {
                bindProductData(result);

            }
        };
        // The call is asynchronous; the layout stays empty until onCallBack runs.
        serviceInvoder.asynCallService(productNo);
    }

    protected void bindProductData(ResultInfo resultInfo) {
        try {
            String result = resultInfo.getResult();
            JSONObject responseJson = new JSONObject(result);
            JSONObject productJson = responseJson.getJSONObject("Result");
            int resultCode = responseJson.getInt("ResultCode");
            if (resultCode == 1) {
                String htmlText = null;
                // actionType 1, 2 and 3 map to the detail, attachment and service HTML fields. The
                // field is read only for a matching value.
                if (actionType == 1) {
                    htmlText = productJson.getString("PdtDetailinfo");
                }
                if (actionType == 2) {
                    htmlText = productJson.getString("PdtAttachment");
                }
                if (actionType == 3) {
                    htmlText = productJson.getString("PdtService");
                }
                // Each successful callback adds another WebView to llwebview without removing
                // earlier ones.
                WebView webView = new WebView(TuanInfoService.this);
                // Renders the HTML text directly, using "about:blank" as the base URL for relative
                // links.
                webView.loadDataWithBaseURL("about:blank", htmlText, "text/html", "utf-8", null);
                llwebview.addView(webView);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
