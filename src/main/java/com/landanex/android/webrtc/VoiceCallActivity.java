/*
 * Shows one voice call and mirrors VoiceCallManager's shared state. bind reads the intent, fills
 * in name and avatar and registers as listener. When the manager is idle, bind either arms it for
 * an incoming call or starts an outgoing one once the microphone is allowed. Each state change
 * redraws layouts, buttons and status through render, and while connected a ticker refreshes the
 * call time. onCallEnded shows the reason and finishes after a short delay, and onDestroy drops
 * pending callbacks and the listener.
 */
package com.landanex.android.webrtc;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.landanex.android.R;
import com.landanex.android.network.ModernNetworkService;
import com.landanex.android.utils.AvatarGenerator;

import java.util.Locale;

/**
 * The call screen. It only shows VoiceCallManager's state and forwards the buttons to it.
 * Extras: target_id (required), target_name, target_avatar, is_incoming, notification_id (the push
 * notification it was opened from, default target_id.hashCode()).
 */
public class VoiceCallActivity extends AppCompatActivity implements VoiceCallManager.CallListener {

    /**
     * Matched in onRequestPermissionsResult to pick out the microphone request.
     */
    private static final int REQUEST_RECORD_AUDIO = 1001;

    private VoiceCallManager callManager;
    private ImageView ivAvatar;
    private TextView tvName, tvStatus, tvCallTime;
    private TextView btnMute, btnSpeaker, btnHangup;
    private View layoutIncoming, layoutConnected;

