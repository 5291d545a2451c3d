/*
 * Stand-in shop server (see ShopServer): the services of the catalogue: the home page, categories, search,
 * product details, images, comments, gifts and the cart's item limits.
 */
package com.lorrotia.deal.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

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
						.put("SalePrice", item.getDouble("SalePrice")).put("PdtPackingweight", item.getDouble("PdtPackingweight"))
						.put("Status", item.getInt("PdtQty") > 0 ? 1 : 0)
						.put("IsVatInv", item.getInt("IsVatInv")));
			}
			return result;
		});
		// {"ProductNo":...}: how many of the product one order may hold
		shop.register("ShoppingItemBaseInfo", request -> new JSONObject().put("MaxQtyPerOrder",
				product(shop, request.getString("ProductNo")).getInt("MaxQtyPerOrder")));
		// {"AppName":...}: the home page's products by HomeOrder, the recommended one first
		shop.register("GetIndexFocusproduct", request -> {
			if (!shop.data.getJSONObject("version").getString("AppName").equals(request.optString("AppName"))) {
				throw new ShopServer.ShopError("没有该应用的首页信息。");
			}
			List<JSONObject> home = new ArrayList<JSONObject>();
			for (JSONObject product : rows(shop.data, "products")) {
				if (product.has("HomeOrder")) {
					home.add(product);
				}
			}
			home.sort(Comparator.comparingInt(product -> product.optInt("HomeOrder")));
			JSONArray result = new JSONArray();
			for (JSONObject product : home) {
				result.put(record(product));
			}
			return result;
		});
		// {}: the top categories
		shop.register("GetCategoryLevel1", request -> shop.where("categories", "PCategoryId", 0));
		// {"CategoryId":...}: the categories right under that one
		shop.register("GetCategoryLevel2", request -> shop.where("categories", "PCategoryId", request.getInt("CategoryId")));
		// {"Keyword":...,"CategoryId":...,"BrandId":...,"PageSize":...,"PageIndex":...,"QueryMode":...[,"OrderFieldList":[{"FieldName":...,"Direction":...}]]}:
		// one page of the products whose name holds the keyword, in the category (0 any) or one under it,
		// of the brand (0 any), sorted by the first field asked for
		shop.register("SearchProduct", request -> {
			String keyword = request.getString("Keyword").toLowerCase();
			int category = request.getInt("CategoryId"), brand = request.getInt("BrandId");
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject product : rows(shop.data, "products")) {
				if (product.getString("ProductName").toLowerCase().contains(keyword) && (category == 0 || inCategory(shop, product.getInt("CategoryId"), category))
						&& (brand == 0 || product.optInt("BrandId") == brand)) {
					found.add(product);
				}
			}
			JSONArray order = request.optJSONArray("OrderFieldList");
			if (order != null && order.length() > 0) {
				String field = order.getJSONObject(0).getString("FieldName");
				Comparator<JSONObject> by = Comparator.comparingDouble(product -> field.equals("Hasstock") ? Math.signum(product.optInt("PdtQty"))
						: product.optDouble(field.equals("CreatedDtOrder") ? "CreatedDt" : field));
				found.sort(order.getJSONObject(0).getString("Direction").equals("DESC") ? by.reversed() : by);
			}
			int[] range = ShopServer.page(request, found.size());
			JSONArray page = new JSONArray();
			for (int i = range[0]; i < range[1]; i++) {
				page.put(record(found.get(i)));
			}
			return new JSONObject().put("RecordCount", found.size()).put("RecordList", page);
		});
		// {"ProductNo":...}: the names of the product's images
		shop.register("GetProductImage", request -> {
			JSONArray images = product(shop, request.getString("ProductNo")).getJSONArray("Images"), result = new JSONArray();
			for (int i = 0; i < images.length(); i++) {
				result.put(new JSONObject().put("ImageName", images.getString(i)));
			}
			return result;
		});
		// {"ProductNo":...}: the product's specifications
		shop.register("GetProductInfoSpecifica", request -> product(shop, request.getString("ProductNo")).getJSONArray("Attributes"));
		// {"PageIndex":...,"PageSize":...,"ProductNo":...}: one page of the product's comments, newest first
		shop.register("GetProductComment", request -> {
			List<JSONObject> comments = rows(product(shop, request.getString("ProductNo")), "Comments");
			comments.sort(Comparator.comparingLong((JSONObject comment) -> comment.optLong("CreateDate")).reversed());
			int[] range = ShopServer.page(request, comments.size());
			JSONArray page = new JSONArray();
			for (int i = range[0]; i < range[1]; i++) {
				page.put(new JSONObject().put("NickName", comments.get(i).getString("NickName")).put("Content", comments.get(i).getString("Content"))
						.put("CreateDate", ShopServer.jsonDate(comments.get(i).getLong("CreateDate"))));
			}
			return new JSONObject().put("RecordCount", comments.size()).put("RecordList", page);
		});
	}

	private static List<JSONObject> rows(JSONObject owner, String array) throws Exception {
		JSONArray rows = owner.getJSONArray(array);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < rows.length(); i++) {
			list.add(rows.getJSONObject(i));
		}
		return list;
	}

	/** Whether the category is that one or lies under it. */
	private static boolean inCategory(ShopServer shop, int id, int ancestor) throws Exception {
		while (id != 0 && id != ancestor) {
			JSONArray rows = shop.where("categories", "Id", id);
			id = rows.length() == 0 ? 0 : rows.getJSONObject(0).getInt("PCategoryId");
		}
		return id == ancestor;
	}

	/** A product as lists show it: without its texts and lists, with Hasstock for its stock. */
	private static JSONObject record(JSONObject product) throws Exception {
		JSONObject record = new JSONObject(product.toString());
		for (String key : new String[] { "PdtDetailinfo", "PdtAttachment", "PdtService", "Presents", "Images", "Attributes", "Comments" }) {
			record.remove(key);
		}
		return record.put("Hasstock", product.getInt("PdtQty") > 0 ? 1 : 0);
	}
}
