/*
 * Stand-in shop server (see ShopServer): the services of the addresses, regions, stock, carriers, payment, coupons, bonus, rules and the orders.
 * Regions form a tree under parent 1 (province, city, district, town); a warehouse or carrier that
 * lists a region serves everything under it. Saved addresses and orders are kept in memory.
 */
package com.lorrotia.deal.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

class OrderServices {
	static final List<String> CANCELLABLE = Arrays.asList("待确认", "已确认", "待付款", "确认中");

	/** The region and its parents up to the province. */
	static List<Integer> chain(ShopServer shop, int regionId) throws Exception {
		List<Integer> chain = new ArrayList<Integer>();
		for (int id = regionId; id > 1; id = shop.find("regions", "DistrictId", id, "地区不存在。").getInt("DistrictPid")) {
			chain.add(id);
		}
		return chain;
	}

	static String regionName(ShopServer shop, int regionId) throws Exception {
		JSONArray rows = shop.where("regions", "DistrictId", regionId);
		return rows.length() == 0 ? "" : rows.getJSONObject(0).getString("DistrictName");
	}

	/** Whether a warehouse or carrier row lists one of the regions of the chain. */
	static boolean serves(JSONObject row, List<Integer> chain) throws Exception {
		JSONArray regions = row.getJSONArray("Regions");
		for (int i = 0; i < regions.length(); i++) {
			if (chain.contains(regions.getInt(i))) {
				return true;
			}
		}
		return false;
	}

	static JSONObject warehouse(ShopServer shop, int regionId) throws Exception {
		List<Integer> chain = chain(shop, regionId);
		JSONArray houses = shop.data.getJSONArray("warehouses");
		for (int i = 0; i < houses.length(); i++) {
			if (serves(houses.getJSONObject(i), chain)) {
				return houses.getJSONObject(i);
			}
		}
		throw new ShopServer.ShopError("该地区暂无发货仓库。");
	}

	/** The quantities of the cart's "P1=2:{G1=2,};P2=1;A1=1;" text, gifts and attachments included. */
	static Map<String, Integer> quantities(String items) {
		Map<String, Integer> quantities = new LinkedHashMap<String, Integer>();
		for (String part : items.replaceAll("[{}]", "").split("[;:,]")) {
			String[] pair = part.split("=");
			if (pair.length == 2) {
				quantities.merge(pair[0].trim(), Integer.parseInt(pair[1].trim()), Integer::sum);
			}
		}
		return quantities;
	}

	/** The warehouse serving the district, with the goods it lacks for the cart, as the DC check answers. */
	static JSONArray dcCheck(ShopServer shop, int devision, String items) throws Exception {
		JSONObject house = warehouse(shop, devision), stock = house.getJSONObject("Stock");
		List<String> lacking = new ArrayList<String>();
		for (Map.Entry<String, Integer> item : quantities(items).entrySet()) {
			if (stock.optInt(item.getKey()) < item.getValue()) {
				lacking.add(item.getKey());
			}
		}
		return new JSONArray().put(new JSONObject().put("DCCode", house.getString("DCCode"))
				.put("LeagleentityCode", house.getString("LeagleentityCode")).put("IsCOD", house.getString("IsCOD"))
				.put("NoStockProductNOList", String.join(",", lacking)));
	}

	/** Whether the warehouse serving the district has each of the "P1,P2," products. */
	static boolean stocks(ShopServer shop, int devision, String productNos) throws Exception {
		JSONObject stock = warehouse(shop, devision).getJSONObject("Stock");
		for (String productNo : productNos.split(",")) {
			if (!productNo.trim().isEmpty() && stock.optInt(productNo.trim()) < 1) {
				return false;
			}
		}
		return true;
	}

	static JSONObject address(ShopServer shop, JSONObject row) throws Exception {
		JSONObject address = new JSONObject(row.toString());
		String line = "";
		for (String level : new String[] { "District", "City", "Devision", "Town" }) {
			String name = regionName(shop, row.getInt("Receive" + level));
			if (!name.isEmpty()) {
				address.put("Receive" + level + "Name", name);
			}
			line += name;
		}
		return address.put("AddressLine1", line + row.getString("ReceiveAddr"))
				.put("AddressLine2", row.getString("ReceivePostno") + "，" + row.getString("ReceiveName") + "，" + row.getString("ReceivePhone2"));
	}

