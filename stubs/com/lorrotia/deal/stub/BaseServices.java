/*
 * Stand-in shop server (see ShopServer): the start-up services, the app's latest version and the
 * roots of the product image URLs.
 */
package com.lorrotia.deal.stub;

import org.json.JSONArray;
import org.json.JSONObject;

class BaseServices {
	static void register(final ShopServer shop) {
		// {"AppName":"LorrotiaDeal"}: the newest version of that app and where to get it
		shop.register("GetLastVersion", request -> {
			JSONObject version = shop.data.getJSONObject("version");
			if (!version.getString("AppName").equals(request.optString("AppName"))) {
				throw new ShopServer.ShopError("没有该应用的版本信息。");
			}
			return new JSONObject().put("Version", version.getString("Version")).put("IsMustUpdate", version.getBoolean("IsMustUpdate"))
					.put("DownloadUrl", shop.base + "files/LorrotiaDeal.apk");
		});
		// the URL prefixes of the small, medium and large product images
		shop.register("GetProductImageRoot", request -> {
			JSONArray roots = new JSONArray();
			for (String size : new String[] { "Small", "Medium", "Large" }) {
				roots.put(new JSONObject().put("Name", size + "ProductImage").put("Url", shop.base + "files/images/" + size.toLowerCase() + "/"));
			}
			return roots;
		});
	}
}
