/*
 * Shows one group-buy deal. It reads TuanId, GroupId and MyChoose from the starting intent and
 * fetches the deal through ServiceInvoder. bindProductData then fills the views and
 * toCartListHashMap, which the commit button passes to the cart. A background Timer counts the
 * remaining time down once per second and posts the text to mHandler, which updates the end-time
 * label on the main thread and disables the commit button when the time is up. Picking another
 * variant returns a new TuanId through onActivityResult, which rebinds the page while the same
 * countdown carries on. The fields isstart, currStart and longTime are shared by the binder, the
 * timer thread, finish and onDestroy.
 */
package com.lorrotia.deal;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TuanInfo extends ActivityBase {

    LinearLayout llTuanInfoTopBar;
    LinearLayout llProductDisc;
    LinearLayout llProductPack;
    LinearLayout llProductService;
    LinearLayout llTuanProductPresents;
    LinearLayout llProductSpecifica;
    LinearLayout llProductComment;

    /**
     * Shared by every setViewImage call; the two drawables are handed to the loader when it is
     * built.
     */
    AsyncImageLoader imageLoader = new AsyncImageLoader(R.drawable.loadingm, R.drawable.noimgm);
    TextView txtProductInfoTitle;
    TextView txtProductInfoPrice;
    ImageView ivProductInfoImg;
    TextView txtProductInfoSalePrice;
    Button btnchooseguid;
    ImageButton btnTuanInfoCommit;
    TextView txtbuynum;
    TextView txtendtime;
    TextView txtsortinfo;
    /**
     * Remaining milliseconds of the deal. The timer thread lowers it by 1000 each tick, and
     * bindProductData overwrites it when a later bind arrives.
     */
    long longTime;
    long day, hour, minutes, seconds;
    long distTime;
    String currtext;
    long currentTime;
    /**
     * Ids come from the intent extras; TuanId is replaced when a variant is chosen, and all three
     * are forwarded by bundleStr and the variant chooser.
     */
    String GroupId = "";
    String TuanId = "";
    String MyChoose = "";
    String ScareId = "";
    TextView lblMychoose;
    TextView tvproductNo;
    String ProductNo = "";

    String ReturnTime = "";
    /**
     * Key/value payload for getCart().addToCart, filled only by a successful bindProductData; a
     * rebind overwrites the same keys.
     */
    HashMap<String, Object> toCartListHashMap = new HashMap<String, Object>();


    public static final int CHOOSE_TUAN_REQUEST_CODE = 1;
    public static final int CHOOSE_MY_TUAN_REQUEST_CODE = 2;
    /**
     * isstart records that a Timer was already created, so only one is started; currStart is the
     * flag the running task checks to cancel itself.
     */
    boolean isstart = false;
    boolean currStart = false;
    ProductInfoEntity productInfoEntity = new ProductInfoEntity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tuan_info);

        this.lblMychoose = (TextView) this.findViewById(R.id.tvMychoose);
        this.tvproductNo = (TextView) this.findViewById(R.id.tvtuanNo);
        this.ivProductInfoImg = (ImageView) findViewById(R.id.ivTuanInfoImg);
        this.txtProductInfoTitle = (TextView) findViewById(R.id.txtTuanInfoTitle);
        this.txtProductInfoPrice = (TextView) findViewById(R.id.txtTuanInfoPrice1);
        this.txtProductInfoSalePrice = (TextView) findViewById(R.id.txtTuanInfoSalePrice1);
        this.btnchooseguid = (Button) findViewById(R.id.btnTuanChooseGuid);
        this.btnTuanInfoCommit = (ImageButton) findViewById(R.id.btnTuanInfoCommit);
        this.txtbuynum = (TextView) findViewById(R.id.txtTuanBuyNum);
        this.txtendtime = (TextView) findViewById(R.id.txtTuanEndTime);
        txtsortinfo = (TextView) findViewById(R.id.txtTuanSortInfo);
        this.llTuanInfoTopBar = (LinearLayout) findViewById(R.id.llTuanInfoTopBar);
        this.llProductSpecifica = (LinearLayout) findViewById(R.id.lltuanSpecifica);
        this.llProductDisc = (LinearLayout) findViewById(R.id.llTuanDisc);
        this.llProductPack = (LinearLayout) findViewById(R.id.llTuanPack);
        this.llProductService = (LinearLayout) findViewById(R.id.llTuanService);
        this.llTuanProductPresents = (LinearLayout) findViewById(R.id.tuan_product_presents_layout);
        // The intent must carry extras, since bundle is dereferenced without a check.
        Bundle bundle = this.getIntent().getExtras();
        TuanId = bundle.getString("TuanId");
        GroupId = bundle.getString("GroupId");
        // Prefixing "" turns a missing MyChoose into the text "null", which is why the next line
        // compares against that string rather than testing for null.
        MyChoose = "" + bundle.getString("MyChoose");
        if (MyChoose.equals("null")) {
            this.lblMychoose.setVisibility(View.GONE);
        } else {
            this.lblMychoose.setText(MyChoose);
        }
        // The top bar's listener closes this screen, then calls gotoPage(1) on the MainActivity
        // instance that ScreenManager returns.
        super.SetTopBar("团购商品", llTuanInfoTopBar, true, "", true, "", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                MainActivity mainActivity = (MainActivity) ScreenManager.gotoActivity(MainActivity.class);
                mainActivity.gotoPage(1);
            }
        }, R.drawable.back, R.drawable.goto_home);
        // Asynchronous: the views and the cart map stay empty until the service callback reaches
        // bindProductData.
        bindProductInfo(TuanId, GroupId);
        // The three detail rows open the same screen and differ only by actionType 1, 2 or 3 in
        // the bundle.
        llProductDisc.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TuanInfo.this, ProductInfomationService.class);
                intent.putExtras(bundleStr(1));
                startActivity(intent);

            }
        });
        llProductPack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TuanInfo.this, ProductInfomationService.class);
                intent.putExtras(bundleStr(2));
                startActivity(intent);

            }
        });
        llProductService.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TuanInfo.this, ProductInfomationService.class);
                intent.putExtras(bundleStr(3));
                startActivity(intent);

            }
        });
        // Started with CHOOSE_MY_TUAN_REQUEST_CODE, which onActivityResult does not handle, so
        // nothing here reacts to that screen's result.
        llProductSpecifica.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TuanInfo.this, ProductInfoSpecifica.class);
                intent.putExtras(bundleStr(0));
                startActivityForResult(intent, CHOOSE_MY_TUAN_REQUEST_CODE);
            }
        });
        // The chooser gets the current ids and a Source tag; on RESULT_OK it must send back TuanId
        // and MyChoose extras for onActivityResult.
        btnchooseguid.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent IntentSelect = new Intent(TuanInfo.this, ChooseTuanspecifica.class);
                Bundle bdSelect = new Bundle();
                bdSelect.putString("GroupId", GroupId);
                bdSelect.putString("TuanId", TuanId);
                bdSelect.putString("Source", "TuanInfo");
                IntentSelect.putExtras(bdSelect);
                startActivityForResult(IntentSelect, CHOOSE_TUAN_REQUEST_CODE);
            }
        });

        this.btnTuanInfoCommit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The callback gets null on success and an error text otherwise; success offers a
                // choice between going back and viewing the cart.
                getCart().addToCart(TuanInfo.this, toCartListHashMap, new CartInfo.CartCallBack() {
                    DialogInterface.OnClickListener backClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The two choices finish with different result codes (1 here,
                            // RESULT_OK below), so the starting activity can tell them apart.
                            setResult(1);
                            finish();
                        }
                    };
                    DialogInterface.OnClickListener myCartClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    };

                    @Override
                    public void onCallBack(String result) {
                        if (result == null) {
                            showMessageBox("温馨提示", "添加购物车成功！", "继续购物", backClickListener, "查看购物车", myCartClickListener);
                        } else {
                            Toast.makeText(TuanInfo.this, result, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the variant chooser's result is acted on; any other request code or a cancelled
        // result leaves the page unchanged.
        if (requestCode == CHOOSE_TUAN_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                this.TuanId = data.getStringExtra("TuanId");
                // isstart is already true at this point, so the running countdown takes the new
                // item's time instead of a second timer starting.
                bindProductInfo(TuanId, GroupId);
                this.lblMychoose.setVisibility(View.VISIBLE);
                this.lblMychoose.setText("" + data.getStringExtra("MyChoose"));
            }
        }
    }

    /**
     * Clearing currStart does not stop the Timer at once; the task sees the flag on its next tick
     * (within about a second) and cancels itself.
     */
    public void finish() {
        currStart = false;
        super.finish();
    };

    /** Destroyed without finish(), as on rotation, the countdown stops too. */
    @Override
    protected void onDestroy() {
        currStart = false;
        super.onDestroy();
    }

    /**
     * Created while the activity is being built on the main thread, so its messages are handled
     * there; this lets the timer thread change views only by way of messages.
     */
    final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String returnString = msg.getData().getString("Result");
            boolean finish = msg.getData().getBoolean("IsFinished");
            txtendtime.setText(Html.fromHtml(returnString));
            if (finish) {
                btnTuanInfoCommit.setEnabled(false);
                btnTuanInfoCommit.invalidate();
            }
        }
    };

    /**
     * Runs the first tick at once (delay 0) and then every 1000 ms on the Timer's own thread. For
     * example, time 5000 shows about 4000 ms left immediately, then 3000, and so on. The end text
     * is decided by whether StringUtil returns null.
     */
    public void Timeticker(final long time) {
        isstart = true;
        currStart = true;
        longTime = time;

        // Counts the remaining time down once per second until the activity finishes
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A single message carries both the label text and whether to disable the commit
                // button.
                boolean isFinished = false;
                if (longTime > 0) {
                    longTime -= 1000;
                    ReturnTime = StringUtil.GetRemainDateStringFromMill(longTime);
                    String returnString = "";

                    if (ReturnTime != null) {
                        returnString = getString(R.string.lbl_text_remaintime) + ReturnTime;
                    } else {
                        isFinished = true;
                        returnString = "已结束";
                    }

                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("Result", returnString);
                    bundle.putBoolean("IsFinished", isFinished);
                    message.setData(bundle);
                    mHandler.sendMessage(message);
                }
                // Once longTime reaches 0 the task keeps firing every second. Only finish() or
                // onDestroy stops it.
                if (!currStart) {
                    cancel();
                }
            }
        }, 0, 1000);

    }

    /**
     * actionType selects what the detail screen shows: 0 is the specification screen, and 1 to 3
     * are the detail rows. Every call builds a fresh bundle from the current field values.
     */
    private Bundle bundleStr(int actionType) {
        Bundle bundle = new Bundle();
        bundle.putString("ProductNo", ProductNo);
        bundle.putString("GroupId", GroupId);
        bundle.putString("TuanId", TuanId);
        bundle.putInt("actionType", actionType);
        bundle.putString("ScareId", ScareId);
        bundle.putSerializable("ProductInfo", productInfoEntity);
        bundle.putBoolean("IsShowProductInfo", false);
        return bundle;
    }

    /**
     * Shows a progress dialog while the call runs, then passes the raw ResultInfo to
     * bindProductData through the overridden onCallBack.
     */
    private void bindProductInfo(String Tuanid, String GroupId) {
        ServiceInvoder serviceInvoder = new ServiceInvoder(this, R.string.service_get_tuan_info_code, null, "正在加载数据，请稍候...") {
            @Override
            public void onCallBack(ResultInfo result) {
                bindProductData(result);
            }
        };
        serviceInvoder.asynCallServiceWithProgressDialog(Tuanid, GroupId);
    }

    public void setViewImage(ImageView v, String value) {
        imageLoader.loadImage(v, value);
    }

    /**
     * Acts only when ResultCode is 1; any other code leaves the page unchanged. A missing key read
     * with getInt or getString throws, and the catch only prints it, so a failure partway through
     * leaves the entries already put in toCartListHashMap and the views already set.
     */
    protected void bindProductData(ResultInfo resultInfo) {
        try {
            String result = resultInfo.getResult();
            JSONObject responseJson = new JSONObject(result);

            int resultCode = responseJson.getInt("ResultCode");

            if (resultCode == 1) {

                JSONObject tuanJson = (JSONObject) responseJson.get("Result");

                ProductNo = tuanJson.optString("ProductNo");
                String isFlag = tuanJson.optString("AttachmentFlag");
                // Defaulting to "N" gives the cart map and PresentListUserControl a non-empty
                // flag.
                if (StringUtil.isNullOrEmpty(isFlag)) {
                    isFlag = "N";
                }
                toCartListHashMap.put("AttachmentFlag", isFlag);
                toCartListHashMap.put("IsVatInv", tuanJson.getInt("IsVatInv"));

                toCartListHashMap.put("TuanId", tuanJson.getInt("Id"));
                toCartListHashMap.put("GroupId", tuanJson.getInt("TuanGroupId"));
                toCartListHashMap.put("IsOverQty", tuanJson.optInt("IsOverQty"));
                toCartListHashMap.put("IsExpired", tuanJson.optInt("IsExpired"));
                toCartListHashMap.put("ProductNo", ProductNo);

                toCartListHashMap.put("ProductName", tuanJson.optString("ProductName"));
                toCartListHashMap.put("ProductUnit", tuanJson.optString("ProductUnit"));
                toCartListHashMap.put("ProductWeight", tuanJson.optDouble("PdtWeight"));

                // The cart's SalePrice is the deal price TuanPrice, not MarketPrice.
                toCartListHashMap.put("SalePrice", tuanJson.optDouble("TuanPrice"));
                toCartListHashMap.put("MaxQtyPerOrder", tuanJson.optInt("LimitNum"));
                toCartListHashMap.put("ProductWeight", tuanJson.optDouble("PdtWeight"));
                toCartListHashMap.put("ProductUnit", tuanJson.optString("ProductUnit"));
                toCartListHashMap.put("PurchasedQty", tuanJson.optInt("BuyQty"));
                // 货到付款和免运费
                toCartListHashMap.put("IsFreeFreight", tuanJson.optInt("IsFreeFreight"));
                toCartListHashMap.put("IsCod", tuanJson.optInt("IsCod"));
                // 限购总数
                toCartListHashMap.put("TuanMaxordercount", tuanJson.optInt("TuanMaxordercount"));

                // BuyQty may arrive as a decimal text. For example, "12.0" is parsed to 12.0, cast
                // to 12 and shown as "12"; an empty value shows "0".
                String s = tuanJson.getString("BuyQty");
                String strBuyQty = "0";
                if (!StringUtil.isNullOrEmpty(s)) {
                    int nBuyQty = (int) Double.parseDouble(s);
                    strBuyQty = "" + String.valueOf(nBuyQty);
                }

                // The image path is the inherited MediumProductImage prefix followed by the deal's
                // ImageName.
                String imageName = MediumProductImage + tuanJson.optString("ImageName");

                setViewImage(this.ivProductInfoImg, imageName);

                // The listener reads the ProductNo field when clicked, so after a rebind it opens
                // the images of the current product.
                this.ivProductInfoImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 商品图片信息
                        Intent intent = new Intent(TuanInfo.this, ProductImageActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("ProductNO", ProductNo);
                        intent.putExtras(bundle);
                        startActivity(intent);

                    }
                });

                StringUtil.SetStrikeText(this.txtProductInfoPrice, "原价：" + StringUtil.formatMoney(tuanJson.opt("MarketPrice")));

                this.txtProductInfoTitle.setText("" + tuanJson.opt("ProductName"));

                this.txtProductInfoSalePrice.setText(Html.fromHtml("团购价：" + "<font color='#bb0900'><b>" + StringUtil.formatMoney(tuanJson.opt("TuanPrice")) + "</b></font>"));

                this.txtbuynum.setText(Html.fromHtml("购买人数: <font color='#f06800'>" + strBuyQty + "</font> 人"));

                // removeAllViews drops the gift list from any earlier bind before the new one is
                // added. presentJsonString is read right after the control is built and stored for
                // the cart.
                PresentListUserControl layout = new PresentListUserControl(this, ProductNo, isFlag);
                llTuanProductPresents.removeAllViews();
                llTuanProductPresents.addView(layout);
                // 记录团购商品参加赠品活动标识
                toCartListHashMap.put("Flag", 1);
                toCartListHashMap.put("Present", layout.presentJsonString);

                // 团购结束时间
                String strEnddate = tuanJson.getString("TuanEnddate");
                String strSysdate = tuanJson.getString("CurrentDate");

                // Remaining time comes from the server's CurrentDate rather than the device clock.
                // For example, an end of 1,000,000 ms and a current time of 400,000 ms leave
                // 600,000 ms. If either date is empty, it stays 0.
                long remainDate = 0;
                if (!StringUtil.isNullOrEmpty(strEnddate) && !StringUtil.isNullOrEmpty(strSysdate)) {
                    remainDate = StringUtil.GetDateNumberFromJsonDate(strEnddate) - StringUtil.GetDateNumberFromJsonDate(strSysdate);
                }

                // This local ReturnTime hides the field of the same name. optDouble gives NaN for
                // a missing TuanPrice, and NaN > 0 is false, so a missing price also shows the
                // deal as ended.
                String ReturnTime = StringUtil.GetRemainDateStringFromMill(remainDate);
                if (ReturnTime != null && tuanJson.optDouble("TuanPrice") > 0) {
                    txtendtime.setText(Html.fromHtml(getString(R.string.lbl_text_remaintime) + ReturnTime));
                    btnTuanInfoCommit.setEnabled(true);
                } else {
                    txtendtime.setText("已结束");
                    btnTuanInfoCommit.setEnabled(false);
                    btnTuanInfoCommit.invalidate();
                }

                // The variant button appears only when Goulist has two or more entries.
                JSONArray goulist = tuanJson.getJSONArray("Goulist");
                if (goulist != null && goulist.length() > 1) {
                    this.btnchooseguid.setVisibility(View.VISIBLE);
                } else {
                    this.btnchooseguid.setVisibility(View.GONE);
                }

                this.txtsortinfo.setText("" + tuanJson.opt("TuanProducthead"));
                // Only the first successful bind starts a timer, so there is never more than one
                // countdown per activity; a later bind hands it the new deal's time.
                if (!isstart)
                    Timeticker(remainDate);
                else
                    longTime = remainDate;
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }
}
