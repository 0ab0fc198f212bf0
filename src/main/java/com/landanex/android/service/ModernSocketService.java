/*
 * Manages one shared WebSocket connection to the chat server and turns app requests into JSON
 * frames sent over it. connect() needs a URL set through updateWsUrl and a stored token; it opens
 * the socket with a bearer header, then sends a login frame and asks for the chat list, friends
 * and friend requests. Incoming text frames are parsed as SocketMessage and passed to
 * ModernChatService, and connection state is published through isConnected. The webSocket field,
 * the connecting and explicit-disconnect flags and the disconnect counter are shared between the
 * public methods and the listener callbacks, which ignore any socket that is no longer the current
 * one. An unexpected close or failure schedules a reconnect unless disconnect() was called; the
 * two member-management methods use the REST API and then refresh members over the socket.
 */
package com.landanex.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.landanex.android.model.ApiResponse;
import com.landanex.android.model.SocketMessage;
import com.landanex.android.network.ModernNetworkService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import retrofit2.Call;
import retrofit2.Callback;

public class ModernSocketService {
    private static final String TAG = "ModernSocketService";
    /**
     * Empty until updateWsUrl supplies a value, and connect() returns early while it is empty.
     */
    private static String WS_URL = ""; 

    /**
     * Null or empty URLs are ignored. With a live instance, a connected socket is reopened against
     * the new URL, and an idle one connects only if a non-empty token is stored.
     */
    public static void updateWsUrl(String url) {
        if (url != null && !url.isEmpty()) {
            WS_URL = url;
            if (instance != null) {
                if (instance.isConnected().getValue() == Boolean.TRUE) {
                    // disconnect() nulls webSocket, so connect() passes its already-connected
                    // guard even though the posted false may not have reached isConnected yet;
                    // connect() also clears the explicit-disconnect flag that disconnect() set.
                    instance.disconnect();
                    instance.connect();
                } else {
                    // Try connecting if we have a token
                    String token = ModernNetworkService.getInstance(instance.context).getToken();
                    if (token != null && !token.isEmpty()) {
                        instance.connect();
                    }
                }
            }
        }
    }

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built object.
     */
    private static volatile ModernSocketService instance;
    private OkHttpClient client;
    private WebSocket webSocket;
    private Gson gson;
    private Context context;

