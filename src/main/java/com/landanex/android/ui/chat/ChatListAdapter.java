/*
 * Binds a list of ChatRoom objects to RecyclerView rows. setChatRooms replaces the whole copied
 * list and rebinds every row. Each bind asks the chat service for friend names and stored room
 * remarks, so those names reflect the service's state at bind time, not the state when the list
 * was set. Clicks and long clicks go to optional listeners set by the host screen.
 */
package com.landanex.android.ui.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.landanex.android.R;
import com.landanex.android.model.ChatMessage;
import com.landanex.android.model.ChatRoom;
import com.landanex.android.model.User;
import com.landanex.android.network.ModernNetworkService;
import com.landanex.android.service.ModernChatService;
import com.landanex.android.utils.AvatarGenerator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Rows of the chat list: name, avatar, last-message preview, time, unread count and the mention
 * badge.
 */
public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ViewHolder> {

    /**
     * Receives the room object that the row held when it was bound.
     */
    public interface OnItemClickListener {
        void onItemClick(ChatRoom room);
    }

    /**
     * Also receives the pressed row view.
     */
    public interface OnItemLongClickListener {
        void onItemLongClick(View view, ChatRoom room);
    }

    /**
     * The adapter's own copy of the rooms; only setChatRooms fills it.
     */
    private final List<ChatRoom> chatRooms = new ArrayList<>();
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.onItemLongClickListener = listener;
    }

    /**
     * The list is copied, because the service sorts and changes its own list in place. Rooms are
     * shared objects, so every row is rebound rather than diffed.
     */
    public void setChatRooms(List<ChatRoom> rooms) {
        // Clearing first means a null argument leaves the list empty.
        chatRooms.clear();
        if (rooms != null) {
            chatRooms.addAll(rooms);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_room, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ChatRoom room = chatRooms.get(position);
        Context context = holder.itemView.getContext();
        // The chat service singleton supplies friend names and room remarks for the name lookup.
        ModernChatService chatService = ModernChatService.getInstance(context);

        String name = resolveName(context, chatService, room);
        holder.tvName.setText(name);

        // The room avatar comes first. If it is null or empty, the target user's avatar is used
        // when there is one.
        String avatar = room.getAvatar();
        if ((avatar == null || avatar.isEmpty()) && room.getTargetUser() != null) {
            avatar = room.getTargetUser().getAvatar();
        }
        // The literal string "null" counts as a missing avatar and falls through to the generated
        // avatar.
        if (avatar != null && !avatar.isEmpty() && !"null".equals(avatar)) {
            String url = ModernNetworkService.getInstance(context).normalizeMediaUrl(avatar);
            // The avatar generated from the name serves as both placeholder and error image, so a
            // row is never blank while loading or after a failed load.
            Glide.with(context)
                    .load(url)
                    .placeholder(AvatarGenerator.generate(context, name))
                    .error(AvatarGenerator.generate(context, name))
                    .circleCrop()
                    .into(holder.ivAvatar);
        } else {
            // Clearing cancels any load still pending for this recycled row; otherwise that load
            // could replace the generated avatar when it finishes.
            Glide.with(context).clear(holder.ivAvatar);
            holder.ivAvatar.setImageDrawable(AvatarGenerator.generate(context, name));
        }

        ChatMessage last = room.getLastMessage();
        // A room with no last message shows an empty preview and an empty time.
        holder.tvLastMessage.setText(last != null ? previewOf(context, last) : "");
        holder.tvTime.setText(last != null ? formatTime(last.getTimestamp()) : "");

        // For example, 5 shows "5", 150 shows "99+", and 0 or a negative count hides the badge.
        int unread = room.getUnreadCount();
        if (unread > 0) {
            holder.tvUnreadCount.setText(unread > 99 ? "99+" : String.valueOf(unread));
            holder.tvUnreadCount.setVisibility(View.VISIBLE);
        } else {
            holder.tvUnreadCount.setVisibility(View.GONE);
        }
        holder.tvMentionBadge.setVisibility(room.isMentioned() ? View.VISIBLE : View.GONE);

        // The listener field is read when the click happens, so a listener set after binding still
        // takes effect.
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(room);
            }
        });
        // Returns true only when a listener handled the long press; with no listener, false leaves
        // the press unhandled.
        holder.itemView.setOnLongClickListener(v -> {
            if (onItemLongClickListener != null) {
                onItemLongClickListener.onItemLongClick(v, room);
                return true;
            }
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return chatRooms.size();
    }

    /**
     * Private rooms: friend remark, nickname or username, then the room's target user, then the
     * room name. Groups: room remark, stored remark, then name.
     */
    private String resolveName(Context context, ModernChatService chatService, ChatRoom room) {
        // The target id comes from targetUser first, then from targetUserId.
        if ("private".equals(room.getType())) {
            User target = room.getTargetUser();
            String targetId = target != null ? target.getUserID() : null;
            if (targetId == null) {
                targetId = room.getTargetUserId();
            }
            // Current value of the service's friend list, which may be null; in that case the
            // friend lookup is skipped.
            List<User> friends = chatService.getFriends().getValue();
            if (targetId != null && friends != null) {
                for (User u : friends) {
                    if (targetId.equals(u.getUserID())) {
                        String friendName = firstNonEmpty(u.getRemark(), u.getNickname(), u.getUsername());
                        if (friendName != null) {
                            return friendName;
                        }
                        // If the matched friend has no usable name, the search stops and falls
                        // through to the target user's names.
                        break;
                    }
                }
            }
            // Example: a target with an empty nickname and username "u1" gives "u1". With no
            // target and no room name, the unknown-user string is used.
            String name = firstNonEmpty(target != null ? target.getNickname() : null,
                    target != null ? target.getUsername() : null, room.getName());
            return name != null ? name : context.getString(R.string.unknown_user);
        }
        // Groups never consult the friend list. The fixed label "群聊" covers a group with no
        // remark, stored remark or name.
        String name = firstNonEmpty(room.getRemark(), chatService.getRoomRemark(room.getId()), room.getName());
        return name != null ? name : "群聊";
    }

    /**
     * Empty strings are skipped like nulls. Returns null only when every value is null or empty.
     */
    private String firstNonEmpty(String... values) {
        for (String v : values) {
            if (v != null && !v.isEmpty()) {
                return v;
            }
        }
        return null;
    }

    /**
     * msg_type "audio" is a voice clip; "voice" is a call record, whose content already says how
     * the call ended.
     */
    private String previewOf(Context context, ChatMessage message) {
        // The media types return a fixed label whatever their content.
        String type = message.getMsgType();
        String content = message.getContent();
        if ("image".equals(type)) {
            return context.getString(R.string.msg_type_image);
        } else if ("video".equals(type)) {
            return context.getString(R.string.msg_type_video);
        } else if ("audio".equals(type)) {
            return context.getString(R.string.msg_type_voice);
        } else if ("voice".equals(type)) {
            return content != null && !content.isEmpty() ? content : "[语音通话]";
        }
        // With empty content, a plain text or untyped message previews as empty and any other type
        // as the unknown-type label. For example, type "file" with no content gives that label.
        if (content == null || content.isEmpty()) {
            return type == null || "text".equals(type) ? "" : context.getString(R.string.msg_type_unknown);
        }
        return content;
    }

    /**
     * Values below 1e10 are seconds, larger ones milliseconds. Today shows HH:mm, yesterday
     * "昨天", this year MM-dd, older yyyy-MM-dd.
     */
    private String formatTime(long timestamp) {
        // 0 is what ChatMessage holds when the timestamp was missing, so such messages show no
        // time.
        if (timestamp <= 0) {
            return "";
        }
        // Example: 1700000000 is below 1e10, so it is read as seconds and becomes 1700000000000
        // ms.
        if (timestamp < 10000000000L) {
            timestamp = timestamp * 1000L;
        }
        // Midnight at the start of today, in the device's default time zone.
        Calendar todayStart = Calendar.getInstance();
        todayStart.set(Calendar.HOUR_OF_DAY, 0);
        todayStart.set(Calendar.MINUTE, 0);
        todayStart.set(Calendar.SECOND, 0);
        todayStart.set(Calendar.MILLISECOND, 0);
        long todayStartMs = todayStart.getTimeInMillis();

        Calendar msgTime = Calendar.getInstance();
        msgTime.setTimeInMillis(timestamp);
        String pattern;
        // Future timestamps also land here and show as HH:mm.
        if (timestamp >= todayStartMs) {
            pattern = "HH:mm";
        } else if (timestamp >= todayStartMs - 86400000L) {
            return "昨天";
        } else if (msgTime.get(Calendar.YEAR) == todayStart.get(Calendar.YEAR)) {
            pattern = "MM-dd";
        } else {
            pattern = "yyyy-MM-dd";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(msgTime.getTime());
    }

    /**
     * Holds the row's views, found once when the holder is created, so binding does not search the
     * layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivAvatar;
        TextView tvName;
        TextView tvLastMessage;
        TextView tvTime;
        TextView tvUnreadCount;
        TextView tvMentionBadge;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.iv_avatar);
            tvName = itemView.findViewById(R.id.tv_name);
            tvLastMessage = itemView.findViewById(R.id.tv_last_message);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvUnreadCount = itemView.findViewById(R.id.tv_unread_count);
            tvMentionBadge = itemView.findViewById(R.id.tv_mention_badge);
        }
    }
}
