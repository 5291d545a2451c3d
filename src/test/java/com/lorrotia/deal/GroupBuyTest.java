/*
 * Covers the group-buy page of MainActivity and the TuanInfo and ChooseTuanspecifica screens it
 * opens, using CartTest's helpers and AppTestBase's lifecycle methods. Tests change deal records
 * on the shop with shop.find, before or during a run, and read the effect in list rows, countdown
 * text or the cart. Screens started for a result are followed with next, and their results carried
 * back with returnTo or comeBack, so the order of launch, answer and return in each test follows
 * the platform's own.
 */
package com.lorrotia.deal;

import static com.lorrotia.deal.CartTest.answer;
import static com.lorrotia.deal.CartTest.find;
import static com.lorrotia.deal.CartTest.row;
import static com.lorrotia.deal.CartTest.show;
import static com.lorrotia.deal.CartTest.showAgainLater;
import static com.lorrotia.deal.CartTest.tap;
import static com.lorrotia.deal.CartTest.texts;
import static com.lorrotia.deal.CartTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Map;

public class GroupBuyTest extends AppTestBase {
	@Test
	public void listsCurrentAndPastDealsPagesThePastAndAddsADeal() throws Exception {
		MainActivity main = startMain();
		show(main, R.id.but2);
		ListView current = (ListView) main.findViewById(R.id.lstRightnow);
		View phones = row(current, "星辰手机团购");
		// The row reads title, price, original price, discount, savings, buyers and time left;
		// 2299 / 2999 ≈ 0.767 shows as 7.7, and 2999 − 2299 gives the 700.00 saved.
		assertTrue(texts(phones).startsWith("星辰手机团购，两个版本可选|￥ 2299.00|原价：|￥ 2999.00|折扣：|7.7 折|节省：|￥ 700.00|37 人已购买|剩余时间："));
		assertEquals(View.VISIBLE, phones.findViewById(R.id.btnTuanChooseGuid).getVisibility());
		assertEquals(4, current.getAdapter().getCount());
		row(current, "降噪耳机").findViewById(R.id.btnAddTuanToCart).performClick();
		waitFor(() -> "团购商品添加成功！".equals(toast()));
		assertEquals("蓝牙降噪耳机", main.getCart().getCartItemList().get(0).get("ProductName"));
		// Scrolling to the fourth row lays it out so row can find it.
		current.setSelection(3);
		View soldOut = row(current, "已售罄");
		assertFalse(soldOut.findViewById(R.id.btnAddTuanToCart).isEnabled());
		// Passing the sold-out row as the convertView checks that the adapter enables the add
		// button again rather than keeping the disabled state.
		View reused = current.getAdapter().getView(0, soldOut, current); // the sold-out row reused for the phones
		assertTrue(reused.findViewById(R.id.btnAddTuanToCart).isEnabled());

		((TabHost) main.findViewById(R.id.group_tabhost)).getTabWidget().getChildAt(1).performClick();
		ListView past = (ListView) main.findViewById(R.id.lstGroup);
		// The first page of past deals holds five.
		waitFor(() -> past.getAdapter() != null && past.getAdapter().getCount() == 5);
		assertTrue(texts(row(past, "降噪耳机首发团")).contains("已结束"));
		past.setSelection(4);
		waitFor(() -> past.getLastVisiblePosition() == 4);
		// An idle scroll state with the last row visible asks for the next page, which appends a
		// sixth deal.
		shadowOf(past).getOnScrollListener().onScrollStateChanged(past, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> past.getAdapter().getCount() == 6);
		assertEquals("数据线团购", ((Map<?, ?>) past.getAdapter().getItem(5)).get("TuanHeader"));
	}

	@Test
	public void aFailedLoadLeavesTheTabsWorkingAndTheListLoadsAgainHalfAMinuteLater() throws Exception {
		MainActivity main = startMain();
		shop.stop();
		show(main, R.id.but2);
		// With the shop stopped the load fails, and the dialog's message carries the connection
		// error.
		waitFor(() -> message().contains("refused"));
		startShop();
		TabHost tabs = (TabHost) main.findViewById(R.id.group_tabhost);
		tabs.getTabWidget().getChildAt(1).performClick();
		ListView past = (ListView) main.findViewById(R.id.lstGroup);
		waitFor(() -> past.getAdapter() != null && past.getAdapter().getCount() == 5);
		tabs.getTabWidget().getChildAt(0).performClick();
		ListView current = (ListView) main.findViewById(R.id.lstRightnow);
		row(current, "37 人已购买");
		// The list keeps showing 37 until showAgainLater makes the page stale and it reloads with
		// 38.
		shop.find("tuans", "Id", 101, "").put("BuyQty", 38);
		showAgainLater(main, R.id.but2, 1);
		row(current, "38 人已购买");
	}

