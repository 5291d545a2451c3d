/*
 * Stand-in shop server (see ShopServer): the services of the catalogue: categories, search,
 * product details, images, comments, gifts and the cart's item limits.
 */
package com.lorrotia.deal.stub;

import org.json.JSONArray;
import org.json.JSONObject;

class ProductServices {
	static JSONObject product(ShopServer shop, String productNo) throws Exception {
		return shop.find("products", "ProductNo", productNo, "商品不存在。");
	}

	static void register(final ShopServer shop) {
		// {"ProductNo":...}: the product with its descriptions, without its lists
		shop.register("GetProductDetail", request -> {
			JSONObject product = new JSONObject(product(shop, request.getString("ProductNo")).toString());
			for (String list : new String[] { "Presents", "Images", "Attributes", "Comments" }) {
				product.remove(list);
			}
			return product;
		});
		// {"ProductNo":...}: the product's attachments (PType A) and gifts, in stock or not
		shop.register("GetProductPresents", request -> {
			JSONArray presents = product(shop, request.getString("ProductNo")).getJSONArray("Presents"), result = new JSONArray();
			for (int i = 0; i < presents.length(); i++) {
				JSONObject present = presents.getJSONObject(i), item = product(shop, present.getString("ProductNo"));
				result.put(new JSONObject().put("ProductNo", item.getString("ProductNo")).put("PType", present.getString("PType"))
						.put("ProductName", item.getString("ProductName")).put("ProductUnit", item.getString("ProductUnit"))
						.put("PdtNum", present.getInt("PdtNum")).put("MarketPrice", item.getDouble("MarketPrice"))
						.put("SalePrice", item.getDouble("SalePrice")).put("PdtPackingweight", item.getDouble("PdtPackingweight")).put("Status", item.getInt("PdtQty") > 0 ? 1 : 0)
						.put("IsVatInv", item.getInt("IsVatInv")));
			}
			return result;
		});
		// {"ProductNo":...}: how many of the product one order may hold
		shop.register("ShoppingItemBaseInfo", request -> new JSONObject().put("MaxQtyPerOrder",
				product(shop, request.getString("ProductNo")).getInt("MaxQtyPerOrder")));
	}
}
