/*
 * Shows a product's images as a thumbnail gallery above a large image that cross-fades to
 * whichever thumbnail is selected. onCreate first sets up the views, then requests the image list
 * for the product number passed in as ProductNO. The service callback turns the JSON Result array
 * into row maps, keeps them in productImageList and hands them to the gallery through an
 * ImageAdapter. Selecting a thumbnail reads that row's large image URL and loads it into the
 * ImageSwitcher through one shared AsyncImageSwitchLoader, which draws into the views that
 * makeView creates.
 */
package com.lorrotia.deal;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.lorrotia.deal.net.AsyncImageSwitchLoader;
import com.lorrotia.deal.net.ResultInfo;
import com.lorrotia.deal.net.ServiceInvoder;
import com.lorrotia.deal.ui.ActivityBase;
import com.lorrotia.deal.ui.ImageAdapter;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品大图显示
 */
public class ProductImageActivity extends ActivityBase implements ViewSwitcher.ViewFactory {
    String mProductNo;
    AsyncImageSwitchLoader mAsyncImageLoader;
    LinearLayout llTopBar;

    /**
     * Stays null until the service call succeeds; each row holds a LargeProductImage and a
     * SmallProductImage URL for one image.
     */
    ArrayList<HashMap<String, Object>> productImageList = null;

    private Gallery galleryProductSmallImage;
    private ImageSwitcher productImageSwither;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The views must exist before loadData runs, because its asynchronous callback binds the
        // result to the gallery.
        initComponents();
        loadData();

    }

    private void initComponents() {
        setContentView(R.layout.product_info_image);
        mProductNo = getStringParameter("ProductNO");
        llTopBar = (LinearLayout) findViewById(R.id.llTopBar);
        setTopBar(R.string.product_info_image_title, llTopBar);
        // One loader instance serves every thumbnail selection for the life of the screen.
        mAsyncImageLoader = new AsyncImageSwitchLoader(R.drawable.loadingb,
                R.drawable.noimgb);
        productImageSwither = (ImageSwitcher) findViewById(R.id.isProductLargeImage);
        // The factory must be set before the switcher shows anything, because it calls makeView to
        // build the views it alternates between.
        productImageSwither.setFactory(this);
        productImageSwither.setInAnimation(AnimationUtils.loadAnimation(this,
                android.R.anim.fade_in));
        productImageSwither.setOutAnimation(AnimationUtils.loadAnimation(this,
                android.R.anim.fade_out));
        galleryProductSmallImage = (Gallery) findViewById(R.id.galleryProductSmallImage);
        galleryProductSmallImage
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                            int position, long id) {
                        // The cast relies on the adapter being built from productImageList, whose
                        // items are these row maps; the large URL, not the thumbnail one, goes to
                        // the switcher.
                        HashMap<String, Object> rowMap = (HashMap<String, Object>) parent
                                .getAdapter().getItem(position);
                        mAsyncImageLoader.loadImage(productImageSwither,
                                rowMap.get("LargeProductImage").toString());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
    }

    private void loadData() {
        ServiceInvoder serviceInvoder = new ServiceInvoder(this,
                R.string.service_get_product_image_code, null,
                getString(R.string.product_info_image_loading_image)) {
            public void onCallBack(ResultInfo result) {
                // Only HTTP 200 is parsed; any other status shows the generic network error and
                // leaves the gallery empty.
                if (result.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    showMessageBox(R.string.common_msg_network_error);
                } else {
                    try {
                        JSONObject resultJsonObject = new JSONObject(result
                                .getResult());
                        // ResultCode 1 means success; any other value shows the server's
                        // ErrorMessage text instead.
                        if (resultJsonObject.getInt("ResultCode") == 1) {
                            productImageList = getProductImageList(resultJsonObject
                                    .getJSONArray("Result"));
                            bindProductImageList();
                        } else {
                            showMessageBox(resultJsonObject
                                    .getString("ErrorMessage"));
                        }
                    } catch (JSONException e) {
                        // A malformed body is only logged, so the screen stays without images.
                        e.printStackTrace();
                    }
                }
            }
        };
        // The product number is the call's single argument, and the loading text is shown in a
        // progress dialog while the call runs.
        serviceInvoder.asynCallServiceWithProgressDialog(mProductNo);
    }

    protected ArrayList<HashMap<String, Object>> getProductImageList(
            JSONArray jsonArray) throws JSONException {
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        int length = jsonArray.length();
        // Entries that are not JSON objects are skipped, so the list can be shorter than the
        // array. For an entry whose ImageName is "a.jpg", the row maps LargeProductImage to the
        // LargeProductImage prefix plus "a.jpg" and SmallProductImage to the MediumProductImage
        // prefix plus "a.jpg".
        for (int i = 0; i < length; i++) {
            Object object = jsonArray.get(i);
            if (object instanceof JSONObject) {
                HashMap<String, Object> rowMap = new HashMap<String, Object>();
                // get throws when ImageName is absent, which aborts the whole list; a JSON null is
                // concatenated as the text "null".
                Object imageName = ((JSONObject) object).get("ImageName");
                rowMap.put("LargeProductImage", LargeProductImage + imageName);
                rowMap.put("SmallProductImage", MediumProductImage + imageName);
                list.add(rowMap);
            }
        }
        return list;
    }

    private void bindProductImageList() {
        // Thumbnails are drawn from the SmallProductImage key, which holds the medium-size URL.
        ImageAdapter adapter = new ImageAdapter(this, productImageList,
                "SmallProductImage");
        galleryProductSmallImage.setAdapter(adapter);
    }

    @Override
    public View makeView() {
        ImageView imageVIew = new ImageView(this);
        // Equal minimum and maximum widths keep each large image 280 pixels wide, centred in the
        // switcher's frame at its content height.
        imageVIew.setMinimumWidth(280);
        imageVIew.setMaxWidth(280);
        android.widget.FrameLayout.LayoutParams layoutParams = new android.widget.FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        imageVIew.setLayoutParams(layoutParams);
        return imageVIew;
    }
}
