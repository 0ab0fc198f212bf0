/*
 * Drives ChatDetailActivity under Robolectric against the test server to check what can be done to
 * a message: copy, reply, recall, report and delete from the long-press popup, forwarding and
 * deleting several messages in selection mode, the screenshot notice, and that a recycled
 * MessageAdapter row acts only on the message bound last. Each chat test goes through openChat. It
 * registers and logs in a fresh user, has the peer write the given texts, waits until
 * ModernChatService's room list and current message list hold them, then opens the peer's chat.
 * The helpers find, row and menu then look a message up by its content in the current message list
 * and reach its views in the RecyclerView. The peer and the activity controller live in fields so
 * that tearDown can close the peer and one test can shut the chat and reopen it.
 */
package com.landanex.android.ui.chat;

import static com.landanex.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.landanex.android.R;
import com.landanex.android.TestSupport;
import com.landanex.android.model.ChatMessage;
import com.landanex.android.model.ChatRoom;
import com.landanex.android.service.ModernAuthService;
import com.landanex.android.service.ModernChatService;
import com.landanex.android.service.ModernSocketService;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Job 10: the actions on a message, from its long-press menu, the selection bar and the screenshot watch. */
@RunWith(RobolectricTestRunner.class)
public class MessageActionsTest {
    /**
     * Set by openChat and closed in tearDown; it stays null in the adapter-only test, which never
     * opens a chat.
     */
    private Peer peer;
    /**
     * Kept so that a test can pause, stop and destroy the open chat, and open() replaces it with
     * the new one.
     */
    private ActivityController<ChatDetailActivity> controller;

