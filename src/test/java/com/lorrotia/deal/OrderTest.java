/*
 * Holds CheckoutSteps, the shared helpers that fill a cart, log in as buyer01 and move through the
 * order screen's choices. It also holds OrderTest, which uses them to place orders and to check
 * each refusal on the way. A test calls shop or checkout first, since they set the main field the
 * other steps read. Each choice opens a child activity with next, picks a row and comes back with
 * returnTo. Refusals are found by a fragment of their message and dismissed, so a submit that
 * should fail moves on only once its message box has appeared. submit ties the order number the
 * app shows to the record shop.find returns.
 */
package com.lorrotia.deal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The steps of a checkout as a user takes them, shared by the checkout and order tests. */
abstract class CheckoutSteps extends AppTestBase {
	/**
	 * Set by shop() and read by submit for the cart count; it is null until shop() runs.
	 */
	MainActivity main;

	/** The showing message box whose text holds the words. */
	static AlertDialog dialog(String words) throws Exception {
		// A one-element array lets the lambda store the match, since a captured local must stay
		// effectively final.
		AlertDialog[] found = new AlertDialog[1];
		// Only dialogs still showing count, and String.valueOf turns a null message into the text
		// null so contains never throws; the first match in shown order wins.
		waitFor(() -> (found[0] = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d instanceof AlertDialog
				&& String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(words)).findFirst().orElse(null)) != null);
		return found[0];
	}

	/** Dismisses the message box that says so. */
	static void refused(String words) throws Exception {
		dialog(words).dismiss();
	}

	static void click(Activity activity, int id) throws Exception {
		activity.findViewById(id).performClick();
		waitFor(() -> true);
	}

	/** Row i of a list once it has rows. */
	static View row(Activity activity, int listId, int i) throws Exception {
		ViewGroup list = (ViewGroup) activity.findViewById(listId);
		// Waits until more than i rows are laid out, so getChildAt(i) does not return null.
		waitFor(() -> list.getChildCount() > i);
		return list.getChildAt(i);
	}

	static void select(Spinner spinner, int position) throws Exception {
		spinner.setSelection(position);
		waitFor(() -> true);
	}

	/** MainActivity with an empty cart and nobody logged in, then the products added from their detail pages. */
	MainActivity shop(String... productNos) throws Exception {
		main = startMain();
		// Logging out makes every checkout and account visit pass through the login page, which
		// logIn expects.
		main.UserPreferences.logout(main);
		for (String productNo : productNos) {
			ProductInfo info = launch(ProductInfo.class, new Intent(main, ProductInfo.class).putExtra("ProductNo", productNo));
			// The commit button gets its click listener only once the product has loaded, so an
			// earlier click would do nothing.
			waitFor(() -> info.findViewById(R.id.btnProductInfoCommit).hasOnClickListeners());
			info.findViewById(R.id.btnProductInfoCommit).performClick();
			dialog("添加购物车成功").getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 查看购物车
		}
		return main;
	}

	/** The cart page's checkout of the products, which asks buyer01 to log in first. */
	OrderActivity checkout(String... productNos) throws Exception {
		shop(productNos);
		// Page 3 of the main body is the cart, which the last product's 查看购物车 answer brings up.
		waitFor(() -> main.vfBodyShow.getDisplayedChild() == 3);
		main.findViewById(R.id.btnCartNavigatorGoPay).performClick();
		OrderActivity order = next(main, OrderActivity.class);
		// Going to pay while logged out opens the login page over OrderActivity, so logIn hands
		// back the same order screen once login is done.
		return logIn(order);
	}

	<T extends Activity> T logIn(T from) throws Exception {
		// from must have started LoginActivity as its next activity; after the login button,
		// returnTo brings control back to from.
		LoginActivity login = next(from, LoginActivity.class);
		type(login, R.id.txtUserName, "buyer01");
		type(login, R.id.txtPassword, "secret1");
		click(login, R.id.btnLogin);
		returnTo(from, login);
		return from;
	}

	/** Row i of the saved addresses. */
	ChooseShippingAddressActivity chooseAddress(OrderActivity order, int i) throws Exception {
		click(order, R.id.llChooseAddress);
		ChooseShippingAddressActivity choose = next(order, ChooseShippingAddressActivity.class);
		// The caller does the returnTo, because a dialog can come up first after choosing an
		// address, as the points test shows.
		row(choose, R.id.lvExsitAddress, i).performClick();
		return choose;
	}

	/** Carrier row i and payment row j. */
	void chooseCarrierAndPayment(OrderActivity order, int i, int j) throws Exception {
		click(order, R.id.llShippingWay);
		ShoppingWayActivity way = next(order, ShoppingWayActivity.class);
		row(way, R.id.lvShippingWay, i).performClick();
		returnTo(order, way);
		// Carrier comes before payment, the same order in which placesAnOrderOnceEachChoiceIsMade
		// shows the app checks them.
		choosePayment(order, j);
	}

	void choosePayment(OrderActivity order, int j) throws Exception {
		click(order, R.id.llPaymentType);
		PaymentTypeActivity payment = next(order, PaymentTypeActivity.class);
		row(payment, R.id.lvPaymentType, j).performClick();
		returnTo(order, payment);
	}

	/** Submits the order and answers what the stand-in stored under the number the app shows. */
	JSONObject submit(OrderActivity order) throws Exception {
		click(order, R.id.btnSubmitOrder);
		// The success message is the order_submit_ok_message text followed directly by the order
		// number, so for a prefix of length n, substring(n) keeps only the number.
		String shown = String.valueOf(shadowOf(dialog(order.getString(R.string.order_submit_ok_message))).getMessage());
		String orderNo = shown.substring(order.getString(R.string.order_submit_ok_message).length());
		// A placed order empties the cart.
		assertEquals(0, main.getCart().getCartItemCount());
		// The stored order is looked up by that number among shop's orders, so tests can check any
		// stored field.
		return shop.find("orders", "SorderNo", orderNo, "");
	}
}

