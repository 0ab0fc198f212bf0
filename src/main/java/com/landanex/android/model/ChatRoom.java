/*
 * Chat room as listed for the user, covering both private and group rooms. A room whose type is
 * "private" is one-to-one, and its other party comes from targetUser or targetUserId. The chat
 * list adapter uses these fields for each row's name, avatar, preview, time, unread badge and
 * mention badge. The group editor builds one to update the local room list when the server reply
 * has no room.
 */
package com.landanex.android.model;

import com.google.gson.annotations.SerializedName;

public class ChatRoom {
    @SerializedName("room_id")
    private String id;
    @SerializedName("type")
    private String type;
    @SerializedName("name")
    private String name;
    @SerializedName("avatar")
    private String avatar;
    @SerializedName("description")
    private String description;
    /**
     * When naming a group, the list reads this before the chat service's stored remark.
     */
    @SerializedName("remark")
    private String remark;
    @SerializedName("role")
    private String role;
    @SerializedName("created_by")
    private String createdBy;
    /**
     * The list falls back to this id to find the friend when targetUser or its id is absent.
     */
    @SerializedName("target_user_id")
    private String targetUserId;
    @SerializedName("target_user")
    private User targetUser;
    @SerializedName("last_message")
    private ChatMessage lastMessage;
    /**
     * Primitive, so a missing count reads as 0 and hides the unread badge. Counts above 99 show as
     * "99+".
     */
    @SerializedName("unread_count")
    private int unreadCount;
    /**
     * Kept as the raw string from the server; nothing here parses it.
     */
    @SerializedName("updated_at")
    private String updatedAt;
    @SerializedName("is_mentioned")
    private boolean mentioned;

    public ChatRoom() {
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRemark() {
        return remark;
    }

    public String getRole() {
        return role;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getTargetUserId() {
        return targetUserId;
    }

    public void setTargetUserId(String targetUserId) {
        this.targetUserId = targetUserId;
    }

    public User getTargetUser() {
        return targetUser;
    }

    public void setTargetUser(User targetUser) {
        this.targetUser = targetUser;
    }

    public ChatMessage getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(ChatMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public boolean isMentioned() {
        return mentioned;
    }

    public void setMentioned(boolean mentioned) {
        this.mentioned = mentioned;
    }
}
