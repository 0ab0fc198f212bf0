/*
 * Runs one WebRTC voice call at a time, with socket frames as the signalling channel. The caller
 * goes startCall → createPeerConnection (which first fetches the ICE config) →
 * createLocalDescription(true), and sendDescription then sends the offer. The callee rings from
 * onInvite or expectIncoming, and answer → acceptOffer sets that offer and sends back an answer,
 * which the caller applies in onAccept. ICE candidates from either side wait in a queue until the
 * remote description is set. Every engine or network callback goes through post with the callId it
 * was started under, and end is the single teardown point that changes callId.
 */
package com.landanex.android.webrtc;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.landanex.android.model.SocketMessage;
import com.landanex.android.model.User;
import com.landanex.android.network.ModernNetworkService;
import com.landanex.android.service.ModernAuthService;
import com.landanex.android.service.ModernChatService;
import com.landanex.android.service.ModernSocketService;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the one voice call at a time: the socket signalling, the peer connection and the call
 * record. All state lives on the main thread; socket frames and engine callbacks are posted there.
 * The offer rides in voice_invite and the answer in voice_accept. Only the caller records the
 * outcome, so each call leaves one record in the chat.
 */
public class VoiceCallManager {
    private static final String TAG = "VoiceCallManager";
    /**
     * No-answer limit for both sides: the callee's timer starts in begin when ringing starts, the
     * caller's starts once the invite is sent, and both are cancelled in onConnected and end.
     */
    private static final long NO_ANSWER_TIMEOUT_MS = 60_000;

    /**
     * States move IDLE → OUTGOING (caller) or INCOMING (callee) → CONNECTING → CONNECTED, and
     * return to IDLE only through end.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_OUTGOING = 1;
    public static final int STATE_INCOMING = 2;
    public static final int STATE_CONNECTING = 3;
    public static final int STATE_CONNECTED = 4;

    /**
     * One listener at a time; both methods are called on the main thread, from setState and from
     * end.
     */
    public interface CallListener {
        void onStateChanged(int state);

        void onCallEnded(String reason);
    }

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built object.
     */
    private static volatile VoiceCallManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AudioManager audioManager;
    /**
     * Created lazily by the first newPeerConnection and kept across calls; end disposes the
     * connection and audio source but not the factory.
     */
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private AudioSource audioSource;
    private AudioTrack audioTrack;
    /**
     * Remote candidates that arrive before there is a peer connection with a remote description.
     * onRemoteDescriptionSet flushes them, and begin clears them for a new call.
     */
    private final List<IceCandidate> pendingCandidates = new ArrayList<>();
    private boolean remoteDescriptionSet;
    private Ringtone ringtone;
    private CallListener listener;

    private int state = STATE_IDLE;
    /** Changes when a call ends, so late callbacks of that call are dropped. */
    private int callId;
    private String peerId;
    private String peerName;
    private boolean isCaller;
    /**
     * The callee's offer SDP from voice_invite; it may arrive before or after answer(), so both
     * paths check it.
     */
    private String remoteOffer;
    /**
     * elapsedRealtime at the first ICE connect, 0 until then; it drives the call duration and the
     * finished/canceled choice in end.
     */
    private long connectedAt;
    private boolean muted;
    private boolean speakerOn;

    /**
     * On timeout the caller tells the peer with voice_hangup, while the callee sends nothing and
     * just stops ringing. For example, an invite left ringing for 60 s ends only locally, and
     * since the callee is not the caller, no call record is written.
     */
    private final Runnable noAnswer = () -> end(isCaller ? "voice_hangup" : null, null, isCaller ? "无人接听" : "未接听");

