/*
 * Gson-mapped user record. Friend lists, room members, a room's target user and the login reply
 * all use it. The chat list picks a display name in the order remark, nickname, username. remark,
 * role and blocked have no setters, so only deserialization sets them.
 */
package com.landanex.android.model;

import com.google.gson.annotations.SerializedName;

public class User {
    @SerializedName("user_id")
    private String userID;
    @SerializedName("username")
    private String username;
    @SerializedName("nickname")
    private String nickname;
    @SerializedName("avatar")
    private String avatar;
    @SerializedName("remark")
    private String remark;
    @SerializedName("role")
    private String role;
    /**
     * Defaults to false when is_blocked is missing from the JSON.
     */
    @SerializedName("is_blocked")
    private boolean blocked;

    public User() {
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getRemark() {
        return remark;
    }

    public String getRole() {
        return role;
    }

    public boolean isBlocked() {
        return blocked;
    }
}
