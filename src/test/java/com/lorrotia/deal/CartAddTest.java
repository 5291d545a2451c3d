/*
 * Checks the add-to-cart rules through ProductInfo, ProductSearchListActivity and direct addToCart
 * calls, all on the one cart that MainActivity holds in each test. cart() starts MainActivity
 * lazily so every helper shares that cart, open launches a product screen and waits for its
 * product map, tap clicks a button and returns whichever toast or dialog answers it, and lines
 * renders the cart for comparison. Each test builds its cart step by step, so the order of its
 * adds and refusals decides the final list it asserts.
 */
package com.lorrotia.deal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrotia.deal.entity.CartInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The rules of CartInfo.addToCart, met through the product screens. */
public class CartAddTest extends AppTestBase {
	/**
	 * Null until the first cart() call; JUnit makes a new instance for each test method, so
	 * MainActivity starts once per test.
	 */
	private MainActivity main;

	private CartInfo cart() throws Exception {
		if (main == null) {
			main = startMain();
		}
		return main.getCart();
	}

	private ProductInfo open(String productNo) throws Exception {
		// Called only so MainActivity, and with it the emptied cart, exists before the product
		// screen starts.
		cart();
		final ProductInfo product = launch(ProductInfo.class, new Intent().putExtra("ProductNo", productNo));
		// The product map arrives from the shop on a request thread, and the button's rules need
		// it first.
		waitFor(() -> product.productInfoEntity.getProductInfoMap() != null);
		return product;
	}

	/** Taps the button; the answer is the dialog's message or the toast's text. */
	private static String tap(View button) throws Exception {
		// Both are reset so the wait below cannot be met by a toast or dialog left from an earlier
		// tap.
		ShadowToast.reset();
		ShadowDialog.reset();
		button.performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null || ShadowDialog.getLatestDialog() != null);
		// A toast wins when both exist; a dialog answer assumes an AlertDialog.
		return ShadowToast.getTextOfLatestToast() != null ? ShadowToast.getTextOfLatestToast()
				: shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	private List<String> lines() throws Exception {
		List<String> lines = new ArrayList<String>();
		for (HashMap<String, Object> line : cart().getCartItemList()) {
			// For example, product P1008 with quantity 1 gives "P1008×1".
			lines.add(line.get("ProductNo") + "×" + line.get("Quantity"));
		}
		return lines;
	}

	@Test
	public void giftsAndSoldOutGoodsCannotBeAddedAndFlashSaleGoodsOnlyOnce() throws Exception {
		ProductInfo gift = open("P9002");
		assertEquals(View.GONE, gift.findViewById(R.id.btnProductInfoCommit).getVisibility());
		final String[] answer = new String[1];
		// With the commit button hidden, the refusal is reached by calling addToCart directly; the
		// one-element array lets the lambda store the answer, since it cannot assign a local.
		cart().addToCart(gift, gift.productInfoEntity.getProductInfoMap(), result -> answer[0] = result);
		assertEquals("赠品无法直接添加到购物车。", answer[0]);
		assertFalse(open("P1002").findViewById(R.id.btnProductInfoCommit).isEnabled());
		ProductInfo nuts = open("P1008");
		assertEquals("抢购价：￥ 99.00", ((TextView) nuts.findViewById(R.id.txtProductInfoSalePrice1)).getText().toString());
		assertEquals("添加购物车成功！", tap(nuts.findViewById(R.id.btnProductInfoCommit)));
		// A second add of the same flash-sale product is refused once it is in the cart at
		// quantity 1.
		assertEquals("抢购商品 “每日坚果 30 袋” 只能购买 1 个！", tap(nuts.findViewById(R.id.btnProductInfoCommit)));
		ProductInfo phone = open("P1001"); // a refused add leaves its gifts as they were
		assertEquals("添加购物车成功！", tap(phone.findViewById(R.id.btnProductInfoCommit)));
		// A null answer means the update went through; at 10 the phone has reached its limit, so
		// the next add is refused.
		assertEquals(null, cart().updateItemQuantity("P1001", 10));
		assertEquals("商品 “星辰 X1 智能手机 64G” 限购 10 个！", tap(phone.findViewById(R.id.btnProductInfoCommit)));
		// Index 1 is P1001 because P1008 was added first.
		for (Object present : (List<?>) cart().getCartItemList().get(1).get("Present")) {
			assertEquals(10, ((HashMap<?, ?>) present).get("PdtNum"));
		}
		assertEquals("[P1008×1, P1001×10]", lines().toString());
	}

