/*
 * Robolectric tests that drive the register screen, the login screen and MainActivity against a
 * test server started once per class and reset after each test. Each test uses fresh unique user
 * names and polls with waitFor for results of asynchronous server replies. The last test checks
 * three ways of losing the session (HTTP 401, an expired-token socket error and force_logout),
 * each ending on the login screen with the token cleared.
 */
package com.landanex.android;

import static com.landanex.android.TestSupport.map;
import static com.landanex.android.TestSupport.uniqueName;
import static com.landanex.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.landanex.android.model.SocketMessage;
import com.landanex.android.network.ModernNetworkService;
import com.landanex.android.service.ModernChatService;
import com.landanex.android.ui.login.RegisterActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2-4: register, log in and session expiry, through the app's screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.server();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void registerRefusesBadFormsShowsTheServerRefusalAndReturnsToLogin() throws Exception {
        String taken = uniqueName("r");
        // Registered directly beforehand so that the form's later attempt with this name is
        // refused by the server.
        TestSupport.registerUser(taken);
        String name = uniqueName("r");
        ActivityController<LoginActivity> loginScreen = Robolectric.buildActivity(LoginActivity.class).setup();
        TestSupport.waitForServer();
        loginScreen.get().findViewById(R.id.tv_register).performClick();
        // The register screen is reached from the login screen's link, and built from the exact
        // intent that link started.
        Intent next = shadowOf(loginScreen.get()).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        loginScreen.pause().stop();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();

        // These three forms are refused on the device with their own toast messages: an empty
        // username, mismatched passwords, then a too-short password.
        submit(register, "", "secret1", "secret1");
        assertEquals(register.getString(R.string.error_fields_empty), ShadowToast.getTextOfLatestToast());
        submit(register, name, "secret1", "secret2");
        assertEquals(register.getString(R.string.error_password_mismatch), ShadowToast.getTextOfLatestToast());
        submit(register, name, "abc", "abc");
        assertEquals(register.getString(R.string.error_password_length), ShadowToast.getTextOfLatestToast());

        submit(register, taken, "secret1", "secret1");
        waitFor("the refusal", () -> "用户名已存在".equals(ShadowToast.getTextOfLatestToast()));
        // After the server refuses the name, the screen stays open so the user can correct the
        // form.
        assertFalse(register.isFinishing());

        submit(register, name, "secret1", "secret1");
        waitFor("back to login", register::isFinishing);
        assertEquals(register.getString(R.string.success_register), ShadowToast.getTextOfLatestToast());
        // Returning to the login screen must not show a raw REGISTER_SUCCESS toast; idling the
        // looper lets any such toast appear before the check.
        loginScreen.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowToast.showedToast("REGISTER_SUCCESS"));
        // A direct login proves the account exists with the password typed into the form.
        assertEquals(200, TestSupport.post("/auth/login", null, map("username", name, "password", "secret1"))
                .get("code").getAsInt());
    }

    @Test
    public void loginFormOpensMainWhoseChatTitleLeavesLoadingAndShowsARefusal() throws Exception {
        String name = uniqueName("l");
        TestSupport.registerUser(name);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Button button = login.findViewById(R.id.btn_login);
        // The button is disabled until the screen is ready, so clicking earlier would do nothing.
        waitFor("login button", button::isEnabled);

        ((EditText) login.findViewById(R.id.et_username)).setText(name);
        ((EditText) login.findViewById(R.id.et_password)).setText("wrong");
        button.performClick();
        waitFor("the refusal", () -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());

        ((EditText) login.findViewById(R.id.et_password)).setText(name);
        // The right password is the user name, the same pair that logIn(name, name) uses.
        button.performClick();
        waitFor("main screen", login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TextView title = main.findViewById(R.id.tv_toolbar_title);
        // The toolbar title reaching its final text, with the spinner gone, shows the chat list
        // left its loading state.
        waitFor("chat title", () -> "消息".equals(title.getText().toString()));
        assertEquals(View.GONE, main.findViewById(R.id.progress_loading).getVisibility());
        waitFor("chat list", () -> ModernChatService.getInstance(main).getRooms().getValue() != null);
    }

    @Test
    public void http401ErrorFrameAndForceLogoutEachLandOnLoginWithTheTokenCleared() throws Exception {
        String name = uniqueName("e");
        TestSupport.registerUser(name);
        ModernNetworkService network = ModernNetworkService.getInstance(RuntimeEnvironment.getApplication());

        // A token the server no longer knows: MainActivity's push-token registration gets HTTP 401.
        TestSupport.logIn(name, name);
        // Replaces the valid token with one the server does not know.
        network.saveToken("stale");
        landsOnLogin(Robolectric.buildActivity(MainActivity.class).setup());

        // The socket logs in again, back from the background, with such a token: an expired-token error frame.
        TestSupport.logIn(name, name);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Stopping the screen, swapping the token and restarting it makes the socket log in again
        // with the unknown token.
        main.pause().stop();
        network.saveToken("stale");
        main.restart().resume();
        landsOnLogin(main);

        // force_logout: the stand-in has no cause to send it, so the frame goes in where the socket hands frames on.
        TestSupport.logIn(name, name);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The frame is fed straight into the chat service's frame handler.
        ModernChatService.getInstance(main.get()).handleIncomingMessage(
                new Gson().fromJson("{\"type\":\"force_logout\"}", SocketMessage.class));
        landsOnLogin(main);
    }

    /**
     * Fills all five fields, deriving nickname and email from the username, and presses register.
     */
    private static void submit(Activity register, String username, String password, String confirm) {
        ((EditText) register.findViewById(R.id.et_username)).setText(username);
        ((EditText) register.findViewById(R.id.et_nickname)).setText(username + "昵称");
        ((EditText) register.findViewById(R.id.et_email)).setText(username + "@example.com");
        ((EditText) register.findViewById(R.id.et_password)).setText(password);
        ((EditText) register.findViewById(R.id.et_confirm_password)).setText(confirm);
        register.findViewById(R.id.btn_register).performClick();
    }

    /** The login screen opens with the token gone, and stays (it does not send the user back to MainActivity). */
    private static void landsOnLogin(ActivityController<MainActivity> main) {
        // A one-element array so the polling lambda can hand the found intent back.
        Intent[] login = new Intent[1];
        waitFor("the login screen", () -> {
            Intent i;
            // Drains every activity start recorded on the application and keeps the last one aimed
            // at LoginActivity.
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && LoginActivity.class.getName().equals(i.getComponent().getClassName())) login[0] = i;
            }
            return login[0] != null;
        });
        assertNull(ModernNetworkService.getInstance(main.get()).getToken());
        main.pause().stop().destroy();
        // The login screen built from that intent must not finish at once, which would mean it
        // sent the user back to MainActivity.
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class, login[0]).setup();
        assertFalse("login sent the user back to MainActivity", screen.get().isFinishing());
        screen.pause().stop().destroy();
    }
}
