/*
 * Holds the client's chat state in LiveData and keeps it in step with socket events that are
 * passed to handleIncomingMessage. That state is the room list, the open room's messages, friends,
 * friend requests and the open room's members. A single process-wide instance comes from
 * getInstance. It loads pins and remarks from SharedPreferences, and it loads rooms and friends
 * from per-user JSON files in the app files directory. Changes to rooms and to the open room's
 * messages are written back to those files. User actions are sent through ModernSocketService and
 * applied to the local lists at once. Server echoes are later matched to their local temporary
 * copies by ID, by client_msg_id, or by sender, receiver, type and time. currentRoom, set through
 * setCurrentRoom, decides which room incoming messages, history responses and cache writes belong
 * to.
 */
package com.landanex.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.landanex.android.model.ChatMessage;
import com.landanex.android.model.ChatRoom;
import com.landanex.android.model.FriendRequest;
import com.landanex.android.model.SocketMessage;
import com.landanex.android.model.User;
import com.landanex.android.network.ModernNetworkService;
import com.landanex.android.webrtc.VoiceCallManager;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Most list updates copy the current LiveData list, change the copy and post it. postValue applies
 * the new value later on the main thread, so a getValue call made right after a post can still
 * return the previous list.
 */
public class ModernChatService {
    private static final String TAG = "ModernChatService";
    /**
     * volatile so the double-checked locking in getInstance never hands out a reference to an
     * instance that is only partly constructed.
     */
    private static volatile ModernChatService instance;
    /**
     * Always the application context, taken in the constructor, so the singleton never keeps the
     * Activity or Service that first called getInstance.
     */
    private Context context;
    /**
     * Ordered by updateRooms: pinned rooms first, then rooms with the newest last message. Every
     * updateRooms call also writes the list to the room cache file.
     */
    private MutableLiveData<List<ChatRoom>> rooms = new MutableLiveData<>(new ArrayList<>());
    /**
     * Messages of currentRoom in ascending timestamp order. It is replaced with an empty list
     * whenever the room is cleared or its cache file is missing.
     */
    private MutableLiveData<List<ChatMessage>> currentMessages = new MutableLiveData<>(new ArrayList<>());
    private MutableLiveData<List<User>> friends = new MutableLiveData<>(new ArrayList<>());
    private MutableLiveData<List<FriendRequest>> friendRequests = new MutableLiveData<>(new ArrayList<>());
    /**
     * Filled by get_room_members_success events and shortened by room_member_removed events.
     * Nothing here resets it when the room changes; callers use clearCurrentRoomMembers for that.
     */
    private MutableLiveData<List<User>> currentRoomMembers = new MutableLiveData<>(new ArrayList<>());
    
    /**
     * Null while no chat is open. While it is null, history responses are dropped, new messages
     * only touch the room list, and no message cache is written.
     */
    private ChatRoom currentRoom;
    private Gson gson;
    
    /**
     * Room IDs pinned by the user. They are stored as a string set under PREF_PINNED_CHATS in the
     * "modern_chat_prefs" preferences and read by the updateRooms comparator.
     */
    private Set<String> pinnedChatIds = new HashSet<>();
    private static final String PREF_PINNED_CHATS = "pinned_chats";
    private static final String PREF_ROOM_REMARKS = "room_remarks";
    /**
     * Maps a room ID to a user-chosen remark. It is stored as a JSON string under
     * PREF_ROOM_REMARKS and never holds empty remarks, because setRoomRemark removes those keys.
     */
    private Map<String, String> roomRemarks = new HashMap<>();
    
    /**
     * Counts consecutive empty chat lists that were ignored while local rooms existed. It is reset
     * to 0 whenever a chat list is actually applied.
     */
    private int emptyChatListRetryCount = 0;

    /**
     * Used to move work onto the main thread. There, LiveData.getValue reflects every earlier
     * postValue that has already run, and setValue is allowed.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * getStringSet's returned set must not be modified, so it is copied into a new HashSet before
     * togglePinChat adds to it or removes from it.
     */
    private void loadPinnedChats() {
        android.content.SharedPreferences prefs = context.getSharedPreferences("modern_chat_prefs", Context.MODE_PRIVATE);
        pinnedChatIds = new HashSet<>(prefs.getStringSet(PREF_PINNED_CHATS, new HashSet<>()));
    }

    /**
     * Needs gson, which the constructor sets first. Whether the stored JSON is missing, equal to
     * "{}", unparsable or parses to null, roomRemarks ends up as a non-null map.
     */
    private void loadRoomRemarks() {
        android.content.SharedPreferences prefs = context.getSharedPreferences("modern_chat_prefs", Context.MODE_PRIVATE);
        String json = prefs.getString(PREF_ROOM_REMARKS, "{}");
        try {
            Type type = new TypeToken<Map<String, String>>(){}.getType();
            roomRemarks = gson.fromJson(json, type);
            if (roomRemarks == null) {
                roomRemarks = new HashMap<>();
            }
        } catch (Exception e) {
            roomRemarks = new HashMap<>();
        }
    }

    /**
     * Returns null for any room without a remark, including rooms never seen before.
     */
    public String getRoomRemark(String roomId) {
        return roomRemarks.get(roomId);
    }

    /**
     * A null or empty remark deletes the entry. The map is then saved, the room list is re-posted
     * so observers redraw, and the server receives the remark, or an empty string when it is null.
     */
    public void setRoomRemark(String roomId, String remark) {
        if (remark == null || remark.isEmpty()) {
            roomRemarks.remove(roomId);
        } else {
            roomRemarks.put(roomId, remark);
        }
        
        // Save to SharedPreferences
        android.content.SharedPreferences prefs = context.getSharedPreferences("modern_chat_prefs", Context.MODE_PRIVATE);
        // apply writes to disk in the background. The in-memory map has already changed, so
        // getRoomRemark sees the new value at once.
        prefs.edit().putString(PREF_ROOM_REMARKS, gson.toJson(roomRemarks)).apply();
        
        // Update Room list to reflect change immediately
        updateRooms(rooms.getValue());
        
        // Sync to server
        ModernSocketService.getInstance(context).updateRoomRemark(roomId, remark != null ? remark : "");
    }

    /**
     * Flips membership in pinnedChatIds, saves the set, and re-sorts the current room list so the
     * pinned room moves to the top, or leaves it, straight away.
     */
    public void togglePinChat(String roomId) {
        if (pinnedChatIds.contains(roomId)) {
            pinnedChatIds.remove(roomId);
        } else {
            pinnedChatIds.add(roomId);
        }
        
        // Save to SharedPreferences
        android.content.SharedPreferences prefs = context.getSharedPreferences("modern_chat_prefs", Context.MODE_PRIVATE);
        // A fresh copy is stored so the preferences hold a set that is separate from the mutable
        // field.
        prefs.edit().putStringSet(PREF_PINNED_CHATS, new HashSet<>(pinnedChatIds)).apply();
        
        // Update Room list to reflect pin status immediately
        updateRooms(rooms.getValue());
    }

    public boolean isChatPinned(String roomId) {
        return pinnedChatIds.contains(roomId);
    }

    /**
     * The server request is sent before the local removal, and no reply is awaited. Only the first
     * room with a matching ID is removed. Removal keeps the existing order, so the copy is posted
     * and cached without re-sorting. If the LiveData value is null, the request is still sent but
     * the local list is left alone.
     */
    public void deleteChat(String roomId) {
        // Send delete request to server
        ModernSocketService.getInstance(context).deleteChat(roomId);
        
        // Remove from local list immediately for responsiveness
        List<ChatRoom> currentRooms = rooms.getValue();
        if (currentRooms != null) {
            List<ChatRoom> newRooms = new ArrayList<>(currentRooms);
            for (int i = 0; i < newRooms.size(); i++) {
                if (newRooms.get(i).getId().equals(roomId)) {
                    newRooms.remove(i);
                    break;
                }
            }
            rooms.postValue(newRooms);
            saveRoomsToCache(newRooms);
        }
    }

    /**
     * Copies name, description and avatar onto the matching room object in place. Because the copy
     * list shares its room objects with the current list, that object changes even before
     * updateRooms re-sorts, posts and caches. A room ID not in the list changes nothing, though
     * the list is still re-posted.
     */
    public void updateRoomLocally(ChatRoom updatedRoom) {
        List<ChatRoom> currentRooms = rooms.getValue();
        if (currentRooms != null) {
            List<ChatRoom> newRooms = new ArrayList<>(currentRooms);
            for (int i = 0; i < newRooms.size(); i++) {
                if (newRooms.get(i).getId().equals(updatedRoom.getId())) {
                    ChatRoom localRoom = newRooms.get(i);
                    localRoom.setName(updatedRoom.getName());
                    localRoom.setDescription(updatedRoom.getDescription());
                    localRoom.setAvatar(updatedRoom.getAvatar());
                    newRooms.set(i, localRoom);
                    break;
                }
            }
            updateRooms(newRooms);
        }
    }

    /**
     * Sorts the given list in place. Callers often pass rooms.getValue() itself, so the list held
     * by the LiveData is reordered before the post. The list is then posted and written to the
     * cache file, and a null list does nothing.
     */
    private void updateRooms(List<ChatRoom> chatRooms) {
        if (chatRooms == null) return;
        
        // Sort: Pinned first, then by timestamp
        Collections.sort(chatRooms, new Comparator<ChatRoom>() {
            @Override
            public int compare(ChatRoom o1, ChatRoom o2) {
                // Comparator example: pinned room A with last message at 100 and unpinned room B
                // at 200 gives A first. Two unpinned rooms at 100 and 200 give the 200 room first.
                boolean p1 = pinnedChatIds.contains(o1.getId());
                boolean p2 = pinnedChatIds.contains(o2.getId());
                
                if (p1 && !p2) return -1;
                if (!p1 && p2) return 1;
                
                // Both pinned or both not pinned, sort by timestamp
                long t1 = o1.getLastMessage() != null ? o1.getLastMessage().getTimestamp() : 0;
                // A room without a last message counts as timestamp 0, so it sinks to the end of
                // its pinned or unpinned group.
                long t2 = o2.getLastMessage() != null ? o2.getLastMessage().getTimestamp() : 0;
                return Long.compare(t2, t1);
            }
        });
        
        rooms.postValue(chatRooms);
        saveRoomsToCache(chatRooms);
    }

