/*
 * Stand-in shop server (see ShopServer): the services of log in, register, bonus points, the
 * coupon list and the help pages. Registered users are kept in memory beside the data file's.
 */
package com.lorrotia.deal.stub;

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

	static void register(final ShopServer shop) {
		// {"UserName":...,"Password":...}
		shop.register("Login", request -> {
			JSONObject user = shop.find("users", "UserName", request.getString("UserName"), "用户名或密码错误。");
			if (!user.getString("Password").equals(request.getString("Password"))) {
				throw new ShopServer.ShopError("用户名或密码错误。");
			}
			return user(user);
		});
		// {"UserID":...}: the user's bonus points
		shop.register("GetMemberBonus", request -> shop.find("users", "UserID", request.getString("UserID"), "用户不存在。").getLong("MenBonus"));
	}
}