	@Test
	public void theShopsLimitPerProductAndTheCapOf9999() throws Exception {
		cart();
		Intent intent = new Intent().putExtra("act", "category").putExtra("CategoryID", 40101);
		final ProductSearchListActivity laptops = launch(ProductSearchListActivity.class, intent);
		final ListView list = (ListView) laptops.findViewById(R.id.lvProductSearch);
		waitFor(() -> list.getVisibility() == View.VISIBLE);
		// the list carries no limit: the cart asks the shop for it
		View add = list.getAdapter().getView(0, null, list).findViewById(R.id.btnSearchAddToCart);
		// With the shop down nothing is added, as the empty list asserted next shows.
		shop.stop(); // the gift lookup fails: the add stops at its message
		assertEquals(main.getString(R.string.common_msg_network_error), tap(add));
		assertEquals("[]", lines().toString());
		startShop();
		assertEquals("添加购物车成功！", tap(add));
		assertEquals("添加购物车成功！", tap(add));
		// Two adds reach this product's limit of 2, which the shop supplies, so the third is
		// refused.
		assertEquals("商品 “轻薄笔记本 14 英寸” 限购 2 个！", tap(add));
		ProductInfo cleanser = open("P1012"); // no limit of its own
		assertEquals("添加购物车成功！", tap(cleanser.findViewById(R.id.btnProductInfoCommit)));
		// With the two laptops the cart then holds 2 + 9997 = 9999 items, so any further add, of
		// this product or P1003, exceeds the 9999 cap.
		assertEquals(null, cart().updateItemQuantity("P1012", 9997));
		assertEquals("每单商品最多只能购买 9999 个！", tap(cleanser.findViewById(R.id.btnProductInfoCommit)));
		assertEquals("每单商品最多只能购买 9999 个！", tap(open("P1003").findViewById(R.id.btnProductInfoCommit)));
		assertEquals("[P1005×2, P1012×9997]", lines().toString());
	}

	@Test
	public void mixingOrdinaryGoodsAndAGroupBuyIsConfirmedFirst() throws Exception {
		HashMap<String, Object> deal = new HashMap<String, Object>();
		// Key and value pairs, copied into the map by the loop below, describing group-buy deal 3
		// for P1007.
		Object[] fields = { "TuanId", 3, "ProductNo", "P1007", "ProductName", "智能电饭煲 4L", "ProductUnit", "台", "ProductWeight", 4.5,
				"SalePrice", 399, "MaxQtyPerOrder", 2, "TuanMaxordercount", 100, "PurchasedQty", 0, "IsOverQty", 0, "GroupId", 1,
				"ImageName", "", "IsExpired", 0, "IsFreeFreight", 0, "IsCod", 0, "AttachmentFlag", "N", "IsVatInv", 1, "Present", "" };
		for (int i = 0; i < fields.length; i += 2) {
			deal.put((String) fields[i], fields[i + 1]);
		}
		// The empty callback ignores the answer; the cart lines are checked instead.
		cart().addToCart(main, deal, result -> {
		});
		ProductInfo cable = open("P1003");
		// Adding an ordinary product while a group buy is in the cart asks for confirmation first.
		assertEquals(main.getString(R.string.cart_msg_addToCartTipsOfGeneralGoods), tap(cable.findViewById(R.id.btnProductInfoCommit)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The negative answer leaves the group-buy line alone.
		assertEquals("[P1007×1]", lines().toString());
		tap(cable.findViewById(R.id.btnProductInfoCommit));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the positive answer the ordinary product replaces the group buy, and WapTuanId
		// goes back to -1.
		waitFor(() -> lines().toString().equals("[P1003×1]"));
		assertEquals(-1, cart().ShoppingOrder.WapTuanId);
		cart().addToCart(main, deal, result -> {
		});
		// Adding the group buy over ordinary goods asks again, with its own message.
		assertEquals(main.getString(R.string.cart_msg_addToCartTipsOfMoreTuan),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> lines().toString().equals("[P1007×1]"));
		// Confirming replaces the cart with P1007 and sets WapTuanId to the deal's TuanId, 3.
		assertEquals(3, cart().ShoppingOrder.WapTuanId);
	}
}