	@Test
	public void currentDealsCountDown() throws Exception {
		MainActivity main = startMain();
		// 63 000 ms is 1 minute 3 seconds, which shows as 0 days 0 hours 1 minute.
		shop.find("tuans", "Id", 101, "").put("TuanEnddate", System.currentTimeMillis() + 63000);
		show(main, R.id.but2);
		View phones = row((ListView) main.findViewById(R.id.lstRightnow), "星辰手机团购");
		assertTrue(texts(phones).contains("剩余时间：0天0小时1分"));
		waitFor(() -> texts(phones).contains("已结束"));
		assertFalse(phones.findViewById(R.id.btnAddTuanToCart).isEnabled());
	}

	@Test
	public void aDealOpensTuanInfoToChooseAnotherVersionAndAddItToTheCart() throws Exception {
		MainActivity main = startMain();
		show(main, R.id.but2);
		tap(row((ListView) main.findViewById(R.id.lstRightnow), "星辰手机团购"));
		// peek leaves the intent queued for next to launch.
		IntentForResult opened = shadowOf(main).peekNextStartedActivityForResult();
		assertEquals(MainActivity.PRODUCTDETAIL_REQUEST_CODE, opened.requestCode);
		TuanInfo info = next(main, TuanInfo.class);
		TextView title = (TextView) info.findViewById(R.id.txtTuanInfoTitle);
		waitFor(() -> title.getText().toString().equals("星辰 X1 智能手机 64G"));
		assertTrue(texts(info.getWindow().getDecorView()).contains("团购价：￥ 2299.00|购买人数: 37 人|剩余时间："));
		assertTrue(texts(info.findViewById(R.id.tuan_product_presents_layout)).contains("手机保护壳"));
		int[] sections = { R.id.llTuanDisc, R.id.llTuanPack, R.id.llTuanService };
		// The three sections open ProductInfomationService in turn with actionType 1, 2 and 3,
		// always for P1001.
		for (int i = 0; i < sections.length; i++) {
			info.findViewById(sections[i]).performClick();
			Intent section = shadowOf(info).getNextStartedActivity();
			assertEquals(ProductInfomationService.class.getName(), section.getComponent().getClassName());
			assertEquals("P1001", section.getStringExtra("ProductNo"));
			assertEquals(i + 1, section.getIntExtra("actionType", 0));
		}

		info.findViewById(R.id.btnTuanChooseGuid).performClick();
		ChooseTuanspecifica chooser = next(info, ChooseTuanspecifica.class);
		find(chooser.findViewById(R.id.llselecttuanspecificamain), "X1 Pro 128G").performClick();
		chooser.findViewById(R.id.ibTuanSelectComplite).performClick();
		// The chooser's result reaches TuanInfo only after it finishes, and switches the screen to
		// deal 102.
		returnTo(info, chooser);
		waitFor(() -> title.getText().toString().equals("星辰 X1 Pro 智能手机 128G"));
		assertEquals("您选择了：X1 Pro 128G", ((TextView) info.findViewById(R.id.tvMychoose)).getText().toString());
		assertFalse(texts(info.findViewById(R.id.tuan_product_presents_layout)).contains("手机保护壳")); // the X1 Pro has no gifts
		// Whole days left until deal 102 ends, at 86 400 000 ms a day.
		long days = (shop.find("tuans", "Id", 102, "").getLong("TuanEnddate") - System.currentTimeMillis()) / 86400000;
		long tick = System.currentTimeMillis() + 1500;
		waitFor(() -> System.currentTimeMillis() > tick); // the running countdown has ticked since
		// The countdown must now be counting from deal 102's end date, not the first deal's.
		assertTrue(text(info, R.id.txtTuanEndTime).startsWith("剩余时间：" + days + "天"));

		info.findViewById(R.id.btnTuanInfoCommit).performClick();
		assertEquals("添加购物车成功！", message());
		// The negative button takes the user to the cart, ending TuanInfo with a result.
		answer(DialogInterface.BUTTON_NEGATIVE);
		returnTo(main, info);
		// Child 3 of vfBodyShow is the cart page.
		waitFor(() -> main.vfBodyShow.getDisplayedChild() == 3);
		assertEquals("星辰 X1 Pro 智能手机 128G", main.getCart().getCartItemList().get(0).get("ProductName"));
	}

