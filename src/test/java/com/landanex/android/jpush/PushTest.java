/*
 * Drives the app's push receiver with broadcasts shaped as the JPush SDK sends them, then checks
 * the results through Robolectric's shadows and the stub server. A registration id is kept in
 * jpush_prefs while logged out, sent to the server once logged in, and sent again at once when it
 * changes later. Voice invites post a high-importance call notification keyed by the caller id,
 * whether they arrive as a custom message or as an arrived notification, unless offline
 * notifications are switched off in app_settings. Opening a notification starts MainActivity only
 * for chats.
 */
package com.landanex.android.jpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.landanex.android.MainActivity;
import com.landanex.android.R;
import com.landanex.android.TestSupport;
import com.landanex.android.webrtc.VoiceCallActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.service.JPushMessageReceiver;

/** Job 21: push events reach PushMessageReceiver as the manifest registers it, as broadcasts the SDK sends. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Extras of a voice invite, where %s is the caller id. That id's hashCode becomes the
     * notification's id, as the lookups for 10042 and 10043 rely on.
     */
    private static final String INVITE = "{\"type\":\"voice_invite\",\"from_user_id\":\"%s\",\"sender_name\":\"小王\"}";

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.server();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void registrationIdIsKeptWhileLoggedOutAndReachesTheServerOnceLoggedIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.waitForServer();
        String id = JPushInterface.getRegistrationID(app);
        assertTrue(id, !id.isEmpty());
        // The id is read and stored before any user logs in.
        assertEquals(id, app.getSharedPreferences("jpush_prefs", Context.MODE_PRIVATE).getString("jpush_token", null));

        String me = TestSupport.uniqueName("m");
        TestSupport.registerUser(me);
        // The server has no token for a user who has not logged in yet.
        assertNull(TestSupport.server().deviceToken(me));
        TestSupport.logIn(me, me);
        TestSupport.waitFor("the id on the server", () -> id.equals(deviceToken(me)));

        // A new id while logged in goes straight to the server.
        app.sendBroadcast(sdk(JPushMessageReceiver.EVENT_REGISTER).putExtra(JPushMessageReceiver.EXTRA_REGISTRATION_ID, "1a0018970a9b3c4d5e6"));
        // A fresh EVENT_REGISTER while logged in must replace the server's token without a new
        // login.
        TestSupport.waitFor("the new id on the server", () -> "1a0018970a9b3c4d5e6".equals(deviceToken(me)));
    }

    @Test
    public void voiceInvitePostsTheCallNotificationUnlessSwitchedOff() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // There are three deliveries: an invite in a custom message's EXTRA_EXTRA with an empty
        // body, an invite as an arrived notification, and a chat notification. Only the two
        // invites post, hence the count of 2.
        app.sendBroadcast(sdk(JPushMessageReceiver.EVENT_MESSAGE).putExtra(JPushMessageReceiver.EXTRA_MESSAGE, "")
                .putExtra(JPushMessageReceiver.EXTRA_EXTRA, String.format(INVITE, "10042")));
        app.sendBroadcast(arrived("10043", String.format(INVITE, "10043")));
        app.sendBroadcast(arrived("10044", "{\"type\":\"chat\"}"));
        // The broadcasts are delivered through the main looper, so nothing is handled until it is
        // idled.
        idle();
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        assertNotNull(shadowOf(nm).getNotification("10043".hashCode()));
        Notification n = shadowOf(nm).getNotification("10042".hashCode());
        assertEquals("uxim_voice_call_v2", n.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("uxim_voice_call_v2").getImportance());
        assertEquals("语音通话邀请", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("小王 邀请你进行语音通话", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The notification opens the call screen ringing for the caller, which takes the notification away.
        Intent open = shadowOf(n.fullScreenIntent).getSavedIntent();
        // The full-screen intent opens the call screen for caller 10042 with the sender name and
        // the incoming controls, and creating that activity cancels the notification.
        assertEquals(VoiceCallActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("10042", open.getStringExtra("target_id"));
        VoiceCallActivity call = Robolectric.buildActivity(VoiceCallActivity.class, open).setup().get();
        assertEquals("小王", ((TextView) call.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("邀请你进行语音通话", ((TextView) call.findViewById(R.id.tv_status)).getText().toString());
        assertEquals(View.VISIBLE, call.findViewById(R.id.layout_incoming).getVisibility());
        assertNull(shadowOf(nm).getNotification("10042".hashCode()));

        // commit writes synchronously, so the receiver sees the switch on the next broadcast.
        // Afterwards neither invite posts, and only the earlier 10043 notification remains.
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("offline_notification_enabled", false).commit();
        app.sendBroadcast(sdk(JPushMessageReceiver.EVENT_MESSAGE).putExtra(JPushMessageReceiver.EXTRA_EXTRA, String.format(INVITE, "10045")));
        app.sendBroadcast(arrived("10046", String.format(INVITE, "10046")));
        idle();
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void openingAChatNotificationOpensMainActivity() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(opened("{\"type\":\"voice_invite\"}"));
        idle();
        // Opening a voice invite's notification starts nothing; only the chat type starts an
        // activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        app.sendBroadcast(opened("{\"type\":\"chat\",\"room_id\":\"10001_10002\"}"));
        idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // NEW_TASK is set because the activity is started from the receiver rather than from an
        // activity.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** A broadcast as the SDK stand-in sends it to the app's receiver. */
    private static Intent sdk(String event) {
        Application app = RuntimeEnvironment.getApplication();
        // The category and package both name this app, so setPackage limits delivery to receivers
        // in this app.
        return new Intent(JPushMessageReceiver.ACTION).addCategory(app.getPackageName()).setPackage(app.getPackageName())
                .putExtra(JPushMessageReceiver.EXTRA_EVENT, event);
    }

    private static Intent arrived(String title, String extras) {
        return sdk(JPushMessageReceiver.EVENT_NOTIFICATION_ARRIVED).putExtra(JPushMessageReceiver.EXTRA_TITLE, title)
                .putExtra(JPushMessageReceiver.EXTRA_EXTRAS, extras);
    }

    private static Intent opened(String extras) {
        return sdk(JPushMessageReceiver.EVENT_NOTIFICATION_OPENED).putExtra(JPushMessageReceiver.EXTRA_TITLE, "新消息")
                .putExtra(JPushMessageReceiver.EXTRA_EXTRAS, extras);
    }

    private static String deviceToken(String username) {
        try {
            // Wraps the checked exception so the lookup can sit inside waitFor's lambda.
            return TestSupport.server().deviceToken(username);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void idle() {
        // Runs the tasks due on the main looper, which delivers the broadcasts sent just before.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