	/** Why the coupon can't be used on goods worth the amount, or "" when it can. */
	static String refusal(JSONObject coupon, String userId, double amount) throws Exception {
		long now = System.currentTimeMillis();
		if (!coupon.getString("UserID").equals(userId)) {
			return "该优惠券不属于您。";
		} else if (coupon.getString("Status").equals("2")) {
			return "该优惠券已使用。";
		} else if (coupon.getString("Status").equals("3") || coupon.getLong("GoodThrough") < now) {
			return "该优惠券已过期。";
		} else if (coupon.getLong("ValidFrom") > now) {
			return "该优惠券尚未到使用日期。";
		} else if (amount < coupon.getDouble("MinimumSpending")) {
			return "订单商品金额满" + coupon.get("MinimumSpending") + "元才能使用该优惠券。";
		}
		return "";
	}

	static double amount(JSONObject order) throws Exception {
		double amount = 0;
		JSONArray items = order.getJSONArray("Items");
		for (int i = 0; i < items.length(); i++) {
			amount += items.getJSONObject(i).getDouble("SalePrice") * items.getJSONObject(i).getInt("ProductQty");
		}
		return amount;
	}

	/** An order as the order list shows it. */
	static JSONObject listed(JSONObject order) throws Exception {
		double total = amount(order) + order.getDouble("TransitAmt") - order.optInt("Bonus") / 30 - order.optDouble("CouponDiscount", 0)
				- order.optDouble("Campaign", 0);
		return new JSONObject().put("SorderNo", order.getString("SorderNo")).put("Createddt", ShopServer.jsonDate(order.getLong("Createddt")))
				.put("OrderAmount", amount(order)).put("TotalAmount", total).put("TotalWeight", order.get("TotalWeight"))
				.put("ReceiveName", order.getString("ReceiveName")).put("InvTitle", order.getString("InvTitle"))
				.put("StatusCnName", order.getString("Status")).put("StatusCnNameDisplay", order.getString("Status"));
	}

	static boolean blank(JSONObject request, String... keys) {
		for (String key : keys) {
			String value = request.optString(key).trim();
			if (value.isEmpty() || value.equals("null")) {
				return true;
			}
		}
		return false;
	}

