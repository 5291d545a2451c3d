/*
 * Stand-in shop server (see ShopServer): the services of log in, register, bonus points, the
 * coupon list and the help pages. Registered users are kept in memory beside the data file's.
 */
package com.lorrotia.deal.stub;

import org.json.JSONArray;
import org.json.JSONObject;

class AccountServices {
	/** The user as log in answers it. */
	static JSONObject user(JSONObject user) throws Exception {
		JSONObject detail = new JSONObject();
		for (String key : new String[] { "DisplayName", "LevelValue", "LevelText", "Cell", "Company" }) {
			detail.put(key, user.getString(key));
		}
		return new JSONObject().put("UserID", user.getString("UserID")).put("UserType", user.getString("UserType"))
				.put("MenBonus", user.getLong("MenBonus")).put("Email", user.getString("Email")).put("UserDetail", detail);
	}

	/**
	 * A whole number that org.json writes with its decimal point ("30.0"): the app reads HelpId
	 * as a Double, and org.json writes a whole Double as "30", which the app parses as an Integer.
	 */
	static Number decimal(final double value) {
		return new Number() {
			public double doubleValue() {
				return value;
			}

			public long longValue() {
				return Long.MIN_VALUE; // not the value, so org.json writes toString() and not the long
			}

			public int intValue() {
				return (int) value;
			}

			public float floatValue() {
				return (float) value;
			}

			public String toString() {
				return Double.toString(value);
			}
		};
	}

	static void register(final ShopServer shop) {
		// {"UserName":...,"Password":...}
		shop.register("Login", request -> {
			JSONObject user = shop.find("users", "UserName", request.getString("UserName"), "用户名或密码错误。");
			if (!user.getString("Password").equals(request.getString("Password"))) {
				throw new ShopServer.ShopError("用户名或密码错误。");
			}
			return user(user);
		});
		// {"UserName","Password","Email","Cell","RecommandName","ActivityCode"}: a new user, as log in answers it
		shop.register("Register", request -> {
			if (shop.where("users", "UserName", request.getString("UserName")).length() > 0) {
				throw new ShopServer.ShopError("该用户名已被注册。");
			}
			JSONArray users = shop.data.getJSONArray("users");
			int id = 1001 + users.length();
			while (shop.where("users", "UserID", "U" + id).length() > 0) {
				id++;
			}
			JSONObject user = new JSONObject().put("UserID", "U" + id).put("UserName", request.getString("UserName"))
					.put("Password", request.getString("Password")).put("UserType", "1").put("MenBonus", 0)
					.put("Email", request.getString("Email")).put("DisplayName", request.getString("UserName"))
					.put("LevelValue", "1").put("LevelText", "普通会员").put("Cell", request.getString("Cell")).put("Company", "")
					.put("RecommandName", request.getString("RecommandName")).put("ActivityCode", request.getString("ActivityCode"));
			users.put(user);
			return user(user);
		});
		// {"UserID":...}: the user's bonus points
		shop.register("GetMemberBonus", request -> shop.find("users", "UserID", request.getString("UserID"), "用户不存在。").getInt("MenBonus"));
		// {"UserName","Password" (the app's own account),"PageIndex" (from 1),"PageSize","UserID"}: a page of the user's coupons
		shop.register("GetUserCouponListOther", request -> {
			JSONArray coupons = shop.where("coupons", "UserID", request.getString("UserID")), page = new JSONArray();
			int[] range = ShopServer.page(request, coupons.length());
			for (int i = range[0]; i < range[1]; i++) {
				JSONObject coupon = new JSONObject(coupons.getJSONObject(i).toString());
				String used = coupon.getString("UsedOrder"); // the orders that used it, comma separated
				coupon.put("ValidFrom", ShopServer.jsonDate(coupon.getLong("ValidFrom")))
						.put("GoodThrough", ShopServer.jsonDate(coupon.getLong("GoodThrough")))
						.put("UsedOrder", used.isEmpty() ? new JSONArray() : new JSONArray(used.split(",")));
				page.put(coupon);
			}
			return new JSONObject().put("RecordCount", coupons.length()).put("RecordList", page);
		});
		// {"AppName":...}: the titles of the app's help articles
		shop.register("GetHelpList", request -> {
			JSONArray helps = shop.where("helps", "AppName", request.getString("AppName")), list = new JSONArray();
			for (int i = 0; i < helps.length(); i++) {
				list.put(new JSONObject().put("HelpId", decimal(helps.getJSONObject(i).getDouble("HelpId")))
						.put("Title", helps.getJSONObject(i).getString("Title")));
			}
			return list;
		});
		// {"HelpId":30.0}: one help article
		shop.register("GetHelpDetail", request -> {
			JSONArray helps = shop.data.getJSONArray("helps");
			for (int i = 0; i < helps.length(); i++) {
				JSONObject help = helps.getJSONObject(i);
				if (help.getDouble("HelpId") == request.getDouble("HelpId")) {
					return new JSONObject().put("HelpId", decimal(help.getDouble("HelpId"))).put("Title", help.getString("Title"))
							.put("Content", help.getString("Content"));
				}
			}
			throw new ShopServer.ShopError("帮助信息不存在。");
		});
	}
}
