/*
 * Lets the user choose a chat room and forward to it either one message, read from intent extras,
 * or a batch read from ForwardDataHolder. onCreate picks the mode and fills content, msgType and
 * duration, then fills the room list from the rooms LiveData of ModernChatService. Tapping a room
 * opens a confirmation dialog whose send button calls forwardMessage. In single mode that method
 * calls sendSingleMessage once and finishes only if it returns true. In batch mode it queues one
 * send per held message on the main looper and finishes at once.
 */
package com.landanex.android.ui.chat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.landanex.android.R;
import com.landanex.android.model.ChatMessage;
import com.landanex.android.model.ChatRoom;
import com.landanex.android.service.ModernChatService;
import com.landanex.android.service.ModernSocketService;
import com.landanex.android.ui.BaseActivity;
import com.landanex.android.utils.ForwardDataHolder;

import java.util.List;

public class ForwardActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private ChatListAdapter adapter;
    private String content;
    private String msgType;
    private long duration;
    private boolean isMultiForward;
    private List<ChatMessage> multiMessages;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forward);

        // A missing extra reads as false, so an intent built without it takes the single-message
        // path.
        isMultiForward = getIntent().getBooleanExtra("is_multi_forward", false);

        if (isMultiForward) {
            // 从全局容器获取消息
            multiMessages = ForwardDataHolder.getInstance().getMessages();
            // An empty batch ends the activity before any view is set up. The return is needed
            // because finish() does not stop the rest of onCreate from running.
            if (multiMessages.isEmpty()) {
                Toast.makeText(this, "没有选择消息", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            content = "[转发] " + multiMessages.size() + " 条消息";
            msgType = "text"; // 合并消息展示为文本
        } else {
            // 单条消息转发
            content = getIntent().getStringExtra("content");
            msgType = getIntent().getStringExtra("msg_type");
            // An absent duration reads as 0.
            duration = getIntent().getLongExtra("duration", 0);
        }

        // Only single mode can reach this with null content. msgType may still be null here, and
        // sendSingleMessage then sends the content as plain text.
        if (content == null && !isMultiForward) {
             Toast.makeText(this, "无效的消息内容", Toast.LENGTH_SHORT).show();
             finish();
             return;
        }
        
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("转发给...");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        recyclerView = findViewById(R.id.recycler_view_chats);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        
        adapter = new ChatListAdapter();
        // A row tap passes the tapped ChatRoom to showConfirmDialog, so nothing is sent without
        // confirming.
        adapter.setOnItemClickListener(this::showConfirmDialog);
        recyclerView.setAdapter(adapter);
        
        // Load chats
        ModernChatService.getInstance(this).getRooms().observe(this, chatRooms -> {
            // Null emissions are skipped, so the list keeps the last rooms it was given.
            if (chatRooms != null) {
                adapter.setChatRooms(chatRooms);
            }
        });
    }
    
    /**
     * Builds the label from the room name, then the target user's nickname, then that user's
     * username. "Unknown" is used only when the name is empty and there is no target user at all.
     */
    private void showConfirmDialog(ChatRoom room) {
        String roomName = room.getName();
        if (roomName == null || roomName.isEmpty()) {
            if (room.getTargetUser() != null) {
                roomName = room.getTargetUser().getNickname();
                if (roomName == null || roomName.isEmpty()) {
                    roomName = room.getTargetUser().getUsername();
                }
            } else {
                roomName = "Unknown";
            }
        }
        
        new AlertDialog.Builder(this)
                .setTitle("确认转发")
                .setMessage("转发给 " + roomName + " ?")
                .setPositiveButton("发送", (dialog, which) -> forwardMessage(room))
                .setNegativeButton("取消", null)
                .show();
    }
    
    /**
     * Each temporary id is the millisecond prefix plus an index, e.g. "temp_fwd_<ms>_0", then "_1"
     * for the next message, so ids within one batch differ.
     */
    private void forwardMessage(ChatRoom room) {
        // 生成临时消息ID前缀
        String tempIdPrefix = "temp_fwd_" + System.currentTimeMillis() + "_";
        
        if (isMultiForward && multiMessages != null) {
            int count = 0;
            Handler mainHandler = new Handler(Looper.getMainLooper());
            for (ChatMessage msg : multiMessages) {
                // 逐条发送原始消息
                String fwdContent = msg.getContent();
                String fwdType = msg.getMsgType();

                // 语音消息从附加数据中取时长
                long fwdDuration = 0;
                // The voice duration is read from the message's data map. A Number is converted
                // directly and a numeric String is parsed, so "12" becomes 12 and "12s" falls back
                // to 0. Any other type leaves 0.
                if ("audio".equals(fwdType) && msg.getData() != null && msg.getData().containsKey("duration")) {
                    Object durationObj = msg.getData().get("duration");
                    if (durationObj instanceof Number) {
                        fwdDuration = ((Number) durationObj).longValue();
                    } else if (durationObj instanceof String) {
                        try {
                            fwdDuration = Long.parseLong((String) durationObj);
                        } catch (Exception e) {
                            fwdDuration = 0;
                        }
                    }
                }
                
                // count advances whether or not the send returns true, so the toast reports
                // attempts. The sends go out 50 ms apart from the main looper, which stays free
                // meanwhile.
                String fwdId = tempIdPrefix + count;
                // With three messages the delays are 0, 50 and 100 ms.
                long fwdDelay = 50L * count++;
                // fwdDuration is reassigned above, so the lambda needs this copy, which is never
                // reassigned.
                long sendDuration = fwdDuration;
                mainHandler.postDelayed(() -> sendSingleMessage(room, fwdContent, fwdType, fwdId, sendDuration), fwdDelay);
            }
            
            // 全部发送后显示 Toast
            Toast.makeText(this, "已转发 " + count + " 条消息", Toast.LENGTH_SHORT).show();
            // The holder is cleared only on the multi path; the queued sends hold their own
            // copies of what they send.
            ForwardDataHolder.getInstance().clear();
            // finish() runs before the delayed sends fire. Those sends still pass this activity as
            // the context to ModernSocketService.getInstance.
            finish();
        } else {
            // 单条转发
            String tempId = tempIdPrefix + "0";
            // After a false result the activity stays open, so the user can try again or pick
            // another room.
            boolean sent = sendSingleMessage(room, content, msgType, tempId, duration);
            
            if (sent) {
                Toast.makeText(this, "已转发", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(this, "转发失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A room of type "private" is sent to a user id, taken from getTargetUserId or else from the
     * target user. Any other type, including null, is sent as a group message to the room id.
     * image, video and audio use the media calls, and duration is passed only for audio. Any other
     * msgType goes out as text with the temporary id.
     */
    private boolean sendSingleMessage(ChatRoom room, String content, String msgType, String tempId, long duration) {
         if ("private".equals(room.getType())) {
            String targetUserId = room.getTargetUserId();
            if (targetUserId == null && room.getTargetUser() != null) {
                targetUserId = room.getTargetUser().getUserID();
            }
            
            if (targetUserId != null) {
                if ("image".equals(msgType)) {
                    return ModernSocketService.getInstance(this).sendPrivateImageMessage(targetUserId, content, tempId, null);
                } else if ("video".equals(msgType)) {
                    return ModernSocketService.getInstance(this).sendPrivateVideoMessage(targetUserId, content, tempId, null);
                } else if ("audio".equals(msgType)) {
                    return ModernSocketService.getInstance(this).sendPrivateVoiceMessage(targetUserId, content, tempId, duration, null);
                } else {
                    return ModernSocketService.getInstance(this).sendPrivateMessageWithId(targetUserId, content, tempId);
                }
            }
        } else {
            String roomId = room.getId();
            if ("image".equals(msgType)) {
                return ModernSocketService.getInstance(this).sendGroupImageMessage(roomId, content, tempId, null);
            } else if ("video".equals(msgType)) {
                return ModernSocketService.getInstance(this).sendGroupVideoMessage(roomId, content, tempId, null);
            } else if ("audio".equals(msgType)) {
                return ModernSocketService.getInstance(this).sendGroupVoiceMessage(roomId, content, tempId, duration, null);
            } else {
                return ModernSocketService.getInstance(this).sendGroupMessageWithId(roomId, content, tempId);
            }
        }
        // Reached only by a private room that has no target user id.
        return false;
    }
}
