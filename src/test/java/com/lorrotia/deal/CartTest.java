/*
 * Drives the cart page of MainActivity and supplies, through static methods, the helpers
 * GroupBuyTest imports. show clicks a bottom button and pumps the looper, row and find wait until
 * a list row or TextView with the given text exists, texts flattens a view tree into "text|"
 * pieces for the assertions, and answer clicks a button of the latest dialog. Tests fill the cart
 * by adding a group-buy deal from the second page and then showing the fourth, so the cart's
 * contents follow the shop's deal data.
 */
package com.lorrotia.deal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrotia.deal.ui.LinearLayoutListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class CartTest extends AppTestBase {
	static void show(MainActivity main, int button) throws Exception {
		// One looper pass after the click runs the page switch and anything it posts.
		main.findViewById(button).performClick();
		waitFor(() -> true);
	}

	/** Shows the home page, then the page again half a minute on, when it may load anew. */
	static void showAgainLater(MainActivity main, int button, int page) throws Exception {
		show(main, R.id.but1);
		// Sets the page's lastbindingDate field back 30 000 ms by reflection instead of waiting;
		// showing the home page first makes the next click a switch back to this page.
		ReflectionHelpers.setField(main.vfBodyShow.getChildAt(page), "lastbindingDate", System.currentTimeMillis() - 30000);
		show(main, button);
	}

	/** The row of the list that shows the text, once the list has it. */
	static View row(ViewGroup list, String text) throws Exception {
		View[] found = new View[1];
		waitFor(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				// Each looper pass rescans every child and keeps the last match, so rows that
				// arrive with a late load are found.
				if (texts(list.getChildAt(i)).contains(text)) {
					found[0] = list.getChildAt(i);
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The view under the root that shows just the text, once it does. */
	static TextView find(View root, String text) throws Exception {
		TextView[] found = new TextView[1];
		// The assignment inside the lambda hands the match out through the array, since a lambda
		// cannot set a local.
		waitFor(() -> (found[0] = find(root, text, null)) != null);
		return found[0];
	}

	private static TextView find(View view, String text, TextView found) {
		// The view is checked before its children, so a matching TextView is returned at once.
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			// Once a child's subtree has matched, found stays set and later children are not
			// searched, making this a depth-first search for the first match.
			found = found != null ? found : find(((ViewGroup) view).getChildAt(i), text, null);
		}
		return found;
	}

	/** A tap of the finger on the view. */
	static void tap(View view) throws Exception {
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart go through the view's touch handling,
		// unlike performClick.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		waitFor(() -> true);
	}

	static String texts(View view) {
		// A layout holding TextViews "A" and "B" gives "A|B|"; EditTexts are TextViews too, which
		// is why the quantity field's "1|" follows the price in the cart assertions.
		String text = view instanceof TextView ? ((TextView) view).getText() + "|" : "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			text += texts(((ViewGroup) view).getChildAt(i));
		}
		return text;
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Answers the dialog on screen with its button. */
	static void answer(int which) throws Exception {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(which).performClick();
		waitFor(() -> true);
	}

	/** Adds the phone deal from the group-buy page, then shows the cart page. */
	private static void addPhoneDeal(MainActivity main) throws Exception {
		show(main, R.id.but2);
		// row waits for this deal, since the group-buy list loads from the shop.
		row((ListView) main.findViewById(R.id.lstRightnow), "星辰手机团购").findViewById(R.id.btnAddTuanToCart).performClick();
		waitFor(() -> "团购商品添加成功！".equals(toast()));
		show(main, R.id.but4);
	}

	@Test
	public void showsTheLinesChangesAQuantityAndGoesToCheckout() throws Exception {
		MainActivity main = startMain();
		show(main, R.id.but4);
		// An empty cart answers with a toast and shows the shopping tips.
		assertEquals("购物车是空的。", toast());
		TextView tips = (TextView) main.findViewById(R.id.lblShoppingTips);
		assertEquals(View.VISIBLE, tips.getVisibility());
		assertEquals(main.getString(R.string.cart_msg_shopping_before_tips), tips.getText().toString());

		addPhoneDeal(main);
		LinearLayoutListView lines = (LinearLayoutListView) main.findViewById(R.id.lvCartItem);
		View line = row(lines, "星辰 X1 智能手机 64G");
		// The line lists attachments, then gifts, then the unit price, then the quantity field's
		// text.
		assertTrue(texts(line).contains("附件：\n1.原装充电器  [x1]|赠品：\n1.手机保护壳  [x1]|￥ 2299.00|1|"));
		assertEquals("￥ 2299.00", ((TextView) main.findViewById(R.id.lblProductTotal)).getText().toString());

		((EditText) line.findViewById(R.id.txtProductQuantity)).setText("2");
		main.findViewById(R.id.btnUpdateQuantity).performClick();
		assertEquals("商品数量已更新。", toast());
		// Quantity 2 at 2299.00 each gives 4598.00.
		assertEquals("￥ 4598.00", ((TextView) main.findViewById(R.id.lblProductTotal)).getText().toString());
		assertTrue(texts(lines).contains("[x2]"));

		main.findViewById(R.id.btnCartNavigatorGoPay).performClick();
		// Checkout is started for a result with ORDER_REQUEST_CODE, so MainActivity hears back
		// when the order screen ends.
		IntentForResult order = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(OrderActivity.class.getName(), order.intent.getComponent().getClassName());
		assertEquals(MainActivity.ORDER_REQUEST_CODE, order.requestCode);

		lines.getChildAt(0).findViewById(R.id.btnDeleteCartItem).performClick();
		assertEquals(main.getString(R.string.cart_msg_whether_delete_cartitem), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, lines.getChildCount());
		assertEquals("购物车已清空。", toast());
		assertEquals(main.getString(R.string.cart_msg_shopping_after_tips), tips.getText().toString());
	}

	@Test
	public void refusesWrongQuantitiesAndRemovesTheLineAtZero() throws Exception {
		MainActivity main = startMain();
		addPhoneDeal(main);
		EditText quantity = (EditText) main.findViewById(R.id.txtProductQuantity);
		// Each pair is an input and the toast it must bring; "3" exceeds the deal's limit of 2,
		// and the loop checks every refusal leaves the quantity at 1.
		String[][] refusals = { { "", "请输入购买数量。" }, { "02", "购买数量不能以 0 开头。" }, { "3", "该团购商品限购 2 个！" } };
		for (String[] refusal : refusals) {
			quantity.setText(refusal[0]);
			main.findViewById(R.id.btnUpdateQuantity).performClick();
			assertEquals(refusal[1], toast());
			assertEquals(1, main.getCart().getCartItemList().get(0).get("Quantity"));
		}
		// Zero is not refused: it removes the line, emptying the cart.
		quantity.setText("0");
		main.findViewById(R.id.btnUpdateQuantity).performClick();
		assertEquals("购物车已清空。", toast());
		assertEquals(0, main.getCart().getCartItemCount());
	}

	@Test
	public void listsEachAttachmentAndGiftOnce() throws Exception {
		// a present of another type, after the gift, adds no line
		shop.find("products", "ProductNo", "P1004", "").getJSONArray("Presents").put(new JSONObject().put("ProductNo", "P9002").put("PType", "S").put("PdtNum", 1));
		MainActivity main = startMain();
		ProductInfo info = launch(ProductInfo.class, new Intent(main, ProductInfo.class).putExtra("ProductNo", "P1004"));
		// The button gets its listener only once the product has loaded, so clicking earlier would
		// do nothing.
		waitFor(() -> info.findViewById(R.id.btnProductInfoCommit).hasOnClickListeners());
		info.findViewById(R.id.btnProductInfoCommit).performClick();
		show(main, R.id.but4);
		assertEquals("赠品：\n1.耳机收纳包  [x2]|", texts(main.findViewById(R.id.lvPresent)));
	}

	@Test
	public void removesAGiftAfterConfirming() throws Exception {
		MainActivity main = startMain();
		addPhoneDeal(main);
		// Tapping a gift row asks before removing it; only the attachment remains afterwards.
		row((ViewGroup) main.findViewById(R.id.lvPresent), "手机保护壳").performClick();
		assertEquals(main.getString(R.string.cart_msg_whether_delete_present), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("附件：\n1.原装充电器  [x1]|", texts(main.findViewById(R.id.lvPresent)));
		assertEquals(R.drawable.bt4_2, shadowOf(main.findViewById(R.id.but4).getBackground()).getCreatedFromResId());
	}
}
