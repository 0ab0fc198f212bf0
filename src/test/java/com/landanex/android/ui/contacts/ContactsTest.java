/*
 * Drives the contacts screens under Robolectric against a shared test server. Peer objects act as
 * other socket clients: they send frames and wait for matching replies. Each test logs one user
 * into the app, opens real activities through open and next (take the intent a click started, then
 * build and set up that activity), and polls the UI with waitFor, because socket replies arrive
 * asynchronously. Popup menus and dialogs are reached through Robolectric's latest-popup and
 * latest-dialog shadows, so a helper that opens one must run just before the code that reads it.
 */
package com.landanex.android.ui.contacts;

import static com.landanex.android.TestSupport.find;
import static com.landanex.android.TestSupport.map;
import static com.landanex.android.TestSupport.row;
import static com.landanex.android.TestSupport.uniqueName;
import static com.landanex.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.landanex.android.MainActivity;
import com.landanex.android.R;
import com.landanex.android.TestSupport;
import com.landanex.android.TestSupport.Peer;
import com.landanex.android.model.ChatRoom;
import com.landanex.android.model.User;
import com.landanex.android.service.ModernChatService;
import com.landanex.android.service.ModernSocketService;
import com.landanex.android.ui.chat.ChatDetailActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Jobs 11-13: add a friend and answer requests; a friend's profile actions; my groups. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * Runs once before any test so the server is up before peers are created or the app logs in.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.server();
    }

    /**
     * Runs after every test, pass or fail, so no login or connection state from one test carries
     * into the next.
     */
    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /**
     * Covers the whole request cycle: search validation, sending a request, an accept from the
     * other side, the request badge, accept and reject on the requests screen, and searching an
     * existing friend.
     */
    @Test
    public void searchSendsARequestAndRequestsAreAcceptedOrRejected() throws Exception {
        // Each prefix goes through uniqueName, so every run works with fresh accounts and does not
        // depend on earlier server state.
        Peer a = peer("ca"), b = peer("cb"), c = peer("cc"), d = peer("cd");
        logIn(a);
        MainActivity main = open(MainActivity.class, new Intent());
        Dialog search = openSearch(main);
        // Searching with the field still empty must give the validation toast straight away, with
        // no server round trip.
        search.findViewById(R.id.btn_search).performClick();
        assertEquals("请输入用户名", getTextOfLatestToast());
        search(search, "nobody" + b.username);
        waitFor("not found", () -> "未找到该用户".equals(text(search.findViewById(R.id.tv_not_found))));
        // The name is padded with spaces, so the result only appears if the search trims its
        // input.
        search(search, " " + b.username + " ");
        waitFor("the result", () -> search.findViewById(R.id.layout_search_result).getVisibility() == View.VISIBLE);
        assertEquals(b.username, text(search.findViewById(R.id.tv_user_name)));
        // After a request is sent, the same result button reads as sent and is disabled, so the
        // request cannot be sent twice from one result.
        search.findViewById(R.id.btn_action).performClick();
        assertEquals("好友申请已发送", getTextOfLatestToast());
        assertEquals("已发送", text(search.findViewById(R.id.btn_action)));
        assertFalse(search.findViewById(R.id.btn_action).isEnabled());
        // b accepts over its own socket; the app learns of it only through the friend list it
        // receives, which is why the test polls the list.
        accept(b, a);
        contactsTab(main);
        RecyclerView friends = main.findViewById(R.id.recycler_view_contacts);
        waitFor("b in the list", () -> row(friends, b.username) != null);

        // Two others ask: the badge counts them; the requests screen accepts one and rejects the other.
        c.send(map("type", "add_friend", "friend_id", a.userId));
        // Two pending requests must make the badge show 2; after one accept it drops to 1, and
        // after the reject it is hidden.
        d.send(map("type", "add_friend", "friend_id", a.userId));
        TextView badge = main.findViewById(R.id.tv_request_count);
        waitFor("the badge", () -> badge.getVisibility() == View.VISIBLE && "2".equals(badge.getText().toString()));
        main.findViewById(R.id.cl_friend_requests).performClick();
        FriendRequestsActivity requests = open(FriendRequestsActivity.class, next(main));
        RecyclerView list = requests.findViewById(R.id.recycler_view);
        waitFor("the requests", () -> row(list, c.username) != null && row(list, d.username) != null);
        row(list, c.username).findViewById(R.id.btn_accept).performClick();
        waitFor("accepted", () -> "已添加".equals(text(row(list, c.username).findViewById(R.id.tv_status))));
        assertEquals("已添加好友", getTextOfLatestToast());
        // Waiting for a friend_list frame on c's socket that holds a's id proves the accept
        // reached the server, not just the row's label.
        c.await("friend_list", f -> has(f, a));
        waitFor("c in the list", () -> row(friends, c.username) != null && "1".equals(badge.getText().toString()));
        row(list, d.username).findViewById(R.id.btn_reject).performClick();
        waitFor("rejected", () -> "已拒绝".equals(text(row(list, d.username).findViewById(R.id.tv_status))));
        waitFor("no badge", () -> badge.getVisibility() == View.GONE);
        // A rejected requester must never show up among the friends.
        assertNull(row(friends, d.username));

        // Searching a friend now offers their chat.
        Dialog again = openSearch(main);
        // The dialog comes from a second openSearch; a friend's result offers a view action that
        // opens the chat instead of sending a request.
        search(again, b.username);
        waitFor("the friend", () -> "查看".equals(text(again.findViewById(R.id.btn_action))));
        again.findViewById(R.id.btn_action).performClick();
        Intent chat = next(main);
        assertEquals(ChatDetailActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(b.userId, chat.getStringExtra("target_user_id"));
    }

    @Test
    public void aFriendsProfileSendsRemarksBlocksUnblocksAndDeletes() throws Exception {
        // The friendships are set up over peer sockets before the app logs in, so the contacts
        // list already holds both friends when it first loads.
        Peer me = peer("cm"), b = peer("cb"), c = peer("cc");
        befriend(b, me);
        befriend(c, me);
        logIn(me);
        MainActivity main = open(MainActivity.class, new Intent());
        contactsTab(main);
        RecyclerView friends = main.findViewById(R.id.recycler_view_contacts);
        waitFor("the friends", () -> row(friends, b.username) != null && row(friends, c.username) != null);

        // Passing false makes openProfile also check that the row's intent says b is not blocked.
        UserProfileActivity profile = openProfile(main, friends, b.username, false);
        assertEquals("发消息", text(profile.findViewById(R.id.btn_send_message)));
        profile.findViewById(R.id.btn_send_message).performClick();
        Intent chat = next(profile);
        assertEquals(ChatDetailActivity.class.getName(), chat.getComponent().getClassName());
        // Both extras are joined into one string so a single assertion checks the chat's target id
        // and name together.
        assertEquals(b.userId + "/" + b.username, chat.getStringExtra("target_user_id") + "/" + chat.getStringExtra("target_user_name"));

        // The remark is typed with surrounding spaces; the nickname line shows it trimmed in
        // parentheses after the username, and the list row is then found by the remark.
        popupItem(profile, R.id.tv_set_remark).performClick();
        EditText input = (EditText) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof EditText);
        input.setText(" 老同学 ");
        confirm();
        assertEquals("备注已更新", getTextOfLatestToast());
        assertEquals(b.username + "(老同学)", text(profile.findViewById(R.id.tv_nickname)));
        waitFor("the remark in the list", () -> row(friends, "老同学") != null);

        View block = popupItem(profile, R.id.tv_block);
        assertEquals("加入黑名单", text(block));
        block.performClick();
        assertEquals("已加入黑名单", getTextOfLatestToast());
        // The blocked flag is read from ModernChatService's friend list, which the app updates
        // asynchronously after the block.
        waitFor("the blocked flag", () -> isBlocked(b.userId));
        b.send(map("type", "chat_private", "to_user_id", me.userId, "content", "在吗", "msg_type", "text"));
        // While blocked, b's private message is refused, and b receives an error frame whose msg
        // contains the refusal wording.
        assertTrue(b.await("error", f -> true).get("msg").getAsString().contains("拒收"));

        // The profile is reopened by its remark, and true checks that the list now passes
        // is_blocked, which flips the popup item's label.
        profile = openProfile(main, friends, "老同学", true);
        block = popupItem(profile, R.id.tv_block);
        assertEquals("移出黑名单", text(block));
        block.performClick();
        assertEquals("已移出黑名单", getTextOfLatestToast());
        waitFor("the blocked flag cleared", () -> !isBlocked(b.userId));
        b.send(map("type", "chat_private", "to_user_id", me.userId, "content", "在吗", "msg_type", "text"));
        // Once unblocked, the same message gets b a chat_private frame instead of an error.
        b.await("chat_private", f -> true);

        // Deleting needs the confirmation dialog; confirm then finishes the profile, and b's next
        // friend_list no longer holds me.
        popupItem(profile, R.id.tv_delete_friend).performClick();
        confirm();
        assertEquals("已删除好友", getTextOfLatestToast());
        assertTrue(profile.isFinishing());
        waitFor("b gone from the list", () -> row(friends, "老同学") == null);
        b.await("friend_list", f -> !has(f, me));

        // Without the socket nothing changes, and the screen says so.
        ModernSocketService.getInstance(RuntimeEnvironment.getApplication()).disconnect();
        // Idling the main looper lets the disconnect settle before the next action, so the block
        // attempt fails locally: the error toast shows and the label stays unchanged.
        shadowOf(Looper.getMainLooper()).idle();
        profile = openProfile(main, friends, c.username, false);
        popupItem(profile, R.id.tv_block).performClick();
        assertEquals("操作失败，请检查网络", getTextOfLatestToast());
        assertEquals("加入黑名单", text(popupItem(profile, R.id.tv_block)));
    }

    /**
     * Gives b an avatar over REST, opens b's profile by user_id alone and destroys it at once. The
     * test passes if the replies that land after destroy raise nothing.
     */
    @Test
    public void aProfileLeftBeforeTheUserArrivesIsLeftAlone() throws Exception {
        Peer me = peer("cm"), b = peer("cb");
        // The PUT runs with b's own token, so the profile has a picture to load when it is opened.
        new OkHttpClient().newCall(new Request.Builder().url(TestSupport.server().baseUrl() + "/auth/profile")
                .header("Authorization", "Bearer " + b.token)
                .put(RequestBody.create("{\"avatar\":\"/uploads/b.png\"}", MediaType.get("application/json"))).build()).execute().close();
        logIn(me);
        // Opened by id alone, as a group member's row opens it, then left at once.
        Robolectric.buildActivity(UserProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class)
                .putExtra("user_id", b.userId)).create().destroy();
        // Waits for outstanding replies and then idles the looper, so any late callback runs
        // inside this test rather than after it.
        TestSupport.awaitReplies();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks that My Groups ignores a private chat, lists a group once it exists, and that tapping
     * the group opens its chat.
     */
    @Test
    public void myGroupsListsOnlyGroupsAndATapOpensThatGroupsChat() throws Exception {
        Peer me = peer("cm"), owner = peer("co");
        owner.send(map("type", "chat_private", "to_user_id", me.userId, "content", "私聊", "msg_type", "text"));
        // The private chat exists before the app logs in, so the empty label that follows shows
        // that private conversations are left out of the groups list.
        owner.await("chat_private", f -> true);
        logIn(me);
        MainActivity main = open(MainActivity.class, new Intent());
        contactsTab(main);
        main.findViewById(R.id.cl_my_groups).performClick();
        MyGroupsActivity groups = open(MyGroupsActivity.class, next(main));
        RecyclerView list = groups.findViewById(R.id.recycler_view);
        waitFor("no groups", () -> groups.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);

        String name = uniqueName("登山群");
        // The room is created over REST with me as its only other member; its room_id is read from
        // the data object of the reply.
        String roomId = TestSupport.post("/auth/rooms", owner.token, map("name", name, "members", Arrays.asList(me.userId)))
                .getAsJsonObject("data").get("room_id").getAsString();
        owner.send(map("type", "chat_group", "room_id", roomId, "content", "集合"));
        owner.await("chat_group", f -> true);
        waitFor("the group", () -> row(list, name) != null);
        assertEquals(View.GONE, groups.findViewById(R.id.tv_empty).getVisibility());
        // Exactly one item proves the earlier private chat was not added next to the group.
        assertEquals(1, list.getAdapter().getItemCount());

        row(list, name).performClick();
        Intent intent = next(groups);
        assertEquals(roomId, intent.getStringExtra("room_id"));
        ChatDetailActivity chat = open(ChatDetailActivity.class, intent);
        RecyclerView messages = chat.findViewById(R.id.recycler_view_messages);
        waitFor("the group's message", () -> row(messages, "集合") != null);
    }

    /**
     * Binds the holder recycled first to the room with a picture, then at once to the room without
     * one. Holder loading binds only the pictured room, so its drawable changing shows that the
     * picture's load has ended. By then, recycled must still hold the drawable it got from the
     * plain bind.
     */
    @Test
    public void aRecycledGroupRowShowsNoLateLoadOfTheGroupBefore() {
        ChatRoom pictured = new ChatRoom(), plain = new ChatRoom();
        pictured.setName("a");
        pictured.setAvatar("http://127.0.0.1:1/a.png");
        plain.setName("b");
        // Wrapping the application in the app theme lets the adapter inflate rows that resolve
        // theme attributes.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_UxIm);
        MyGroupsAdapter adapter = new MyGroupsAdapter(context);
        adapter.setGroups(Arrays.asList(pictured, plain));
        FrameLayout parent = new FrameLayout(context);
        MyGroupsAdapter.ViewHolder recycled = adapter.onCreateViewHolder(parent, 0), loading = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(recycled, 0);
        adapter.onBindViewHolder(recycled, 1);
        adapter.onBindViewHolder(loading, 0);
        ImageView shown = recycled.itemView.findViewById(R.id.iv_avatar), done = loading.itemView.findViewById(R.id.iv_avatar);
        Drawable generated = shown.getDrawable(), waiting = done.getDrawable();
        // Waits for loading's drawable to change from the one it had after binding, the sign that
        // the shared avatar load has ended.
        waitFor("the picture's load to end", () -> done.getDrawable() != waiting);
        assertSame(generated, shown.getDrawable());
    }

    /**
     * The unique name is the Peer's only input.
     */
    private static Peer peer(String prefix) throws Exception {
        return new Peer(uniqueName(prefix));
    }

    /**
     * Logs the app in using the username as the password too.
     */
    private static void logIn(Peer user) {
        TestSupport.logIn(user.username, user.username);
    }

    /**
     * Completes a friendship over sockets: from sends the request and to accepts it.
     */
    private static void befriend(Peer from, Peer to) {
        from.send(map("type", "add_friend", "friend_id", to.userId));
        accept(to, from);
    }

    private static void accept(Peer to, Peer from) {
        // Takes the first entry of the request list that holds from's id; with only one pending
        // request that entry is from's.
        JsonObject q = to.await("friend_request_list", f -> has(f, from)).getAsJsonArray("friend_requests").get(0).getAsJsonObject();
        to.send(map("type", "handle_friend_request", "request_id", q.get("request_id").getAsInt(), "action", "accept"));
        // Blocks until the server confirms the accept, so callers can rely on the friendship
        // existing.
        to.await("handle_friend_request_success", f -> true);
    }

    private static boolean has(JsonObject frame, Peer user) {
        // A plain text search of the whole frame for the quoted id; it matches the id in any
        // field, not a particular one.
        return frame.toString().contains("\"" + user.userId + "\"");
    }

    private static void search(Dialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.et_search_username)).setText(name);
        dialog.findViewById(R.id.btn_search).performClick();
    }

    /**
     * Returns false both for an unblocked friend and for a user who is not in the friend list at
     * all.
     */
    private static boolean isBlocked(String userId) {
        for (User u : ModernChatService.getInstance(RuntimeEnvironment.getApplication()).getFriends().getValue()) {
            if (userId.equals(u.getUserID())) return u.isBlocked();
        }
        return false;
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup takes the activity through create, start and resume, so its views and observers
        // are live when it is returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Intent next(Activity activity) {
        // Each call takes the next started intent off the shadow's queue and returns null when
        // none is left, so a click's intent can be read only once.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Dialog openSearch(MainActivity main) {
        // Idling first runs pending main-thread work, so the toolbar menu's action view is ready
        // to be clicked.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.action_add).getActionView().performClick();
        popupView().findViewById(R.id.tv_add_friend).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static void contactsTab(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_contacts);
        // The fragment's list is attached asynchronously after the tab is selected, so callers can
        // only look for rows after this wait.
        waitFor("the contacts tab", () -> main.findViewById(R.id.recycler_view_contacts) != null);
    }

    private static UserProfileActivity openProfile(MainActivity main, RecyclerView friends, String name, boolean blocked) {
        waitFor(name + " in the list", () -> row(friends, name) != null);
        row(friends, name).performClick();
        Intent intent = next(main);
        // The default is the opposite of the expected value, so a missing is_blocked extra fails
        // the assertion instead of passing by chance.
        assertEquals(blocked, intent.getBooleanExtra("is_blocked", !blocked));
        return open(UserProfileActivity.class, intent);
    }

    /**
     * Each call opens the more menu again and reads the newest popup, so a click on an item from
     * an earlier call would hit a stale popup.
     */
    private static View popupItem(UserProfileActivity profile, int id) {
        Toolbar toolbar = profile.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_more, 0));
        return popupView().findViewById(id);
    }

    private static View popupView() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Assumes the view is a TextView; a Button qualifies, which is how action labels are read.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