    /**
     * The server is started once for the class; per-test state is cleared by TestSupport.reset
     * after each test.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.server();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
        // The null check covers aRecycledRowActsOnlyOnItsOwnMessage, which never creates a peer.
        if (peer != null) peer.close();
    }

    @Test
    public void copyReplyRecallReportAndDeleteFromTheMenu() throws Exception {
        ChatDetailActivity chat = openChat("hello", "spam", "oops");
        View menu = menu(chat, "hello");
        // All three texts come from the peer, so the recall entry is hidden here; it shows later
        // on my own reply.
        assertEquals(View.GONE, menu.findViewById(R.id.menu_recall).getVisibility());
        menu.findViewById(R.id.menu_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());

        // The id is taken before replying so it can be compared with the reply_to block of the
        // outgoing frame.
        String helloId = find("hello").getId();
        menu(chat, "hello").findViewById(R.id.menu_reply).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.layout_quote_preview).getVisibility());
        assertEquals("hello", text(chat.findViewById(R.id.tv_quote_preview_content)));
        ((EditText) chat.findViewById(R.id.et_message)).setText("hi back");
        chat.findViewById(R.id.btn_send).performClick();
        // Waits for the chat_private frame whose first message is "hi back"; its
        // data.reply_to.message_id must name the quoted message.
        JsonObject reply = first(peer.await("chat_private", f -> "hi back".equals(first(f).get("content").getAsString())));
        assertEquals(helloId, reply.getAsJsonObject("data").getAsJsonObject("reply_to").get("message_id").getAsString());
        String replyId = reply.get("message_id").getAsString();
        // The sent message is listed before the server answers; wait until its id equals the id in
        // the frame, because the recall below is expected to carry that id.
        waitFor("the reply's server id", () -> find("hi back") != null && replyId.equals(find("hi back").getId()));
        assertEquals(View.GONE, chat.findViewById(R.id.layout_quote_preview).getVisibility());
        // Once sent, the quote preview closes and the reply's own row shows the quoted text.
        assertEquals("hello", text(row(chat, find("hi back")).findViewById(R.id.tv_quote_content)));

        menu = menu(chat, "hi back");
        // Report is hidden on my own message, the opposite of recall.
        assertEquals(View.GONE, menu.findViewById(R.id.menu_report).getVisibility());
        menu.findViewById(R.id.menu_recall).performClick();
        peer.await("message_recalled", f -> replyId.equals(f.get("message_id").getAsString()));
        waitFor("the recall shown", () -> find("你撤回了一条消息") != null);
        assertEquals("recall", find("你撤回了一条消息").getMsgType());
        // The peer recalls "oops" by its id; its text must leave the list and the peer's recall
        // notice must take its place.
        peer.send(map("type", "recall_message", "message_id", find("oops").getId()));
        waitFor("the peer's recall shown", () -> find("对方撤回了一条消息") != null && find("oops") == null);

        menu(chat, "spam").findViewById(R.id.menu_report).performClick();
        AlertDialog reasons = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 picks the second reason in the list; the next dialog's positive button
        // submits the report.
        reasons.getListView().performItemClick(null, 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the report taken", () -> "举报已提交，我们会尽快处理".equals(ShadowToast.getTextOfLatestToast()));

        menu(chat, "spam").findViewById(R.id.menu_delete).performClick();
        waitFor("spam gone", () -> find("spam") == null);
        // Hidden on the server too: the history the app fetches after its next send (it brings "later",
        // written while the chat was shut and the app in the background) lacks it.
        controller.pause().stop().destroy();
        peer.send(map("type", "chat_private", "to_user_id", myId(), "content", "later", "msg_type", "text"));
        peer.await("chat_private", f -> "later".equals(first(f).get("content").getAsString()));
        chat = open();
        // A send needs the socket, so wait for the connection LiveData to report true before
        // typing.
        waitFor("the socket back", () -> Boolean.TRUE.equals(ModernSocketService.getInstance(RuntimeEnvironment.getApplication()).isConnected().getValue()));
        ((EditText) chat.findViewById(R.id.et_message)).setText("back");
        chat.findViewById(R.id.btn_send).performClick();
        // "later" only turns up through the history fetched after this send, so its presence shows
        // the history came in; "spam" must stay absent and "hello" present.
        waitFor("history", () -> find("later") != null);
        assertNull(find("spam"));
        assertNotNull(find("hello"));
    }

    @Test
    public void multiSelectForwardsToAnotherChatAndDeletes() throws Exception {
        // A second user gives the forward picker another room to send to.
        Peer other = new Peer(uniqueName("q"));
        ChatDetailActivity chat = openChat(other, "one", "two", "three");
        // Multi-select opened from "one" selects it, and tapping "two" adds it, so two messages
        // are selected.
        menu(chat, "one").findViewById(R.id.menu_multi_select).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.layout_selection_mode).getVisibility());
        row(chat, find("two")).performClick();
        chat.findViewById(R.id.btn_selection_forward).performClick();
        // Forward starts ForwardActivity with is_multi_forward set and leaves selection mode at
        // once.
        Intent forward = shadowOf(chat).getNextStartedActivity();
        assertTrue(forward.getBooleanExtra("is_multi_forward", false));
        assertEquals(View.GONE, chat.findViewById(R.id.layout_selection_mode).getVisibility());

        // The picker is built from that same intent; idling lets its room list load and lay out
        // its rows.
        ForwardActivity picker = Robolectric.buildActivity(ForwardActivity.class, forward).setup().get();
        idle(100);
        RecyclerView rooms = picker.findViewById(R.id.recycler_view_chats);
        View target = null;
        // Picks the visible row whose name is the other user's.
        for (int i = 0; i < rooms.getChildCount(); i++) {
            if (other.username.equals(text(rooms.getChildAt(i).findViewById(R.id.tv_name)))) target = rooms.getChildAt(i);
        }
        target.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals("已转发 2 条消息", ShadowToast.getTextOfLatestToast());
        assertTrue(picker.isFinishing());
        // The batch went with that forward: the picker opened again has nothing to send.
        assertTrue(Robolectric.buildActivity(ForwardActivity.class, forward).setup().get().isFinishing());
        // The second picker finishes at once and shows this toast.
        assertEquals("没有选择消息", ShadowToast.getTextOfLatestToast());
        List<String> got = new ArrayList<>();
        // Reads the two frames the other user gets from me; they must arrive in chat order, "one"
        // before "two".
        for (int i = 0; i < 2; i++) {
            got.add(first(other.await("chat_private", f -> myId().equals(first(f).get("from_user_id").getAsString()))).get("content").getAsString());
        }
        assertEquals(List.of("one", "two"), got);

        // A new selection starts at "two" and adds "three"; "one" is left unselected and must
        // survive the delete.
        menu(chat, "two").findViewById(R.id.menu_multi_select).performClick();
        row(chat, find("three")).performClick();
        chat.findViewById(R.id.btn_selection_delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirm dialog names the selected count, 2 here.
        assertEquals("确定要删除选中的 2 条消息吗？", text(confirm.findViewById(android.R.id.message)));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("both gone", () -> find("two") == null && find("three") == null);
        assertNotNull(find("one"));
        // Deleting also leaves selection mode, so the Back press below closes the chat instead of
        // clearing a selection.
        assertEquals(View.GONE, chat.findViewById(R.id.layout_selection_mode).getVisibility());
        // Out of selection mode, Back closes the chat.
        chat.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(chat.isFinishing());
        other.close();
    }

    @Test
    public void aScreenshotIsNoticedAndTheNoticeShown() throws Exception {
        // Registers ScreenshotStore under the "media" authority, so queries the app makes on
        // MediaStore images reach it.
        Robolectric.setupContentProvider(ScreenshotStore.class, "media");
        ChatDetailActivity chat = openChat("look");
        // A change notice on a new image URI stands for a picture just taken; the store reports a
        // screenshot path, and the app must send the peer a system message containing the
        // screenshot text.
        chat.getContentResolver().notifyChange(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "42"), null);
        JsonObject notice = first(peer.await("chat_private", f -> "system".equals(first(f).get("msg_type").getAsString())));
        assertTrue(notice.get("content").getAsString(), notice.get("content").getAsString().contains("截屏"));

        // A screenshot frame from the peer for this room must add a notice built from the peer's
        // username, shown visibly in its row's tv_message.
        peer.send(map("type", "screenshot", "room_id", chat.getIntent().getStringExtra("room_id")));
        String peerNotice = peer.username + " 在聊天中截屏了";
        waitFor("the peer's notice", () -> find(peerNotice) != null);
        assertEquals(peerNotice, text(row(chat, find(peerNotice)).findViewById(R.id.tv_message)));
        assertTrue(row(chat, find(peerNotice)).findViewById(R.id.tv_message).isShown());
    }

    @Test
    public void aRecycledRowActsOnlyOnItsOwnMessage() {
        // "me" is the adapter's current user, so messages from "me" are my own and those from
        // "peer" are someone else's.
        MessageAdapter adapter = new MessageAdapter("me");
        List<String> acted = new ArrayList<>();
        adapter.setOnCallMessageClickListener(m -> acted.add("call " + m.getContent()));
        adapter.setOnMessageLongClickListener((v, m) -> acted.add("menu " + m.getContent()));
        Map<String, Object> quote = Map.of("reply_to", Map.of("sender_name", "p", "content", "hello", "msg_type", "text"));
        List<ChatMessage> list = new ArrayList<>();
        // Eight messages: positions 0 to 3 are mine (call record, plain text, quoted text, quoted
        // image) and 4 to 7 are the peer's same four.
        for (String from : List.of("me", "peer")) {
            list.add(message(from, "voice", "语音通话 00:05", null));
            list.add(message(from, "text", "hi", null));
            list.add(message(from, "text", "sure", quote));
            list.add(message(from, "image", "http://127.0.0.1:1/a.png", quote));
        }
        adapter.setMessages(list);
        // For each side, one holder is made for the call-record view type and rebound in turn to
        // the next three messages, as a recycled row would be.
        for (int first : new int[]{0, 4}) {
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), adapter.getItemViewType(first));
            View row = holder.itemView;
            adapter.onBindViewHolder(holder, first);
            adapter.onBindViewHolder(holder, first + 1);
            // Clicking while bound to "hi" must not fire the call listener set during the
            // call-record binding; the final list holds no "call" entry.
            row.findViewById(R.id.tv_message).performClick();
            adapter.onBindViewHolder(holder, first + 2);
            adapter.onBindViewHolder(holder, first + 3);
            // A finger's long press goes to the innermost view that takes one.
            View quoteView = row.findViewById(R.id.ll_quote_container);
            (quoteView.isLongClickable() ? quoteView : row.findViewById(R.id.ll_text_container)).performLongClick();
        }
        assertEquals(List.of("menu http://127.0.0.1:1/a.png", "menu http://127.0.0.1:1/a.png"), acted);
    }

    /**
     * Sets only sender, type, content and data; id and timestamp stay unset, which is enough for
     * the adapter test.
     */
    private static ChatMessage message(String from, String msgType, String content, Map<String, Object> data) {
        ChatMessage m = new ChatMessage();
        m.setFrom(from);
        m.setMsgType(msgType);
        m.setContent(content);
        m.setData(data);
        return m;
    }

