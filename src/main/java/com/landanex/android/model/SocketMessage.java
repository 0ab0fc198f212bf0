/*
 * One envelope that Gson fills from every socket frame. The type string names the event, and only
 * the fields that event carries are set. Reference fields absent from a frame stay null, including
 * the boxed timestamp and uid, so readers must null-check each one. The list fields carry bulk
 * payloads such as rooms, messages, friends, requests and members. The scalar fields describe
 * single-message events.
 */
package com.landanex.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class SocketMessage {
    @SerializedName("type")
    private String type;
    /**
     * Only the key "msg" is read here; unlike ApiResponse, there is no alternate "message".
     */
    @SerializedName("msg")
    private String msg;
    @SerializedName("data")
    private Map<String, Object> data;
    @SerializedName("rooms")
    private List<ChatRoom> rooms;
    @SerializedName("messages")
    private List<ChatMessage> messages;
    @SerializedName("friends")
    private List<User> friends;
    @SerializedName("friend_requests")
    private List<FriendRequest> friendRequests;
    @SerializedName("members")
    private List<User> members;
    @SerializedName("room_id")
    private String roomId;
    @SerializedName("reader_id")
    private String readerId;
    @SerializedName("user_id")
    private String userId;
    @SerializedName("message_id")
    private String messageId;
    @SerializedName("operator_id")
    private String operatorId;
    @SerializedName("content")
    private String content;
    @SerializedName("msg_type")
    private String msgType;
    /**
     * Boxed, unlike ChatMessage's long, so a missing value is null instead of 0.
     */
    @SerializedName("timestamp")
    private Long timestamp;
    @SerializedName("avatar")
    private String avatar;
    @SerializedName("client_msg_id")
    private String clientMsgId;
    @SerializedName("from_client_id")
    private String fromClientId;
    @SerializedName("from_user_id")
    private String fromUserId;
    /**
     * The sender can arrive as from_user_id or from_uid, both Strings, and uid is an Integer.
     * These are separate keys, and Gson does not merge them.
     */
    @SerializedName("from_uid")
    private String fromUid;
    @SerializedName("uid")
    private Integer uid;

    public String getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public List<ChatRoom> getRooms() {
        return rooms;
    }

    public List<ChatMessage> getMessages() {
        return messages;
    }

    public List<User> getFriends() {
        return friends;
    }

    public List<FriendRequest> getFriendRequests() {
        return friendRequests;
    }

    public List<User> getMembers() {
        return members;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getReaderId() {
        return readerId;
    }

    public String getUserId() {
        return userId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public String getContent() {
        return content;
    }

    public String getMsgType() {
        return msgType;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getClientMsgId() {
        return clientMsgId;
    }

    public String getFromClientId() {
        return fromClientId;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public String getFromUid() {
        return fromUid;
    }

    public Integer getUid() {
        return uid;
    }
}