	@Test
	public void aDealThatCannotBeBoughtTakesAVersionThatCanAndStopsCountingWhenDestroyed() throws Exception {
		// A deal priced at 0 cannot be bought, so TuanInfo disables its commit button.
		shop.find("tuans", "Id", 101, "").put("TuanPrice", 0);
		MainActivity main = startMain();
		show(main, R.id.but2);
		tap(row((ListView) main.findViewById(R.id.lstRightnow), "星辰手机团购"));
		TuanInfo info = next(main, TuanInfo.class);
		waitFor(() -> text(info, R.id.txtTuanInfoTitle).equals("星辰 X1 智能手机 64G"));
		assertFalse(info.findViewById(R.id.btnTuanInfoCommit).isEnabled());
		info.findViewById(R.id.btnTuanChooseGuid).performClick();
		ChooseTuanspecifica chooser = next(info, ChooseTuanspecifica.class);
		find(chooser.findViewById(R.id.llselecttuanspecificamain), "X1 Pro 128G").performClick();
		chooser.findViewById(R.id.ibTuanSelectComplite).performClick();
		returnTo(info, chooser);
		waitFor(() -> text(info, R.id.txtTuanInfoTitle).equals("星辰 X1 Pro 智能手机 128G"));
		assertTrue(info.findViewById(R.id.btnTuanInfoCommit).isEnabled());

		destroy(info); // as a rotation does, without finish()
		// Waiting 1.5 s lets any tick already under way land before the remaining time is read.
		long settled = System.currentTimeMillis() + 1500;
		waitFor(() -> System.currentTimeMillis() > settled);
		long left = info.longTime;
		long later = System.currentTimeMillis() + 2500;
		waitFor(() -> System.currentTimeMillis() > later);
		// An unchanged value 2.5 s later shows the countdown stopped when the activity was
		// destroyed.
		assertEquals(left, info.longTime);
	}

	@Test
	public void aVersionChosenInTheListOpensItsDeal() throws Exception {
		MainActivity main = startMain();
		show(main, R.id.but2);
		row((ListView) main.findViewById(R.id.lstRightnow), "星辰手机团购").findViewById(R.id.btnTuanChooseGuid).performClick();
		IntentForResult opened = shadowOf(main).peekNextStartedActivityForResult();
		assertEquals(MainActivity.PRODUCTDETAIL_REQUEST_CODE, opened.requestCode);
		ChooseTuanspecifica chooser = next(main, ChooseTuanspecifica.class);
		View pro = find(chooser.findViewById(R.id.llselecttuanspecificamain), "X1 Pro 128G");
		chooser.findViewById(R.id.ibTuanSelectComplite).performClick();
		// Completing without a choice asks for one and opens nothing.
		assertEquals("请选择属性", message());
		answer(DialogInterface.BUTTON_POSITIVE);
		pro.performClick();
		chooser.findViewById(R.id.ibTuanSelectComplite).performClick();
		TuanInfo info = next(chooser, TuanInfo.class);
		// The chosen version's deal id travels as the string "102".
		assertEquals("102", info.getIntent().getStringExtra("TuanId"));
		waitFor(() -> ((TextView) info.findViewById(R.id.txtTuanInfoTitle)).getText().toString().equals("星辰 X1 Pro 智能手机 128G"));
		assertEquals("您选择了：X1 Pro 128G", ((TextView) info.findViewById(R.id.tvMychoose)).getText().toString());
		assertTrue(chooser.isFinishing());

		assertTrue((info.getIntent().getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0); // its result goes on to MainActivity
		info.findViewById(R.id.btnTuanInfoCommit).performClick();
		answer(DialogInterface.BUTTON_NEGATIVE); // 查看购物车
		comeBack(main, opened.intent, shadowOf(info).getResultCode(), null); // the chooser's request, which TuanInfo's result answers
		// MainActivity switches to the cart page, child 3, on receiving the forwarded result.
		waitFor(() -> main.vfBodyShow.getDisplayedChild() == 3);
	}
}
