/*
 * Stand-in shop server (see ShopServer): the services of the group buying, flash sales and the barcode look-up.
 * Group buys ("tuans") are deals on catalogue products; the deals of one TuanGroupId are the versions of one
 * offer, told apart by their Options, and the first of them stands for the group in the lists. Flash sales
 * ("scareBuying") are offers of catalogue products at ScarePrice in one of two sales, ScareBuying or RightNow.
 * Whether a deal or an offer is current or finished follows from its dates and the server's clock.
 */
package com.lorrotia.deal.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class DealServices {
	/** The deal as the list and the detail answer it, with its product's fields. */
	static JSONObject tuan(ShopServer shop, JSONObject tuan, long now) throws Exception {
		JSONObject product = ProductServices.product(shop, tuan.getString("ProductNo"));
		JSONArray group = shop.where("tuans", "TuanGroupId", tuan.get("TuanGroupId"));
		JSONObject answer = new JSONObject();
		for (String key : new String[] { "Id", "TuanGroupId", "ProductNo", "TuanPrice", "LimitNum", "TuanMaxordercount", "BuyQty",
				"IsFreeFreight", "TuanProducthead" }) {
			answer.put(key, tuan.get(key));
		}
		for (String key : new String[] { "ProductName", "ProductUnit", "MarketPrice", "ImageName", "AttachmentFlag", "IsVatInv" }) {
			answer.put(key, product.get(key));
		}
		return answer.put("PdtWeight", product.getDouble("PdtPackingweight")).put("IsCod", product.getInt("Iscod"))
				.put("IsOverQty", tuan.getInt("BuyQty") >= tuan.getInt("TuanMaxordercount") ? 1 : 0)
				.put("IsExpired", tuan.getLong("TuanEnddate") <= now ? 1 : 0)
				.put("MultiTuan", group.length() > 1 ? 1 : 0).put("TuanPdtCount", group.length())
				.put("TuanEnddate", ShopServer.jsonDate(tuan.getLong("TuanEnddate"))).put("CurrentDate", ShopServer.jsonDate(now));
	}

	/**
	 * The rows of the type: for Finished those ended, latest first; for the others those started and not
	 * ended (of that sale, for flash sales), ending soonest first.
	 */
	static List<JSONObject> current(ShopServer shop, String array, String type, String end, long now) throws Exception {
		JSONArray rows = shop.data.getJSONArray(array);
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			boolean ended = row.getLong(end) <= now, started = row.getLong("StartDate") <= now;
			if (type.equals("Finished") ? ended : started && !ended && (!row.has("ScareType") || row.getString("ScareType").equals(type))) {
				found.add(row);
			}
		}
		Comparator<JSONObject> byEnd = Comparator.comparingLong(row -> row.optLong(end));
		found.sort(type.equals("Finished") ? byEnd.reversed() : byEnd);
		return found;
	}

	/** Refuses a type the service doesn't know. */
	static void check(String type, String... types) throws Exception {
		if (!List.of(types).contains(type)) {
			throw new ShopServer.ShopError("查询类型错误。");
		}
	}

	/** The level 1 category the category is in. */
	static JSONObject topCategory(ShopServer shop, Object id) throws Exception {
		JSONObject category = shop.find("categories", "Id", id, "分类不存在。");
		return category.getInt("PCategoryId") == 0 ? category : topCategory(shop, category.get("PCategoryId"));
	}

	static void register(final ShopServer shop) {
		// {"Type":"RightNow"|"Finished","PageSize":...,"PageIndex":...}: a page of the group buys, one row a group
		shop.register("GetTuanList", request -> {
			String type = request.getString("Type");
			check(type, "RightNow", "Finished");
			long now = System.currentTimeMillis();
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject tuan : current(shop, "tuans", type, "TuanEnddate", now)) {
				if (shop.where("tuans", "TuanGroupId", tuan.get("TuanGroupId")).getJSONObject(0) == tuan) {
					rows.add(tuan);
				}
			}
			int[] range = ShopServer.page(request, rows.size());
			JSONArray page = new JSONArray();
			for (int i = range[0]; i < range[1]; i++) {
				page.put(tuan(shop, rows.get(i), now));
			}
			return new JSONObject().put("RecordCount", rows.size()).put("RecordList", page);
		});
		// {"TuanId":...,"GroupId":...}: the deal, with the options of every deal of its group
		shop.register("GetTuanInfo", request -> {
			JSONObject tuan = shop.find("tuans", "Id", request.getString("TuanId"), "团购不存在。");
			if (!tuan.get("TuanGroupId").toString().equals(request.getString("GroupId"))) {
				throw new ShopServer.ShopError("团购不存在。");
			}
			JSONArray group = shop.where("tuans", "TuanGroupId", tuan.get("TuanGroupId")), options = new JSONArray();
			for (int i = 0; i < group.length(); i++) {
				JSONArray own = group.getJSONObject(i).optJSONArray("Options");
				for (int j = 0; own != null && j < own.length(); j++) {
					options.put(new JSONObject(own.getJSONObject(j).toString()).put("TuanId", group.getJSONObject(i).getInt("Id")));
				}
			}
			return tuan(shop, tuan, System.currentTimeMillis()).put("Goulist", options);
		});
		// {"Type":"ScareBuying"|"RightNow"|"Finished","CategoryId":0|level 1 Id,"PageSize":...,"PageIndex":...}:
		// a page of the sale's offers in the category, the sale's count in every level 1 category and its total
		shop.register("QueryScareBuying", request -> {
			String type = request.getString("Type");
			check(type, "ScareBuying", "RightNow", "Finished");
			long now = System.currentTimeMillis();
			int categoryId = request.getInt("CategoryId");
			List<JSONObject> offers = new ArrayList<JSONObject>(), rows = new ArrayList<JSONObject>();
			List<Integer> counts = new ArrayList<Integer>();
			JSONArray groups = new JSONArray();
			for (JSONObject offer : current(shop, "scareBuying", type, "EndDate", now)) {
				JSONObject product = ProductServices.product(shop, offer.getString("ProductNo"));
				JSONObject top = topCategory(shop, product.get("CategoryId"));
				int index = counts.size();
				for (int i = 0; i < groups.length(); i++) {
					index = groups.getJSONObject(i).getInt("CategoryId") == top.getInt("Id") ? i : index;
				}
				if (index == counts.size()) {
					groups.put(new JSONObject().put("CategoryId", top.getInt("Id")).put("CategoryName", top.getString("CategoryName")));
					counts.add(0);
				}
				counts.set(index, counts.get(index) + 1);
				if (categoryId == 0 || categoryId == top.getInt("Id")) {
					offers.add(offer);
					rows.add(product);
				}
			}
			for (int i = 0; i < groups.length(); i++) {
				groups.getJSONObject(i).put("GroupCount", counts.get(i));
			}
			int[] range = ShopServer.page(request, rows.size());
			JSONArray page = new JSONArray();
			for (int i = range[0]; i < range[1]; i++) {
				JSONObject product = rows.get(i), offer = offers.get(i), item = new JSONObject();
				for (String key : new String[] { "ProductNo", "ProductName", "ImageName", "ProductUnit", "MarketPrice", "Iscod", "Ispromotions",
						"PerBouns", "IsUseBonus", "MaxQtyPerOrder", "IsVatInv" }) {
					item.put(key, product.get(key));
				}
				page.put(item.put("SalePrice", offer.get("ScarePrice")).put("ScarebuyingOrgPrice", product.get("SalePrice"))
						.put("PdtWeight", product.getDouble("PdtPackingweight")).put("Isscarebuying", 1)
						.put("EndDate", ShopServer.jsonDate(offer.getLong("EndDate"))).put("CurrentDate", ShopServer.jsonDate(now)));
			}
			return new JSONObject().put("ProductList", page).put("CategoryGroup", groups).put("ProductTotalCount", counts.stream().mapToInt(c -> c).sum());
		});
		// {"Barcode":...}: the products bearing the 13 digit barcode, none if no product does
		shop.register("GetBarcode", request -> {
			String barcode = request.getString("Barcode");
			if (!barcode.matches("\\d{13}")) {
				throw new ShopServer.ShopError("条形码错误。");
			}
			JSONArray products = shop.where("products", "Barcode", barcode), result = new JSONArray();
			for (int i = 0; i < products.length(); i++) {
				result.put(new JSONObject().put("ProductNo", products.getJSONObject(i).getString("ProductNo"))
						.put("ProductName", products.getJSONObject(i).getString("ProductName")));
			}
			return result;
		});
	}
}
