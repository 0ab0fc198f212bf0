/*
 * Displays a chat conversation in a RecyclerView with three row kinds: system notices, sent
 * bubbles, and received bubbles with name and avatar. setMessages copies the incoming list and
 * applies a DiffUtil diff. Each holder's bind then picks voice clip, call record, image/video or
 * text, and resets the views it touches because rows are recycled. Media URLs pass through
 * resolveMediaUrl, buildMediaCandidates and normalizeMediaUrl, and Glide tries the candidates in
 * turn. One shared MediaPlayer plays voice clips, while currentPlayingUrl and
 * currentPlayingImageView keep wave icons in step across rebinds and stopVoice.
 */
package com.landanex.android.ui.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.landanex.android.R;
import com.landanex.android.model.ChatMessage;
import com.landanex.android.model.User;
import com.landanex.android.service.ModernChatService;
import com.landanex.android.ui.contacts.UserProfileActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Row type comes from getItemViewType for each message. The sent and received holders are inner
 * classes, so their bind methods read the adapter's selection state, listeners, player fields and
 * URL helpers directly.
 */
public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Receives the view to anchor a menu on. Depending on which part of the row was long-pressed,
     * this is the text container, the image container or the voice container.
     */
    public interface OnMessageLongClickListener {
        void onMessageLongClick(View view, ChatMessage message);
    }

    /**
     * Only wired to call-record rows in one-to-one chats; group chats never deliver this callback.
     */
    public interface OnCallMessageClickListener {
        void onCallMessageClick(ChatMessage message);
    }

    /**
     * Called by toggleSelection with the new selected count. setSelectionMode does not call it,
     * even when it clears the set.
     */
    public interface OnSelectionChangedListener {
        void onSelectionChanged(int count);
    }

    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder; the values
     * only need to differ from each other.
     */
    private static final int VIEW_TYPE_MESSAGE_SENT = 1;
    private static final int VIEW_TYPE_MESSAGE_RECEIVED = 2;
    private static final int VIEW_TYPE_SYSTEM = 3;
    /**
     * Static, so one value is shared by every adapter and changed only through setMediaBaseUrl.
     * normalizeMediaUrl prefixes it to root-relative paths, and isMediaServerUrl uses its host,
     * scheme and port to decide which URLs receive the bearer token.
     */
    private static String DEFAULT_MEDIA_BASE_URL = "https://api.media.example";

    /**
     * While true, sent and received rows show a checkbox, and a tap anywhere on the row toggles
     * that message.
     */
    private boolean isSelectionMode = false;
    /**
     * Holds message ids, not positions, so a selection survives the inserts and removals done by
     * setMessages. getSelectedMessages maps the ids back to messages.
     */
    private java.util.Set<String> selectedMessageIds = new java.util.HashSet<>();

    /**
     * At most one clip plays at a time, because playVoice stops and releases any existing player
     * before creating a new one.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Null or empty input is ignored and the previous base is kept. One trailing slash is removed,
     * so the base joined with a path such as "/uploads/a.png" has a single slash between them.
     */
    public static void setMediaBaseUrl(String baseUrl) {
        if (baseUrl != null && !baseUrl.isEmpty()) {
            DEFAULT_MEDIA_BASE_URL = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        }
    }

    /**
     * Set only in the prepared callback, so it is still null while a clip is buffering. bind
     * compares a row's fragment-stripped URL against it to decide whether to show the animated
     * wave.
     */
    private String currentPlayingUrl;
    /**
     * The wave icon that stopVoice resets. bind re-points it when the playing clip's row is
     * rebound into a different recycled view.
     */
    private ImageView currentPlayingImageView;
    private OnCallMessageClickListener onCallMessageClickListener;

    /**
     * Turning selection off clears the set; turning it on keeps any ids already selected. Every
     * row is rebound because checkbox visibility and click handlers are set in bind.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.isSelectionMode = selectionMode;
        if (!selectionMode) {
            selectedMessageIds.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Adds the id if absent and removes it if present. It then rebinds every row so the checkbox
     * states match, and reports the new set size to the listener.
     */
    public void toggleSelection(String messageId) {
        if (selectedMessageIds.contains(messageId)) {
            selectedMessageIds.remove(messageId);
        } else {
            selectedMessageIds.add(messageId);
        }
        notifyDataSetChanged();
        if (onSelectionChangedListener != null) {
            onSelectionChangedListener.onSelectionChanged(selectedMessageIds.size());
        }
    }

    /**
     * The result follows the current list order, not the order in which messages were selected.
     * Ids whose messages have left the list are ignored, and the returned list holds the adapter's
     * own copies.
     */
    public java.util.List<ChatMessage> getSelectedMessages() {
        java.util.List<ChatMessage> selected = new ArrayList<>();
        for (ChatMessage message : messages) {
            if (selectedMessageIds.contains(message.getId())) {
                selected.add(message);
            }
        }
        return selected;
    }

    private OnSelectionChangedListener onSelectionChangedListener;

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.onSelectionChangedListener = listener;
    }

    /**
     * Always holds copies made by setMessages; the list is replaced as a whole, never edited in
     * place.
     */
    private List<ChatMessage> messages = new ArrayList<>();
    /**
     * Compared with each message's sender. When it is null no message counts as sent, so every
     * non-system row uses the received layout.
     */
    private String currentUserId;
    /**
     * Default avatar for received rows in one-to-one chats; group rows take their avatars from the
     * message instead.
     */
    private String targetAvatarUrl;
    private OnMessageLongClickListener onMessageLongClickListener;
    /**
     * Decides the received-row avatar source and whether sent rows show read counts or plain
     * delivery states. It also decides whether call rows are clickable.
     */
    private boolean isGroupChat;
    private String targetName;

    public void setOnCallMessageClickListener(OnCallMessageClickListener listener) {
        this.onCallMessageClickListener = listener;
    }

    /**
     * The current user id is fixed for the adapter's life; no setter changes it.
     */
    public MessageAdapter(String currentUserId) {
        this.currentUserId = currentUserId;
    }

    /**
     * Rebinds every row even though only received rows read this value.
     */
    public void setTargetAvatarUrl(String url) {
        this.targetAvatarUrl = url;
        notifyDataSetChanged();
    }

    /**
     * Rebinds only on an actual change, since the flag alters status, avatar and call-click
     * handling in every row.
     */
    public void setGroupChat(boolean isGroup) {
        if (this.isGroupChat != isGroup) {
            this.isGroupChat = isGroup;
            notifyDataSetChanged();
        }
    }

    public void setOnMessageLongClickListener(OnMessageLongClickListener listener) {
        this.onMessageLongClickListener = listener;
    }

    public void setTargetName(String name) {
        this.targetName = name;
        notifyDataSetChanged();
    }

    /**
     * Each message is copied before diffing, so the old list keeps the state it had at the last
     * call. If the caller edits its own objects and passes them again, the diff still compares old
     * values with new ones; without copies, both sides would be the same objects and the change
     * would never be rendered. A null list clears the adapter, and the diff runs on the calling
     * thread.
     */
    public void setMessages(List<ChatMessage> newMessages) {
        List<ChatMessage> next = new ArrayList<>();
        if (newMessages != null) {
            for (ChatMessage m : newMessages) {
                next.add(copyMessage(m));
            }
        }
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return messages.size();
            }

            @Override
            public int getNewListSize() {
                return next.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                ChatMessage oldItem = messages.get(oldItemPosition);
                ChatMessage newItem = next.get(newItemPosition);

                // Ids decide identity when both messages have one. Otherwise two messages match
                // when their timestamps differ by less than 5000 and their sender, recipient and
                // type agree. For example, an id-less local message at 1000 and a server copy with
                // an id at 3500 count as one item, so the row updates in place instead of being
                // removed and re-inserted.
                if (oldItem.getId() != null && newItem.getId() != null) {
                    return oldItem.getId().equals(newItem.getId());
                }
                return Math.abs(oldItem.getTimestamp() - newItem.getTimestamp()) < 5000 // Within 5s
                        && equalsNullable(oldItem.getFrom(), newItem.getFrom())
                        && equalsNullable(oldItem.getTo(), newItem.getTo())
                        && equalsNullable(oldItem.getMsgType(), newItem.getMsgType());
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                ChatMessage oldItem = messages.get(oldItemPosition);
                ChatMessage newItem = next.get(newItemPosition);
                // The data map and the read users list are not compared. A change only inside
                // them, such as a new duration or quote, therefore does not rebind the row.
                return equalsNullable(oldItem.getId(), newItem.getId())
                        && equalsNullable(oldItem.getType(), newItem.getType())
                        && equalsNullable(oldItem.getFrom(), newItem.getFrom())
                        && equalsNullable(oldItem.getTo(), newItem.getTo())
                        && equalsNullable(oldItem.getContent(), newItem.getContent())
                        && oldItem.getTimestamp() == newItem.getTimestamp()
                        && equalsNullable(oldItem.getMsgType(), newItem.getMsgType())
                        && equalsNullable(oldItem.getStatus(), newItem.getStatus())
                        && equalsNullable(oldItem.getAvatar(), newItem.getAvatar())
                        && Objects.equals(oldItem.getReadCount(), newItem.getReadCount())
                        && Objects.equals(oldItem.getUnreadCount(), newItem.getUnreadCount());
            }
        });
        // The field must be swapped before dispatching, because dispatchUpdatesTo triggers binds
        // that read messages by position from the new list.
        this.messages = next;
        result.dispatchUpdatesTo(this);
    }

    /**
     * Scalar fields are set one by one. The data map is copied one level deep only, so nested
     * values such as a reply_to map, and the read users list, are shared with the source message.
     */
    private ChatMessage copyMessage(ChatMessage source) {
        ChatMessage target = new ChatMessage();
        target.setId(source.getId());
        target.setType(source.getType());
        target.setFrom(source.getFrom());
        target.setTo(source.getTo());
        target.setContent(source.getContent());
        target.setTimestamp(source.getTimestamp());
        target.setMsgType(source.getMsgType());
        target.setStatus(source.getStatus());
        target.setAvatar(source.getAvatar());
        target.setReadCount(source.getReadCount());
        target.setUnreadCount(source.getUnreadCount());
        target.setReadUsers(source.getReadUsers());
        if (source.getData() != null) {
            target.setData(new java.util.HashMap<>(source.getData()));
        } else {
            target.setData(null);
        }
        return target;
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage message = messages.get(position);
        // Recall and system notices are checked before the sender, so they show as a system row
        // even when the current user sent them.
        if ("recall".equals(message.getMsgType()) || "system".equals(message.getMsgType())) {
            return VIEW_TYPE_SYSTEM;
        }
        // Any remaining message counts as sent only when its sender equals the current user id.
        if (currentUserId != null && currentUserId.equals(message.getFrom())) {
            return VIEW_TYPE_MESSAGE_SENT;
        } else {
            return VIEW_TYPE_MESSAGE_RECEIVED;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == VIEW_TYPE_SYSTEM) {
            // Views are inflated without attaching them to the parent, as RecyclerView requires.
            // The sent and received layouts must contain the ids that bind uses without null
            // checks: text container, image container, image view, progress bar, message text and
            // time text.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_message_system, parent, false);
            return new SystemMessageHolder(view);
        } else if (viewType == VIEW_TYPE_MESSAGE_SENT) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_message_right, parent, false);
            return new SentMessageHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_message_left, parent, false);
            return new ReceivedMessageHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ChatMessage message = messages.get(position);
        // Logs every bind, including the message content, at debug level.
        android.util.Log.d("MessageAdapter", "Bind pos=" + position
                + " type=" + message.getMsgType()
                + " content=" + message.getContent());
        // Received rows also get the target avatar as their one-to-one fallback.
        if (holder instanceof SystemMessageHolder) {
            ((SystemMessageHolder) holder).bind(message);
        } else if (holder instanceof SentMessageHolder) {
            ((SentMessageHolder) holder).bind(message);
        } else if (holder instanceof ReceivedMessageHolder) {
            ((ReceivedMessageHolder) holder).bind(message, targetAvatarUrl);
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Returns the last item in list order, or null when the list is empty; the element is the
     * adapter's copy.
     */
    public ChatMessage getLastMessage() {
        if (messages.isEmpty())
            return null;
        return messages.get(messages.size() - 1);
    }

    /**
     * Scans the friends list currently held by the chat service's LiveData. It returns null for a
     * null id, an unloaded list or no match. Received rows call it several times per bind, through
     * both name resolvers, the avatar step and quotes.
     */
    private User findFriend(Context context, String userId) {
        if (userId == null)
            return null;
        List<User> friends = ModernChatService.getInstance(context).getFriends().getValue();
        if (friends != null) {
            for (User f : friends) {
                if (userId.equals(f.getUserID())) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Preference order: friend remark, friend nickname, friend username, the message's data
     * nickname, then "User " plus the id. Empty strings are skipped at the friend steps, but a
     * data nickname key holding null yields "null". For example, a friend with an empty remark and
     * nickname "Ann" gives "Ann", and unknown sender 42 with no data nickname gives "User 42".
     */
    private String resolveDisplayName(Context context, ChatMessage message) {
        String fromId = message.getFrom();
        if (fromId == null)
            return "";

        // 1. 尝试从好友列表中查找 (包含备注/昵称)
        User friend = findFriend(context, fromId);
        if (friend != null) {
            // 优先显示备注
            String remark = friend.getRemark();
            if (remark != null && !remark.isEmpty()) {
                return remark;
            }
            String nickname = friend.getNickname();
            if (nickname != null && !nickname.isEmpty()) {
                return nickname;
            }
            String username = friend.getUsername();
            if (username != null && !username.isEmpty()) {
                return username;
            }
        }

        // 2. 尝试从消息自带的 nickname 字段获取
        if (message.getData() != null && message.getData().containsKey("nickname")) {
            // 如果好友列表没查到，但消息里有，先显示这个
            return String.valueOf(message.getData().get("nickname"));
        }

        // 3. 实在找不到，显示 ID
        return "User " + fromId;
    }

    /**
     * Follows the same chain as resolveDisplayName but skips the remark. The generated placeholder
     * avatar therefore follows the friend's own nickname even when a remark is shown as the name.
     */
    private String resolveAvatarName(Context context, ChatMessage message) {
        String fromId = message.getFrom();
        if (fromId == null)
            return "";

        // 1. 尝试从好友列表中查找
        User friend = findFriend(context, fromId);
        if (friend != null) {
            String nickname = friend.getNickname();
            if (nickname != null && !nickname.isEmpty()) {
                return nickname;
            }
            String username = friend.getUsername();
            if (username != null && !username.isEmpty()) {
                return username;
            }
        }

        // 2. 尝试从消息自带的 nickname 字段获取
        if (message.getData() != null && message.getData().containsKey("nickname")) {
            return String.valueOf(message.getData().get("nickname"));
        }

        // 3. 实在找不到，使用 "User " + ID
        return "User " + fromId;
    }

    /**
     * Here the type "audio", trimmed and compared without case, marks a playable voice clip;
     * isCallMessage handles "voice".
     */
    private boolean isVoiceMessage(ChatMessage message) {
        if (message == null)
            return false;
        String type = message.getMsgType() == null ? "" : message.getMsgType().trim().toLowerCase(Locale.ROOT);
        return "audio".equals(type);
    }

    /**
     * The type "voice", trimmed and compared without case, marks a call record, which is shown as
     * text with a call icon.
     */
    private boolean isCallMessage(ChatMessage message) {
        if (message == null)
            return false;
        String type = message.getMsgType() == null ? "" : message.getMsgType().trim().toLowerCase(Locale.ROOT);
        return "voice".equals(type);
    }

    private boolean isMediaMessage(ChatMessage message) {
        String type = message.getMsgType() == null ? "" : message.getMsgType().trim().toLowerCase(Locale.ROOT);
        if ("image".equals(type) || "video".equals(type) || "img".equals(type) || "photo".equals(type)
                || "picture".equals(type)) {
            return true;
        }

        String url = resolveMediaUrl(message);
        if (url == null || url.trim().isEmpty())
            return false;

        String lower = url.toLowerCase(Locale.ROOT);
        if (lower.startsWith("\"") && lower.endsWith("\"") ||
                lower.startsWith("'") && lower.endsWith("'") ||
                lower.startsWith("`") && lower.endsWith("`")) {
            lower = lower.substring(1, lower.length() - 1).trim();
        }

        // Cutting at the query and fragment means extensions are matched only against the end of
        // the path. The segment checks below still look at the whole string.
        String clean = lower.split("\\?")[0].split("#")[0];
        return clean.endsWith(".jpg") ||
                clean.endsWith(".jpeg") ||
                clean.endsWith(".png") ||
                clean.endsWith(".gif") ||
                clean.endsWith(".webp") ||
                clean.endsWith(".bmp") ||
                lower.contains("/uploads/") ||
                lower.contains("/storage/");
    }

    /**
     * System and recall notices show only their content text, with no time, avatar or interaction.
     */
    private class SystemMessageHolder extends RecyclerView.ViewHolder {
        TextView messageText;

        SystemMessageHolder(@NonNull View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.tv_message);
        }

        void bind(ChatMessage message) {
            messageText.setText(message.getContent());
        }
    }

    /**
     * Views a layout may lack (checkbox, voice views, quote views and the play icon) are
     * null-checked in bind; the others are assumed present.
     */
    private class SentMessageHolder extends RecyclerView.ViewHolder {
        TextView messageText, timeText, statusText;
        ImageView imageView, playIcon;
        ProgressBar mediaProgress;
        LinearLayout voiceContainer;
        ImageView voiceWave;
        TextView voiceDuration;
        CheckBox cbSelect;
        LinearLayout quoteContainer;
        TextView quoteName, quoteContent;

        /**
         * Looks up the views once per holder so that each bind reuses them.
         */
        SentMessageHolder(@NonNull View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.tv_message);
            timeText = itemView.findViewById(R.id.tv_time);
            statusText = itemView.findViewById(R.id.tv_status);
            imageView = itemView.findViewById(R.id.iv_image);
            playIcon = itemView.findViewById(R.id.iv_play_icon);
            mediaProgress = itemView.findViewById(R.id.progress_media);
            voiceContainer = itemView.findViewById(R.id.ll_voice_container);
            voiceWave = itemView.findViewById(R.id.iv_voice_wave);
            voiceDuration = itemView.findViewById(R.id.tv_voice_duration);
            cbSelect = itemView.findViewById(R.id.cb_select);
            quoteContainer = itemView.findViewById(R.id.ll_quote_container);
            quoteName = itemView.findViewById(R.id.tv_quote_name);
            quoteContent = itemView.findViewById(R.id.tv_quote_content);
        }

        /**
         * Each branch sets visibility, listeners and sizes for the views it touches, since the
         * holder may last have shown a different kind of message.
         */
        void bind(ChatMessage message) {
            // In selection mode, both the checkbox and the whole row toggle this message. Leaving
            // selection mode removes the row's click listener.
            if (isSelectionMode) {
                if (cbSelect != null) {
                    cbSelect.setVisibility(View.VISIBLE);
                    cbSelect.setChecked(selectedMessageIds.contains(message.getId()));
                    cbSelect.setOnClickListener(v -> toggleSelection(message.getId()));
                    itemView.setOnClickListener(v -> toggleSelection(message.getId()));
                }
            } else {
                if (cbSelect != null)
                    cbSelect.setVisibility(View.GONE);
                itemView.setOnClickListener(null);
            }
            // Removes a call icon that a recycled row may still carry; the call branch sets it
            // again.
            messageText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            // Quote Handling
            if (message.getData() != null && message.getData().containsKey("reply_to")) {
                // Only a map value shows a quote; any other reply_to value hides it.
                Object replyObj = message.getData().get("reply_to");
                if (replyObj instanceof java.util.Map) {
                    java.util.Map<?, ?> replyTo = (java.util.Map<?, ?>) replyObj;
                    // String.valueOf turns a present key with a null value into "null", which is
                    // then shown as is.
                    String senderName = replyTo.containsKey("sender_name") ? String.valueOf(replyTo.get("sender_name"))
                            : null;

                    // A user_id overrides sender_name with a locally known name. For the signed-in
                    // user this is their nickname or username, or a fixed self label when no user
                    // is loaded; for a friend it is the friend's nickname or username. When the id
                    // is not a friend, sender_name stays; if the chosen name ends up null, "User"
                    // is shown.
                    if (replyTo.containsKey("user_id")) {
                        String replyUserId = String.valueOf(replyTo.get("user_id"));
                        if (currentUserId != null && currentUserId.equals(replyUserId)) {
                            com.landanex.android.model.User currentUser = com.landanex.android.service.ModernAuthService
                                    .getInstance(itemView.getContext()).getCurrentUser().getValue();
                            if (currentUser != null) {
                                senderName = currentUser.getNickname();
                                if (senderName == null || senderName.isEmpty()) {
                                    senderName = currentUser.getUsername();
                                }
                            } else {
                                senderName = "我";
                            }
                        } else {
                            com.landanex.android.model.User user = findFriend(itemView.getContext(), replyUserId);
                            if (user != null) {
                                senderName = user.getNickname();
                                if (senderName == null || senderName.isEmpty()) {
                                    senderName = user.getUsername();
                                }
                            }
                        }
                    }

                    String content = replyTo.containsKey("content") ? String.valueOf(replyTo.get("content")) : null;
                    String msgType = replyTo.containsKey("msg_type") ? String.valueOf(replyTo.get("msg_type")) : null;

                    if (quoteContainer != null) {
                        quoteContainer.setVisibility(View.VISIBLE);
                        // A recycled row may hold another message's quote listener. Unless the
                        // text branch below sets one, a long press on the quote reaches the bubble.
                        quoteContainer.setOnLongClickListener(null);
                        quoteContainer.setLongClickable(false);
                        if (quoteName != null)
                            quoteName.setText(senderName != null ? senderName : "User");
                        if (quoteContent != null) {
                            // Image, video and audio quotes show a bracketed placeholder instead
                            // of their stored content. Other types, including a missing type, show
                            // the content, which may be null.
                            if ("image".equals(msgType))
                                content = "[图片]";
                            else if ("video".equals(msgType))
                                content = "[视频]";
                            else if ("audio".equals(msgType))
                                content = "[语音]";
                            quoteContent.setText(content);
                        }
                    }
                } else {
                    if (quoteContainer != null)
                        quoteContainer.setVisibility(View.GONE);
                }
            } else {
                if (quoteContainer != null)
                    quoteContainer.setVisibility(View.GONE);
            }

            // Toggle main container visibility
            boolean isText = !isVoiceMessage(message) && !isCallMessage(message) && !isMediaMessage(message)
                    && !"system".equals(message.getMsgType());
            boolean isQuote = quoteContainer != null && quoteContainer.getVisibility() == View.VISIBLE;

            LinearLayout textContainer = itemView.findViewById(R.id.ll_text_container);

            // Quoted rows keep the text container visible whatever their type, and call rows need
            // it for their text. Voice and media rows without a quote hide it and drop its
            // long-press listener.
            if (isText || isQuote || isCallMessage(message)) {
                textContainer.setVisibility(View.VISIBLE);
                textContainer.setOnLongClickListener(v -> {
                    if (onMessageLongClickListener != null) {
                        onMessageLongClickListener.onMessageLongClick(v, message);
                        return true;
                    }
                    return false;
                });
            } else {
                textContainer.setVisibility(View.GONE);
                textContainer.setOnLongClickListener(null);
            }

            // Branches run in the order voice, call, media, text, and the first match wins. An
            // "audio" message with an image URL is therefore still a voice clip.
            if (isVoiceMessage(message)) {
                messageText.setVisibility(View.GONE);
                itemView.findViewById(R.id.cv_image_container).setVisibility(View.GONE);
                if (voiceContainer != null) {
                    voiceContainer.setVisibility(View.VISIBLE);
                    // A tap plays the resolved URL without its fragment. Tapping the clip that is
                    // already playing stops it, as playVoice handles.
                    voiceContainer.setOnClickListener(v -> {
                        String url = resolveMediaUrl(message);
                        if (url.contains("#")) {
                            url = url.substring(0, url.indexOf("#"));
                        }
                        playVoice(url, voiceWave);
                    });
                    voiceContainer.setOnLongClickListener(v -> {
                        if (onMessageLongClickListener != null) {
                            onMessageLongClickListener.onMessageLongClick(v, message);
                            return true;
                        }
                        return false;
                    });
                }

                // The duration comes from the data key "duration" if present, otherwise from the
                // digits after "#dur=" in the content; any parse failure keeps the default of one.
                // For example, content "/u/a.m4a#dur=12" gives "12''", while a data value "3.5"
                // fails Long.parseLong and shows "1''".
                String durationStr = "1''";
                if (message.getData() != null && message.getData().containsKey("duration")) {
                    try {
                        long dur = Long.parseLong(String.valueOf(message.getData().get("duration")));
                        durationStr = dur + "''";
                    } catch (Exception e) {
                    }
                } else if (message.getContent() != null && message.getContent().contains("#dur=")) {
                    try {
                        String content = message.getContent();
                        int idx = content.indexOf("#dur=");
                        long dur = Long.parseLong(content.substring(idx + 5));
                        durationStr = dur + "''";
                    } catch (Exception e) {
                    }
                }
                if (voiceDuration != null) {
                    voiceDuration.setText(durationStr);
                }
                if (voiceWave != null) {
                    String url = resolveMediaUrl(message);
                    if (url.contains("#"))
                        url = url.substring(0, url.indexOf("#"));
                    // Restores the animated wave when the playing clip's row is rebound. It also
                    // moves currentPlayingImageView to this view, so stopVoice resets the icon the
                    // user actually sees.
                    if (url.equals(currentPlayingUrl) && mediaPlayer != null && mediaPlayer.isPlaying()) {
                        voiceWave.setImageResource(R.drawable.anim_voice_playing);
                        currentPlayingImageView = voiceWave;
                        android.graphics.drawable.Drawable d = voiceWave.getDrawable();
                        if (d instanceof android.graphics.drawable.AnimationDrawable) {
                            ((android.graphics.drawable.AnimationDrawable) d).start();
                        }
                    } else {
                        // Every other voice row gets the static wave, which clears an animation
                        // left on a recycled view.
                        voiceWave.setImageResource(R.drawable.ic_audio_wave_static);
                    }
                }
            } else if (isCallMessage(message)) {
                if (voiceContainer != null) {
                    voiceContainer.setVisibility(View.GONE);
                }
                messageText.setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.cv_image_container).setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                if (playIcon != null)
                    playIcon.setVisibility(View.GONE);
                mediaProgress.setVisibility(View.GONE);
                messageText.setText(message.getContent());

                // Bounds and padding are raw pixels, not density-scaled: an 80 by 80 icon with 16
                // pixels between icon and text.
                android.graphics.drawable.Drawable drawable = androidx.core.content.ContextCompat
                        .getDrawable(itemView.getContext(), R.drawable.ic_call_bubble);
                if (drawable != null) {
                    drawable.setBounds(0, 0, 80, 80);
                    messageText.setCompoundDrawables(drawable, null, null, null);
                    messageText.setCompoundDrawablePadding(16);
                }

                // Calls are only clickable in one-to-one chats with a listener set. Otherwise the
                // click listener is cleared, so a recycled row cannot fire for an earlier message.
                if (!isGroupChat && onCallMessageClickListener != null) {
                    messageText.setOnClickListener(v -> onCallMessageClickListener.onCallMessageClick(message));
                } else {
                    messageText.setOnClickListener(null);
                }
                // The long press is cleared here because the text container's listener, set above,
                // already covers call rows.
                messageText.setOnLongClickListener(null);
                imageView.setOnClickListener(null);
            } else if (isMediaMessage(message)) {
                if (voiceContainer != null) {
                    voiceContainer.setVisibility(View.GONE);
                }
                messageText.setVisibility(View.GONE);
                View imageContainer = itemView.findViewById(R.id.cv_image_container);
                imageContainer.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);
                // Made clickable because a tap on the image opens the preview gallery set up in
                // loadMediaCandidate.
                imageView.setClickable(true);
                imageView.setFocusable(true);
                // The spinner stays until Glide reports success or failure for a candidate.
                mediaProgress.setVisibility(View.VISIBLE);

                if ("video".equals(message.getMsgType())) {
                    statusText.setText("视频加载中");
                    statusText.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.text_secondary));

                    // Video frame: fixed-size square container, image fills it with center crop
                    android.view.ViewGroup.LayoutParams containerParams = imageContainer.getLayoutParams();
                    // Converts 200 dp to pixels. On a screen with density 2.0 the square is 400 by
                    // 400 pixels, and fractional results are truncated toward zero.
                    int size = (int) (200 * itemView.getContext().getResources().getDisplayMetrics().density);
                    containerParams.width = size;
                    containerParams.height = size;
                    imageContainer.setLayoutParams(containerParams);

                    android.view.ViewGroup.LayoutParams imageParams = imageView.getLayoutParams();
                    imageParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
                    imageParams.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
                    imageView.setLayoutParams(imageParams);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    if (playIcon != null) {
                        playIcon.setVisibility(View.VISIBLE);
                        playIcon.setImageResource(android.R.drawable.ic_media_play);
                    }
                } else {
                    // Images go back to wrap_content because a recycled holder may still carry the
                    // fixed video size.
                    android.view.ViewGroup.LayoutParams containerParams = imageContainer.getLayoutParams();
                    containerParams.width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
                    containerParams.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
                    imageContainer.setLayoutParams(containerParams);

                    android.view.ViewGroup.LayoutParams imageParams = imageView.getLayoutParams();
                    imageParams.width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
                    imageParams.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
                    imageView.setLayoutParams(imageParams);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    if (playIcon != null) {
                        playIcon.setVisibility(View.GONE);
                    }
                }
                // Sent rows pass their status view, so running out of candidates shows a failure
                // label there.
                loadMediaIntoView(message, imageView, mediaProgress, statusText);
                // The menu anchors on the image container rather than on the image itself.
                imageView.setOnLongClickListener(v -> {
                    if (onMessageLongClickListener != null) {
                        onMessageLongClickListener.onMessageLongClick(itemView.findViewById(R.id.cv_image_container),
                                message);
                        return true;
                    }
                    return false;
                });
            } else {
                if (voiceContainer != null) {
                    voiceContainer.setVisibility(View.GONE);
                }
                messageText.setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.cv_image_container).setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                if (playIcon != null)
                    playIcon.setVisibility(View.GONE);
                mediaProgress.setVisibility(View.GONE);

                messageText.setText(message.getContent());
                messageText.setOnClickListener(null);
                // Without a quote, the message text takes the long press; with a quote, the quote
                // container takes it instead. Both anchor the menu on the text container.
                if (!isQuote) {
                    messageText.setOnLongClickListener(v -> {
                        if (onMessageLongClickListener != null) {
                            onMessageLongClickListener
                                    .onMessageLongClick(itemView.findViewById(R.id.ll_text_container), message);
                            return true;
                        }
                        return false;
                    });
                } else {
                    messageText.setOnLongClickListener(null);
                    if (quoteContainer != null) {
                        quoteContainer.setOnLongClickListener(v -> {
                            if (onMessageLongClickListener != null) {
                                onMessageLongClickListener.onMessageLongClick(itemView.findViewById(R.id.ll_text_container), message);
                                return true;
                            }
                            return false;
                        });
                    }
                }
                imageView.setOnClickListener(null);
            }
            // Time and status are set last for every message kind, so both are refreshed on each
            // rebind.
            timeText.setText(formatTime(message.getTimestamp()));
            bindSentStatus(message, statusText);
        }
    }

    /**
     * Mirrors the sent holder's views plus nickname and avatar; there is no status view.
     */
    private class ReceivedMessageHolder extends RecyclerView.ViewHolder {
        TextView messageText, timeText, nicknameText;
        ImageView avatarImage, imageView, playIcon;
        ProgressBar mediaProgress;
        LinearLayout voiceContainer;
        ImageView voiceWave;
        TextView voiceDuration;
        CheckBox cbSelect;
        LinearLayout quoteContainer;
        TextView quoteName, quoteContent;

        ReceivedMessageHolder(@NonNull View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.tv_message);
            timeText = itemView.findViewById(R.id.tv_time);
            nicknameText = itemView.findViewById(R.id.tv_nickname);
            avatarImage = itemView.findViewById(R.id.iv_avatar);
            imageView = itemView.findViewById(R.id.iv_image);
            playIcon = itemView.findViewById(R.id.iv_play_icon);
            mediaProgress = itemView.findViewById(R.id.progress_media);
            voiceContainer = itemView.findViewById(R.id.ll_voice_container);
            voiceWave = itemView.findViewById(R.id.iv_voice_wave);
            voiceDuration = itemView.findViewById(R.id.tv_voice_duration);
            cbSelect = itemView.findViewById(R.id.cb_select);
            quoteContainer = itemView.findViewById(R.id.ll_quote_container);
            quoteName = itemView.findViewById(R.id.tv_quote_name);
            quoteContent = itemView.findViewById(R.id.tv_quote_content);
        }

        /**
         * Follows the sent row's steps for selection, quote, body and time, then resolves the
         * sender's name and avatar. avatarUrl is the one-to-one fallback passed in by
         * onBindViewHolder.
         */
        void bind(ChatMessage message, String avatarUrl) {
            if (isSelectionMode) {
                if (cbSelect != null) {
                    cbSelect.setVisibility(View.VISIBLE);
                    cbSelect.setChecked(selectedMessageIds.contains(message.getId()));
                    cbSelect.setOnClickListener(v -> toggleSelection(message.getId()));
                    itemView.setOnClickListener(v -> toggleSelection(message.getId()));
                }
            } else {
                if (cbSelect != null)
                    cbSelect.setVisibility(View.GONE);
                itemView.setOnClickListener(null);
            }
            // Clears a call icon left on a recycled row before the branches below decide the body.
            messageText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            // Quote Handling
            if (message.getData() != null && message.getData().containsKey("reply_to")) {
                Object replyObj = message.getData().get("reply_to");
                if (replyObj instanceof java.util.Map) {
                    java.util.Map<?, ?> replyTo = (java.util.Map<?, ?>) replyObj;
                    String senderName = replyTo.containsKey("sender_name") ? String.valueOf(replyTo.get("sender_name"))
                            : null;

                    // Uses the same name rules as the sent row's quote: when user_id is known, a
                    // local name wins over sender_name.
                    if (replyTo.containsKey("user_id")) {
                        String replyUserId = String.valueOf(replyTo.get("user_id"));
                        if (currentUserId != null && currentUserId.equals(replyUserId)) {
                            com.landanex.android.model.User currentUser = com.landanex.android.service.ModernAuthService
                                    .getInstance(itemView.getContext()).getCurrentUser().getValue();
                            if (currentUser != null) {
                                senderName = currentUser.getNickname();
                                if (senderName == null || senderName.isEmpty()) {
                                    senderName = currentUser.getUsername();
                                }
                            } else {
                                senderName = "我";
                            }
                        } else {
                            com.landanex.android.model.User user = findFriend(itemView.getContext(), replyUserId);
                            if (user != null) {
                                senderName = user.getNickname();
                                if (senderName == null || senderName.isEmpty()) {
                                    senderName = user.getUsername();
                                }
                            }
                        }
                    }

                    String content = replyTo.containsKey("content") ? String.valueOf(replyTo.get("content")) : null;
                    String msgType = replyTo.containsKey("msg_type") ? String.valueOf(replyTo.get("msg_type")) : null;

                    if (quoteContainer != null) {
                        quoteContainer.setVisibility(View.VISIBLE);
                        // A recycled row may hold another message's quote listener. Unless the
                        // text branch below sets one, a long press on the quote reaches the bubble.
                        quoteContainer.setOnLongClickListener(null);
                        quoteContainer.setLongClickable(false);
                        if (quoteName != null)
                            quoteName.setText(senderName != null ? senderName : "User");
                        if (quoteContent != null) {
                            if ("image".equals(msgType))
                                content = "[图片]";
                            else if ("video".equals(msgType))
                                content = "[视频]";
                            else if ("audio".equals(msgType))
                                content = "[语音]";
                            quoteContent.setText(content);
                        }
                    }
                } else {
                    if (quoteContainer != null)
                        quoteContainer.setVisibility(View.GONE);
                }
            } else {
                if (quoteContainer != null)
                    quoteContainer.setVisibility(View.GONE);
            }

            boolean isText = !isVoiceMessage(message) && !isCallMessage(message) && !isMediaMessage(message)
                    && !"system".equals(message.getMsgType());
            boolean isQuote = quoteContainer != null && quoteContainer.getVisibility() == View.VISIBLE;

            LinearLayout textContainer = itemView.findViewById(R.id.ll_text_container);

            if (isText || isQuote || isCallMessage(message)) {
                textContainer.setVisibility(View.VISIBLE);
                textContainer.setOnLongClickListener(v -> {
                    if (onMessageLongClickListener != null) {
                        onMessageLongClickListener.onMessageLongClick(v, message);
                        return true;
                    }
                    return false;
                });
            } else {
                textContainer.setVisibility(View.GONE);
                textContainer.setOnLongClickListener(null);
            }

            // The name is shown in both group and one-to-one chats, and it is reused as the
            // starting avatar label below.
            String userName = resolveDisplayName(itemView.getContext(), message);
            if (nicknameText != null) {
                nicknameText.setVisibility(View.VISIBLE);
                nicknameText.setText(userName);
            }
            if (avatarImage != null) {
                avatarImage.setVisibility(View.VISIBLE);
            }

            // The voice, call, media and text branches match the sent row's, including duration
            // parsing and wave icon handling.
            if (isVoiceMessage(message)) {
                messageText.setVisibility(View.GONE);
                itemView.findViewById(R.id.cv_image_container).setVisibility(View.GONE);
                if (voiceContainer != null) {
                    voiceContainer.setVisibility(View.VISIBLE);
                    voiceContainer.setOnClickListener(v -> {
                        String url = resolveMediaUrl(message);
                        if (url.contains("#")) {
                            url = url.substring(0, url.indexOf("#"));
                        }
                        playVoice(url, voiceWave);
                    });
                    voiceContainer.setOnLongClickListener(v -> {
                        if (onMessageLongClickListener != null) {
                            onMessageLongClickListener.onMessageLongClick(v, message);
                            return true;
                        }
                        return false;
                    });
                }

                String durationStr = "1''";
                if (message.getData() != null && message.getData().containsKey("duration")) {
                    try {
                        long dur = Long.parseLong(String.valueOf(message.getData().get("duration")));
                        durationStr = dur + "''";
                    } catch (Exception e) {
                    }
                } else if (message.getContent() != null && message.getContent().contains("#dur=")) {
                    try {
                        String content = message.getContent();
                        int idx = content.indexOf("#dur=");
                        long dur = Long.parseLong(content.substring(idx + 5));
                        durationStr = dur + "''";
                    } catch (Exception e) {
                    }
                }
                if (voiceDuration != null) {
                    voiceDuration.setText(durationStr);
                }
                if (voiceWave != null) {
                    String url = resolveMediaUrl(message);
                    if (url.contains("#"))
                        url = url.substring(0, url.indexOf("#"));
                    if (url.equals(currentPlayingUrl) && mediaPlayer != null && mediaPlayer.isPlaying()) {
                        voiceWave.setImageResource(R.drawable.anim_voice_playing);
                        currentPlayingImageView = voiceWave;
                        android.graphics.drawable.Drawable d = voiceWave.getDrawable();
                        if (d instanceof android.graphics.drawable.AnimationDrawable) {
                            ((android.graphics.drawable.AnimationDrawable) d).start();
                        }
                    } else {
                        voiceWave.setImageResource(R.drawable.ic_audio_wave_static);
                    }
                }
            } else if (isCallMessage(message)) {
                if (voiceContainer != null) {
                    voiceContainer.setVisibility(View.GONE);
                }
                messageText.setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.cv_image_container).setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                if (playIcon != null)
                    playIcon.setVisibility(View.GONE);
                mediaProgress.setVisibility(View.GONE);
                messageText.setText(message.getContent());

                android.graphics.drawable.Drawable drawable = androidx.core.content.ContextCompat
                        .getDrawable(itemView.getContext(), R.drawable.ic_call_bubble);
                if (drawable != null) {
                    drawable.setBounds(0, 0, 80, 80);
                    messageText.setCompoundDrawables(drawable, null, null, null);
                    messageText.setCompoundDrawablePadding(16);
                }

                if (!isGroupChat && onCallMessageClickListener != null) {
                    messageText.setOnClickListener(v -> onCallMessageClickListener.onCallMessageClick(message));
                } else {
                    messageText.setOnClickListener(null);
                }
                messageText.setOnLongClickListener(null);
                imageView.setOnClickListener(null);
            } else if (isMediaMessage(message)) {
                if (voiceContainer != null) {
                    voiceContainer.setVisibility(View.GONE);
                }
                messageText.setVisibility(View.GONE);
                View imageContainer = itemView.findViewById(R.id.cv_image_container);
                imageContainer.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);
                imageView.setClickable(true);
                imageView.setFocusable(true);
                mediaProgress.setVisibility(View.VISIBLE);

                // Unlike the sent row, no loading label is set for videos, because received rows
                // have no status view.
                if ("video".equals(message.getMsgType())) {
                    // Video frame: fixed-size square container, image fills it with center crop
                    android.view.ViewGroup.LayoutParams containerParams = imageContainer.getLayoutParams();
                    int size = (int) (200 * itemView.getContext().getResources().getDisplayMetrics().density);
                    containerParams.width = size;
                    containerParams.height = size;
                    imageContainer.setLayoutParams(containerParams);

                    android.view.ViewGroup.LayoutParams imageParams = imageView.getLayoutParams();
                    imageParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
                    imageParams.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
                    imageView.setLayoutParams(imageParams);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    if (playIcon != null) {
                        playIcon.setVisibility(View.VISIBLE);
                        playIcon.setImageResource(android.R.drawable.ic_media_play);
                    }
                } else {
                    android.view.ViewGroup.LayoutParams containerParams = imageContainer.getLayoutParams();
                    containerParams.width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
                    containerParams.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
                    imageContainer.setLayoutParams(containerParams);

                    android.view.ViewGroup.LayoutParams imageParams = imageView.getLayoutParams();
                    imageParams.width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
                    imageParams.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
                    imageView.setLayoutParams(imageParams);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    if (playIcon != null) {
                        playIcon.setVisibility(View.GONE);
                    }
                }
                // No status view is passed, so a failed load shows only the error image.
                loadMediaIntoView(message, imageView, mediaProgress, null);
                imageView.setOnLongClickListener(v -> {
                    if (onMessageLongClickListener != null) {
                        onMessageLongClickListener.onMessageLongClick(itemView.findViewById(R.id.cv_image_container),
                                message);
                        return true;
                    }
                    return false;
                });
            } else {
                if (voiceContainer != null) {
                    voiceContainer.setVisibility(View.GONE);
                }
                messageText.setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.cv_image_container).setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                if (playIcon != null)
                    playIcon.setVisibility(View.GONE);
                mediaProgress.setVisibility(View.GONE);

                messageText.setText(message.getContent());
                messageText.setOnClickListener(null);
                // Only allow long click on text content if it's not a quote
                if (!isQuote) {
                    messageText.setOnLongClickListener(v -> {
                        if (onMessageLongClickListener != null) {
                            onMessageLongClickListener
                                    .onMessageLongClick(itemView.findViewById(R.id.ll_text_container), message);
                            return true;
                        }
                        return false;
                    });
                } else {
                    // With a quote, the long click goes through the quote container
                    messageText.setOnLongClickListener(null);
                    if (quoteContainer != null) {
                        quoteContainer.setOnLongClickListener(v -> {
                            if (onMessageLongClickListener != null) {
                                onMessageLongClickListener
                                        .onMessageLongClick(itemView.findViewById(R.id.ll_text_container), message);
                                return true;
                            }
                            return false;
                        });
                    }
                }
                imageView.setOnClickListener(null);
            }
            timeText.setText(formatTime(message.getTimestamp()));

            // In group chats the avatar is the message avatar, replaced by a data avatar that is
            // non-empty and not the text "null". In one-to-one chats it is the target avatar, or
            // the data avatar when the target avatar is empty. For example, a group message with
            // avatar "a.png" and data avatar "b.png" shows "b.png".
            String avatarLabel = userName;
            String finalAvatarUrl = avatarUrl;
            if (isGroupChat) {
                String fromAvatar = message.getAvatar();
                if (message.getData() != null && message.getData().containsKey("avatar")) {
                    String dataAvatar = String.valueOf(message.getData().get("avatar"));
                    if (dataAvatar != null && !dataAvatar.isEmpty() && !"null".equals(dataAvatar)) {
                        fromAvatar = dataAvatar;
                    }
                }
                finalAvatarUrl = fromAvatar;
            } else {
                if ((finalAvatarUrl == null || finalAvatarUrl.isEmpty()) && message.getData() != null
                        && message.getData().containsKey("avatar")) {
                    String dataAvatar = String.valueOf(message.getData().get("avatar"));
                    if (dataAvatar != null && !dataAvatar.isEmpty() && !"null".equals(dataAvatar)) {
                        finalAvatarUrl = dataAvatar;
                    }
                }
            }

            // Looked up once here and captured by the profile click below; an avatar URL that is
            // still empty falls back to the friend's avatar.
            com.landanex.android.model.User friend = findFriend(itemView.getContext(), message.getFrom());
            if ((finalAvatarUrl == null || finalAvatarUrl.isEmpty()) && friend != null) {
                finalAvatarUrl = friend.getAvatar();
            }

            // A non-empty avatar name always replaces the display name here, so the placeholder
            // follows nickname over remark. "?" remains only when both names are empty.
            if (avatarLabel == null || avatarLabel.isEmpty()) {
                avatarLabel = "?";
            }
            String avatarName = resolveAvatarName(itemView.getContext(), message);
            if (avatarName != null && !avatarName.isEmpty()) {
                avatarLabel = avatarName;
            }

            if (avatarImage != null) {
                if (finalAvatarUrl != null && !finalAvatarUrl.isEmpty()) {
                    // Normalized by the network service, not by this adapter's own
                    // normalizeMediaUrl.
                    String normalized = com.landanex.android.network.ModernNetworkService.getInstance(itemView.getContext())
                            .normalizeMediaUrl(finalAvatarUrl);
                    // The generated avatar serves both as the placeholder during loading and as
                    // the image on failure.
                    com.bumptech.glide.Glide.with(itemView.getContext())
                            .load(normalized)
                            .placeholder(com.landanex.android.utils.AvatarGenerator.generate(itemView.getContext(),
                                    avatarLabel))
                            .error(com.landanex.android.utils.AvatarGenerator.generate(itemView.getContext(),
                                    avatarLabel))
                            .circleCrop()
                            .into(avatarImage);
                } else {
                    // Clearing cancels any earlier Glide request on this recycled view, so a late
                    // image cannot replace the generated avatar.
                    com.bumptech.glide.Glide.with(itemView.getContext()).clear(avatarImage);
                    avatarImage.setImageDrawable(
                            com.landanex.android.utils.AvatarGenerator.generate(itemView.getContext(), avatarLabel));
                }

                String from = message.getFrom();
                final String profileAvatarUrl = finalAvatarUrl;
                // Does nothing for a null or empty sender. A known friend passes profile fields
                // from the friend list; otherwise only the data nickname and the resolved avatar
                // URL are passed, when present.
                avatarImage.setOnClickListener(v -> {
                    if (from == null || from.isEmpty())
                        return;
                    android.content.Intent intent = new android.content.Intent(itemView.getContext(),
                            UserProfileActivity.class);
                    intent.putExtra("user_id", from);
                    if (friend != null) {
                        intent.putExtra("nickname", friend.getNickname());
                        intent.putExtra("username", friend.getUsername());
                        intent.putExtra("avatar", friend.getAvatar());
                        intent.putExtra("remark", friend.getRemark());
                    } else {
                        if (message.getData() != null && message.getData().containsKey("nickname")) {
                            intent.putExtra("nickname", String.valueOf(message.getData().get("nickname")));
                        }
                        if (profileAvatarUrl != null) {
                            intent.putExtra("avatar", profileAvatarUrl);
                        }
                    }
                    itemView.getContext().startActivity(intent);
                });
            }
        }
    }

    /**
     * Group rows show read counts, and one-to-one rows map the status to a fixed label. For
     * example, in a group read 3 and unread 2 give the blue count label, read 3 and unread 0 give
     * the green all-read label, and read 0 falls through to the sending, failed or unread label
     * chosen by status.
     */
    private void bindSentStatus(ChatMessage message, TextView statusText) {
        String status = message.getStatus();
        if (isGroupChat) {
            int readCount = message.getReadCount() != null ? message.getReadCount() : 0;
            int unreadCount = message.getUnreadCount() != null ? message.getUnreadCount() : 0;

            // The data fallbacks run only when both count fields are null; if just one is null, it
            // counts as zero. read_count wins over read_users, and an unparsable read_count leaves
            // the count at zero.
            if (message.getReadCount() == null && message.getUnreadCount() == null) {
                if (message.getData() != null) {
                    if (message.getData().containsKey("read_count")) {
                        try {
                            readCount = Integer.parseInt(String.valueOf(message.getData().get("read_count")));
                        } catch (Exception e) {
                        }
                    } else if (message.getData().containsKey("read_users")) {
                        Object readUsers = message.getData().get("read_users");
                        if (readUsers instanceof java.util.List) {
                            readCount = ((java.util.List<?>) readUsers).size();
                        }
                    }
                }
                // With no count from any source, a read status counts as one reader, so the row
                // shows all read. A sent status counts as one unread reader.
                if (readCount == 0 && "read".equals(status)) {
                    readCount = 1;
                    unreadCount = 0;
                } else if (readCount == 0 && "sent".equals(status)) {
                    readCount = 0;
                    unreadCount = 1;
                }
            }

            // Checked before the count label, so a fully read message shows the all-read label
            // instead of a number.
            if (unreadCount == 0 && readCount > 0) {
                statusText.setText("全部已读");
                statusText.setTextColor(
                        ContextCompat.getColor(statusText.getContext(), R.color.read_receipt_green));
                return;
            }

            if (readCount > 0) {
                statusText.setText(readCount + "人已读");
                // A literal color, unlike the resource colors used for the other labels.
                statusText.setTextColor(android.graphics.Color.rgb(0, 136, 255));
                return;
            }

            if ("sending".equals(status)) {
                statusText.setText("发送中");
                statusText.setTextColor(
                        ContextCompat.getColor(statusText.getContext(), R.color.text_secondary));
            } else if ("failed".equals(status)) {
                statusText.setText("发送失败");
                statusText.setTextColor(ContextCompat.getColor(statusText.getContext(), R.color.accent_color));
            } else {
                statusText.setText("未读");
                statusText.setTextColor(
                        ContextCompat.getColor(statusText.getContext(), R.color.text_secondary));
            }
        } else {
            // Any status other than the four named ones, including null, gets the last label.
            if ("read".equals(status)) {
                statusText.setText("已读");
                statusText.setTextColor(
                        ContextCompat.getColor(statusText.getContext(), R.color.read_receipt_green));
            } else if ("sending".equals(status)) {
                statusText.setText("发送中");
                statusText.setTextColor(
                        ContextCompat.getColor(statusText.getContext(), R.color.text_secondary));
            } else if ("failed".equals(status)) {
                statusText.setText("发送失败");
                statusText.setTextColor(ContextCompat.getColor(statusText.getContext(), R.color.accent_color));
            } else if ("sent".equals(status)) {
                statusText.setText("已送达");
                statusText.setTextColor(
                        ContextCompat.getColor(statusText.getContext(), R.color.text_secondary));
            } else {
                statusText.setText("未送达");
                statusText.setTextColor(
                        ContextCompat.getColor(statusText.getContext(), R.color.text_secondary));
            }
        }
    }

    /**
     * Loads the candidates built from the message's resolved media URL in turn, from the first,
     * until one loads.
     */
    private void loadMediaIntoView(
            ChatMessage message,
            ImageView imageView,
            ProgressBar mediaProgress,
            TextView statusText) {
        String url = resolveMediaUrl(message);
        // Candidates are built from the same resolved URL. Index 0 starts the chain, and each
        // failure moves on by one.
        List<String> candidates = buildMediaCandidates(url);
        loadMediaCandidate(candidates, 0, imageView, mediaProgress, statusText, message);
    }

    /**
     * A tap on the clip that is already playing stops it and returns. Any other tap stops the
     * current clip and starts the new one, and the playing state is recorded only once the new
     * player is prepared.
     */
    private void playVoice(String url, ImageView voiceWave) {
        if (mediaPlayer != null) {
            if (url.equals(currentPlayingUrl) && mediaPlayer.isPlaying()) {
                stopVoice();
                return;
            }
            stopVoice();
        }

        try {
            // A fresh player is created each time, since stopVoice releases and drops the previous
            // one.
            mediaPlayer = new MediaPlayer();
            // Set audio stream type before data source
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // Local files need no auth header
            if (url.startsWith("content://") || url.startsWith("file://") || url.startsWith("/")) {
                mediaPlayer.setDataSource(voiceWave.getContext(), Uri.parse(url));
            } else {
                // Remote URLs get a bearer token only when isMediaServerUrl matches, so the token
                // goes only to the configured media host. Other hosts get an empty header map.
                java.util.Map<String, String> headers = new java.util.HashMap<>();
                String token = com.landanex.android.network.ModernNetworkService.getInstance(voiceWave.getContext())
                        .getToken();
                if (token != null && !token.isEmpty() && isMediaServerUrl(url)) {
                    headers.put("Authorization", "Bearer " + token);
                }
                mediaPlayer.setDataSource(voiceWave.getContext(), Uri.parse(url), headers);
            }

            mediaPlayer.prepareAsync();
            // Playback start, recording the URL and animating the wave happen only here, after
            // preparation succeeds. The drawable is cast directly, so the playing resource must be
            // an AnimationDrawable.
            mediaPlayer.setOnPreparedListener(mp -> {
                mp.start();
                currentPlayingUrl = url;
                currentPlayingImageView = voiceWave;
                voiceWave.setImageResource(R.drawable.anim_voice_playing);
                ((android.graphics.drawable.AnimationDrawable) voiceWave.getDrawable()).start();
            });
            // The end of a clip and playback errors both reset state through stopVoice. Returning
            // true from the error listener marks the error as handled, so the completion listener
            // is not also called.
            mediaPlayer.setOnCompletionListener(mp -> stopVoice());
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                stopVoice();
                return true;
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Setup failures, such as an unusable URI, also reset through stopVoice, which accepts
            // a partly built player.
            stopVoice();
        }
    }

    /**
     * Can be called with no player. It always clears the playing URL and resets the last playing
     * icon to the static wave. The chat screen calls it when it is destroyed.
     */
    void stopVoice() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                // Errors during stop or release are logged, and the field is still nulled below,
                // so later calls start from a clean state.
                mediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaPlayer = null;
        }
        currentPlayingUrl = null;
        // Resets whichever wave was recorded last, which bind may have moved to the view now
        // showing the clip.
        if (currentPlayingImageView != null) {
            android.graphics.drawable.Drawable d = currentPlayingImageView.getDrawable();
            if (d instanceof android.graphics.drawable.AnimationDrawable) {
                ((android.graphics.drawable.AnimationDrawable) d).stop();
            }
            currentPlayingImageView.setImageResource(R.drawable.ic_audio_wave_static);
            currentPlayingImageView = null;
        }
    }

    /**
     * Loads one candidate and, on failure, calls itself with the next index. An index past the end
     * shows the error image, plus a failure label when a status view is given.
     */
    private void loadMediaCandidate(
            List<String> candidates,
            int index,
            ImageView imageView,
            ProgressBar mediaProgress,
            TextView statusText,
            ChatMessage message) {
        String loadUrl = candidates != null && !candidates.isEmpty() && index < candidates.size()
                ? candidates.get(index) : null;

        // Check if it's a voice message
        if (message != null && ("voice".equals(message.getMsgType()) || "audio".equals(message.getMsgType()))) {
            mediaProgress.setVisibility(View.GONE);
            imageView.setImageResource(R.drawable.ic_audio_wave_static);
            imageView.setBackgroundResource(R.drawable.bg_input_field_round);
            imageView.setPadding(16, 16, 16, 16);

            // Strip the duration fragment embedded in the URL
            String targetUrl = loadUrl;
            if (targetUrl.contains("#")) {
                targetUrl = targetUrl.substring(0, targetUrl.indexOf("#"));
            }
            final String finalUrl = targetUrl;

            imageView.setOnClickListener(v -> playVoice(finalUrl, imageView));
            return;
        }

        // Reached with an empty list or after every candidate has failed.
        if (candidates == null || candidates.isEmpty() || index >= candidates.size()) {
            mediaProgress.setVisibility(View.GONE);
            if (statusText != null) {
                statusText.setText("加载失败");
                statusText.setTextColor(
                        ContextCompat.getColor(statusText.getContext(), R.color.accent_color));
            }
            imageView.setImageResource(R.drawable.bg_image_error);
            return;
        }

        // Removes one pair of matching quotes that the candidate may still carry.
        String cleanUrl = loadUrl;
        if (loadUrl != null) {
            String trimmed = loadUrl.trim();
            if (trimmed.startsWith("\"") && trimmed.endsWith("\"") ||
                    trimmed.startsWith("'") && trimmed.endsWith("'") ||
                    trimmed.startsWith("`") && trimmed.endsWith("`")) {
                cleanUrl = trimmed.substring(1, trimmed.length() - 1).trim();
            }
        }

        // Local content, file and absolute-path URIs load as plain strings. A remote URL gets an
        // Authorization header only when the token is non-blank, the host matches the media
        // server, and none of the three cloud storage host fragments matches. Anything else loads
        // without headers.
        Object model = cleanUrl;
        if (!cleanUrl.startsWith("content://")
                && !cleanUrl.startsWith("file://")
                && !cleanUrl.startsWith("/")) {
            String token = com.landanex.android.network.ModernNetworkService.getInstance(imageView.getContext()).getToken();
            if (token != null && !token.trim().isEmpty()) {
                // 不对云存储 URL 添加认证头
                boolean isCloudUrl = cleanUrl.contains("amazonaws.com") || cleanUrl.contains("aliyuncs.com")
                        || cleanUrl.contains("myqcloud.com");
                if (!isCloudUrl && isMediaServerUrl(cleanUrl)) {
                    com.bumptech.glide.load.model.LazyHeaders headers = new com.bumptech.glide.load.model.LazyHeaders.Builder()
                            .addHeader("Authorization", "Bearer " + token)
                            .build();
                    model = new com.bumptech.glide.load.model.GlideUrl(cleanUrl, headers);
                }
            }
        }

        // Capture loadUrl for click listener to ensure correct URL is used
        final String clickedUrl = loadUrl;

        // The listener is replaced on each attempt, so it always refers to the candidate currently
        // loading.
        imageView.setOnClickListener(v -> {
            android.util.Log.d("MessageAdapter", "Media clicked: " + clickedUrl);
            if (message != null) {
                java.util.ArrayList<String> mediaUrls = new java.util.ArrayList<>();
                java.util.ArrayList<String> mediaTypes = new java.util.ArrayList<>();
                int currentIndex = 0;

                // Builds a gallery of every media message in list order, excluding voice types.
                // Other messages use their first candidate, and the tapped one uses the candidate
                // being tried. For example, with image A, a text, tapped video B and image C, the
                // preview gets A, B and C with types image, video, image and starts at position 1.
                for (ChatMessage msg : messages) {
                    if (isMediaMessage(msg) && !"voice".equals(msg.getMsgType()) && !"audio".equals(msg.getMsgType())) {
                        List<String> msgCandidates = buildMediaCandidates(resolveMediaUrl(msg));
                        if (msgCandidates != null && !msgCandidates.isEmpty()) {
                            String url = msgCandidates.get(0);
                            // Any media type other than "video" is previewed as an image.
                            String type = "video".equals(msg.getMsgType()) ? "video" : "image";

                            // Matches the tapped message by object identity or by equal non-null
                            // ids.
                            if (msg == message
                                    || (msg.getId() != null && message.getId() != null
                                            && msg.getId().equals(message.getId()))) {
                                currentIndex = mediaUrls.size();
                                url = clickedUrl;
                            }

                            mediaUrls.add(url);
                            mediaTypes.add(type);
                        }
                    }
                }

                android.content.Intent intent = new android.content.Intent(
                        imageView.getContext(),
                        ImagePreviewActivity.class);
                intent.putStringArrayListExtra("media_urls", mediaUrls);
                intent.putStringArrayListExtra("media_types", mediaTypes);
                intent.putExtra("initial_position", currentIndex);
                imageView.getContext().startActivity(intent);
            } else {
                android.util.Log.e("MessageAdapter", "Message is null in click listener");
            }
        });

        // SIZE_ORIGINAL loads the image at full resolution. Both listener methods hide the spinner
        // and return false, so Glide still updates the view itself. A failure then tries the next
        // candidate, once Glide has left its callback and only if this is still the view's load.
        Glide.with(imageView.getContext())
                .load(model)
                .override(com.bumptech.glide.request.target.Target.SIZE_ORIGINAL)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(
                            GlideException e,
                            Object model,
                            Target<Drawable> target,
                            boolean isFirstResource) {
                        mediaProgress.setVisibility(View.GONE);
                        // The request is captured now and compared later. If the view has since
                        // been bound to another load, its request differs, and the stale retry is
                        // dropped.
                        com.bumptech.glide.request.Request failed = target.getRequest();
                        imageView.post(() -> {
                            if (target.getRequest() == failed)
                                loadMediaCandidate(candidates, index + 1, imageView, mediaProgress, statusText, message);
                        });
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(
                            Drawable resource,
                            Object model,
                            Target<Drawable> target,
                            DataSource dataSource,
                            boolean isFirstResource) {
                        mediaProgress.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(imageView);
    }

    /**
     * A URL matches when its host (ignoring case), scheme and effective port equal the base URL's.
     * For example, against an https base with no port, the same host over http fails because 80
     * differs from 443. Relative paths have no host, and any parse error returns false.
     */
    private boolean isMediaServerUrl(String url) {
        try {
            java.net.URI target = java.net.URI.create(url.trim());
            java.net.URI base = java.net.URI.create(DEFAULT_MEDIA_BASE_URL);
            return target.getHost() != null
                    && target.getHost().equalsIgnoreCase(base.getHost())
                    && target.getScheme() != null
                    && target.getScheme().equalsIgnoreCase(base.getScheme())
                    && effectivePort(target) == effectivePort(base);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * An explicit port wins. Otherwise https means 443, and any other scheme, including none,
     * means 80.
     */
    private int effectivePort(java.net.URI uri) {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    private List<String> buildMediaCandidates(String rawMediaContent) {
        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        String decodedRaw = decodeEscapedMediaContent(rawMediaContent);

        // 1) Resolve JSON media payloads
        addCandidate(candidates, normalizeMediaUrl(resolveMediaUrlValue(decodedRaw)));

        // 2) Extract first URL from arbitrary text
        String embedded = extractFirstUrl(decodedRaw);
        if (!embedded.isEmpty()) {
            addCandidate(candidates, normalizeMediaUrl(embedded));
        }

        // 3) Scheme fallback candidates (https/http)
        List<String> existing = new ArrayList<>(candidates);
        for (String c : existing) {
            if (c.startsWith("https://")) {
                addCandidate(candidates, "http://" + c.substring("https://".length()));
            } else if (c.startsWith("http://")) {
                addCandidate(candidates, "https://" + c.substring("http://".length()));
            }
        }

        return new ArrayList<>(candidates);
    }

    /**
     * Skips null and blank values and trims the rest; a value already present keeps its first
     * position.
     */
    private void addCandidate(LinkedHashSet<String> set, String value) {
        if (value == null)
            return;
        String v = value.trim();
        if (!v.isEmpty()) {
            set.add(v);
        }
    }

    /**
     * Null becomes "". One pair of matching outer quotes is removed. "&amp;" is replaced last, so
     * "&amp;quot;" becomes "&quot;" rather than a quote character; this is a single decoding pass.
     */
    private String decodeEscapedMediaContent(String value) {
        if (value == null)
            return "";
        String v = value.trim();
        if (v.startsWith("\"") && v.endsWith("\"") ||
                v.startsWith("'") && v.endsWith("'") ||
                v.startsWith("`") && v.endsWith("`")) {
            v = v.substring(1, v.length() - 1).trim();
        }
        return v.replace("\\/", "/")
                .replace("&quot;", "\"")
                .replace("&#34;", "\"")
                .replace("&apos;", "'")
                .replace("&#39;", "'")
                .replace("&amp;", "&")
                .replace("&#x2F;", "/")
                .replace("&#47;", "/");
    }

    private String extractFirstUrl(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "";
        }
        java.util.regex.Matcher matcher = java.util.regex.Pattern
                .compile("(https?:\\/\\/[^\\s\"'`]+|\\/storage\\/[^\\s\"'`]+|\\/uploads\\/[^\\s\"'`]+)")
                .matcher(value);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    private String normalizeMediaUrl(String url) {
        if (url == null)
            return "";
        String trimmed = url.trim();
        if (trimmed.isEmpty())
            return trimmed;

        if (trimmed.startsWith("\"") && trimmed.endsWith("\"") ||
                trimmed.startsWith("'") && trimmed.endsWith("'") ||
                trimmed.startsWith("`") && trimmed.endsWith("`")) {
            trimmed = trimmed.substring(1, trimmed.length() - 1).trim();
        }

        trimmed = trimmed.replace("\\/", "/");

        // Keep local URIs untouched
        if (trimmed.startsWith("content://") || trimmed.startsWith("file://")) {
            return trimmed;
        }

        // Fix accidental concatenation: "{base}{fullUrl}"
        String baseWithHttp = DEFAULT_MEDIA_BASE_URL + "http";
        if (trimmed.startsWith(baseWithHttp)) {
            trimmed = trimmed.substring(DEFAULT_MEDIA_BASE_URL.length());
        }

        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            return repairDuplicatedHostPath(trimmed);
        }
        if (trimmed.startsWith("//")) {
            return "https:" + trimmed;
        }
        if (trimmed.startsWith("/")) {
            return DEFAULT_MEDIA_BASE_URL + trimmed;
        }

        // Host/path without scheme. Use http for local/LAN hosts, https for others.
        if (trimmed.startsWith("localhost") ||
                trimmed.startsWith("127.0.0.1") ||
                trimmed.startsWith("10.") ||
                trimmed.startsWith("172.") ||
                trimmed.startsWith("192.168.")) {
            return "http://" + trimmed;
        }

        // Host/path without scheme. Default to https.
        if (trimmed.contains("/")) {
            return "https://" + trimmed;
        }

        return trimmed;
    }

    private String repairDuplicatedHostPath(String url) {
        try {
            java.net.URI uri = java.net.URI.create(url);
            String host = uri.getHost();
            String path = uri.getPath();
            if (host == null || path == null || path.isEmpty()) {
                return url;
            }
            String prefix = "/" + host + "/";
            if (!path.startsWith(prefix)) {
                return url;
            }

            // Removes the leading slash and host but keeps the slash after the host. For host "h"
            // and path "/h/a.png" this yields "/a.png".
            String remapPath = path.substring(host.length() + 1);
            StringBuilder sb = new StringBuilder();
            sb.append(uri.getScheme()).append("://").append(host).append(remapPath);
            if (uri.getQuery() != null && !uri.getQuery().isEmpty()) {
                sb.append("?").append(uri.getQuery());
            }
            if (uri.getFragment() != null && !uri.getFragment().isEmpty()) {
                sb.append("#").append(uri.getFragment());
            }
            return sb.toString();
        } catch (Exception ignored) {
            return url;
        }
    }

    /**
     * The content wins when it already looks like media; otherwise the data map is searched by key
     * priority. If nothing matches, the unwrapped content is returned even when it is plain text,
     * so callers must still check it. For example, content "hi" with data url "/uploads/x.jpg"
     * gives "/uploads/x.jpg", and a null message gives "".
     */
    private String resolveMediaUrl(ChatMessage message) {
        if (message == null) {
            return "";
        }
        String content = resolveMediaUrlValue(message.getContent());
        if (looksLikeMediaPath(content)) {
            return content;
        }
        java.util.Map<String, Object> data = message.getData();
        if (data == null || data.isEmpty()) {
            return content;
        }

        String[] keys = {
                "url", "src", "image", "image_url", "media_url", "file", "path", "content"
        };
        for (String key : keys) {
            Object value = data.get(key);
            // Each value is tried as a raw string and then unwrapped through resolveMediaUrlValue.
            // String.valueOf means a nested map is tried through its toString text.
            if (value != null) {
                String resolved = String.valueOf(value);
                if (looksLikeMediaPath(resolved)) {
                    return resolved;
                }
                String nested = resolveMediaUrlValue(resolved);
                if (looksLikeMediaPath(nested)) {
                    return nested;
                }
            }
        }
        return content;
    }

    /**
     * Decodes entities and quotes, and returns the result if it looks like media. Otherwise it
     * tries a JSON object's url, src, content, file and path keys in that order, so
     * {"src":"a.png"} gives "a.png". Unparsable JSON or no matching key returns the decoded text,
     * and null gives "".
     */
    private String resolveMediaUrlValue(String rawUrl) {
        if (rawUrl == null) {
            return "";
        }
        String value = rawUrl.trim();
        if (value.isEmpty()) {
            return value;
        }

        value = decodeEscapedMediaContent(value);
        if (looksLikeMediaPath(value)) {
            return value;
        }

        // Decoding runs before this check, so entity-escaped JSON parses here too.
        if (value.startsWith("{") && value.endsWith("}")) {
            try {
                org.json.JSONObject jsonObject = new org.json.JSONObject(value);
                String[] keys = {"url", "src", "content", "file", "path"};
                for (String key : keys) {
                    String candidate = jsonObject.optString(key, "");
                    if (looksLikeMediaPath(candidate)) {
                        return candidate;
                    }
                }
            } catch (Exception ignored) {
            }
        }

        return value;
    }

    /**
     * Accepts content, file, http and https schemes, protocol-relative and root-relative paths, an
     * uploads or storage segment, or an image extension before any query or fragment. For example,
     * "photo.JPG?size=2" and "/help" both pass, while "hello" does not.
     */
    private boolean looksLikeMediaPath(String value) {
        if (value == null) {
            return false;
        }
        String url = value.trim();
        if (url.isEmpty()) {
            return false;
        }
        if (url.startsWith("\"") && url.endsWith("\"") ||
                url.startsWith("'") && url.endsWith("'") ||
                url.startsWith("`") && url.endsWith("`")) {
            url = url.substring(1, url.length() - 1).trim();
        }
        String lower = url.toLowerCase(Locale.ROOT);
        String clean = lower.split("\\?")[0].split("#")[0];
        return lower.startsWith("content://") ||
                lower.startsWith("file://") ||
                lower.startsWith("http://") ||
                lower.startsWith("https://") ||
                lower.startsWith("`http") ||
                lower.startsWith("//") ||
                lower.startsWith("/") ||
                lower.contains("/uploads/") ||
                lower.contains("/storage/") ||
                clean.endsWith(".jpg") ||
                clean.endsWith(".jpeg") ||
                clean.endsWith(".png") ||
                clean.endsWith(".gif") ||
                clean.endsWith(".webp") ||
                clean.endsWith(".bmp");
    }

    /**
     * Zero gives an empty string. Today shows hours and minutes, yesterday adds a prefix, earlier
     * days this year add month and day, and older messages add the year. Future times fall into
     * the today case.
     */
    private String formatTime(long timestamp) {
        if (timestamp == 0)
            return "";
        // Seconds vs milliseconds: values below 1e10 are taken as seconds
        if (timestamp < 10000000000L) {
            timestamp = timestamp * 1000L;
        }

        Calendar msgTime = Calendar.getInstance();
        Calendar now = Calendar.getInstance();
        msgTime.setTimeInMillis(timestamp);

        int currentYear = now.get(Calendar.YEAR);
        int msgYear = msgTime.get(Calendar.YEAR);

        // Zero out hours for day comparison
        Calendar todayStart = Calendar.getInstance();
        todayStart.set(Calendar.HOUR_OF_DAY, 0);
        todayStart.set(Calendar.MINUTE, 0);
        todayStart.set(Calendar.SECOND, 0);
        todayStart.set(Calendar.MILLISECOND, 0);
        long todayStartMs = todayStart.getTimeInMillis();

        long oneDayMs = 86400000L;
        // Yesterday starts a fixed 24 hours before midnight today.
        long yesterdayStartMs = todayStartMs - oneDayMs;

        if (timestamp >= todayStartMs) {
            // Today: HH:mm
            return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(msgTime.getTime());
        } else if (timestamp >= yesterdayStartMs) {
            // Yesterday: yesterday HH:mm
            return "昨天 " + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(msgTime.getTime());
        } else {
            // Compared by calendar year, so any message from the previous year that is not
            // yesterday shows the year.
            if (currentYear == msgYear) {
                // Other days same year: MM dd HH:mm
                return new SimpleDateFormat("MM dd HH:mm", Locale.getDefault()).format(msgTime.getTime());
            } else {
                // Other days different year: yyyy MM dd HH:mm
                return new SimpleDateFormat("yyyy MM dd HH:mm", Locale.getDefault()).format(msgTime.getTime());
            }
        }
    }

    /**
     * Two nulls are equal, and null never equals a non-null value.
     */
    private boolean equalsNullable(String a, String b) {
        if (a == null)
            return b == null;
        return a.equals(b);
    }
}