    /** The system's media store: the new picture is a screenshot. */
    public static class ScreenshotStore extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"/storage/emulated/0/Pictures/Screenshots/Screenshot_20261217.png"});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private ChatDetailActivity openChat(String... texts) throws Exception {
        // Opens the chat with the peer only, so one room is expected in the list.
        return openChat(null, texts);
    }

    /**
     * Logs a fresh user in; the peer (and the other user, who says "hi") write first, so both chats
     * are in the list; the peer's chat is then opened from it as ChatListFragment does.
     */
    private ChatDetailActivity openChat(Peer other, String... texts) throws Exception {
        peer = new Peer(uniqueName("p"));
        String me = uniqueName("m");
        registerUser(me);
        logIn(me, me);
        if (other != null) other.send(map("type", "chat_private", "to_user_id", myId(), "content", "hi", "msg_type", "text"));
        for (String t : texts) peer.send(map("type", "chat_private", "to_user_id", myId(), "content", t, "msg_type", "text"));
        // One room when only the peer writes, two when the other user also writes first.
        int count = other == null ? 1 : 2;
        // Waiting on both the room count and the peer room's last message makes every text arrive
        // before the chat opens; texts must not be empty, since its last element is read.
        waitFor("the chats", () -> ModernChatService.getInstance(RuntimeEnvironment.getApplication()).getRooms().getValue().size() == count
                && lastMessageIs(texts[texts.length - 1]));
        ChatDetailActivity chat = open();
        // The opened chat must list exactly the peer's texts, one message each.
        waitFor("the messages", () -> messages().size() == texts.length);
        return chat;
    }

    /**
     * Only the peer's room is checked; false while that room or its last message is missing.
     */
    private boolean lastMessageIs(String text) {
        for (ChatRoom r : ModernChatService.getInstance(RuntimeEnvironment.getApplication()).getRooms().getValue()) {
            if (peer.userId.equals(r.getTargetUserId())) return r.getLastMessage() != null && text.equals(r.getLastMessage().getContent());
        }
        return false;
    }

    /**
     * Uses the room whose target user is the peer and passes its id, the peer's id and the room
     * name as extras; callers wait for the room first, as room.getId() needs it to be present.
     */
    private ChatDetailActivity open() {
        ChatRoom room = null;
        for (ChatRoom r : ModernChatService.getInstance(RuntimeEnvironment.getApplication()).getRooms().getValue()) {
            if (peer.userId.equals(r.getTargetUserId())) room = r;
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatDetailActivity.class).putExtra("room_id", room.getId())
                .putExtra("target_user_id", peer.userId).putExtra("target_user_name", room.getName());
        // setup() runs the activity through create, start and resume; the controller is stored so
        // it can be destroyed later.
        controller = Robolectric.buildActivity(ChatDetailActivity.class, intent).setup();
        return controller.get();
    }

    /** Long-presses the message's bubble and returns the menu it lifts. */
    private static View menu(ChatDetailActivity chat, String content) {
        View row = row(chat, find(content));
        View quote = row.findViewById(R.id.ll_quote_container);
        (quote.getVisibility() == View.VISIBLE ? quote : row.findViewById(R.id.tv_message)).performLongClick();
        // The menu is the newest popup window the application has shown.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static View row(ChatDetailActivity chat, ChatMessage message) {
        // The position comes from the current message list, which the RecyclerView is expected to
        // show in the same order.
        int position = messages().indexOf(message);
        RecyclerView rv = chat.findViewById(R.id.recycler_view_messages);
        // Scrolling and then idling 50 ms lets the row be laid out, since
        // findViewHolderForAdapterPosition returns null for a row that is not attached.
        rv.scrollToPosition(position);
        idle(50);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static ChatMessage find(String content) {
        // Returns the first message whose content matches exactly, or null when none does, which
        // the waits use to detect removal.
        for (ChatMessage m : messages()) if (content.equals(m.getContent())) return m;
        return null;
    }

    private static List<ChatMessage> messages() {
        return ModernChatService.getInstance(RuntimeEnvironment.getApplication()).getCurrentMessages().getValue();
    }

    /**
     * Frames carry their messages in a "messages" array; the tests look only at its first element.
     */
    private static JsonObject first(JsonObject frame) {
        return frame.getAsJsonArray("messages").get(0).getAsJsonObject();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String myId() {
        return ModernAuthService.getInstance(RuntimeEnvironment.getApplication()).getUserId();
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