    /**
     * Double-checked locking: the lock is taken only while the instance is still null. Only the
     * first caller's context is used; later context arguments are ignored.
     */
    public static ModernChatService getInstance(Context context) {
        if (instance == null) {
            synchronized (ModernChatService.class) {
                if (instance == null) {
                    instance = new ModernChatService(context);
                }
            }
        }
        return instance;
    }

    /**
     * The order matters. gson must exist before loadRoomRemarks. Pins must be loaded before
     * loadRoomsFromCache sorts by them. loadRoomsFromCache runs before loadFriendsFromCache, so
     * its room enrichment sees the initial empty friend list, and friend details are filled in
     * when a later friend_list event runs enrichment again. Cache file names depend on the user
     * ModernAuthService reports at this moment.
     */
    private ModernChatService(Context context) {
        this.context = context.getApplicationContext();
        this.gson = new Gson();
        loadPinnedChats();
        loadRoomRemarks();
        loadRoomsFromCache();
        loadFriendsFromCache();
    }
    
    public LiveData<List<ChatRoom>> getRooms() {
        return rooms;
    }
    
    public LiveData<List<ChatMessage>> getCurrentMessages() {
        return currentMessages;
    }
    
    public LiveData<List<User>> getFriends() {
        return friends;
    }
    
    public LiveData<List<FriendRequest>> getFriendRequests() {
        return friendRequests;
    }
    
    public LiveData<List<User>> getCurrentRoomMembers() {
        return currentRoomMembers;
    }
    
    /**
     * Posts a new empty list instead of clearing the current one, so observers holding the old
     * list are not affected.
     */
    public void clearCurrentRoomMembers() {
        currentRoomMembers.postValue(new ArrayList<>());
    }
    
    /**
     * Opening a room clears its unread count and mention flag on the room object in the list. It
     * then posts the cached messages and requests history from the server. Passing null only
     * empties the message list; the pagination flags are left as they were.
     */
    public void setCurrentRoom(ChatRoom room) {
        Log.d(TAG, "setCurrentRoom() called with room: " + (room != null ? room.getId() : "null"));
        this.currentRoom = room;
        if (room != null) {
            // Mark as read locally
            List<ChatRoom> currentRooms = rooms.getValue();
            // History size: 30 by default, or the unread count plus 15 when there are at least 30
            // unread. For example, 45 unread requests 60 messages and 10 unread requests 30, so
            // the first page reaches back past every unread message.
            int fetchLimit = 30;
            if (currentRooms != null) {
                for (ChatRoom r : currentRooms) {
                    if (Objects.equals(r.getId(), room.getId())) {
                        if (r.getUnreadCount() >= 30) {
                            fetchLimit = r.getUnreadCount() + 15;
                        }
                        r.setUnreadCount(0);
                        r.setMentioned(false);
                        updateRooms(currentRooms);
                        break;
                    }
                }
            }
            
            // Load from cache first
            loadMessagesFromCache(room.getId());
            
            // With isFetchingHistory set, fetchMoreMessages does nothing until this first response
            // arrives. updateMessages then applies its 20-message rule to this response and clears
            // the flag.
            hasMoreHistory = true;
            isFetchingHistory = true;
            
            // Request history based on fetchLimit (avoid missing unread messages)
            ModernSocketService.getInstance(context).fetchChatHistory(room.getId(), fetchLimit, null);
        } else {
            currentMessages.postValue(new ArrayList<>());
        }
    }

    
    /**
     * True from the moment a history request is sent until updateMessages handles the next message
     * list.
     */
    private boolean isFetchingHistory = false;
    /**
     * Cleared by updateMessages when a response is shorter than the threshold for its kind of
     * request. While false, fetchMoreMessages sends nothing.
     */
    private boolean hasMoreHistory = true;
    
    // Request history with cursor
    public void fetchMoreMessages() {
        // Does nothing without an open room, while a request is outstanding, after history has run
        // out, or when no messages are shown yet.
        if (currentRoom == null || isFetchingHistory || !hasMoreHistory) return;
        
        List<ChatMessage> msgs = currentMessages.getValue();
        if (msgs == null || msgs.isEmpty()) return;
        
        // Use the first numeric ID (oldest message) as cursor
        Long cursor = null;
        // The list is sorted oldest first, so the first all-digit ID belongs to the oldest
        // server-stored message. Local IDs such as "temp_..." are skipped. For IDs ["temp_1",
        // "512", "530"] the cursor is 512. A digit string too long for a long throws
        // NumberFormatException, and the loop moves on to the next message.
        for (ChatMessage msg : msgs) {
            if (msg.getId() != null && !msg.getId().isEmpty()) {
                // Check if ID is numeric (DB ID)
                if (msg.getId().matches("\\d+")) {
                    try {
                        cursor = Long.parseLong(msg.getId());
                        break; 
                    } catch (NumberFormatException e) {}
                }
            }
        }
        
        // With no numeric ID in the list, no request is sent and isFetchingHistory stays false.
        // The page size of 20 matches the threshold updateMessages uses to decide that history has
        // ended.
        if (cursor != null) {
            isFetchingHistory = true;
            ModernSocketService.getInstance(context).fetchChatHistory(currentRoom.getId(), 20, cursor);
        }
    }

