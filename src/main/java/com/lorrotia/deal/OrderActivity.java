/*
 * Lets a logged-in user review the cart held in currentCart, choose address, shipping way, payment
 * type, coupon, points and invoice type, and submit the order. onCreate inflates the layout and
 * wires every view in initComponents, then either sends an anonymous user to LoginActivity or
 * paints the screen with bindData. bindData redraws every label, the product list and the price
 * summary from currentCart; it runs again on resume, after each chooser returns RESULT_OK, and
 * after points or a coupon change. Submitting validates the input, copies invoice and remark
 * values into currentCart.ShoppingOrder, builds a 38-slot argument array with per-item detail
 * strings, and posts it through ServiceInvoder. handleOrderSubmitResult then shows a success
 * dialog, a retry offer for short gift stock, or an error text mapped from the server code.
 */
package com.lorrotia.deal;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorrotia.deal.common.StringUtil;
import com.lorrotia.deal.entity.CartInfo;
import com.lorrotia.deal.entity.RuleInfo;
import com.lorrotia.deal.entity.ShippingMethodType;
import com.lorrotia.deal.net.ResultInfo;
import com.lorrotia.deal.net.ServiceInvoder;
import com.lorrotia.deal.ui.ActivityBase;
import com.lorrotia.deal.ui.LinearLayoutListView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that used to fill and submit shopping order
 */
public class OrderActivity extends ActivityBase {

    // Shipping, payment type, address and login request code.
    public static final int CHOOSE_ADDRESS_REQUEST_CODE = 0;
    /**
     * Request codes are matched only in onActivityResult; any chooser that returns RESULT_OK
     * causes a full rebind, whichever code it came back with.
     */
    public static final int CHOOSE_SHIPPING_WAY_CODE = 1;
    public static final int CHOOSE_PAYMENT_CODE = 2;
    /**
     * When this request returns anything but RESULT_OK, onActivityResult finishes the activity, so
     * an order cannot be filled in without a login.
     */
    public static final int LOGIN_CODE = 3;
    /**
     * The coupon chooser writes its choice into the cart; this screen reads it back through
     * ShoppingOrder.CouponTicketInfo in bindData and setCouponText.
     */
    public static final int CHOOSE_COUPON = 4;

    LinearLayout llTopBar;
    LinearLayout llShippingWay;
    LinearLayout llPaymentWay;
    LinearLayout llChooseAddress;
    LinearLayout llChooseCoupon;
    /**
     * Holds both the coupon and the points rows; initComponents hides it for group-buy orders, and
     * only then is llBonus inside it shown or hidden by the points limit.
     */
    LinearLayout llBonusCoupon;

    Button btnSubmit;
    Button btnCancelCoupon;
    TextView lblPaymentType;
    TextView lblShippingWay;
    TextView lblShippingAddress;
    /**
     * The three star labels are looked up again in every bindData call; each shows "*" only while
     * its paired label still shows its prompt string.
     */
    TextView lblShippingAddressStar;
    TextView lblShippingWayStar;
    TextView lblPaymentTypeStar;
    TextView lblOrderInfo;
    TextView lblCoupon;
    /**
     * Gets a new SimpleAdapter on every bindData call, so product rows always reflect the current
     * cart list.
     */
    LinearLayoutListView lvProductList;
    /**
     * Filled from ShoppingOrder.Remark only while empty; read back and trimmed at submit, and the
     * stored Remark is cleared after an HTTP 200 reply.
     */
    EditText txtRemark;

    /**
     * Taken from the cart in initComponents and handed back to updateCartBottomImageView when
     * either success dialog button is pressed.
     */
    private ImageView ivCart;
    /**
     * Read and written by nearly every method here; ShoppingOrder on it carries points, coupon,
     * invoice and remark values between bindData, validation and submit.
     */
    CartInfo currentCart;
    // list view adapter.
    SimpleAdapter cartAdapter;

    /**
     * On create method.
     *
     * @param savedInstanceState Saved instance data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView has to run before initComponents, because every findViewById call there
        // needs the inflated order layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order);

        // Assigns every view field that bindData uses, so it must precede the first bindData call
        // below and in onResume.
        initComponents();
        // Force user to login.
        if (!UserPreferences.isLogin()) {
            // The login result comes back through onActivityResult: RESULT_OK rebinds the screen,
            // anything else finishes this activity.
            Intent intent = new Intent(this, LoginActivity.class);
            this.startActivityForResult(intent, LOGIN_CODE);

        } else {
            // Only a logged-in user gets the screen painted here; onResume also calls bindData
            // once the activity comes to the front.
            bindData();
        }
        // Move focus away from the editable views.
        llChooseAddress.setFocusable(true);
        llChooseAddress.requestFocus();

    }

    /**
     * On resume method, used to refresh ui when get focus.
     */
    @Override
    protected void onResume() {
        // onActivityResult runs before onResume when a chooser returns, so a chooser with
        // RESULT_OK leads to bindData running in both places.
        super.onResume();
        // Each call reloads the user's points from the server through getUserBonus and rebuilds
        // all labels from currentCart.
        bindData();
    }

    /**
     * Both invoice regions start hidden in bindInvType; only the spinner's selection listener
     * makes one of them visible.
     */
    private LinearLayout llGeneralInv;
    private LinearLayout llVatInv;
    private Spinner spnInvType;
    /**
     * Set only by the spinner listener to the selected item's InvTypeID (34 or 35);
     * submitOrderToServer copies invoice fields only for these two values, and it is 0 until a
     * selection fires.
     */
    private int invType;

    /**
     * 绑定发票类型
     */
    private void bindInvType() {
        // Rebuilds the invoice type list on each call: a two-entry list (34 and 35) when
        // currentCart.isVatInv(), otherwise only 34 with the spinner made unclickable so the user
        // cannot open it.
        SimpleAdapter invTypeAdapter;
        ArrayList<HashMap<String, Object>> invTypeList = new ArrayList<HashMap<String, Object>>();
        // if has item need hctx, use vat inv
        if (currentCart.isVatInv()) {
            // Both regions are hidden first in either branch; the selection listener reveals the
            // one that matches the item the spinner ends up selecting.
            llGeneralInv.setVisibility(View.GONE);
            llVatInv.setVisibility(View.GONE);

            invTypeList.clear();
            HashMap<String, Object> invTypeMap = new HashMap<String, Object>();
            // The ID is stored as an Integer, and the listener reads it back through toString()
            // and Integer.parseInt, so any numeric value works here.
            invTypeMap.put("InvTypeID", 34);
            invTypeMap.put("InvTypeName", "普通发票");
            invTypeList.add(invTypeMap);
            HashMap<String, Object> vatInvTypeMap = new HashMap<String, Object>();
            vatInvTypeMap.put("InvTypeID", 35);
            vatInvTypeMap.put("InvTypeName", "增值税发票");
            invTypeList.add(vatInvTypeMap);
            // Let user choose between general and vat inv
            spnInvType.setClickable(true);
            // Construct list view adapter
            String[] field = new String[]{"InvTypeName"};
            // The two-entry list uses order_invtype_item2 with lblInvTypeName2, while the
            // single-entry list below uses order_invtype_item1 with lblInvTypeName1.
            int[] id = new int[]{R.id.lblInvTypeName2};
            invTypeAdapter = new SimpleAdapter(this, invTypeList, R.layout.order_invtype_item2, field, id);
        } else {
            // Hide both inv regions until a type is selected.
            llGeneralInv.setVisibility(View.GONE);
            llVatInv.setVisibility(View.GONE);
            invTypeList.clear();
            HashMap<String, Object> invTypeMap = new HashMap<String, Object>();
            invTypeMap.put("InvTypeID", 34);
            invTypeMap.put("InvTypeName", "普通发票");
            invTypeList.add(invTypeMap);
            // Default select general inv,and disable invoice type so user dont select other type.
            spnInvType.setClickable(false);
            // Construct inv type list view adapter.
            String[] field = new String[]{"InvTypeName"};
            // Same key and view wiring as the vat branch, but with the one-item layout.
            int[] id = new int[]{R.id.lblInvTypeName1};
            invTypeAdapter = new SimpleAdapter(this, invTypeList, R.layout.order_invtype_item1, field, id);
        }
        // Setting the adapter makes the spinner select position 0, which is the general invoice
        // entry in both lists, so the listener normally reports 34 first.
        spnInvType.setAdapter(invTypeAdapter);
    }

