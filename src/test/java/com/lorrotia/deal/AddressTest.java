/*
 * Checks the shipping-address steps of checkout on the order screen that checkout opens for the
 * given products. It covers adding an address level by level, picking a self-fetch point, and the
 * stock and delivery-area checks on existing addresses. Each refusal is triggered and checked in
 * turn, so the arrays also pin the order in which the screens validate their fields.
 */
package com.lorrotia.deal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;

public class AddressTest extends CheckoutSteps {
	@Test
	public void addsANewAddressThroughTheRegionSpinners() throws Exception {
		OrderActivity order = checkout("P1005");
		click(order, R.id.llChooseAddress);
		ChooseShippingAddressActivity choose = next(order, ChooseShippingAddressActivity.class);
		assertEquals("北京市北京市朝阳区望京街道望京街 1 号", text(row(choose, R.id.lvExsitAddress, 0), R.id.txtAddress));
		click(choose, R.id.btnAddShippingAddress);
		AddShippingAddressActivity add = next(choose, AddShippingAddressActivity.class);
		Spinner[] regions = { (Spinner) add.findViewById(R.id.spnShippingProvince), (Spinner) add.findViewById(R.id.spnShippingCity),
				(Spinner) add.findViewById(R.id.spnShippingPrefecture), (Spinner) add.findViewById(R.id.spnShippingTown) };
		// The region spinners fill asynchronously, so the test waits for the provinces before
		// choosing.
		waitFor(() -> regions[0].getCount() == 5); // the four provinces under their prompt
		// The name goes empty, then too long at twelve characters, then valid; after that the
		// regions are refused next.
		String[][] steps = { { "", "姓名不能为空。" }, { "张三丰张三丰张三丰张三丰", "姓名超出长度限制。" }, { "王五", "请选择省、市、区、街/镇。" } };
		for (String[] step : steps) {
			type(add, R.id.txtShippingName, step[0]);
			click(add, R.id.ibTopBarComplite);
			refused(step[1]);
		}
		String[] refusals = { "请选择市、区、街/镇。", "请选择区、街/镇。", "请选择街/镇。", "详细地址不能为空。" };
		int[] choices = { 1, 1, 1, 2 }; // 北京市, 北京市, 朝阳区, 三里屯街道
		// Each choice loads the next level and shows its spinner. The refusal then names only the
		// levels still open, and after the town it names the detailed address.
		for (int level = 0; level < regions.length; level++) {
			select(regions[level], choices[level]);
			// At the town level no spinner lies below, so min keeps the index at 3 and the wait
			// falls on the town spinner itself.
			Spinner below = regions[Math.min(level + 1, 3)];
			waitFor(() -> below.getVisibility() == View.VISIBLE); // its places loaded
			click(add, R.id.ibTopBarComplite);
			refused(refusals[level]);
		}
		int[] fields = { R.id.txtDetailShippingAddress, R.id.txtPostCode, R.id.txtPostCode, R.id.txtCellPhone };
		// A five-digit post code is refused and the six-digit one accepted; "12345" is no phone
		// number.
		String[][] entries = { { "工体北路 6 号", "邮编不能为空。" }, { "10002", "邮编格式错误。" }, { "100027", "联系电话不能为空。" }, { "12345", "联系电话格式错误。" } };
		for (int i = 0; i < fields.length; i++) {
			type(add, fields[i], entries[i][0]);
			click(add, R.id.ibTopBarComplite);
			refused(entries[i][1]);
		}
		type(add, R.id.txtCellPhone, "13900000003");
		click(add, R.id.ibTopBarComplite);
		// Returning through both screens hands the new address to the order.
		returnTo(choose, add);
		returnTo(order, choose);
		assertEquals("北京市北京市朝阳区三里屯街道工体北路 6 号\n100027，王五，13900000003", text(order, R.id.lblShippingAddress));
		chooseCarrierAndPayment(order, 0, 0);
		assertTrue(text(order, R.id.lblOrderInfo).contains("运费：￥ 16.00")); // 2.1 kg
		assertTrue(text(order, R.id.lblOrderInfo).contains("折扣：-￥ 16.00")); // 顺丰 is free above 5000
		assertTrue(text(order, R.id.lblOrderInfo).endsWith("订单总计：￥ 5499.00"));
		JSONObject placed = submit(order);
		// The town chosen in the spinner reaches the submitted order.
		assertEquals(2010102, placed.getInt("Town"));
		// The new address is stored exactly once in the test shop.
		assertEquals(1, shop.where("addresses", "ReceiveName", "王五").length());
	}