    /**
     * Chooses a handler by the event's type string and ignores types it does not know. It may run
     * off the main thread, so results are published with postValue, and handlers that read
     * LiveData values hop onto the main thread first.
     */
    public void handleIncomingMessage(SocketMessage msg) {
        Log.d(TAG, "handleIncomingMessage() type: " + msg.getType());
        // Handle explicit login success to start data fetch
        if ("login_success".equals(msg.getType())) {
            Log.d(TAG, "Login success, fetching initial data");
            ModernSocketService.getInstance(context).fetchChatList();
            ModernSocketService.getInstance(context).fetchFriends();
            ModernSocketService.getInstance(context).fetchFriendRequests();
            return;
        }
        
        // Both type names carry the full room list, and a non-empty list replaces the local one
        // completely.
        if ("chat_list".equals(msg.getType()) || "get_chat_list_success".equals(msg.getType())) {
            List<ChatRoom> roomList = msg.getRooms();
            Log.d(TAG, "Received chat_list with " + (roomList != null ? roomList.size() : 0) + " rooms");
            if (roomList != null) {
                List<ChatRoom> localRooms = rooms.getValue();
                boolean hasLocalRooms = localRooms != null && !localRooms.isEmpty();

                // 收到空列表且本地已有会话时，保留本地列表并有限次重新拉取
                if (roomList.isEmpty() && hasLocalRooms && emptyChatListRetryCount < 2) {
                    emptyChatListRetryCount++;
                    Log.w(TAG, "Received empty chat_list, keep local rooms and retry fetch: " + emptyChatListRetryCount);
                    ModernSocketService.getInstance(context).fetchChatList();
                    return;
                }

                // Example with local rooms present: the first empty list sets the count to 1 and
                // fetches again, and the second sets it to 2 and fetches again. A third
                // consecutive empty list is applied, so the local rooms disappear. Any applied
                // list resets the count.
                emptyChatListRetryCount = 0;

                // Runs before sorting so private rooms get target users, IDs and avatars from the
                // friend list before observers see them.
                enrichPrivateRoomsWithFriends(roomList);

                // Check for mentions
                for (ChatRoom room : roomList) {
                    // The mention flag is only set here, never cleared, so a flag already set on
                    // the server's room object is kept too.
                    if (room.getLastMessage() != null && room.getLastMessage().isMentioned()) {
                        room.setMentioned(true);
                    }
                }

                Log.d(TAG, "Updating rooms with new data");
                updateRooms(roomList);
                Log.d(TAG, "Rooms updated, new size: " + (rooms.getValue() != null ? rooms.getValue().size() : 0));
            } else {
                Log.d(TAG, "Received null chat_list");
            }
        } else if ("message_list".equals(msg.getType()) || "get_chat_history_success".equals(msg.getType())) {
            List<ChatMessage> messageList = msg.getMessages();
            Log.d(TAG, "Received message_list, count: " + (messageList != null ? messageList.size() : 0));
            if (messageList != null) {
                for (ChatMessage m : messageList) {
                    // Normalised before anything else so both sorting and merging compare
                    // second-based timestamps.
                    m.setTimestamp(normalizeTimestamp(m.getTimestamp()));
                }
                if (currentRoom == null) {
                    return;
                }
                // Ensure messages are sorted by timestamp for display
                Collections.sort(messageList, (m1, m2) -> Long.compare(m1.getTimestamp(), m2.getTimestamp()));
                // With no room open, the list was dropped above. Otherwise the sorted list gets
                // avatars filled in and is merged into the shown messages by updateMessages, which
                // also updates the pagination flags.
                enrichMessageAvatars(messageList);
                updateMessages(messageList);
            }
        } else if ("message".equals(msg.getType()) || "chat".equals(msg.getType()) || "chat_private".equals(msg.getType()) || "chat_group".equals(msg.getType())) {
            Log.d(TAG, "Received new message/chat event");
            // A new-message event either carries a list of messages or describes a single message
            // in its own fields. The second form is turned into a ChatMessage first.
            List<ChatMessage> messageList = msg.getMessages();
            if (messageList != null && !messageList.isEmpty()) {
                for (ChatMessage m : messageList) {
                    m.setTimestamp(normalizeTimestamp(m.getTimestamp()));
                }
                handleNewMessages(messageList);
            } else {
                // Null when the event names no sender or no room, in which case the event is
                // dropped.
                ChatMessage built = buildChatMessageFromSocket(msg);
                if (built != null) {
                    List<ChatMessage> temp = new ArrayList<>();
                    temp.add(built);
                    handleNewMessages(temp);
                }
            }
        } else if ("messages_read".equals(msg.getType())) {
            markMessagesAsRead(msg.getRoomId(), msg.getReaderId());
        } else if ("message_recalled".equals(msg.getType())) {
            handleMessageRecalled(msg);
        } else if ("friend_list".equals(msg.getType()) || "get_friends_success".equals(msg.getType())) {
            List<User> friendList = msg.getFriends();
            Log.d(TAG, "Received friend_list, count: " + (friendList != null ? friendList.size() : 0));
            if (friendList != null) {
                friends.postValue(friendList);
                saveFriendsToCache(friendList);

                // Runs on the main thread, where rooms.getValue() is current. Each private room is
                // enriched again with the new friends, and the list is re-sorted and re-posted in
                // place.
                mainHandler.post(() -> {
                    List<ChatRoom> currentRooms = rooms.getValue();
                    if (currentRooms != null && !currentRooms.isEmpty()) {
                        enrichPrivateRoomsWithFriends(currentRooms);
                        updateRooms(currentRooms);
                    }
                });
            }
        } else if ("friend_request_list".equals(msg.getType()) || "get_friend_requests_success".equals(msg.getType())) {
            List<com.landanex.android.model.FriendRequest> requestList = msg.getFriendRequests();
            Log.d(TAG, "Received friend_request_list, count: " + (requestList != null ? requestList.size() : 0));
            if (requestList != null) {
                friendRequests.postValue(requestList);
            }
        } else if ("get_room_members_success".equals(msg.getType())) {
            List<User> members = msg.getMembers();
            if (members != null) {
                currentRoomMembers.postValue(members);
            }
        } else if ("room_member_removed".equals(msg.getType())) {
            // The removed member's ID is taken from the first source that yields one:
            // data.target_user_id, then the event's user ID, then data.user_id.
            String removedUserId = null;
            if (msg.getData() != null && msg.getData().containsKey("target_user_id")) {
                 removedUserId = String.valueOf(msg.getData().get("target_user_id"));
            }
            if (removedUserId == null && msg.getUserId() != null) {
                removedUserId = msg.getUserId();
            }
            if (removedUserId == null && msg.getData() != null && msg.getData().containsKey("user_id")) {
                 Object uidObj = msg.getData().get("user_id");
                 removedUserId = uidObj != null ? String.valueOf(uidObj) : null;
            }
            
            if (removedUserId != null) {
                List<User> currentMembers = currentRoomMembers.getValue();
                if (currentMembers != null) {
                    List<User> newMembers = new ArrayList<>(currentMembers);
                    // Removes only the first member with that ID, and posts only when one was
                    // found, so an unknown ID causes no redraw.
                    for (int i = 0; i < newMembers.size(); i++) {
                        if (Objects.equals(newMembers.get(i).getUserID(), removedUserId)) {
                            newMembers.remove(i);
                            currentRoomMembers.postValue(newMembers);
                            break;
                        }
                    }
                }
            }
        } else if ("error".equals(msg.getType())) {
            String errorMsg = msg.getMsg();
            Log.e(TAG, "Socket Error: " + errorMsg);
            // Plain case-sensitive substring checks on the error text. An error matching none of
            // these phrases is only logged.
            if (errorMsg != null && (errorMsg.contains("Invalid Token") || errorMsg.contains("Login Failed") || 
                                     errorMsg.contains("Token expired") || errorMsg.contains("登录已过期") || 
                                     errorMsg.contains("登录过期") || errorMsg.contains("请重新登录"))) {
                Log.d(TAG, "Token invalid/expired, redirecting to login...");
                ModernNetworkService networkService = ModernNetworkService.getInstance(context);
                if (networkService.getToken() != null) { // 只有当之前有token时才处理
                    networkService.handleAuthExpired();
                }
            }
        } else if ("force_logout".equals(msg.getType())) {
            Log.d(TAG, "Force logout received, redirecting to login...");
            ModernNetworkService networkService = ModernNetworkService.getInstance(context);
            if (networkService.getToken() != null) {
                networkService.handleAuthExpired();
            }
        } else if ("voice_invite".equals(msg.getType()) || "voice_accept".equals(msg.getType()) || 
                   "voice_reject".equals(msg.getType()) || "voice_hangup".equals(msg.getType()) ||
                   "voice_busy".equals(msg.getType()) || "webrtc_ice".equals(msg.getType())) {
            Log.d(TAG, "Received WebRTC signal: " + msg.getType());
            // Signalling events are forwarded unchanged; none of them change the chat lists here.
            VoiceCallManager.getInstance(context).handleSocketMessage(msg);
        } else if ("add_friend_success".equals(msg.getType())) {
            String successMsg = msg.getMsg();
            if (successMsg != null) {
                // Toasts are posted to the main looper because Toast.makeText needs a thread with
                // a Looper. The application context lets them show whatever screen is open.
                new Handler(android.os.Looper.getMainLooper()).post(() ->
                        android.widget.Toast.makeText(context, successMsg, android.widget.Toast.LENGTH_SHORT).show()
                );
            }
        } else if ("report_success".equals(msg.getType())) {
            String successMsg = msg.getMsg();
            if (successMsg != null) {
                new Handler(android.os.Looper.getMainLooper()).post(() ->
                        android.widget.Toast.makeText(context, successMsg, android.widget.Toast.LENGTH_SHORT).show()
                );
            }
        } else if ("handle_friend_request_success".equals(msg.getType())) {
            String successMsg = msg.getMsg();
            if (successMsg != null) {
                new Handler(android.os.Looper.getMainLooper()).post(() ->
                        android.widget.Toast.makeText(context, successMsg, android.widget.Toast.LENGTH_SHORT).show()
                );
            }
            // Accepting or declining a request changes both the pending list and possibly the
            // friend list, so both are fetched again.
            ModernSocketService.getInstance(context).fetchFriendRequests();
            ModernSocketService.getInstance(context).fetchFriends();
        }
    }

    /**
     * Sends a locally created message through the same path as incoming ones, so it updates the
     * room preview and shows in the open chat. Its temporary ID lets the server echo merge into it
     * later.
     */
    public void addLocalMessage(ChatMessage message) {
        if (message == null) return;
        Log.d(TAG, "addLocalMessage: Adding local message " + message.getId() + " type: " + message.getMsgType());
        List<ChatMessage> temp = new ArrayList<>();
        temp.add(message);
        handleNewMessages(temp);
    }