    private VoiceCallManager(Context context) {
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The first caller's application context is kept; contexts passed in later calls are ignored.
     */
    public static VoiceCallManager getInstance(Context context) {
        if (instance == null) {
            synchronized (VoiceCallManager.class) {
                if (instance == null) {
                    instance = new VoiceCallManager(context);
                }
            }
        }
        return instance;
    }

    public void setListener(CallListener listener) {
        this.listener = listener;
    }

    public void removeListener(CallListener listener) {
        // Clears only when the given listener is the current one, so a screen closing late cannot
        // remove the listener a newer screen set.
        if (this.listener == listener) this.listener = null;
    }

    public int getState() {
        return state;
    }

    public String getPeerId() {
        return peerId;
    }

    public long getCallMillis() {
        // Example: connectedAt = 1000 and now = 61500 give 60500 ms, which end turns into 60
        // seconds for the call record.
        return connectedAt > 0 ? SystemClock.elapsedRealtime() - connectedAt : 0;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isSpeakerOn() {
        return speakerOn;
    }

    // ==================== 本地操作 ====================

    /**
     * Returns false when another call is in progress.
     */
    public boolean startCall(String targetId, String targetName) {
        // The peer connection is built asynchronously after the ICE config fetch, so true means
        // only that the call started; the offer is sent later from the callback.
        if (state != STATE_IDLE || targetId == null) return false;
        begin(targetId, targetName, true, STATE_OUTGOING);
        createPeerConnection(() -> createLocalDescription(true));
        return true;
    }

    /**
     * The call screen was opened for an invite (e.g. from a push) before its offer arrived over
     * the socket: ring and wait for it.
     */
    public void expectIncoming(String fromId, String fromName) {
        // Also reached from onInvite when idle; begin starts the callee's no-answer timer here.
        if (state != STATE_IDLE || fromId == null) return;
        begin(fromId, fromName, false, STATE_INCOMING);
        startRinging();
    }

    public void answer() {
        // If the offer has not arrived yet, the state is left at CONNECTING, and onInvite calls
        // acceptOffer when the offer comes in.
        if (state != STATE_INCOMING) return;
        stopRinging();
        setState(STATE_CONNECTING);
        if (remoteOffer != null) acceptOffer();
    }

    public void decline() {
        end("voice_reject", null, "已拒绝");
    }

    public void hangUp() {
        // While ringing, hanging up is a refusal (voice_reject); otherwise voice_hangup, with a
        // reason that depends on whether the call had connected.
        if (state == STATE_INCOMING) {
            decline();
        } else {
            end("voice_hangup", null, state == STATE_CONNECTED ? "通话已结束" : "已取消");
        }
    }

    public void setMuted(boolean mute) {
        // The flag is kept so that newPeerConnection applies it to a track created after this
        // call.
        muted = mute;
        if (audioTrack != null) audioTrack.setEnabled(!mute);
    }

    public void setSpeakerOn(boolean on) {
        speakerOn = on;
        // Applied to the audio system at once, even before a connection exists; newPeerConnection
        // applies the flag again when it builds one.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(on);
    }

    // ==================== 信令 ====================

    /**
     * Called on the socket's reader thread.
     */
    public void handleSocketMessage(SocketMessage msg) {
        // Hands the frame to the main thread so that every read and write of call state happens on
        // one thread.
        mainHandler.post(() -> onSignal(msg));
    }

    private void onSignal(SocketMessage msg) {
        Map<String, Object> data = msg.getData() != null ? msg.getData() : Collections.<String, Object>emptyMap();
        // The sender comes from the message header, or else from from_user_id in its data; frames
        // with neither, or with no type, are dropped.
        String from = msg.getFromUserId() != null ? msg.getFromUserId() : str(data.get("from_user_id"));
        String type = msg.getType();
        if (from == null || type == null) return;

        // Invites are handled before the peer check because an invite is what starts a call with a
        // new peer.
        if ("voice_invite".equals(type)) {
            onInvite(from, str(data.get("sender_name")), str(data.get("sdp")));
            return;
        }
        // Only frames from the current peer reach the cases below; end and onAccept themselves
        // return when no call is on.
        if (!from.equals(peerId)) return;
        switch (type) {
            case "voice_accept":
                onAccept(str(data.get("sdp")));
                break;
            case "voice_reject":
                end(null, "rejected", "对方已拒绝");
                break;
            case "voice_busy":
                end(null, "busy", "对方忙线中");
                break;
            case "voice_hangup":
                end(null, null, state == STATE_CONNECTED ? "对方已挂断" : "对方已取消");
                break;
            case "webrtc_ice":
                onRemoteCandidate(data);
                break;
        }
    }

    private void onInvite(String from, String name, String sdp) {
        // While a call is on, an invite gets voice_busy unless this side is the callee and it
        // comes from the same peer. For example, a caller ringing B who gets an invite from C (or
        // from B) answers busy, while a callee whose screen opened early accepts the same peer's
        // invite.
        if (state != STATE_IDLE && (isCaller || !from.equals(peerId))) {
            Map<String, Object> busy = new HashMap<>();
            busy.put("type", "voice_busy");
            busy.put("to_user_id", from);
            ModernSocketService.getInstance(context).send(busy);
            return;
        }
        if (state == STATE_IDLE) {
            // When idle, the invite starts ringing and opens the call screen. peerName has just
            // been set by begin, falling back to the sender's id, and FLAG_ACTIVITY_NEW_TASK is
            // needed because the application context is not an activity.
            expectIncoming(from, name);
            context.startActivity(VoiceCallActivity.intent(context, from, peerName, null, true)
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        // A repeated invite for the call already being answered is ignored.
        if (remoteOffer == null && sdp != null) {
            // Only the first offer is kept. If the user already pressed answer (CONNECTING), it is
            // accepted now; if still INCOMING, answer() will accept it.
            remoteOffer = sdp;
            if (state == STATE_CONNECTING) acceptOffer();
        }
    }

    private void onAccept(String sdp) {
        // Only the caller, still waiting in OUTGOING, applies an answer, so a repeated
        // voice_accept after CONNECTING is ignored.
        if (!isCaller || state != STATE_OUTGOING || peerConnection == null || sdp == null) return;
        setState(STATE_CONNECTING);
        int call = callId;
        peerConnection.setRemoteDescription(new SdpAdapter(call) {
            @Override
            public void onSetSuccess() {
                post(call, VoiceCallManager.this::onRemoteDescriptionSet);
            }
        }, new SessionDescription(SessionDescription.Type.ANSWER, sdp));
    }

    private void onRemoteCandidate(Map<String, Object> data) {
        String sdp = str(data.get("candidate"));
        if (sdp == null) return;
        int index = 0;
        try {
            // The index may come as a number text such as "1.0", so it is parsed as a double and
            // cut to int (1). A missing value becomes "null", fails to parse, and leaves index 0.
            index = (int) Double.parseDouble(String.valueOf(data.get("sdpMLineIndex")));
        } catch (NumberFormatException ignored) {
        }
        IceCandidate candidate = new IceCandidate(str(data.get("sdpMid")), index, sdp);
        // addIceCandidate needs the remote description in place, so until onRemoteDescriptionSet
        // has run, candidates are queued.
        if (peerConnection != null && remoteDescriptionSet) {
            peerConnection.addIceCandidate(candidate);
        } else {
            pendingCandidates.add(candidate);
        }
    }

    /**
     * Queued candidates are added in arrival order, then the queue is emptied so none is added
     * twice.
     */
    private void onRemoteDescriptionSet() {
        remoteDescriptionSet = true;
        for (IceCandidate candidate : pendingCandidates) {
            peerConnection.addIceCandidate(candidate);
        }
        pendingCandidates.clear();
    }

    // ==================== 连接 ====================

    private void acceptOffer() {
        // The order matters: the answer can only be created after the remote offer is set, so it
        // is created inside the set-success callback, after the queued candidates are flushed.
        createPeerConnection(() -> {
            int call = callId;
            peerConnection.setRemoteDescription(new SdpAdapter(call) {
                @Override
                public void onSetSuccess() {
                    post(call, () -> {
                        onRemoteDescriptionSet();
                        createLocalDescription(false);
                    });
                }
            }, new SessionDescription(SessionDescription.Type.OFFER, remoteOffer));
        });
    }

    private void createPeerConnection(Runnable then) {
        // Captured so that an ICE config arriving after this call ended is dropped by post.
        int call = callId;
        ModernNetworkService.getInstance(context).fetchWebRTCIceConfig(new ModernNetworkService.IceConfigCallback() {
            @Override
            public void onSuccess(ModernNetworkService.WebRTCIceConfig config) {
                post(call, () -> {
                    // If a connection already exists, a second config result neither replaces it
                    // nor runs its follow-up step again.
                    if (peerConnection != null) return;
                    peerConnection = newPeerConnection(config, call);
                    then.run();
                });
            }

            @Override
            public void onError(String error) {
                // A failed config fetch ends the call, tells the peer, and uses the error text as
                // the reason.
                post(call, () -> end("voice_hangup", null, error));
            }
        });
    }

    private PeerConnection newPeerConnection(ModernNetworkService.WebRTCIceConfig config, int call) {
        if (factory == null) {
            // Runs once per process in practice, since the factory is kept after the first call.
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions());
            factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        }
        List<PeerConnection.IceServer> servers = new ArrayList<>();
        if (config.getIceServers() != null) {
            for (ModernNetworkService.WebRTCIceServer server : config.getIceServers()) {
                // Entries without URLs are skipped; an empty list still yields a configuration.
                if (server.getUrls() == null || server.getUrls().isEmpty()) continue;
                PeerConnection.IceServer.Builder builder = PeerConnection.IceServer.builder(server.getUrls());
                if (server.getUsername() != null) builder.setUsername(server.getUsername());
                if (server.getCredential() != null) builder.setPassword(server.getCredential());
                servers.add(builder.createIceServer());
            }
        }
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(servers);
        // Only the exact policy "relay" restricts ICE to relay candidates; any other value,
        // including null, allows all.
        rtcConfig.iceTransportsType = "relay".equals(config.getIceTransportPolicy())
                ? PeerConnection.IceTransportsType.RELAY : PeerConnection.IceTransportsType.ALL;

        PeerConnection pc = factory.createPeerConnection(rtcConfig, new PeerConnection.Observer() {
            @Override
            public void onIceCandidate(IceCandidate candidate) {
                // Each local candidate is sent to the peer as it is found, with the field names
                // onRemoteCandidate reads on the other side.
                post(call, () -> {
                    Map<String, Object> frame = frame("webrtc_ice");
                    frame.put("candidate", candidate.sdp);
                    frame.put("sdpMid", candidate.sdpMid);
                    frame.put("sdpMLineIndex", candidate.sdpMLineIndex);
                    ModernSocketService.getInstance(context).send(frame);
                });
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
                post(call, () -> {
                    // CONNECTED and COMPLETED can both arrive; onConnected ignores the second.
                    // DISCONNECTED ends the call at once rather than waiting for ICE to recover.
                    if (newState == PeerConnection.IceConnectionState.CONNECTED
                            || newState == PeerConnection.IceConnectionState.COMPLETED) {
                        onConnected();
                    } else if (newState == PeerConnection.IceConnectionState.FAILED
                            || newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                        end("voice_hangup", null, "通话连接已断开");
                    }
                });
            }
        });

        // A new source and track are made for each call; end disposes the source and drops the
        // track reference.
        audioSource = factory.createAudioSource(new MediaConstraints());
        audioTrack = factory.createAudioTrack("audio0", audioSource);
        audioTrack.setEnabled(!muted);
        pc.addTrack(audioTrack, Collections.singletonList("stream0"));
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(speakerOn);
        return pc;
    }

    /**
     * Creates the offer (caller) or answer (callee), sets it and sends it to the peer.
     */
    private void createLocalDescription(boolean offer) {
        int call = callId;
        // Captured so that every callback in the chain works on this call's connection; post drops
        // them once the call has ended.
        PeerConnection pc = peerConnection;
        SdpObserver onCreated = new SdpAdapter(call) {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                // The description is sent only after setLocalDescription succeeds; a create or set
                // failure ends the call through SdpAdapter.
                post(call, () -> pc.setLocalDescription(new SdpAdapter(call) {
                    @Override
                    public void onSetSuccess() {
                        post(call, () -> sendDescription(offer ? "voice_invite" : "voice_accept", sdp.description));
                    }
                }, sdp));
            }
        };
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        if (offer) {
            pc.createOffer(onCreated, constraints);
        } else {
            pc.createAnswer(onCreated, constraints);
        }
    }

    private void sendDescription(String type, String sdp) {
        Map<String, Object> frame = frame(type);
        frame.put("sdp", sdp);
        frame.put("sender_name", myName());
        // If the socket cannot take the frame, the call ends locally without a signal, since none
        // could be delivered.
        if (!ModernSocketService.getInstance(context).send(frame)) {
            end(null, null, "网络未连接");
            return;
        }
        // The caller's 60 s timer starts only once the invite has actually gone out; the callee's
        // timer was already started in begin.
        if (isCaller) mainHandler.postDelayed(noAnswer, NO_ANSWER_TIMEOUT_MS);
    }

    private void onConnected() {
        // A repeated connect report keeps the first connectedAt, so the measured duration is not
        // shortened.
        if (state == STATE_CONNECTED) return;
        connectedAt = SystemClock.elapsedRealtime();
        mainHandler.removeCallbacks(noAnswer);
        setState(STATE_CONNECTED);
    }

    // ==================== 状态 ====================

    private void begin(String peer, String name, boolean caller, int newState) {
        peerId = peer;
        // An empty or null name falls back to the peer id, so screens always have something to
        // show.
        peerName = name != null && !name.isEmpty() ? name : peer;
        isCaller = caller;
        remoteOffer = null;
        remoteDescriptionSet = false;
        pendingCandidates.clear();
        connectedAt = 0;
        muted = false;
        speakerOn = false;
        // Only the callee's timer starts here, when ringing starts; the caller's waits for
        // sendDescription.
        if (!caller) mainHandler.postDelayed(noAnswer, NO_ANSWER_TIMEOUT_MS);
        setState(newState);
    }

    /**
     * Ends the call once: sends {@code signal} to the peer if given, and on the caller's side
     * records the outcome ({@code status}, or finished/canceled by whether it connected).
     */
    private void end(String signal, String status, String reason) {
        // Returning when idle makes end idempotent, so a remote hangup together with an ICE
        // failure sends at most one signal and writes one record.
        if (state == STATE_IDLE) return;
        Log.d(TAG, "end call with " + peerId + ": " + reason);
        if (signal != null) ModernSocketService.getInstance(context).send(frame(signal));
        if (isCaller) {
            // Example: a call connected for 42 s and then hung up is recorded as "finished" with
            // 42; a voice_reject frame gives "rejected" with 0 s.
            String outcome = status != null ? status : (connectedAt > 0 ? "finished" : "canceled");
            ModernChatService.getInstance(context).sendVoiceCallMessage(peerId, outcome, (int) (getCallMillis() / 1000));
        }
        // callId changes before teardown so that every callback already posted for this call fails
        // the check in post. state is set directly, so the listener hears onCallEnded rather than
        // onStateChanged.
        callId++;
        state = STATE_IDLE;
        mainHandler.removeCallbacks(noAnswer);
        stopRinging();
        if (peerConnection != null) {
            // The connection is closed before it is disposed, and the field is nulled so the next
            // createPeerConnection builds a fresh one.
            peerConnection.close();
            peerConnection.dispose();
            peerConnection = null;
        }
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        audioTrack = null;
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        if (listener != null) listener.onCallEnded(reason);
    }

    private void setState(int newState) {
        state = newState;
        if (listener != null) listener.onStateChanged(newState);
    }

    private void startRinging() {
        try {
            ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (ringtone != null) ringtone.play();
        } catch (Exception e) {
            Log.w(TAG, "Ringtone unavailable", e);
        }
    }

    private void stopRinging() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }

    private Map<String, Object> frame(String type) {
        Map<String, Object> frame = new HashMap<>();
        frame.put("type", type);
        // Every frame goes to the current peer, so callers must run while peerId still holds that
        // peer.
        frame.put("to_user_id", peerId);
        return frame;
    }

    private String myName() {
        // Prefers a non-empty nickname, then the username; returns null when no user is signed in.
        User me = ModernAuthService.getInstance(context).getCurrentUser().getValue();
        if (me == null) return null;
        return me.getNickname() != null && !me.getNickname().isEmpty() ? me.getNickname() : me.getUsername();
    }

    private static String str(Object value) {
        // Non-null values of any type become text, so a number such as 5 becomes "5".
        return value != null ? String.valueOf(value) : null;
    }

    /**
     * Runs on the main thread, and only while the call it was made for is still on.
     */
    private void post(int call, Runnable action) {
        mainHandler.post(() -> {
            // A changed callId drops callbacks of an ended call. The idle check also drops posts
            // captured after end but before the next call begins.
            if (call == callId && state != STATE_IDLE) action.run();
        });
    }

    /**
     * Engine callbacks come on the engine's thread; a failure ends the call.
     */
    private abstract class SdpAdapter implements SdpObserver {
        /**
         * Success callbacks are no-ops by default so that subclasses override only the one they
         * wait for; both failures end the call of the captured id.
         */
        private final int call;

        SdpAdapter(int call) {
            this.call = call;
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            Log.e(TAG, "SDP create failed: " + error);
            post(call, () -> end("voice_hangup", null, "通话建立失败"));
        }

        @Override
        public void onSetFailure(String error) {
            Log.e(TAG, "SDP set failed: " + error);
            post(call, () -> end("voice_hangup", null, "通话建立失败"));
        }
    }
}