public class OrderTest extends CheckoutSteps {
	@Test
	public void placesAnOrderOnceEachChoiceIsMade() throws Exception {
		// P1001 and P1010 give a subtotal of 4498.00; the first row lists the phone's attachment
		// and gift under separate headings.
		OrderActivity order = checkout("P1001", "P1010");
		assertEquals("星辰 X1 智能手机 64G", text(row(order, R.id.lvProductList, 0), R.id.lblProductName));
		assertEquals("附件：\n1.原装充电器  [x1]\n赠品：\n1.手机保护壳  [x1]", text(row(order, R.id.lvProductList, 0), R.id.lblPresentInfo));
		assertTrue(text(order, R.id.lblOrderInfo).contains("商品小计：￥ 4498.00"));
		assertEquals(1, ((Spinner) order.findViewById(R.id.spnInvType)).getCount()); // 纪念金币 allows no VAT invoice
		type(order, R.id.txtInvTitle, "乐购贸易有限公司"); // typed first, kept through each choice
		type(order, R.id.txtRemark, "工作日送货");
		// Submitting before any choice shows the app's checking order: address, then carrier, then
		// payment, each refusal appearing only once the one before is settled.
		click(order, R.id.btnSubmitOrder);
		refused("请选择收货地址");
		returnTo(order, chooseAddress(order, 0));
		assertEquals("北京市北京市朝阳区望京街道望京街 1 号\n100102，张三，13800000001", text(order, R.id.lblShippingAddress));
		// Once an address is chosen the star beside it is cleared.
		assertEquals("", text(order, R.id.lblShippingAddressStar));
		click(order, R.id.btnSubmitOrder);
		refused("请选择配送方式");
		click(order, R.id.llShippingWay);
		ShoppingWayActivity way = next(order, ShoppingWayActivity.class);
		// The second carrier row is EMS with its own price; row 0 is the one chosen.
		assertEquals("中国邮政 EMS", text(row(way, R.id.lvShippingWay, 1), R.id.lblTitle));
		assertEquals("￥ 25.00", text(row(way, R.id.lvShippingWay, 1), R.id.lblShippingPrice)); // 1.25 kg
		row(way, R.id.lvShippingWay, 0).performClick();
		returnTo(order, way);
		click(order, R.id.btnSubmitOrder);
		refused("请选择支付方式");
		choosePayment(order, 0);
		assertEquals("网上支付", text(order, R.id.lblPaymentType));
		assertTrue(text(order, R.id.lblOrderInfo).contains("运费：￥ 14.00"));
		// With the row 0 carrier the freight is 14.00, so the total is 4498.00 + 14.00 = 4512.00.
		assertTrue(text(order, R.id.lblOrderInfo).endsWith("订单总计：￥ 4512.00"));
		JSONObject placed = submit(order);
		assertEquals("乐购贸易有限公司", placed.getString("InvTitle"));
		assertEquals("工作日送货", placed.getString("Remark"));
		assertEquals(4, placed.getJSONArray("Items").length()); // two goods, the attachment and the gift
		// The success box's negative button, 查看订单, finishes the order screen and opens the order
		// list, whose first row is the new order awaiting confirmation (待确认).
		dialog(placed.getString("SorderNo")).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 查看订单
		waitFor(order::isFinishing);
		OrderListActivity list = next(order, OrderListActivity.class);
		assertEquals(placed.getString("SorderNo"), text(row(list, R.id.lvOrderList, 0), R.id.txtSorderNo));
		assertEquals("待确认", text(row(list, R.id.lvOrderList, 0), R.id.txtStatusCnName));
	}

