/*
 * Shows a paged, sortable product list that searches by keyword, category or brand, with a row of
 * top-level categories and a row of sort choices above it. onCreate runs InitControl, which reads
 * the intent extras, wires the views and the handler and asks for the categories, and then
 * InitData, which resets paging and asks the search service for page 1. The handler sends category
 * replies to bindCategory and search replies to bindList. bindList parses each JSON page, appends
 * rows to the shared list, and either builds a new adapter for a fresh search or refreshes the
 * current one for a further page. The fields bInit, bPaging, PageIndex, RecordCount and
 * orderString tie the scroll listener, the sort and category clicks and bindList together.
 */
package com.lorrotia.deal;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrotia.deal.common.LorrotiaApp;
import com.lorrotia.deal.common.StringUtil;
import com.lorrotia.deal.entity.CartInfo;
import com.lorrotia.deal.net.ServiceInvoder;
import com.lorrotia.deal.ui.ActivityBase;
import com.lorrotia.deal.ui.ScreenManager;
import com.lorrotia.deal.ui.WebImageSimpleAdapter;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductSearchListActivity extends ActivityBase {
    /**
     * Request code for ProductInfo. onActivityResult only reacts to an OK result that carries this
     * code.
     */
    public final int PRODUCTDETAIL_REQUEST_CODE = 1;

    EditText etSearchText;
    ImageButton btnSearch;
    ListView productListView;
    BaseAdapter adapter;
    /**
     * Rows built by appendListFromJSONArray, one map per product. InitData replaces this list
     * before each fresh search, and bindList builds a new adapter on that same pass, so the
     * adapter and its row-click handlers always read the current list.
     */
    List<Map<String, Object>> list;

    /**
     * Footer shown while more pages remain. bindList adds it on a fresh search when RecordCount
     * exceeds PageSize, and removes it once the last page has come; InitData also removes it.
     */
    LinearLayout loadingLayout;

    HorizontalScrollView hsCategory;
    TableRow trCategory, trOrderField;
    /**
     * Maps a category id to its label, with 0 for the "all" entry, so selectCategory can reset
     * every label's colour.
     */
    Map<Integer, View> categoryMap;
    /**
     * Maps each sort label's bare text to its TextView. changeOrderField resets each view to its
     * key, which strips any arrow added before.
     */
    Map<String, View> orderFieldMap;

    /**
     * Comes from the "act" extra. "category" starts the list sorted by stock, and "index" makes
     * the back button in bindList open CategoryActivity directly.
     */
    String actString = "";
    int iCategoryId = 0;
    int iBrandId = 0;

    /**
     * Paging state. PageIndex is the last page received, and RecordCount is the total the server
     * reported in its latest reply.
     */
    int PageSize = 10;
    int PageIndex = 1;
    int RecordCount;

    LinearLayout topBarLayout;
    // 加载中进度条
    private ProgressBar progressBar;
    Bundle bundle;

    /**
     * True from InitData until bindList has built the adapter for the first page. While it is set,
     * the scroll listener asks for no further pages, and bindList neither advances PageIndex nor
     * reuses the adapter.
     */
    boolean bInit;
    boolean bPaging;
    RelativeLayout rlSearch;

    // 设置当前为分类默认排序 需要
    String orderString;
    /**
     * Starting order fragment set in InitControl. InitData falls back to it when no sort field is
     * chosen.
     */
    String initOrderString;

    /**
     * Sort field and direction that InitData writes into the order fragment. The sort row's click
     * handlers set them before calling InitData.
     */
    String orderFieldName;
    String direction = "ASC";
    /**
     * Footer shown instead of the loading footer when a fresh search returns no rows.
     */
    TextView tvNoRecord;

    String strKeyword;

    String searchQueryMode;
    ServiceInvoder productServiceInvoder, categoryServiceInvoder;
    Handler dataHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.product_search_list);
        // InitControl must run first: InitData uses productListView, productServiceInvoder and
        // initOrderString, which are all set there.
        InitControl();
        InitData();
    }

    private void InitControl() {
        bundle = getIntent().getExtras();
        // getInt gives 0 for a missing CategoryID or BrandID. A category of 0 is treated below as
        // "all categories", which shows the category row.
        iCategoryId = bundle.getInt("CategoryID");
        actString = bundle.getString("act");
        iBrandId = bundle.getInt("BrandID");
        strKeyword = bundle.getString("Keyword");
        if (strKeyword == null) {
            strKeyword = "";
        }
        // ReplaceCharacter only decides here whether the keyword is blank after filtering. For
        // example, "   " filters to "" and strKeyword is cleared; any other keyword is kept as
        // given.
        String filteredKeyword = ReplaceCharacter(strKeyword);
        if (StringUtil.isNullOrEmpty(filteredKeyword)) {
            strKeyword = "";
        }
        // Both service invokers post their replies to this handler. msg.what carries the service's
        // string-resource code, and that code picks the binder.
        dataHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case R.string.service_get_category_level1_code:
                        bindCategory(msg);
                        break;
                    case R.string.service_search_product:
                        bindList(msg);
                        break;
                }
            }
        };
        rlSearch = (RelativeLayout) findViewById(R.id.rlSearchProduct);
        btnSearch = (ImageButton) findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty search resets the category to 0, so the typed keyword is searched
                // across all categories, and then starts a fresh search. Empty text shakes the
                // search bar and asks for a keyword instead.
                if (!etSearchText.getText().toString().equals("")
                        && etSearchText.getText() != null) {
                    iCategoryId = 0;
                    strKeyword = etSearchText.getText().toString();
                    InitData();
                } else {
                    Shake(rlSearch, ProductSearchListActivity.this);
                    showMessageBox("请输入搜索关键字！");
                }
            }
        });

        // The search button's listener reads etSearchText only when clicked, and by then this
        // assignment has run.
        etSearchText = (EditText) findViewById(R.id.etSearch);
        productListView = (ListView) findViewById(R.id.lvProductSearch);

        productListView
                .setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {
                    // Loads the next page only when all of these hold: scrolling has stopped
                    // (idle state), the last row is visible (getCount includes footer views),
                    // no fresh search or page is pending (bInit and bPaging false), and records
                    // remain. For example,
                    // 10 * 2 = 20 < 25 loads page 3, while 10 * 3 = 30 does not.
                    @Override
                    public void onScrollStateChanged(AbsListView view,
                                                     int scrollState) {
                        // 滚动到底部
                        if (scrollState == SCROLL_STATE_IDLE
                                && view.getLastVisiblePosition() == view
                                .getCount() - 1
                                && !bInit
                                && !bPaging
                                && PageSize * PageIndex < RecordCount) {

                            // The next page is asked for once at a time, and PageIndex counts it
                            // only when it has come (bindList), so a page that fails is asked for
                            // again. With PageSize 10 the first row of page 2 is numbered 11.
                            bPaging = true;
                            // Takes the same arguments in the same order as InitData, but with the
                            // next page number. It uses the call without a progress dialog, so
                            // paging does not block the screen.
                            productServiceInvoder.asynCallService(dataHandler,
                                    new Object[]{strKeyword, iCategoryId,
                                            iBrandId, PageSize, PageIndex + 1,
                                            "Must_Distinct", orderString});

                        }
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem,
                                         int visibleItemCount, int totalItemCount) {

                    }
                });
        // 列表项分类加载为horizontal布局

        hsCategory = (HorizontalScrollView) findViewById(R.id.horizontalscroll_product_search_category);
        // The category and sort rows are filled in code, by bindCategory and bindOrderField.
        trCategory = (TableRow) findViewById(R.id.row_search_category);
        trOrderField = (TableRow) findViewById(R.id.row_search_order_field);
        categoryMap = new HashMap<Integer, View>();
        orderFieldMap = new HashMap<String, View>();

        // 添加更多按钮显示
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        progressBar = new ProgressBar(this);
        progressBar.setPadding(0, 0, 15, 0);
        layout.addView(progressBar);

        TextView textView = new TextView(this);
        textView.setText("加载中...");
        textView.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(textView);

        layout.setGravity(Gravity.CENTER);
        // The progress bar and its text sit in an inner layout wrapped by loadingLayout, so the
        // footer centres them as one block.
        loadingLayout = new LinearLayout(this);
        loadingLayout.addView(layout);

        loadingLayout.setGravity(Gravity.CENTER);

        tvNoRecord = new TextView(this);
        tvNoRecord.setText("暂无相关信息");
        tvNoRecord.setBackgroundColor(Color.rgb(255, 255, 255));
        tvNoRecord.setGravity(Gravity.CENTER_HORIZONTAL);

        // 添加更多按钮显示(end)

        topBarLayout = (LinearLayout) this.findViewById(R.id.search_topbar);

        // Starting top bar; bindList replaces its title with the result count after each
        // successful reply.
        SetTopBar(getString(R.string.search_topbar_title), topBarLayout, true,
                "", true, "", LorrotiaApp.GotoHomeActivity(CategoryActivity.class),
                R.drawable.back, R.drawable.goback_product_list);

        // Each invoker is bound to one service code. That code comes back as msg.what, which is
        // how dataHandler tells the replies apart.
        productServiceInvoder = new ServiceInvoder(this,
                R.string.service_search_product, null, "正在加载数据，请稍候...");
        categoryServiceInvoder = new ServiceInvoder(this,
                R.string.service_get_category_level1_code, null,
                "正在加载数据，请稍候...");
        // The category row is only useful when no category was given. With a category id, the row
        // is hidden and no category request is made.
        if (iCategoryId == 0) {
            categoryServiceInvoder.asynCallService(dataHandler, new Object[]{});
        } else {
            hsCategory.setVisibility(View.GONE);
        }
        // 排序字段显示
        bindOrderField();
        if (actString.equals("category")){
            // A category entry sorts by Hasstock descending, so products in stock come first. The
            // fragment starts with a comma, the same shape as the one InitData formats.
            orderString = ",\"OrderFieldList\":[{\"FieldName\":\"Hasstock\",\"Direction\":\"DESC\"}]";
        } else {
            orderString = "";
        }
        // Kept so that choosing "默认" later restores this starting order rather than an empty one.
        initOrderString = orderString;

    }

    private void InitData() {
        // Set before the request so that the reply rebuilds the adapter and scroll paging waits
        // until it has.
        bInit = true;
        // 清空数据
        list = null;
        list = new ArrayList<Map<String, Object>>();
        // Both footers are removed because the reply adds back only the one that fits the new
        // result. Removing a footer that is not attached just returns false.
        productListView.removeFooterView(loadingLayout);
        productListView.removeFooterView(tvNoRecord);
        // Hidden until bindList has bound the new adapter, so the old rows never show next to an
        // empty list.
        productListView.setVisibility(View.GONE);
        // A fresh search always starts from page 1 of 10 rows.
        PageSize = 10;
        PageIndex = 1;
        // Without a chosen field ("默认"), orderString goes back to the starting one that
        // InitControl set. With "SalePrice" and "DESC" it becomes
        // ,"OrderFieldList":[{"FieldName":"SalePrice","Direction":"DESC"}].
        if (!StringUtil.isNullOrEmpty(orderFieldName)) {
            orderString = String
                    .format(",\"OrderFieldList\":[{\"FieldName\":\"%s\",\"Direction\":\"%s\"}]",
                            orderFieldName, direction);
        } else {
            orderString = initOrderString;
        }
        // Fresh searches show a progress dialog, unlike scroll paging.
        productServiceInvoder.asynCallServiceWithProgressDialog(dataHandler,
                new Object[]{strKeyword, iCategoryId, iBrandId, PageSize,
                        PageIndex, "Must_Distinct", orderString});
    }

    private void bindList(Message msg) {
        // Cleared before the error checks, so a failed or rejected page still lets the next idle
        // scroll ask for it again.
        bPaging = false;
        if (msg.getData().getInt("ResponseCode") != HttpURLConnection.HTTP_OK) {
            showMessageBox(msg.getData().getString("Message"));// 发生服务器错误
            return;
        }
        try {
            String result = msg.getData().getString("Result");
            JSONObject responseJson = new JSONObject(result);
            // Only ResultCode 1 is handled; any other code leaves the list and the paging state as
            // they were.
            if (responseJson.getInt("ResultCode") == 1) {
                JSONObject rst = responseJson.getJSONObject("Result");
                JSONArray ProductList = rst.getJSONArray("RecordList");
                // Updated on every page, so the footer and scroll checks use the latest total.
                RecordCount = rst.getInt("RecordCount");
                // Both branches set the same title with the count, for example "搜索结果（25）". Only
                // the back action differs: from "index" it opens CategoryActivity with a plain
                // intent.
                if (actString.equals("index")) {
                    SetTopBar("搜索结果（" + RecordCount + "）", topBarLayout, true, "",
                            true, "", new OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    Intent intent = new Intent(
                                            ProductSearchListActivity.this,
                                            CategoryActivity.class);
                                    startActivity(intent);


                                }
                            }, R.drawable.back, R.drawable.goback_product_list);
                } else {
                    SetTopBar("搜索结果（" + RecordCount + "）", topBarLayout, true, "",
                            true, "", LorrotiaApp.GotoHomeActivity(CategoryActivity.class),
                            R.drawable.back, R.drawable.goback_product_list);
                }
                // Rows are appended before the footer check so that list.size() includes this
                // page, which a further page adds to PageIndex first.
                if (!bInit) {
                    PageIndex++;
                }
                // Row numbers use PageIndex, which the step above has already moved to the page
                // being added.
                appendListFromJSONArray(ProductList);

                // Fields and view ids pair up by position: ImageName to the image,
                // ProductNameDisplay to the name, and so on.
                String[] fileds = new String[]{"ImageName",
                        "ProductNameDisplay", "MarketPrice", "SalePriceText",
                        "CodAndBonus"};
                int[] controlIds = new int[]{R.id.imgProductSearchImage,
                        R.id.lblProductSearchName, R.id.lblSearchMarketPrice,
                        R.id.lblSearchSalePrice, R.id.lblSearchCodAndBonus};
                // A fresh search always builds a new adapter over the new list; a further page
                // only refreshes the existing one.
                if (adapter == null || bInit) {

                    // 不满足10个则不显示加载
                    if (RecordCount > PageSize && list.size() > 0) {
                        productListView.addFooterView(loadingLayout);
                    } else if (list.size() <= 0) {
                        productListView.addFooterView(tvNoRecord);
                    }
                    adapter = new WebImageSimpleAdapter(this, list,
                            R.layout.product_search_list_item, fileds,
                            controlIds) {
                        @Override
                        public View getView(int position, View convertView,
                                            ViewGroup parent) {

                            View v = super.getView(position, convertView,
                                    parent);
                            // The row click reads its position from the add-to-cart button's tag,
                            // set below, and opens ProductInfo with that row's ProductNo. It waits
                            // for a result, which onActivityResult handles.
                            v.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ImageButton btnAddToCart = (ImageButton) v
                                            .findViewById(R.id.btnSearchAddToCart);
                                    if (btnAddToCart != null
                                            && btnAddToCart.getTag() != null) {
                                        int position = Integer
                                                .parseInt(btnAddToCart.getTag()
                                                        .toString());
                                        String productNo = (String) list.get(
                                                position).get("ProductNo");
                                        Intent intent = new Intent(
                                                ProductSearchListActivity.this,
                                                ProductInfo.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("ProductNo",
                                                productNo);
                                        intent.putExtras(bundle);
                                        startActivityForResult(intent,
                                                PRODUCTDETAIL_REQUEST_CODE);
                                    }
                                }
                            });

                            ImageButton btn = (ImageButton) v
                                    .findViewById(R.id.btnSearchAddToCart);
                            // The tag is rewritten on every getView, so a recycled row view points
                            // at its current position.
                            btn.setTag(position + "");
                            HashMap<String, Object> productMap = (HashMap<String, Object>) list
                                    .get(position);
                            Integer hasStock = (Integer) productMap
                                    .get("HasStock");
                            // Three cases. Out of stock shows the no_goods image and disables the
                            // button. A sale price of 0 or less hides the button. Anything else
                            // adds the product to the cart on a click.
                            if (hasStock == 0) {
                                btn.setBackgroundResource(R.drawable.no_goods);
                                btn.setFocusable(false);
                                btn.setClickable(false);
                                btn.setEnabled(false);
                            } else if(Double.parseDouble(productMap.get("SalePrice").toString()) <= 0){
                                btn.setVisibility(View.GONE);
                            }else {
                                btn.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        int position = Integer.parseInt(v
                                                .getTag().toString());
                                        HashMap<String, Object> productMap = (HashMap<String, Object>) list
                                                .get(position);
                                        // The callback treats a null result as success and offers
                                        // "continue shopping", which does nothing, or "view cart",
                                        // which opens MainActivity page 4. Any other result is
                                        // shown as a toast.
                                        getCart().addToCart(
                                                ProductSearchListActivity.this,
                                                productMap,
                                                new CartInfo.CartCallBack() {
                                                    DialogInterface.OnClickListener backClickListener = new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {
                                                        }
                                                    };
                                                    DialogInterface.OnClickListener myCartClickListener = new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {
                                                            ((MainActivity) ScreenManager.gotoActivity(MainActivity.class))
                                                                    .gotoPage(4);
                                                        }
                                                    };

                                                    @Override
                                                    public void onCallBack(
                                                            String result) {
                                                        if (result == null) {
                                                            showMessageBox("温馨提示",
                                                                    "添加购物车成功！",
                                                                    "继续购物",
                                                                    backClickListener,
                                                                    "查看购物车",
                                                                    myCartClickListener);
                                                        } else {
                                                            Toast.makeText(
                                                                    ProductSearchListActivity.this,
                                                                    result,
                                                                    Toast.LENGTH_SHORT)
                                                                    .show();
                                                        }
                                                    }
                                                });
                                    }
                                });
                            }
                            return v;
                        }

                        @Override
                        public void setViewText(TextView v, String text) {
                            // Market price is struck through by StringUtil.SetStrikeText, and sale
                            // price is wrapped in red bold HTML after its label. Every other field
                            // gets the default text binding.
                            if (v.getId() == R.id.lblSearchMarketPrice) {
                                StringUtil.SetStrikeText(v, text);
                            } else if (v.getId() == R.id.lblSearchSalePrice) {
                                v.setText(Html.fromHtml("飞虎价："
                                        + "<font color='#ff0000'>"
                                        + "<b>" + text + "</b>" + "</font>"));
                            } else {
                                super.setViewText(v, text);
                            }
                        }
                    };

                    productListView.setAdapter(adapter);
                    productListView.setVisibility(View.VISIBLE);
                    // Cleared only after the adapter is bound, which lets the scroll listener ask
                    // for page 2 from now on.
                    bInit = false;
                } else {
                    // For example, with 25 records, after page 3 arrives 10 * 3 = 30 >= 25, so the
                    // loading footer is removed.
                    adapter.notifyDataSetChanged();
                    if (PageSize * PageIndex >= RecordCount) {
                        productListView.removeFooterView(loadingLayout);
                    }
                }
            }
        } catch (JSONException e) {
            // A malformed reply is logged and dropped. bPaging is already false, so paging can try
            // again.
            e.printStackTrace();
        }

    }

    private void appendListFromJSONArray(JSONArray recordList) {
        // The small-image root is put in front of each ImageName to form the URL the adapter
        // loads.
        String imageRoot = SmallProductImage;
        try {
            int length = recordList.length();
            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    JSONObject jsonObject = recordList.getJSONObject(i);
                    Map<String, Object> map = new HashMap<String, Object>();
                    // For example, on page 3 with PageSize 10, the fifth record (i = 4) is
                    // numbered 20 + 4 + 1 = 25.
                    int index = (PageIndex - 1) * PageSize + i + 1;
                    map.put("ProductNameDisplay", index + "."
                            + jsonObject.getString("ProductName"));
                    map.put("ProductName", jsonObject.getString("ProductName"));
                    //图片路径
                    map.put("ImageName",
                            imageRoot + jsonObject.optString("ImageName"));

                    map.put("ProductNo", jsonObject.getString("ProductNo"));
                    // Display text: the market-price label followed by the amount formatted by
                    // StringUtil.formatMoney.
                    map.put("MarketPrice", getString(R.string.lbl_text_marketprice)
                            + StringUtil.formatMoney(jsonObject.optString("MarketPrice")));
                    // The raw sale price is kept for getView's price check, and the formatted copy
                    // is what the row shows.
                    map.put("SalePrice", jsonObject.optString("SalePrice"));
                    map.put("SalePriceText", StringUtil.formatMoney(jsonObject.optString("SalePrice")));
                    map.put("AttachmentFlag",jsonObject.optString("AttachmentFlag"));
                    map.put("ProductWeight",jsonObject.optDouble("PdtPackingweight"));

					map.put("ProductUnit",jsonObject.opt("ProductUnit"));

                    map.put("IsVatInv", jsonObject.optInt("IsVatInv"));

                    // optInt gives 0 for a missing flag, so a product without Hasstock shows "无货"
                    // and its add button is disabled.
                    int hasStock = jsonObject.optInt("Hasstock");
                    int isScarebuying = jsonObject.optInt("Isscarebuying");
                    int isTreasure = jsonObject.optInt("Istreasure");
                    int isPromotion = jsonObject.optInt("Ispromotions");
                    int perbouns = jsonObject.optInt("PerBouns");
                    int isUseBonus = jsonObject.optInt("IsUseBonus");
                    // For example, Hasstock 1, IsUseBonus 1, not a scare-buy or treasure item, and
                    // PerBouns 5 give "有货|可使用积分". Hasstock 0 gives "无货" alone.
                    String codAndBonus = (hasStock == 1?"有货":"无货")
                            + ((isUseBonus == 1 && isScarebuying != 1 && isTreasure != 1 && perbouns > 0)? "|可使用积分":"");

                    map.put("CodAndBonus", codAndBonus);
                    // Stored as a boxed Integer, which getView casts back when it checks stock.
                    map.put("HasStock", hasStock);
                    map.put("IsCod", jsonObject.optInt("Iscod"));
                    map.put("Isscarebuying", jsonObject.optInt("Isscarebuying"));
                    map.put("Istreasure", jsonObject.optInt("Istreasure"));
                    map.put("IsPromotion", jsonObject.optInt("Ispromotions"));
                    map.put("UserBonus", jsonObject.optInt("PerBouns"));

                    map.put("IsUseBonus", jsonObject.optInt("IsUseBonus"));

                    String endDate = jsonObject.optString("EndDate");
                    String currentDate = jsonObject.optString("CurrentDate");
                    list.add(map);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void bindCategory(Message msg) {
        // A non-OK HTTP reply shows the server message and leaves the category row as it was.
        if (msg.getData().getInt("ResponseCode") != HttpURLConnection.HTTP_OK) {
            showMessageBox(msg.getData().getString("Message"));// 发生服务器错误
            return;
        }
        try {
            // Cleared before parsing, so a reply that parses but has ResultCode other than 1
            // leaves the row empty.
            trCategory.removeAllViews();

            String result = msg.getData().getString("Result");
            JSONObject responseJson = new JSONObject(result);
            if (responseJson.getInt("ResultCode") == 1) {
                JSONArray category = responseJson.getJSONArray("Result");
                int length = category.length();
                // The "全部分类" entry stands for category 0. It is highlighted at the start, and
                // every label is a third of the screen wide.
                TextView tv = new TextView(this);
                tv.setText("全部分类");
                tv.setWidth(LorrotiaApp.screenWidth / 3);
                tv.setTextColor(Color.rgb(0, 0, 0));
                tv.setGravity(Gravity.CENTER);
                tv.setSelected(true);
                // Sets the category before InitData so the new search uses it, and then moves the
                // highlight to this label.
                tv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        iCategoryId = 0;
                        InitData();
                        selectCategory((TextView) v);
                    }
                });
                categoryMap.put(0, tv);

                trCategory.addView(tv);
                selectCategory(tv);
                // Each category gets a divider image and its label in one horizontal layout, added
                // after the "all" entry.
                for (int i = 0; i < length; i++) {
                    JSONObject cobj = category.getJSONObject(i);
                    LinearLayout llLayout = new LinearLayout(this);
                    ImageView iView = new ImageView(this);
                    iView.setBackgroundResource(R.drawable.tabbar_bg_line);

                    TextView tv1 = new TextView(this);
                    tv1.setText(cobj.getString("CategoryName"));
                    // Final so the click listener below can capture this row's id.
                    final Integer categoryIdInteger = cobj.getInt("Id");
                    tv1.setWidth(LorrotiaApp.screenWidth / 3);
                    tv1.setTextColor(Color.rgb(0, 0, 0));
                    tv1.setGravity(Gravity.CENTER);
                    tv1.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            iCategoryId = categoryIdInteger;
                            InitData();
                            selectCategory((TextView) v);
                        }
                    });
                    llLayout.addView(iView);
                    llLayout.addView(tv1);
                    // The label itself is stored, not its wrapper, so selectCategory can cast the
                    // entry to TextView and recolour it.
                    categoryMap.put(categoryIdInteger, tv1);
                    trCategory.addView(llLayout);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void bindOrderField() {
        // Builds four sort choices: default, price, time on shelf and sales. Each click updates
        // orderFieldName and direction, marks its label, and starts a fresh search.
        trOrderField.removeAllViews();
        TextView tv = new TextView(this);
        tv.setText("默认");
        tv.setWidth(LorrotiaApp.screenWidth / 4);
        tv.setTextColor(Color.rgb(0, 0, 0));
        tv.setGravity(Gravity.CENTER);
        tv.setSelected(true);
        // Clears the field, so InitData falls back to initOrderString.
        tv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                orderFieldName = "";
                direction = "";
                changeOrderField((TextView) v, direction);
                InitData();
            }
        });
        orderFieldMap.put("默认", tv);
        trOrderField.addView(tv);

        // Marks "默认" as selected before any search runs.
        changeOrderField(tv, "");

        LinearLayout salePrice = new LinearLayout(this);
        ImageView iv1 = new ImageView(this);
        iv1.setBackgroundResource(R.drawable.tabbar_bg_line);

        TextView tv1 = new TextView(this);
        tv1.setText("价格");
        tv1.setWidth(LorrotiaApp.screenWidth / 4);
        tv1.setTextColor(Color.rgb(0, 0, 0));
        tv1.setGravity(Gravity.CENTER);
        // Repeated taps on price switch between ascending and descending. Coming from another
        // field, it starts ascending. For example, tap 1 gives ASC, tap 2 gives DESC, and tap 3
        // goes back to ASC through the else branch.
        tv1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (direction != "DESC" && orderFieldName == "SalePrice") {
                    if (direction == "ASC") {
                        direction = "DESC";
                    }
                } else {

                    direction = "ASC";
                }
                orderFieldName = "SalePrice";
                changeOrderField(((TextView) v), direction);
                InitData();
            }
        });
        salePrice.addView(iv1);
        salePrice.addView(tv1);
        orderFieldMap.put("价格", tv1);
        trOrderField.addView(salePrice);

        LinearLayout createTime = new LinearLayout(this);
        ImageView iView = new ImageView(this);
        iView.setBackgroundResource(R.drawable.tabbar_bg_line);

        TextView tv2 = new TextView(this);
        tv2.setText("上架时间");
        tv2.setWidth(LorrotiaApp.screenWidth / 4);
        tv2.setTextColor(Color.rgb(0, 0, 0));
        tv2.setGravity(Gravity.CENTER);
        // Same switching as the price choice, for the CreatedDtOrder field.
        tv2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (direction != "DESC" && orderFieldName == "CreatedDtOrder") {
                    if (direction == "ASC") {
                        direction = "DESC";
                    }
                } else {

                    direction = "ASC";
                }
                orderFieldName = "CreatedDtOrder";
                changeOrderField((TextView) v, direction);
                InitData();
            }
        });
        createTime.addView(iView);
        createTime.addView(tv2);
        orderFieldMap.put("上架时间", tv2);
        trOrderField.addView(createTime);

        LinearLayout pdtSalesQty = new LinearLayout(this);
        ImageView iv3 = new ImageView(this);
        iv3.setBackgroundResource(R.drawable.tabbar_bg_line);

        TextView tv3 = new TextView(this);
        tv3.setText("销量");
        tv3.setWidth(LorrotiaApp.screenWidth / 4);
        tv3.setTextColor(Color.rgb(0, 0, 0));
        tv3.setGravity(Gravity.CENTER);
        // Sales always sort descending; there is no switching.
        tv3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                direction = "DESC";
                orderFieldName = "PdtSalesQty";
                changeOrderField((TextView) v, direction);
                InitData();
            }
        });
        pdtSalesQty.addView(iv3);
        pdtSalesQty.addView(tv3);
        orderFieldMap.put("销量", tv3);
        trOrderField.addView(pdtSalesQty);


    }

    /**
     * Turns every known category label black and then the clicked one red.
     */
    private void selectCategory(TextView v) {
        Set<Integer> keyList = categoryMap.keySet();
        for (Integer key : keyList) {
            TextView tv = (TextView) categoryMap.get(key);
            tv.setTextColor(Color.rgb(0, 0, 0));
        }
        v.setTextColor(Color.rgb(255, 0, 0));
    }

    /**
     * Picks an arrow from the direction: ∨ for DESC and ∧ for ASC. The sales label always gets ∨
     * and the default label none. v is one of the map's views, so the loop below resets its text
     * to the bare label before the arrow is added, and repeated taps do not stack arrows. For
     * example, "价格∧" becomes "价格" and then "价格∨".
     */
    private void changeOrderField(TextView v, String direction) {

        String directionString;
        if (direction == "DESC") {
            directionString = "∨";
        } else if (direction == "ASC") {
            directionString = "∧";
        } else {
            directionString = "";
        }
        if (v.getText() == "销量" || v.getText() == "销量∨") {
            directionString = "∨";
        }
        if (v.getText() == "默认") {
            directionString = "";
        }

        Set<String> keyList = orderFieldMap.keySet();
        for (String key : keyList) {
            TextView tv = (TextView) orderFieldMap.get(key);
            tv.setText(key);
            tv.setTextColor(Color.rgb(0, 0, 0));
        }

        v.setText(v.getText() + directionString);
        v.setTextColor(Color.rgb(255, 0, 0));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 切换到购物车页
        if (resultCode == RESULT_OK) {
            // Product detail reports OK, and ScreenManager brings up MainActivity on page 4.
            if (requestCode == PRODUCTDETAIL_REQUEST_CODE) {
                ((MainActivity) ScreenManager.gotoActivity(MainActivity.class)).gotoPage(4);


            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 过滤搜索特殊字符
      public String ReplaceCharacter(String keyword) {
          // Null or empty input is returned unchanged. Backslashes, the listed punctuation,
          // spaces, square brackets and underscores are removed.
          if (!StringUtil.isNullOrEmpty(keyword)) {//  根据以下规则过滤关键字
              if (keyword.contains("\\")) {  // 过滤字符\\
                  keyword = keyword.replace("\\","");
              }
              //    截取英文和数字以外的所有特殊字符
              Pattern p = Pattern.compile("[~!@#$%^&*()--+=,.;:'\"<>?{}\\/，。；‘’“”／？～！＠＃￥％……＆×（—）【】｛｝｜、《》：－＋＝]");
              // find only tests whether any character matches. replaceAll then removes every match
              // at once. The pattern has no groups, so the loop below runs once, with group 0
              // being the first match. For example, "a,b.c" becomes "abc".
              Matcher matcher = p.matcher(keyword);
              if (matcher.find()) {
                  int count = matcher.groupCount();
                  //如果存在相匹配的组，就把“匹配的组=”替换
                  for (int i = 0; i <= count; i++) {
                      String key = matcher.group(i);
                      if (keyword.contains(key)) {
                          keyword = matcher.replaceAll("");
                      }
                  }
              }
              // For example, "ab c" becomes "abc".
              if (keyword.contains(" ")) {  // 过滤空格
                  keyword = keyword.replaceAll(" ", "");
              }
              if (keyword.contains("[")) {  // 过滤[
                  keyword = keyword.replace("[", "");
              }
              if (keyword.contains("]")) {  // 过滤]
                  keyword = keyword.replaceAll("]", "");
              }
              if (keyword.contains("_")) {  // 过滤"_"
                  keyword = keyword.replaceAll("_", "");
              }
          }
          // The filtered keyword is returned, or the input unchanged when it was null or empty.
          return keyword;
      }

}