    /**
     * Set by disconnect() and cleared by connect(); while set, onClosed and onFailure schedule no
     * reconnect.
     */
    private boolean isExplicitDisconnect = false;
    /**
     * True from the start of connect() until onOpen, onClosed, onFailure, an early return, an
     * exception or disconnect(); it stops a second connect() from opening a parallel socket during
     * the handshake.
     */
    private volatile boolean isConnecting = false; 
    /** Counts disconnect() calls, so a socket still opening can tell it has been dropped. */
    private volatile int disconnects = 0;
    /**
     * Bound to the main looper, so auto-reconnects call connect() on the main thread; connect()
     * and disconnect() both remove any pending run first.
     */
    private Handler reconnectHandler = new Handler(Looper.getMainLooper());
    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "Attempting auto-reconnect...");
            connect();
        }
    };

    /**
     * Starts false and is set with postValue from socket callbacks, so readers on the main thread
     * see changes a little after they happen.
     */
    private MutableLiveData<Boolean> isConnected = new MutableLiveData<>(false);

    private ModernSocketService(Context context) {
        // Keeps the application context so the long-lived singleton holds no Activity.
        this.context = context.getApplicationContext();
        this.gson = new Gson();
        // A read timeout of 0 disables OkHttp's read timeout, so a quiet but open socket is not
        // dropped.
        this.client = new OkHttpClient.Builder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .pingInterval(30, TimeUnit.SECONDS) // Add ping frames for connection health
                .build();
    }

    /**
     * Only the first caller's context is used; later calls get the same instance whatever context
     * they pass.
     */
    public static ModernSocketService getInstance(Context context) {
        if (instance == null) {
            synchronized (ModernSocketService.class) {
                if (instance == null) {
                    instance = new ModernSocketService(context);
                }
            }
        }
        return instance;
    }

    public LiveData<Boolean> isConnected() {
        return isConnected;
    }

    public void connect() {
        Log.d(TAG, "connect() called");
        isExplicitDisconnect = false;
        // Cancels a queued auto-reconnect so it cannot fire on top of this call.
        reconnectHandler.removeCallbacks(reconnectRunnable);

        // A socket counts as up only if the flag is true and the field is set. The refresh below
        // runs only when connected, not while a handshake is in progress, since onOpen fetches
        // those lists itself.
        if (isConnecting || (isConnected.getValue() == Boolean.TRUE && webSocket != null)) {
            Log.d(TAG, "Already connected or connecting, skipping");
            // Already connected: refresh the lists instead
            if (isConnected.getValue() == Boolean.TRUE) {
                fetchChatList();
                fetchFriends();
                fetchFriendRequests();
            }
            return;
        }

        // Set before the checks below, so each early return has to clear it again.
        isConnecting = true;

        // 1. Prepare token
        String token = ModernNetworkService.getInstance(context).getToken();
        // Only a null token stops here.
        if (token == null) {
            Log.e(TAG, "No token found, cannot connect socket");
            isConnecting = false;
            return;
        }
        
        if (WS_URL == null || WS_URL.isEmpty()) {
            Log.e(TAG, "WS_URL not set yet, skipping connect");
            isConnecting = false;
            return;
        }

        // Exceptions such as the IllegalArgumentException that Request.Builder.url throws for a
        // malformed URL land in the catch, which clears isConnecting so a later connect() can try
        // again.
        try {
            // 2. Connect
            Log.d(TAG, "Connecting to WebSocket: " + WS_URL);
            
            // Construct request with header and trim token
            Request request = new Request.Builder()
                    .url(WS_URL)
                    .header("Authorization", "Bearer " + token.trim())
                    .build();
            
            // Snapshot of the disconnect counter. For example, if it is 2 here and disconnect()
            // runs during the handshake, it becomes 3, and onOpen sees 3 != 2 and leaves without
            // marking the socket connected or logging in.
            int disconnectsAtStart = disconnects;
            // newWebSocket returns at once and runs the handshake in the background; OkHttp calls
            // these listener methods on its own thread, which is why state is published with
            // postValue.
            webSocket = client.newWebSocket(request, new WebSocketListener() {
                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    Log.d(TAG, "Socket Connected");
                    // A socket that disconnect() dropped while its handshake ran is already closing.
                    if (disconnects != disconnectsAtStart) return;
                    // Reaching here means no disconnect() happened since the snapshot.
                    isConnecting = false;
                    isConnected.postValue(true);
                    
                    // 3. Send Login Message
                    Map<String, String> loginMsg = new HashMap<>();
                    loginMsg.put("type", "login");
                    loginMsg.put("token", token);
                    
                    // send() refuses to write until isConnected reads true. postValue delivers
                    // that value through the main thread, so queuing the login there puts it
                    // behind the update. The list fetches wait a further 1000 ms after the login
                    // is queued.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        send(loginMsg);
                        // Proactive fetch after login
                        new Handler().postDelayed(() -> {
                            Log.d(TAG, "Proactively fetching data after login delay");
                            fetchChatList();
                            fetchFriends();
                            fetchFriendRequests();
                        }, 1000);
                    });
                }

                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    Log.d(TAG, "WS RECV RAW: " + text);
                    // Frames from a socket that was replaced, or dropped by disconnect(), which
                    // nulls the field, are not handled.
                    if (webSocket != ModernSocketService.this.webSocket) return;
                    handleMessage(text);
                }

                @Override
                public void onMessage(WebSocket webSocket, ByteString bytes) {
                    // Binary frames are only logged; nothing else reads them.
                    Log.d(TAG, "Received bytes: " + bytes.hex());
                }

                @Override
                public void onClosing(WebSocket webSocket, int code, String reason) {
                    Log.d(TAG, "Socket Closing: " + reason);
                    // Only the current socket changes state here; any reconnect waits for
                    // onClosed.
                    if (webSocket == ModernSocketService.this.webSocket) {
                        isConnected.postValue(false);
                    }
                }

                @Override
                public void onClosed(WebSocket webSocket, int code, String reason) {
                    Log.d(TAG, "Socket Closed: " + reason);
                    // After disconnect() the field is null, so the closing socket's own onClosed
                    // stops here and schedules no reconnect.
                    if (webSocket != ModernSocketService.this.webSocket) {
                        Log.d(TAG, "Ignoring onClosed for orphaned connection");
                        return;
                    }
                    isConnecting = false;
                    isConnected.postValue(false);
                    
                    if (!isExplicitDisconnect) {
                        Log.d(TAG, "Connection lost, scheduling reconnect in 3s");
                        // Runs reconnectRunnable, which calls connect() again; it keeps retrying
                        // every 3 s or 5 s as long as each attempt closes or fails.
                        reconnectHandler.postDelayed(reconnectRunnable, 3000);
                    }
                }

                @Override
                public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                    Log.e(TAG, "Socket Failure: " + t.getMessage());
                    if (webSocket != ModernSocketService.this.webSocket) {
                        Log.d(TAG, "Ignoring onFailure for orphaned connection");
                        return;
                    }
                    // A failed handshake also ends here, so isConnecting must be cleared or every
                    // later connect() would be skipped.
                    isConnecting = false;
                    isConnected.postValue(false);
                    if (!isExplicitDisconnect) {
                        Log.d(TAG, "Connection failed, scheduling reconnect in 5s");
                        reconnectHandler.postDelayed(reconnectRunnable, 5000);
                    }
                }
            });
        } catch (Exception e) {
            // Only clears the in-progress flag; no retry is scheduled from this path.
            Log.e(TAG, "Error connecting socket", e);
            isConnecting = false;
        }
    }

    /**
     * The counter is bumped before the socket is closed, so a socket still in its handshake drops
     * its onOpen work. isConnected is posted false only when a socket existed.
     */
    public void disconnect() {
        Log.d(TAG, "disconnect() called");
        isExplicitDisconnect = true;
        isConnecting = false;
        disconnects++;
        reconnectHandler.removeCallbacks(reconnectRunnable);
        
        if (webSocket != null) {
            // 1000 is the normal-closure status code of the WebSocket protocol. Nulling the field
            // afterwards makes every later callback from this socket count as orphaned.
            webSocket.close(1000, "Logout");
            webSocket = null;
            isConnected.postValue(false);
        }
    }

    /**
     * Serializes the SocketMessage with Gson. It returns false when no socket is current or
     * isConnected is not true, and otherwise returns OkHttp's answer, which is false when the
     * frame cannot be queued, for example on a closing socket.
     */
    public boolean sendMessage(SocketMessage message) {
        if (webSocket != null && isConnected.getValue() == Boolean.TRUE) {
            String json = gson.toJson(message);
            Log.d(TAG, "WS SEND: " + json);
            return webSocket.send(json);
        }
        return false;
    }

    /**
     * The shared writer for the map-based requests below. A true result means the frame was
     * queued, not that the server received it. Only a Map with a "token" key has its logged JSON
     * hidden.
     */
    public boolean send(Object message) {
        if (webSocket != null && isConnected.getValue() == Boolean.TRUE) {
            String json = gson.toJson(message);
            // Keep auth tokens out of the log
            boolean hasToken = message instanceof Map && ((Map<?, ?>) message).containsKey("token");
            Log.d(TAG, "WS SEND: " + (hasToken ? "[redacted]" : json));
            return webSocket.send(json);
        }
        return false;
    }

    /**
     * Gson returns null for empty input, and that frame is dropped. Parse errors and any exception
     * thrown inside handleIncomingMessage are caught and logged, so one bad frame cannot reach the
     * socket listener.
     */
    private void handleMessage(String text) {
        try {
            SocketMessage message = gson.fromJson(text, SocketMessage.class);
            if (message != null) {
                // Forward to ChatService
                ModernChatService.getInstance(context).handleIncomingMessage(message);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing message: " + e.getMessage());
        }
    }

    /**
     * The name is always included; description and avatar are added only when non-null.
     */
    public void updateRoom(String roomId, String name, String description, String avatar) {
        Log.d(TAG, "updateRoom() called for room: " + roomId);
        Map<String, Object> msg = new HashMap<>();
        msg.put("type", "update_room");
        msg.put("room_id", roomId);
        msg.put("name", name);
        if (description != null) msg.put("description", description);
        if (avatar != null) msg.put("avatar", avatar);
        send(msg);
    }

    /**
     * Sends the remark as given, without any null check.
     */
    public void updateRoomRemark(String roomId, String remark) {
        Log.d(TAG, "updateRoomRemark() called for room: " + roomId);
        Map<String, Object> msg = new HashMap<>();
        msg.put("type", "update_room_remark");
        msg.put("room_id", roomId);
        msg.put("remark", remark);
        send(msg);
    }

    /**
     * The reply arrives later as an incoming frame through handleMessage; nothing is returned
     * here.
     */
    public void fetchChatList() {
        Log.d(TAG, "fetchChatList() called");
        Map<String, String> msg = new HashMap<>();
        msg.put("type", "get_chat_list");
        send(msg);
    }

    /**
     * limit is always sent; a null lastId leaves last_id out.
     */
    public void fetchChatHistory(String roomId, int limit, Long lastId) {
        Log.d(TAG, "fetchChatHistory() called for room: " + roomId + " limit: " + limit + " lastId: " + lastId);
        Map<String, Object> msg = new HashMap<>();
        msg.put("type", "get_chat_history");
        msg.put("room_id", roomId);
        msg.put("limit", limit);
        if (lastId != null) {
            msg.put("last_id", lastId);
        }
        send(msg);
    }

    /**
     * Results come back through handleMessage like the other fetches.
     */
    public void fetchRoomMembers(String roomId) {
        Log.d(TAG, "fetchRoomMembers() called for room: " + roomId);
        Map<String, Object> msg = new HashMap<>();
        msg.put("type", "get_room_members");
        msg.put("room_id", roomId);
        send(msg);
    }

    /**
     * Goes through the REST API instead of the socket; the Retrofit callback runs on the main
     * thread.
     */
    public void removeRoomMember(String roomId, String userId) {
        Log.d(TAG, "removeRoomMember() called for room: " + roomId + ", user: " + userId);
        Map<String, Object> data = new HashMap<>();
        data.put("room_id", roomId);
        data.put("target_user_id", userId);
        
        ModernNetworkService.getInstance(context).getApiService().removeMember(data).enqueue(new Callback<ApiResponse<Void>>() {
            @Override
            public void onResponse(Call<ApiResponse<Void>> call, retrofit2.Response<ApiResponse<Void>> response) {
                // Success needs a 2xx status, a body and the body's own success flag. The member
                // list is then requested again over the socket so the UI sees the change.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    Log.d(TAG, "removeMember success");
                    fetchRoomMembers(roomId);
                } else {
                    // Prefers the server's message from the body and otherwise logs the HTTP
                    // status message.
                    Log.e(TAG, "removeMember failed: " + (response.body() != null ? response.body().getMessage() : response.message()));
                }
            }
            @Override
            public void onFailure(Call<ApiResponse<Void>> call, Throwable t) {
                Log.e(TAG, "removeMember error", t);
            }
        });
    }

    /**
     * Same flow as removeRoomMember: a REST call, then a fresh member list over the socket on
     * success.
     */
    public void inviteMembersToRoom(String roomId, List<String> userIds) {
        Log.d(TAG, "inviteMembersToRoom() called for room: " + roomId);
        Map<String, Object> data = new HashMap<>();
        data.put("room_id", roomId);
        // The list is sent as given, without a null or empty check.
        data.put("members", userIds);
        
        ModernNetworkService.getInstance(context).getApiService().inviteMembers(data).enqueue(new Callback<ApiResponse<Void>>() {
            @Override
            public void onResponse(Call<ApiResponse<Void>> call, retrofit2.Response<ApiResponse<Void>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    Log.d(TAG, "inviteMembers success");
                    fetchRoomMembers(roomId);
                } else {
                    Log.e(TAG, "inviteMembers failed: " + (response.body() != null ? response.body().getMessage() : response.message()));
                }
            }
            @Override
            public void onFailure(Call<ApiResponse<Void>> call, Throwable t) {
                Log.e(TAG, "inviteMembers error", t);
            }
        });
    }

    /**
     * Sends the fetch request; the reply arrives later through handleMessage.
     */
    public void fetchFriends() {
        Log.d(TAG, "fetchFriends() called");
        Map<String, String> msg = new HashMap<>();
        msg.put("type", "get_friends");
        send(msg);
    }

    public void fetchFriendRequests() {
        Log.d(TAG, "fetchFriendRequests() called");
        Map<String, String> msg = new HashMap<>();
        msg.put("type", "get_friend_requests");
        send(msg);
    }

    /**
     * The action string is passed through unchecked.
     */
    public void handleFriendRequest(int requestId, String action) {
        Log.d(TAG, "handleFriendRequest() requestId: " + requestId + ", action: " + action);
        Map<String, Object> msg = new HashMap<>();
        msg.put("type", "handle_friend_request");
        msg.put("request_id", requestId);
        msg.put("action", action);
        send(msg);
    }

    /**
     * Sends a text message with no client id and no metadata.
     */
    public boolean sendPrivateMessage(String toUserId, String content) {
        return sendPrivateMessageWithId(toUserId, content, null);
    }

    public boolean sendPrivateMessageWithId(String toUserId, String content, String clientMsgId) {
        return sendPrivateMessageWithIdAndData(toUserId, content, clientMsgId, null);
    }

    /**
     * Metadata is nested unchanged under "data", and client_msg_id is added only when given. The
     * return value is send()'s, so false means nothing was queued.
     */
    public boolean sendPrivateMessageWithIdAndData(String toUserId, String content, String clientMsgId, Map<String, Object> metadata) {
        Log.d(TAG, "sendPrivateMessage() to: " + toUserId);
        Map<String, Object> msg = new HashMap<>();
        msg.put("type", "chat_private");
        msg.put("to_user_id", toUserId);
        msg.put("content", content);
        msg.put("msg_type", "text");
        if (metadata != null) {
            msg.put("data", metadata);
        }
        if (clientMsgId != null) {
            msg.put("client_msg_id", clientMsgId);
        }
        return send(msg);
    }

    /**
     * The image URL is sent as the content, with msg_type "image".
     */
    public boolean sendPrivateImageMessage(String toUserId, String imageUrl, String clientMsgId, Map<String, Object> metadata) {
        Log.d(TAG, "sendPrivateImageMessage() to: " + toUserId + ", url: " + imageUrl);
        Map<String, Object> msg = new HashMap<>();
        msg.put("type", "chat_private");
        msg.put("to_user_id", toUserId);
        msg.put("content", imageUrl);
        msg.put("msg_type", "image");
        if (metadata != null) {
            msg.put("data", metadata);
        }
        if (clientMsgId != null) {
            msg.put("client_msg_id", clientMsgId);
        }
        return send(msg);
    }

    public boolean sendPrivateVideoMessage(String toUserId, String videoUrl, String clientMsgId, Map<String, Object> metadata) {
        Log.d(TAG, "sendPrivateVideoMessage() to: " + toUserId + ", url: " + videoUrl);
        Map<String, Object> msg = new HashMap<>();
        msg.put("type", "chat_private");
        msg.put("to_user_id", toUserId);
        msg.put("content", videoUrl);
        msg.put("msg_type", "video");
        if (metadata != null) {
            msg.put("data", metadata);
        }
        if (clientMsgId != null) {
            msg.put("client_msg_id", clientMsgId);
        }
        return send(msg);
    }

    /**
     * Duration goes into "data" first and metadata is merged over it, so a metadata "duration" key
     * wins: duration 4200 with metadata {duration: 5} sends data.duration 5.
     */
    public boolean sendPrivateVoiceMessage(String toUserId, String voiceUrl, String clientMsgId, long duration, Map<String, Object> metadata) {
        Log.d(TAG, "sendPrivateVoiceMessage() to: " + toUserId + ", url: " + voiceUrl);
        Map<String, Object> msg = new HashMap<>();
        msg.put("type", "chat_private");
        msg.put("to_user_id", toUserId);
        msg.put("content", voiceUrl); // URL
        msg.put("msg_type", "audio");
        
        Map<String, Object> data = new HashMap<>();
        data.put("duration", duration);
        if (metadata != null) {
            data.putAll(metadata);
        }
        msg.put("data", data);
        
        if (clientMsgId != null) {
            msg.put("client_msg_id", clientMsgId);
        }
        return send(msg);
    }

    /**
     * Same payload as the private voice message, addressed by room_id; the metadata overwrite of
     * duration applies here too.
     */
    public boolean sendGroupVoiceMessage(String roomId, String voiceUrl, String clientMsgId, long duration, Map<String, Object> metadata) {
        Log.d(TAG, "sendGroupVoiceMessage() to room: " + roomId + ", url: " + voiceUrl);
        Map<String, Object> msg = new HashMap<>();
        msg.put("type", "chat_group");
        msg.put("room_id", roomId);
        msg.put("content", voiceUrl);
        msg.put("msg_type", "audio");
        
        Map<String, Object> data = new HashMap<>();
        data.put("duration", duration);
        if (metadata != null) {
            data.putAll(metadata);
        }
        msg.put("data", data);
        
        if (clientMsgId != null) {
            msg.put("client_msg_id", clientMsgId);
        }
        return send(msg);
    }

    /**
     * Sends a text message with no client id, metadata or mentions.
     */
    public boolean sendGroupMessage(String roomId, String content) {
        return sendGroupMessageWithId(roomId, content, null);
    }

    public boolean sendGroupMessageWithId(String roomId, String content, String clientMsgId) {
        return sendGroupMessageWithIdAndData(roomId, content, clientMsgId, null);
    }

    public boolean sendGroupMessageWithIdAndData(String roomId, String content, String clientMsgId, Map<String, Object> metadata) {
        return sendGroupMessageWithIdAndData(roomId, content, clientMsgId, metadata, null);
    }

    /**
     * mentioned_users is added only for a non-null, non-empty list, so an empty list sends the
     * same frame as null.
     */
    public boolean sendGroupMessageWithIdAndData(String roomId, String content, String clientMsgId, Map<String, Object> metadata, List<String> mentionedUsers) {
        Log.d(TAG, "sendGroupMessage() to room: " + roomId);
        Map<String, Object> msg = new HashMap<>();
        msg.put("type", "chat_group");
        msg.put("room_id", roomId);
        msg.put("content", content);
        msg.put("msg_type", "text");
        if (metadata != null) {
            msg.put("data", metadata);
        }
        if (clientMsgId != null) {
            msg.put("client_msg_id", clientMsgId);
        }
        if (mentionedUsers != null && !mentionedUsers.isEmpty()) {
            msg.put("mentioned_users", mentionedUsers);
        }
        return send(msg);
    }

    /**
     * Unlike the text path, this one does not log.
     */
    public boolean sendGroupImageMessage(String roomId, String imageUrl, String clientMsgId, Map<String, Object> metadata) {
        Map<String, Object> msg = new HashMap<>();
        msg.put("type", "chat_group");
        msg.put("room_id", roomId);
        msg.put("msg_type", "image");
        msg.put("content", imageUrl);
        if (metadata != null) {
            msg.put("data", metadata);
        }
        if (clientMsgId != null) {
            msg.put("client_msg_id", clientMsgId);
        }
        return send(msg);
    }

    public boolean sendGroupVideoMessage(String roomId, String videoUrl, String clientMsgId, Map<String, Object> metadata) {
        Map<String, Object> msg = new HashMap<>();
        msg.put("type", "chat_group");
        msg.put("room_id", roomId);
        msg.put("msg_type", "video");
        msg.put("content", videoUrl);
        if (metadata != null) {
            msg.put("data", metadata);
        }
        if (clientMsgId != null) {
            msg.put("client_msg_id", clientMsgId);
        }
        return send(msg);
    }

    /**
     * Fire-and-forget: send()'s result is dropped, so a request made while disconnected is lost
     * silently.
     */
    public void deleteChat(String roomId) {
        Log.d(TAG, "deleteChat() roomId: " + roomId);
        Map<String, Object> msg = new HashMap<>();
        msg.put("type", "delete_chat");
        msg.put("room_id", roomId);
        send(msg);
    }

    /**
     * A null messageId sends the same frame as markRead(roomId), which differs only by logging.
     */
    public void markRead(String roomId, String messageId) {
        Map<String, Object> msg = new HashMap<>();
        msg.put("type", "mark_read");
        msg.put("room_id", roomId);
        if (messageId != null) {
            msg.put("message_id", messageId);
        }
        send(msg);
    }

    /**
     * members is put in even when null; the log reports 0 for a null list.
     */
    public void createGroup(String name, List<String> members) {
        Log.d(TAG, "createGroup() name: " + name + ", members: " + (members != null ? members.size() : 0));
        Map<String, Object> msg = new HashMap<>();
        msg.put("type", "create_group");
        msg.put("name", name);
        msg.put("members", members);
        send(msg);
    }

    /**
     * Passes an empty remark, which addFriend(friendId, remark) leaves out of the frame.
     */
    public void addFriend(String friendId) {
        addFriend(friendId, "");
    }

    public void addFriend(String friendId, String remark) {
        Log.d(TAG, "addFriend() friendId: " + friendId + ", remark: " + remark);
        Map<String, Object> msg = new HashMap<>();
        msg.put("type", "add_friend");
        msg.put("friend_id", friendId);
        // A null or empty remark adds no remark key.
        if (remark != null && !remark.isEmpty()) {
            msg.put("remark", remark);
        }
        send(msg);
    }

    public void markRead(String roomId) {
        Log.d(TAG, "markRead() room: " + roomId);
        Map<String, Object> msg = new HashMap<>();
        msg.put("type", "mark_read");
        msg.put("room_id", roomId);
        send(msg);
    }
}