	@Test
	public void vatInvoiceNeedsItsSixFields() throws Exception {
		// A single P1001 leaves the VAT choice at spinner position 1 available, unlike the
		// two-product order above.
		OrderActivity order = checkout("P1001");
		returnTo(order, chooseAddress(order, 0));
		chooseCarrierAndPayment(order, 0, 0);
		select((Spinner) order.findViewById(R.id.spnInvType), 1);
		assertEquals(View.VISIBLE, order.findViewById(R.id.llVatInv).getVisibility());
		int[] fields = { R.id.txtCompanyName, R.id.txtCompanyTel, R.id.txtCompanyAddress, R.id.txtBankName, R.id.txtBankAccount, R.id.txtTaxID };
		String[] refusals = { "公司名称不能为空。", "公司电话不能为空。", "公司地址不能为空。", "开户银行不能为空。", "银行账号不能为空。", "税务登记号不能为空。" };
		// All six fields are cleared first, so the refusals reveal the order in which the app
		// checks them.
		for (int field : fields) {
			type(order, field, "");
		}
		// Each pass submits, expects the refusal for field i, then fills that field, so the next
		// submit moves on to field i+1; after the sixth fill nothing is missing.
		for (int i = 0; i < fields.length; i++) {
			click(order, R.id.btnSubmitOrder);
			refused(refusals[i]);
			type(order, fields[i], "123456");
		}
		JSONObject placed = submit(order);
		// The stored order carries the invoice type the VAT choice maps to, and the typed tax
		// number as TaxpayerNo.
		assertEquals(35, placed.getInt("InvType"));
		assertEquals("123456", placed.getString("TaxpayerNo"));
	}

	@Test
	public void aCouponIsCheckedAppliedAndCancelled() throws Exception {
		OrderActivity order = checkout("P1001");
		click(order, R.id.llChooseCoupon);
		ChooseCoupon choose = next(order, ChooseCoupon.class);
		RadioGroup coupons = (RadioGroup) choose.findViewById(R.id.lvcouponList);
		waitFor(() -> coupons.getChildCount() > 0);
		assertEquals(4, coupons.getChildCount()); // neither the used nor the expired one
		// Submitting with no radio button checked and with an empty code are refused with
		// different messages.
		click(choose, R.id.btnSubmitCouponSelect);
		refused("请选择优惠卷。");
		click(choose, R.id.btnSubmitCouponInput);
		refused("请输入优惠券。");
		// Typed codes are checked against the server: C1005 is already used and C9999 does not
		// exist.
		type(choose, R.id.txtCoupon, "C1005");
		click(choose, R.id.btnSubmitCouponInput);
		refused("该优惠券已使用。");
		type(choose, R.id.txtCoupon, "C9999");
		click(choose, R.id.btnSubmitCouponInput);
		refused("优惠券不存在。");
		coupons.check(coupons.getChildAt(3).getId()); // 大额礼券 5000 元, more than the goods
		click(choose, R.id.btnSubmitCouponSelect);
		refused("下单失败，抵扣金额超过商品总价。");
		// A refused coupon leaves the cart's order without a coupon.
		assertNull(main.getCart().ShoppingOrder.CouponTicketInfo);
		coupons.check(coupons.getChildAt(1).getId()); // 满500减50
		click(choose, R.id.btnSubmitCouponSelect);
		returnTo(order, choose);
		assertEquals("满500减50", text(order, R.id.lblCoupon));
		// 满500减50 shows as a 50.00 deduction; cancelling restores the prompt and removes the
		// deduction line.
		assertTrue(text(order, R.id.lblOrderInfo).contains("优惠券抵扣：-￥ 50.00"));
		click(order, R.id.btnCancelCoupon);
		assertEquals("请选择或输入优惠券", text(order, R.id.lblCoupon));
		assertFalse(text(order, R.id.lblOrderInfo).contains("优惠券抵扣"));
		click(order, R.id.llChooseCoupon);
		choose = next(order, ChooseCoupon.class);
		// An accepted typed code returns to the order screen just as a selected one does.
		type(choose, R.id.txtCoupon, "C1002");
		click(choose, R.id.btnSubmitCouponInput);
		returnTo(order, choose);
		returnTo(order, chooseAddress(order, 0));
		chooseCarrierAndPayment(order, 0, 0);
		// 2561.00 is the total expected with C1002, the row 0 carrier and the row 0 payment on the
		// single phone.
		assertTrue(text(order, R.id.lblOrderInfo).endsWith("订单总计：￥ 2561.00"));
		JSONObject placed = submit(order);
		assertEquals("C1002", placed.getString("CouponNo"));
		// Placing the order records the coupon on it and sets the coupon's own Status to 2.
		assertEquals("2", shop.find("coupons", "CouponNo", "C1002", "").getString("Status"));
	}

