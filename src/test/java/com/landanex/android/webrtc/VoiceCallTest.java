/*
 * Drives the voice-call screens under Robolectric against a server started once for the class,
 * with a second user on the socket (a Peer) acting as the other phone. Each test logs in a newly
 * registered user, then opens VoiceCallActivity in one of three ways: from the chat's add menu,
 * through startCall, or in answer to a voice_invite the peer sends. The tests check two things
 * together: the frames the peer receives (voice_invite, webrtc_ice, voice_accept, voice_hangup and
 * chat_private call records), and the texts on the call screen. The main looper is advanced by
 * hand through idle, so the call clock and the ring timeout run in simulated time.
 */
package com.landanex.android.webrtc;

import static com.landanex.android.TestSupport.map;
import static com.landanex.android.TestSupport.uniqueName;
import static com.landanex.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.landanex.android.R;
import com.landanex.android.TestSupport;
import com.landanex.android.TestSupport.Peer;
import com.landanex.android.model.ChatMessage;
import com.landanex.android.service.ModernAuthService;
import com.landanex.android.service.ModernChatService;
import com.landanex.android.ui.chat.ChatDetailActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 20: voice calls through VoiceCallActivity and VoiceCallManager, the other side a peer on the socket. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCallTest {
    /**
     * A minimal audio-only offer with a single opus payload and mid 0; setup:actpass leaves the
     * DTLS role to the answerer.
     */
    private static final String OFFER = "v=0\r\no=- 7 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
            + "a=setup:actpass\r\na=mid:0\r\na=sendrecv\r\na=rtpmap:111 opus/48000/2\r\n";
    /**
     * The peer's answer takes the active DTLS role, which is one of the two roles an answerer may
     * pick in reply to actpass.
     */
    private static final String ANSWER = OFFER.replace("actpass", "active");
    /**
     * A host candidate on loopback, always sent with sdpMid "0" and sdpMLineIndex 0 so that it
     * matches the single m-line of OFFER.
     */
    private static final String CANDIDATE = "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host";

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.server();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void answeredCallFromTheChatRunsItsTimeAndLeavesTheDuration() throws Exception {
        Peer peer = new Peer(uniqueName("p"));
        // Each test signs in as a fresh user, so calls and records left by earlier tests do not
        // show up in this one.
        String me = logInAnew();
        Application app = RuntimeEnvironment.getApplication();
        // The microphone permission is granted before the call screen starts; without it, the
        // screen asks for the permission and then closes, as the third test shows.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ChatDetailActivity chat = Robolectric.buildActivity(ChatDetailActivity.class, new Intent(app, ChatDetailActivity.class)
                        .putExtra("target_user_id", peer.userId).putExtra("target_user_name", peer.username)).setup().get();
        chat.findViewById(R.id.btn_add).performClick();
        // Robolectric records started activities but does not launch them, so the call screen is
        // built from the intent the chat started.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.menu_voice_call).performClick();
        VoiceCallActivity call = Robolectric.buildActivity(VoiceCallActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        assertEquals(peer.username, text(call, R.id.tv_name));

        // The peer's phone rings with the offer; both sides trade candidates, then it answers.
        JsonObject invite = data(peer.await("voice_invite", f -> true));
        // The invite's data carries the caller's name and the SDP offer that the app generated for
        // an audio call in both directions.
        assertEquals(me, invite.get("sender_name").getAsString());
        assertTrue(invite.get("sdp").getAsString().startsWith("v=0") && invite.get("sdp").getAsString().contains("a=sendrecv"));
        assertEquals("正在等待对方接听…", text(call, R.id.tv_status));
        assertEquals("取消", text(call, R.id.btn_hangup));
        // The app's own ICE candidate reaches the peer before any answer. The peer then sends its
        // candidate ahead of voice_accept, so the app also receives a remote candidate before the
        // remote description is set.
        assertTrue(data(peer.await("webrtc_ice", f -> true)).get("candidate").getAsString().startsWith("candidate:"));
        peer.send(map("type", "webrtc_ice", "to_user_id", myId(), "candidate", CANDIDATE, "sdpMid", "0", "sdpMLineIndex", 0));
        peer.send(map("type", "voice_accept", "to_user_id", myId(), "sdp", ANSWER));
        waitFor("connected", () -> "通话中".equals(text(call, R.id.tv_status)));
        // The clock starts at 00:00 on connect. Idling 65 000 ms gives 65 s = 1 min 5 s, so the
        // label then reads 01:05, which shows that the timer runs on main-looper callbacks.
        assertEquals("00:00", text(call, R.id.tv_call_time));
        idle(65_000);
        assertEquals("01:05", text(call, R.id.tv_call_time));

        // Mute and speaker toggle while connected.
        call.findViewById(R.id.btn_mute).performClick();
        call.findViewById(R.id.btn_speaker).performClick();
        // The mute state is read from the VoiceCallManager singleton, while the speaker state is
        // read from the system AudioManager.
        assertTrue(VoiceCallManager.getInstance(call).isMuted());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isSpeakerphoneOn());

        call.findViewById(R.id.btn_hangup).performClick();
        peer.await("voice_hangup", f -> true);
        JsonObject record = record(peer);
        // The record's content formats the duration as mm:ss; voice_duration holds the same length
        // in whole seconds, 65.
        assertEquals("通话时长 01:05", record.get("content").getAsString());
        assertEquals("finished", record.getAsJsonObject("data").get("voice_status").getAsString());
        assertEquals("65", record.getAsJsonObject("data").get("voice_duration").getAsString());
        assertEquals("通话已结束", text(call, R.id.tv_status));
        // Hanging up also switches the speakerphone back off.
        assertFalse(audio.isSpeakerphoneOn());
        // The screen closes itself after a short delay once the call has ended; 1500 ms of looper
        // time covers that delay.
        idle(1500);
        assertTrue(call.isFinishing());
        RecyclerView list = chat.findViewById(R.id.recycler_view_messages);
        // The server's copy of the record merges into the one the chat showed at once.
        waitFor("the record's server copy", () -> {
            List<ChatMessage> shown = ModernChatService.getInstance(chat).getCurrentMessages().getValue();
            return shown != null && !shown.isEmpty() && shown.stream().allMatch(m -> m.getId() != null && m.getId().matches("\\d+"));
        });
        // Exactly one bubble must remain, so a merge that kept both copies of the record would
        // fail here.
        waitFor("the record in the chat", () -> bubbles(list).equals(Arrays.asList("通话时长 01:05")));
        peer.close();
    }

    @Test
    public void aPrivateChatOpenedByItsRoomIdCallsItsPeerAndShowsTheirProfile() throws Exception {
        Peer peer = new Peer(uniqueName("p"));
        logInAnew();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A text from the peer creates the private room. The peer receives its own message back,
        // and that frame carries the room id.
        peer.send(map("type", "chat_private", "to_user_id", myId(), "content", "在吗", "msg_type", "text"));
        String room = peer.await("chat_private", f -> true).get("room_id").getAsString();
        // Waits until the app's room list holds the room, because this chat is opened with only
        // the room id.
        waitFor("the room", () -> ModernChatService.getInstance(app).getRooms().getValue().stream().anyMatch(r -> room.equals(r.getId())));
        ChatDetailActivity chat = Robolectric.buildActivity(ChatDetailActivity.class, new Intent(app, ChatDetailActivity.class)
                .putExtra("room_id", room)).setup().get();
        chat.findViewById(R.id.btn_add).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.menu_voice_call).performClick();
        // The call intent names the peer as target_id, even though the chat was opened without any
        // user extras.
        assertEquals(peer.userId, shadowOf(chat).getNextStartedActivity().getStringExtra("target_id"));
        // On a private chat, the info menu item opens the peer's profile by user_id.
        shadowOf(chat).clickMenuItem(R.id.action_group_info);
        assertEquals(peer.userId, shadowOf(chat).getNextStartedActivity().getStringExtra("user_id"));
        peer.close();
    }

    @Test
    public void declinedBusyCancelledAndUnansweredCallsEachLeaveOneRecord() throws Exception {
        Peer peer = new Peer(uniqueName("p"));
        logInAnew();
        Application app = RuntimeEnvironment.getApplication();

        // Without the microphone no call starts; once it is granted the call goes out.
        VoiceCallActivity.startCall(app, peer.userId, peer.username, null);
        VoiceCallActivity call = Robolectric.buildActivity(VoiceCallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest ask = shadowOf(call).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, ask.requestedPermissions[0]);
        call.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("需要麦克风权限才能进行语音通话", ShadowToast.getTextOfLatestToast());
        assertTrue(call.isFinishing());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        // dial returns only once the invite has reached the peer, so the peer's reply cannot
        // arrive before the call is out.
        call = dial(peer);
        peer.send(map("type", "voice_reject", "to_user_id", myId()));
        awaitStatus(call, "对方已拒绝");
        assertEquals("已拒绝", record(peer).get("content").getAsString());

        call = dial(peer);
        peer.send(map("type", "voice_busy", "to_user_id", myId()));
        awaitStatus(call, "对方忙线中");
        assertEquals("忙线中", record(peer).get("content").getAsString());

        call = dial(peer);
        call.findViewById(R.id.btn_hangup).performClick();
        peer.await("voice_hangup", f -> true);
        assertEquals("已取消", record(peer).get("content").getAsString());

        // Nobody answers this call; after 60 000 ms of looper time the app hangs up by itself and
        // shows the no-answer status.
        call = dial(peer);
        idle(60_000);
        peer.await("voice_hangup", f -> true);
        assertEquals("无人接听", text(call, R.id.tv_status));
        JsonObject record = record(peer);
        // An unanswered call is recorded the same way as a cancelled one, with the content 已取消 and
        // the status canceled.
        assertEquals("已取消", record.get("content").getAsString());
        assertEquals("canceled", record.getAsJsonObject("data").get("voice_status").getAsString());

        // The room holds one record per call.
        long p = Long.parseLong(peer.userId), q = Long.parseLong(myId());
        peer.send(map("type", "get_chat_history", "room_id", Math.min(p, q) + "_" + Math.max(p, q)));
        JsonArray history = peer.await("message_list", f -> true).getAsJsonArray("messages");
        List<String> contents = new ArrayList<>();
        for (int i = 0; i < history.size(); i++) contents.add(history.get(i).getAsJsonObject().get("content").getAsString());
        // Four calls produce exactly four records in call order; a duplicate record or any extra
        // message would fail this check.
        assertEquals(Arrays.asList("已拒绝", "忙线中", "已取消", "已取消"), contents);
        peer.close();
    }

    @Test
    public void incomingCallsAreAnsweredOrDeclinedAndASecondCallerHearsBusy() throws Exception {
        Peer peer = new Peer(uniqueName("p"));
        Peer other = new Peer(uniqueName("o"));
        logInAnew();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        peer.send(map("type", "voice_invite", "to_user_id", myId(), "sdp", OFFER));
        VoiceCallActivity call = ringing(peer);
        // Here too the remote candidate arrives while the call is still ringing, before the user
        // answers.
        peer.send(map("type", "webrtc_ice", "to_user_id", myId(), "candidate", CANDIDATE, "sdpMid", "0", "sdpMLineIndex", 0));
        call.findViewById(R.id.btn_answer).performClick();
        String answer = data(peer.await("voice_accept", f -> true)).get("sdp").getAsString();
        // Answering the actpass offer, the app's SDP takes setup:active and keeps sendrecv.
        assertTrue(answer, answer.startsWith("v=0") && answer.contains("a=setup:active") && answer.contains("a=sendrecv"));
        awaitStatus(call, "通话中");
        assertEquals(View.GONE, call.findViewById(R.id.layout_incoming).getVisibility());

        // A second caller during an active call gets voice_busy, and the current call's status
        // stays unchanged.
        other.send(map("type", "voice_invite", "to_user_id", myId(), "sdp", OFFER));
        other.await("voice_busy", f -> true);
        assertEquals("通话中", text(call, R.id.tv_status));
        peer.send(map("type", "voice_hangup", "to_user_id", myId()));
        awaitStatus(call, "对方已挂断");

        // After the first call has ended, a new invite from the same peer rings again and can be
        // declined.
        peer.send(map("type", "voice_invite", "to_user_id", myId(), "sdp", OFFER));
        call = ringing(peer);
        call.findViewById(R.id.btn_decline).performClick();
        peer.await("voice_reject", f -> true);
        assertEquals("已拒绝", text(call, R.id.tv_status));

        // Only the caller records a call: the callee left none.
        long p = Long.parseLong(peer.userId), q = Long.parseLong(myId());
        peer.send(map("type", "get_chat_history", "room_id", Math.min(p, q) + "_" + Math.max(p, q)));
        assertEquals(0, peer.await("message_list", f -> true).getAsJsonArray("messages").size());
        peer.close();
        other.close();
    }

    // ---------------------------------------------------------------- helpers

    private static String logInAnew() throws Exception {
        // Registers the new name and logs in with that name as both user name and password.
        String me = uniqueName("m");
        TestSupport.registerUser(me);
        TestSupport.logIn(me, me);
        return me;
    }

    private static String myId() {
        return ModernAuthService.getInstance(RuntimeEnvironment.getApplication()).getUserId();
    }

    /** Calls the peer from the call screen and waits until its invite has reached the peer. */
    private static VoiceCallActivity dial(Peer peer) {
        Application app = RuntimeEnvironment.getApplication();
        VoiceCallActivity.startCall(app, peer.userId, peer.username, null);
        VoiceCallActivity call = Robolectric.buildActivity(VoiceCallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        peer.await("voice_invite", f -> true);
        return call;
    }

    /** The call screen the app opened for the peer's invite, showing it ring. */
    private static VoiceCallActivity ringing(Peer peer) {
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedActivity removes each intent it returns, so the polling lambda keeps the
        // intent it found in this one-element array.
        Intent[] started = {null};
        waitFor("the call screen", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(peer.userId, started[0].getStringExtra("target_id"));
        // is_incoming is what separates this ringing screen from an outgoing call screen for the
        // same target.
        assertTrue(started[0].getBooleanExtra("is_incoming", false));
        VoiceCallActivity call = Robolectric.buildActivity(VoiceCallActivity.class, started[0]).setup().get();
        assertEquals(peer.username, text(call, R.id.tv_name));
        assertEquals("邀请你进行语音通话", text(call, R.id.tv_status));
        assertEquals(View.VISIBLE, call.findViewById(R.id.layout_incoming).getVisibility());
        return call;
    }

    /** The next call record the peer receives from the app. */
    private static JsonObject record(Peer peer) {
        // Takes the first message of the next chat_private frame the peer receives; if that
        // message is not a voice record, such as a stray text message, the test fails.
        JsonObject m = peer.await("chat_private", f -> true).getAsJsonArray("messages").get(0).getAsJsonObject();
        assertEquals("voice", m.get("msg_type").getAsString());
        return m;
    }

    private static JsonObject data(JsonObject frame) {
        return frame.getAsJsonObject("data");
    }

    private static void awaitStatus(VoiceCallActivity call, String status) {
        waitFor("status " + status, () -> status.equals(text(call, R.id.tv_status)));
    }

    private static String text(VoiceCallActivity call, int id) {
        return ((TextView) call.findViewById(id)).getText().toString();
    }

    private static List<String> bubbles(RecyclerView list) {
        // Only positions that currently have a bound ViewHolder are read. Items off screen return
        // null and are skipped, so the result can be shorter than the adapter's item count.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            if (h != null) out.add(((TextView) h.itemView.findViewById(R.id.tv_message)).getText().toString());
        }
        return out;
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task that falls due within
        // that time, which drives the call timer and the timeouts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
