/*
 * Keeps an in-memory shopping cart in one static list of string-keyed maps, one map per row,
 * holding either general goods or tuan goods, each with its own presents. It derives order totals,
 * weight, bonus limits and discounts from those rows. Adding runs from the public addToCart
 * through limit checks into addGoodsToCart, which synchronously fetches missing presents and
 * per-order limits, then builds a row and binds its presents. A cart holds general goods or one
 * tuan row, never both, and a dialog asks before it replaces rows. Cart changes call
 * resetShoppingOrderInfo, which drops the shipping and payment choices, so updateShoppingOrderInfo
 * must run again after they are chosen. Outcomes reach the UI through CartCallBack.
 */
package com.lorrotia.deal.entity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ImageView;

import com.lorrotia.deal.MainActivity;
import com.lorrotia.deal.R;
import com.lorrotia.deal.common.StringUtil;
import com.lorrotia.deal.net.ResultInfo;
import com.lorrotia.deal.net.ServiceInvoder;
import com.lorrotia.deal.ui.ActivityBase;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartInfo {

	/**
	 * TuanId value that marks a general (non-tuan) row; ShoppingOrder.WapTuanId is set back to it
	 * when tuan rows leave the cart. Rows are compared against it as the string "-1".
	 */
	private static final int DEFULT_TUANID = -1;
	/**
	 * Cap on the total units in the cart, counting presents as well as main products, checked
	 * before every add and quantity change.
	 */
	private static final int DEFULT_MAXQTY = 9999;
	/**
	 * Map most recently passed to addGoodsToCart; the confirm dialogs read this field when their
	 * button is pressed, so they add whatever it holds at that moment.
	 */
	private HashMap<String, Object> tempHashMap = new HashMap<String, Object>();
	/**
	 * Scratch row shared by many methods: finders, builders and bindPresentToProduct write or read
	 * it, and handlePresentJSONArray reads AttachmentFlag and ProductNo from it, so it must point
	 * at the main row before presents are parsed.
	 */
	private HashMap<String, Object> cartItem;
	/**
	 * count caches the last total drawn for the cart icon; quantity (1, never reassigned here) is
	 * the start quantity of every new row; tempQty is a running total that
	 * handleGeneralGoodsQuantity adds to and setTempQty sets.
	 */
	private int count, quantity = 1, tempQty = 0;
	private JSONObject tempJsonObject;
	private ActivityBase mainActivity;
	private ImageView ivCart;
	/**
	 * Static, so every CartInfo instance shares one cart. It is created only by getCartItemList,
	 * while most other methods use the field directly, so getCartItemList must have run first.
	 */
	private static ArrayList<HashMap<String, Object>> cartItemList;

	/**
	 * Checkout state. resetShoppingOrderInfo replaces all of these except ShoppingOrder, which it
	 * only partly clears; removeUserInfo replaces all six.
	 */
	public ShippingMethodType ShippingMethod = ShippingMethodType.Invalid;
	public ShippingAddressInfo ShippingAddress = new ShippingAddressInfo();
	public SelfFetchAddressInfo SelfFetchAddress = new SelfFetchAddressInfo();
	public ShippingWayInfo ShippingWay = new ShippingWayInfo();
	public OmsPaymentTypeInfo OmsPaymentType = new OmsPaymentTypeInfo();
	public ShoppingOrderInfo ShoppingOrder = new ShoppingOrderInfo();

	/**
	 * The context must be a MainActivity or the cast throws; the cart icon view is looked up once
	 * here and reused for every count redraw.
	 */
	public CartInfo(Context context) {
		mainActivity = (MainActivity) context;
		ivCart = (ImageView) mainActivity.findViewById(R.id.but4);
	}

	/**
	 * Creates the shared list on first use, so this is the call that makes the static field
	 * non-null for the other methods.
	 */
	public ArrayList<HashMap<String, Object>> getCartItemList() {
		if (cartItemList == null)
			cartItemList = new ArrayList<HashMap<String, Object>>();
		return cartItemList;
	}

	public int getCartItemCount() {
		return getCartItemList().size();
	}

	/**
	 * Sets the starting point of the running total that handleGeneralGoodsQuantity compares with
	 * DEFULT_MAXQTY, for example 0 before a series of quantity edits.
	 */
	public void setTempQty(int tempQty) {
		this.tempQty = tempQty;
	}

	// 购物车功能开始
	public void addToCart(ActivityBase activity, HashMap<String, Object> tempMap, CartCallBack cartCallBack) {
		// Entry point for adding one unit from a product map: rejects rows priced at zero or
		// below, sends maps with no TuanId to the product-number path, and sends tuan maps to the
		// tuan path only while IsOverQty is 0; each refusal goes to the callback as a message.
		Object tuanIdObject = tempMap.get("TuanId");
		String productNo = tempMap.get("ProductNo").toString();
		// SalePrice must be present and numeric, or parseDouble throws before any check runs; a
		// price of 0 is the case refused here.
		Double salePrice = Double.parseDouble(tempMap.get("SalePrice").toString());
		if (salePrice <= 0) {
			cartCallBack.onCallBack("赠品无法直接添加到购物车。");
		} else if (tuanIdObject == null) {
			addToCart(activity, productNo, tempMap, cartCallBack);
		} else {
			// Only tuan maps must carry IsOverQty; any value other than 0 refuses the add without
			// looking at the cart.
			int isOverQty = Integer.parseInt(tempMap.get("IsOverQty").toString());
			if (isOverQty == 0) {
				int tuanId = Integer.parseInt(tuanIdObject.toString());
				addToCart(activity, tuanId, tempMap, cartCallBack);
			} else
				cartCallBack.onCallBack("该团购商品已达到最大购买量！");
		}
	}

	/**
	 * Validating edit used when no callback is given: returns null both when the product is not in
	 * the cart and when the new quantity is accepted, otherwise the refusal text.
	 */
	public String updateItemQuantity(String productNo, int quantity) {
		String errorMessage = null;
		cartItem = findCartItemByProductNo(productNo);
		if (cartItem != null) {
			errorMessage = updateItemQuantity(cartItem, quantity, null);
		}
		return errorMessage;
	}

	public ImageView getIvCart() {
		return ivCart;
	}

	public void updateCartBottomImageView(ImageView ivCart) {
		// Picks one of ten icon images from the total unit count, presents included; any count of
		// 9 or more shares the last image.
		count = getGoodsQtyFromCart();
		switch (count) {
		case 0:
			ivCart.setBackgroundResource(R.drawable.bt4);
			break;
		case 1:
			ivCart.setBackgroundResource(R.drawable.bt4_1);
			break;
		case 2:
			ivCart.setBackgroundResource(R.drawable.bt4_2);
			break;
		case 3:
			ivCart.setBackgroundResource(R.drawable.bt4_3);
			break;
		case 4:
			ivCart.setBackgroundResource(R.drawable.bt4_4);
			break;
		case 5:
			ivCart.setBackgroundResource(R.drawable.bt4_5);
			break;
		case 6:
			ivCart.setBackgroundResource(R.drawable.bt4_6);
			break;
		case 7:
			ivCart.setBackgroundResource(R.drawable.bt4_7);
			break;
		case 8:
			ivCart.setBackgroundResource(R.drawable.bt4_8);
			break;
		default:
			ivCart.setBackgroundResource(R.drawable.bt4_9);
			break;
		}
	}

	public void removeCartItem(String productNo) {
		// Dropping any row also sets WapTuanId back to the general marker, even when the removed
		// row is a general item, before totals are reset.
		cartItem = findCartItemByProductNo(productNo);
		if (cartItem != null) {
			ShoppingOrder.WapTuanId = DEFULT_TUANID;// 清空团购
			cartItemList.remove(cartItem);
			resetShoppingOrderInfo(); // 重置购物信息
		}
	}

	// 删除赠品
	public void removePresent(String uniteProductNo) {
		// Expects "mainNo-presentNo", for example "P100-G7", which finds row P100 and removes its
		// present G7; a string with no dash has no second part and throws.
		String[] productNos = uniteProductNo.split("-");
		cartItem = findCartItemByProductNo(productNos[0]);
		if (cartItem != null) {
			removePresentByPrimaryProductNo(cartItem, productNos[1]);
			resetShoppingOrderInfo(); // 重置购物信息
		}
	}

	// 删除赠品
	private void removePresentByPrimaryProductNo(HashMap<String, Object> cartItem, String productNo) {
		// The row's Present value must be the list built by handlePresentJSONArray; a present that
		// is not found leaves the list as it is.
		ArrayList<HashMap<String, Object>> presentList = (ArrayList<HashMap<String, Object>>) cartItem.get("Present");
		HashMap<String, Object> present = findPresentByProductNo(presentList, productNo);
		if (present != null) {
			presentList.remove(present);
		}
	}

	// 清空购物信息
	public void removeUserInfo() {
		// Unlike resetShoppingOrderInfo this also replaces ShoppingOrder, which drops WapTuanId,
		// coupon, bonus and rules together.
		ShippingMethod = ShippingMethodType.Invalid;
		ShippingAddress = new ShippingAddressInfo();
		SelfFetchAddress = new SelfFetchAddressInfo();
		ShippingWay = new ShippingWayInfo();
		OmsPaymentType = new OmsPaymentTypeInfo();
		ShoppingOrder = new ShoppingOrderInfo();
	}

	private void addToCart(ActivityBase activity, String productNo, HashMap<String, Object> tempMap, CartCallBack cartCallBack) {
		// Adds one unit by product number. A new product needs one free unit under DEFULT_MAXQTY;
		// a tuan row that is already in the cart goes back through addGoodsToCart, whose conflict
		// checks decide; an existing general row is incremented under the Isscarebuying and
		// MaxQtyPerOrder rules.
		cartItem = findCartItemByProductNo(productNo);
		if (cartItem == null) {
			// Compared as total units plus this one, so with 9998 units in the cart the add passes
			// and with 9999 it is refused.
			if (getGoodsQtyFromCart() + 1 <= DEFULT_MAXQTY) {
				addGoodsToCart(activity, tempMap, cartCallBack);
				updateCartBottomImageView(ivCart);
			} else
				cartCallBack.onCallBack("每单商品最多只能购买 " + DEFULT_MAXQTY + " 个！");
		} else {
			if (!cartItem.get("TuanId").toString().equals("-1")) {
				if (getGoodsQtyFromCart() + 1 <= DEFULT_MAXQTY) {
					addGoodsToCart(activity, tempMap, cartCallBack);
					updateCartBottomImageView(ivCart);
				} else
					cartCallBack.onCallBack("每单商品最多只能购买 " + DEFULT_MAXQTY + " 个！");
			} else {
				// Rows with Isscarebuying 1 are held at a single unit, so any further add of the
				// same product is refused here.
				if (Integer.parseInt(cartItem.get("Isscarebuying").toString()) == 1) {
					cartCallBack.onCallBack("抢购商品 “" + cartItem.get("ProductName").toString() + "” 只能购买 1 个！");
				} else {
					int quantity = Integer.parseInt(cartItem.get("Quantity").toString());
					// String.valueOf turns a missing key into "null", which counts as 0, meaning
					// no per-product limit, so only the cart cap applies.
					String sMaxQtyPerOrder = String.valueOf(cartItem.get("MaxQtyPerOrder"));
					int maxQtyPerOrder;
					if (sMaxQtyPerOrder.equals("null"))
						maxQtyPerOrder = 0;
					else
						maxQtyPerOrder = Integer.parseInt(sMaxQtyPerOrder);
					Object present = tempMap.get("Present");

					// 获取并绑定赠品
					if (present == null)
						getPresentOfProduct(activity, cartCallBack, tempMap);
					// A failed lookup has already been reported, and leaves no presents to bind.
					if (tempMap.get("Present") == null)
						return;
					// bindPresentToProduct writes into the field cartItem, which here still holds
					// the matched item. Presents merge into it only where the add passes its
					// limits, just before its quantity rises.

					if (maxQtyPerOrder == 0) {
						if (getGoodsQtyFromCart() + 1 <= DEFULT_MAXQTY) {
							bindPresentToProduct(tempMap);
							updateItemQuantity(cartItem, ++quantity, cartCallBack);
						} else
							cartCallBack.onCallBack("每单商品最多只能购买 " + DEFULT_MAXQTY + " 个！");
					} else {
						// Example: 9995 units in the cart gives leftQty 4; with a limit of 10 the
						// cap is tighter, so a row at 3 goes to 4 and a row at 4 is refused. With
						// 100 units, leftQty 9899 exceeds a limit of 5, so a row at 5 gets the
						// limit message.
						int leftQty = DEFULT_MAXQTY - getGoodsQtyFromCart();
						if (leftQty <= maxQtyPerOrder) {
							if (quantity < leftQty) {
								bindPresentToProduct(tempMap);
								updateItemQuantity(cartItem, ++quantity, cartCallBack);
							} else
								cartCallBack.onCallBack("每单商品最多只能购买 " + DEFULT_MAXQTY + " 个！");
						} else if (quantity < maxQtyPerOrder) {
							bindPresentToProduct(tempMap);
							updateItemQuantity(cartItem, ++quantity, cartCallBack);
						} else
							cartCallBack.onCallBack("商品 “" + cartItem.get("ProductName").toString() + "” 限购 " + maxQtyPerOrder
									+ " 个！");
					}
				}
			}
		}
	}

	private void addToCart(ActivityBase activity, int tuanId, HashMap<String, Object> tempMap, CartCallBack cartCallBack) {
		// Tuan rows are found by TuanId rather than product number. A new tuan row needs at least
		// one unit left under both the tuan stock and its per-order limit; an existing one is
		// incremented only while below the tighter of the two.
		cartItem = findCartItemByTuanId(tuanId);
		if (cartItem == null) {
			int tuanLimitNum = Integer.parseInt(tempMap.get("MaxQtyPerOrder").toString());
			int tuanMaxordercount = Integer.parseInt(tempMap.get("TuanMaxordercount").toString());
			int hasBoughtQty = Integer.parseInt(tempMap.get("PurchasedQty").toString());
			int leftQty = tuanMaxordercount - hasBoughtQty;
			// Example: TuanMaxordercount 10, PurchasedQty 8 and MaxQtyPerOrder 5 give min(2, 5) =
			// 2, so the add goes on; at PurchasedQty 10 it is refused.
			int canBuyQty = Math.min(leftQty, tuanLimitNum);
			if (canBuyQty > 0) {
				addGoodsToCart(activity, tempMap, cartCallBack);
				updateCartBottomImageView(ivCart);
			} else
				cartCallBack.onCallBack("该团购商品已达到最大购买量！");
		} else {
			int tuanMaxordercount = Integer.parseInt(cartItem.get("TuanMaxordercount").toString());
			int hasBoughtQty = Integer.parseInt(cartItem.get("PurchasedQty").toString());
			int leftQty = tuanMaxordercount - hasBoughtQty;
			int quantity = Integer.parseInt(cartItem.get("Quantity").toString());
			String sLimitNum = String.valueOf(cartItem.get("MaxQtyPerOrder"));
			int limitNum;
			if (sLimitNum.equals("null"))
				limitNum = 0;
			else
				limitNum = Integer.parseInt(sLimitNum);
			// Example: leftQty 2 and limitNum 5 use the stock bound, so quantity 1 becomes 2 and
			// quantity 2 is refused; with leftQty 20 the limit of 5 applies instead.
			if (leftQty <= limitNum) {
				if (quantity < leftQty) {
					updateItemQuantity(cartItem, ++quantity, cartCallBack);
				} else
					cartCallBack.onCallBack("该团购商品已达到最大购买量！");
			} else if (quantity < limitNum) {
				updateItemQuantity(cartItem, ++quantity, cartCallBack);
			} else
				cartCallBack.onCallBack("该团购商品限购 " + limitNum + " 个！");
		}
	}

	/**
	 * Linear scan returning the first row whose ProductNo matches, or null; every row must carry
	 * ProductNo, or toString on null throws.
	 */
	public HashMap<String, Object> findCartItemByProductNo(String productNo) {
		HashMap<String, Object> itemMap = null;
		Iterator<HashMap<String, Object>> iterator = cartItemList.iterator();
		while (iterator.hasNext()) {
			itemMap = iterator.next();
			String pNo = itemMap.get("ProductNo").toString();
			if (pNo.equals(productNo)) {
				return itemMap;
			}
		}
		return null;
	}

	private HashMap<String, Object> findPresentByProductNo(ArrayList<HashMap<String, Object>> presentList, String productNo) {
		HashMap<String, Object> itemMap = null;
		Iterator<HashMap<String, Object>> iterator = presentList.iterator();
		while (iterator.hasNext()) {
			itemMap = iterator.next();
			String pNo = itemMap.get("ProductNo").toString();
			if (pNo.equals(productNo)) {
				return itemMap;
			}
		}
		return null;
	}

	private HashMap<String, Object> findCartItemByTuanId(int tuanId) {
		HashMap<String, Object> itemMap = null;
		// Compares as strings because TuanId may be stored as an Integer or as another object
		// whose toString gives the same digits.
		String sTuanId = String.valueOf(tuanId);
		Iterator<HashMap<String, Object>> iterator = cartItemList.iterator();
		while (iterator.hasNext()) {
			itemMap = iterator.next();
			String tId = itemMap.get("TuanId").toString();
			if (tId.equals(sTuanId)) {
				return itemMap;
			}
		}
		return null;
	}

	/**
	 * Two modes: without a callback the new quantity is validated through handleQuantity and the
	 * refusal text is returned; with a callback it is applied without checks, presents are
	 * rescaled, the icon and order totals are refreshed and the callback gets null for success.
	 */
	private String updateItemQuantity(HashMap<String, Object> cartItem, int quantity, CartCallBack cartCallBack) {
		String errorMessage = null;
		try {
			if (cartCallBack == null) {
				errorMessage = handleQuantity(cartItem, quantity);
			} else {
				cartItem.put("Quantity", quantity);
				// 处理赠品数量
				handlePresentQuantity(cartItem, quantity);
				updateCartBottomImageView(ivCart);
				resetShoppingOrderInfo(); // 重置购物信息
				cartCallBack.onCallBack(errorMessage);
			}
		} catch (Exception e) {
			// Any runtime failure while parsing or casting row values becomes one generic message
			// and leaves whatever was already written to the row.
			errorMessage = "更新购物车条目数量失败！";
			e.printStackTrace();
		}
		return errorMessage;
	}

	/**
	 * 获取购物车商品总数量
	 */
	private int getGoodsQtyFromCart() {
		// Sum over all rows of main quantity plus present units; this is the figure every
		// DEFULT_MAXQTY check and the cart icon use.
		int count = 0;
		for (HashMap<String, Object> cartItem : cartItemList) {
			count += getPerCartItemQty(cartItem);
		}
		return count;
	}

	/**
	 * 获取单条购物车条目总数量
	 */
	private int getPerCartItemQty(HashMap<String, Object> cartItem) {
		int count = 0;
		// Present units come from the current PdtNum, which handlePresentQuantity keeps at
		// PdtNumBackup times the main quantity.
		count += Integer.parseInt(cartItem.get("Quantity").toString());
		// 获取赠品数量
		Object present = cartItem.get("Present");
		if (present != null) {
			for (HashMap<String, Object> map : (ArrayList<HashMap<String, Object>>) present) {
				count += Integer.parseInt(map.get("PdtNum").toString());
			}
		}
		return count;
	}

	/**
	 * 获取单条购物车条目临时总数量（用于修改主商品数量，并重新计算其赠品数量）
	 */
	private int getPerCartItemTempQty(HashMap<String, Object> cartItem, int quantity) {
		// Units a row would hold at a new quantity, using the per-unit present counts. Example:
		// quantity 3 with presents of backup 1 and 2 gives 3 + 3 × 3 = 12.
		int count = 0;
		count += quantity;
		// 获取赠品数量
		Object present = cartItem.get("Present");
		if (present != null) {
			int presentQtyPerUnit = 0;
			for (HashMap<String, Object> map : (ArrayList<HashMap<String, Object>>) present) {
				presentQtyPerUnit += Integer.parseInt(map.get("PdtNumBackup").toString());
			}
			count += quantity * presentQtyPerUnit;
		}
		return count;
	}

	/**
	 * Created lazily and kept for the life of this object.
	 */
	private ServiceInvoder presentServiceInvoder, productWithPresentServiceInvoder, tuanBaseInfoServiceInvoder,
			rulesServiceInvoder;

	private void getPresentOfProduct(ActivityBase activity, CartCallBack cartCallBack, HashMap<String, Object> tempHashMap) {
		// Blocking call keyed by ProductNo; the result goes through the same handler the
		// asynchronous callback uses, so on success the map gains a Present entry.
		ResultInfo resultInfo = getPresentServiceInvoder(activity, cartCallBack, tempHashMap).synCallServiceWithResult(
				tempHashMap.get("ProductNo").toString());
		handlePresentResult(activity, cartCallBack, resultInfo, tempHashMap);
	}

	// 获取每单商品最大购买数量
	private void getMaxQtyPerOrder(ActivityBase activity, CartCallBack cartCallBack, HashMap<String, Object> tempHashMap) {
		// Blocking lookup that writes MaxQtyPerOrder into the map; on a failed call the key stays
		// missing and later reads treat it as 0, meaning no limit.
		ServiceInvoder shippingBaseInfoInvoder = new ServiceInvoder(activity, R.string.service_Shopping_Item_BaseInfo);
		ResultInfo resultInfo = shippingBaseInfoInvoder.synCallServiceWithResult(tempHashMap.get("ProductNo").toString());
		if (resultInfo.getResponseCode() == HttpURLConnection.HTTP_OK) {
			try {
				JSONObject shippingItemJsonObject = new JSONObject(resultInfo.getResult());
				int resultCode = shippingItemJsonObject.getInt("ResultCode");
				if (resultCode == 1) {
					// optInt yields 0 when the field is missing, which the limit checks also read
					// as no limit.
					tempHashMap.put("MaxQtyPerOrder", shippingItemJsonObject.getJSONObject("Result").optInt("MaxQtyPerOrder"));
				} else {
					cartCallBack.onCallBack(shippingItemJsonObject.getString("ErrorMessage"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			cartCallBack.onCallBack(activity.getString(R.string.common_msg_network_error));
		}
	}

	private void getProductDetail(ActivityBase activity, String productNo, CartCallBack cartCallBack) {
		ResultInfo resultInfo = getProductWithPresentServiceInvoder(activity, cartCallBack).synCallServiceWithResult(productNo);
		ExcuteResult(activity, cartCallBack, resultInfo);
	}

	private void getTuanBaseInfo(ActivityBase activity, int tuanId, int groupId, CartCallBack cartCallBack) {
		getTuanBaseInfoServiceInvoder(activity, cartCallBack).asynCallService(tuanId);
	}

	private ServiceInvoder getPresentServiceInvoder(final ActivityBase activity, final CartCallBack cartCallBack,
			final HashMap<String, Object> tempHashMap) {
		// Built on the first call only, so its asynchronous onCallBack keeps the activity,
		// callback and map of that first call.
		if (presentServiceInvoder == null) {
			presentServiceInvoder = new ServiceInvoder(activity, R.string.service_get_product_presents,
					activity.getString(R.string.text_default_title), activity.getString(R.string.com_msg_loading)) {
				@Override
				public void onCallBack(ResultInfo result) {
					handlePresentResult(activity, cartCallBack, result, tempHashMap);
				}
			};
		}
		return presentServiceInvoder;
	}

	private void handlePresentResult(ActivityBase activity, CartCallBack cartCallBack, ResultInfo result,
			HashMap<String, Object> tempHashMap) {
		// Needs HTTP 200 and ResultCode 1 to store the JSONArray under Present; otherwise the
		// server or network message goes to the callback, while a JSON parse error only prints and
		// leaves Present unset.
		if (result.getResponseCode() == HttpURLConnection.HTTP_OK) {
			try {
				JSONObject presentJsonObject = new JSONObject(result.getResult());
				if (presentJsonObject.getInt("ResultCode") == 1) {
					// Stored as a JSONArray; bindPresentToProduct later re-parses its toString
					// text.
					tempHashMap.put("Present", presentJsonObject.getJSONArray("Result"));
				} else {
					cartCallBack.onCallBack(presentJsonObject.getString("ErrorMessage"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			cartCallBack.onCallBack(activity.getString(R.string.common_msg_network_error));
		}
	}

	/**
	 * Built once and reused; it has no asynchronous handler because applyRules only makes blocking
	 * calls through it.
	 */
	private ServiceInvoder getRulesServiceInvoder(final ActivityBase activity) {
		if (rulesServiceInvoder == null) {
			rulesServiceInvoder = new ServiceInvoder(activity, R.string.service_apply_rules_for_app_code,
					activity.getString(R.string.text_default_title), activity.getString(R.string.com_msg_loading)) {
			};
		}
		return rulesServiceInvoder;
	}

	private ServiceInvoder getProductWithPresentServiceInvoder(final ActivityBase activity, final CartCallBack cartCallBack) {
		if (productWithPresentServiceInvoder == null) {
			productWithPresentServiceInvoder = new ServiceInvoder(activity, R.string.service_get_product_with_present_code,
					activity.getString(R.string.text_default_title), activity.getString(R.string.com_msg_loading)) {
				@Override
				public void onCallBack(ResultInfo result) {
					ExcuteResult(activity, cartCallBack, result);
				}
			};
		}
		return productWithPresentServiceInvoder;
	}

	private void ExcuteResult(ActivityBase activity, final CartCallBack cartCallBack, ResultInfo result) {
		if (result.getResponseCode() == HttpURLConnection.HTTP_OK) {
			try {
				JSONObject productJsonObject = new JSONObject(result.getResult());
				if (productJsonObject.getInt("ResultCode") == 1) {
					addGoodsToCart(activity, productJsonObject.getJSONObject("Result"), cartCallBack);
					updateCartBottomImageView(ivCart);
				} else {
					cartCallBack.onCallBack(productJsonObject.getString("ErrorMessage"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			cartCallBack.onCallBack(activity.getString(R.string.common_msg_network_error));
		}
	}

	private ServiceInvoder getTuanBaseInfoServiceInvoder(final ActivityBase activity, final CartCallBack cartCallBack) {
		if (tuanBaseInfoServiceInvoder == null) {
			tuanBaseInfoServiceInvoder = new ServiceInvoder(activity, R.string.service_get_tuan_base_info_code,
					activity.getString(R.string.text_default_title), activity.getString(R.string.com_msg_loading)) {
				@Override
				public void onCallBack(ResultInfo result) {
					if (result.getResponseCode() == HttpURLConnection.HTTP_OK) {
						try {
							JSONObject tuanJsonObject = new JSONObject(result.getResult());
							if (tuanJsonObject.getInt("ResultCode") == 1) {
								addGoodsToCart(activity, tuanJsonObject.getJSONObject("Result"), cartCallBack);
								updateCartBottomImageView(ivCart);
							} else {
								cartCallBack.onCallBack(tuanJsonObject.getString("ErrorMessage"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						cartCallBack.onCallBack(activity.getString(R.string.common_msg_network_error));
					}
				}
			};
		}
		return tuanBaseInfoServiceInvoder;
	}

	private void addGoodsToCart(ActivityBase activity, JSONObject jsonObject, CartCallBack cartCallBack) {
		// A JSON product carries Id only when it is a tuan product, so its presence picks the tuan
		// rules of one tuan row and no general goods.
		Object tuanId = jsonObject.opt("Id");
		tempJsonObject = jsonObject;
		if (tuanId == null) {
			// 向购物车中添加一般商品
			if (!cartItemList.isEmpty()) {
				boolean hasTuanItem = false;
				for (HashMap<String, Object> itemMap : cartItemList) {
					if (!itemMap.get("TuanId").toString().equals("-1")) {
						hasTuanItem = true;
						break;
					}
				}
				if (hasTuanItem) {
					addToCartTipsOfGeneralGoods(activity, cartCallBack);
				} else {
					handleGeneralGoodsJSONObject(tempJsonObject);
					cartCallBack.onCallBack(null);
				}
			} else {
				handleGeneralGoodsJSONObject(tempJsonObject);
				cartCallBack.onCallBack(null);
			}
		} else {
			// 向购物车中添加团购商品
			if (!cartItemList.isEmpty()) {
				boolean hasGeneralItem = false;
				for (HashMap<String, Object> itemMap : cartItemList) {
					if (itemMap.get("TuanId").toString().equals("-1")) {
						hasGeneralItem = true;
						break;
					}
				}
				if (hasGeneralItem) {
					addToCartTipsOfMoreTuan(activity, cartCallBack);
				} else {
					boolean hasTuanItem = false;
					for (HashMap<String, Object> itemMap : cartItemList) {
						if (!itemMap.get("TuanId").toString().equals("-1")) {
							hasTuanItem = true;
							break;
						}
					}
					if (hasTuanItem) {
						addToCartTipsOfOneTuan(activity, cartCallBack);
					} else {
						handleTuanGoodsJSONObject(tempJsonObject);
						cartCallBack.onCallBack(null);
					}
				}
			} else {
				handleTuanGoodsJSONObject(tempJsonObject);
				cartCallBack.onCallBack(null);
			}
		}
	}

	private void addGoodsToCart(ActivityBase activity, HashMap<String, Object> tempMap, CartCallBack cartCallBack) {
		// Keeps the map in the field so a confirm dialog can add it later, then makes sure the map
		// has presents and a per-order limit before it picks the general or tuan path by TuanId.
		Object tuanId = tempMap.get("TuanId");
		tempHashMap = tempMap;

		Object present = tempHashMap.get("Present");
		if (present == null)
			getPresentOfProduct(activity, cartCallBack, tempHashMap);
		// A failed lookup has already been reported; the item is not added.
		if (tempHashMap.get("Present") == null)
			return;

		// MaxQtyPerOrder is fetched only when missing; because tempMap and tempHashMap are the
		// same object here, the fetched value is seen by the rest of this method.
		String sMaxQtyPerOrder = String.valueOf(tempHashMap.get("MaxQtyPerOrder"));
		if (sMaxQtyPerOrder.equals("null"))
			getMaxQtyPerOrder(activity, cartCallBack, tempMap);

		if (tuanId == null) {
			// 向购物车中添加一般商品
			addGeneralGoodsToCart(activity, tempHashMap, cartCallBack);
		} else {
			// 向购物车中添加团购商品
			addTuanGoodsToCart(activity, tempHashMap, cartCallBack);
		}
	}

	private void addGeneralGoodsToCart(ActivityBase activity, HashMap<String, Object> tempHashMap, CartCallBack cartCallBack) {
		// An empty cart or one with only general rows accepts the product at once and calls back
		// with null; if any tuan row is present the user must first confirm replacing it.
		if (!cartItemList.isEmpty()) {
			boolean hasTuanItem = false;
			for (HashMap<String, Object> itemMap : cartItemList) {
				if (!itemMap.get("TuanId").toString().equals("-1")) {
					hasTuanItem = true;
					break;
				}
			}
			if (hasTuanItem) {
				addToCartTipsOfGeneralGoods(activity, cartCallBack);
			} else {
				handleGeneralGoodsMap(tempHashMap);
				cartCallBack.onCallBack(null);
			}
		} else {
			handleGeneralGoodsMap(tempHashMap);
			cartCallBack.onCallBack(null);
		}
	}

	private void addTuanGoodsToCart(ActivityBase activity, HashMap<String, Object> tempHashMap, CartCallBack cartCallBack) {
		// General rows block a tuan add until the user confirms clearing them; an existing tuan
		// row needs a separate confirmation because only one tuan row may stay; an empty cart
		// accepts at once.
		if (!cartItemList.isEmpty()) {
			boolean hasGeneralItem = false;
			for (HashMap<String, Object> itemMap : cartItemList) {
				if (itemMap.get("TuanId").toString().equals("-1")) {
					hasGeneralItem = true;
					break;
				}
			}
			if (hasGeneralItem) {
				addToCartTipsOfMoreTuan(activity, cartCallBack);
			} else {
				boolean hasTuanItem = false;
				for (HashMap<String, Object> itemMap : cartItemList) {
					if (!itemMap.get("TuanId").toString().equals("-1")) {
						hasTuanItem = true;
						break;
					}
				}
				if (hasTuanItem) {
					addToCartTipsOfOneTuan(activity, cartCallBack);
				} else {
					handleTuanGoodsMap(tempHashMap);
					cartCallBack.onCallBack(null);
				}
			}
		} else {
			handleTuanGoodsMap(tempHashMap);
			cartCallBack.onCallBack(null);
		}
	}

	private void addToCartTipsOfGeneralGoods(final ActivityBase activity, final CartCallBack cartCallBack) {
		// Asynchronous: this returns at once and the cart only changes if OK is pressed, which
		// removes every tuan row, clears WapTuanId and adds the general map.
		new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.text_default_title)).setCancelable(true)
				.setMessage(activity.getString(R.string.cart_msg_addToCartTipsOfGeneralGoods))
				.setPositiveButton(activity.getString(R.string.text_ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						// The iterator's remove is used because removing through the list while
						// looping over it would throw ConcurrentModificationException.
						Iterator<HashMap<String, Object>> iterator = cartItemList.iterator();
						while (iterator.hasNext()) {
							HashMap<String, Object> itemMap = iterator.next();
							if (!itemMap.get("TuanId").toString().equals("-1")) {
								ShoppingOrder.WapTuanId = DEFULT_TUANID;// 清空团购
								iterator.remove();
							}
						}
						handleGeneralGoodsMap(tempHashMap);
						updateCartBottomImageView(ivCart);
						cartCallBack.onCallBack(null);
					}
				}).setNegativeButton(activity.getString(R.string.text_cancle), new DialogInterface.OnClickListener() {
					// Cancel leaves the cart untouched and never calls the callback, so the caller
					// receives no outcome on this path.
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).show();
	}

	private void addToCartTipsOfOneTuan(final ActivityBase activity, final CartCallBack cartCallBack) {
		// On OK every tuan row is removed before the new tuan map is added, keeping at most one
		// tuan row.
		new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.text_default_title)).setCancelable(true)
				.setMessage(activity.getString(R.string.cart_msg_addToCartTipsOfOneTuan))
				.setPositiveButton(activity.getString(R.string.text_ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						Iterator<HashMap<String, Object>> iterator = cartItemList.iterator();
						while (iterator.hasNext()) {
							HashMap<String, Object> itemMap = iterator.next();
							if (!itemMap.get("TuanId").toString().equals("-1")) {
								ShoppingOrder.WapTuanId = DEFULT_TUANID;// 清空团购
								iterator.remove();
							}
						}
						handleTuanGoodsMap(tempHashMap);
						updateCartBottomImageView(ivCart);
						cartCallBack.onCallBack(null);
					}
				}).setNegativeButton(activity.getString(R.string.text_cancle), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).show();
	}

	private void addToCartTipsOfMoreTuan(final ActivityBase activity, final CartCallBack cartCallBack) {
		// On OK every general row, marked by TuanId "-1", is removed and then the tuan map is
		// added; WapTuanId is left for handleTuanGoodsMap to set.
		new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.text_default_title)).setCancelable(true)
				.setMessage(activity.getString(R.string.cart_msg_addToCartTipsOfMoreTuan))
				.setPositiveButton(activity.getString(R.string.text_ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						Iterator<HashMap<String, Object>> iterator = cartItemList.iterator();
						while (iterator.hasNext()) {
							HashMap<String, Object> itemMap = iterator.next();
							if (itemMap.get("TuanId").toString().equals("-1")) {
								iterator.remove();
							}
						}
						handleTuanGoodsMap(tempHashMap);
						updateCartBottomImageView(ivCart);
						cartCallBack.onCallBack(null);
					}
				}).setNegativeButton(activity.getString(R.string.text_cancle), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).show();
	}

	private String handleQuantity(HashMap<String, Object> cartItem, int quantity) {
		// TuanId 0 or more selects the tuan rules; the general marker -1 selects the general
		// rules.
		String sTuanId = cartItem.get("TuanId").toString();
		int tuanId = Integer.parseInt(sTuanId);
		String errorMessage;
		if (tuanId >= 0) {
			errorMessage = handleTuanGoodsQuantity(cartItem, quantity);
		} else {
			errorMessage = handleGeneralGoodsQuantity(cartItem, quantity);
		}
		return errorMessage;
	}

	private void handlePresentQuantity(HashMap<String, Object> cartItem, int quantity) {
		// Rescales each present to its per-unit count times the main quantity. Example: backup 2
		// at quantity 3 sets PdtNum to 6, replacing any earlier value.
		Object present = cartItem.get("Present");
		if (present != null) {
			for (HashMap<String, Object> map : (ArrayList<HashMap<String, Object>>) present) {
				map.put("PdtNum", Integer.parseInt(map.get("PdtNumBackup").toString()) * quantity);
			}
		}
	}

	private String handleGeneralGoodsQuantity(HashMap<String, Object> cartItem, int quantity) {
		String errorMessage = null;
		// Validates a target quantity for a general row. A row with Isscarebuying 1 accepts only
		// 1; otherwise the check uses the cart cap and, when set, MaxQtyPerOrder, and each
		// accepted change rescales presents, resets order info and adds the row's new units to
		// tempQty.
		int isScareBuying = Integer.parseInt(cartItem.get("Isscarebuying").toString());
		if (isScareBuying == 1 && quantity != 1) {
			errorMessage = "抢购商品 “" + cartItem.get("ProductName").toString() + "” 只能购买 1 个！";
		} else {
			// Units before and after the change, presents included, so the cap check swaps the old
			// figure for the new one.
			int oldQuantity = getPerCartItemQty(cartItem);
			int tempQuantity = getPerCartItemTempQty(cartItem, quantity);
			String sMaxQtyPerOrder = String.valueOf(cartItem.get("MaxQtyPerOrder"));
			int maxQtyPerOrder;
			if (sMaxQtyPerOrder.equals("null"))
				maxQtyPerOrder = 0;
			else
				maxQtyPerOrder = Integer.parseInt(sMaxQtyPerOrder);
			if (maxQtyPerOrder == 0) {
				// Example: 20 units in the cart, this row at 5 and a target of 8 gives 20 - 5 + 8
				// = 23, which passes.
				if (getGoodsQtyFromCart() - oldQuantity + tempQuantity <= DEFULT_MAXQTY) {
					cartItem.put("Quantity", quantity);
					// 处理赠品数量
					handlePresentQuantity(cartItem, quantity);
					resetShoppingOrderInfo();
					tempQty += tempQuantity;
				} else
					errorMessage = "每单商品最多只能购买 " + DEFULT_MAXQTY + " 个！";
			} else {
				// This branch measures room against tempQty rather than the live cart total, so
				// its result depends on what setTempQty and earlier edits left there.
				int leftQty = DEFULT_MAXQTY - tempQty;
				// Example: tempQty 9995 gives leftQty 4 and a limit of 10; a target of 12 breaks
				// the limit, a target of 3 with no presents fits. When leftQty is 0 only the
				// per-product limit is checked.
				if (leftQty != 0 && leftQty <= maxQtyPerOrder) {
					if (quantity > maxQtyPerOrder) {
						errorMessage = "商品 “" + cartItem.get("ProductName").toString() + "” 限购 " + maxQtyPerOrder + " 个！";
					} else if (tempQuantity <= leftQty) {
						cartItem.put("Quantity", quantity);
						// 处理赠品数量
						handlePresentQuantity(cartItem, quantity);
						resetShoppingOrderInfo();
						tempQty += tempQuantity;
					} else
						errorMessage = "每单商品最多只能购买 " + DEFULT_MAXQTY + " 个！";
				} else if (quantity <= maxQtyPerOrder) {
					cartItem.put("Quantity", quantity);
					// 处理赠品数量
					handlePresentQuantity(cartItem, quantity);
					resetShoppingOrderInfo();
					tempQty += tempQuantity;
				} else {
					errorMessage = "商品 “" + cartItem.get("ProductName").toString() + "” 限购 " + maxQtyPerOrder + " 个！";
				}
			}
		}
		return errorMessage;
	}

	private String handleTuanGoodsQuantity(HashMap<String, Object> cartItem, int quantity) {
		String errorMessage = null;
		// Uses the same stock and limit bounds as adding a tuan unit, but with <= because the
		// quantity here is the target and not the count before an increment.
		int tuanMaxordercount = Integer.parseInt(cartItem.get("TuanMaxordercount").toString());
		int hasBoughtQty = Integer.parseInt(cartItem.get("PurchasedQty").toString());
		int leftQty = tuanMaxordercount - hasBoughtQty;
		String sLimitNum = String.valueOf(cartItem.get("MaxQtyPerOrder"));
		int limitNum;
		if (sLimitNum.equals("null"))
			limitNum = 0;
		else
			limitNum = Integer.parseInt(sLimitNum);
		// Example: leftQty 2 and limit 5 allow targets up to 2; leftQty 20 and limit 5 allow up to
		// 5.
		if (leftQty <= limitNum) {
			if (quantity <= leftQty) {
				cartItem.put("Quantity", quantity);
				// 处理赠品数量
				handlePresentQuantity(cartItem, quantity);
				resetShoppingOrderInfo();
			} else
				errorMessage = "该团购商品已达到最大购买量！";
		} else if (quantity <= limitNum) {
			cartItem.put("Quantity", quantity);
			// 处理赠品数量
			handlePresentQuantity(cartItem, quantity);
			resetShoppingOrderInfo();
		} else
			errorMessage = "该团购商品限购 " + limitNum + " 个！";
		return errorMessage;
	}

	private void handleGeneralGoodsJSONObject(JSONObject jsonObject) {
		try {
			// Builds a general row straight from a product JSON object; any missing field raises
			// JSONException, which stops the build before the row is added.
			cartItem = new HashMap<String, Object>();
			cartItem.put("TuanId", DEFULT_TUANID);
			cartItem.put("ProductNo", jsonObject.getString("ProductNo"));
			cartItem.put("ProductName", jsonObject.getString("ProductName"));
			cartItem.put("ProductUnit", jsonObject.getString("ProductUnit"));
			cartItem.put("ProductWeight", jsonObject.getDouble("PdtWeight"));
			cartItem.put("SalePrice", jsonObject.getDouble("SalePrice"));
			cartItem.put("MaxQtyPerOrder", jsonObject.getInt("MaxQtyPerOrder"));
			// New rows always start at the quantity field's value of 1.
			cartItem.put("Quantity", quantity);
			cartItem.put("Isscarebuying", jsonObject.getInt("Isscarebuying"));
			// 是否可使用积分
			cartItem.put("IsUseBonus", jsonObject.getInt("IsUseBonus"));
			// 用于计算最大可使用积分
			cartItem.put("UserBonus", jsonObject.getInt("PerBouns"));
			cartItem.put("LimitSalenum", jsonObject.getInt("LimitSalenum"));
			cartItem.put("IsPromotion", jsonObject.getInt("Ispromotions"));// 是否有促销
			cartItem.put("PdtQty", jsonObject.getInt("PdtQty"));

			// An empty PresentList stores null so the present loops elsewhere skip the row.
			JSONArray presentJSONArray = jsonObject.getJSONArray("PresentList");
			int length = presentJSONArray.length();
			if (length == 0) {
				cartItem.put("Present", null);
			} else {
				cartItem.put("Present", handlePresentJSONArray(presentJSONArray));
			}
			cartItemList.add(cartItem);
			resetShoppingOrderInfo(); // 重置购物信息
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void handleTuanGoodsJSONObject(JSONObject jsonObject) {
		try {
			cartItem = new HashMap<String, Object>();
			// The tuan row takes its TuanId from Id, and its price and limit from TuanPrice and
			// LimitNum.
			cartItem.put("TuanId", jsonObject.getInt("Id"));
			cartItem.put("ProductNo", jsonObject.getString("ProductNo"));
			cartItem.put("ProductName", jsonObject.getString("ProductName"));
			cartItem.put("ProductUnit", jsonObject.getString("ProductUnit"));
			cartItem.put("ProductWeight", jsonObject.getDouble("PdtPackingweight"));
			cartItem.put("SalePrice", jsonObject.getDouble("TuanPrice"));
			cartItem.put("MaxQtyPerOrder", jsonObject.getInt("LimitNum"));
			cartItem.put("Quantity", quantity);
			// 团购以下字段全部为无效值
			cartItem.put("Isscarebuying", 0);
			cartItem.put("IsPromotion", 0);
			cartItem.put("IsUseBonus", 0);
			cartItem.put("UserBonus", 0);
			cartItem.put("Present", null);

			cartItemList.add(cartItem);
			// Set after the add so the order knows which tuan row isFreeShipping should look up.
			ShoppingOrder.WapTuanId = jsonObject.getInt("Id");
			resetShoppingOrderInfo(); // 重置购物信息
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private ArrayList<HashMap<String, Object>> handlePresentJSONArray(JSONArray jsonArray) {
		// Turns a present JSON array into maps. Type "A" entries are dropped when the main row has
		// AttachmentFlag "N"; it returns null if any entry lacks a required field.
		int length = jsonArray.length();
		ArrayList<HashMap<String, Object>> presentList;
		try {
			presentList = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < length; i++) {
				JSONObject presentJsonObject = jsonArray.getJSONObject(i);
				String pType = presentJsonObject.getString("PType");
				// Read from the field cartItem, which must already hold AttachmentFlag, or
				// toString on null throws.
				String attachmentFlag = cartItem.get("AttachmentFlag").toString();
				if (!(pType.equalsIgnoreCase("A") && attachmentFlag.equalsIgnoreCase("N"))) {// 主商品不含配件时跳过配件
					HashMap<String, Object> present = new HashMap<String, Object>();
					present.put("ProductNo", presentJsonObject.getString("ProductNo"));
					present.put("ProductName", presentJsonObject.getString("ProductName"));
					present.put("PdtNum", presentJsonObject.getInt("PdtNum"));
					present.put("ProductUnit", presentJsonObject.getString("ProductUnit"));
					present.put("SalePrice", presentJsonObject.getDouble("SalePrice"));
					present.put("MarketPrice", presentJsonObject.getDouble("MarketPrice"));
					present.put("PdtPackingweight", presentJsonObject.getDouble("PdtPackingweight"));
					present.put("Status", presentJsonObject.getInt("Status"));

					present.put("PType", pType);
					present.put("AttachmentFlag", attachmentFlag);
					present.put("IsVatInv", presentJsonObject.getInt("IsVatInv"));

					// PdtNumBackup keeps the per-unit count that handlePresentQuantity and
					// getPerCartItemTempQty multiply by the main quantity.
					present.put("PdtNumBackup", presentJsonObject.getInt("PdtNum")); // 备份购买数量
					// Links the present to its main row through the ProductNo of the current
					// cartItem.
					present.put("PrimaryPdtNo", cartItem.get("ProductNo")); // 主商品编号
					presentList.add(present);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return presentList;
	}

	private void handleGeneralGoodsMap(HashMap<String, Object> generalGoodsMap) {
		// Builds a general row from a product map; tuan-only fields get neutral defaults, so code
		// that reads them for any row finds a value.
		cartItem = new HashMap<String, Object>();
		cartItem.put("TuanId", DEFULT_TUANID);
		cartItem.put("ProductNo", generalGoodsMap.get("ProductNo"));
		cartItem.put("ProductName", generalGoodsMap.get("ProductName"));
		cartItem.put("ProductUnit", generalGoodsMap.get("ProductUnit"));
		cartItem.put("ProductWeight", generalGoodsMap.get("ProductWeight"));
		cartItem.put("SalePrice", generalGoodsMap.get("SalePrice"));
		cartItem.put("MaxQtyPerOrder", generalGoodsMap.get("MaxQtyPerOrder"));
		cartItem.put("Quantity", quantity);
		cartItem.put("Isscarebuying", generalGoodsMap.get("Isscarebuying"));
		cartItem.put("IsPromotion", generalGoodsMap.get("IsPromotion"));// 是否有促销
		cartItem.put("Istreasure", generalGoodsMap.get("Istreasure"));
		cartItem.put("IsUseBonus", generalGoodsMap.get("IsUseBonus"));
		cartItem.put("UserBonus", generalGoodsMap.get("UserBonus"));

		// 以下团购字段为默认值
		cartItem.put("GroupId", 0);
		cartItem.put("TuanMaxordercount", 0);
		cartItem.put("PurchasedQty", 0);
		cartItem.put("ImageName", "");
		cartItem.put("IsOverQty", 0);
		cartItem.put("IsExpired", 0);
		cartItem.put("IsFreeFreight", 0);
		cartItem.put("IsCod", generalGoodsMap.get("IsCod"));
		// A missing or empty flag becomes "N" before the presents are bound, because
		// handlePresentJSONArray reads it from this row.
		Object attachmentFlag = generalGoodsMap.get("AttachmentFlag");
		if (attachmentFlag != null) {
			if (StringUtil.isNullOrEmpty(attachmentFlag.toString()))
				attachmentFlag = "N";
		} else
			attachmentFlag = "N";
		cartItem.put("AttachmentFlag", attachmentFlag);
		cartItem.put("IsVatInv", generalGoodsMap.get("IsVatInv"));

		// ///////////// 赠品///////////////
		String message = bindPresentToProduct(generalGoodsMap);
		// The row joins the cart only if its presents bound without error; otherwise the message
		// is shown and nothing is added.
		if (message.equalsIgnoreCase("")) {
			cartItemList.add(cartItem);
			resetShoppingOrderInfo(); // 重置购物信息
		} else {
			mainActivity.showMessageBox(message);
		}
	}

	/**
	 * 
	 * @param tempMap
	 *            获取主商品详情信息是返回的map
	 * 
	 * @return 添加完赠品后信息等结果返回，无异常信息返回空字符串
	 */
	private String bindPresentToProduct(HashMap<String, Object> tempMap) {
		// Merges the map's Present JSON into the row held in the field cartItem. An empty string
		// or empty array sets null; a row without presents takes the parsed list; otherwise
		// matches raise PdtNum by 1 and the rest are appended. Returns "" on success.
		String message = "";
		// The value must be present, since toString is called on it; a JSONArray gives its JSON
		// text here, which is parsed back below.
		String presentString = tempMap.get("Present").toString();
		if (presentString.equalsIgnoreCase("")) {
			cartItem.put("Present", null);
		} else {
			try {
				JSONArray presentJSONArray = new JSONArray(presentString);
				int length = presentJSONArray.length();
				if (length == 0) {
					cartItem.put("Present", null);
				} else {
					ArrayList<HashMap<String, Object>> tempPresentList = handlePresentJSONArray(presentJSONArray);
					ArrayList<HashMap<String, Object>> presentList;
					// For a freshly built row the builder's present is null, so the parsed list is
					// simply stored and the method returns.
					Object present = cartItem.get("Present");
					if (present != null) {
						presentList = (ArrayList<HashMap<String, Object>>) present;
					} else {
						cartItem.put("Present", tempPresentList);
						return message;
					}
					if (presentList.size() > 0) {
						// 数量相加或者添加
						for (HashMap<String, Object> existingPresent : presentList) {
							// Example: existing G1 with PdtNum 2 and a new list of G1 and G2 makes
							// G1 3, removes G1 from the new list, and then appends G2.
							Iterator<HashMap<String, Object>> tempIterator = tempPresentList.iterator();
							while (tempIterator.hasNext()) {
								HashMap<String, Object> newPresent = tempIterator.next();
								if (newPresent.get("ProductNo").toString().equalsIgnoreCase(existingPresent.get("ProductNo").toString())) {
									existingPresent.put("PdtNum", Integer.parseInt(existingPresent.get("PdtNum").toString()) + 1);
									tempIterator.remove();
								}
							}
						}
						// Whatever is left in the new list had no ProductNo match, so it joins the
						// row as new presents.
						for (HashMap<String, Object> newPresent : tempPresentList) {
							presentList.add(newPresent);
						}
					} else {
						cartItem.put("Present", tempPresentList);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				message = mainActivity.getString(R.string.cart_msg_bindPresentToProduct);
			}
		}
		return message;
	}

	private void handleTuanGoodsMap(HashMap<String, Object> tuanGoodsMap) {
		// Builds a tuan row from a map; general-only flags are zeroed, and the tuan stock,
		// purchase and state fields come from the map.
		cartItem = new HashMap<String, Object>();
		cartItem.put("TuanId", tuanGoodsMap.get("TuanId"));
		cartItem.put("ProductNo", tuanGoodsMap.get("ProductNo"));
		cartItem.put("ProductName", tuanGoodsMap.get("ProductName"));
		cartItem.put("ProductUnit", tuanGoodsMap.get("ProductUnit"));
		cartItem.put("ProductWeight", tuanGoodsMap.get("ProductWeight"));
		cartItem.put("SalePrice", tuanGoodsMap.get("SalePrice"));
		cartItem.put("MaxQtyPerOrder", tuanGoodsMap.get("MaxQtyPerOrder"));
		cartItem.put("Quantity", quantity);

		// 团购以下字段全部为无效值
		cartItem.put("Isscarebuying", 0);
		cartItem.put("Istreasure", 0);
		cartItem.put("IsPromotion", 0);
		cartItem.put("IsUseBonus", 0);
		cartItem.put("UserBonus", 0);
		cartItem.put("BonusAmount", 0);

		cartItem.put("GroupId", tuanGoodsMap.get("GroupId"));
		cartItem.put("TuanMaxordercount", tuanGoodsMap.get("TuanMaxordercount"));
		cartItem.put("PurchasedQty", tuanGoodsMap.get("PurchasedQty"));
		cartItem.put("ImageName", tuanGoodsMap.get("ImageName"));

		// 是否团购超过最大购买数量
		cartItem.put("IsOverQty", tuanGoodsMap.get("IsOverQty"));
		// 团购是否过期
		cartItem.put("IsExpired", tuanGoodsMap.get("IsExpired"));
		// 团购商品是否免运费
		cartItem.put("IsFreeFreight", tuanGoodsMap.get("IsFreeFreight"));
		// 商品是否可使用货到付款
		cartItem.put("IsCod", tuanGoodsMap.get("IsCod"));
		Object attachmentFlag = tuanGoodsMap.get("AttachmentFlag");
		if (attachmentFlag != null) {
			if (StringUtil.isNullOrEmpty(attachmentFlag.toString()))
				attachmentFlag = "N";
		} else
			attachmentFlag = "N";
		cartItem.put("AttachmentFlag", attachmentFlag);
		cartItem.put("IsVatInv", tuanGoodsMap.get("IsVatInv"));

		// ///////////// 赠品///////////////
		String message = bindPresentToProduct(tuanGoodsMap);
		if (message.equalsIgnoreCase("")) {
			cartItemList.add(cartItem);
			// The map's TuanId must parse as an int; it becomes the order's tuan id only after the
			// row was added.
			ShoppingOrder.WapTuanId = Integer.parseInt(tuanGoodsMap.get("TuanId").toString());// 设置团购ID
			resetShoppingOrderInfo(); // 重置购物信息
		} else {
			mainActivity.showMessageBox(message);
		}
	}

	// 购物车功能结束
	// *********************************购物流程开始******************************
	public double getItemTotalAmount() {
		// Sum of SalePrice times Quantity over main rows only; presents add no money. Example: 2 ×
		// 3.5 + 1 × 10 = 17.0.
		double total = 0;
		for (HashMap<String, Object> cartItem : cartItemList) {
			double salePrice = Double.parseDouble(cartItem.get("SalePrice").toString());
			int quantity = Integer.parseInt(cartItem.get("Quantity").toString());
			total += quantity * salePrice;
		}
		return total;
	}

	public double getItemTotalWeight() {
		// Unlike the amount, weight also counts each present as PdtNum times PdtPackingweight.
		double total = 0;
		for (HashMap<String, Object> cartItem : cartItemList) {
			double productWeight = Double.parseDouble(cartItem.get("ProductWeight").toString());
			int quantity = Integer.parseInt(cartItem.get("Quantity").toString());
			total += quantity * productWeight;
			// 获取赠品重量
			Object present = cartItem.get("Present");
			if (present != null) {
				ArrayList<HashMap<String, Object>> presentList = (ArrayList<HashMap<String, Object>>) present;
				if (presentList.size() > 0) {
					for (HashMap<String, Object> map : presentList) {
						double pdtPackingweight = Double.parseDouble(map.get("PdtPackingweight").toString());
						int pdtNum = Integer.parseInt(map.get("PdtNum").toString());
						total += pdtNum * pdtPackingweight;
					}
				}
			}
		}
		return total;
	}

	public String getProductIdString() {
		// Comma-joined product numbers with a trailing comma, for example "P1,P2,"; an empty cart
		// gives "".
		String productIdString = "";
		for (HashMap<String, Object> cartItem : getCartItemList()) {
			productIdString += cartItem.get("ProductNo").toString() + ",";
		}
		return productIdString;
	}

	// 计算订单最大可使用的积分
	public int getUseBonusMax() {
		// Adds UserBonus × 30 × Quantity for each eligible row. A row counts only when IsUseBonus
		// is 1, Isscarebuying is not 1 and Istreasure, if present, is not 1. Example: UserBonus 2,
		// SalePrice 10, quantity 3 gives 180.
		int total = 0;
		int PerBouns = 0;
		for (HashMap<String, Object> cartItem : cartItemList) { // 循环获取可积分抵现的商品
			double IsUseBonus = Double.parseDouble(cartItem.get("IsUseBonus").toString()); // 是否使用积分
			double isScareBuying = Double.parseDouble(cartItem.get("Isscarebuying").toString()); // 抢购商品都不可使用积分
			Object objIstreasure = cartItem.get("Istreasure"); // Istreasure 商品不可使用积分
			double Istreasure = 0;
			if (objIstreasure != null)
				Istreasure = Double.parseDouble(objIstreasure.toString());

			if (IsUseBonus == 1 && isScareBuying != 1 && Istreasure != 1) {
				PerBouns = 0;
				if (cartItem.get("UserBonus") != null) {
					// A UserBonus above the row's SalePrice gives that row nothing, because
					// PerBouns stays 0.
					if (Double.parseDouble(cartItem.get("UserBonus").toString()) <= Double.parseDouble(cartItem.get("SalePrice")
							.toString()))
						PerBouns = Integer.parseInt(cartItem.get("UserBonus").toString()) * 30;
				}
				int quantity = Integer.parseInt(cartItem.get("Quantity").toString());
				total = total + (PerBouns * quantity);
			}
		}
		return total;
	}

	public String getProdctNos() {
		ArrayList<HashMap<String, Object>> cartItemList = getCartItemList();
		// Builds "no=qty" entries ended by ";", with type "G" presents inside ":{...}" as
		// "no=num," and type "A" presents gathered at the end. Example: P1 at 2 with present G1 at
		// 2 and accessory A1 at 1 gives "P1=2:{G1=2,};A1=1;".
		String result = "";
		StringBuilder sbProductNos = new StringBuilder();
		StringBuilder sbAttachmentNos = new StringBuilder();
		for (HashMap<String, Object> cartItem : cartItemList) {
			sbProductNos.append(cartItem.get("ProductNo") + "=" + cartItem.get("Quantity"));
			Object presentObject = cartItem.get("Present");
			if (presentObject != null) {
				sbProductNos.append(":{");
				ArrayList<HashMap<String, Object>> presentList = (ArrayList<HashMap<String, Object>>) cartItem.get("Present");
				for (HashMap<String, Object> present : presentList) {
					String pType = present.get("PType").toString();
					if (pType.equalsIgnoreCase("G"))
						sbProductNos.append(present.get("ProductNo").toString() + "=" + present.get("PdtNum") + ",");
					else if (pType.equalsIgnoreCase("A"))
						sbAttachmentNos.append(present.get("ProductNo").toString() + "=" + present.get("PdtNum") + ";");
				}
				sbProductNos.append("}");
			}
			sbProductNos.append(";");
			// Rebuilt after each row so the attachments always follow all products; an empty cart
			// leaves result "".
			result = sbProductNos.toString() + sbAttachmentNos.toString();
		}
		return result;
	}

	public DCInfo getCurrentDccode() {
		DCInfo useDC;
		// 优先使用修改仓库地址页面的仓库，其次是配送方式选择页面的快递配送地址，
		// 最后为自提地址。
		if (ShoppingOrder.ChangedDC == null) {
			if (ShippingMethod == ShippingMethodType.Express)
				useDC = ShippingAddress.DC;
			else
				useDC = SelfFetchAddress.DC;
		} else {
			useDC = ShoppingOrder.ChangedDC;
		}
		return useDC;
	}

	/**
	 * clear the data saved in shopping cart item info and
	 * 
	 * reset shopping order information after user submit order
	 */
	public void clearAfterSubmitOrder() {
		// Sets WapTuanId back before the reset, so the order is left with an empty cart's zero
		// totals and no tuan.
		getCartItemList().clear();
		ShoppingOrder.WapTuanId = DEFULT_TUANID;// 清空团购
		resetShoppingOrderInfo(); // 重置购物信息
	}

	/**
	 * check whether goods ordered is vat-invoiced or not .
	 * 
	 * @return true if goods is vat-invoiced.
	 */
	public boolean isVatInv() {
		// first of all, check the main product master
		for (HashMap<String, Object> cartItem : cartItemList) {
			// Returns false as soon as a row, or a present of a row whose own flag is set and not
			// "0", has IsVatInv "0". Rows with no flag are skipped with their presents, so an
			// empty cart gives true.
			Object isVatInv = cartItem.get("IsVatInv");
			if (isVatInv == null) {
				continue;
			} else {
				if (isVatInv.toString().equalsIgnoreCase("0")) {
					return false;
				} else {
					Object present = cartItem.get("Present");
					if (present == null) {
						continue;
					} else {
						// then check the presents
						for (HashMap<String, Object> presentItem : (ArrayList<HashMap<String, Object>>) present) {
							isVatInv = presentItem.get("IsVatInv");
							if (isVatInv == null) {
								continue;
							} else {
								if (isVatInv.toString().equalsIgnoreCase("0")) {
									return false;
								} else {
									continue;
								}
							}
						}
					}
				}
			}
		}

		return true;
	}

	public boolean isFreeShipping() {
		// True only when the order has a tuan id above 0, that row is still in the cart and has
		// IsFreeFreight "1", express shipping is chosen, and the shipping way's ISEMS is "false".
		boolean isFreeShipping = false;
		// 如果使用快递，判断是否包邮
		if (ShippingWay != null) {
			// 已选送货方式并且有团购商品
			if (ShoppingOrder.WapTuanId > 0) {
				HashMap<String, Object> itemMap = findCartItemByTuanId(ShoppingOrder.WapTuanId);
				if (itemMap != null) {
					Object IsFreeFreight = itemMap.get("IsFreeFreight");
					if (IsFreeFreight != null && ShippingMethod == ShippingMethodType.Express) {
						if (ShippingWay.ISEMS != null && ShippingWay.ISEMS.equalsIgnoreCase("false")
								&& IsFreeFreight.toString().equals("1")) {
							isFreeShipping = true;
						}
					}
				}
			}
		}
		return isFreeShipping;
	}

	public boolean isCodOrder() {
		// False when the express address's DC has IsCOD "false" or any row has IsCod "0"; every
		// row must carry IsCod, or toString on null throws. An empty cart gives true.
		ArrayList<HashMap<String, Object>> itemList = getCartItemList();
		// 该地区不支持货到付款时，直接返回false
		if (ShippingAddress.DC != null && ShippingAddress.DC.IsCOD.equals("false"))
			return false;
		else {
			for (HashMap<String, Object> itemMap : itemList) {
				String isCod = itemMap.get("IsCod").toString();
				if (isCod.equals("0"))
					return false;
			}
			return true;
		}
	}

	/**
	 * 判断订单是否返现
	 */
	public boolean isReturnScore() {
		return true;
	}

	// 购物车变动后重置配送、支付及订单金额信息
	public void resetShoppingOrderInfo() {
		// Run after cart changes: shipping and payment choices are replaced, and amount and weight
		// recomputed. FinalAmount, shipping charge, coupon and bonus are set to zero or null,
		// while WapTuanId, ChangedDC, Discount and RuleInfo stay as they were.
		double totalAmount = getItemTotalAmount();
		double finalAmout = 0;

		SelfFetchAddress = new SelfFetchAddressInfo();
		ShippingAddress = new ShippingAddressInfo();
		ShippingWay = new ShippingWayInfo();
		OmsPaymentType = new OmsPaymentTypeInfo();
		ShippingMethod = ShippingMethodType.Invalid;

		ShoppingOrder.ItemTotalAmount = totalAmount;
		ShoppingOrder.FinalAmount = finalAmout;
		ShoppingOrder.TotalWeight = getItemTotalWeight();
		ShoppingOrder.OrderShippingCharge = 0;
		ShoppingOrder.CouponTicketInfo = null; // when user change items of cart
												// ,he may not have the coupon
												// info
		// to calculate ,that's why we clear it.
		ShoppingOrder.Bonus = 0;
		ShoppingOrder.BonusDiscountAmout = 0;
	}

	public void updateShoppingOrderInfo(ActivityBase activity) {

		// Recomputes the order from the cart and the chosen shipping, bonus and coupon; it must
		// run after those choices, since resetShoppingOrderInfo clears them.
		double totalAmount = 0;
		double couponDiscountAmout = 0;
		double bonusDiscountAmout = 0;
		double finalAmout = 0;

		// A shipping charge is taken only when the shipping way has a non-empty one; otherwise the
		// earlier OrderShippingCharge stays.
		totalAmount = getItemTotalAmount();
		// update Discount
		if (!StringUtil.isNullOrEmpty(ShippingWay.ShippingCharge))
			ShoppingOrder.OrderShippingCharge = Double.parseDouble(ShippingWay.ShippingCharge);
		// 包邮时，只允许计算1次折扣
		if (isFreeShipping())
			ShoppingOrder.Discount = ShoppingOrder.OrderShippingCharge;
		else
			ShoppingOrder.Discount = 0;

		// Example: 300 bonus points give a discount of 10.
		if (ShoppingOrder.Bonus > 0) {
			bonusDiscountAmout = ShoppingOrder.Bonus / 30; // 1元折扣要30积分
															// ,一次性抵扣
			ShoppingOrder.BonusDiscountAmout = bonusDiscountAmout;
		}

		if (ShoppingOrder.CouponTicketInfo != null && ShoppingOrder.CouponTicketInfo.CouponNo.length() > 0)
			couponDiscountAmout = ShoppingOrder.CouponTicketInfo.Discount;

		// Bonus and coupon come off here; the rules call below receives an amount without the
		// bonus taken off.
		finalAmout = totalAmount - couponDiscountAmout - bonusDiscountAmout;

		// This may overwrite ShoppingOrder.Discount, so it must run before FinalAmount is derived
		// from Discount. Example: total 100, coupon 10 and shipping 8 send 98.
		applyRules(activity, totalAmount - couponDiscountAmout + ShoppingOrder.OrderShippingCharge, totalAmount,
				couponDiscountAmout);

		ShoppingOrder.ItemTotalAmount = totalAmount;
		// Example: total 100, coupon 10, bonus 10, shipping 8 with free shipping (Discount 8) and
		// no rules give 100 - 10 - 10 - 8 + 8 = 80.
		ShoppingOrder.FinalAmount = finalAmout - ShoppingOrder.Discount + ShoppingOrder.OrderShippingCharge;
		ShoppingOrder.TotalWeight = getItemTotalWeight();
	}

	private void applyRules(ActivityBase activity, final double finalAmout, final double totalAmount,
			final double couponDiscountAmout) {
		// 重置折扣
		ShoppingOrder.DiscountRate = 0;
		// 重置规则列表
		if (ShoppingOrder.RuleInfo != null)
			ShoppingOrder.RuleInfo.clear();

		// 团购和抢购商品不享受优惠规则
		if (hasTuanItem() || hasScareBuyingItem() || ShippingWay.CarrierTypeId == null) {
			// Tuan rows, Isscarebuying rows or no chosen carrier type skip the rules call, so
			// Discount keeps the value set before this call.
			return;
		}
		// Blocking service call; only HTTP 200 with ResultCode 1 changes the order, and any other
		// result leaves Discount as it was.
		ResultInfo result = getRulesServiceInvoder(activity).synCallServiceWithResult(finalAmout, totalAmount,
				couponDiscountAmout, ShoppingOrder.OrderShippingCharge, activity.UserPreferences.getUserType(),
				ShippingMethod.name(), activity.UserPreferences.getCompany(), ShippingWay.CarrierTypeId);
		if (result.getResponseCode() == HttpURLConnection.HTTP_OK) {
			try {
				JSONObject jsonObject = new JSONObject(result.getResult());
				if (jsonObject.getInt("ResultCode") == 1) {
					handleRulesJSONObject(jsonObject.getJSONObject("Result"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void handleRulesJSONObject(JSONObject jsonObject) {
		try {
			// optDouble yields NaN when a field is missing, and that NaN would flow into
			// FinalAmount.
			ShoppingOrder.Discount = jsonObject.optDouble("Discount");
			ShoppingOrder.DiscountRate = jsonObject.optDouble("DiscountRate");
			JSONArray rulesJSONArray = jsonObject.getJSONArray("CampaignRuleList");
			int length = rulesJSONArray.length();
			// An empty rule list leaves RuleInfo as applyRules cleared it.
			if (length != 0) {
				ShoppingOrder.RuleInfo = handleRulesJSONArray(rulesJSONArray, jsonObject.optDouble("Discount"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private ArrayList<RuleInfo> handleRulesJSONArray(JSONArray jsonArray, double discount) {
		int length = jsonArray.length();
		ArrayList<RuleInfo> rulesList;
		try {
			rulesList = new ArrayList<RuleInfo>();
			for (int i = 0; i < length; i++) {
				JSONObject rulesJsonObject = jsonArray.getJSONObject(i);
				RuleInfo rules = new RuleInfo();
				rules.setRuleId(rulesJsonObject.getString("RuleId"));
				// Every rule gets the same Amount, the whole discount as text, for example "12.5".
				rules.setAmount("" + discount);
				rulesList.add(rules);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return rulesList;
	}
	// *********************************购物流程结束******************************

	public boolean hasScareBuyingItem() {
		// Isscarebuying is parsed as a number, so "1" and "1.0" both count; every row must carry
		// it.
		for (HashMap<String, Object> itemMap : cartItemList) {
			double isScareBuying = Double.parseDouble(itemMap.get("Isscarebuying").toString());
			if (isScareBuying == 1) {
				return true;
			}
		}
		return false;
	}

	public boolean hasTuanItem() {
		boolean hasTuanItem = false;
		for (HashMap<String, Object> itemMap : cartItemList) {
			// A row is tuan whenever its TuanId is not the general marker "-1".
			if (!itemMap.get("TuanId").toString().equals("-1")) {
				hasTuanItem = true;
				break;
			}
		}
		return hasTuanItem;
	}

	/**
	 * Receives null when an add or quantity change went through, or the text to show when it was
	 * refused or failed.
	 */
	public interface CartCallBack {
		public void onCallBack(String message);
	}
}
