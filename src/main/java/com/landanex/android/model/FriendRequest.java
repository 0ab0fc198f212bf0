/*
 * Incoming friend request as the server delivers it, read-only once Gson fills it. Its id is an
 * int request_id, unlike the String ids used for users and rooms. fromUserId identifies the
 * sender, and username, nickname and avatar carry display fields.
 */
package com.landanex.android.model;

import com.google.gson.annotations.SerializedName;

public class FriendRequest {
    @SerializedName("request_id")
    private int id;
    @SerializedName("from_user_id")
    private String fromUserId;
    @SerializedName("username")
    private String username;
    @SerializedName("nickname")
    private String nickname;
    @SerializedName("avatar")
    private String avatar;
    @SerializedName("remark")
    private String remark;
    @SerializedName("status")
    private String status;

    public int getId() {
        return id;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public String getUsername() {
        return username;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getRemark() {
        return remark;
    }

    public String getStatus() {
        return status;
    }
}