    /**
     * Init all components.
     */
    private void initComponents() {
        // setTopBar comes from ActivityBase and fills the bar with the order title.
        llTopBar = (LinearLayout) findViewById(R.id.llOrderTopBar);
        setTopBar(R.string.order_topbar_title, llTopBar);
        //bind cart data
        currentCart = getCart();
        // The cart's own image view is kept so the bottom cart badge can be refreshed after a
        // successful submit.
        ivCart = currentCart.getIvCart();
        llGeneralInv = (LinearLayout) findViewById(R.id.llGeneralInv);
        llVatInv = (LinearLayout) findViewById(R.id.llVatInv);
        spnInvType = (Spinner) findViewById(R.id.spnInvType);
        // The listener is registered before bindInvType sets the adapter, so the initial selection
        // reaches it as well.
        spnInvType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                // getItem returns the HashMap that bindInvType put into the list, which holds
                // InvTypeID and InvTypeName.
                Adapter adapter = arg0.getAdapter();

                Map<String, Object> selectMap = (Map<String, Object>) adapter.getItem(arg2);
                // 普通发票，只显示普通发票部分
                int InvTypeID = Integer.parseInt(selectMap.get("InvTypeID").toString());
                if (InvTypeID == 34) {
                    //  Hide the vat region.
                    llGeneralInv.setVisibility(View.VISIBLE);
                    llVatInv.setVisibility(View.GONE);
                }

                // 增值税发票，只显示增值税部分
                if (InvTypeID == 35) {
                    //  visable the vat region.
                    llGeneralInv.setVisibility(View.GONE);
                    llVatInv.setVisibility(View.VISIBLE);
                    // The vat branch only runs once the user picks the second entry, by which time
                    // txtCompanyName and the other vat fields below have been assigned.
                    txtCompanyName.requestFocus();

                    // Fill the vat fields with the last input.
                    txtCompanyName.setText(COMPANY_NAME);
                    // The static values are set in validateBeforeSubmitOrder, so they hold the
                    // last vat input that was checked there, even from an earlier instance of this
                    // activity.
                    txtCompanyTel.setText(COMPANY_TEL);
                    txtCompanyAddress.setText(COMPANY_ADDRESS);
                    txtBankName.setText(BANK_NAME);
                    txtBankAccount.setText(BANK_ACCOUNT);
                    txtTaxID.setText(TAX_ID);

                }
                // Any ID other than 34 or 35 changes neither region but is still stored, and then
                // submit copies no invoice fields.
                invType = InvTypeID;

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // Bind inv data
        bindInvType();

        // Common inv controls.
        txtInvTitle = (EditText) findViewById(R.id.txtInvTitle);

        // Vat inv controls.
        txtCompanyName = (EditText) findViewById(R.id.txtCompanyName);
        // These vat fields are read and trimmed one after another in validateBeforeSubmitOrder
        // when invType is 35.
        txtCompanyTel = (EditText) findViewById(R.id.txtCompanyTel);
        txtCompanyAddress = (EditText) findViewById(R.id.txtCompanyAddress);
        txtBankName = (EditText) findViewById(R.id.txtBankName);
        txtBankAccount = (EditText) findViewById(R.id.txtBankAccount);
        txtTaxID = (EditText) findViewById(R.id.txtTaxID);


        // Add shipping address.
        lblShippingAddress = (TextView) findViewById(R.id.lblShippingAddress);

        //choose coupone
        llChooseCoupon = (LinearLayout) findViewById(R.id.llChooseCoupon);
        // Bind click event to choose coupon.
        llChooseCoupon.setOnClickListener(new View.OnClickListener() {
            // Opens the coupon chooser; a RESULT_OK return leads to bindData, which redraws the
            // coupon label, cancel button and summary.
            @Override
            public void onClick(View v) {
                // ChooseCoupon is started for result with CHOOSE_COUPON so onActivityResult can
                // rebind.
                Intent intent = new Intent(OrderActivity.this, ChooseCoupon.class);
                startActivityForResult(intent, CHOOSE_COUPON);
            }
        });

        // Add shipping address.
        llChooseAddress = (LinearLayout) findViewById(R.id.llChooseAddress);
        // Bind click event to chooose address.
        llChooseAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OrderActivity.this,
                        ChooseShippingAddressActivity.class);
                // The chosen address is read back from currentCart.ShippingAddress in bindData,
                // where it also decides whether the shipping way row is enabled.
                startActivityForResult(intent, CHOOSE_ADDRESS_REQUEST_CODE);
            }
        });

        //group buy dont use coupons.
        llBonusCoupon = (LinearLayout) findViewById(R.id.llBonusCoupons);
        // llBonus sits inside llBonusCoupon; its visibility is decided once here from
        // getUseBonusMax, not again in bindData.
        llBonus = (LinearLayout) this.findViewById(R.id.llBonus);
        //如果有团购，不显示优惠券
        if (currentCart.ShoppingOrder.IsTuanOrder()) {
            // For a group-buy order the coupon and points rows stay hidden for the whole life of
            // this screen.
            llBonusCoupon.setVisibility(View.GONE);
        } else {
            llBonusCoupon.setVisibility(View.VISIBLE);
        }
        // A limit of 0 hides the points row; any other value shows it.
        if (currentCart.getUseBonusMax() == 0) {
            llBonus.setVisibility(View.GONE);
        } else {
            llBonus.setVisibility(View.VISIBLE);
        }
        // Add user integral display.
        btnIntegral = (Button) this.findViewById(R.id.btnIntegral);
        btnCancelIntegral = (Button) this.findViewById(R.id.btnCancelIntegral);
        tvIntegral = (TextView) this.findViewById(R.id.tvIntegral);
        // userBonus is still 0 here because getUserBonus has not run yet; bindData replaces this
        // text once the balance is loaded.
        tvIntegral.setText(getBonusString());

        // Points are typed here and parsed again on every check below and in checkUseBonus.
        etIntegral = (EditText) this.findViewById(R.id.etIntegral);
        btnIntegral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and stop at the first failure: empty, above the balance,
                // above the order limit, not a multiple of 300. Example: balance 1000 and limit
                // 900 let 600 through to the server, while 650 fails only the last check.
                if (etIntegral.getText().length() == 0)
                    showMessageBox("积分请输入大于等于0的数字。");
                else if (userBonus < Double.parseDouble(etIntegral.getText() + "")) {
                    showMessageBox("您的积分不足。");
                } else if (Double.parseDouble(etIntegral.getText() + "") > currentCart.getUseBonusMax()) {
                    showMessageBox("积分请输入大于等于0并且小于等于" + currentCart.getUseBonusMax() + "的数字。");
                } else if (Integer.parseInt(etIntegral.getText() + "") % 300 != 0) {
                    showMessageBox("积分请输入300的倍数。");
                } else {
                    // Only input that passes all four local checks is sent to the server for
                    // approval.
                    checkUseBonus();
                }

            }
        });
        btnCancelIntegral.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing both the points and their money value before rebinding makes the
                // summary and the remaining balance text redraw at once.
                currentCart.ShoppingOrder.Bonus = 0;
                currentCart.ShoppingOrder.BonusDiscountAmout = 0.0;
                // bindData also reloads the balance and recomputes order totals through
                // updateShoppingOrderInfo.
                bindData();
            }
        });
        // Add shipping Way.
        lblShippingWay = (TextView) findViewById(R.id.lblShippingWay);
        // Its text comes from ShippingWay.CarrierName or the prompt string in bindData.
        llShippingWay = (LinearLayout) findViewById(R.id.llShippingWay);

        // Bind click event to select shipping way.
        llShippingWay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The row is disabled by bindData until an express address exists, and for
                // self-fetch it stays disabled.
                Intent intent = new Intent(OrderActivity.this, ShoppingWayActivity.class);
                startActivityForResult(intent, CHOOSE_SHIPPING_WAY_CODE);
            }
        });

        // Add pay way
        lblPaymentType = (TextView) findViewById(R.id.lblPaymentType);
        // Enabled for express once a carrier is chosen, and for self-fetch once a pickup address
        // exists.
        llPaymentWay = (LinearLayout) findViewById(R.id.llPaymentType);

        // Bind click event to select payment way.
        llPaymentWay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The chosen payment type is read back from currentCart.OmsPaymentType in
                // bindData.
                Intent intent = new Intent(OrderActivity.this, PaymentTypeActivity.class);
                startActivityForResult(intent, CHOOSE_PAYMENT_CODE);
            }
        });


        // Add shopping product list.
        lvProductList = (LinearLayoutListView) findViewById(R.id.lvProductList);

        // Add order info and remark controls.
        lblOrderInfo = (TextView) findViewById(R.id.lblOrderInfo);
        // Shows the coupon title or a prompt, as chosen in setCouponText.
        lblCoupon = (TextView) findViewById(R.id.lblCoupon);
        // Remark text is only prefilled while empty; the user's text is kept.
        txtRemark = (EditText) findViewById(R.id.txtRemark);
        // Init submit button and bind click event.
        btnSubmit = (Button) findViewById(R.id.btnSubmitOrder);
        // The first submit never asks to drop out-of-stock gifts; only the retry offered in
        // handleOrderSubmitResult calls submitOrderToServer(true).
        btnSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Validation runs inside submitOrderToServer before any request is sent.
                submitOrderToServer(false);
            }
        });
        // Cancel coupon.
        btnCancelCoupon = (Button) findViewById(R.id.btnCancelCoupon);
        // Shown by bindData only when the cart holds a coupon with a non-empty CouponNo.
        btnCancelCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dropping the ticket removes the coupon line from the summary and slots 26 and 27
                // from the submit arguments.
                currentCart.ShoppingOrder.CouponTicketInfo = null;
                // bindData only ever sets the coupon row to choose_address_bg, never back, so the
                // plain background has to be restored after it.
                bindData();
                // This runs after bindData, so it overrides the background bindData would set if
                // the button were still visible; after clearing the coupon the button is hidden
                // anyway.
                llChooseCoupon.setBackgroundResource(R.drawable.title_bg);
            }
        });

    }

    /**
     * integral
     */
    EditText etIntegral;
    /**
     * Sends the typed points for approval; the value is stored on the order only after the server
     * accepts it.
     */
    Button btnIntegral;
    /**
     * Resets points and their discount to zero, then rebinds.
     */
    Button btnCancelIntegral;
    /**
     * Shows the used, remaining and maximum points text from getBonusString.
     */
    TextView tvIntegral;
    /**
     * Shared by every product row's setViewText call; each row's gift text is taken out and the
     * buffer is emptied before the next row.
     */
    private StringBuffer presentInfo = new StringBuffer();
    /**
     * Hidden when the cart allows no points at all.
     */
    LinearLayout llBonus;

    /**
     * Asks the server whether the typed points may be used. With ResultCode 1, an empty Result
     * string means approved, while non-empty text is a refusal that also zeroes any points applied
     * before; any other ResultCode shows ErrorMessage.
     */
    protected void checkUseBonus() {
        ServiceInvoder invoder = new ServiceInvoder(this,
                R.string.service_check_use_bonus_code, null, getString(R.string.order_common_loading)) {
            @Override
            public void onCallBack(ResultInfo result) {
                // A non-200 reply shows the transport message and leaves the order's points as
                // they were.
                if (result.getResponseCode() != HttpURLConnection.HTTP_OK)
                    showMessageBox(result.getMessage());
                else {
                    try {
                        JSONObject resultJSONObject = new JSONObject(result.getResult());
                        // Only ResultCode 1 carries a Result string; any other code is reported
                        // through ErrorMessage.
                        if (resultJSONObject.getInt("ResultCode") == 1) {
                            String msg = resultJSONObject.getString("Result");
                            // A non-empty Result is the server's refusal text, shown to the user
                            // after the points are cleared.
                            if (msg.length() > 0) {
                                currentCart.ShoppingOrder.Bonus = 0;
                                currentCart.ShoppingOrder.BonusDiscountAmout = 0;
                                showMessageBox(msg);
                            } else if ((currentCart.ShoppingOrder.ItemTotalAmount - (Integer.parseInt(etIntegral.getText() + "") / 30)) < 0) {
                                // The check divides the points by 30 as an integer and compares the
                                // result with the item total. Points that would exceed it are not set
                                // on the order; the message is shown and the screen is not rebound.
                                showMessageBox("抵扣金额超过商品总价。");
                            } else {
                                currentCart.ShoppingOrder.Bonus = Integer.parseInt(etIntegral.getText() + "");
                                // 30 points equal one currency unit, so 600 points give a discount
                                // of 20.0.
                                currentCart.ShoppingOrder.BonusDiscountAmout = Double.parseDouble(etIntegral.getText() + "") / 30.0;
                                // Rebinding redraws the summary with the new discount and the
                                // remaining balance text.
                                bindData();
                            }
                        } else {
                            showMessageBox(resultJSONObject.getString("ErrorMessage"));
                        }
                    } catch (JSONException e) {
                        // A malformed reply is only printed, so the user sees no message and the
                        // order's points stay unchanged.
                        e.printStackTrace();
                    }

                }

            }
        };
        // Arguments are the user ID, the trimmed points text and the cart's points limit, in that
        // order.
        invoder.asynCallServiceWithProgressDialog(UserPreferences.getUserID(), etIntegral
                .getText().toString().trim(), currentCart.getUseBonusMax());
    }

    /**
     * Filled by getUserBonus on each bindData call; a failed load leaves the previous value, and 0
     * hides the points input and buttons.
     */
    int userBonus;

    /**
     * Builds three lines: points used on this order, balance minus those points, and the cart
     * limit. Example: balance 1200 with 600 used gives a remaining figure of 600.
     */
    private String getBonusString() {
        // Replaced on the next line; the result always has all three lines.
        String textBonus = "";
        textBonus = "本次已使用" + currentCart.ShoppingOrder.Bonus + "积分";
        textBonus += "\n您当前还有" + (userBonus - currentCart.ShoppingOrder.Bonus) + "积分";
        textBonus += "\n本次最多可以使用" + currentCart.getUseBonusMax() + "积分";
        return textBonus;

    }

    /**
     * Synchronous call, so bindData waits for the balance before deciding whether the points
     * controls are shown.
     */
    private void getUserBonus() {
        ServiceInvoder invoder = new ServiceInvoder(this, R.string.service_get_member_bonus_code,
                null, getString(R.string.order_common_loading));
        try {
            // Only the user ID is sent; the reply's Result holds the balance as an integer.
            ResultInfo info = invoder.synCallServiceWithResult(UserPreferences.getUserID());
            // Anything but HTTP 200 with ResultCode 1 leaves userBonus unchanged.
            if (info.getResponseCode() == HttpURLConnection.HTTP_OK) {
                JSONObject jsonObject = new JSONObject(info.getResult());

                // Any exception while calling or parsing is swallowed silently, so a failed load
                // looks the same as an unchanged balance.
                if (jsonObject.getInt("ResultCode") == 1) {
                    userBonus = jsonObject.getInt("Result");

                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Bind data send from cart.
     */
    private void bindData() {
        // Format coupon text
        setCouponText();

        // Must run before the visibility checks below and before getBonusString, both of which
        // read userBonus.
        getUserBonus();
        // A zero balance hides the points input and both buttons; the text in tvIntegral is still
        // shown.
        if (userBonus == 0) {
            btnIntegral.setVisibility(View.GONE);
            btnCancelIntegral.setVisibility(View.GONE);
            etIntegral.setVisibility(View.GONE);
        } else {
            btnIntegral.setVisibility(View.VISIBLE);
            btnCancelIntegral.setVisibility(View.VISIBLE);
            etIntegral.setVisibility(View.VISIBLE);
        }

        // The cancel button depends only on a non-empty CouponNo; the coupon label and the summary
        // line also need an empty Message.
        if (currentCart.ShoppingOrder.CouponTicketInfo != null
                && currentCart.ShoppingOrder.CouponTicketInfo.CouponNo != null
                && currentCart.ShoppingOrder.CouponTicketInfo.CouponNo.length() != 0) {
            // Its visibility also decides the coupon row background at the end of bindData.
            btnCancelCoupon.setVisibility(View.VISIBLE);
        } else {
            btnCancelCoupon.setVisibility(View.GONE);
        }
        // Reflects the balance just loaded and the points currently on the order.
        tvIntegral.setText(getBonusString());
        // Update shopping order info
        currentCart.updateShoppingOrderInfo(this);
        // Bind product information.
        if (currentCart.ShippingMethod == ShippingMethodType.Express) {
            // For express delivery an empty address shows the prompt and the title_bg background;
            // a set address shows its text on choose_address_bg.
            if (StringUtil.isNullOrEmpty(currentCart.ShippingAddress.AddressLine())) {
                lblShippingAddress.setText(R.string.order_lbl_shipping_address_text);
                // the notice msg icon
                llChooseAddress.setBackgroundResource(R.drawable.title_bg);
            } else {
                llChooseAddress.setBackgroundResource(R.drawable.choose_address_bg);
                lblShippingAddress.setText(currentCart.ShippingAddress.AddressLine());
            }

            // An empty CarrierName shows the prompt, which also turns on the star next to the
            // shipping way.
            if (StringUtil.isNullOrEmpty(currentCart.ShippingWay.CarrierName)) {
                lblShippingWay.setText(R.string.order_lbl_shipping_way_text);
            } else {
                lblShippingWay.setText(currentCart.ShippingWay.CarrierName);
            }

            // Each step unlocks the next: a shipping way can be chosen only after an address, and
            // a payment type only after a carrier.
            llShippingWay.setEnabled(!StringUtil.isNullOrEmpty(currentCart.ShippingAddress.AddressLine()));
            // Read from the cart after the chooser returns, so this state follows what the
            // choosers stored.
            llPaymentWay.setEnabled(!StringUtil.isNullOrEmpty(currentCart.ShippingWay.CarrierName));

        } else {
            // Self-fetch shows the pickup address and carrier directly and never lets the user
            // change the shipping way.
            if (!StringUtil.isNullOrEmpty(currentCart.SelfFetchAddress.AddressLine())) {
                lblShippingAddress.setText(currentCart.SelfFetchAddress.AddressLine());
                lblShippingWay.setText(currentCart.ShippingWay.CarrierName);
                // The payment label set here is written again just below from the same field or
                // replaced with the prompt.
                lblPaymentType.setText(currentCart.OmsPaymentType.PaymentType);
                llShippingWay.setEnabled(false);
                llPaymentWay.setEnabled(true);
            } else {
                // Without a pickup address both rows stay locked and the labels keep their
                // previous text.
                llShippingWay.setEnabled(false);
                llPaymentWay.setEnabled(false);
            }
        }

        // Applies to both delivery methods; an empty PaymentType shows the prompt and so the
        // payment star.
        if (StringUtil.isNullOrEmpty(currentCart.OmsPaymentType.PaymentType)) {
            lblPaymentType.setText(R.string.order_lbl_pay_way_text);
        } else {
            lblPaymentType.setText(currentCart.OmsPaymentType.PaymentType);
        }

        // Looked up here rather than in initComponents; the result is the same views each time.
        lblShippingAddressStar = (TextView) this.findViewById(R.id.lblShippingAddressStar);
        lblShippingWayStar = (TextView) this.findViewById(R.id.lblShippingWayStar);
        lblPaymentTypeStar = (TextView) this.findViewById(R.id.lblPaymentTypeStar);

        // The star shows only while a label's text equals its prompt string, marking a required
        // choice still missing.
        lblShippingAddressStar.setText(lblShippingAddress.getText().equals(getString(R.string.order_lbl_shipping_address_text)) ? "*" : "");
        lblShippingWayStar.setText(lblShippingWay.getText().equals(getString(R.string.order_lbl_shipping_way_text)) ? "*" : "");
        lblPaymentTypeStar.setText(lblPaymentType.getText().equals(getString(R.string.order_lbl_pay_way_text)) ? "*" : "");

        //Construct ListView adapter, field[] and id[] is used to specify.
        // If Object itemData is a TextView use field[i] in HashMap to
        // replace the id[i] component.
        String field[] = new String[]{"ProductName", "SalePrice", "Quantity", "ProductNo",
                "ProductNo"};
        // ProductNo is bound twice, once to the delete button and once to lblPresentInfo, so
        // setViewText gets the row's product number for its gift lookup.
        int id[] = new int[]{R.id.lblProductName, R.id.lblProductSalePrice, R.id.txtProductQuantity,
                R.id.btnDeleteCartItem, R.id.lblPresentInfo};
        // A fresh adapter over the cart's item list is built on each bindData call.
        cartAdapter = new SimpleAdapter(this,
                currentCart.getCartItemList(),
                R.layout.order_product_list_item,
                field,
                id) {
            @Override
            public void setViewText(TextView v, String text) {
                //Format price
                if (v.getId() == R.id.lblProductSalePrice) {
                    // Sale prices pass through formatMoney; every other text view except
                    // lblPresentInfo keeps the default binding.
                    v.setText(StringUtil.formatMoney(text));
                } else {
                    if (v instanceof TextView) {
                        // For the gift label, text is the row's ProductNo, used to find that row's
                        // Present list in the cart.
                        if (v.getId() == R.id.lblPresentInfo) {

                            // Present.
                            for (HashMap<String, Object> data : currentCart
                                    .getCartItemList()) {

                                // Scans the whole list and compares with ==; the itemPresents
                                // field keeps what an earlier row or call left when no row
                                // matches.
                                if (data.get("ProductNo") == text) {
                                    itemPresents = data.get("Present");
                                }

                            }
                            // No Present entry, or an empty list, hides the gift label for that
                            // row.
                            if (itemPresents == null) {
                                v.setVisibility(View.GONE);
                            } else {
                                presentList = (ArrayList<HashMap<String, Object>>) itemPresents;
                                if (presentList.isEmpty()) {
                                    v.setVisibility(View.GONE);
                                } else {
                                    // The heading flags and the numbers start at zero for each
                                    // row, so numbering restarts per product.
                                    int attachmentHeading = 0;
                                    int giftHeading = 0;
                                    int attachmentNo = 0;
                                    int giftNo = 0;
                                    for (HashMap<String, Object> presents : presentList) {
                                        String productName = presents
                                                .get("ProductName").toString();
                                        // amount
                                        String pdtNum = presents.get("PdtNum")
                                                .toString();
                                        String pType = presents.get("PType")
                                                .toString();
                                        String attachmentFlag = presents.get("AttachmentFlag").toString();

                                        // Only PType "A" with AttachmentFlag "Y" and PType "G" add
                                        // text; an attachment flagged "N" or any other type adds
                                        // nothing.
                                        if (pType.equalsIgnoreCase("A")) {
                                            if (attachmentFlag.equalsIgnoreCase("Y")) {
                                                // The heading is written only before the first
                                                // attachment. attachmentNo numbers the attachments
                                                // and giftNo numbers the gifts independently, and
                                                // both restart for each row.
                                                if (attachmentHeading == 0) {
                                                    attachmentNo += 1;
                                                    presentInfo.append("附件：\n" + attachmentNo + "."
                                                            + productName + "  " + "[x" + pdtNum
                                                            + "]\n");
                                                    attachmentHeading += 1;
                                                } else {
                                                    attachmentNo++;
                                                    presentInfo.append(attachmentNo + "." + productName
                                                            + "  " + "[x" + pdtNum
                                                            + "]" + "\n");
                                                }
                                            }
                                        } else if (pType.equalsIgnoreCase("G")) {
                                            // Example: two gifts produce "赠品：\n1.name
                                            // [x1]\n2.name  [x2]\n", and the trailing newline is
                                            // removed further down.
                                            if (giftHeading == 0) {
                                                giftNo += 1;
                                                presentInfo.append("赠品：\n" + giftNo + "."
                                                        + productName + "  " + "[x" + pdtNum
                                                        + "]\n");
                                                giftHeading += 1;
                                            } else {
                                                giftNo++;
                                                presentInfo.append(giftNo + "." + productName
                                                        + "  " + "[x" + pdtNum
                                                        + "]" + "\n");
                                            }
                                        }
                                    }
                                    // Drops the final newline, empties the shared buffer for the
                                    // next row and shows the text in grey; with nothing appended
                                    // the label is hidden.
                                    if (presentInfo.length() > 0) {
                                        String temp = presentInfo.substring(0,
                                                presentInfo.length() - 1);
                                        // Without this the next row's text would start with this
                                        // row's gifts.
                                        presentInfo.delete(0, presentInfo.length());
                                        v.setTextColor(Color
                                                .parseColor("#999999"));
                                        v.setText(temp);
                                        v.setVisibility(View.VISIBLE);
                                    } else {
                                        v.setVisibility(View.GONE);
                                    }
                                }
                            }

                        } else {
                            // Non-gift text views use SimpleAdapter's default text binding.
                            super.setViewText(v, text);
                        }
                    } else {
                        // Every view reaching setViewText is a TextView, so this branch never
                        // runs.
                        super.setViewText(v, text);
                    }
                }
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Returns the default SimpleAdapter row; all row customising happens in
                // setViewText.
                return super.getView(position, convertView, parent);
            }
        };
        // Set object data and adapter to list view,to display product list.
        lvProductList.setAdapter(cartAdapter);
        // Construct order info string.
        StringBuilder sb = new StringBuilder();
        // Summary lines are joined with <br> because Html.fromHtml treats the "\n" characters as
        // plain whitespace.
        sb.append("商品小计："
                + StringUtil.formatMoney(currentCart.ShoppingOrder.ItemTotalAmount)
                + "<br>");
        // Shipping charge comes from ShoppingOrder, as updated by updateShoppingOrderInfo earlier
        // in bindData.
        sb.append("\n运费："
                + StringUtil.formatMoney(currentCart.ShoppingOrder.OrderShippingCharge)
                + "<br>");
        // Points discount is shown with a minus sign; it is 0.0 until checkUseBonus succeeds.
        sb.append("\n积分抵扣："
                + "-"
                + StringUtil.formatMoney(currentCart.ShoppingOrder.BonusDiscountAmout)
                + "<br>");
        // Discount is always shown, even when it is zero.
        sb.append("\n折扣：-"
                + StringUtil.formatMoney(currentCart.ShoppingOrder.Discount)
                + "<br>");

        // The coupon line appears only for a coupon with a number and no Message, the same test
        // setCouponText uses.
        if (currentCart.ShoppingOrder.CouponTicketInfo != null
                && (currentCart.ShoppingOrder.CouponTicketInfo.Message == null || currentCart.ShoppingOrder.CouponTicketInfo.Message
                .length() <= 0)
                && currentCart.ShoppingOrder.CouponTicketInfo.CouponNo != null
                && currentCart.ShoppingOrder.CouponTicketInfo.CouponNo.length() > 0) {
            // Shows the coupon's own Discount field, negated.
            sb.append("\n优惠券抵扣：-"
                    + StringUtil.formatMoney(currentCart.ShoppingOrder.CouponTicketInfo.Discount)
                    + "<br>");
        }
        // The final total is wrapped in a font tag so it shows in red.
        sb.append("\n订单总计：<font color='#bc0800'>"
                + StringUtil.formatMoney(currentCart.ShoppingOrder.FinalAmount) + "</font>");
        // Html.fromHtml turns the tags into styled text for the label.
        lblOrderInfo.setText(Html.fromHtml(sb.toString()));

        // Text the user has typed stays; the stored values only fill empty fields.
        if (txtInvTitle.getText().length() == 0)
            txtInvTitle.setText(currentCart.ShoppingOrder.InvTitle);
        if (txtRemark.getText().length() == 0)
            txtRemark.setText(currentCart.ShoppingOrder.Remark);

        // Set the notice msg bg.
        if (btnCancelCoupon.getVisibility() == View.VISIBLE)
            llChooseCoupon.setBackgroundResource(R.drawable.choose_address_bg);
    }

    /**
     * On activity result method,used to receive data from sub activities.
     *
     * @param requestCode Sub activity's response code.
     * @param resultCode  Sub activity return code.
     * @param data        Sub activity return data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK from any chooser, including login, rebinds; only the login request finishes
        // the activity on any other result.
        super.onActivityResult(requestCode, resultCode, data);
        // Choosers that are cancelled leave the screen as it was, and onResume still rebinds
        // afterwards.
        if (resultCode == RESULT_OK) {
            ///Rebind data.
            bindData();
        } else {
            // Finish if user not login.
            if(requestCode == LOGIN_CODE){
                // Without a login the order cannot proceed, so the activity closes.
                this.finish();
            }
        }
    }

    // Private inv controls.
    private EditText txtInvTitle;
    /**
     * Static, so the last vat input checked in validateBeforeSubmitOrder survives to refill the
     * vat fields and to fill ShoppingOrder at submit, across instances of this activity.
     */
    public static String COMPANY_NAME;
    public static String COMPANY_TEL;
    public static String COMPANY_ADDRESS;
    public static String BANK_NAME;
    public static String BANK_ACCOUNT;
    public static String TAX_ID;
    /**
     * Refilled from the statics each time the vat invoice type is selected in the spinner.
     */
    private EditText txtCompanyName;
    private EditText txtCompanyTel;
    private EditText txtCompanyAddress;
    private EditText txtBankName;
    private EditText txtBankAccount;
    private EditText txtTaxID;

    /**
     * Scratch fields shared by the adapter's setViewText and getSODetailJsonString; each use
     * assigns them before reading.
     */
    private Object itemPresents;
    private ArrayList<HashMap<String, Object>> presentList;

    // Set coupon text
    private void setCouponText() {
        // Shows the coupon title only for a coupon with a non-empty CouponNo and no Message;
        // anything else shows the prompt.
        if (currentCart.ShoppingOrder.CouponTicketInfo != null
                && (currentCart.ShoppingOrder.CouponTicketInfo.Message == null || currentCart.ShoppingOrder.CouponTicketInfo.Message.length() <= 0)
                && currentCart.ShoppingOrder.CouponTicketInfo.CouponNo != null
                && currentCart.ShoppingOrder.CouponTicketInfo.CouponNo.length() > 0) {
            lblCoupon.setText(currentCart.ShoppingOrder.CouponTicketInfo.CouponTitle);
        } else {
            lblCoupon.setText("请选择或输入优惠券");
        }
    }

    /**
     * Submit order to server.
     */
    protected void submitOrderToServer(final Boolean needRemoveOutStockGift) {
        // Validation returns null or a message; any non-empty message stops the submit and is
        // shown in a dialog.
        String errorMsg = validateBeforeSubmitOrder();
        if (!StringUtil.isNullOrEmpty(errorMsg)) {
            showMessageBox(R.string.order_submit_failed_title, errorMsg);
        } else {
            ServiceInvoder invoder = new ServiceInvoder(this, R.string.service_submit_order_code,
                    null, getString(R.string.order_submit_msg_loading_data)) {
                @Override
                public void onCallBack(ResultInfo result) {
                    // On HTTP 200 the reply is handled first, then the stored invoice title and
                    // remark are cleared, whether or not the server accepted the order.
                    if (result.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        handleOrderSubmitResult(result);
                        currentCart.ShoppingOrder.InvTitle = "";
                        currentCart.ShoppingOrder.Remark = "";
                    } else {
                        // Non-200 replies only show the transport message; the order fields stay
                        // as set below.
                        showMessageBox(result.getMessage());
                    }
                }
            };
            // General invoice: the trimmed title is used, or a default title from resources when
            // it is empty, and every vat field is cleared.
            if (invType == 34) {
                currentCart.ShoppingOrder.InvType = invType;
                currentCart.ShoppingOrder.InvTitle = txtInvTitle.getText().toString().trim();
                // An empty title gets the default text, so the request always carries a title for
                // this type.
                if (StringUtil.isNullOrEmpty(currentCart.ShoppingOrder.InvTitle)) {
                    currentCart.ShoppingOrder.InvTitle = getString(R.string.order_default_invoice_title);
                }
                // Blanks the vat values so leftovers from an earlier vat choice are not sent.
                currentCart.ShoppingOrder.InvCompany = "";
                currentCart.ShoppingOrder.RegisterPhone = "";
                currentCart.ShoppingOrder.RegisterAddr = "";
                currentCart.ShoppingOrder.BankAccount = "";
                currentCart.ShoppingOrder.DepositAccount = "";
                currentCart.ShoppingOrder.TaxpayerNo = "";
                currentCart.ShoppingOrder.InvRemark = "";
            }
            // Vat invoice: title cleared and vat fields taken from the statics that validation has
            // just filled from the inputs.
            if (invType == 35) {
                currentCart.ShoppingOrder.InvType = invType;
                // The general title is blanked so only vat details go with this type.
                currentCart.ShoppingOrder.InvTitle = "";
                currentCart.ShoppingOrder.InvCompany = COMPANY_NAME;
                currentCart.ShoppingOrder.RegisterPhone = COMPANY_TEL;
                currentCart.ShoppingOrder.RegisterAddr = COMPANY_ADDRESS;
                currentCart.ShoppingOrder.BankAccount = BANK_NAME;
                currentCart.ShoppingOrder.DepositAccount = BANK_ACCOUNT;
                currentCart.ShoppingOrder.TaxpayerNo = TAX_ID;
                // The vat invoice remark is always the fixed text "无".
                currentCart.ShoppingOrder.InvRemark = "无";
            }
            // Remark is read here so the request carries the current text even when the user never
            // left the field.
            currentCart.ShoppingOrder.Remark = txtRemark.getText().toString().trim();

            // The request is sent asynchronously with a progress dialog; the reply arrives in
            // onCallBack above.
            invoder.asynCallServiceWithProgressDialog(getSOHeaderJonArgs(needRemoveOutStockGift));
        }
    }

    /**
     * Validate user input before submit.
     *
     * @return Validate message.
     */
    private String validateBeforeSubmitOrder() {
        // Checks run in a fixed order and return the first failing message; null means the order
        // may be sent.
        String message = null;
        // An empty cart stops here, which also keeps getSODetailJsonString from running on an
        // empty list.
        if (currentCart.getCartItemCount() == 0) {
            message = getString(R.string.order_message_box_submit_order_no_item_message);
        } else {
            // An unset delivery method reuses the address prompt as its message.
            if (currentCart.ShippingMethod == ShippingMethodType.Invalid) {
                message = getString(R.string.order_lbl_shipping_address_text);
            } else {
                // Self-fetch needs a pickup point with SelfGetid of at least 1.
                if (currentCart.ShippingMethod == ShippingMethodType.SelfFetch) {
                    if (currentCart.SelfFetchAddress.SelfGetid < 1) {
                        return getString(R.string.order_msg_choose_seft_address);
                    }
                } else if (currentCart.ShippingMethod == ShippingMethodType.Express) {
                    // Express needs a receive address first, then a carrier type ID.
                    if (StringUtil.isNullOrEmpty(currentCart.ShippingAddress.ReceiveAddr)) {
                        return getString(R.string.order_lbl_shipping_address_text);
                    } else {
                        if (StringUtil.isNullOrEmpty(currentCart.ShippingWay.CarrierTypeId)) {
                            return getString(R.string.order_lbl_shipping_way_text);
                        }
                    }
                }

                // Payment is checked for both delivery methods; the vat checks run only once it is
                // set.
                if (StringUtil.isNullOrEmpty(currentCart.OmsPaymentType.PaymentId)) {
                    message = getString(R.string.order_lbl_pay_way_text);
                } else {
                    // Each vat value is trimmed and stored in its static before its empty check,
                    // so values before the first empty one are kept.
                    if (invType == 35) {
                        COMPANY_NAME = txtCompanyName.getText().toString().trim();
                        if (StringUtil.isNullOrEmpty(COMPANY_NAME)) {
                            txtCompanyName.requestFocus();
                            return "公司名称不能为空。";
                        }
                        COMPANY_TEL = txtCompanyTel.getText().toString().trim();
                        if (StringUtil.isNullOrEmpty(COMPANY_TEL)) {
                            txtCompanyTel.requestFocus();
                            return "公司电话不能为空。";
                        }
                        COMPANY_ADDRESS = txtCompanyAddress.getText().toString().trim();
                        if (StringUtil.isNullOrEmpty(COMPANY_ADDRESS)) {
                            txtCompanyAddress.requestFocus();
                            return "公司地址不能为空。";
                        }
                        BANK_NAME = txtBankName.getText().toString().trim();
                        if (StringUtil.isNullOrEmpty(BANK_NAME)) {
                            txtBankName.requestFocus();
                            return "开户银行不能为空。";
                        }
                        BANK_ACCOUNT = txtBankAccount.getText().toString().trim();
                        if (StringUtil.isNullOrEmpty(BANK_ACCOUNT)) {
                            txtBankAccount.requestFocus();
                            return "银行账号不能为空。";
                        }
                        TAX_ID = txtTaxID.getText().toString().trim();
                        if (StringUtil.isNullOrEmpty(TAX_ID)) {
                            txtTaxID.requestFocus();
                            return "税务登记号不能为空。";
                        }

                    }
                }
            }
        }
        return message;
    }

    /**
     * Get submit order params.
     *
     * @return Http request params.
     */
    private Object[] getSOHeaderJonArgs(Boolean needRemoveOutStockGift) {
        // Slots are positional, so their order must match what the submit service expects; slots
        // 26 and 27 stay null without a coupon.
        String[] argsArrayList = new String[38];
        // Each address slot comes from the pickup address for self-fetch and from the receive
        // address otherwise.
        argsArrayList[0] = currentCart.ShippingMethod == ShippingMethodType.SelfFetch ? currentCart.SelfFetchAddress.Devision
                : currentCart.ShippingAddress.ReceiveDevision;// SODevision
        // City follows the same choice between pickup and receive address.
        argsArrayList[1] = currentCart.ShippingMethod == ShippingMethodType.SelfFetch ? currentCart.SelfFetchAddress.City
                : currentCart.ShippingAddress.ReceiveCity;// SOCity
        // District follows the same choice between pickup and receive address.
        argsArrayList[2] = currentCart.ShippingMethod == ShippingMethodType.SelfFetch ? currentCart.SelfFetchAddress.District
                : currentCart.ShippingAddress.ReceiveDistrict;// SODistrict
        // Self-fetch uses fixed values in several slots ("0" town and type, "1" shipping list,
        // empty postcode); slot 5 is "1" when PaymentId parses to 4 and "3" otherwise.
        argsArrayList[3] = currentCart.ShippingMethod == ShippingMethodType.SelfFetch ? "0" : currentCart.ShippingAddress.ReceiveTown;// SOTown
        // IntType
        argsArrayList[4] = currentCart.ShippingMethod == ShippingMethodType.SelfFetch ? currentCart.SelfFetchAddress.SelfGetid + "" : "0";
        // IntisCod
        argsArrayList[5] = Double.parseDouble(currentCart.OmsPaymentType.PaymentId + "") == 4 ? "1" : "3";
        // IntshpWayListId
        argsArrayList[6] = currentCart.ShippingMethod == ShippingMethodType.SelfFetch ? "1" : currentCart.ShippingWay.CarrierTypeId + "";
        // intUserId
        argsArrayList[7] = UserPreferences.getUserID();
        // strDCCODE
        argsArrayList[8] = currentCart.getCurrentDccode().DCCode;
        // strOrderPhone
        argsArrayList[9] = UserPreferences.getCell();
        // strInvoiceTitle
        argsArrayList[10] = currentCart.ShoppingOrder.InvTitle;
        // strLegalEntityCode
        argsArrayList[11] = currentCart.getCurrentDccode().LeagleentityCode;
        // intSOUpUserId
        argsArrayList[12] = UserPreferences.getUserID();
        // DecServiceFee
        argsArrayList[13] = currentCart.ShoppingOrder.ItemTotalAmount + "";
        // intPaymentConfigID
        argsArrayList[14] = currentCart.OmsPaymentType.PaymentId + "";
        // strSOReceiveLocation
        argsArrayList[15] = currentCart.ShippingMethod == ShippingMethodType.SelfFetch ? currentCart.SelfFetchAddress.SlefGetAddress
                : currentCart.ShippingAddress.ReceiveAddr;
        // strSOReceiver
        argsArrayList[16] = currentCart.ShippingMethod == ShippingMethodType.SelfFetch ? currentCart.SelfFetchAddress.ReceiveName
                : currentCart.ShippingAddress.ReceiveName;
        // strSOReceivePhone
        argsArrayList[17] = currentCart.ShippingMethod == ShippingMethodType.SelfFetch ? currentCart.SelfFetchAddress.ReceivePhone2
                : currentCart.ShippingAddress.ReceivePhone2;
        // strSOReceivePost
        argsArrayList[18] = currentCart.ShippingMethod == ShippingMethodType.SelfFetch ? ""
                : currentCart.ShippingAddress.ReceivePostno;
        // strSOMessage
        argsArrayList[19] = currentCart.ShoppingOrder.Remark;
        // The final amount as computed by updateShoppingOrderInfo; slot 23 sends the item total
        // minus Discount only for group-buy carts.
        argsArrayList[20] = currentCart.ShoppingOrder.FinalAmount + "";
        // DecSoTotalWeight
        argsArrayList[21] = currentCart.ShoppingOrder.TotalWeight + "";
        // DecSoTotalFreight
        argsArrayList[22] = currentCart.ShoppingOrder.OrderShippingCharge + "";
        // DecProductSOAmount
        argsArrayList[23] = currentCart.hasTuanItem()
                ? currentCart.ShoppingOrder.ItemTotalAmount - currentCart.ShoppingOrder.Discount + "" :
                currentCart.ShoppingOrder.ItemTotalAmount + "";
        // WapTuanId
        argsArrayList[24] = currentCart.ShoppingOrder.WapTuanId + "";
        // The detail string also spreads the approved points over eligible items.
        argsArrayList[25] = getSODetailJsonString();
        //coupone no
        if (currentCart.ShoppingOrder.CouponTicketInfo != null
                && currentCart.ShoppingOrder.CouponTicketInfo.CouponNo != null
                && currentCart.ShoppingOrder.CouponTicketInfo.CouponNo.length() > 0) {
            // With a coupon, slot 23 becomes item total minus the coupon discount, replacing the
            // group-buy value. Example: total 100.0 and coupon 10.0 give "90.0".
            argsArrayList[26] = currentCart.ShoppingOrder.CouponTicketInfo.CouponNo;
            argsArrayList[23] = currentCart.ShoppingOrder.ItemTotalAmount - currentCart.ShoppingOrder.CouponTicketInfo.Discount + "";
            // Coupon number and coupon discount are sent only together, when CouponNo is
            // non-empty.
            argsArrayList[27] = currentCart.ShoppingOrder.CouponTicketInfo.Discount + "";
        }
        //remove out of stock gifts
        argsArrayList[28] = needRemoveOutStockGift.toString();

        //get rule info(full record discounts)
        argsArrayList[29] = getRuleInfoList();
        // inv type and vat inv info
        argsArrayList[30] = invType + "";
        // These come from ShoppingOrder as set in submitOrderToServer for 34 or 35; any other
        // invType sends whatever was stored before.
        argsArrayList[31] = currentCart.ShoppingOrder.InvCompany;
        argsArrayList[32] = currentCart.ShoppingOrder.RegisterPhone;
        argsArrayList[33] = currentCart.ShoppingOrder.RegisterAddr;
        argsArrayList[34] = currentCart.ShoppingOrder.BankAccount;
        argsArrayList[35] = currentCart.ShoppingOrder.DepositAccount;
        argsArrayList[36] = currentCart.ShoppingOrder.TaxpayerNo;
        argsArrayList[37] = currentCart.ShoppingOrder.InvRemark;

        // Returned as Object[] for the invoker's varargs call.
        return argsArrayList;
    }

    /**
     * Get rule info pair string.
     *
     * @return RuileId pair string..
     */
    private String getRuleInfoList() {
        // Each rule becomes one request string from its amount and rule ID; strings are joined
        // with commas, and the result is empty when there are no rules.
        StringBuilder sb = new StringBuilder();
        if (currentCart.ShoppingOrder.RuleInfo != null) {
            for (RuleInfo rules : currentCart.ShoppingOrder.RuleInfo) {
                sb.append(ServiceInvoder.getRequestString(getString(R.string.service_get_rule_info_code), rules.getAmount(), rules.getRuleId()) + ",");
            }
            // Removes only the final comma, and only when at least one rule was added.
            if (sb.length() != 0) {
                sb.deleteCharAt(sb.lastIndexOf(","));
            }
        }
        return sb.toString();
    }


    /**
     * Create order detail list.
     *
     * @return Return order detail list.
     */
    private String getSODetailJsonString() {
        // For each cart row, entries for its listed presents come first, then the item itself;
        // entries are comma-joined.
        StringBuilder sb = new StringBuilder();
        // A local countdown of the points still to spread; the order's Bonus itself stays
        // unchanged.
        int useBonus = currentCart.ShoppingOrder.Bonus;
        for (HashMap<String, Object> data : currentCart.getCartItemList()) {
            // Items that cannot take points are sent with zero points and zero amount.
            int currentItemBonus = 0;
            int currentItemBonusAmount = 0;

            // Spreads the redeemed points over the cart items in list order, at 30 points per
            // currency unit. An item takes part only when its IsUseBonus is 1 and its UserBonus
            // does not exceed its SalePrice. Each item can absorb at most UserBonus * 30 points per
            // unit, as CartInfo.getUseBonusMax counts them.
            // Example: with 900 points to spend and a first item whose UserBonus is 10 at quantity
            // 2, that item takes 600 points worth 20, and the remaining 300 go to the next eligible item.
            if (Double.parseDouble("" + data.get("IsUseBonus")) == 1 && useBonus > 0 && Double.parseDouble(data.get("UserBonus").toString()) <= Double.parseDouble(data.get("SalePrice").toString())) {
                int currentItemMaxbonus = Integer.parseInt(data.get("UserBonus").toString()) * 30 * Integer.parseInt(data.get("Quantity").toString());
                if (useBonus <= currentItemMaxbonus) {
                    currentItemBonus = useBonus;
                    // Bonus is only set after the multiple-of-300 check and each item's cap is a
                    // multiple of 30, so these divisions are exact. Example: 300 points give 10.
                    currentItemBonusAmount = currentItemBonus / 30;
                    useBonus = 0;
                } else {
                    currentItemBonus = currentItemMaxbonus;
                    currentItemBonusAmount = currentItemBonus / 30;
                    useBonus -= currentItemMaxbonus;
                }
            }
            // The gift label code uses the same field, so it is set fresh here for each row.
            itemPresents = data.get("Present");
            if (itemPresents != null) {
                // Present
                presentList = (ArrayList<HashMap<String, Object>>) itemPresents;
                for (HashMap<String, Object> presents : presentList) {
                    String PType = presents.get("PType").toString();
                    String AttachmentFlag = presents.get("AttachmentFlag").toString();

                    // Attachments flagged "N" are left out of the request; every other present is
                    // sent with zero points and price and the parent ProductNo.
                    if (PType.equalsIgnoreCase("A") && AttachmentFlag.equalsIgnoreCase("N"))
                        continue;
                    sb.append(ServiceInvoder.getRequestString(getString(R.string.service_submit_order_item_code),
                            0, 0, presents.get("PdtPackingweight"), presents
                                    .get("ProductUnit"),
                            presents.get("ProductNo"), 0,
                            presents.get("PdtNum").toString(),
                            0, data.get("ProductNo"), PType,
                            presents.get("PdtNumBackup").toString())
                            + ",");
                }
            }

            // The item's entry carries its points and their money value, price, weight, unit,
            // quantity and promotion flag, with empty type and backup fields.
            sb.append(ServiceInvoder.getRequestString(getString(R.string.service_submit_order_item_code),
                    currentItemBonus, data.get("SalePrice"), data
                            .get("ProductWeight"), data.get("ProductUnit"),
                    data.get("ProductNo"), currentItemBonusAmount, data.get("Quantity"),
                    data.get("IsPromotion"), data.get("ProductNo"), "", "") + ",");
        }
        // Drops the trailing comma after the last entry; validation has already rejected a cart
        // with no items.
        sb.deleteCharAt(sb.lastIndexOf(","));
        return sb.toString();
    }

    /**
     * Handle submit order response data and notifiy to user.
     *
     * @param resultInfo Json data from server.
     */
    protected void handleOrderSubmitResult(ResultInfo resultInfo) {
        // ResultCode 1 with Result.Result true is success; with false, the ErrorCode is mapped to
        // text; any other ResultCode uses ErrorMessage.
        String result = resultInfo.getResult();
        try {
            JSONObject jsonObject = new JSONObject(result);
            // Every other field read below depends on this code.
            int ResultCode = jsonObject.getInt("ResultCode");

            if (ResultCode == 1) {

                JSONObject orderresultJsonObject = jsonObject.getJSONObject("Result");
                // If submit successfully.
                if (orderresultJsonObject.getBoolean("Result")) {
                    // Entity No returned from server.
                    String orderNo = orderresultJsonObject.getString("OrderNo");
                    // Submit order successfully,prompt user to
                    // navigate to user account page.
                    DialogInterface.OnClickListener homeClickListener = null;
                    DialogInterface.OnClickListener myAccountClickListener = null;

                    //返利积分提示
                    String returnBonusMsg = "";
                    // The return-points notice is added only when the cart earns return points and
                    // the user type is "3".
                    if (currentCart.isReturnScore() && UserPreferences.getUserType().equals("3")) {
                        returnBonusMsg = "\n购物返利积分：无退货行为，积分将在您确认收货 15 天后返还。";
                    }
                    // clear after submit order
                    currentCart.clearAfterSubmitOrder();

                    // The cart is already cleared when the dialog appears, so both buttons refresh
                    // the bottom badge from the empty cart.
                    homeClickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                            // back to home.
                            currentCart.updateCartBottomImageView(ivCart);
                            // RESULT_OK lets the screen that opened this one know the order went
                            // through.
                            OrderActivity.this.setResult(RESULT_OK);
                            OrderActivity.this.finish();
                        }
                    };

                    // to my account page.
                    myAccountClickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                            Bundle bundle = new Bundle();
                            // OrderListActivity receives "act" = "Order" in its extras.
                            bundle.putString("act", "Order");
                            Intent intent = new Intent(OrderActivity.this,OrderListActivity.class);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            currentCart.updateCartBottomImageView(ivCart);
                            OrderActivity.this.setResult(RESULT_OK);
                            OrderActivity.this.finish();
                        }
                    };

                    // The message joins the success text, the order number and the optional
                    // return-points notice.
                    showMessageBox(getString(R.string.order_submit_ok_title),
                            getString(R.string.order_submit_ok_message) + orderNo + returnBonusMsg,
                            getString(R.string.order_text_conintue_shopping),
                            homeClickListener,
                            getString(R.string.order_text_look_order_list),
                            myAccountClickListener);

                } else {
                    // Order submit failed message.
                    String errorMsg = getSubmitOrderErrorMsg(orderresultJsonObject);
                    // Codes without a case produce an empty message in this dialog.
                    showMessageBox(R.string.order_submit_failed_title,
                            errorMsg);

                }
            } else {
                // the exceptions.
                String msg = jsonObject.getString("ErrorMessage") + "";

                // A message starting with "0" means gift stock is short; the user may resubmit
                // with out-of-stock gifts removed, which passes true to slot 28.
                if (msg.startsWith("0")) {

                    DialogInterface.OnClickListener continueClickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                            // to continue submit order.
                            submitOrderToServer(true);
                        }
                    };
                    // Cancel does nothing beyond closing the dialog, so the order stays unsent.
                    DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {

                        }
                    };
                    msg.substring(1, msg.length());
                    // The dialog uses fixed text rather than the server's message.
                    showMessageBox(getString(R.string.order_submit_failed_title),
                            "赠品库存不足，是否继续下单？",
                            "继续下单",
                            continueClickListener,
                            "取消",
                            cancelClickListener);

                } else
                    showMessageBox(R.string.order_submit_failed_title,
                            msg
                    );

            }

        } catch (JSONException e1) {
            // A malformed reply is only printed; no dialog is shown.
            e1.printStackTrace();
        }
    }

    /**
     * Maps the numeric ErrorCode to a user message; codes without a case, such as 16, give an
     * empty string.
     */
    private String getSubmitOrderErrorMsg(JSONObject jsonObject) throws JSONException {
        String errorMsg = "";
        String errorCode = jsonObject.getString("ErrorCode");
        // ErrorCode is read as a string and parsed to an int for the switch.
        switch (Integer.parseInt(errorCode)) {
            case 1:
                errorMsg = "用户帐号不可为空。";
                break;
            case 2:
                errorMsg = "用户帐号不存在。";
                break;
            case 3:
                errorMsg = "支付方式和配送ID不可为空。";
                break;
            case 4:
                errorMsg = "Dc代码和Dc法人不可为空。";
                break;
            case 5:
                errorMsg = "订单类型和状态不可为空。";
                break;
            case 6:
                errorMsg = "省市区不可为空。";
                break;
            case 7:
                errorMsg = "收货人姓名及详细地址不可为空。";
                break;
            case 8:
                errorMsg = "收货日期及时间不能为空。";
                break;
            case 9:
                errorMsg = "订单应付总金额和订单金额不可为空。";
                break;
            case 10:
                errorMsg = "收货人手机和电话至少需填一项。";
                break;
            case 11:
                errorMsg = "开立发票,则需填写开立地点。";
                break;
            case 12:
                errorMsg = "商品总重量不可为空。";
                break;
            case 13:
                errorMsg = "商品信息（编号/数量/单价/项次）不完善。";
                break;
            case 14:
                errorMsg = "商品已被抢完，恢复为蓝鲸价。";
                break;
            case 15:
                errorMsg = "下单出现异常。";
                break;
            case 17:
                errorMsg = "限时抢购已经结束，恢复为蓝鲸价。";
                break;
            case 18:
                errorMsg = "输入的团ID不存在。";
                break;
            case 19:
                errorMsg = "增值税发票错误。";
                break;
            case 20:
                errorMsg = "订单单头单身金额不一致。";
                break;
            // Unknown codes leave errorMsg empty.
            default:
                break;
        }
        return errorMsg;
    }

}
