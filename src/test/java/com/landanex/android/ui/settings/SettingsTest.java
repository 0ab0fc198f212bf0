/*
 * Tests the settings tab and the screens it opens under Robolectric against the shared test
 * server. Most tests start through settings(), which registers a fresh user whose password is the
 * username, logs in, opens MainActivity on the settings tab and drops the first started intent.
 * Results are checked in the UI (toasts, views, dialogs) and, where it matters, at the server
 * through login(), a direct REST login that shows whether the change really took effect. put()
 * changes the account from outside the app with the app's own token.
 */
package com.landanex.android.ui.settings;

import static com.landanex.android.TestSupport.map;
import static com.landanex.android.TestSupport.uniqueName;
import static com.landanex.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.landanex.android.LoginActivity;
import com.landanex.android.MainActivity;
import com.landanex.android.R;
import com.landanex.android.TestSupport;
import com.landanex.android.network.ModernNetworkService;
import com.landanex.android.service.ModernAuthService;

import cn.jpush.android.service.JPushMessageReceiver;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Jobs 4 and 16-19: the settings tab, my profile, change password, delete account, the notification switch. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Runs once for the class, so the server is up before any user is registered.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.server();
    }

    /**
     * Resets after every test, so a login or stored token cannot leak into the next test.
     */
    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void logOutClearsTheSessionAndOpensLoginInANewTask() throws Exception {
        String me = uniqueName("so");
        MainActivity main = settings(me);
        assertEquals(me, text(main, R.id.tv_nickname));
        // Logging out must start LoginActivity as a new, cleared task and drop both the stored
        // token and the cached user.
        main.findViewById(R.id.btn_logout).performClick();
        assertLogin(main);
    }

    /**
     * Recreating MainActivity on the settings tab must restore that tab's toolbar style, not the
     * default one: the settings background, a hidden custom title and a hidden add action.
     */
    @Test
    public void theSettingsTabKeepsItsToolbarWhenTheScreenIsRecreated() throws Exception {
        String me = uniqueName("sr");
        TestSupport.registerUser(me);
        TestSupport.logIn(me, me);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        select(controller.get(), R.id.navigation_settings);
        // recreate returns a new instance; the looper is idled so the restored fragment has styled
        // the toolbar before it is checked.
        MainActivity main = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The cast assumes the toolbar's background is a plain color drawable.
        assertEquals(main.getColor(R.color.bg_settings), ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals(View.GONE, main.findViewById(R.id.layout_custom_title).getVisibility());
        assertFalse(toolbar.getMenu().findItem(R.id.action_add).isVisible());
    }

    @Test
    public void myProfileLoadsSavesTheNicknameAndUploadsAnAvatarAndTheHeaderFollows() throws Exception {
        String me = uniqueName("sp");
        MainActivity main = settings(me);
        // Changed elsewhere: the screen shows what getProfile returns, and the header follows.
        put("/auth/profile", map("nickname", "远方的" + me));
        // The nickname was changed over REST before the screen opened, so the screen can only show
        // it by loading the profile from the server.
        main.findViewById(R.id.layout_my_profile).performClick();
        MyProfileActivity profile = open(MyProfileActivity.class, next(main));
        waitFor("the profile", () -> ("远方的" + me).equals(text(profile, R.id.et_nickname)));
        waitFor("the header", () -> ("远方的" + me).equals(text(main, R.id.tv_nickname)));

        ((EditText) profile.findViewById(R.id.et_nickname)).setText("新昵称" + me);
        // A save must update both the server and the settings header, which is still live in main.
        profile.findViewById(R.id.tv_save).performClick();
        waitFor("the save", () -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the new header", () -> ("新昵称" + me).equals(text(main, R.id.tv_nickname)));

        // The avatar container starts an ACTION_PICK for a result. The test writes a small file
        // into the cache and hands its file Uri back as the picked image.
        profile.findViewById(R.id.layout_avatar_container).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File image = new File(profile.getCacheDir(), "picked.png");
        Files.write(image.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        waitFor("the avatar", () -> "头像已更新".equals(ShadowToast.getTextOfLatestToast()));

        // A fresh login reads what the server stored: the new nickname and an avatar path under
        // uploads. The cached current user must then hold the same avatar string.
        JsonObject user = login(me, me).getAsJsonObject("data").getAsJsonObject("user");
        assertEquals("新昵称" + me, user.get("nickname").getAsString());
        String avatar = user.get("avatar").getAsString();
        assertTrue(avatar, avatar.contains("/uploads/"));
        waitFor("the cached avatar", () -> avatar.equals(ModernAuthService.getInstance(profile).getCurrentUser().getValue().getAvatar()));
    }

    @Test
    public void changedPasswordIsTheOneThatLogsIn() throws Exception {
        String me = uniqueName("sc");
        MainActivity main = settings(me);
        main.findViewById(R.id.layout_change_password).performClick();
        ChangePasswordActivity screen = open(ChangePasswordActivity.class, next(main));
        fill(screen, me, "s3cret-" + me, "s3cret-" + me);
        // The screen finishes only after the server accepts the change; the old password then gets
        // 401 and the new one 200.
        waitFor("the change", screen::isFinishing);
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals(401, login(me, me).get("code").getAsInt());
        assertEquals(200, login(me, "s3cret-" + me).get("code").getAsInt());
    }

    /**
     * The first three cases are refused locally, so their toasts are asserted at once. The wrong
     * current password needs a server reply, so it is polled, and the screen must stay open with
     * the button enabled again.
     */
    @Test
    public void changePasswordRefusesEmptyMismatchedShortAndAWrongCurrentPassword() throws Exception {
        String me = uniqueName("sr");
        settings(me);
        ChangePasswordActivity screen = open(ChangePasswordActivity.class, new Intent());
        fill(screen, me, "", "");
        assertEquals("请填写所有字段", ShadowToast.getTextOfLatestToast());
        fill(screen, me, "abcdef", "abcdeg");
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        // Five characters are refused, while the six-character passwords in the other cases pass
        // the local checks.
        fill(screen, me, "abcde", "abcde");
        assertEquals("密码长度至少为6位", ShadowToast.getTextOfLatestToast());
        fill(screen, "wrong" + me, "abcdef", "abcdef");
        waitFor("the refusal", () -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen.findViewById(R.id.btn_done).isEnabled());
        assertFalse(screen.isFinishing());
        // The original password must still log in, so none of the refused attempts changed
        // anything.
        assertEquals(200, login(me, me).get("code").getAsInt());
    }

    @Test
    public void deleteAccountAsksThenDeletesAndLogsOut() throws Exception {
        String me = uniqueName("sd");
        MainActivity main = settings(me);
        main.findViewById(R.id.layout_delete_account).performClick();
        // Cancelling the confirmation must start nothing; the dialog is then opened a second time
        // and confirmed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(next(main));

        main.findViewById(R.id.layout_delete_account).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("注销账号", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the deletion", () -> "账号已注销".equals(ShadowToast.getTextOfLatestToast()));
        assertLogin(main);
        // After deletion the server answers a login for that account with 404.
        assertEquals(404, login(me, me).get("code").getAsInt());
    }

    @Test
    public void notificationSwitchIsOnByDefaultAndWhatPushReads() throws Exception {
        String me = uniqueName("sn");
        MainActivity main = settings(me);
        CompoundButton toggle = main.findViewById(R.id.switch_offline_notification);
        assertTrue(toggle.isChecked());
        // Turning the switch off must store false under offline_notification_enabled; the read
        // defaults to true, so a missing key would fail the check.
        toggle.performClick();
        assertFalse(main.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getBoolean("offline_notification_enabled", true));
        // The invite sent while the switch is off is expected to post nothing, as the single
        // notification counted at the end shows.
        invite(main, "9001");

        // The tab shows the stored choice when it opens again.
        select(main, R.id.navigation_chat);
        select(main, R.id.navigation_settings);
        CompoundButton again = main.findViewById(R.id.switch_offline_notification);
        // After the tab is rebuilt, the switch must show the stored false, not the default on
        // state.
        assertFalse(again.isChecked());
        again.performClick();
        invite(main, "9002");
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification in total means only the invite sent after switching back on was posted.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    /** Registers and logs in the user (password == username) and opens MainActivity's settings tab. */
    private static MainActivity settings(String username) throws Exception {
        // The password equals the username, matching what login(me, me) uses in the tests.
        TestSupport.registerUser(username);
        TestSupport.logIn(username, username);
        MainActivity main = open(MainActivity.class, new Intent());
        select(main, R.id.navigation_settings);
        next(main); // the notification permission request MainActivity makes at start
        return main;
    }

    private static void select(MainActivity main, int tab) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(tab);
        // Idling runs the tab's fragment transaction before callers look up its views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertLogin(Activity from) {
        Intent login = next(from);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        int clear = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking with both flags checks that each is set, whatever other flags the intent
        // carries.
        assertEquals(clear, login.getFlags() & clear);
        assertNull(ModernNetworkService.getInstance(from).getToken());
        // The token check is immediate, but the cached user is cleared asynchronously, so it is
        // polled.
        waitFor("no current user", () -> ModernAuthService.getInstance(from).getCurrentUser().getValue() == null);
    }

    /** A voice_invite custom message, broadcast as the push SDK delivers it. */
    private static void invite(Context context, String fromUserId) {
        // The broadcast is limited to the app's own package and carries the package as category;
        // idling the looper lets the receiver run before the caller checks notifications.
        context.sendBroadcast(new Intent(JPushMessageReceiver.ACTION).addCategory(context.getPackageName())
                .setPackage(context.getPackageName())
                .putExtra(JPushMessageReceiver.EXTRA_EVENT, JPushMessageReceiver.EVENT_MESSAGE)
                .putExtra(JPushMessageReceiver.EXTRA_EXTRA,
                        "{\"type\":\"voice_invite\",\"from_user_id\":\"" + fromUserId + "\",\"sender_name\":\"来电\"}"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void fill(ChangePasswordActivity screen, String current, String next, String confirm) {
        ((EditText) screen.findViewById(R.id.et_current_password)).setText(current);
        ((EditText) screen.findViewById(R.id.et_new_password)).setText(next);
        ((EditText) screen.findViewById(R.id.et_confirm_password)).setText(confirm);
        // Only fills the fields and clicks; each test reads the resulting toast or finish itself.
        screen.findViewById(R.id.btn_done).performClick();
    }

    private static JsonObject login(String username, String password) throws Exception {
        // Posts with no token and returns the parsed body; callers check its code field.
        return TestSupport.post("/auth/login", null, map("username", username, "password", password));
    }

    /** The same account changed from another client, with the app's token. */
    private static void put(String path, Object body) throws Exception {
        // The token is read from the app's network service, so the change is made as the same
        // logged-in account; the response is closed without being checked.
        String token = ModernNetworkService.getInstance(RuntimeEnvironment.getApplication()).getToken();
        new OkHttpClient().newCall(new Request.Builder().url(TestSupport.server().baseUrl() + path)
                .header("Authorization", "Bearer " + token)
                .put(RequestBody.create(new Gson().toJson(body), MediaType.get("application/json")))
                .build()).execute().close();
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Same as in the contacts tests: setup brings the activity to resumed before it is
        // returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Intent next(Activity activity) {
        // Returns null when nothing is queued, which the delete-account test relies on after a
        // cancel.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) {
        // Casts to TextView, which also covers the EditText fields read here.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