    private String targetId;
    private boolean isIncoming;
    /**
     * The action waiting on the microphone dialog; only the latest is kept, and it is cleared when
     * the result arrives.
     */
    private Runnable pendingAction;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept in a field so bind can cancel a delayed finish when a new intent arrives after a call
     * ended.
     */
    private final Runnable finisher = this::finish;
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // Example: 65,300 ms shows 01:05, and the next tick comes 700 ms later, at 66,000.
            long millis = callManager.getCallMillis();
            long seconds = millis / 1000;
            tvCallTime.setText(String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60));
            // 对齐到下一整秒，避免计时累积延迟
            handler.postDelayed(this, 1000 - millis % 1000);
        }
    };

    public static void startCall(Context context, String targetUserId, String targetName, String targetAvatar) {
        // Always outgoing: is_incoming is false here.
        Intent intent = intent(context, targetUserId, targetName, targetAvatar, false);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Sets no notification_id, so a screen opened with this intent alone cancels the id
     * targetId.hashCode().
     */
    static Intent intent(Context context, String targetId, String targetName, String targetAvatar, boolean incoming) {
        return new Intent(context, VoiceCallActivity.class)
                .putExtra("target_id", targetId)
                .putExtra("target_name", targetName)
                .putExtra("target_avatar", targetAvatar)
                .putExtra("is_incoming", incoming);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_call);

        ivAvatar = findViewById(R.id.iv_avatar);
        tvName = findViewById(R.id.tv_name);
        tvStatus = findViewById(R.id.tv_status);
        tvCallTime = findViewById(R.id.tv_call_time);
        layoutIncoming = findViewById(R.id.layout_incoming);
        layoutConnected = findViewById(R.id.layout_connected);
        btnMute = findViewById(R.id.btn_mute);
        btnSpeaker = findViewById(R.id.btn_speaker);
        btnHangup = findViewById(R.id.btn_hangup);

        callManager = VoiceCallManager.getInstance(this);

        // Answering needs the microphone first; declining does not.
        findViewById(R.id.btn_answer).setOnClickListener(v -> withAudioPermission(callManager::answer));
        findViewById(R.id.btn_decline).setOnClickListener(v -> callManager.decline());
        btnHangup.setOnClickListener(v -> {
            // With no call left, for example while the end reason is showing, the button just
            // closes the screen.
            if (callManager.getState() == VoiceCallManager.STATE_IDLE) {
                finish();
            } else {
                callManager.hangUp();
            }
        });
        btnMute.setOnClickListener(v -> {
            // The icons are redrawn from the manager's own flags, not from a copy kept here.
            callManager.setMuted(!callManager.isMuted());
            renderToggles();
        });
        btnSpeaker.setOnClickListener(v -> {
            callManager.setSpeakerOn(!callManager.isSpeakerOn());
            renderToggles();
        });

        bind(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 通话中收到别人的来电界面请求时保持当前通话界面
        String newTarget = intent.getStringExtra("target_id");
        // Example: during a call with A, an intent for B returns here without setIntent, so the
        // screen stays on A; an intent for A rebinds.
        if (callManager.getState() != VoiceCallManager.STATE_IDLE && newTarget != null
                && !newTarget.equals(callManager.getPeerId())) {
            return;
        }
        setIntent(intent);
        bind(intent);
    }

    private void bind(Intent intent) {
        // Cancels a pending finish from an earlier ended call so the rebound screen stays open.
        handler.removeCallbacks(finisher);
        targetId = intent.getStringExtra("target_id");
        if (targetId == null) {
            finish();
            return;
        }
        isIncoming = intent.getBooleanExtra("is_incoming", false);
        NotificationManagerCompat.from(this).cancel(intent.getIntExtra("notification_id", targetId.hashCode()));

        String targetName = intent.getStringExtra("target_name");
        // Falls back to the ID, e.g. no target_name and target_id "42" shows "42".
        String name = targetName != null && !targetName.isEmpty() ? targetName : targetId;
        tvName.setText(name);
        String avatar = intent.getStringExtra("target_avatar");
        // The literal text "null" counts as no avatar, like null or empty.
        if (avatar != null && !avatar.isEmpty() && !"null".equals(avatar)) {
            Glide.with(this)
                    .load(ModernNetworkService.getInstance(this).normalizeMediaUrl(avatar))
                    .placeholder(AvatarGenerator.generate(this, name))
                    .error(AvatarGenerator.generate(this, name))
                    .circleCrop()
                    .into(ivAvatar);
        } else {
            ivAvatar.setImageDrawable(AvatarGenerator.generate(this, name));
        }

        // The listener is registered before the state is read, so later changes reach render.
        callManager.setListener(this);
        int state = callManager.getState();
        // A busy manager with another peer cannot be taken over by this screen, so it explains and
        // closes.
        if (state != VoiceCallManager.STATE_IDLE && !targetId.equals(callManager.getPeerId())) {
            Toast.makeText(this, "当前正在通话中", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (state == VoiceCallManager.STATE_IDLE) {
            // When the manager is idle, render's idle-and-incoming case shows the answer and
            // decline buttons until the manager reports a new state.
            if (isIncoming) {
                callManager.expectIncoming(targetId, targetName);
            } else {
                withAudioPermission(() -> {
                    // A false result from startCall is treated as the manager being busy.
                    if (!callManager.startCall(targetId, name)) {
                        Toast.makeText(this, "当前正在通话中", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
        }
        // The state is read again because the calls above may have changed it.
        render(callManager.getState());
    }

    private void render(int state) {
        // The incoming layout shows for a ringing call, or before the manager has moved off idle
        // on an incoming screen.
        boolean incoming = state == VoiceCallManager.STATE_INCOMING || (state == VoiceCallManager.STATE_IDLE && isIncoming);
        boolean connected = state == VoiceCallManager.STATE_CONNECTED;
        layoutIncoming.setVisibility(incoming ? View.VISIBLE : View.GONE);
        layoutConnected.setVisibility(incoming ? View.GONE : View.VISIBLE);
        // INVISIBLE rather than GONE keeps their space, so the hang-up button keeps its position.
        btnMute.setVisibility(connected ? View.VISIBLE : View.INVISIBLE);
        btnSpeaker.setVisibility(connected ? View.VISIBLE : View.INVISIBLE);
        btnHangup.setText(connected ? "挂断" : "取消");
        tvCallTime.setVisibility(connected ? View.VISIBLE : View.GONE);
        if (connected) {
            tvStatus.setText("通话中");
        } else if (state == VoiceCallManager.STATE_CONNECTING) {
            tvStatus.setText("连接中…");
        } else {
            tvStatus.setText(incoming ? "邀请你进行语音通话" : "正在等待对方接听…");
        }
        // Removing first means repeated renders while connected leave at most one tick chain.
        handler.removeCallbacks(ticker);
        if (connected) ticker.run();
        renderToggles();
    }

    private void renderToggles() {
        btnMute.setCompoundDrawablesWithIntrinsicBounds(0,
                callManager.isMuted() ? R.drawable.ic_mic_off : R.drawable.ic_mic_on, 0, 0);
        btnSpeaker.setCompoundDrawablesWithIntrinsicBounds(0,
                callManager.isSpeakerOn() ? R.drawable.ic_volume_up : R.drawable.ic_volume_off, 0, 0);
    }

    @Override
    public void onStateChanged(int state) {
        render(state);
    }

    @Override
    public void onCallEnded(String reason) {
        // Both layouts are hidden so no button acts on the ended call; finisher runs after 1.5 s
        // unless bind cancels it.
        handler.removeCallbacks(ticker);
        tvStatus.setText(reason);
        layoutIncoming.setVisibility(View.GONE);
        layoutConnected.setVisibility(View.GONE);
        handler.postDelayed(finisher, 1500);
    }

    private void withAudioPermission(Runnable action) {
        // When already granted the action runs at once, inside this call.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            action.run();
            return;
        }
        pendingAction = action;
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code are ignored.
        if (requestCode != REQUEST_RECORD_AUDIO) return;
        // Taken and cleared first so the action runs at most once.
        Runnable action = pendingAction;
        pendingAction = null;
        // An empty grantResults, which is what an interrupted request returns, counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (action != null) action.run();
        } else {
            Toast.makeText(this, "需要麦克风权限才能进行语音通话", Toast.LENGTH_SHORT).show();
            // Denied with no call under way closes the screen; with a call in progress, such as a
            // ringing one, the screen stays so it can still be declined.
            if (callManager.getState() == VoiceCallManager.STATE_IDLE) finish();
        }
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending runnable, both ticker and finisher.
        handler.removeCallbacksAndMessages(null);
        // Detaches from the shared manager so it stops calling into this finished screen.
        callManager.removeListener(this);
        super.onDestroy();
    }
}
