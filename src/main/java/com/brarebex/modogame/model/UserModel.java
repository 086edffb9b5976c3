package com.brarebex.modogame.model;

import org.json.JSONObject;

/**
 * The signed-up user, as the signup reply gives it under "user".
 */
public class UserModel {
    private String userId;

    public String getUserId() {
        return userId;
    }

    /**
     * Null when the reply holds no user with an id.
     */
    public static UserModel parseUser(JSONObject json) {
        JSONObject user = json == null ? null : json.optJSONObject("user");
        if (user == null || user.optString("id").length() == 0) {
            return null;
        }
        UserModel model = new UserModel();
        model.userId = user.optString("id");
        return model;
    }
}
