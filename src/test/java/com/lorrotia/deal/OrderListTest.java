/*
 * Walks the logged-in order list from the account page. The test checks the first page of orders
 * and opens two of them. It loads the second page through one failed request, then cancels an
 * order from its detail page and checks that the list reloads from page one. It builds on
 * CheckoutSteps for shopping, clicking and logging in, and on shop.find to read what the server
 * stored. Rows are found by position, so the server's order sorting is part of what the test
 * expects.
 */
package com.lorrotia.deal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class OrderListTest extends CheckoutSteps {
	/**
	 * Reads one key from the Map the adapter holds at a position, so row data can be checked
	 * without the row view being laid out.
	 */
	static Object field(ListView orders, int position, String key) {
		return ((Map<?, ?>) orders.getItemAtPosition(position)).get(key);
	}

	OrderDetailActivity open(OrderListActivity list, ListView orders, int position) throws Exception {
		// performItemClick needs the row view, so the position must be among the laid-out
		// children; the detail page counts as loaded once its status text is non-empty.
		orders.performItemClick(orders.getChildAt(position), position, position);
		OrderDetailActivity detail = next(list, OrderDetailActivity.class);
		waitFor(() -> text(detail, R.id.txtOrderStatus).length() > 0);
		return detail;
	}

	@Test
	public void listsOpensCancelsAndPagesOrders() throws Exception {
		// shop() with no products gives an empty cart and a logged-out user, so the account page
		// asks for the login that logIn completes.
		shop();
		click(main, R.id.but5);
		click(main, R.id.llMyAccount);
		MyAccountActivity account = logIn(next(main, MyAccountActivity.class));
		click(account, R.id.btnOrderList);
		OrderListActivity list = next(account, OrderListActivity.class);
		ListView orders = (ListView) list.findViewById(R.id.lvOrderList);
		// More than two laid-out children is enough for open to click positions 1 and 2.
		waitFor(() -> orders.getAdapter() != null && orders.getChildCount() > 2);
		assertEquals("我的订单(11)", text(list, R.id.txtTopBarTitle));
		assertEquals(11, orders.getCount()); // the newest ten and the loading row
		assertEquals("SO20251111001", field(orders, 1, "SorderNo"));

		// Row 1 is the second newest order; its detail joins region, street, postcode, name and
		// phone into one address string and lists each product's gift under its name.
		OrderDetailActivity detail = open(list, orders, 1);
		assertEquals("已确认", text(detail, R.id.txtOrderStatus));
		assertEquals("北京市北京市朝阳区望京街道望京街 1 号\n100102,张三,13800000001", text(detail, R.id.txtShippingAddress));
		assertEquals("顺丰速运", text(detail, R.id.txtShippingType));
		assertEquals("网上支付", text(detail, R.id.txtPaymentType));
		assertEquals("￥ 411.00", text(detail, R.id.txtTotalAmount));
		assertEquals("蓝牙降噪耳机", text(row(detail, R.id.lvOrderProduct, 0), R.id.txtOrderProductName));
		assertEquals("赠品：\n1.耳机收纳包  [x2]", text(row(detail, R.id.lvOrderProduct, 0), R.id.lblGiftInfo));
		detail = open(list, orders, 2);
		assertEquals("已完成", text(detail, R.id.txtOrderStatus));
		// A completed order offers no cancel button.
		assertEquals(View.GONE, detail.findViewById(R.id.btnCancelOrder).getVisibility());

		// Selecting the last position, the loading row, scrolls the list to its end, which is what
		// asks for the next page.
		orders.setSelection(orders.getCount() - 1);
		waitFor(() -> orders.getLastVisiblePosition() == orders.getCount() - 1);
		scrollEndFailingOnce(orders, () -> message().contains("refused")); // page 2 fails, and is asked for again
		waitFor(() -> orders.getFooterViewsCount() == 0);
		// Page 2 holds one order, which takes the loading row's place, so the count stays at 11
		// and row 10 is the oldest order.
		assertEquals(11, orders.getCount());
		assertEquals("SO20251015001", field(orders, 10, "SorderNo"));
		// The app names the page it loaded in a toast.
		assertEquals("第2页", ShadowToast.getTextOfLatestToast());

		detail = open(list, orders, 10);
		// Cancelling asks for confirmation first; after the positive answer the test returns to
		// the list, which reloads from page one, as the toast and the ten rows show.
		click(detail, R.id.btnCancelOrder);
		dialog(detail.getString(R.string.order_detail_msg_whether_cancel)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		returnTo(list, detail);
		waitFor(() -> "第1页".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(10, orders.getCount()); // page 1 again
		assertEquals("SO20251114001", field(orders, 0, "SorderNo"));
		// The server's record of the cancelled order now has the status 订单取消.
		assertEquals("订单取消", shop.find("orders", "SorderNo", "SO20251015001", "").getString("Status"));
	}
}
