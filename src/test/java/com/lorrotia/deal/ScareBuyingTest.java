/*
 * Runs the flash-sale page, which the third bottom button opens, against the test shop server and
 * checks its list, its add buttons and its category strip. Rows are found by their text through
 * CartTest's helpers. Several tests change a scareBuying record through shop.find, before or
 * during the run, to set an offer's end date or price. sale waits for the strip before it opens
 * the page, while the tests that skip sale look only at the list. The timing tests work from the
 * real clock: an offer with under a minute left shows no time left and cannot be added.
 */
package com.lorrotia.deal;

import static com.lorrotia.deal.CartTest.find;
import static com.lorrotia.deal.CartTest.row;
import static com.lorrotia.deal.CartTest.show;
import static com.lorrotia.deal.CartTest.showAgainLater;
import static com.lorrotia.deal.CartTest.tap;
import static com.lorrotia.deal.CartTest.texts;
import static com.lorrotia.deal.CartTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Timer;
import java.util.TimerTask;

/** The flash-sale page: its sales, its category strip and its list. */
public class ScareBuyingTest extends AppTestBase {
	/** The flash-sale page once its category strip is built, showing the first page of the sale. */
	private MainActivity sale() throws Exception {
		MainActivity main = startMain();
		// The strip is filled only once the shop's answer arrives; waiting for it here means that
		// later assertions on the strip see its counts.
		waitFor(() -> ((ViewGroup) main.findViewById(R.id.row_category)).getChildCount() > 0);
		show(main, R.id.but3);
		return main;
	}