    public void markLocalMessageSent(String messageId) {
        if (messageId == null || messageId.trim().isEmpty()) {
            return;
        }
        // The 100 ms delay lets an earlier postValue of the list, such as the one from
        // addLocalMessage, reach getValue before the search. The search runs from the newest end
        // and sets the status on the shared message object.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            List<ChatMessage> current = currentMessages.getValue();
            if (current == null || current.isEmpty()) {
                return;
            }
            List<ChatMessage> updated = new ArrayList<>(current);
            for (int i = updated.size() - 1; i >= 0; i--) {
                ChatMessage msg = updated.get(i);
                if (Objects.equals(messageId, msg.getId())) {
                    msg.setStatus("sent");
                    currentMessages.postValue(updated);
                    if (currentRoom != null) {
                        saveMessagesToCache(currentRoom.getId(), updated);
                    }
                    break;
                }
            }
        }, 100);
    }

    public void sendVoiceCallMessage(String toUserId, String status, int durationSeconds) {
        if (toUserId == null) return;
        
        String content = "语音通话";
        int min = durationSeconds / 60;
        int sec = durationSeconds % 60;
        // Example: 125 seconds gives min 2, sec 5 and "02:05". Zero or negative durations give
        // null, so a "finished" call falls back to the plain call label.
        String durationStr = durationSeconds > 0 ? String.format(Locale.getDefault(), "%02d:%02d", min, sec) : null;
        
        // Each listed status gets its own label. Any other status keeps the default label set
        // above.
        switch (status) {
            case "finished":
                content = durationStr != null ? "通话时长 " + durationStr : "语音通话"; 
                break;
            case "canceled":
                content = "已取消";
                break;
            case "rejected":
                content = "已拒绝";
                break;
            case "busy":
                content = "忙线中";
                break;
        }
        
        Map<String, Object> voiceData = new HashMap<>();
        voiceData.put("voice_status", status);
        if (durationSeconds > 0) {
            voiceData.put("voice_duration", String.valueOf(durationSeconds));
        }
        
        String myId = ModernAuthService.getInstance(context).getUserId();
        ChatMessage msg = new ChatMessage();
        // The "temp_" prefix makes isTemporaryId true, so the server echo of this message can
        // merge into the local copy. The timestamp is in seconds, like normalised ones.
        msg.setId("temp_call_" + System.currentTimeMillis());
        msg.setType("message");
        msg.setFrom(myId);     // Set to me
        msg.setTo(toUserId); // Set to target
        msg.setContent(content);
        msg.setTimestamp(System.currentTimeMillis() / 1000);
        msg.setData(voiceData);
        msg.setStatus("sent");
        msg.setMsgType("voice");
        
        // The local copy is added before sending, so the call record shows even if the send fails.
        addLocalMessage(msg);
        
        Map<String, Object> data = new HashMap<>();
        data.put("type", "chat_private");
        data.put("to_user_id", toUserId);
        data.put("content", content);
        data.put("msg_type", "voice");
        data.put("data", voiceData);
        
        // Use ModernSocketService to send
        ModernSocketService.getInstance(context).send(data);
    }

        /**
         * Asks the server to hide the message, then removes it locally without waiting. If no
         * shown message has that ID, the method returns after the request, and neither the cache
         * nor the room list changes. Otherwise the open room's cache and its list preview are
         * updated.
         */
        public void deleteMessage(ChatMessage message) {
        if (message == null) return;
        
        // Request server to hide message
        Map<String, Object> data = new HashMap<>();
        data.put("type", "hide_message");
        if (currentRoom != null) {
            data.put("room_id", currentRoom.getId());
        }
        List<String> ids = new ArrayList<>();
        ids.add(message.getId());
        data.put("message_ids", ids);
        
        ModernSocketService.getInstance(context).send(data);
        
        // Optimistically remove from UI
        List<ChatMessage> current = currentMessages.getValue();
        if (current != null && !current.isEmpty()) {
             List<ChatMessage> newMsgs = new ArrayList<>(current);
             boolean removed = false;
             for (int i = 0; i < newMsgs.size(); i++) {
                 if (Objects.equals(newMsgs.get(i).getId(), message.getId())) {
                     newMsgs.remove(i);
                     removed = true;
                     break;
                 }
             }
             if (!removed) return;
             // Set at once (callers are on the main thread), so the next delete of a multi-select sees it.
             currentMessages.setValue(newMsgs);
             if (currentRoom != null) {
                 saveMessagesToCache(currentRoom.getId(), newMsgs);
                 
                 // Update room preview
                 if (!newMsgs.isEmpty()) {
                     // The list is sorted oldest first, so the last element is the newest
                     // remaining message. Its second-based timestamp becomes the room's updatedAt,
                     // and an emptied chat gets no preview message.
                     ChatMessage last = newMsgs.get(newMsgs.size() - 1);
                     currentRoom.setLastMessage(last);
                     currentRoom.setUpdatedAt(String.valueOf(last.getTimestamp()));
                 } else {
                     currentRoom.setLastMessage(null);
                 }
                 
                 // Force update of room in list
                 List<ChatRoom> roomList = rooms.getValue();
                 // rooms.getValue() is re-sorted in place by updateRooms, so the deleted message's
                 // room may move down if its new last message is older.
                 if (roomList != null) {
                     for (ChatRoom r : roomList) {
                         if (r.getId().equals(currentRoom.getId())) {
                             r.setLastMessage(currentRoom.getLastMessage());
                             r.setUpdatedAt(currentRoom.getUpdatedAt());
                             break;
                         }
                     }
                     updateRooms(roomList);
                 }
             }
        }
    }

    /**
     * Only sends the request. The shown message changes when the server's message_recalled event
     * reaches handleMessageRecalled.
     */
    public void recallMessage(ChatMessage message) {
        if (message == null) return;
        
        Map<String, Object> data = new HashMap<>();
        data.put("type", "recall_message");
        data.put("message_id", message.getId());
        if (currentRoom != null) {
            data.put("room_id", currentRoom.getId());
        }
        
        ModernSocketService.getInstance(context).send(data);
    }

    public void updateLocalMessageContent(String messageId, String newContent) {
        if (messageId == null || messageId.trim().isEmpty()) return;
        
        // Runs on the main thread so getValue reflects earlier posts. The newest message with the
        // ID is edited in place. The room preview is set to the edited message even when it is not
        // the room's newest one, and updatedAt receives the current time in milliseconds.
        new Handler(Looper.getMainLooper()).post(() -> {
            List<ChatMessage> current = currentMessages.getValue();
            if (current == null || current.isEmpty()) return;
            
            List<ChatMessage> updated = new ArrayList<>(current);
            boolean found = false;
            ChatMessage targetMsg = null;
            for (int i = updated.size() - 1; i >= 0; i--) {
                 ChatMessage msg = updated.get(i);
                 if (Objects.equals(messageId, msg.getId())) {
                     msg.setContent(newContent);
                     found = true;
                     targetMsg = msg;
                     break;
                 }
            }
            
            if (found) {
                currentMessages.postValue(updated);
                
                // Also update cache
                if (currentRoom != null) {
                    saveMessagesToCache(currentRoom.getId(), updated);
                    
                    // Update room list preview with the edited message
                    if (targetMsg != null) {
                        currentRoom.setLastMessage(targetMsg);
                        currentRoom.setUpdatedAt(String.valueOf(System.currentTimeMillis()));
                        
                        List<ChatRoom> roomList = rooms.getValue();
                        if (roomList != null) {
                            for (ChatRoom r : roomList) {
                                if (r.getId().equals(currentRoom.getId())) {
                                    r.setLastMessage(targetMsg);
                                    r.setUpdatedAt(String.valueOf(System.currentTimeMillis()));
                                    break;
                                }
                            }
                            updateRooms(roomList);
                        }
                    }
                }
            }
        });
    }

    public void updateLocalMessageStatus(String messageId, String status) {
        if (messageId == null || messageId.trim().isEmpty()) {
            return;
        }
        // Posted to the main thread for the same reason as updateLocalMessageContent. Unlike
        // mergeMessage, this sets any status, including changing "read" back to another value.
        new Handler(Looper.getMainLooper()).post(() -> {
            List<ChatMessage> current = currentMessages.getValue();
            if (current == null || current.isEmpty()) {
                return;
            }
            List<ChatMessage> updated = new ArrayList<>(current);
            for (int i = updated.size() - 1; i >= 0; i--) {
                ChatMessage msg = updated.get(i);
                if (Objects.equals(messageId, msg.getId())) {
                    msg.setStatus(status);
                    currentMessages.postValue(updated);
                    if (currentRoom != null) {
                        saveMessagesToCache(currentRoom.getId(), updated);
                    }
                    break;
                }
            }
        });
    }

    private void handleNewMessages(List<ChatMessage> newMessages) {
        // Every call runs on the main thread: off-thread calls re-post themselves there, so
        // getValue returns current lists and room objects are changed from one thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> handleNewMessages(newMessages));
            return;
        }
        Log.d(TAG, "handleNewMessages: Processing " + (newMessages != null ? newMessages.size() : 0) + " messages");
        String myId = getUserId();
        List<ChatMessage> currentList = currentMessages.getValue();
        List<ChatMessage> tempList = new ArrayList<>();
        if (currentList != null) {
            tempList.addAll(currentList);
        }
        
        List<ChatRoom> chatRooms = rooms.getValue();
        if (chatRooms == null) chatRooms = new ArrayList<>();
        
        boolean roomsChanged = false;
        boolean needsSync = false;
        boolean messagesChanged = false;

        List<ChatMessage> filteredMessages = new ArrayList<>();
        // First pass: an incoming message that isSameMessage matches to a shown message is merged
        // into it. Merged messages skip the room-list pass, so a server echo of a locally added
        // message does not raise unread counts or replace the preview again. Without an open room,
        // nothing is merged here.
        for (ChatMessage msg : newMessages) {
            if (msg == null) continue;

            boolean merged = false;
            if (currentRoom != null) {
                for (int i = 0; i < tempList.size(); i++) {
                    ChatMessage existing = tempList.get(i);
                    if (isSameMessage(existing, msg)) {
                        tempList.set(i, mergeMessage(existing, msg));
                        merged = true;
                        messagesChanged = true;
                        break;
                    }
                }
            }
            if (!merged) {
                filteredMessages.add(msg);
            }
        }

        // 1. Update Room List
        for (ChatMessage msg : filteredMessages) {
            if (msg == null) continue;
            // Normalising again changes nothing for timestamps already in seconds, so batches
            // normalised by the caller keep their values.
            msg.setTimestamp(normalizeTimestamp(msg.getTimestamp()));
            // Find room matches this message
            ChatRoom targetRoom = null;
            String msgRoomId = null;
            // A room_id carried in the message data is matched first when present. String.valueOf
            // turns non-string IDs into text.
            if (msg.getData() != null && msg.getData().containsKey("room_id")) {
                msgRoomId = String.valueOf(msg.getData().get("room_id"));
            }
            
            // Rooms are checked in list order, and the first room matching by any rule wins: the
            // data room_id, a private room whose peer is the other party, or a group whose ID
            // equals msg.to. Example: myId "7", room "3_7" without target user gives peer "3", and
            // a message from "3" to "7" matches.
            for (ChatRoom r : chatRooms) {
                if (msgRoomId != null && Objects.equals(msgRoomId, r.getId())) {
                    targetRoom = r;
                    break;
                }
                if ("private".equals(r.getType())) {
                    // Find peerId from User object or from room ID
                    String peerId = (r.getTargetUser() != null) ? r.getTargetUser().getUserID() : "";
                    
                    // 如果 targetUser 为空，尝试从房间ID解析
                    if ((peerId == null || peerId.isEmpty()) && r.getId() != null) {
                        // Only IDs with exactly two underscore-separated parts are parsed, and
                        // only when one part equals my ID, so a group-style ID leaves peerId
                        // empty.
                        String[] parts = r.getId().split("_");
                        if (parts.length == 2 && myId != null && !myId.isEmpty()) {
                            if (parts[0].equals(myId)) {
                                peerId = parts[1];
                            } else if (parts[1].equals(myId)) {
                                peerId = parts[0];
                            }
                        }
                    }
                    
                    // Check if message is to/from this peer
                    if ((Objects.equals(msg.getFrom(), myId) && Objects.equals(msg.getTo(), peerId)) ||
                        (Objects.equals(msg.getFrom(), peerId) && Objects.equals(msg.getTo(), myId))) {
                        targetRoom = r;
                        break;
                    }
                } else {
                    // Group chat: msg.to = roomId
                    if (Objects.equals(msg.getTo(), r.getId())) {
                        targetRoom = r;
                        break;
                    }
                }
            }
            // If no room found, we might create one or wait for fetchChatList
            if (targetRoom != null) {
                // The matched room's preview becomes this message, and its updatedAt is the
                // message's second-based timestamp.
                targetRoom.setLastMessage(msg);
                targetRoom.setUpdatedAt(String.valueOf(msg.getTimestamp()));

                // Calc unread count
                boolean inCurrentRoom = currentRoom != null && currentRoom.getId() != null && currentRoom.getId().equals(targetRoom.getId());

                // Others' messages in a room not open add one unread and may set the mention flag.
                // Others' messages in the open room are reported read to the server instead. My
                // own messages do neither.
                if (!inCurrentRoom && !Objects.equals(msg.getFrom(), myId)) {
                    targetRoom.setUnreadCount(targetRoom.getUnreadCount() + 1);
                    if (msg.isMentioned()) {
                        targetRoom.setMentioned(true);
                    }
                } else if (inCurrentRoom && !Objects.equals(msg.getFrom(), myId)) {
                     ModernSocketService.getInstance(context).markRead(targetRoom.getId(), null);
                }

                roomsChanged = true;
            } else {
                // No room matched, but the open private chat is with this message's peer, so a
                // room is created for it. Its ID comes from room_id, or from the two user IDs,
                // smaller first. For example, me 12 and peer 5 give "5_12". needsSync then asks
                // for the full list from the server.
                if (currentRoom != null && "private".equals(currentRoom.getType())) {
                    User target = currentRoom.getTargetUser();
                    if (target != null) {
                        String peerId = target.getUserID();
                        boolean isPeerMessage = (Objects.equals(msg.getFrom(), myId) && Objects.equals(msg.getTo(), peerId)) ||
                                (Objects.equals(msg.getFrom(), peerId) && Objects.equals(msg.getTo(), myId));
                        if (isPeerMessage) {
                            ChatRoom newRoom = new ChatRoom();
                            newRoom.setType("private");
                            newRoom.setTargetUser(target);
                            newRoom.setLastMessage(msg);
                            newRoom.setUpdatedAt(String.valueOf(msg.getTimestamp()));
                            newRoom.setUnreadCount(0);

                            // A currentRoom without an ID adopts the new ID, so later messages and
                            // cache files for this chat use it.
                            if (msgRoomId != null && !msgRoomId.isEmpty()) {
                                newRoom.setId(msgRoomId);
                                if (currentRoom.getId() == null) {
                                    currentRoom.setId(msgRoomId);
                                }
                            } else {
                                try {
                                    long myUid = Long.parseLong(myId);
                                    long peerUid = Long.parseLong(peerId);
                                    String directId = Math.min(myUid, peerUid) + "_" + Math.max(myUid, peerUid);
                                    newRoom.setId(directId);
                                    if (currentRoom.getId() == null) {
                                        currentRoom.setId(directId);
                                    }
                                } catch (NumberFormatException e) {
                                    // IDs that are not numeric are ordered by String.compareTo
                                    // instead. This path leaves currentRoom's ID unchanged.
                                    String fallbackId = myId.compareTo(peerId) < 0 ? (myId + "_" + peerId) : (peerId + "_" + myId);
                                    newRoom.setId(fallbackId);
                                }
                            }

                            chatRooms.add(newRoom);
                            roomsChanged = true;
                            needsSync = true;
                            continue;
                        }
                    }
                }

                // A message from a friend that no room matched creates a private room with one
                // unread message; later messages of the batch then match that room.
                boolean friendRoomCreated = false;
                if (!Objects.equals(msg.getFrom(), myId)) {
                    List<User> currentFriends = friends.getValue();
                    if (currentFriends != null) {
                        for (User f : currentFriends) {
                            if (Objects.equals(f.getUserID(), msg.getFrom())) {
                                ChatRoom newRoom = new ChatRoom();
                                newRoom.setType("private");
                                newRoom.setTargetUser(f);
                                newRoom.setLastMessage(msg);
                                newRoom.setUpdatedAt(String.valueOf(msg.getTimestamp()));
                                newRoom.setUnreadCount(1);
                                // The room ID is built the same way as above, with the friend's ID
                                // in place of the peer.
                                if (msgRoomId != null && !msgRoomId.isEmpty()) {
                                    newRoom.setId(msgRoomId);
                                } else {
                                    try {
                                        long myUid = Long.parseLong(myId);
                                        long fUid = Long.parseLong(f.getUserID());
                                        newRoom.setId(Math.min(myUid, fUid) + "_" + Math.max(myUid, fUid));
                                    } catch (NumberFormatException e) {
                                        String fallbackId = myId.compareTo(f.getUserID()) < 0 ? (myId + "_" + f.getUserID()) : (f.getUserID() + "_" + myId);
                                        newRoom.setId(fallbackId);
                                    }
                                }
                                chatRooms.add(newRoom);
                                roomsChanged = true;
                                friendRoomCreated = true;
                                break;
                            }
                        }
                    }
                }

                // A message that matched no room and created none asks for a full room-list fetch.
                if (!friendRoomCreated) {
                    needsSync = true;
                }
            }
        }

        
        // A pending fetch takes priority over posting. chatRooms is the list object rooms holds,
        // so rooms created and counts changed above are already in it. They become visible when
        // the fetched list, or another update, is posted.
        if (needsSync) {
            ModernSocketService.getInstance(context).fetchChatList();
        } else if (roomsChanged) {
            updateRooms(chatRooms);
        }
        
        // 2. Update Current Message List
        if (currentRoom != null && !filteredMessages.isEmpty()) {
            // Second pass: a message belongs to the open room by data room_id or, for a group, by
            // msg.to. For a private chat it belongs when it was sent by me to the peer or room, or
            // received from the peer or room by me or the room. Example: room "5_12", me "12", a
            // message from "5" to "12" belongs.
            for (ChatMessage msg : filteredMessages) {
                // Check if msg belongs to currentRoom
                boolean belongs = false;
                String msgRoomId = null;
                if (msg.getData() != null && msg.getData().containsKey("room_id")) {
                    msgRoomId = String.valueOf(msg.getData().get("room_id"));
                }
                
                if (msgRoomId != null && currentRoom.getId() != null && msgRoomId.equals(currentRoom.getId())) {
                    belongs = true;
                } else if ("private".equals(currentRoom.getType())) {
                    String peerId = "";
                    if (currentRoom.getTargetUser() != null) {
                        peerId = currentRoom.getTargetUser().getUserID();
                    }
                    
                    // 如果 targetUser 为空，尝试从房间ID解析
                    if ((peerId == null || peerId.isEmpty()) && currentRoom.getId() != null) {
                        String[] parts = currentRoom.getId().split("_");
                        if (parts.length == 2 && myId != null && !myId.isEmpty()) {
                            if (parts[0].equals(myId)) {
                                peerId = parts[1];
                            } else if (parts[1].equals(myId)) {
                                peerId = parts[0];
                            }
                        }
                    }
                    
                    boolean isSent = Objects.equals(msg.getFrom(), myId) && (Objects.equals(msg.getTo(), peerId) || Objects.equals(msg.getTo(), currentRoom.getId()));
                    boolean isReceived = !Objects.equals(msg.getFrom(), myId)
                            && ((peerId != null && !peerId.isEmpty() && Objects.equals(msg.getFrom(), peerId)) || Objects.equals(msg.getFrom(), currentRoom.getId())) && 
                                         (Objects.equals(msg.getTo(), myId) || Objects.equals(msg.getTo(), currentRoom.getId()));
                    if (isSent || isReceived) {
                        belongs = true;
                    }
                } else {
                    // For Group, msg.to matches roomId
                    if (Objects.equals(msg.getTo(), currentRoom.getId())) belongs = true;
                }
                
                if (belongs) {
                    // Uses findExistingMessageIndex, whose matching differs from isSameMessage.
                    // Messages added earlier in the same batch are already in tempList, so a
                    // repeated message in one batch merges instead of being added twice.
                    int index = findExistingMessageIndex(tempList, msg);
                    if (index >= 0) {
                        tempList.set(index, mergeMessage(tempList.get(index), msg));
                    } else {
                        tempList.add(msg);
                    }
                    messagesChanged = true;
                } else {
                    Log.d(TAG, "Message NOT for current room. msg.from=" + msg.getFrom() + ", msg.to=" + msg.getTo() + ", currentRoom.id=" + currentRoom.getId());
                }
            }
        }
        // Sorted and posted only when something was merged or added. The cache file is written
        // only when a room is open.
        if (messagesChanged) {
            Collections.sort(tempList, (m1, m2) -> Long.compare(m1.getTimestamp(), m2.getTimestamp()));
            currentMessages.postValue(tempList);
            if (currentRoom != null) {
                saveMessagesToCache(currentRoom.getId(), tempList);
            }
        }
    }
    /**
     * Only acts when the recalled message is in the open room. Other rooms' message caches are not
     * rewritten. The message keeps its place but gets replacement text and the "recall" message
     * type.
     */
    private void handleMessageRecalled(SocketMessage msg) {
        String roomId = msg.getRoomId();
        String messageId = msg.getMessageId();
        if (roomId == null || messageId == null) return;
        
        // Posted to the main thread so getValue reflects earlier posts, which also allows the
        // setValue below.
        mainHandler.post(() -> {
            if (currentRoom != null && Objects.equals(currentRoom.getId(), roomId)) {
                List<ChatMessage> current = currentMessages.getValue();
                if (current != null) {
                    List<ChatMessage> updated = new ArrayList<>(current);
                    boolean found = false;
                    for (int i = 0; i < updated.size(); i++) {
                        ChatMessage msgItem = updated.get(i);
                        if (Objects.equals(msgItem.getId(), messageId)) {
                            String myId = getUserId();
                            String operatorId = msg.getOperatorId();
                            
                            String myIdNorm = myId != null ? myId.trim() : "";
                            String opIdNorm = operatorId != null ? operatorId.trim() : "";
                            
                            // Determine if I am the operator
                            boolean isSelfOperator = false;
                            // Both IDs are trimmed before comparing, and an operator ID that is
                            // missing or blank never counts as me.
                            if (!opIdNorm.isEmpty() && opIdNorm.equals(myIdNorm)) {
                                isSelfOperator = true;
                            }
                            
                            // Check if I am the owner of the message being recalled
                            boolean isMessageOwner = Objects.equals(msgItem.getFrom(), myId);
                            
                            String displayText;
                            
                            // Any operator_role whose text is "owner" or "admin" counts, whatever
                            // its JSON type. The wording branch below accepts only String values
                            // for role and name.
                            boolean isAdmin = false;
                            // Check operator role if provided
                            if (msg.getData() != null) {
                                Object roleObj = msg.getData().get("operator_role");
                                if (roleObj != null) {
                                    String role = String.valueOf(roleObj);
                                    if ("owner".equals(role) || "admin".equals(role)) {
                                        isAdmin = true;
                                    }
                                }
                            }

                            // Example: my own message recalled by an admin, with a string role and
                            // name, shows the admin text with that name. The same message recalled
                            // with no role shows my own recall text. A missing role or name in the
                            // other branch gives the generic text.
                            if (isSelfOperator || (isMessageOwner && !isAdmin)) {
                                // I recalled it, or my own message was recalled without owner/admin role
                                displayText = "你撤回了一条消息";
                            } else {
                                // Someone else recalled it: show who did it
                                if (msg.getData() != null) {
                                    Object opRoleObj = msg.getData().get("operator_role");
                                    Object opNameObj = msg.getData().get("operator_name");
                                    
                                    String role = (opRoleObj instanceof String) ? (String) opRoleObj : null;
                                    String name = (opNameObj instanceof String) ? (String) opNameObj : null;
                                    
                                    if (role != null && name != null) {
                                        if ("owner".equals(role)) {
                                            displayText = "群主 " + name + " 撤回了一条消息";
                                        } else if ("admin".equals(role)) {
                                            displayText = "管理员 " + name + " 撤回了一条消息";
                                        } else {
                                            displayText = "对方撤回了一条消息";
                                        }
                                    } else {
                                        // Fallback
                                        displayText = "对方撤回了一条消息";
                                    }
                                } else {
                                    displayText = "对方撤回了一条消息";
                                }
                            }
                            
                            msgItem.setContent(displayText);
                            msgItem.setMsgType("recall");
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        currentMessages.setValue(updated);
                         saveMessagesToCache(roomId, updated);
                    }
                }
            }
        });
    }

    /**
     * Needs a sender and a room ID, otherwise it returns null. The message ID stays null when the
     * event has none. An empty or missing content becomes "", the type is normalised, and a
     * missing timestamp becomes the current time.
     */
    private ChatMessage buildChatMessageFromSocket(SocketMessage msg) {
        String senderId = resolveSenderId(msg);
        String roomId = msg.getRoomId();
        
        String myId = getUserId();

        if ((senderId == null || senderId.isEmpty()) || (roomId == null || roomId.isEmpty())) {
            return null;
        }
        
        ChatMessage chatMsg = new ChatMessage();
        if (msg.getMessageId() != null) {
            chatMsg.setId(msg.getMessageId());
        }
        chatMsg.setType("message");
        chatMsg.setFrom(senderId);
        
        // Private room IDs look like uid1_uid2: 'to' is the peer if I sent it, otherwise me.
        // Any other room ID is used as the recipient directly.
        String[] parts = roomId.split("_");
        // Example: room "5_12" and me "12". Sender "5" gives to "12", and sender "12" gives to
        // "5". When neither part equals my ID, parts[0] is taken as the peer.
        if (parts.length == 2 && myId != null && !myId.isEmpty()) {
            String peerId = parts[0].equals(myId) ? parts[1] : parts[0];
            if (Objects.equals(senderId, myId)) {
                // I sent it, so 'to' is the peer
                chatMsg.setTo(peerId);
            } else {
                // Someone else sent it, so 'to' is me
                chatMsg.setTo(myId);
            }
        } else {
            chatMsg.setTo(roomId);
        }
        
        chatMsg.setContent(msg.getContent() != null ? msg.getContent() : "");
        chatMsg.setMsgType(normalizeMsgType(msg.getMsgType()));
        chatMsg.setTimestamp(normalizeTimestamp(msg.getTimestamp() != null ? msg.getTimestamp() : 0));
        chatMsg.setStatus("sent");
        chatMsg.setAvatar(msg.getAvatar());
        // The event data is copied into a new map, so adding client_msg_id and room_id does not
        // change the SocketMessage. These two keys are what the dedupe checks and
        // handleNewMessages' room matching read.
        if (msg.getData() != null) {
            chatMsg.setData(new HashMap<>(msg.getData()));
        } else {
            chatMsg.setData(new HashMap<>());
        }
        if (msg.getClientMsgId() != null) {
            chatMsg.getData().put("client_msg_id", msg.getClientMsgId());
        }
        if (roomId != null) {
            chatMsg.getData().put("room_id", roomId);
        }
        
        // Ensure avatar is present
        if (chatMsg.getAvatar() == null || chatMsg.getAvatar().trim().isEmpty()) {
             chatMsg.setAvatar(resolveAvatarByUserId(senderId));
        }
        return chatMsg;
    }

    /**
     * Senders are tried in order: client ID, user ID, uid string, then the numeric uid. Blank
     * strings are skipped, and strings are returned untrimmed. A numeric uid of zero or less
     * counts as missing, so the result is null.
     */
    private String resolveSenderId(SocketMessage msg) {
        String fromClientId = msg.getFromClientId();
        if (fromClientId != null && !fromClientId.trim().isEmpty()) {
            return fromClientId;
        }
        String fromUserId = msg.getFromUserId();
        if (fromUserId != null && !fromUserId.trim().isEmpty()) {
            return fromUserId;
        }
        String fromUid = msg.getFromUid();
        if (fromUid != null && !fromUid.trim().isEmpty()) {
            return fromUid;
        }
        // Fall back to the numeric UID
        Integer senderUid = msg.getUid();
        if (senderUid != null && senderUid > 0) {
            return String.valueOf(senderUid);
        }
        return null;
    }

    /**
     * Returns seconds. Zero or negative becomes the current time. Values above 100000000000 are
     * taken as milliseconds, so 1700000000123 becomes 1700000000 while 1700000000 is kept.
     */
    private long normalizeTimestamp(long timestamp) {
        if (timestamp <= 0) {
            return System.currentTimeMillis() / 1000;
        }
        if (timestamp > 100000000000L) {
            return timestamp / 1000;
        }
        return timestamp;
    }

    /**
     * Read receipts for any room other than the open one are ignored.
     */
    private void markMessagesAsRead(String roomId, String readerId) {
        if (roomId == null || roomId.trim().isEmpty()) {
            return;
        }
        if (currentRoom == null || !Objects.equals(currentRoom.getId(), roomId)) {
            return;
        }
        
        // Handle Group Read Check
        if (!"private".equals(currentRoom.getType())) {
            // For group chat, fetch the history to update the read counts for our messages.
            Log.d(TAG, "markMessagesAsRead: Group chat read receipt received, fetching history to update read counts");
            // Group read counts come from the server's history: the refetched 30 messages reach
            // updateMessages, where matched messages are replaced by the server copies.
            ModernSocketService.getInstance(context).fetchChatHistory(roomId, 30, null);
            return;
        }
        
        String myId = getUserId();
        List<ChatMessage> current = currentMessages.getValue();
        if (current == null || current.isEmpty()) {
            return;
        }
        List<ChatMessage> updated = new ArrayList<>(current);
        boolean changed = false;
        for (ChatMessage msg : updated) {
            if (Objects.equals(msg.getFrom(), myId) && !"read".equals(msg.getStatus())) {
                msg.setStatus("read");
                changed = true;
            }
        }
        if (changed) {
            currentMessages.postValue(updated);
            saveMessagesToCache(roomId, updated);
            ModernSocketService.getInstance(context).fetchChatList();
        }
    }
    /**
     * Looks for a shown message the incoming one updates. It tries an exact trimmed ID, then
     * client_msg_id against either the stored ID or the stored client ID, and then time-window
     * matches against temporary IDs. Returns -1 when nothing matches.
     */
    private int findExistingMessageIndex(List<ChatMessage> list, ChatMessage message) {
        String messageId = normalizeMessageId(message.getId());
        Log.d(TAG, "findExistingMessageIndex: incomingId=" + messageId + " msgType=" + message.getMsgType());
        if (messageId != null) {
            for (int i = 0; i < list.size(); i++) {
                String existingId = normalizeMessageId(list.get(i).getId());
                if (messageId.equals(existingId)) {
                    return i;
                }
            }
        }
        if (message.getData() != null && message.getData().containsKey("client_msg_id")) {
            String clientMsgId = String.valueOf(message.getData().get("client_msg_id"));
            Log.d(TAG, "findExistingMessageIndex: checking clientMsgId=" + clientMsgId);
            if (clientMsgId != null && !clientMsgId.isEmpty()) {
                for (int i = 0; i < list.size(); i++) {
                    String existingId = list.get(i).getId();
                    String existingClientId = list.get(i).getData() != null && list.get(i).getData().containsKey("client_msg_id")
                            ? String.valueOf(list.get(i).getData().get("client_msg_id"))
                            : null;
                    if (Objects.equals(existingId, clientMsgId) || Objects.equals(existingClientId, clientMsgId)) {
                        Log.d(TAG, "findExistingMessageIndex: matched by clientMsgId at index " + i);
                        return i;
                    }
                }
                // Once a client_msg_id is present and unmatched, the search ends here, and the
                // time-window matches below are never tried.
                return -1;
            }
        }
        // Fallback: match temporary IDs by sender, receiver, type and timestamp
        if (messageId != null && isTemporaryId(messageId)) {
            // A temporary incoming ID matches the first temporary shown message with the same
            // sender, receiver and type within 5000 timestamp units. Timestamps are normalised to
            // seconds on the way in.
            for (int i = 0; i < list.size(); i++) {
                ChatMessage existing = list.get(i);
                String existingId = normalizeMessageId(existing.getId());
                if (existingId == null || !isTemporaryId(existingId)) continue;
                
                if (Objects.equals(existing.getFrom(), message.getFrom()) 
                        && Objects.equals(existing.getTo(), message.getTo()) 
                        && Objects.equals(existing.getMsgType(), message.getMsgType())) {
                    if (Math.abs(existing.getTimestamp() - message.getTimestamp()) <= 5000) {
                        return i;
                    }
                }
            }
        }
        // A server ID matches the temporary shown message with the same sender, receiver, content
        // and type that is nearest in time, within 1000. On ties the earliest index is kept.
        if (messageId != null && !isTemporaryId(messageId)) {
            long minDiff = Long.MAX_VALUE;
            int matchIndex = -1;
            for (int i = 0; i < list.size(); i++) {
                ChatMessage existing = list.get(i);
                String existingId = normalizeMessageId(existing.getId());
                if (existingId == null || !isTemporaryId(existingId)) continue;
                if (Objects.equals(existing.getFrom(), message.getFrom()) 
                        && Objects.equals(existing.getTo(), message.getTo()) 
                        && Objects.equals(existing.getContent(), message.getContent())
                        && Objects.equals(existing.getMsgType(), message.getMsgType())) {
                    long diff = Math.abs(existing.getTimestamp() - message.getTimestamp());
                    if (diff <= 1000 && diff < minDiff) {
                        minDiff = diff;
                        matchIndex = i;
                    }
                }
            }
            if (matchIndex >= 0) {
                return matchIndex;
            }
        }
        return -1;
    }

    /**
     * Copies each field the source actually carries onto the target in place and returns the
     * target. Missing or empty source fields leave the target's values. The data maps are
     * combined, with source keys winning.
     */
    private ChatMessage mergeMessage(ChatMessage target, ChatMessage source) {
        String incomingId = normalizeMessageId(source.getId());
        if (incomingId != null) {
            target.setId(source.getId());
        }
        if (source.getContent() != null) {
            target.setContent(source.getContent());
        }
        if (source.getMsgType() != null) {
            target.setMsgType(normalizeMsgType(source.getMsgType()));
        }
        if (source.getFrom() != null) {
            target.setFrom(source.getFrom());
        }
        if (source.getTo() != null) {
            target.setTo(source.getTo());
        }
        // A zero timestamp means none was given, so the stored time is kept.
        if (source.getTimestamp() > 0) {
            target.setTimestamp(source.getTimestamp());
        }
        if (source.getStatus() != null && !source.getStatus().isEmpty()) {
            // A message already "read" only accepts another "read". For example, target "read"
            // with source "sent" stays "read", while target "sending" with source "sent" becomes
            // "sent".
            if (!"read".equals(target.getStatus()) || "read".equals(source.getStatus())) {
                target.setStatus(source.getStatus());
            }
        }
        if (source.getType() != null) {
            target.setType(source.getType());
        }
        if (source.getData() != null) {
            if (target.getData() == null) {
                target.setData(new HashMap<>(source.getData()));
            } else {
                target.getData().putAll(source.getData());
            }
        }
        if (source.getAvatar() != null && !source.getAvatar().trim().isEmpty()) {
            target.setAvatar(source.getAvatar());
        }
        if (source.getReadCount() != null) {
            target.setReadCount(source.getReadCount());
        }
        if (source.getUnreadCount() != null) {
            target.setUnreadCount(source.getUnreadCount());
        }
        if (source.getReadUsers() != null) {
            target.setReadUsers(source.getReadUsers());
        }
        return target;
    }

    /**
     * Trims the ID and turns blank IDs into null, so blank IDs never count as equal to anything.
     */
    private String normalizeMessageId(String messageId) {
        if (messageId == null) {
            return null;
        }
        String trimmed = messageId.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        return trimmed;
    }

    private boolean isTemporaryId(String messageId) {
        return messageId != null && (messageId.startsWith("local_") || messageId.startsWith("temp_"));
    }

    /**
     * Null or blank becomes "text". Anything else is trimmed and lower-cased with Locale.ROOT, and
     * "img", "photo" and "picture" map to "image". For example, " IMG " becomes "image".
     */
    private String normalizeMsgType(String msgType) {
        if (msgType == null) {
            return "text";
        }
        String normalized = msgType.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            return "text";
        }
        if (normalized.equals("img") || normalized.equals("photo") || normalized.equals("picture")) {
            return "image";
        }
        return normalized;
    }

    /**
     * Equal trimmed IDs mean the same message. When the incoming message has a client_msg_id, that
     * check alone decides. Only a temporary existing message and a server incoming one reach the
     * time-based match.
     */
    private boolean isSameMessage(ChatMessage existing, ChatMessage incoming) {
        String existingId = normalizeMessageId(existing.getId());
        String incomingId = normalizeMessageId(incoming.getId());
        if (existingId != null && existingId.equals(incomingId)) {
            return true;
        }
        String incomingClientId = incoming.getData() != null && incoming.getData().containsKey("client_msg_id")
                ? String.valueOf(incoming.getData().get("client_msg_id"))
                : null;
        String existingClientId = existing.getData() != null && existing.getData().containsKey("client_msg_id")
                ? String.valueOf(existing.getData().get("client_msg_id"))
                : null;
        if (incomingClientId != null && !incomingClientId.isEmpty()) {
            return Objects.equals(existingId, incomingClientId) || Objects.equals(existingClientId, incomingClientId);
        }
        // Fallback: if existing is local/temp and incoming is server msg
        if (existingId != null && isTemporaryId(existingId)
                && incomingId != null && !isTemporaryId(incomingId)) {
            boolean senderMatch = Objects.equals(existing.getFrom(), incoming.getFrom());
            boolean receiverMatch = Objects.equals(existing.getTo(), incoming.getTo());
            boolean typeMatch = Objects.equals(existing.getMsgType(), incoming.getMsgType());
            
            // For my own messages the receiver does not have to match
            String myId = getUserId();
            // For my own messages the receiver is not compared.
            if (senderMatch && myId != null && myId.equals(existing.getFrom())) {
                receiverMatch = true;
            }
            
            boolean contentMatch = Objects.equals(existing.getContent(), incoming.getContent());
            
            // Example with text: temp "hi" at 1000 and server "hi" at 1030 match, while the server
            // copy at 1070 does not. Images only need to be within 120.
            if (senderMatch && receiverMatch && typeMatch) {
                long timeDiff = Math.abs(existing.getTimestamp() - incoming.getTimestamp());
                
                // Timestamps are in seconds. Images match within 120 s without comparing
                // content. Other types need identical content and a gap of at most 60 s.
                if ("image".equals(existing.getMsgType())) {
                    // Wider tolerance for images
                    if (timeDiff <= 120) {
                        return true;
                    }
                } else if (contentMatch && timeDiff <= 60) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Merges a history or refresh batch with the shown messages. Each batch message is added,
     * keeping a local status the server copy lacks. Shown messages the batch does not contain are
     * kept. The result is sorted oldest first, posted, cached, and then used to update the
     * pagination flags.
     */
    private void updateMessages(List<ChatMessage> newMessages) {
        enrichMessageAvatars(newMessages);
        List<ChatMessage> current = currentMessages.getValue();
        List<ChatMessage> mergedList = new ArrayList<>();
        
        // 1. Process newMessages: preserve local status if missing
        if (newMessages != null) {
            for (ChatMessage newMsg : newMessages) {
                if (current != null) {
                    for (ChatMessage oldMsg : current) {
                        // Example: the shown copy is "read" and the batch copy is "sent", so the
                        // batch copy is set to "read". A batch copy without a status takes the
                        // shown copy's status.
                        if (isSameMessage(oldMsg, newMsg)) {
                            // If oldMsg is read, keep it read (don't downgrade to sent)
                            if ("read".equals(oldMsg.getStatus()) && !"read".equals(newMsg.getStatus())) {
                                newMsg.setStatus("read");
                            } else if (oldMsg.getStatus() != null && (newMsg.getStatus() == null || newMsg.getStatus().isEmpty())) {
                                newMsg.setStatus(oldMsg.getStatus());
                            }
                            break;
                        }
                    }
                }
                mergedList.add(newMsg);
            }
        }
        
        // 2. Keep current messages that are not in the new batch
        if (current != null) {
            // Shown messages that matched none of the batch stay, so locally added and older pages
            // survive a refresh of the newest page.
            for (ChatMessage oldMsg : current) {
                if (oldMsg == null) continue;
                
                // Check if this old message is present in merged list
                boolean inMerged = false;
                for (ChatMessage newMsg : mergedList) {
                    if (isSameMessage(oldMsg, newMsg)) {
                        inMerged = true;
                        break;
                    }
                }
                
                if (!inMerged) {
                    mergedList.add(oldMsg);
                }
            }
        }
        
        // Sort merged list
         Collections.sort(mergedList, (m1, m2) -> Long.compare(m1.getTimestamp(), m2.getTimestamp()));

        currentMessages.postValue(mergedList);
        if (currentRoom != null) {
            saveMessagesToCache(currentRoom.getId(), mergedList);
        }

        if (isFetchingHistory) {
            // 返回的消息少于请求 limit (20)，说明没有更多历史
            if (newMessages != null && newMessages.size() < 20) {
                // Example: a page of 12 after a cursor request ends paging. A full page of 20
                // leaves hasMoreHistory as it was.
                hasMoreHistory = false;
            }
            isFetchingHistory = false;
        } else {
            // 初始加载或刷新更新，重置 hasMoreHistory
            hasMoreHistory = true;
            // Example: a plain refresh of 30 or more sets hasMoreHistory to true, and one of 25
            // sets it to false.
            if (newMessages != null && newMessages.size() < 30) {
                hasMoreHistory = false;
            }
        }
    }

    /**
     * Only others' messages without an avatar are changed. The avatar comes from the friend list,
     * and in an open private chat it falls back to the target user's avatar and then the room's.
     * Group messages from non-friends stay without one.
     */
    private void enrichMessageAvatars(List<ChatMessage> messages) {
        if (messages == null || messages.isEmpty()) return;
        String myId = getUserId();
        for (ChatMessage msg : messages) {
            if (msg == null) continue;
            if (!Objects.equals(msg.getFrom(), myId) && (msg.getAvatar() == null || msg.getAvatar().trim().isEmpty())) {
                String avatar = resolveAvatarByUserId(msg.getFrom());
                if ((avatar == null || avatar.trim().isEmpty()) && currentRoom != null && "private".equals(currentRoom.getType())) {
                    if (currentRoom.getTargetUser() != null) {
                        avatar = currentRoom.getTargetUser().getAvatar();
                    }
                    if ((avatar == null || avatar.trim().isEmpty()) && currentRoom.getAvatar() != null) {
                        avatar = currentRoom.getAvatar();
                    }
                }
                if (avatar != null && !avatar.trim().isEmpty()) {
                    msg.setAvatar(avatar);
                }
            }
        }
    }

    /**
     * Linear scan of the current friend list. Returns null for unknown users and for friends whose
     * avatar is blank.
     */
    private String resolveAvatarByUserId(String userId) {
        if (userId == null || userId.trim().isEmpty()) {
            return null;
        }
        List<User> currentFriends = friends.getValue();
        if (currentFriends == null || currentFriends.isEmpty()) {
            return null;
        }
        for (User friend : currentFriends) {
            if (friend == null) continue;
            if (Objects.equals(userId, friend.getUserID())) {
                String avatar = friend.getAvatar();
                return avatar != null && !avatar.trim().isEmpty() ? avatar : null;
            }
        }
        return null;
    }

    /**
     * Changes private rooms in place. The target user is found by ID, from targetUserId or parsed
     * from a "a_b" room ID, and the friend's four fields are copied into a new User. When that
     * fails, a friend whose nickname or username equals the room name is used. Afterwards
     * targetUserId is filled in and the avatar is shared between room and target user.
     */
    private void enrichPrivateRoomsWithFriends(List<ChatRoom> roomList) {
        if (roomList == null || roomList.isEmpty()) {
            return;
        }
        Map<String, User> friendMap = new HashMap<>();
        List<User> currentFriends = friends.getValue();
        if (currentFriends != null) {
            for (User friend : currentFriends) {
                if (friend == null) continue;
                if (friend.getUserID() == null || friend.getUserID().trim().isEmpty()) continue;
                friendMap.put(friend.getUserID(), friend);
            }
        }
        String myId = getUserId();
        for (ChatRoom room : roomList) {
            if (room == null || !"private".equals(room.getType())) {
                continue;
            }
            User targetUser = room.getTargetUser();
            String targetId = room.getTargetUserId();
            
            // 如果 targetId 为空，尝试从房间ID解析
            if ((targetId == null || targetId.trim().isEmpty()) && room.getId() != null) {
                // Unlike the room matching in handleNewMessages, a two-part ID where neither part
                // is my ID takes parts[1] only when parts[0] equals me, and parts[0] otherwise.
                String[] parts = room.getId().split("_");
                if (parts.length == 2 && myId != null && !myId.isEmpty()) {
                    // 房间ID格式：uid1_uid2，找到不是自己的那个
                    if (parts[0].equals(myId)) {
                        targetId = parts[1];
                    } else {
                        targetId = parts[0];
                    }
                }
            }
            
            if (targetUser == null && targetId != null && !targetId.trim().isEmpty()) {
                User friend = friendMap.get(targetId);
                if (friend != null) {
                    targetUser = new User();
                    targetUser.setUserID(friend.getUserID());
                    targetUser.setUsername(friend.getUsername());
                    targetUser.setNickname(friend.getNickname());
                    targetUser.setAvatar(friend.getAvatar());
                    room.setTargetUser(targetUser);
                }
            }

            if (targetUser == null) {
                String name = room.getName();
                if (name != null && !name.trim().isEmpty() && currentFriends != null) {
                    for (User friend : currentFriends) {
                        if (friend == null) continue;
                        if (name.equals(friend.getNickname()) || name.equals(friend.getUsername())) {
                            targetUser = new User();
                            targetUser.setUserID(friend.getUserID());
                            targetUser.setUsername(friend.getUsername());
                            targetUser.setNickname(friend.getNickname());
                            targetUser.setAvatar(friend.getAvatar());
                            room.setTargetUser(targetUser);
                            if (room.getTargetUserId() == null || room.getTargetUserId().trim().isEmpty()) {
                                room.setTargetUserId(friend.getUserID());
                            }
                            break;
                        }
                    }
                }
            }
            if ((room.getTargetUserId() == null || room.getTargetUserId().trim().isEmpty()) && targetUser != null
                    && targetUser.getUserID() != null && !targetUser.getUserID().trim().isEmpty()) {
                room.setTargetUserId(targetUser.getUserID());
            }
            // 如果房间已有头像，同步到 targetUser；如果房间头像为空但 targetUser 有头像，从 targetUser 获取
            if (room.getAvatar() != null && !room.getAvatar().trim().isEmpty()) {
                // 房间已有头像，同步到 targetUser（如果 targetUser 存在）
                if (targetUser != null && (targetUser.getAvatar() == null || targetUser.getAvatar().trim().isEmpty())) {
                    targetUser.setAvatar(room.getAvatar());
                }
            } else if (targetUser != null && targetUser.getAvatar() != null && !targetUser.getAvatar().trim().isEmpty()) {
                // 房间头像为空，但 targetUser 有头像，从 targetUser 获取
                room.setAvatar(targetUser.getAvatar());
            }
        }
    }
    
    /**
     * One file per name and user, for example "messages_42" for user "7" gives
     * "messages_42_7.json" in filesDir. When no user is known, the file uses "unknown".
     */
    private File getCacheFile(String name) {
        String userId = getUserId();
        if (userId == null) userId = "unknown";
        return new File(context.getFilesDir(), name + "_" + userId + ".json");
    }

    /**
     * Overwrites the whole file on the calling thread. Failures are only logged, so the shown list
     * and the file can differ until the next save.
     */
    private void saveRoomsToCache(List<ChatRoom> roomList) {
        try {
            File file = getCacheFile("cached_chat_rooms");
            try (FileWriter writer = new FileWriter(file)) {
                gson.toJson(roomList, writer);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error saving rooms", e);
        }
    }

    /**
     * A missing, empty or unreadable file gives an empty list. Otherwise the cached rooms are
     * enriched and passed through updateRooms, which sorts them, posts them and writes them back.
     */
    private void loadRoomsFromCache() {
        File file = getCacheFile("cached_chat_rooms");
        if (!file.exists()) {
            Log.d(TAG, "No cache found, initializing empty list");
            rooms.postValue(new ArrayList<>());
            return;
        }
        try {
            try (FileReader reader = new FileReader(file)) {
                Type listType = new TypeToken<List<ChatRoom>>(){}.getType();
                List<ChatRoom> list = gson.fromJson(reader, listType);
                if (list != null && !list.isEmpty()) {
                    enrichPrivateRoomsWithFriends(list);
                    updateRooms(list);
                } else {
                    rooms.postValue(new ArrayList<>());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading rooms", e);
            rooms.postValue(new ArrayList<>());
        }
    }

    /**
     * One file per room per user, rewritten in full with the given list on each call.
     */
    private void saveMessagesToCache(String roomId, List<ChatMessage> msgList) {
        try {
            File file = getCacheFile("messages_" + roomId);
            try (FileWriter writer = new FileWriter(file)) {
                gson.toJson(msgList, writer);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error saving messages", e);
        }
    }

    /**
     * A missing file or a read failure posts an empty list, so a newly opened room never shows the
     * messages of a room shown before it.
     */
    private void loadMessagesFromCache(String roomId) {
        File file = getCacheFile("messages_" + roomId);
        if (!file.exists()) {
            currentMessages.postValue(new ArrayList<>());
            return;
        }
        try {
            try (FileReader reader = new FileReader(file)) {
                Type listType = new TypeToken<List<ChatMessage>>(){}.getType();
                List<ChatMessage> list = gson.fromJson(reader, listType);
                if (list != null) {
                     currentMessages.postValue(list);
                }
            }
        } catch (Exception e) {
            currentMessages.postValue(new ArrayList<>());
            Log.e(TAG, "Error loading messages", e);
        }
    }

    /**
     * Without a cache file, friends keeps its initial empty list until a friend_list event
     * arrives.
     */
    private void loadFriendsFromCache() {
        File file = getCacheFile("cached_friends");
        if (!file.exists()) return;
        try {
            try (FileReader reader = new FileReader(file)) {
                Type listType = new TypeToken<List<User>>(){}.getType();
                List<User> list = gson.fromJson(reader, listType);
                if (list != null) {
                    friends.postValue(list);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading friends", e);
        }
    }

    /**
     * Written each time a friend_list event arrives, and read back at construction by
     * loadFriendsFromCache.
     */
    private void saveFriendsToCache(List<User> friendList) {
        try {
            File file = getCacheFile("cached_friends");
            try (FileWriter writer = new FileWriter(file)) {
                gson.toJson(friendList, writer);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error saving friends", e);
        }
    }

    /**
     * Reads the user ModernAuthService currently holds. The result is null when no user is set,
     * which the callers here treat as "not me" when comparing senders.
     */
    private String getUserId() {
        User user = ModernAuthService.getInstance(context).getCurrentUser().getValue();
        return user != null ? user.getUserID() : null;
    }
}
