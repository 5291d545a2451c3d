package com.lorrotia.deal;

import static com.lorrotia.deal.CartTest.main;
import static com.lorrotia.deal.CartTest.row;
import static com.lorrotia.deal.CartTest.show;
import static com.lorrotia.deal.CartTest.tap;
import static com.lorrotia.deal.CartTest.texts;
import static com.lorrotia.deal.CartTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The flash-sale page without its category strip, which comes from the catalogue's services. */
public class ScareBuyingTest extends AppTestBase {
	@Test
	public void listsTheSaleAddsAnOfferOnlyOnceAndOpensItsProduct() throws Exception {
		MainActivity main = main(this);
		show(main, R.id.but3);
		ListView offers = (ListView) main.findViewById(R.id.lvProductList);
		View nuts = row(offers, "1.每日坚果 30 袋");
		assertTrue(texts(nuts).startsWith("1.每日坚果 30 袋|市场价：￥ 129.00|抢购价：￥ 79.00|剩余时间："));
		assertEquals(5, offers.getCount() - offers.getFooterViewsCount());
		for (String result : new String[] { "抢购商品添加成功！", "抢购商品 “每日坚果 30 袋” 只能购买 1 个！" }) {
			nuts.findViewById(R.id.btnAddToCart).performClick();
			waitFor(() -> result.equals(toast()));
		}
		assertEquals(79.0, main.getCart().getItemTotalAmount(), 0);

		tap(row(offers, "2.星辰 X1 智能手机 64G"));
		IntentForResult product = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ProductInfo.class.getName(), product.intent.getComponent().getClassName());
		assertEquals("P1001", product.intent.getStringExtra("ProductNo"));
		assertEquals(MainActivity.PRODUCTDETAIL_REQUEST_CODE, product.requestCode);
	}

	@Test
	public void anOfferEndingWithinAMinuteCannotBeAdded() throws Exception {
		shop.find("scareBuying", "Id", 1, "").put("EndDate", System.currentTimeMillis() + 30000);
		MainActivity main = main(this);
		show(main, R.id.but3);
		View nuts = row((ListView) main.findViewById(R.id.lvProductList), "每日坚果 30 袋");
		assertFalse(texts(nuts).contains("剩余时间"));
		assertFalse(nuts.findViewById(R.id.btnAddToCart).isEnabled());
	}
}
