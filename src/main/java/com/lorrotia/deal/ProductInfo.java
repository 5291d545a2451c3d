/*
 * Shows one product's detail page. It fetches the product record for the ProductNo extra, flattens
 * the JSON into a map with getMapFromJSONObject, and then bindProductData fills the title, prices,
 * bonus line, gift list and add-to-cart button. That same map, marked with Flag and the gift JSON,
 * is stored in productInfoEntity. bundleStr passes the entity, together with the product
 * identifiers, to the comment, specification and service sub-screens, each of which is started for
 * a result.
 */
package com.lorrotia.deal;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrotia.deal.common.StringUtil;
import com.lorrotia.deal.entity.CartInfo;
import com.lorrotia.deal.entity.ProductInfoEntity;
import com.lorrotia.deal.net.AsyncImageLoader;
import com.lorrotia.deal.net.ResultInfo;
import com.lorrotia.deal.net.ServiceInvoder;
import com.lorrotia.deal.ui.ActivityBase;
import com.lorrotia.deal.ui.PresentListUserControl;
import com.lorrotia.deal.ui.ScreenManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductInfo extends ActivityBase {
    LinearLayout LLProductInfoBar;

    TextView tvproductNo;
    ImageView ivProductInfoImg;
    TextView txtProductInfoTitle;
    TextView txtProductInfoPrice;
    TextView txtProductInfoSalePrice;
    TextView txtProductPerBoun;
    LinearLayout llProductDisc;
    LinearLayout llProductPack;
    LinearLayout llProductService;
    LinearLayout llProductComment;
    LinearLayout llProductPresents;
    LinearLayout llProductSpecifica;
    ImageButton btnProductInfoCommit;

    String qrcode;
    String barcode;
    /**
     * Loader for the main product image, used only through setViewImage.
     */
    AsyncImageLoader imageLoader = new AsyncImageLoader(R.drawable.loadingm,R.drawable.noimgm);

    /**
     * productNo is replaced by the ProductNo extra in onCreate; TuanId and ScareId keep their
     * empty defaults in this class but are still forwarded by bundleStr.
     */
    String productNo = "";
    String TuanId = "";
    String ScareId = "";
    /**
     * Empty until bindProductData succeeds, so a sub-screen opened before the data arrives
     * receives this empty entity.
     */
    ProductInfoEntity productInfoEntity = new ProductInfoEntity();


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
           // Any result from a child screen other than cancel is passed up and closes this page
           // too. A setResult(1) or setResult(RESULT_OK) further down the chain unwinds through here.
           // Request codes are not checked, so codes shared by several screens do not matter.
           if (resultCode != RESULT_CANCELED) {
                setResult(resultCode);
                finish();
            }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_infomation);

        tvproductNo = (TextView) findViewById(R.id.ProductNo);
        ivProductInfoImg = (ImageView) findViewById(R.id.ivProductInfoImg);
        txtProductInfoTitle = (TextView) findViewById(R.id.txtProductInfoTitle);

        txtProductInfoPrice = (TextView) findViewById(R.id.txtProductInfoPrice1);
        txtProductInfoSalePrice= (TextView) findViewById(R.id.txtProductInfoSalePrice1);

        txtProductPerBoun = (TextView)findViewById(R.id.txtProductPerBoun);
        LLProductInfoBar = (LinearLayout) findViewById(R.id.LLProductInfoBar);
        llProductSpecifica = (LinearLayout) findViewById(R.id.llProductSpecifica);
        llProductDisc = (LinearLayout) findViewById(R.id.llProductDisc);
        llProductPack = (LinearLayout) findViewById(R.id.llProductPack);
        llProductService = (LinearLayout) findViewById(R.id.llProductService);
        llProductComment = (LinearLayout) findViewById(R.id.llProductComment);

        llProductPresents = (LinearLayout) findViewById(R.id.product_info_presents);
        btnProductInfoCommit = (ImageButton) findViewById(R.id.btnProductInfoCommit);

        // The listener passed here finishes this page and switches MainActivity to page 1.
        SetTopBar("商品明细页面", LLProductInfoBar, true, "", true, "", new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                ((MainActivity)ScreenManager.gotoActivity(MainActivity.class)).gotoPage(1);
            }
        }, R.drawable.back, R.drawable.goto_home);

       // getExtras must be non-null, so callers have to supply the ProductNo extra; the key
       // differs in case from the ProductNO key that ProductImageActivity reads.
       productNo = getIntent().getExtras().getString("ProductNo");

        //绑定数据
        bindProductInfo(productNo);

        // Each action type given to bundleStr matches its request code, and onActivityResult
        // ignores both. Comment and specification share 0, while discount, packing and service all
        // open ProductInfomationService and differ only by actionType 1, 2 and 3.
        llProductComment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              Intent   intent = new Intent(ProductInfo.this, ProductInfomationComment.class);
               intent.putExtras(ProductInfo.this.bundleStr(0));
                startActivityForResult(intent,0);
            }
        });

        llProductDisc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent   intent = new Intent(ProductInfo.this, ProductInfomationService.class);
                intent.putExtras(ProductInfo.this.bundleStr(1));
                startActivityForResult(intent,1);
            }
        });

        llProductPack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent   intent = new Intent(ProductInfo.this, ProductInfomationService.class);
                intent.putExtras(ProductInfo.this.bundleStr(2));
                startActivityForResult(intent,2);
            }
        });

        llProductService.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(ProductInfo.this, ProductInfomationService.class);
                intent.putExtras(ProductInfo.this.bundleStr(3));
                startActivityForResult(intent,3);
            }
        });

        llProductSpecifica.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent   intent = new Intent(ProductInfo.this, ProductInfoSpecifica.class);
                intent.putExtras(ProductInfo.this.bundleStr(0));
                startActivityForResult(intent,0);
            }
        });

    }

    /**
     * A fresh bundle is built on each click, so the child sees the fields as they are at that
     * moment, including productInfoEntity once the product has loaded. IsShowProductInfo is always
     * true here.
     */
    private Bundle bundleStr(int actionType) {
        Bundle bundle = new Bundle();
        bundle.putString("ProductNo", productNo);
        bundle.putString("TuanId", TuanId);
        bundle.putInt("actionType", actionType);
        bundle.putString("ScareId",ScareId);
        bundle.putSerializable("ProductInfo",productInfoEntity);
        bundle.putBoolean("IsShowProductInfo",true);
        return bundle;
    }

    private void bindProductInfo(String productNo) {
        int serviceCode = R.string.service_get_product_detail_code;

        // The callback hands the reply straight to bindProductData without checking the HTTP
        // status; that method's catch-all swallows any failure and leaves the page unfilled.
        ServiceInvoder serviceInvoder = new ServiceInvoder(this, serviceCode, null,
                getString(R.string.com_msg_loading)) {
            public void onCallBack(ResultInfo result) {
                bindProductData(result);
            }
        };

        serviceInvoder.asynCallServiceWithProgressDialog(productNo);
    }

    public void setViewImage(ImageView v, String value) {
        imageLoader.loadImage(v,value);
    }

    /**
     * Fills the page only when ResultCode is 1; any other code, or any exception along the way,
     * leaves the views as laid out.
     */
    protected void bindProductData(ResultInfo resultInfo) {
        try {
            String result = resultInfo.getResult();
            JSONObject productRecord = new JSONObject();
            JSONObject jsonObject = new JSONObject(result);
            int resultCode = jsonObject.getInt("ResultCode");
            if (resultCode == 1) {
                // With a barcode set, Result is read as an array and its first record is used;
                // otherwise Result is read as a single object.
                if (barcode != null && barcode !="")
                    productRecord = jsonObject.getJSONArray("Result").getJSONObject(0);
                else
                    productRecord = (JSONObject) jsonObject.get("Result");


                HashMap<String, Object> Productmap = getMapFromJSONObject(productRecord);

                // ImageName already carries the MediumProductImage prefix added in
                // getMapFromJSONObject.
                setViewImage(ivProductInfoImg, "" + Productmap.get("ImageName"));
                ivProductInfoImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ProductInfo.this,
                                ProductImageActivity.class);
                        Bundle bundle = new Bundle();
                        // This productNo is the field taken from the intent, since the local
                        // variable of the same name is declared further down; the key ProductNO
                        // matches what ProductImageActivity reads.
                        bundle.putString("ProductNO", productNo);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
                StringUtil.SetStrikeText(txtProductInfoPrice, "市场价：" + StringUtil.formatMoney(Productmap.get("Price")));
                txtProductInfoTitle.setText("" + Productmap.get("ProductName"));


                //可使用积分
                int  userbonds = 0;
                // getMapFromJSONObject stores UserBonus through optInt, so it holds 0 rather than
                // null when PerBouns is absent.
                if (Productmap.get("UserBonus") !=null) {
                    userbonds = Integer.parseInt("" + Productmap.get("UserBonus"));
                }


                String IsUseBonus = "" + Productmap.get("IsUseBonus");
                String Isscarebuying = "" + Productmap.get("Isscarebuying");
                String Istreasure = "" + Productmap.get("Istreasure");
                // The flags are stored as Integers by optInt, so 1, 1.0 and "1.0" from the server
                // all read "1".
                if (IsUseBonus.equals("1") &&
                        !Isscarebuying.equals("1") &&
                        !Istreasure.equals("1") && userbonds > 0) {

                    // Each bonus unit is shown as 30 points worth 1 yuan; for example, UserBonus 5
                    // gives "150 分" with a deduction of 5元.
                    String strBond = "可使用积分：<font color='#ff0000'>" + (userbonds * 30) + " 分"+"（折抵金额：" + userbonds + "元）"+"</font>";
                    txtProductPerBoun.setText(Html.fromHtml(strBond));
                } else
                    txtProductPerBoun.setVisibility(View.GONE);

                // Isscarebuying 1 selects the flash-sale price label; either label is followed by
                // the sale price in bold red.
                Integer isScareBuying = (Integer) Productmap.get("Isscarebuying");
                String lblPriceString;
                if (isScareBuying == 1) {
                    lblPriceString = getString(R.string.lbl_text_scarebuying_price);
                } else {
                    lblPriceString = getString(R.string.lbl_text_saleprice);//销售价：
                }
                txtProductInfoSalePrice.setText(Html.fromHtml(lblPriceString + "<font color='#ff0000'><b>"+StringUtil.formatMoney(Productmap.get("SalePrice")) + "</b></font>"));
                //设置赠品信息
                String productNo = (String) Productmap.get("ProductNo");
                String isflag = (String) Productmap.get("AttachmentFlag");
                PresentListUserControl layout = new PresentListUserControl(this, productNo, isflag);
                llProductPresents.addView(layout);

                //处理购物车显示
                Productmap.put("Flag", 1);
                Productmap.put("Present", layout.presentJsonString);
                productInfoEntity.setProductInfoMap(Productmap);

                Integer hasStock = (Integer) Productmap.get("HasStock");
                // A sale price of 0 or less, such as "0.00", hides the button entirely; otherwise
                // stock decides between a working button and a disabled one. HasStock is 1 only
                // when PdtQty was above 0.
                if (Double.parseDouble(Productmap.get("SalePrice").toString()) <= 0) {
                    btnProductInfoCommit.setVisibility(View.GONE);
                } else {
                    if (hasStock == 1) {
                        btnProductInfoCommit.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                //重置当前编码标识
                                MainActivity.PRODUCT_BARCODE_RESULT = 0;
                                // Productmap is the map as it stands when the button is pressed.
                                // addToCart reports success with a null result, and a failure with
                                // a message that is shown as a toast.
                                getCart().addToCart(ProductInfo.this, Productmap, new CartInfo.CartCallBack() {
                                    DialogInterface.OnClickListener backClickListener =
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Continue shopping returns MainActivity to page 1
                                                    // before closing this page.
                                                    MainActivity activity = (MainActivity) ScreenManager.gotoActivity(MainActivity.class);
                                                    activity.gotoPage(1);
                                                    // The cart screen's two choices return different
                                                    // codes: 1 for continue shopping and RESULT_OK for
                                                    // view cart. Both are non-cancel codes, so a parent
                                                    // ProductInfo also closes.
                                                    setResult(1);
                                                    finish();
                                                }
                                            };

                                    DialogInterface.OnClickListener myCartClickListener =
                                            new DialogInterface.OnClickListener() {
                                                // View cart switches MainActivity to page 4 before
                                                // closing this page.
                                                public void onClick(DialogInterface dialog, int which) {
                                                    ((MainActivity) ScreenManager.gotoActivity(MainActivity.class)).gotoPage(4);
                                                    setResult(RESULT_OK);
                                                    finish();
                                                }
                                            };

                                    public void onCallBack(String result) {
                                        if (result == null) {
                                            showMessageBox("温馨提示",
                                                    "添加购物车成功！", "继续购物",
                                                    backClickListener,
                                                    "查看购物车", myCartClickListener);
                                        } else {
                                            Toast.makeText(ProductInfo.this,
                                                    result, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        // When out of stock, the button shows the no_goods image and takes no
                        // focus, clicks or input.
                        btnProductInfoCommit.setBackgroundResource(R.drawable.no_goods);
                        btnProductInfoCommit.setFocusable(false);
                        btnProductInfoCommit.setClickable(false);
                        btnProductInfoCommit.setEnabled(false);
                    }
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Copies the fields this page and the cart use, renaming several server keys: Iscod to IsCod,
     * Ispromotions to IsPromotion, PerBouns to UserBonus, PdtPackingweight to ProductWeight, and
     * PdtQty to the HasStock flag.
     */
    private HashMap<String, Object> getMapFromJSONObject(JSONObject jsonObject) {

        HashMap<String, Object> map = new HashMap<String, Object>();
        // IsVatInv, ProductName, ProductNo and Iscod are read with throwing getters. If one is
        // missing, the map is returned with only the keys put before it; for example, a missing
        // Iscod leaves out ProductUnit, Isscarebuying and every key after them.
        try {
            String isFlag = jsonObject.optString("AttachmentFlag");
            if (StringUtil.isNullOrEmpty(isFlag)) {
                isFlag = "N";
            }
            map.put("AttachmentFlag", isFlag);
            map.put("IsVatInv", jsonObject.getInt("IsVatInv"));

            map.put("ProductName", jsonObject.getString("ProductName"));
            // MarketPrice is stored twice: the raw value under Price for the struck-through label,
            // and its text form under MarketPrice.
            map.put("Price", jsonObject.opt("MarketPrice"));
            map.put("ProductNo", jsonObject.getString("ProductNo"));
            map.put("SalePrice", jsonObject.opt("SalePrice"));
            map.put("MarketPrice", jsonObject.optString("MarketPrice"));
            String imageName = jsonObject.optString("ImageName");
            map.put("ImageName", MediumProductImage + imageName);

            map.put("IsUseBonus", jsonObject.optInt("IsUseBonus"));
            map.put("Istreasure", jsonObject.optInt("Istreasure"));

            // optInt gives 0 for a missing or non-numeric PdtQty, so such a product counts as out
            // of stock.
            int HasStock = jsonObject.optInt("PdtQty") > 0 ? 1 : 0;
            map.put("HasStock", HasStock);

            // optDouble stores NaN when PdtPackingweight is absent.
            map.put("ProductWeight", jsonObject.optDouble("PdtPackingweight"));
            map.put("IsCod", jsonObject.getInt("Iscod"));

            map.put("ProductUnit", jsonObject.opt("ProductUnit"));

            map.put("Isscarebuying", jsonObject.optInt("Isscarebuying"));
            map.put("IsPromotion", jsonObject.optInt("Ispromotions"));

            map.put("UserBonus", jsonObject.optInt("PerBouns"));

            map.put("MaxQtyPerOrder", jsonObject.optInt("MaxQtyPerOrder"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

}
