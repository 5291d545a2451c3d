/*
 * A LinearLayout that inflates a product card and fills in the name, a struck-through market price
 * and a red bold sale price, taken from either a ProductInfoEntity or a key-value map depending on
 * the constructor used. The host context must be an ActivityBase, whose inflater, strings, message
 * box and cart are all used. The add-to-cart button passes the product map and a callback to the
 * activity's cart. A null result means success; any other string is shown as a toast. Only
 * map-based cards hide or disable the button based on price and stock.
 */
package com.lorrotia.deal.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrotia.deal.R;
import com.lorrotia.deal.common.StringUtil;
import com.lorrotia.deal.entity.CartInfo;
import com.lorrotia.deal.entity.ProductInfoEntity;

import java.util.HashMap;

public class ProductInfoUserControl extends LinearLayout {
	ActivityBase currentActivity;
	public ProductInfoEntity productInfo;
	public HashMap<String, Object> productInfoMap;

	public ProductInfoUserControl(Context context, ProductInfoEntity productInfo) {
		super(context);
		// The cast throws ClassCastException when the view is created with a context that is not
		// an ActivityBase.
		currentActivity = (ActivityBase) context;
		LayoutInflater mInflater = currentActivity.getLayoutInflater();

		// Inflating with this view as the root attaches the layout's children to it, so the
		// findViewById calls in the init methods can find them. It must run before initialization.
		mInflater.inflate(R.layout.product_info_user_control, this);
		this.productInfo = productInfo;
		// With a null entity nothing is filled in and the button gets no listener, so the layout
		// keeps its default contents.
		if (this.productInfo != null) {
			this.initControls();
		}
	}

	public ProductInfoUserControl(Context context,
			HashMap<String, Object> productInfoMap) {
		super(context);
		currentActivity = (ActivityBase) context;
		LayoutInflater mInflater = currentActivity.getLayoutInflater();

		mInflater.inflate(R.layout.product_info_user_control, this);
		this.productInfoMap = productInfoMap;
		if (productInfoMap != null) {
			this.initControlsByMap();
		}
	}

	private void initControlsByMap() {
		TextView tvProductName = (TextView) findViewById(R.id.lbl_user_control_product_name);
		TextView tvMarketPrice = (TextView) findViewById(R.id.lbl_user_control_market_price);
		TextView tvSalePrice = (TextView) findViewById(R.id.lbl_user_control_sale_price);
		Button btnAddToCart = (Button) findViewById(R.id.btn_user_control_addtocart);

		tvProductName.setText((String) productInfoMap.get("ProductName"));
		String text = new StringBuilder(currentActivity
				.getString(R.string.lbl_text_marketprice)).append(
				StringUtil.formatMoney(productInfoMap.get("MarketPrice")))
				.toString();
		StringUtil.SetStrikeText(tvMarketPrice, text);

		String lblPriceString = "";
		// The map must hold an Integer under this key, since unboxing a missing value throws. A
		// value of 1 selects the scare-buying price label; any other value selects the ordinary
		// sale label.
		Integer isScareBuying = (Integer) (productInfoMap.get("Isscarebuying"));
		if (isScareBuying.intValue() == 1) {
			lblPriceString = currentActivity
					.getString(R.string.lbl_text_scarebuying_price);
		} else {
			lblPriceString = currentActivity
					.getString(R.string.lbl_text_saleprice);
		}

		// Html.fromHtml interprets the font tag, so only the amount appears red and bold, not the
		// label before it.
		String priceString = new StringBuilder(lblPriceString)
				.append("<font color='#ff0000'><b>")
				.append(StringUtil.formatMoney(productInfoMap.get("SalePrice")))
				.append("</b></font>").toString();

		tvSalePrice.setText(Html.fromHtml(priceString));
		// The map must also hold an Integer here, because the comparison with 1 unboxes it.
		Integer hasStock = (Integer) (productInfoMap.get("HasStock"));
		// Products without a positive price cannot be added to the cart
		if (Double
				.parseDouble(productInfoMap.get("SalePrice").toString()) <= 0) {
			btnAddToCart.setVisibility(View.GONE);
		} else if (hasStock == 1) {
			btnAddToCart.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					final CartInfo.CartCallBack cartCallBack = new CartInfo.CartCallBack() {

						DialogInterface.OnClickListener backClickListener = new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								// The result code 1 ("continue shopping") differs from RESULT_OK,
								// which is -1, so the calling activity can tell this choice apart
								// from "view cart".
								currentActivity.setResult(1);
								currentActivity.finish();

							}

						};

						DialogInterface.OnClickListener myCartClickListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								currentActivity.setResult(Activity.RESULT_OK);
								currentActivity.finish();
							}
						};

						// The cart signals success with a null result. Success opens a two-button
						// dialog, while an error string becomes a short toast.
						public void onCallBack(String result) {
							if (result == null) {
								currentActivity.showMessageBox(
										"温馨提示",
										"添加购物车成功！",
										"继续购物", backClickListener, "查看购物车",
										myCartClickListener);
							} else {
								Toast.makeText(currentActivity, result,
										Toast.LENGTH_SHORT).show();
							}
						}

					};
					currentActivity.getCart().addToCart(currentActivity,
							productInfoMap, cartCallBack);
				}
			});

		} else {
			// For out-of-stock items, the no-goods background replaces the button look, and every
			// way of pressing it is turned off.
			btnAddToCart.setBackgroundResource(R.drawable.no_goods);
			btnAddToCart.setFocusable(false);
			btnAddToCart.setClickable(false);
			btnAddToCart.setEnabled(false);

		}
	}

	/**
	 * Unlike the map path, this path always uses the plain sale-price label and never hides or
	 * disables the button.
	 */
	private void initControls() {
		TextView tvProductName = (TextView) findViewById(R.id.lbl_user_control_product_name);
		TextView tvMarketPrice = (TextView) findViewById(R.id.lbl_user_control_market_price);
		TextView tvSalePrice = (TextView) findViewById(R.id.lbl_user_control_sale_price);
		Button btnAddToCart = (Button) findViewById(R.id.btn_user_control_addtocart);

		tvProductName.setText(productInfo.getProductName());
		String text = new StringBuilder(currentActivity
				.getString(R.string.lbl_text_marketprice)).append(
				StringUtil.formatMoney(productInfo.getMarketPrice()))
				.toString();
		StringUtil.SetStrikeText(tvMarketPrice, text);
		String priceString = new StringBuilder(
				currentActivity.getString(R.string.lbl_text_saleprice))
				.append("<font color='#ff0000'><b>")
				.append(StringUtil.formatMoney(productInfo.getSalePrice()))
				.append("</b></font>").toString();
		tvSalePrice.setText(Html.fromHtml(priceString));
		btnAddToCart.setTag(productInfo.getProductNo());
		btnAddToCart.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String tag = (String) v.getTag();
				final CartInfo.CartCallBack cartCallBack = new CartInfo.CartCallBack() {

					// Here success shows only a toast, so the activity stays open instead of
					// offering the dialog.
					public void onCallBack(String result) {
						if (result == null) {
							Toast.makeText(
									currentActivity,
									currentActivity
											.getString(R.string.scarebuying_addtocart_success),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(currentActivity, result,
									Toast.LENGTH_SHORT).show();
						}
					}
				};
				// The entity's map form is passed, so the cart receives the same shape of data as
				// in the map-based path.
				currentActivity.getCart().addToCart(currentActivity, productInfo.getProductInfoMap(),
						cartCallBack);

			}
		});

	}
}
