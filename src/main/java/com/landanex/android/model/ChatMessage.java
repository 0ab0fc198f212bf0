/*
 * Chat message as Gson reads it from the server, used both on its own and as a room's last
 * message. Only the fields with setters can change after parsing, and mentioned is set by
 * deserialization alone. In the chat list, msg_type and content decide the preview text and
 * timestamp decides the time label.
 */
package com.landanex.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class ChatMessage {
    @SerializedName("message_id")
    private String id;
    @SerializedName("type")
    private String type;
    @SerializedName("from_user_id")
    private String from;
    @SerializedName("to")
    private String to;
    @SerializedName("content")
    private String content;
    /**
     * Primitive, so a missing timestamp reads as 0, which the chat list shows as no time. Values
     * may be seconds or milliseconds, and the formatter tells them apart by size.
     */
    @SerializedName("timestamp")
    private long timestamp;
    /**
     * Separate from type. In the list preview, "audio" is a voice clip and "voice" is a call
     * record.
     */
    @SerializedName("msg_type")
    private String msgType;
    @SerializedName("status")
    private String status;
    @SerializedName("avatar")
    private String avatar;
    /**
     * Free-form extra payload. Gson maps nested JSON objects into maps and reads numbers as
     * Double.
     */
    @SerializedName("data")
    private Map<String, Object> data;
    /**
     * Boxed, so an absent count stays null instead of reading as zero; the same holds for
     * unreadCount.
     */
    @SerializedName("read_count")
    private Integer readCount;
    @SerializedName("unread_count")
    private Integer unreadCount;
    /**
     * One map per reader, with whatever keys the server sends.
     */
    @SerializedName("read_users")
    private List<Map<String, Object>> readUsers;
    @SerializedName("is_mentioned")
    private boolean mentioned;

    public ChatMessage() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public Integer getReadCount() {
        return readCount;
    }

    public void setReadCount(Integer readCount) {
        this.readCount = readCount;
    }

    public Integer getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(Integer unreadCount) {
        this.unreadCount = unreadCount;
    }

    public List<Map<String, Object>> getReadUsers() {
        return readUsers;
    }

    public void setReadUsers(List<Map<String, Object>> readUsers) {
        this.readUsers = readUsers;
    }

    public boolean isMentioned() {
        return mentioned;
    }
}