	@Test
	public void listsTheSaleAddsAnOfferOnlyOnceAndOpensItsProduct() throws Exception {
		MainActivity main = sale();
		ListView offers = (ListView) main.findViewById(R.id.lvProductList);
		View nuts = row(offers, "1.每日坚果 30 袋");
		// texts joins a row's visible texts with |, so this prefix pins the name, the market price
		// and the sale price in that order.
		assertTrue(texts(nuts).startsWith("1.每日坚果 30 袋|市场价：￥ 129.00|抢购价：￥ 79.00|剩余时间："));
		// The strip counts six offers in this sale, but only five rows come on the first page; the
		// sixth arrives by scrolling.
		assertEquals(5, offers.getCount() - offers.getFooterViewsCount());
		// The second tap on the same offer is refused with the one-per-order toast, so the cart
		// total checked below stays at one unit's 79.
		for (String result : new String[] { "抢购商品添加成功！", "抢购商品 “每日坚果 30 袋” 只能购买 1 个！" }) {
			nuts.findViewById(R.id.btnAddToCart).performClick();
			waitFor(() -> result.equals(toast()));
		}
		assertEquals(79.0, main.getCart().getItemTotalAmount(), 0);

		tap(row(offers, "2.星辰 X1 智能手机 64G"));
		IntentForResult product = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ProductInfo.class.getName(), product.intent.getComponent().getClassName());
		assertEquals("P1001", product.intent.getStringExtra("ProductNo"));
		// The product must be opened for result with PRODUCTDETAIL_REQUEST_CODE.
		assertEquals(MainActivity.PRODUCTDETAIL_REQUEST_CODE, product.requestCode);
	}

	@Test
	public void anOfferEndingWithinAMinuteCannotBeAdded() throws Exception {
		// Offer 1 ends 30 s from now, which is under a minute, so its row shows no time left and
		// its add button is disabled.
		shop.find("scareBuying", "Id", 1, "").put("EndDate", System.currentTimeMillis() + 30000);
		MainActivity main = startMain();
		show(main, R.id.but3);
		View nuts = row((ListView) main.findViewById(R.id.lvProductList), "每日坚果 30 袋");
		assertFalse(texts(nuts).contains("剩余时间"));
		assertFalse(nuts.findViewById(R.id.btnAddToCart).isEnabled());
	}

	@Test
	public void anOfferShownAgainShowsTheTimeLeftThen() throws Exception {
		// With the offer ending 62 s away, the row first reads 0天0小时1分. After the 3 s wait, about
		// 59 s are left, which is below a minute, so binding the row again drops the time left.
		shop.find("scareBuying", "Id", 1, "").put("EndDate", System.currentTimeMillis() + 62000);
		ListView offers = (ListView) sale().findViewById(R.id.lvProductList);
		View nuts = row(offers, "1.每日坚果 30 袋");
		assertTrue(texts(nuts).contains("剩余时间：0天0小时1分"));
		long later = System.currentTimeMillis() + 3000;
		waitFor(() -> System.currentTimeMillis() > later);
		offers.getAdapter().getView(0, nuts, offers); // bound again, as on scrolling back
		assertFalse(texts(nuts).contains("剩余时间"));
	}

	@Test
	public void theSaleShownAgainHalfAMinuteLaterIsLoadedAgain() throws Exception {
		MainActivity main = sale();
		ListView offers = (ListView) main.findViewById(R.id.lvProductList);
		row(offers, "抢购价：￥ 79.00");
		// The price is changed in the shop's data after the first load, so only a fresh load can
		// show 69.
		shop.find("scareBuying", "Id", 1, "").put("ScarePrice", 69);
		showAgainLater(main, R.id.but3, 2);
		row(offers, "抢购价：￥ 69.00");
	}

	@Test
	public void closingTheAppStopsTheTickers() throws Exception {
		MainActivity main = startMain();
		show(main, R.id.but2);
		row((ListView) main.findViewById(R.id.lstRightnow), "星辰手机团购");
		show(main, R.id.but3);
		row((ListView) main.findViewById(R.id.lvProductList), "1.每日坚果 30 袋");
		// Children 1 and 2 of vfBodyShow are the pages of but2 and but3, and both were shown and
		// listed above before their timers are read.
		Timer[] tickers = { ((GroupLayout) main.vfBodyShow.getChildAt(1)).timer, ((ScareBuyingLayout) main.vfBodyShow.getChildAt(2)).timer };
		destroy(main);
		for (Timer ticker : tickers) {
			// java.util.Timer throws IllegalStateException from schedule once it has been
			// cancelled, so a throw from each timer proves that destroy cancelled both.
			try {
				ticker.schedule(new TimerTask() {
					public void run() {
					}
				}, 0);
				fail("the ticker still runs");
			} catch (IllegalStateException cancelled) {
			}
		}
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPage() throws Exception {
		ListView offers = (ListView) sale().findViewById(R.id.lvProductList);
		row(offers, "1.每日坚果 30 袋");
		// setSelection only moves the list. The page's own scroll listener is then called with
		// SCROLL_STATE_IDLE, as happens when the user stops scrolling at the end.
		offers.setSelection(offers.getCount() - 1);
		waitFor(() -> offers.getLastVisiblePosition() == offers.getCount() - 1);
		shadowOf(offers).getOnScrollListener().onScrollStateChanged(offers, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		row(offers, "6.中性笔 12 支装");
		// Page 2 brings the sixth offer, and once all six are loaded the footer is gone.
		assertEquals("第2页", toast());
		assertEquals(0, offers.getFooterViewsCount());
	}

	@Test
	public void theStripCountsEachSaleAndFiltersItAndEndedOffersCannotBeAdded() throws Exception {
		MainActivity main = sale();
		View strip = main.findViewById(R.id.row_category);
		ListView offers = (ListView) main.findViewById(R.id.lvProductList);
		find(strip, "全部分类(6)");
		// 3+1+0+2+0 = 6: the counts of the categories add up to the total, and a category with no
		// offers cannot be tapped.
		assertTrue(texts(strip).startsWith("全部分类(6)|手机数码(3)|电脑办公(1)|家用电器(0)|食品饮料(2)|服饰鞋包(0)|"));
		assertFalse(find(strip, "家用电器(0)").isEnabled());

		// Tapping a category filters the list to its three offers.
		find(strip, "手机数码(3)").performClick();
		row(offers, "1.星辰 X1 智能手机 64G");
		assertEquals(3, offers.getCount() - offers.getFooterViewsCount());

		// The RightNow sale has its own offers and counts: 2 in all, one appliance and one food.
		main.findViewById(R.id.button_scarebuying_rightnow).performClick();
		row(offers, "1.智能电饭煲 4L");
		assertTrue(texts(strip).startsWith("全部分类(2)|手机数码(0)|电脑办公(0)|家用电器(1)|食品饮料(1)|"));

		// A finished offer is listed, but it can be neither added nor opened: tapping it starts no
		// activity.
		main.findViewById(R.id.button_scarebuying_finished).performClick();
		View ended = row(offers, "1.星辰 X1 Pro 智能手机 128G");
		assertFalse(ended.findViewById(R.id.btnAddToCart).isEnabled());
		tap(ended);
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}
}