	@Test
	public void choosesASelfFetchPoint() throws Exception {
		OrderActivity order = checkout("P1001", "P1012");
		returnTo(order, chooseAddress(order, 0));
		chooseCarrierAndPayment(order, 0, 3);
		assertEquals("邮局汇款", text(order, R.id.lblPaymentType));
		click(order, R.id.llChooseAddress);
		ChooseShippingAddressActivity choose = next(order, ChooseShippingAddressActivity.class);
		assertEquals(View.VISIBLE, choose.findViewById(R.id.btnChooseSelfFetchAddress).getVisibility());
		click(choose, R.id.btnChooseSelfFetchAddress);
		ChooseSelfFetchAddressActivity selfFetch = next(choose, ChooseSelfFetchAddressActivity.class);
		assertEquals("买家一号", text(selfFetch, R.id.txtShippingName));
		assertEquals("望京街 8 号", text(row(selfFetch, R.id.lvSelfFetchAddress, 0), R.id.txtSelfFetchAddress));
		// Each row fills in name and phone, then taps the first point, which runs the checks. The
		// last row leaves the name as 王五.
		String[][] steps = { { "", "13800000001", "收货人姓名不能为空。" }, { "张三丰张三丰张三丰张三丰", "13800000001", "姓名超出长度限制。" },
				{ "王五", "", "收货人电话不能为空。" }, { "王五", "12345", "收货人电话格式错误。" } };
		for (String[] step : steps) {
			type(selfFetch, R.id.txtShippingName, step[0]);
			type(selfFetch, R.id.txtShippingTel, step[1]);
			row(selfFetch, R.id.lvSelfFetchAddress, 0).performClick();
			refused(step[2]);
		}
		type(selfFetch, R.id.txtShippingTel, "13900000003");
		row(selfFetch, R.id.lvSelfFetchAddress, 0).performClick();
		returnTo(choose, selfFetch);
		returnTo(order, choose);
		assertEquals("望京自提点\n望京街 8 号\n王五,13900000003", text(order, R.id.lblShippingAddress));
		assertEquals("客户自提", text(order, R.id.lblShippingWay));
		assertEquals("请选择支付方式", text(order, R.id.lblPaymentType)); // chosen again among self-fetch's
		// Self-fetch sets the shipping way itself, so its row is disabled.
		assertFalse(order.findViewById(R.id.llShippingWay).isEnabled());
		click(order, R.id.llPaymentType);
		PaymentTypeActivity payment = next(order, PaymentTypeActivity.class);
		assertEquals("货到付款", text(row(payment, R.id.lvPaymentType, 2), R.id.lblTitle)); // and no 邮局汇款 for self-fetch
		assertEquals(3, ((ViewGroup) payment.findViewById(R.id.lvPaymentType)).getChildCount());
		row(payment, R.id.lvPaymentType, 0).performClick();
		returnTo(order, payment);
		JSONObject placed = submit(order);
		// The order carries the point's id, and its address as the receiving address.
		assertEquals(11, placed.getInt("SelfGetId"));
		assertEquals(2, placed.getInt("PaymentId"));
		assertEquals("望京街 8 号", placed.getString("ReceiveAddr"));
	}

	@Test
	public void stockValidityAndAreaAreChecked() throws Exception {
		OrderActivity order = checkout("P1004", "P1005");
		ChooseShippingAddressActivity choose = chooseAddress(order, 1); // 上海, whose warehouse has no laptop
		dialog("以下商品在您选择的地区无货：\n1.轻薄笔记本 14 英寸").getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 选择其他地址
		// Choosing another address leaves the cart's address without a DC.
		assertNull(main.getCart().ShippingAddress.DC);
		// Row 3 is refused as an invalid shipping address.
		row(choose, R.id.lvExsitAddress, 3).performClick();
		refused(choose.getString(R.string.shipping_address_is_novalid));
		row(choose, R.id.lvExsitAddress, 2).performClick(); // 西藏: the laptop, but none of the gift
		// Continuing with the gift gone removes it from the cart line's presents.
		dialog("以下赠品在您选择的地区已经赠完，是否继续购买？\n1.耳机收纳包").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		returnTo(order, choose);
		@SuppressWarnings("unchecked")
		ArrayList<HashMap<String, Object>> presents = (ArrayList<HashMap<String, Object>>) main.getCart().getCartItemList().get(0).get("Present");
		assertTrue(presents.isEmpty());
		assertTrue(text(order, R.id.lblShippingAddress).startsWith("西藏自治区拉萨市城关区"));
		click(order, R.id.llShippingWay);
		ShoppingWayActivity way = next(order, ShoppingWayActivity.class);
		// The shipping-way screen refuses an address outside its area and closes once the message
		// is confirmed.
		dialog("收货地址不在配送区域内,请重新选择收货地址。").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(way::isFinishing);
	}
}
