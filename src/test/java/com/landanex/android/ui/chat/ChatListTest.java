/*
 * Exercises the chat list in MainActivity against the stub server, with Peer users acting as other
 * devices. Each test registers the app's own user through a Peer and lets peers send messages or
 * build groups first. It then logs the app in with openList and waits on the rendered rows. Rows
 * are read back from the RecyclerView's bound holders and compared through awaitRow, which joins
 * preview, unread count and mention badge into one string. Two tests bypass the app's socket and
 * hand server frames straight to ModernChatService on a background thread, to cover batched and
 * back-to-back replies.
 */
package com.landanex.android.ui.chat;

import static com.landanex.android.TestSupport.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.landanex.android.MainActivity;
import com.landanex.android.R;
import com.landanex.android.TestSupport;
import com.landanex.android.TestSupport.Peer;
import com.landanex.android.model.SocketMessage;
import com.landanex.android.service.ModernChatService;
import com.landanex.android.service.ModernSocketService;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 5: the chat list in MainActivity, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {
    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.server();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void listShowsRowsUnreadCountsMentionBadgeAndTotalInTitle() throws Exception {
        Peer meDevice = new Peer(TestSupport.uniqueName("me"));
        // The Peer only registers the user and learns its id. Its socket is closed before the app
        // logs in as the same user.
        meDevice.close();
        String me = meDevice.username;
        String meId = meDevice.userId;
        Peer a = new Peer(TestSupport.uniqueName("a"));
        Peer b = new Peer(TestSupport.uniqueName("b"));
        say(a, meId, "你好");
        // Waits for a's chat_private frame, so the message has gone through the server before the
        // app fetches its list.
        a.await("chat_private", f -> true);
        // b creates the group over REST with its own token, naming me and a as the other members.
        String group = TestSupport.post("/auth/rooms", b.token, map("name", "周会", "members", Arrays.asList(meId, a.userId)))
                .getAsJsonObject("data").get("room_id").getAsString();
        // mentioned_users names me, which is what the group row's badge reflects.
        b.send(map("type", "chat_group", "room_id", group, "content", "@" + me + " 开会", "mentioned_users", Arrays.asList(meId)));
        b.await("chat_group", f -> true);

        MainActivity main = openList(me);
        RecyclerView list = main.findViewById(R.id.recycler_view_chats);
        TextView title = main.findViewById(R.id.tv_toolbar_title);
        // The arguments after the name are the preview text, the unread count as shown, and
        // whether the mention badge is visible.
        awaitRow(list, "周会", "@" + me + " 开会", "1", true);
        awaitRow(list, a.username, "你好", "1", false);
        // The title total is the sum of unread counts: 1 in the group plus 1 from a.
        TestSupport.waitFor("title", () -> "消息(2)".equals(title.getText().toString()));

        // A message arriving while the list is shown counts at once; the badge stays until the group is read.
        b.send(map("type", "chat_group", "room_id", group, "content", "大家好"));
        // After a second group message, unread is 2 and the badge is still on; the title moves to
        // 3.
        awaitRow(list, "周会", "大家好", "2", true);
        TestSupport.waitFor("title", () -> "消息(3)".equals(title.getText().toString()));

        // Opening the group reads it: its count and badge go, and the other members hear of it.
        rowNamed(list, "周会").performClick();
        // The click is recorded, not launched. Building ChatDetailActivity from that intent is
        // what marks the group read.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(group, open.getStringExtra("room_id"));
        Robolectric.buildActivity(ChatDetailActivity.class, open).setup();
        // The read reaches b as a messages_read frame naming me as the reader.
        b.await("messages_read", f -> f.get("reader_id").getAsString().equals(meId));
        // Unread reads as empty because text returns "" for a hidden count view, and the badge
        // flag is now false.
        awaitRow(list, "周会", "大家好", "", false);
        TestSupport.waitFor("title", () -> "消息(1)".equals(title.getText().toString()));
        a.close();
        b.close();
    }

    @Test
    public void searchFiltersAndPinningLiftsARow() throws Exception {
        Peer meDevice = new Peer(TestSupport.uniqueName("me"));
        meDevice.close();
        String me = meDevice.username;
        String meId = meDevice.userId;
        Peer a = new Peer(TestSupport.uniqueName("Ann"));
        Peer b = new Peer(TestSupport.uniqueName("bob"));
        say(a, meId, "一");
        a.await("chat_private", f -> true);
        say(b, meId, "二");
        b.await("chat_private", f -> true);

        MainActivity main = openList(me);
        RecyclerView list = main.findViewById(R.id.recycler_view_chats);
        TextView empty = main.findViewById(R.id.tv_empty);
        awaitRow(list, a.username, "一", "1", false);
        awaitRow(list, b.username, "二", "1", false);

        // Search matches the peer's name ignoring case; no match says so; clearing shows all again.
        EditText search = main.findViewById(R.id.et_search);
        // Upper-casing the name shows that the match ignores case.
        search.setText(a.username.toUpperCase());
        TestSupport.waitFor("filtered", () -> names(list).equals(Arrays.asList(a.username)));
        search.setText("zzz");
        // With no match, the list's empty view turns visible with its no-result text.
        TestSupport.waitFor("no result", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals("未找到相关结果", empty.getText().toString());
        search.setText("");
        TestSupport.waitFor("all rows", () -> names(list).size() == 2);

        // Pinning the lower row lifts it to the top, and it stays there when the other one gets news.
        String lower = names(list).get(1);
        // Row order is captured before pinning; index 1 is the lower row.
        String upper = names(list).get(0);
        PopupMenu menu = longPress(list, lower);
        // Menu item 1 is the pin toggle; item 2 deletes, as the delete test uses.
        assertEquals("置顶", menu.getMenu().findItem(1).getTitle().toString());
        click(menu, 1);
        TestSupport.waitFor("pinned on top", () -> names(list).get(0).equals(lower));
        // The upper row's peer sends a new message, which brings its unread count to 2, yet the
        // order stays pinned-first.
        Peer upperPeer = upper.equals(a.username) ? a : b;
        say(upperPeer, meId, "新消息");
        awaitRow(list, upper, "新消息", "2", false);
        assertEquals(Arrays.asList(lower, upper), names(list));
        // The same menu item now offers to unpin.
        assertEquals("取消置顶", longPress(list, lower).getMenu().findItem(1).getTitle().toString());

        // The next start reads the pin back, and unpinning then is stored as well.
        ModernChatService before = ModernChatService.getInstance(main);
        // Finds the id of the pinned room through the service's own check.
        String pinned = before.getRooms().getValue().stream().filter(r -> before.isChatPinned(r.getId())).findFirst().get().getId();
        Field instance = ModernChatService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the singleton makes getInstance build a fresh service, which has to load the
        // pins from storage as a new start would.
        instance.set(null, null);
        ModernChatService restarted = ModernChatService.getInstance(main);
        assertTrue(restarted.isChatPinned(pinned));
        restarted.togglePinChat(pinned);
        // This is the service's preferences file. The wait treats the absence of any <string>
        // entry as the unpin having been written, and a read error as not yet written.
        File stored = new File(main.getDataDir(), "shared_prefs/modern_chat_prefs.xml");
        TestSupport.waitFor("the unpin stored", () -> {
            try {
                return !new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8).contains("<string>");
            } catch (IOException e) {
                return false;
            }
        });
        a.close();
        b.close();
    }

    @Test
    public void deletingTheLastChatEmptiesTheList() throws Exception {
        Peer meDevice = new Peer(TestSupport.uniqueName("me"));
        meDevice.close();
        String me = meDevice.username;
        String meId = meDevice.userId;
        Peer a = new Peer(TestSupport.uniqueName("a"));
        say(a, meId, "旧消息");
        a.await("chat_private", f -> true);

        MainActivity main = openList(me);
        RecyclerView list = main.findViewById(R.id.recycler_view_chats);
        awaitRow(list, a.username, "旧消息", "1", false);

        // Deleting asks first, then the row goes, also from the server's list.
        click(longPress(list, a.username), 2);
        // Deletion asks for confirmation first; pressing the positive button carries it out.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("删除会话", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView empty = main.findViewById(R.id.tv_empty);
        // names returns an empty list while the RecyclerView is hidden, so this wait holds once
        // the list is hidden and the empty view shows.
        TestSupport.waitFor("row deleted", () -> names(list).isEmpty() && empty.getVisibility() == View.VISIBLE);
        assertEquals("暂无会话", empty.getText().toString());
        // Keeps the current list object, asks the server again, and waits for a different object.
        // This way the empty result comes from the server's reply and not from local state.
        Object shown = ModernChatService.getInstance(main).getRooms().getValue();
        ModernSocketService.getInstance(main).fetchChatList();
        TestSupport.waitFor("list refetched", () -> ModernChatService.getInstance(main).getRooms().getValue() != shown);
        assertEquals(Arrays.asList(), names(list));

        // A new message brings the chat back, the deleted one no longer counted as unread.
        say(a, meId, "新消息");
        // The returning chat shows unread 1, not 2, so the deleted message is no longer counted.
        awaitRow(list, a.username, "新消息", "1", false);
        a.close();
    }

    @Test
    public void aChatListRefetchedTogetherWithTheFriendListShowsTheServersRoomsAndCounts() throws Exception {
        // This Peer stays open because its socket fetches the server replies that the test later
        // hands to the app.
        Peer meDevice = new Peer(TestSupport.uniqueName("me"));
        String me = meDevice.username;
        String meId = meDevice.userId;
        Peer a = new Peer(TestSupport.uniqueName("a"));
        Peer b = new Peer(TestSupport.uniqueName("b"));
        say(a, meId, "一");
        a.await("chat_private", f -> true);

        MainActivity main = openList(me);
        RecyclerView list = main.findViewById(R.id.recycler_view_chats);
        awaitRow(list, a.username, "一", "1", false);

        // Away from the app: one more message, and a group with a message in it.
        ModernSocketService.getInstance(main).disconnect();
        say(a, meId, "二");
        a.await("chat_private", f -> true);
        String group = TestSupport.post("/auth/rooms", b.token, map("name", "周会", "members", Arrays.asList(meId, a.userId)))
                .getAsJsonObject("data").get("room_id").getAsString();
        b.send(map("type", "chat_group", "room_id", group, "content", "开会"));
        b.await("chat_group", f -> true);

        // The refetch's chat_list and friend_list replies reach the app on the socket's thread, back to back.
        meDevice.send(map("type", "get_chat_list"));
        // Waits for a chat_list that already holds the group message, then turns it into the app's
        // SocketMessage model.
        SocketMessage rooms = new Gson().fromJson(meDevice.await("chat_list", f -> f.toString().contains("开会")), SocketMessage.class);
        meDevice.send(map("type", "get_friends"));
        SocketMessage friends = new Gson().fromJson(meDevice.await("friend_list", f -> true), SocketMessage.class);
        ModernChatService chat = ModernChatService.getInstance(main);
        // Both replies go in on one non-main thread, with no looper run between them.
        onSocketThread(() -> {
            chat.handleIncomingMessage(rooms);
            chat.handleIncomingMessage(friends);
        });
        // The group appears with unread 1, and a's room counts 2 after the missed message.
        awaitRow(list, "周会", "开会", "1", false);
        awaitRow(list, a.username, "二", "2", false);
        meDevice.close();
        a.close();
        b.close();
    }

    @Test
    public void aBatchWithANewFriendsMessageAfterAKnownRoomsAddsTheFriendsRoom() throws Exception {
        Peer meDevice = new Peer(TestSupport.uniqueName("me"));
        String me = meDevice.username;
        String meId = meDevice.userId;
        Peer a = new Peer(TestSupport.uniqueName("a"));
        Peer c = new Peer(TestSupport.uniqueName("c"));
        c.send(map("type", "add_friend", "friend_id", meId));
        // c asks me to be a friend. me accepts the first request in the first list that mentions
        // c, using its request_id.
        int request = meDevice.await("friend_request_list", f -> f.toString().contains(c.userId))
                .getAsJsonArray("friend_requests").get(0).getAsJsonObject().get("request_id").getAsInt();
        meDevice.send(map("type", "handle_friend_request", "request_id", request, "action", "accept"));
        meDevice.await("handle_friend_request_success", f -> true);
        say(a, meId, "一");
        a.await("chat_private", f -> true);

        MainActivity main = openList(me);
        RecyclerView list = main.findViewById(R.id.recycler_view_chats);
        ModernChatService chat = ModernChatService.getInstance(main);
        awaitRow(list, a.username, "一", "1", false);
        // The friend list must hold just one entry, c, before the batch is built.
        TestSupport.waitFor("the friend", () -> chat.getFriends().getValue() != null && chat.getFriends().getValue().size() == 1);

        // One frame carries a message for the listed room, then the friend's first message.
        ModernSocketService.getInstance(main).disconnect();
        say(a, meId, "二");
        // The chat_private frame holding a's message becomes the batch, and the messages of c's
        // next frame are appended to it. One frame thus carries a known room's message followed by
        // the new friend's first message.
        JsonObject batch = meDevice.await("chat_private", f -> f.toString().contains("二"));
        say(c, meId, "你好");
        batch.getAsJsonArray("messages").addAll(meDevice.await("chat_private", f -> f.toString().contains("你好")).getAsJsonArray("messages"));
        onSocketThread(() -> chat.handleIncomingMessage(new Gson().fromJson(batch, SocketMessage.class)));
        awaitRow(list, a.username, "二", "2", false);
        // c's room is added with unread 1, while a's count rises to 2.
        awaitRow(list, c.username, "你好", "1", false);
        meDevice.close();
        a.close();
        c.close();
    }

    /**
     * Sends a text private message as the given peer.
     */
    private static void say(Peer from, String toId, String text) {
        from.send(map("type", "chat_private", "to_user_id", toId, "content", text, "msg_type", "text"));
    }

    /** Logs the app in as this user and opens MainActivity on its chat list. */
    private static MainActivity openList(String me) {
        // logIn returns only after the socket is connected and the room list is loaded, so the
        // activity starts with data.
        TestSupport.logIn(me, me);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Hands frames to the app on one background thread, back to back, as its socket does. */
    private static void onSocketThread(Runnable frames) throws InterruptedException {
        Thread socketThread = new Thread(frames);
        socketThread.start();
        // join makes every handler call finish before the test goes on. The updates they post
        // reach the views when awaitRow's waitFor runs the main looper.
        socketThread.join();
    }

    private static List<View> rows(RecyclerView list) {
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Positions without a bound holder are skipped.
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            if (h != null) out.add(h.itemView);
        }
        return out;
    }

    private static String text(View row, int id) {
        TextView v = row.findViewById(id);
        // A hidden view reads as "", which is how a hidden unread count or badge shows up in
        // awaitRow.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
    }

    private static List<String> names(RecyclerView list) {
        List<String> out = new ArrayList<>();
        // A hidden list counts as having no rows.
        if (list.getVisibility() != View.VISIBLE) return out;
        for (View row : rows(list)) out.add(text(row, R.id.tv_name));
        return out;
    }

    private static View rowNamed(RecyclerView list, String name) {
        for (View row : rows(list)) if (text(row, R.id.tv_name).equals(name)) return row;
        return null;
    }

    /** Waits until the row of this name shows the preview, unread count and mention badge given. */
    private static void awaitRow(RecyclerView list, String name, String preview, String unread, boolean mentioned) {
        // For example, preview "大家好" with unread "2" and the badge on gives "大家好|2|true".
        String want = preview + "|" + unread + "|" + mentioned;
        String[] seen = {null};
        try {
            TestSupport.waitFor("row " + name, () -> {
                View row = rowNamed(list, name);
                seen[0] = row == null ? null : text(row, R.id.tv_last_message) + "|" + text(row, R.id.tv_unread_count)
                        + "|" + !text(row, R.id.tv_mention_badge).isEmpty();
                return want.equals(seen[0]);
            });
        } catch (AssertionError e) {
            // On timeout, this swaps the bare timeout message for expected versus last-seen text
            // plus the names listed.
            assertEquals("row " + name + " among " + names(list), want, seen[0]);
        }
        // Every awaited row must also show a time.
        assertNotEquals("", text(rowNamed(list, name), R.id.tv_time));
    }

    private static PopupMenu longPress(RecyclerView list, String name) {
        rowNamed(list, name).performLongClick();
        // The long press opens a popup, and Robolectric keeps the latest one shown.
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void click(PopupMenu menu, int id) {
        MenuItem item = menu.getMenu().findItem(id);
        // Calls the menu's listener directly with the item, as a tap would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
    }
}
