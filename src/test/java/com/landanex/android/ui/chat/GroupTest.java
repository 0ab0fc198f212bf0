package com.landanex.android.ui.chat;

import static com.landanex.android.TestSupport.map;
import static com.landanex.android.TestSupport.uniqueName;
import static com.landanex.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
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
import com.landanex.android.network.ApiService;
import com.landanex.android.network.ModernNetworkService;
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
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import retrofit2.Retrofit;

/** Jobs 14 and 15: creating a group, and its profile, members, roles, edits, remark, leave and dissolve. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {
    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.server();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void createsAGroupOfThreeFromThePickerAndInfoScreens() throws Exception {
        Peer owner = new Peer(uniqueName("go")), b = new Peer(uniqueName("gb")), c = new Peer(uniqueName("gc"));
        befriend(owner, b);
        befriend(owner, c);
        logIn(owner);

        CreateGroupPickerActivity picker = Robolectric.buildActivity(CreateGroupPickerActivity.class).setup().get();
        RecyclerView rv = picker.findViewById(R.id.rv_members);
        TextView next = picker.findViewById(R.id.btn_next);
        EditText search = picker.findViewById(R.id.et_search);
        waitFor("the friends", () -> row(rv, b.username) != null && row(rv, c.username) != null);
        next.performClick();
        assertEquals("请选择至少一位联系人", ShadowToast.getTextOfLatestToast());
        row(rv, b.username).performClick();
        search.setText(c.username);
        assertNull(row(rv, b.username));
        row(rv, c.username).performClick();
        search.setText("");
        assertTrue(((CheckBox) row(rv, b.username).findViewById(R.id.cb_select)).isChecked());
        assertEquals("下一步(2)", next.getText().toString());
        next.performClick();
        Intent infoIntent = shadowOf(picker).getNextStartedActivity();
        assertEquals(Arrays.asList(b.userId, c.userId), infoIntent.getStringArrayListExtra("selected_member_ids"));

        CreateGroupInfoActivity info = Robolectric.buildActivity(CreateGroupInfoActivity.class, infoIntent).setup().get();
        View create = info.findViewById(R.id.btn_create);
        create.performClick();
        assertEquals("请输入群组名称", ShadowToast.getTextOfLatestToast());
        String name = uniqueName("三人群");
        ((EditText) info.findViewById(R.id.et_group_name)).setText(name);
        ((EditText) info.findViewById(R.id.et_group_desc)).setText("周末爬山");
        create.performClick();
        waitFor("the group's chat", info::isFinishing);
        assertEquals("创建成功", ShadowToast.getTextOfLatestToast());
        Intent chat = shadowOf(info).getNextStartedActivity();
        assertEquals(ChatDetailActivity.class.getName(), chat.getComponent().getClassName());
        String roomId = chat.getStringExtra("room_id");
        waitFor("the group in the list", () -> room(roomId) != null && "owner".equals(room(roomId).getRole()));
        for (Peer p : new Peer[]{b, c}) {
            JsonObject r = roomIn(p.await("chat_list", f -> roomIn(f, roomId) != null), roomId);
            assertEquals(name, r.get("name").getAsString());
            assertEquals("周末爬山", r.get("description").getAsString());
            assertEquals("member", r.get("role").getAsString());
        }
    }

    @Test
    public void ownerListsInvitesRemovesAndSetsAdminsFromTheProfile() throws Exception {
        Peer owner = new Peer(uniqueName("go")), b = new Peer(uniqueName("gb")), c = new Peer(uniqueName("gc")),
                d = new Peer(uniqueName("gd"));
        befriend(owner, b);
        befriend(owner, c);
        befriend(owner, d);
        String roomId = createGroup(owner, b, c);
        logIn(owner);
        waitFor("the group in the list", () -> room(roomId) != null);

        GroupProfileActivity profile = openProfile(roomId);
        RecyclerView grid = profile.findViewById(R.id.rv_members);
        waitFor("three members", () -> memberCount(profile, 3) && row(grid, "移除") != null);

        profile.findViewById(R.id.ll_view_all_members).performClick();
        GroupMembersActivity members = Robolectric.buildActivity(GroupMembersActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        RecyclerView list = members.findViewById(R.id.rv_members_list);
        waitFor("the member list", () -> row(list, c.username) != null);
        assertEquals("群聊成员 (3)", ((TextView) members.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("群主", role(list, owner.username));
        row(list, b.username).performLongClick();
        assertEquals(View.GONE, popupItem(R.id.tv_remove_admin).getVisibility());
        popupItem(R.id.tv_set_admin).performClick();
        waitFor("b an admin", () -> "管理员".equals(role(list, b.username)));

        row(grid, "邀请").performClick();
        Intent inviteIntent = shadowOf(profile).getNextStartedActivity();
        assertTrue(inviteIntent.getStringArrayListExtra("locked_member_ids").containsAll(Arrays.asList(owner.userId, b.userId, c.userId)));
        MemberPickerActivity inviter = Robolectric.buildActivity(MemberPickerActivity.class, inviteIntent).setup().get();
        RecyclerView friends = inviter.findViewById(R.id.rv_members);
        waitFor("the friends", () -> row(friends, b.username) != null && row(friends, d.username) != null);
        row(friends, b.username).performClick();
        row(friends, d.username).performClick();
        assertEquals("完成(1)", ((TextView) inviter.findViewById(R.id.btn_done)).getText().toString());
        inviter.findViewById(R.id.btn_done).performClick();
        assertTrue(inviter.isFinishing());
        waitFor("four members", () -> memberCount(profile, 4));

        // The owner may remove an admin or a member, never themselves.
        row(grid, "移除").performClick();
        RemoveMemberPickerActivity remover = Robolectric.buildActivity(RemoveMemberPickerActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        RecyclerView removable = remover.findViewById(R.id.rv_members);
        waitFor("the removable members", () -> row(removable, b.username) != null && row(removable, d.username) != null);
        assertNull(row(removable, owner.username));
        row(removable, c.username).performClick();
        row(removable, d.username).performClick();
        remover.findViewById(R.id.btn_done).performClick();
        confirm();
        assertTrue(remover.isFinishing());
        waitFor("two members", () -> memberCount(profile, 2));
        d.await("room_member_removed", f -> d.userId.equals(f.get("user_id").getAsString()));

        row(list, b.username).performLongClick();
        assertEquals(View.GONE, popupItem(R.id.tv_set_admin).getVisibility());
        popupItem(R.id.tv_remove_admin).performClick();
        waitFor("b a member again", () -> role(list, b.username) == null);
    }

    @Test
    public void ownerEditsTheGroupSetsARemarkAndDissolvesIt() throws Exception {
        Peer owner = new Peer(uniqueName("go")), b = new Peer(uniqueName("gb"));
        String roomId = createGroup(owner, b);
        logIn(owner);
        waitFor("the group in the list", () -> room(roomId) != null);
        GroupProfileActivity profile = openProfile(roomId);
        View card = profile.findViewById(R.id.card_group_info);
        waitFor("the edit entry", card::hasOnClickListeners);
        card.performClick();
        GroupProfileEditActivity edit = Robolectric.buildActivity(GroupProfileEditActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();

        edit.findViewById(R.id.fl_avatar_container).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File image = new File(edit.getCacheDir(), "picked.png");
        Files.write(image.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        edit.findViewById(R.id.tv_save).performClick();
        assertEquals("头像上传中，请稍候", ShadowToast.getTextOfLatestToast());
        waitFor("the avatar upload", () -> edit.findViewById(R.id.pb_avatar_loading).getVisibility() == View.GONE);
        String name = uniqueName("新群名");
        ((EditText) edit.findViewById(R.id.et_name)).setText(name);
        ((EditText) edit.findViewById(R.id.et_description)).setText("新的介绍");
        edit.findViewById(R.id.tv_save).performClick();
        waitFor("the save", edit::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        waitFor("the new name", () -> name.equals(text(profile, R.id.tv_name)));
        assertEquals("新的介绍", text(profile, R.id.tv_description));
        JsonObject seen = roomIn(b.await("chat_list", f -> roomIn(f, roomId) != null
                && name.equals(roomIn(f, roomId).get("name").getAsString())), roomId);
        assertEquals("新的介绍", seen.get("description").getAsString());
        assertTrue(seen.get("avatar").getAsString().startsWith(TestSupport.server().baseUrl() + "/uploads/"));

        profile.findViewById(R.id.card_group_remark).performClick();
        EditText input = (EditText) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof EditText);
        input.setText(" 登山队 ");
        confirm();
        assertEquals("登山队", text(profile, R.id.tv_group_remark));
        waitFor("the remark on the server", () -> "登山队".equals(room(roomId).getRemark()));
        assertEquals("登山队", text(profile, R.id.tv_name));

        profile.findViewById(R.id.iv_more).performClick();
        TextView leave = (TextView) popupItem(R.id.tv_leave_group);
        assertEquals("解散群聊", leave.getText().toString());
        leave.performClick();
        confirm();
        waitFor("the dissolve", profile::isFinishing);
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        b.await("chat_list", f -> roomIn(f, roomId) == null);
    }

    @Test
    public void anAdminRemovesOnlyMembersAndAMemberMayOnlyLeave() throws Exception {
        Peer me = new Peer(uniqueName("gx")), owner = new Peer(uniqueName("go")), m = new Peer(uniqueName("gm")),
                a = new Peer(uniqueName("ga"));
        String roomId = createGroup(owner, me, m, a);
        setAdmin(owner, roomId, me, true);
        setAdmin(owner, roomId, a, true);
        logIn(me);
        waitFor("the group in the list", () -> room(roomId) != null && "admin".equals(room(roomId).getRole()));

        RemoveMemberPickerActivity remover = Robolectric.buildActivity(RemoveMemberPickerActivity.class,
                new Intent().putExtra("room_id", roomId)).setup().get();
        RecyclerView removable = remover.findViewById(R.id.rv_members);
        waitFor("the removable members", () -> row(removable, m.username) != null);
        for (Peer p : new Peer[]{owner, a, me}) assertNull(p.username, row(removable, p.username));

        GroupMembersActivity members = Robolectric.buildActivity(GroupMembersActivity.class,
                new Intent().putExtra("room_id", roomId)).setup().get();
        RecyclerView list = members.findViewById(R.id.rv_members_list);
        waitFor("the member list", () -> row(list, m.username) != null);
        for (Peer p : new Peer[]{owner, a, me}) row(list, p.username).performLongClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        row(list, m.username).performLongClick();
        assertEquals(View.GONE, popupItem(R.id.tv_set_admin).getVisibility());
        popupItem(R.id.tv_remove_member).performClick();
        confirm();
        waitFor("m removed", () -> row(list, m.username) == null);
        m.await("room_member_removed", f -> m.userId.equals(f.get("user_id").getAsString()));

        setAdmin(owner, roomId, me, false);
        waitFor("a member now", () -> "member".equals(room(roomId).getRole()));
        GroupProfileActivity profile = openProfile(roomId);
        RecyclerView grid = profile.findViewById(R.id.rv_members);
        waitFor("three members", () -> memberCount(profile, 3) && row(grid, "邀请") != null);
        assertNull(row(grid, "移除"));
        assertFalse(profile.findViewById(R.id.card_group_info).hasOnClickListeners());
        profile.findViewById(R.id.iv_more).performClick();
        TextView leave = (TextView) popupItem(R.id.tv_leave_group);
        assertEquals("退出群聊", leave.getText().toString());
        leave.performClick();
        confirm();
        waitFor("the leave", profile::isFinishing);
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        owner.await("room_member_removed", f -> me.userId.equals(f.get("user_id").getAsString()));
    }

    /**
     * Logs the app in; then Retrofit hands its callbacks to the main looper as it does on a device
     * (off Dalvik it calls them on OkHttp's threads, where the screens can't toast).
     */
    private static void logIn(Peer user) throws Exception {
        TestSupport.logIn(user.username, user.username);
        ModernNetworkService net = ModernNetworkService.getInstance(RuntimeEnvironment.getApplication());
        Field field = ModernNetworkService.class.getDeclaredField("retrofit");
        field.setAccessible(true);
        Retrofit retrofit = ((Retrofit) field.get(net)).newBuilder()
                .callbackExecutor(new Handler(Looper.getMainLooper())::post).build();
        field.set(net, retrofit);
        field = ModernNetworkService.class.getDeclaredField("apiService");
        field.setAccessible(true);
        field.set(net, retrofit.create(ApiService.class));
    }

    private static void befriend(Peer a, Peer b) {
        a.send(map("type", "add_friend", "friend_id", b.userId));
        JsonObject list = b.await("friend_request_list", f -> f.toString().contains(a.userId));
        for (JsonElement e : list.getAsJsonArray("friend_requests")) {
            JsonObject q = e.getAsJsonObject();
            if (a.userId.equals(q.get("from_user_id").getAsString())) {
                b.send(map("type", "handle_friend_request", "request_id", q.get("request_id").getAsString(), "action", "accept"));
            }
        }
        b.await("handle_friend_request_success", f -> true);
    }

    private static String createGroup(Peer owner, Peer... members) throws Exception {
        List<String> ids = new ArrayList<>();
        for (Peer p : members) ids.add(p.userId);
        return TestSupport.post("/auth/rooms", owner.token, map("name", uniqueName("群"), "members", ids))
                .getAsJsonObject("data").get("room_id").getAsString();
    }

    private static void setAdmin(Peer owner, String roomId, Peer target, boolean admin) throws Exception {
        JsonObject r = TestSupport.post("/auth/chat/set-admin", owner.token,
                map("room_id", roomId, "target_user_id", target.userId, "is_admin", admin));
        assertEquals(r.toString(), 200, r.get("code").getAsInt());
    }

    private static GroupProfileActivity openProfile(String roomId) {
        return Robolectric.buildActivity(GroupProfileActivity.class, new Intent().putExtra("room_id", roomId)
                .putExtra("room_name", room(roomId).getName())).setup().get();
    }

    private static ChatRoom room(String roomId) {
        List<ChatRoom> rooms = ModernChatService.getInstance(RuntimeEnvironment.getApplication()).getRooms().getValue();
        if (rooms != null) for (ChatRoom r : rooms) if (roomId.equals(r.getId())) return r;
        return null;
    }

    private static JsonObject roomIn(JsonObject chatList, String roomId) {
        for (JsonElement e : chatList.getAsJsonArray("rooms")) {
            if (roomId.equals(e.getAsJsonObject().get("room_id").getAsString())) return e.getAsJsonObject();
        }
        return null;
    }

    private static boolean memberCount(Activity profile, int n) {
        return ("查看" + n + "名群成员").equals(text(profile, R.id.tv_member_count));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The role badge of a member row, or null when it is hidden. */
    private static String role(RecyclerView list, String name) {
        TextView badge = row(list, name).findViewById(R.id.tv_member_role);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
    }

    /** The list's row that shows this text, laid out in full first. */
    private static View row(RecyclerView rv, String text) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            if (find(child, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString())) != null) {
                return child;
            }
        }
        return null;
    }

    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View popupItem(int id) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView().findViewById(id);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
