/*
 * Checks two start-up paths with the app hosted by Robolectric. A cold launch passes from
 * MainActivity to LoginActivity, whose login button stays disabled until UxImApplication has
 * picked a node. CrashHandler writes an uncaught exception to a file, hands it on to the handler
 * it replaced, and uploads it once at the next start. The stub server starts once per class, and
 * TestSupport.reset after each test clears the app's singletons and the ready flag.
 */
package com.landanex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;

import com.landanex.android.utils.CrashHandler;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.server();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void launcherOpensLoginWhoseButtonIsEnabledOnceANodeIsPicked() throws Exception {
        // A cold start: the Application's pick has run; the screen opens before any node is picked.
        TestSupport.waitForServer();
        // waitForServer has just seen the flag set by the Application's own pick. Clearing it by
        // reflection makes the screen open as if no node were chosen yet.
        Field ready = UxImApplication.class.getDeclaredField("sUrlReady");
        ready.setAccessible(true);
        ready.set(null, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric records the started activity instead of launching it, so LoginActivity is
        // built by hand from the recorded intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        Button button = login.findViewById(R.id.btn_login);
        assertFalse(button.isEnabled());
        assertEquals("正在连接服务器...", button.getText().toString());

        // The Application picks a node, as it does at start.
        Method pick = UxImApplication.class.getDeclaredMethod("fetchConfigAndSelectBestRoute");
        pick.setAccessible(true);
        // Runs the private pick on the Application instance. Its result lands later, so waitFor
        // keeps running the main looper until the button turns enabled.
        pick.invoke(RuntimeEnvironment.getApplication());
        TestSupport.waitFor("login button", button::isEnabled);
        assertEquals("登录", button.getText().toString());
        assertTrue(UxImApplication.isUrlReady());
    }

    @Test
    public void crashIsWrittenHandedOnAndUploadedOnceAtTheNextStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String name = TestSupport.uniqueName("c");
        Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // Records what CrashHandler forwards to the handler that was in place before it. The
        // finally block puts the platform's handler back.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        try {
            // As UxImApplication.onCreate, with a handler already in place; then a later start in this process.
            CrashHandler.getInstance().init(app);
            // This second init is a later start in the same process. The worker's exception must
            // still be the first one that reaches the recorder.
            CrashHandler.getInstance().init(app);
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("boom " + name);
            }, "worker");
            worker.start();
            // join makes sure the handler has run and written the log before it is read.
            worker.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(platform);
        }
        assertEquals("boom " + name, handedOn.get(0).getMessage());
        File log = new File(app.getFilesDir(), "crash_log.txt");
        String written = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(written, written.contains("Thread: worker") && written.contains("IllegalStateException: boom " + name));

        // The next start: UxImApplication and then LoginActivity each ask; one upload, once logged in.
        TestSupport.registerUser(name);
        TestSupport.logIn(name, name);
        // There are two calls, but the count below must be 1.
        CrashHandler.getInstance().checkAndSendCrashLog(app);
        CrashHandler.getInstance().checkAndSendCrashLog(app);
        TestSupport.waitFor("the upload", () -> !log.exists());
        // The server is shared by every test, so only uploads holding this test's unique name are
        // counted.
        long sent = TestSupport.server().crashLogs().stream().filter(s -> s.contains("boom " + name)).count();
        assertEquals(1, sent);
    }
}
