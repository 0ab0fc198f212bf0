/*
 * Checks private and group text chat end to end under Robolectric: the app logs in as a test user
 * and opens a chat either from MainActivity's list or by user id alone. Peer connections play the
 * other users, sending frames to the app and awaiting the frames it sends. The screen is read
 * through bubbles, which renders each attached row as "> text status" when it has a status view or
 * "< sender: text" when it does not. awaitBubbles polls until that rendering equals the expected
 * list. The group tests also drive the @-mention picker, read counts and the reader list, and
 * check that the member list follows whichever group is open. tearDown resets TestSupport after
 * each test, while each test closes its own peers.
 */
package com.landanex.android.ui.chat;

import static com.landanex.android.TestSupport.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.landanex.android.MainActivity;
import com.landanex.android.R;
import com.landanex.android.TestSupport;
import com.landanex.android.TestSupport.Peer;
import com.landanex.android.model.ChatMessage;
import com.landanex.android.model.User;
import com.landanex.android.service.ModernChatService;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 6 and 7: private and group text in ChatDetailActivity, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class; TestSupport.reset after each test clears what the previous
        // one left.
        TestSupport.server();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void privateTextGoesBothWaysWithReadReceipts() throws Exception {
        // The "me" peer serves only to create the account; the app later logs in with its username
        // as both name and password.
        Peer me = new Peer(TestSupport.uniqueName("me"));
        me.close();
        Peer a = new Peer(TestSupport.uniqueName("a"));
        say(a, me, "在吗");
        // Waits until a receives a chat_private frame, so a's message is in place before the app
        // logs in.
        a.await("chat_private", f -> true);

        TestSupport.logIn(me.username, me.username);
        ChatDetailActivity chat = openFromList(a.username).get();
        RecyclerView messages = chat.findViewById(R.id.recycler_view_messages);
        String fromA = "< " + a.username + ": ";
        awaitBubbles(messages, fromA + "在吗");
        // Opening the chat must mark a's message read: a receives messages_read naming me as the
        // reader.
        readBy(a, me);

        EditText input = chat.findViewById(R.id.et_message);
        input.setText("你好呀");
        chat.findViewById(R.id.btn_send).performClick();
        a.await("chat_private", f -> "你好呀".equals(content(f)));
        // Status moves from delivered here to read once a marks the room read, and the input is
        // emptied after sending.
        awaitBubbles(messages, fromA + "在吗", "> 你好呀 已送达");
        assertEquals("", input.getText().toString());

        // roomOf builds the private room id that a's mark_read names.
        a.send(map("type", "mark_read", "room_id", roomOf(a, me)));
        awaitBubbles(messages, fromA + "在吗", "> 你好呀 已读");

        // A reply while the chat is open shows at once and is read at once.
        say(a, me, "收到");
        awaitBubbles(messages, fromA + "在吗", "> 你好呀 已读", fromA + "收到");
        // Bubbles are compared in full, so the reply must land after my message, and it is marked
        // read again while the chat is open.
        readBy(a, me);
        a.close();
    }

    @Test
    public void firstMessageToSomeoneWithoutAChatOpensTheRoom() throws Exception {
        Peer me = new Peer(TestSupport.uniqueName("me"));
        me.close();
        Peer a = new Peer(TestSupport.uniqueName("a"));
        TestSupport.logIn(me.username, me.username);
        // Opened by user id alone, as a profile's "发消息" and the search dialog's "查看" open it.
        Context app = RuntimeEnvironment.getApplication();
        // No room_id extra is given, only the target user's id and name.
        ChatDetailActivity chat = Robolectric.buildActivity(ChatDetailActivity.class, new Intent(app, ChatDetailActivity.class)
                .putExtra("target_user_id", a.userId).putExtra("target_user_name", a.username)).setup().get();
        RecyclerView messages = chat.findViewById(R.id.recycler_view_messages);

        ((EditText) chat.findViewById(R.id.et_message)).setText("第一条");
        chat.findViewById(R.id.btn_send).performClick();
        a.await("chat_private", f -> "第一条".equals(content(f)));
        awaitBubbles(messages, "> 第一条 已送达");
        // The room id derives from the two user ids, smaller first: ids 9 and 4 give "4_9".
        String room = roomOf(a, me);
        // The room must reach the chat list with the first message as its last message.
        TestSupport.waitFor("room in the list", () -> ModernChatService.getInstance(app).getRooms().getValue().stream()
                .anyMatch(r -> room.equals(r.getId()) && "第一条".equals(r.getLastMessage().getContent())));

        say(a, me, "欢迎");
        awaitBubbles(messages, "> 第一条 已送达", "< " + a.username + ": 欢迎");
        readBy(a, me);
        a.close();
    }

    @Test
    public void myMessageFromAnotherDeviceLeavesAnHoursOldUnsentOneWithTheSameText() throws Exception {
        // This "me" peer stays connected and stands for my other device.
        Peer me = new Peer(TestSupport.uniqueName("me"));
        Peer a = new Peer(TestSupport.uniqueName("a"));
        say(a, me, "在吗");
        a.await("chat_private", f -> true);
        TestSupport.logIn(me.username, me.username);
        ChatDetailActivity chat = openFromList(a.username).get();
        RecyclerView messages = chat.findViewById(R.id.recycler_view_messages);
        awaitBubbles(messages, "< " + a.username + ": 在吗");

        // A failed local message with a temporary id and the same text, stamped three hours back
        // in seconds (now / 1000 - 10800). The same text then arrives as mine from the other
        // device, and both bubbles must remain, two starting with "> 好的".
        ChatMessage unsent = new ChatMessage();
        unsent.setId("temp_text_1");
        unsent.setContent("好的");
        unsent.setMsgType("text");
        unsent.setStatus("failed");
        unsent.setFrom(me.userId);
        unsent.setTo(a.userId);
        unsent.setTimestamp(System.currentTimeMillis() / 1000 - 3 * 3600);
        ModernChatService.getInstance(chat).addLocalMessage(unsent);
        say(me, a, "好的");
        a.await("chat_private", f -> "好的".equals(content(f)));
        TestSupport.waitFor("both", () -> bubbles(messages).stream().filter(b -> b.startsWith("> 好的")).count() == 2);
        me.close();
        a.close();
    }

    @Test
    public void groupTextWithMentionShowsReadCountAndReaders() throws Exception {
        Peer me = new Peer(TestSupport.uniqueName("me"));
        me.close();
        Peer owner = new Peer(TestSupport.uniqueName("own"));
        Peer b = new Peer(TestSupport.uniqueName("bee"));
        // The owner creates the group with me and b, three members in all.
        String group = createGroup(owner, "项目组", me.userId, b.userId);

        TestSupport.logIn(me.username, me.username);
        ChatDetailActivity chat = openFromList("项目组").get();
        RecyclerView picker = chat.findViewById(R.id.rv_mention_picker);
        EditText input = chat.findViewById(R.id.et_message);

        // "@" loads the members; the name typed after it picks them, never me, and no "@all" for a member.
        input.setText("@");
        // The first "@" loads the members: owner, me and b.
        TestSupport.waitFor("members", () -> members().size() == 3);
        // Typed in upper case, the first four letters of b's name must still match b alone, so the
        // match ignores case.
        input.setText("@" + b.username.substring(0, 4).toUpperCase());
        TestSupport.waitFor("picker", () -> pickerNames(picker).equals(Arrays.asList(b.username)));
        // Picking replaces the typed part with "@name " plus a space and hides the picker.
        picker.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("@" + b.username + " ", input.getText().toString());
        assertEquals(View.GONE, picker.getVisibility());
        input.append("明天见");
        chat.findViewById(R.id.btn_send).performClick();

        String text = "@" + b.username + " 明天见";
        // The mention flag is set per recipient: true for b, who was named, and false for the
        // owner.
        assertTrue(mentioned(b, text));
        assertFalse(mentioned(owner, text));
        RecyclerView messages = chat.findViewById(R.id.recycler_view_messages);
        // With no one having read it, the status shows the unread text.
        awaitBubbles(messages, "> " + text + " 未读");

        // One of the two others reads it: the count shows, and the menu lists who read it.
        b.send(map("type", "mark_read", "room_id", group));
        awaitBubbles(messages, "> " + text + " 1人已读");
        // Position 0 is my message, the only one in the room so far.
        messages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_message).performLongClick();
        View menu = latestWindow(chat);
        assertEquals(Arrays.asList("1人已读"), texts(menu, R.id.tv_menu_read_status));
        menu.findViewById(R.id.menu_read_status).performClick();
        // Tapping the read-status entry loads the readers into the same popup, which must list b
        // alone.
        TestSupport.waitFor("readers", () -> texts(menu, R.id.tv_read_user_name).equals(Arrays.asList(b.username)));

        // Others' messages show with their names and count as read at once.
        owner.send(map("type", "chat_group", "room_id", group, "content", "好的"));
        awaitBubbles(messages, "> " + text + " 1人已读", "< " + owner.username + ": 好的");
        // Opening the group marked the owner's message read, and b receives the messages_read
        // frame naming me.
        readBy(b, me);
        owner.close();
        b.close();
    }

    @Test
    public void mentionPickerFollowsTheOpenGroupAndOffersAllToAdmins() throws Exception {
        Peer me = new Peer(TestSupport.uniqueName("me"));
        me.close();
        Peer owner = new Peer(TestSupport.uniqueName("own"));
        Peer b = new Peer(TestSupport.uniqueName("bee"));
        Peer c = new Peer(TestSupport.uniqueName("cat"));
        String first = createGroup(owner, "一组", me.userId, b.userId);
        // Makes me an admin of the first group only, through the HTTP API.
        TestSupport.post("/auth/chat/set-admin", owner.token, map("room_id", first, "target_user_id", me.userId, "is_admin", true));
        createGroup(owner, "二组", me.userId, c.userId);

        // As an admin of the first group, "@" offers everyone first, and picking it mentions all.
        TestSupport.logIn(me.username, me.username);
        ActivityController<ChatDetailActivity> firstChat = openFromList("一组");
        ChatDetailActivity chat = firstChat.get();
        RecyclerView picker = chat.findViewById(R.id.rv_mention_picker);
        EditText input = chat.findViewById(R.id.et_message);
        // The first "@" starts loading members; once they are in, setting "@" again refreshes the
        // picker from the loaded list.
        input.setText("@");
        TestSupport.waitFor("members", () -> members().size() == 3);
        input.setText("@");
        TestSupport.waitFor("picker", () -> pickerNames(picker).equals(Arrays.asList("全体成员", owner.username, b.username)));
        picker.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("@全体成员 ", input.getText().toString());
        chat.findViewById(R.id.btn_send).performClick();
        assertTrue(mentioned(b, "@全体成员"));
        assertTrue(mentioned(owner, "@全体成员"));
        // The first chat is destroyed before the second opens, so the member list cannot still be
        // the first group's.
        firstChat.pause().stop().destroy();

        // In the second group, a plain member, the picker lists that group's members only.
        ChatDetailActivity second = openFromList("二组").get();
        RecyclerView picker2 = second.findViewById(R.id.rv_mention_picker);
        EditText input2 = second.findViewById(R.id.et_message);
        input2.setText("@");
        // The list must be the second group's owner, me and c, in that order.
        TestSupport.waitFor("second group's members", () -> members().equals(Arrays.asList(owner.username, me.username, c.username)));
        input2.setText("@");
        // As a plain member there is no everyone entry, and b, who is not in this group, is
        // absent.
        TestSupport.waitFor("picker", () -> pickerNames(picker2).equals(Arrays.asList(owner.username, c.username)));
        owner.close();
        b.close();
        c.close();
    }

    // ---------------------------------------------------------------- helpers

    /** Opens MainActivity's chat list and taps the row with this name. */
    private static ActivityController<ChatDetailActivity> openFromList(String name) {
        // Each call builds a new MainActivity whose chat list loads from the logged-in user's
        // rooms.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recycler_view_chats);
        // A one-slot array lets the polling lambda hand the matched row out.
        View[] row = {null};
        TestSupport.waitFor("chat row " + name, () -> {
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                // Rows without an attached holder are skipped, so only laid-out rows can match.
                RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
                if (h != null && name.equals(((TextView) h.itemView.findViewById(R.id.tv_name)).getText().toString())) {
                    row[0] = h.itemView;
                    return true;
                }
            }
            return false;
        });
        row[0].performClick();
        // The chat is built from the intent the list tap started, with whatever extras the list
        // put on it.
        return Robolectric.buildActivity(ChatDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    private static String createGroup(Peer owner, String name, String... members) throws Exception {
        // The new room's id is read from data.room_id in the reply.
        return TestSupport.post("/auth/rooms", owner.token, map("name", name, "members", Arrays.asList(members)))
                .getAsJsonObject("data").get("room_id").getAsString();
    }

    private static void say(Peer from, Peer to, String text) {
        from.send(map("type", "chat_private", "to_user_id", to.userId, "content", text, "msg_type", "text"));
    }

    private static void readBy(Peer sender, Peer reader) {
        // Blocks until the sender gets messages_read whose reader_id is the reader's id.
        sender.await("messages_read", f -> f.get("reader_id").getAsString().equals(reader.userId));
    }

    /** Whether the group message with this text reached the peer as mentioning them. */
    private static boolean mentioned(Peer p, String text) {
        // Waits for the chat_group frame with this text and reads is_mentioned from its first
        // message.
        return message(p.await("chat_group", f -> text.equals(content(f)))).get("is_mentioned").getAsBoolean();
    }

    private static String roomOf(Peer x, Peer y) {
        long p = Long.parseLong(x.userId), q = Long.parseLong(y.userId);
        return Math.min(p, q) + "_" + Math.max(p, q);
    }

    private static JsonObject message(JsonObject frame) {
        return frame.getAsJsonArray("messages").get(0).getAsJsonObject();
    }

    private static String content(JsonObject frame) {
        return message(frame).get("content").getAsString();
    }

    /** Each message as the screen shows it: "> text status" for mine, "< sender: text" for others'. */
    private static List<String> bubbles(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            // Unattached rows are left out, so the result covers only what is laid out.
            if (h == null) continue;
            TextView status = h.itemView.findViewById(R.id.tv_status);
            String body = ((TextView) h.itemView.findViewById(R.id.tv_message)).getText().toString();
            // Only my own rows have a tv_status view, so its presence decides the format.
            out.add(status != null ? "> " + body + " " + status.getText()
                    : "< " + ((TextView) h.itemView.findViewById(R.id.tv_nickname)).getText() + ": " + body);
        }
        return out;
    }

    private static void awaitBubbles(RecyclerView list, String... expected) {
        List<String> want = Arrays.asList(expected);
        // waitFor fails with AssertionError on timeout; the retry with assertEquals reports the
        // expected and actual lists instead.
        try {
            TestSupport.waitFor("messages " + want, () -> bubbles(list).equals(want));
        } catch (AssertionError e) {
            assertEquals(want, bubbles(list));
        }
    }

    /** The usernames of the open room's members, as the app holds them. */
    private static List<String> members() {
        List<String> out = new ArrayList<>();
        for (User u : ModernChatService.getInstance(RuntimeEnvironment.getApplication()).getCurrentRoomMembers().getValue()) {
            out.add(u.getUsername());
        }
        return out;
    }

    private static List<String> pickerNames(RecyclerView picker) {
        // A hidden picker counts as empty, so a wait on it passes only once it is shown.
        return picker.getVisibility() == View.VISIBLE ? texts(picker, R.id.tv_mention_name) : new ArrayList<>();
    }

    /** The newest window, such as the message menu's popup. */
    private static View latestWindow(ChatDetailActivity activity) {
        // The newest window is the last view the shadow window manager holds, such as the popup
        // just shown.
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getWindowManager());
        List<View> views = wm.getViews();
        return views.get(views.size() - 1);
    }

    private static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        // Walks the tree depth first, parent before children, collecting the text of every
        // TextView with this id.
        if (root.getId() == id && root instanceof TextView) out.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(texts(((ViewGroup) root).getChildAt(i), id));
        }
        return out;
    }
}
