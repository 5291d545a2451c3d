/*
 * Caches the logged-in user's profile in the private "com.lorrotia.userpreferences"
 * SharedPreferences file and reads it back. updateUserPreferences copies fields from a login JSON
 * object. The getters read the same keys and return null, false or 0 when a key is absent. logout
 * wipes every key and also tells the activity's cart to drop user info, and login state depends
 * only on whether UserID is stored.
 */
package com.lorrotia.deal.entity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.lorrotia.deal.ui.ActivityBase;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPreference {
    /**
     * Opened once in the constructor and used by every method.
     */
    SharedPreferences userPreferences;

    public UserPreference(Activity activity) {
        userPreferences = activity.getSharedPreferences("com.lorrotia.userpreferences", Context.MODE_PRIVATE);
    }

    public void updateUserPreferences(JSONObject userJsonObject) {
        try {
            SharedPreferences.Editor editor = userPreferences.edit();

            // getString, getLong and getJSONObject throw JSONException on a missing key, while the
            // opt calls fall back to an empty string or false; a throw skips commit, so nothing
            // from that call is saved.
            editor.putString("UserID", userJsonObject.getString("UserID"));
            editor.putString("UserType", userJsonObject.getString("UserType"));
            editor.putLong("MenBonus", userJsonObject.getLong("MenBonus"));
            editor.putString("Email", userJsonObject.optString("Email"));
            editor.putBoolean("RememberMe", userJsonObject.optBoolean("RememberMe"));

            JSONObject userDetailJsonObject = userJsonObject.getJSONObject("UserDetail");
            editor.putString("DisplayName", userDetailJsonObject.optString("DisplayName"));
            editor.putString("LevelValue", userDetailJsonObject.getString("LevelValue"));
            editor.putString("LevelText", userDetailJsonObject.getString("LevelText"));
            editor.putString("Cell", userDetailJsonObject.optString("Cell"));
            editor.putString("Company", userDetailJsonObject.optString("Company"));
            // commit writes synchronously; its boolean result is ignored.
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getUserID() {
        return userPreferences.getString("UserID", null);
    }

    public String getUserType() {
        return userPreferences.getString("UserType", null);
    }

    public String getDisplayName() {
        return userPreferences.getString("DisplayName", null);
    }

    public String getLevelText() {
        return userPreferences.getString("LevelText", null);
    }

    public String getLevelValue() {
        return userPreferences.getString("LevelValue", null);
    }

    public String getCell() {
        return userPreferences.getString("Cell", null);
    }

    public String getCompany() {
        return userPreferences.getString("Company", null);
    }

    public boolean isLogin() {
        // True whenever any UserID was stored, even an empty string.
        return (getUserID() == null) ? false : true;
    }
    
    public boolean rememberMe() {
        return userPreferences.getBoolean("RememberMe", false);
    }

    public void logout(ActivityBase currentActivity) {
        SharedPreferences.Editor editor = userPreferences.edit();
        // Removes every key in this file, including RememberMe, before the cart drops its user
        // info.
        editor.clear();
        editor.commit();

        currentActivity.getCart().removeUserInfo();
    }

    /**
     * Stored from optString, so after an update without Email this returns an empty string, not
     * null.
     */
    public CharSequence getEmailAddress() {
        return userPreferences.getString("Email", null);
    }

    public long getBonus() {
        // Returns 0 until an update has stored MenBonus.
        return userPreferences.getLong("MenBonus", 0);
    }
}