	static void register(final ShopServer shop) {
		// {"ParentId":...}: the regions under a region, in their order
		shop.register("GetDevisionList", request -> {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			JSONArray children = shop.where("regions", "DistrictPid", request.getInt("ParentId"));
			for (int i = 0; i < children.length(); i++) {
				rows.add(children.getJSONObject(i));
			}
			rows.sort((a, b) -> a.optInt("OrderNo") - b.optInt("OrderNo"));
			return new JSONArray(rows);
		});
		// {"UserID":...}: the user's saved addresses with their region names and display lines
		shop.register("GetShippingAddress", request -> {
			JSONArray rows = shop.where("addresses", "MemId", request.getString("UserID")), result = new JSONArray();
			for (int i = 0; i < rows.length(); i++) {
				result.put(address(shop, rows.getJSONObject(i)));
			}
			return result;
		});
		// {"AddressId":...}: whether the saved address can still be delivered to
		shop.register("IsValidAddress", request -> shop.find("addresses", "Id", request.getString("AddressId"), "收货地址不存在。").getInt("IsValide") == 1);
		// {"Devision":...,"Town":...,"IsSelfGet":...,"WapTuanId":...,"Items":...}: the warehouse and what it lacks
		shop.register("GetCheckDcStock", request -> dcCheck(shop, (int) request.getDouble("Devision"), request.getString("Items")));
		// the new address's fields and the cart's items: stores the address, answers as GetCheckDcStock
		shop.register("AddShippingAddressWithCheckDcStock", request -> {
			JSONArray dc = dcCheck(shop, request.getInt("ReceiveDevision"), request.getString("Items"));
			JSONArray addresses = shop.data.getJSONArray("addresses");
			int id = 0;
			for (int i = 0; i < addresses.length(); i++) {
				id = Math.max(id, addresses.getJSONObject(i).getInt("Id"));
			}
			JSONObject address = new JSONObject().put("Id", String.valueOf(id + 1)).put("MemId", request.getString("UserID"))
					.put("Usertype", shop.find("users", "UserID", request.getString("UserID"), "用户不存在。").getString("UserType"))
					.put("IsValide", 1);
			for (String key : new String[] { "ReceiveName", "ReceivePhone2", "ReceivePostno", "ReceiveAddr" }) {
				address.put(key, request.getString(key));
			}
			for (String key : new String[] { "ReceiveDistrict", "ReceiveCity", "ReceiveDevision", "ReceiveTown" }) {
				address.put(key, request.getInt(key));
			}
			addresses.put(address);
			return dc;
		});
		// {"ProductNos":"P1,P2,","Type":1}: whether some self-fetch point's warehouse has all the products
		shop.register("GetJudgeActiveSelfGetByProductNos", request -> {
			JSONArray points = shop.data.getJSONArray("selfFetch");
			for (int i = 0; i < points.length(); i++) {
				if (stocks(shop, points.getJSONObject(i).getInt("Devision"), request.getString("ProductNos"))) {
					return true;
				}
			}
			return false;
		});
		// the provinces that have self-fetch points, with their number of points
		shop.register("GetSelfFetchProvince", request -> {
			Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
			JSONArray points = shop.data.getJSONArray("selfFetch"), result = new JSONArray();
			for (int i = 0; i < points.length(); i++) {
				counts.merge(points.getJSONObject(i).getString("District"), 1, Integer::sum);
			}
			for (Map.Entry<String, Integer> province : counts.entrySet()) {
				result.put(new JSONObject().put("ProvinceID", province.getKey()).put("ProvinceName", regionName(shop, Integer.parseInt(province.getKey())))
						.put("FetchCount", String.valueOf(province.getValue())));
			}
			return result;
		});
		// {"ProvinceId":...,"ProductNos":...}: the province's points whose warehouse has the products
		shop.register("GetSelfFetchCodeByProvinceId", request -> {
			JSONArray points = shop.where("selfFetch", "District", (int) request.getDouble("ProvinceId")), result = new JSONArray();
			for (int i = 0; i < points.length(); i++) {
				if (stocks(shop, points.getJSONObject(i).getInt("Devision"), request.getString("ProductNos"))) {
					result.put(points.getJSONObject(i));
				}
			}
			return result;
		});
		// the address's regions and the goods' weight: the carriers serving it, with their charges
		shop.register("GetShippingWay", request -> {
			List<Integer> chain = chain(shop, (int) request.getDouble("ReceiveDevision"));
			JSONArray carriers = shop.data.getJSONArray("carriers"), result = new JSONArray();
			for (int i = 0; i < carriers.length(); i++) {
				JSONObject carrier = carriers.getJSONObject(i);
				if (serves(carrier, chain)) {
					double extra = Math.ceil(Math.max(0, request.getDouble("Weight") - carrier.getDouble("FirstWeight")));
					result.put(new JSONObject().put("CarrierTypeId", carrier.getString("CarrierTypeId")).put("CarrierName", carrier.getString("CarrierName"))
							.put("Description", carrier.getString("Description")).put("ISEMS", carrier.getString("ISEMS"))
							.put("ShippingCharge", carrier.getDouble("FirstCharge") + extra * carrier.getDouble("ExtraCharge")));
				}
			}
			return result;
		});
		// {"PaymentIds":"2,3,4,62",...}: the payment types among those ids
		shop.register("GetPaymentType", request -> {
			List<String> ids = Arrays.asList(request.getString("PaymentIds").split(","));
			JSONArray types = shop.data.getJSONArray("paymentTypes"), result = new JSONArray();
			for (int i = 0; i < types.length(); i++) {
				if (ids.contains(types.getJSONObject(i).getString("PaymentId"))) {
					result.put(types.getJSONObject(i));
				}
			}
			return result;
		});
		// {"UserID":...}: the user's coupons that can be used now
		shop.register("GetUserCouponList", request -> {
			JSONArray coupons = shop.where("coupons", "UserID", request.getString("UserID")), result = new JSONArray();
			for (int i = 0; i < coupons.length(); i++) {
				if (refusal(coupons.getJSONObject(i), request.getString("UserID"), Double.MAX_VALUE).isEmpty()) {
					result.put(coupons.getJSONObject(i));
				}
			}
			return result;
		});
		// {"CouponNo":...,"UserID":...,"Amount":...}: the coupon, with the reason it can't be used in Message
		shop.register("GetUserCouponDetail", request -> {
			JSONArray coupons = shop.where("coupons", "CouponNo", request.getString("CouponNo"));
			if (coupons.length() == 0) {
				return JSONObject.NULL;
			}
			JSONObject coupon = coupons.getJSONObject(0);
			return new JSONObject().put("CouponNo", coupon.getString("CouponNo")).put("CouponTitle", coupon.getString("CouponTitle"))
					.put("Discount", coupon.getDouble("Discount")).put("Message", refusal(coupon, request.getString("UserID"), request.getDouble("Amount")));
		});
		// {"UserID":...,"Bonus":...,"MaxBonus":...}: "" when the points may be used, else the reason
		shop.register("CheckUseBonus", request -> {
			String text = request.getString("Bonus");
			long owned = shop.find("users", "UserID", request.getString("UserID"), "用户不存在。").getLong("MenBonus");
			if (!text.matches("\\d{1,9}")) {
				return "积分请输入大于等于0的数字。";
			}
			int bonus = Integer.parseInt(text);
			return bonus > owned ? "您的积分不足。"
					: bonus > request.getInt("MaxBonus") ? "积分请输入大于等于0并且小于等于" + request.getInt("MaxBonus") + "的数字。"
							: bonus % 300 != 0 ? "积分请输入300的倍数。" : "";
		});
		// the order's amounts and carrier: a carrier's free shipping above its amount is the one campaign rule
		shop.register("ApplyRulesForApp", request -> {
			JSONArray carriers = shop.where("carriers", "CarrierTypeId", request.getString("CarrierTypeId")), rules = new JSONArray();
			double discount = 0;
			if (carriers.length() > 0 && carriers.getJSONObject(0).getDouble("FreeAbove") > 0
					&& request.getDouble("TotalAmount") >= carriers.getJSONObject(0).getDouble("FreeAbove")) {
				discount = request.getDouble("ShippingCharge");
				rules.put(new JSONObject().put("RuleId", "FREE" + request.getString("CarrierTypeId")));
			}
			return new JSONObject().put("Discount", discount).put("DiscountRate", 0).put("CampaignRuleList", rules);
		});
		// the order's head, lines (SubmitOrderItem) and rules (GetRuleInfo): checks it, stores it, answers its number
		shop.register("SubmitOrder", request -> {
			JSONArray items = request.getJSONArray("Items"), rules = request.getJSONArray("Rules"), lines = new JSONArray();
			JSONArray users = shop.where("users", "UserID", request.getString("UserID"));
			int bonus = 0, bonusAmount = 0;
			double amount = 0, campaign = 0, couponDiscount = 0;
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				int qty = (int) Double.parseDouble(item.getString("Qty")), used = Integer.parseInt(item.getString("BonusUsed"));
				amount += Double.parseDouble(item.getString("SalePrice")) * qty;
				bonus += used;
				bonusAmount += Integer.parseInt(item.getString("BonusAmount"));
				String type = item.getString("PType").equalsIgnoreCase("A") ? "ATTACHMENT" : item.getString("PType").equalsIgnoreCase("G") ? "GIFT" : "";
				lines.put(new JSONObject().put("ProductNo", item.getString("ProductNo")).put("SalePrice", Double.parseDouble(item.getString("SalePrice")))
						.put("ProductQty", qty).put("RelatedProductNo", item.getString("ParentNo")).put("ProductType", type)
						.put("BonusUsed", used));
			}
			for (int i = 0; i < rules.length(); i++) {
				campaign += Double.parseDouble(rules.getJSONObject(i).getString("Amount"));
			}
			if (!blank(request, "CouponNo")) {
				JSONObject coupon = shop.find("coupons", "CouponNo", request.getString("CouponNo"), "优惠券不存在。");
				String refusal = refusal(coupon, request.getString("UserID"), amount);
				if (!refusal.isEmpty()) {
					throw new ShopServer.ShopError(refusal);
				}
				couponDiscount = coupon.getDouble("Discount");
			}
			double total = amount - bonusAmount - couponDiscount - campaign + Double.parseDouble(request.getString("TransitAmt"));
			String code = users.length() == 0 ? "2" : blank(request, "PaymentId", "CarrierTypeId") ? "3" : blank(request, "DCCode", "LegalEntityCode") ? "4"
					: blank(request, "SODistrict", "SOCity", "SODevision") ? "6" : blank(request, "ReceiveName", "ReceiveAddr") ? "7"
							: blank(request, "ReceivePhone2") ? "10" : lines.length() == 0 ? "13"
									: request.getString("InvType").equals("35")
											&& blank(request, "InvCompany", "RegisterPhone", "RegisterAddr", "BankName", "BankAccount", "TaxpayerNo") ? "19"
													: Math.abs(total - Double.parseDouble(request.getString("FinalAmount"))) > 0.005 ? "20" : null;
			if (code != null) {
				return new JSONObject().put("Result", false).put("ErrorCode", code);
			}
			JSONObject user = users.getJSONObject(0);
			if (bonus > user.getLong("MenBonus")) {
				throw new ShopServer.ShopError("您的积分不足。");
			}
			JSONArray orders = shop.data.getJSONArray("orders");
			SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
			day.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
			String orderNo = "SO" + day.format(new Date()) + String.format("%03d", orders.length() + 1);
			JSONObject order = new JSONObject().put("SorderNo", orderNo).put("UserID", user.getString("UserID")).put("Createddt", System.currentTimeMillis())
					.put("Status", "待确认").put("CarrierTypeId", request.getString("CarrierTypeId")).put("Bonus", bonus).put("Campaign", campaign)
					.put("CouponNo", blank(request, "CouponNo") ? "" : request.getString("CouponNo")).put("CouponDiscount", couponDiscount).put("Items", lines);
			for (String level : new String[] { "District", "City", "Devision", "Town" }) {
				order.put(level, (int) Double.parseDouble(request.getString("SO" + level)));
			}
			for (String key : new String[] { "SelfGetId", "PaymentId", "InvType", "TransitAmt", "TotalWeight" }) {
				order.put(key, Double.parseDouble(request.getString(key)));
			}
			for (String key : new String[] { "ReceiveAddr", "ReceiveName", "ReceivePhone2", "ReceivePostno", "Remark", "InvTitle", "InvCompany", "TaxpayerNo" }) {
				order.put(key, request.getString(key));
			}
			orders.put(order);
			user.put("MenBonus", user.getLong("MenBonus") - bonus);
			if (couponDiscount > 0) {
				shop.find("coupons", "CouponNo", request.getString("CouponNo"), "").put("Status", "2").put("StatusDesc", "已使用").put("UsedOrder", orderNo);
			}
			return new JSONObject().put("Result", true).put("OrderNo", orderNo);
		});
		// {"PageIndex":...,"PageSize":...,"UserID":...}: the user's orders, newest first, one page of them
		shop.register("GetOrderList", request -> {
			JSONArray orders = shop.where("orders", "UserID", request.getString("UserID")), page = new JSONArray();
			int[] range = ShopServer.page(request, orders.length());
			for (int i = range[0]; i < range[1]; i++) {
				page.put(listed(orders.getJSONObject(orders.length() - 1 - i)));
			}
			return new JSONObject().put("RecordCount", orders.length()).put("RecordList", page);
		});
		// {"SorderNo":...}: the order with its address, carrier, payment, discounts and lines
		shop.register("GetOrderDetail", request -> {
			JSONObject order = shop.find("orders", "SorderNo", request.getString("SorderNo"), "订单不存在。"), detail = listed(order);
			for (String level : new String[] { "District", "City", "Devision", "Town" }) {
				if (order.getInt(level) > 0) {
					detail.put("Receive" + level + "Name", regionName(shop, order.getInt(level)));
				}
			}
			for (String key : new String[] { "ReceiveAddr", "ReceiveName", "ReceivePhone2", "ReceivePostno", "InvType", "TransitAmt" }) {
				detail.put(key, order.get(key));
			}
			JSONArray discounts = new JSONArray(), items = order.getJSONArray("Items"), lines = new JSONArray();
			String[][] kinds = { { "BONUS", String.valueOf(order.optInt("Bonus") / 30) }, { "COUPON", order.optString("CouponDiscount", "0") },
					{ "CAMPAIGN", order.optString("Campaign", "0") } };
			for (String[] kind : kinds) {
				if (Double.parseDouble(kind[1]) > 0) {
					discounts.put(new JSONObject().put("DiscountType", kind[0]).put("Amount", Double.parseDouble(kind[1])));
				}
			}
			for (int i = 0; i < items.length(); i++) {
				JSONObject line = new JSONObject(items.getJSONObject(i).toString()), product = ProductServices.product(shop, line.getString("ProductNo"));
				lines.put(line.put("ProductName", product.getString("ProductName")).put("AttachmentFlag", product.getString("AttachmentFlag")));
			}
			return detail.put("Remark", order.optString("Remark")).put("DiscountList", discounts).put("SOItemList", lines)
					.put("CarrierName", shop.find("carriers", "CarrierTypeId", order.getString("CarrierTypeId"), "配送方式不存在。").getString("CarrierName"))
					.put("PaymentType", shop.find("paymentTypes", "PaymentId", order.getInt("PaymentId"), "支付方式不存在。").getString("PaymentType"));
		});
		// {"UserID":...,"SorderNo":...}: cancels the user's order while its status allows it
		shop.register("UpdateOrderStatus", request -> {
			JSONObject order = shop.find("orders", "SorderNo", request.getString("SorderNo"), "订单不存在。");
			if (!order.getString("UserID").equals(request.getString("UserID")) || !CANCELLABLE.contains(order.getString("Status"))) {
				throw new ShopServer.ShopError("该订单不能取消。");
			}
			order.put("Status", "订单取消");
			return true;
		});
	}
}
