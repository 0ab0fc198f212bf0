/*
 * Payload of a login reply: the session token and the user, both set only by Gson.
 */
package com.landanex.android.model;

import com.google.gson.annotations.SerializedName;

public class LoginData {
    @SerializedName("token")
    private String token;
    @SerializedName("user")
    private User user;

    public String getToken() {
        return token;
    }

    public User getUser() {
        return user;
    }
}
