/*
 * Covers the product screens reached from MainActivity: the home page's recommended and focus
 * products, and keyword and category search. It also covers the category levels, a sorted and
 * paged product list, and the product detail page with its image, specification, comment and text
 * pages. Tests change product data through shop.find before startMain to test missing or odd
 * values. Rows are read through the adapters' Map items or through view text. Paging is driven by
 * scrolling to the last row, where scrollEndFailingOnce makes one page request fail before it is
 * asked for again.
 */
package com.lorrotia.deal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.lorrotia.deal.ui.ActivityBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The product screens, from MainActivity against the stand-in shop. */
public class ProductTest extends AppTestBase {
	/**
	 * Search rows are Maps whose ProductNameDisplay holds the shown name, numbered from 1 as in
	 * 1.name.
	 */
	private static String row(ListView list, int position) {
		return ((java.util.Map<?, ?>) list.getAdapter().getItem(position)).get("ProductNameDisplay").toString();
	}

	@Test
	public void homeShowsTheRecommendedAndFocusProductsAndOpensThem() throws Exception {
		final MainActivity main = startMain();
		// The home page fills in after start, so this title is the sign that the recommended
		// product has loaded.
		waitFor(() -> text(main, R.id.txtRecommendTitle).equals("星辰 X1 智能手机 64G"));
		assertEquals("市场价：￥ 2999.00", text(main, R.id.txtRecommendPrice));
		assertTrue(text(main, R.id.txtRecommendSalesPrice).endsWith("价：￥ 2599.00"));
		LinearLayout focus = (LinearLayout) main.findViewById(R.id.focusLayout);
		assertEquals(5, focus.getChildCount());
		main.findViewById(R.id.llrecommend).performClick();
		// getNextStartedActivity consumes the intent, so each later click's intent is read fresh.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("P1001", intent.getStringExtra("ProductNo"));
		focus.getChildAt(0).performClick();
		assertEquals("P1004", shadowOf(main).getNextStartedActivity().getStringExtra("ProductNo"));
		main.findViewById(R.id.ivBanner).performClick();
		final ProductInfo banner = next(main, ProductInfo.class);
		waitFor(() -> text(banner, R.id.txtProductInfoTitle).equals("运动智能手表 心率版"));
		main.findViewById(R.id.ibAddToCart).performClick();
		// Adding from the home page puts P1001 first in the cart.
		assertEquals("P1001", main.getCart().getCartItemList().get(0).get("ProductNo"));
		// the phone flies to the cart, which counts it with its gift (the home page sends no attachments)
		ViewGroup flight = (ViewGroup) MainActivity.maincart.getChildAt(0);
		assertTrue(flight.getChildAt(0).getAnimation() instanceof TranslateAnimation);
		// The cart button's background tracks what the cart holds; bt4_2 is the one expected after
		// this add.
		assertEquals(R.drawable.bt4_2, shadowOf(main.findViewById(R.id.but4).getBackground()).getCreatedFromResId());
		// the recommended image is fetched off the main thread: the loading image shows first
		ImageView image = new ImageView(main);
		((Home) main.vfBodyShow.getChildAt(0)).setasyViewImage(image, ActivityBase.SmallProductImage + "p1002.jpg");
		// Right after setasyViewImage the view holds the loadings drawable, and the fetched bitmap
		// replaces it later.
		assertEquals(R.drawable.loadings, shadowOf(image.getDrawable()).getCreatedFromResId());
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void aMissingSalePriceReadsZeroAndWholeNumberFlagsCount() throws Exception {
		shop.find("products", "ProductNo", "P1001", "").remove("SalePrice");
		shop.find("products", "ProductNo", "P1004", "").put("IsUseBonus", 1);
		MainActivity main = startMain();
		waitFor(() -> text(main, R.id.txtRecommendTitle).equals("星辰 X1 智能手机 64G"));
		// Without a SalePrice the home page shows 0.00 and hides the add-to-cart button.
		assertTrue(text(main, R.id.txtRecommendSalesPrice).endsWith("价：￥ 0.00"));
		assertEquals(View.GONE, main.findViewById(R.id.ibAddToCart).getVisibility());
		((LinearLayout) main.findViewById(R.id.focusLayout)).getChildAt(0).performClick();
		ProductInfo earphones = next(main, ProductInfo.class);
		waitFor(() -> text(earphones, R.id.txtProductInfoTitle).equals("蓝牙降噪耳机"));
		// An IsUseBonus of integer 1 still counts as on, so the earphones allow 300 points worth
		// 10 yuan.
		assertEquals("可使用积分：300 分（折抵金额：10元）", text(earphones, R.id.txtProductPerBoun));
	}

	@Test
	public void homeSearchRefusesAnEmptyKeywordThenSearchesByKeywordAndCategory() throws Exception {
		final MainActivity main = startMain();
		main.findViewById(R.id.btnSearchtxt).performClick();
		assertEquals("请输入搜索关键字！", message());
		// An empty keyword shows a message and starts no activity.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		((EditText) main.findViewById(R.id.etSearchtxt)).setText("手");
		main.findViewById(R.id.btnSearchtxt).performClick();
		final ProductSearchListActivity search = next(main, ProductSearchListActivity.class);
		final ListView list = (ListView) search.findViewById(R.id.lvProductSearch);
		waitFor(() -> list.getVisibility() == View.VISIBLE);
		// 手 matches four products across categories.
		assertEquals("搜索结果（4）", text(search, R.id.txtTopBarTitle));
		assertEquals("1.星辰 X1 智能手机 64G", row(list, 0));
		TableRow tabs = (TableRow) search.findViewById(R.id.row_search_category);
		// The category tabs are ten children; tab 8 is clicked through its child 1 and narrows the
		// results to one.
		waitFor(() -> tabs.getChildCount() == 10);
		((ViewGroup) tabs.getChildAt(8)).getChildAt(1).performClick();
		// Waiting for the list to be visible is the test's sign that a search has finished.
		waitFor(() -> list.getVisibility() == View.VISIBLE);
		assertEquals("搜索结果（1）", text(search, R.id.txtTopBarTitle));
		assertEquals("1.运动智能手表 心率版", row(list, 0));
		// a keyword typed in the list searches all categories again
		search.findViewById(R.id.btnSearch).performClick();
		assertEquals("请输入搜索关键字！", message());
		((EditText) search.findViewById(R.id.etSearch)).setText("积木");
		search.findViewById(R.id.btnSearch).performClick();
		waitFor(() -> list.getVisibility() == View.VISIBLE);
		assertEquals("1.儿童益智积木 120 粒", row(list, 0));
		assertEquals("搜索结果（1）", text(search, R.id.txtTopBarTitle));
	}

	@Test
	public void categoriesLeadThroughTheLevelsToTheProductList() throws Exception {
		MainActivity main = startMain();
		main.findViewById(R.id.llCategory).performClick();
		CategoryActivity categories = next(main, CategoryActivity.class);
		categories.findViewById(R.id.llcategory01).performClick();
		final ProductListActivity level1 = next(categories, ProductListActivity.class);
		assertEquals("手机数码", text(level1, R.id.txtTopBarTitle));
		final ViewGroup rows = (ViewGroup) level1.findViewById(R.id.lvCategoryList);
		// The first level has two subcategories; the first is opened, and on the next level row 1
		// leads straight to the product list.
		waitFor(() -> rows.getChildCount() == 2);
		assertEquals("手机通讯", text(rows.getChildAt(0), R.id.tvCategoryName));
		rows.getChildAt(0).performClick();
		final ProductListActivity level2 = next(level1, ProductListActivity.class);
		final ViewGroup rows2 = (ViewGroup) level2.findViewById(R.id.lvCategoryList);
		waitFor(() -> rows2.getChildCount() == 2);
		rows2.getChildAt(1).performClick();
		final ProductSearchListActivity accessories = next(level2, ProductSearchListActivity.class);
		final ListView list = (ListView) accessories.findViewById(R.id.lvProductSearch);
		waitFor(() -> list.getVisibility() == View.VISIBLE);
		// A list reached from a category hides the category tabs and shows that category's three
		// products, the footer not counted.
		assertEquals(View.GONE, accessories.findViewById(R.id.horizontalscroll_product_search_category).getVisibility());
		assertEquals("1.快充数据线 1 米", row(list, 0));
		assertEquals(3, list.getAdapter().getCount() - list.getFooterViewsCount());
		// a category without children opens its product list at once
		categories.findViewById(R.id.llcategory09).performClick();
		final ProductListActivity books = next(categories, ProductListActivity.class);
		// The childless level opens the search list straight away, passing CategoryID 1257.
		assertEquals(1257, next(books, ProductSearchListActivity.class).getIntent().getIntExtra("CategoryID", 0));
	}

	@Test
	public void productListSortsPagesAddsToTheCartAndOpensAProduct() throws Exception {
		MainActivity main = startMain();
		Intent intent = new Intent(main, ProductListActivity.class).putExtra("CategoryID", 1257).putExtra("CategoryTitle", "图书音像");
		final ProductListActivity books = launch(ProductListActivity.class, intent);
		final ProductSearchListActivity search = next(books, ProductSearchListActivity.class);
		final ListView list = (ListView) search.findViewById(R.id.lvProductSearch);
		TableRow sorts = (TableRow) search.findViewById(R.id.row_search_order_field);
		String[] firsts = { "1.三体（全三册）", "1.小王子", "1.三体（全三册）", "1.三体（全三册）", "1.唐诗三百首", "1.活着" };
		int[] taps = { -1, 1, 0, 2, 2, 3 }; // in stock first, price up, back to the start, newest up and down, sales
		// A tap index of -1 means no tap, so the first check is the list's initial order.
		for (int i = 0; i < taps.length; i++) {
			if (taps[i] >= 0) {
				// A sort tab is either a group whose child 1 takes the click, or the clickable
				// view itself.
				View tab = sorts.getChildAt(taps[i]);
				(tab instanceof ViewGroup ? ((ViewGroup) tab).getChildAt(1) : tab).performClick();
			}
			waitFor(() -> list.getVisibility() == View.VISIBLE);
			assertEquals(firsts[i], row(list, 0));
		}
		// The sales tab, once it is the active sort, carries the mark ∨.
		assertEquals("销量∨", ((TextView) ((ViewGroup) sorts.getChildAt(3)).getChildAt(1)).getText().toString());
		assertEquals("搜索结果（12）", text(search, R.id.txtTopBarTitle));
		// 12 results with 10 on the first page; the footer is the loading row and is not counted.
		assertEquals(10, list.getAdapter().getCount() - list.getFooterViewsCount());
		list.setSelection(list.getCount() - 1);
		waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
		scrollEndFailingOnce(list, () -> message().contains("refused")); // page 2 fails, and is asked for again
		waitFor(() -> list.getAdapter().getCount() == 12);
		// After page 2 all 12 rows are in, numbered up to 12.
		assertEquals("12.简明中国通史", row(list, 11));
		// getView builds a row straight from the adapter, so rows off screen can be checked; row 5
		// is sold out and its add button is disabled.
		View soldOut = list.getAdapter().getView(5, null, list);
		assertEquals("6.平凡的世界", text(soldOut, R.id.lblProductSearchName));
		assertFalse(soldOut.findViewById(R.id.btnSearchAddToCart).isEnabled());
		View first = list.getAdapter().getView(0, null, list);
		first.findViewById(R.id.btnSearchAddToCart).performClick();
		// Adding from the list shows 添加购物车成功！ and puts P1023 in the cart; clicking the row itself
		// opens that product.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && message().equals("添加购物车成功！"));
		assertEquals("P1023", main.getCart().getCartItemList().get(0).get("ProductNo"));
		first.performClick();
		Intent open = shadowOf(search).getNextStartedActivity();
		assertEquals("P1023", open.getStringExtra("ProductNo"));
	}

	/**
	 * Joins, depth first and with no separators, the text of every TextView under view, so
	 * EditTexts and Buttons count; any other non-group view gives an empty string.
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder out = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			out.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return out.toString();
	}

	/**
	 * Waits for the home page, opens the recommended P1001, and waits until its detail title has
	 * loaded.
	 */
	private ProductInfo openRecommended(final MainActivity main) throws Exception {
		waitFor(() -> text(main, R.id.txtRecommendTitle).equals("星辰 X1 智能手机 64G"));
		main.findViewById(R.id.llrecommend).performClick();
		final ProductInfo product = next(main, ProductInfo.class);
		waitFor(() -> text(product, R.id.txtProductInfoTitle).equals("星辰 X1 智能手机 64G"));
		return product;
	}

	@Test
	public void productDetailShowsTheProductAndAddsItToTheCart() throws Exception {
		final MainActivity main = startMain();
		ProductInfo product = openRecommended(main);
		assertEquals("市场价：￥ 2999.00", text(product, R.id.txtProductInfoPrice1));
		assertEquals("销售价：￥ 2599.00", text(product, R.id.txtProductInfoSalePrice1));
		// 600 points are worth 20 yuan, the same 300-to-10 rate as the earphones.
		assertEquals("可使用积分：600 分（折抵金额：20元）", text(product, R.id.txtProductPerBoun));
		// texts joins the labels in layout order, so the spacing and the × sign come from the
		// layout's own labels.
		assertEquals("附件：1.原装充电器[×1] 赠品(赠完为止)：1.手机保护壳[×1] ", texts(product.findViewById(R.id.product_info_presents)));
		product.findViewById(R.id.btnProductInfoCommit).performClick();
		assertEquals("添加购物车成功！", message());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The success box's negative button goes to the cart: the detail page finishes with
		// RESULT_OK and the main body shows page 3.
		waitFor(() -> main.vfBodyShow.getDisplayedChild() == 3);
		assertTrue(product.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(product).getResultCode());
		// the bottom bar counts the phone with its attachment and its gift
		assertEquals(R.drawable.bt4_3, shadowOf(main.findViewById(R.id.but4).getBackground()).getCreatedFromResId());
		((LinearLayout) main.findViewById(R.id.focusLayout)).getChildAt(0).performClick();
		final ProductInfo earphones = next(main, ProductInfo.class);
		waitFor(() -> text(earphones, R.id.txtProductInfoTitle).equals("蓝牙降噪耳机"));
		earphones.findViewById(R.id.btnProductInfoCommit).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The earphones' positive button instead returns to the home page with result code 1, and
		// the cart button moves on to bt4_6.
		waitFor(() -> main.vfBodyShow.getDisplayedChild() == 0);
		assertEquals(1, shadowOf(earphones).getResultCode());
		assertEquals(R.drawable.bt4_6, shadowOf(main.findViewById(R.id.but4).getBackground()).getCreatedFromResId());
	}

	@Test
	public void productDetailOpensItsImagesSpecificationsCommentsAndTexts() throws Exception {
		ProductInfo product = openRecommended(startMain());
		product.findViewById(R.id.ivProductInfoImg).performClick();
		final ProductImageActivity images = next(product, ProductImageActivity.class);
		final Gallery gallery = (Gallery) images.findViewById(R.id.galleryProductSmallImage);
		waitFor(() -> gallery.getAdapter() != null);
		// Two images, and item 1's LargeProductImage points at the second large image.
		assertEquals(2, gallery.getAdapter().getCount());
		assertTrue(((java.util.Map<?, ?>) gallery.getAdapter().getItem(1)).get("LargeProductImage").toString().endsWith("/large/p1001-2.jpg"));
		// The image switcher's current view gets a drawable once the large image has been fetched.
		waitFor(() -> ((ImageView) ((ImageSwitcher) images.findViewById(R.id.isProductLargeImage)).getCurrentView()).getDrawable() != null);

		product.findViewById(R.id.llProductSpecifica).performClick();
		final ProductInfoSpecifica specs = next(product, ProductInfoSpecifica.class);
		// Each specification group shows as a heading line followed by name:value lines.
		waitFor(() -> texts(specs.findViewById(R.id.llproductlist)).contains("电池\n容量:4000mAh\n"));
		assertTrue(texts(specs.findViewById(R.id.llproductlist)).contains("基本参数\n屏幕:6.1 英寸\n内存:64G\n"));
		assertEquals("星辰 X1 智能手机 64G", text(specs, R.id.lbl_user_control_product_name));
		shop.find("products", "ProductNo", "P1001", "").put("ProductNo", "P1001-gone"); // an error answer keeps the top bar
		product.findViewById(R.id.llProductSpecifica).performClick();
		final ProductInfoSpecifica gone = next(product, ProductInfoSpecifica.class);
		// With the product not found, the page lists 推荐商品, yet the title and product name stay.
		waitFor(() -> texts(gone.findViewById(R.id.llproductlist)).contains("推荐商品"));
		assertEquals("商品规格", text(gone, R.id.txtTopBarTitle));
		assertEquals("星辰 X1 智能手机 64G", text(gone, R.id.lbl_user_control_product_name));
		// The number is restored before the server stops, so the later steps find the real product
		// again.
		shop.find("products", "ProductNo", "P1001-gone", "").put("ProductNo", "P1001");
		shop.stop(); // no answer: the product still heads the page
		product.findViewById(R.id.llProductSpecifica).performClick();
		final ProductInfoSpecifica unanswered = next(product, ProductInfoSpecifica.class);
		// settle runs before the check so the failed request has had its turn.
		settle();
		assertEquals("星辰 X1 智能手机 64G", text(unanswered, R.id.lbl_user_control_product_name));
		// The server is started again so the comment and text pages can load.
		startShop();

		product.findViewById(R.id.llProductComment).performClick();
		final ProductInfomationComment comments = next(product, ProductInfomationComment.class);
		final ListView list = (ListView) comments.findViewById(R.id.lvProductCommentList);
		waitFor(() -> list.getAdapter() != null);
		// 12 comments in all, 10 of them on the first page.
		assertEquals("    该商品评论有12条：", text(comments, R.id.tv_listheader));
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("陈小姐：[2025-10-26 16:53:20]", ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("NickNameAndCommentDate"));
		list.setSelection(9);
		waitFor(() -> list.getLastVisiblePosition() == 9);
		scrollEndFailingOnce(list, () -> { // page 2 gets no answer, and is asked for again
			settle();
			return true;
		});
		waitFor(() -> list.getAdapter().getCount() == 12);
		assertEquals("第2页", ShadowToast.getTextOfLatestToast());

		int[] rows = { R.id.llProductDisc, R.id.llProductPack, R.id.llProductService };
		String[] titles = { "商品描述", "包装清单", "售后服务" };
		// Each row opens the same activity, which loads that row's HTML for the product into a
		// single WebView; the three arrays pair by index.
		String[] pages = { "<p>星辰 X1 智能手机 64G，正品行货，全国联保。</p>", "<p>星辰 X1 智能手机 64G ×1，说明书 ×1</p>", "<p>七天无理由退货，一年保修。</p>" };
		for (int i = 0; i < rows.length; i++) {
			product.findViewById(rows[i]).performClick();
			final ProductInfomationService page = next(product, ProductInfomationService.class);
			final ViewGroup web = (ViewGroup) page.findViewById(R.id.llwebview);
			waitFor(() -> web.getChildCount() == 1);
			assertEquals(titles[i], text(page, R.id.txtTopBarTitle));
			assertEquals(pages[i], shadowOf((WebView) web.getChildAt(0)).getLastLoadDataWithBaseURL().data);
		}
	}
}
