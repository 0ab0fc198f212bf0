/*
 * Drives the group screens end to end under Robolectric against the shared test server. Peers made
 * through TestSupport befriend one another and create rooms over their own connections and the
 * REST API, while the logged-in app user clicks through the picker, info, profile, member list,
 * edit and remove screens. Results are read from two sides: the app's room list held by
 * ModernChatService, and frames a peer awaits on its connection. Screens are chained by taking the
 * next started intent from an activity's shadow and building the target activity with it, so the
 * system never launches a screen on its own.
 */
package com.landanex.android.ui.chat;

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

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.landanex.android.MainActivity;
import com.landanex.android.R;
import com.landanex.android.TestSupport;
import com.landanex.android.TestSupport.Peer;
import com.landanex.android.model.ChatRoom;
import com.landanex.android.model.User;
import com.landanex.android.service.ModernChatService;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/** Jobs 14 and 15: create a group; its profile, members, roles, edits, remark, leave and dissolve. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {
    /**
     * Runs once before any test, so every test in the class talks to the server that
     * TestSupport.server() provides.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.server();
    }

    /**
     * Runs after each test, passed or failed, so state set up through TestSupport in one test does
     * not carry into the next.
     */
    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void createsAGroupOfThreeFromThePickerAndInfoScreens() throws Exception {
        // Each name comes from uniqueName with the given prefix, so the same prefixes can be
        // reused in every test.
        Peer owner = peer("go"), b = peer("gb"), c = peer("gc");
        // The friendships are made over the peers' own connections before the app logs in as the
        // owner, so the picker finds both peers as friends when it loads.
        befriend(owner, b);
        befriend(owner, c);
        logIn(owner);

        CreateGroupPickerActivity picker = open(CreateGroupPickerActivity.class, new Intent());
        RecyclerView rv = picker.findViewById(R.id.rv_members);
        // The friend list loads asynchronously, so the test polls until both rows exist instead of
        // reading them at once.
        waitFor("the friends", () -> row(rv, b.username) != null && row(rv, c.username) != null);
        picker.findViewById(R.id.btn_next).performClick();
        // With nothing selected, Next only shows a toast and starts no screen.
        assertEquals("请选择至少一位联系人", ShadowToast.getTextOfLatestToast());
        row(rv, b.username).performClick();
        // A search narrows the list: with c's name typed in, b's row is gone, yet b stays
        // selected, as the check after clearing the search shows.
        type(picker, R.id.et_search, c.username);
        assertNull(row(rv, b.username));
        row(rv, c.username).performClick();
        type(picker, R.id.et_search, "");
        assertTrue(((CheckBox) row(rv, b.username).findViewById(R.id.cb_select)).isChecked());
        // The button counts the selection: b and c are picked, so it reads (2).
        assertEquals("下一步(2)", text(picker, R.id.btn_next));
        picker.findViewById(R.id.btn_next).performClick();
        Intent toInfo = next(picker);
        // The ids go to the info screen in the order they were picked: b first, then c.
        assertEquals(Arrays.asList(b.userId, c.userId), toInfo.getStringArrayListExtra("selected_member_ids"));

        CreateGroupInfoActivity info = open(CreateGroupInfoActivity.class, toInfo);
        info.findViewById(R.id.btn_create).performClick();
        // An empty group name is refused before any request is made.
        assertEquals("请输入群组名称", ShadowToast.getTextOfLatestToast());
        String name = uniqueName("三人群");
        type(info, R.id.et_group_name, name);
        type(info, R.id.et_group_desc, "周末爬山");
        info.findViewById(R.id.btn_create).performClick();
        // Creation is asynchronous; the info screen finishes only after the server accepts the
        // group.
        waitFor("the group's chat", info::isFinishing);
        assertEquals("创建成功", ShadowToast.getTextOfLatestToast());
        Intent chat = next(info);
        assertEquals(ChatDetailActivity.class.getName(), chat.getComponent().getClassName());
        String roomId = chat.getStringExtra("room_id");
        // The owner's room list gains the new room with role owner only after the server's update
        // arrives, hence the poll.
        waitFor("the group in the list", () -> room(roomId) != null && "owner".equals(room(roomId).getRole()));
        assertEquals(name + "/周末爬山", room(roomId).getName() + "/" + room(roomId).getDescription());
        // Each invited peer must also receive a chat_list frame that contains the new room.
        for (Peer p : new Peer[]{b, c}) p.await("chat_list", f -> roomIn(f, roomId) != null);
    }

    @Test
    public void ownerListsInvitesRemovesAndSetsAdminsFromTheProfile() throws Exception {
        Peer owner = peer("go"), b = peer("gb"), c = peer("gc"), d = peer("gd");
        for (Peer p : new Peer[]{b, c, d}) befriend(owner, p);
        // The group is created over REST with b and c but not d, so d is a friend outside the
        // group and can be invited later.
        String roomId = createGroup(owner, b, c);
        logIn(owner);
        GroupProfileActivity profile = openProfile(roomId);
        RecyclerView grid = profile.findViewById(R.id.rv_members);
        // The remove tile in the grid appears only once the owner's role is known, so the wait
        // covers both the member count and that tile.
        waitFor("three members", () -> memberCount(profile, 3) && row(grid, "移除") != null);

        profile.findViewById(R.id.ll_view_all_members).performClick();
        GroupMembersActivity members = open(GroupMembersActivity.class, next(profile));
        RecyclerView list = members.findViewById(R.id.rv_members_list);
        waitFor("the member list", () -> row(list, c.username) != null);
        assertEquals("群聊成员 (3)", text(members, R.id.toolbar_title));
        assertEquals("群主", role(list, owner.username));
        // A long press opens a popup; b is not an admin yet, so its remove-admin entry is hidden.
        row(list, b.username).performLongClick();
        assertEquals(View.GONE, popupItem(R.id.tv_remove_admin).getVisibility());
        popupItem(R.id.tv_set_admin).performClick();
        waitFor("b an admin", () -> "管理员".equals(role(list, b.username)));

        row(grid, "邀请").performClick();
        Intent toInvite = next(profile);
        // Members already in the group are passed as locked, so the invite picker cannot count
        // them again.
        assertTrue(toInvite.getStringArrayListExtra("locked_member_ids").containsAll(Arrays.asList(owner.userId, b.userId, c.userId)));
        MemberPickerActivity inviter = open(MemberPickerActivity.class, toInvite);
        RecyclerView friends = inviter.findViewById(R.id.rv_members);
        waitFor("the friends", () -> row(friends, b.username) != null && row(friends, d.username) != null);
        row(friends, b.username).performClick();
        row(friends, d.username).performClick();
        // Tapping b, who is locked, adds nothing; only d counts, giving (1).
        assertEquals("完成(1)", text(inviter, R.id.btn_done));
        inviter.findViewById(R.id.btn_done).performClick();
        assertTrue(inviter.isFinishing());
        waitFor("four members", () -> memberCount(profile, 4));

        // The owner may remove an admin or a member, never themselves.
        row(grid, "移除").performClick();
        RemoveMemberPickerActivity remover = open(RemoveMemberPickerActivity.class, next(profile));
        RecyclerView removable = remover.findViewById(R.id.rv_members);
        waitFor("the removable members", () -> row(removable, b.username) != null && row(removable, d.username) != null);
        // The owner is never offered in the removal list.
        assertNull(row(removable, owner.username));
        row(removable, c.username).performClick();
        row(removable, d.username).performClick();
        remover.findViewById(R.id.btn_done).performClick();
        // Removal asks for confirmation first; nothing changes until the positive button is
        // clicked.
        confirm();
        assertTrue(remover.isFinishing());
        // Four members minus c and d leaves two: the owner and b.
        waitFor("two members", () -> memberCount(profile, 2));

        // The member list screen from earlier is still open and refreshes itself; b is an admin
        // now, so set-admin is hidden.
        row(list, b.username).performLongClick();
        assertEquals(View.GONE, popupItem(R.id.tv_set_admin).getVisibility());
        popupItem(R.id.tv_remove_admin).performClick();
        // A null role means the badge is hidden, which is how a plain member shows.
        waitFor("b a member again", () -> role(list, b.username) == null);
    }

    @Test
    public void ownerEditsTheGroupSetsARemarkAndDissolvesIt() throws Exception {
        Peer owner = peer("go"), b = peer("gb");
        String roomId = createGroup(owner, b);
        logIn(owner);
        GroupProfileActivity profile = openProfile(roomId);
        View card = profile.findViewById(R.id.card_group_info);
        // The info card gets a click listener only once the owner's role is known; for a plain
        // member it never gets one, as the last group test checks.
        waitFor("the edit entry", card::hasOnClickListeners);
        card.performClick();
        GroupProfileEditActivity edit = open(GroupProfileEditActivity.class, next(profile));

        // The avatar is uploaded as soon as it is picked, and saving waits for it.
        edit.findViewById(R.id.fl_avatar_container).performClick();
        // Tapping the avatar starts a picker for a result; the test answers it with a file uri in
        // the cache dir.
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        File image = new File(edit.getCacheDir(), "picked.png");
        Files.write(image.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        edit.findViewById(R.id.tv_save).performClick();
        // Saving while the upload is still running is refused with a toast.
        assertEquals("头像上传中，请稍候", ShadowToast.getTextOfLatestToast());
        // The progress bar hides when the upload ends, which is the signal that a save may go
        // through.
        waitFor("the avatar upload", () -> edit.findViewById(R.id.pb_avatar_loading).getVisibility() == View.GONE);
        String name = uniqueName("新群名");
        type(edit, R.id.et_name, name);
        type(edit, R.id.et_description, "新的介绍");
        edit.findViewById(R.id.tv_save).performClick();
        waitFor("the save", edit::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        waitFor("the new name", () -> name.equals(text(profile, R.id.tv_name)));
        assertEquals("新的介绍", text(profile, R.id.tv_description));
        // The saved avatar is a URL under the server's /uploads/ path.
        assertTrue(room(roomId).getAvatar().startsWith(TestSupport.server().baseUrl() + "/uploads/"));

        profile.findViewById(R.id.card_group_remark).performClick();
        ((EditText) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof EditText)).setText(" 登山队 ");
        confirm();
        assertEquals("登山队", text(profile, R.id.tv_group_remark));
        waitFor("the remark from the server", () -> "登山队".equals(room(roomId).getRemark()));
        // Once set, the remark replaces the group name in the profile header.
        assertEquals("登山队", text(profile, R.id.tv_name));

        // For the owner, the menu's leave entry carries the dissolve label; after dissolving, the
        // app returns to MainActivity.
        leave(profile, "解散群聊");
        assertEquals(MainActivity.class.getName(), next(profile).getComponent().getClassName());
    }

    @Test
    public void anAdminRemovesOnlyMembersAndAMemberMayOnlyLeave() throws Exception {
        Peer me = peer("gx"), owner = peer("go"), m = peer("gm"), a = peer("ga");
        String roomId = createGroup(owner, me, m, a);
        // Both me and a are made admins, so the removal list can be checked against an admin peer
        // as well as the owner.
        setAdmin(owner, roomId, me, true);
        setAdmin(owner, roomId, a, true);
        logIn(me);
        // The role change reaches the app asynchronously, so the test waits until its room list
        // shows admin.
        waitFor("the admin role", () -> room(roomId) != null && "admin".equals(room(roomId).getRole()));

        // The remover is opened directly with the room id, without going through the profile.
        RemoveMemberPickerActivity remover = open(RemoveMemberPickerActivity.class, new Intent().putExtra("room_id", roomId));
        RecyclerView removable = remover.findViewById(R.id.rv_members);
        waitFor("the removable members", () -> row(removable, m.username) != null);
        // An admin is offered neither the owner, another admin, nor themselves; only m is listed.
        for (Peer p : new Peer[]{owner, a, me}) assertNull(p.username, row(removable, p.username));
        row(removable, m.username).performClick();
        remover.findViewById(R.id.btn_done).performClick();
        confirm();
        TestSupport.awaitReplies();

        setAdmin(owner, roomId, me, false);
        waitFor("the member role", () -> "member".equals(room(roomId).getRole()));
        GroupProfileActivity profile = openProfile(roomId);
        RecyclerView grid = profile.findViewById(R.id.rv_members);
        // A plain member still gets the invite tile but not the remove tile, and the info card has
        // no edit entry.
        waitFor("three members", () -> memberCount(profile, 3) && row(grid, "邀请") != null);
        assertNull(row(grid, "移除"));
        assertFalse(profile.findViewById(R.id.card_group_info).hasOnClickListeners());
        // For a plain member, the same menu entry reads leave instead of dissolve.
        leave(profile, "退出群聊");
    }

    @Test
    public void aRecycledMemberRowShowsNoLateLoadOfTheMemberBefore() {
        User pictured = new User(), plain = new User(), invite = new User();
        pictured.setNickname("a");
        pictured.setAvatar("http://127.0.0.1:1/a.png");
        plain.setNickname("b");
        invite.setUserID("__invite__");
        GroupMemberAdapter grid = new GroupMemberAdapter();
        grid.setMembers(Arrays.asList(pictured, plain, invite));
        GroupMemberListAdapter list = new GroupMemberListAdapter();
        list.setMembers(Arrays.asList(pictured, plain));
        List<ImageView> recycled = Arrays.asList(avatar(grid, 0, 1), avatar(grid, 0, 2), avatar(list, 0, 1));
        List<Drawable> shown = new ArrayList<>();
        for (ImageView v : recycled) shown.add(v.getDrawable());
        ImageView gridLoad = avatar(grid, 0), listLoad = avatar(list, 0);
        Drawable gridWaiting = gridLoad.getDrawable(), listWaiting = listLoad.getDrawable();
        waitFor("the picture's loads to end", () -> gridLoad.getDrawable() != gridWaiting && listLoad.getDrawable() != listWaiting);
        for (int i = 0; i < recycled.size(); i++) assertSame(shown.get(i), recycled.get(i).getDrawable());
    }

    /** One holder bound to each position in turn, as a recycled row is; returns its avatar. */
    private static <H extends RecyclerView.ViewHolder> ImageView avatar(RecyclerView.Adapter<H> adapter, int... positions) {
        // The parent is a FrameLayout under the app's theme, so the row layout inflates with the
        // themed attributes it expects.
        H holder = adapter.onCreateViewHolder(new FrameLayout(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_UxIm)), 0);
        // Binding the same holder to each position in turn is what a RecyclerView does when it
        // recycles a row.
        for (int p : positions) adapter.onBindViewHolder(holder, p);
        return holder.itemView.findViewById(R.id.iv_member_avatar);
    }

    private static Peer peer(String prefix) throws Exception {
        // Each peer is a separate connection under its own unique name.
        return new Peer(uniqueName(prefix));
    }

    private static void logIn(Peer user) {
        // The username doubles as the password.
        TestSupport.logIn(user.username, user.username);
    }

    private static void befriend(Peer a, Peer b) {
        // The request goes from a to b; b then waits for a request list that mentions a's id and
        // accepts the first entry in it.
        a.send(map("type", "add_friend", "friend_id", b.userId));
        JsonObject q = b.await("friend_request_list", f -> f.toString().contains(a.userId))
                .getAsJsonArray("friend_requests").get(0).getAsJsonObject();
        b.send(map("type", "handle_friend_request", "request_id", q.get("request_id").getAsString(), "action", "accept"));
        // Returns only after the server confirms the acceptance to b.
        b.await("handle_friend_request_success", f -> true);
    }

    /**
     * The owner is not put in the members list; only the given peers' ids are sent, with the
     * owner's token. The room id is read from data.room_id in the reply.
     */
    private static String createGroup(Peer owner, Peer... members) throws Exception {
        List<String> ids = new ArrayList<>();
        for (Peer p : members) ids.add(p.userId);
        return TestSupport.post("/auth/rooms", owner.token, map("name", uniqueName("群"), "members", ids))
                .getAsJsonObject("data").get("room_id").getAsString();
    }

    private static void setAdmin(Peer owner, String roomId, Peer target, boolean admin) throws Exception {
        JsonObject r = TestSupport.post("/auth/chat/set-admin", owner.token,
                map("room_id", roomId, "target_user_id", target.userId, "is_admin", admin));
        // The reply body is used as the failure message, so a refused change shows the server's
        // answer.
        assertEquals(r.toString(), 200, r.get("code").getAsInt());
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views are ready when
        // it is returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Intent next(Activity activity) {
        // Each call consumes one started intent from the shadow, so calls must follow the order in
        // which the screens were started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static GroupProfileActivity openProfile(String roomId) {
        // The profile intent carries the room's name, so the room must be in the app's list before
        // it is read.
        waitFor("the group in the list", () -> room(roomId) != null);
        return open(GroupProfileActivity.class, new Intent().putExtra("room_id", roomId)
                .putExtra("room_name", room(roomId).getName()));
    }

    private static void leave(GroupProfileActivity profile, String label) {
        // The more button opens a popup, whose leave entry is checked against the expected label
        // before it is clicked and confirmed.
        profile.findViewById(R.id.iv_more).performClick();
        TextView item = (TextView) popupItem(R.id.tv_leave_group);
        assertEquals(label, item.getText().toString());
        item.performClick();
        confirm();
        waitFor(label, profile::isFinishing);
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
    }

    private static ChatRoom room(String roomId) {
        // Returns null both while the room list is still unloaded and when the room is absent from
        // it.
        List<ChatRoom> rooms = ModernChatService.getInstance(RuntimeEnvironment.getApplication()).getRooms().getValue();
        if (rooms != null) for (ChatRoom r : rooms) if (roomId.equals(r.getId())) return r;
        return null;
    }

    private static JsonObject roomIn(JsonObject chatList, String roomId) {
        // Scans the rooms array of a chat_list frame for a matching room_id; returns null if none
        // matches.
        for (JsonElement e : chatList.getAsJsonArray("rooms")) {
            if (roomId.equals(e.getAsJsonObject().get("room_id").getAsString())) return e.getAsJsonObject();
        }
        return null;
    }

    private static boolean memberCount(Activity profile, int n) {
        // Compares the whole label, for example for n = 3 the text 查看3名群成员.
        return ("查看" + n + "名群成员").equals(text(profile, R.id.tv_member_count));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String role(RecyclerView list, String name) {
        TextView badge = row(list, name).findViewById(R.id.tv_member_role);
        // The badge text counts only while it is visible; a hidden badge yields null.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
    }

    private static View popupItem(int id) {
        // Reads from the most recent popup window shown in the app.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
