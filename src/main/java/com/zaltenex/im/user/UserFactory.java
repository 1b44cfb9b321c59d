package com.zaltenex.im.user;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFactory {

    /**
     * Returns null for null input, text that is not a JSON object, or a missing or mistyped key
     * of the five: uid, nickname, avatar, roleType, platform.
     */
    public static User createUser(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            return createUser(new JSONObject(new String(data)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static User createUser(JSONObject obj) throws JSONException {
        User user = new User();
        user.setUid(obj.getLong("uid"));
        user.setName(obj.getString("nickname"));
        user.setAvatar(obj.getString("avatar"));
        user.setRole(RoleType.from(obj.getInt("roleType")));
        user.setPlatform(obj.getInt("platform"));
        return user;
    }

    /**
     * Never returns null; null input or a bad array gives an empty list, and a bad entry is
     * skipped on its own.
     */
    public static List<User> createUsers(byte[] data) {
        List<User> users = new ArrayList<>();
        if (data == null) {
            return users;
        }
        try {
            JSONArray array = new JSONArray(new String(data));
            for (int i = 0; i < array.length(); ++i) {
                try {
                    users.add(createUser(array.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return users;
    }
}