	@Test
	public void pointsAreCheckedThenUsed() throws Exception {
		shop.find("products", "ProductNo", "P1007", "").put("IsUseBonus", "1.0").put("PerBouns", 500); // more than its price: it counts none
		OrderActivity order = checkout("P1004", "P1004", "P1007"); // the earphones' points count for both units
		// The user holds 3000 points; the two earphones allow 300 each, 600 in all, and P1007 adds
		// none, so 600 is the cap.
		assertEquals("本次已使用0积分\n您当前还有3000积分\n本次最多可以使用600积分", text(order, R.id.tvIntegral));
		// Each pair is an input and its refusal: empty is not a number, 3300 exceeds the 3000
		// held, 900 exceeds the 600 cap, and 500 is not a multiple of 300.
		String[][] refusals = { { "", "积分请输入大于等于0的数字。" }, { "3300", "您的积分不足。" }, { "900", "积分请输入大于等于0并且小于等于600的数字。" },
				{ "500", "积分请输入300的倍数。" } };
		for (String[] refusal : refusals) {
			type(order, R.id.etIntegral, refusal[0]);
			click(order, R.id.btnIntegral);
			refused(refusal[1]);
		}
		type(order, R.id.txtInvTitle, "乐购贸易有限公司");
		type(order, R.id.etIntegral, "600");
		click(order, R.id.btnIntegral);
		// 600 points are accepted, the held count drops to 3000 - 600 = 2400, and 20.00 is taken
		// off, the 300-points-to-10-yuan rate the product page shows.
		waitFor(() -> text(order, R.id.tvIntegral).startsWith("本次已使用600积分\n您当前还有2400积分"));
		assertTrue(text(order, R.id.lblOrderInfo).contains("积分抵扣：-￥ 20.00"));
		click(order, R.id.btnCancelIntegral);
		assertTrue(text(order, R.id.tvIntegral).startsWith("本次已使用0积分"));
		// Cancelling sets the used points back to 0, but the deduction line stays at 0.00.
		assertTrue(text(order, R.id.lblOrderInfo).contains("积分抵扣：-￥ 0.00"));
		type(order, R.id.etIntegral, "600");
		click(order, R.id.btnIntegral);
		waitFor(() -> text(order, R.id.tvIntegral).startsWith("本次已使用600积分"));
		ChooseShippingAddressActivity choose = chooseAddress(order, 0);
		dialog("已经赠完").getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the earphones' case
		returnTo(order, choose);
		chooseCarrierAndPayment(order, 0, 0);
		// 1259.00 is the total expected after the 20.00 point deduction with the row 0 carrier and
		// payment.
		assertTrue(text(order, R.id.lblOrderInfo).endsWith("订单总计：￥ 1259.00"));
		JSONObject placed = submit(order);
		// The order stores 600 points, the first item carries all 600 as BonusUsed, and the user's
		// MenBonus on the server falls to 2400.
		assertEquals(600, placed.getInt("Bonus"));
		assertEquals(600, placed.getJSONArray("Items").getJSONObject(0).getInt("BonusUsed"));
		assertEquals(2400, shop.find("users", "UserID", "U1001", "").getLong("MenBonus"));
	}
}
