/*
 * Receives JPush callbacks and turns them into server registration, navigation and incoming-call
 * alerts. A new registration ID is sent to the server in a device token request when the user has
 * a login token; without one it is cached in jpush_prefs. Custom messages and arrived
 * notifications of type voice_invite both go through handleDataMessage. Unless the
 * offline_notification_enabled setting is off, that method tries to open VoiceCallActivity
 * directly and also posts a high-priority call notification with a full-screen intent. Tapping a
 * chat notification, or any notification whose extras fail to parse, opens MainActivity.
 */
package com.landanex.android.jpush;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.util.Log;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.landanex.android.MainActivity;
import com.landanex.android.R;
import com.landanex.android.model.ApiResponse;
import com.landanex.android.model.DeviceTokenRequest;
import com.landanex.android.network.ModernNetworkService;
import com.landanex.android.webrtc.VoiceCallActivity;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PushMessageReceiver extends JPushMessageReceiver {

    private static final String TAG = "PushMessageReceiver";
    private static final String PREF_NAME = "app_settings";

    /**
     * Defaults to true, so voice invites are shown until the user turns the setting off.
     */
    private boolean isNotificationEnabled(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean("offline_notification_enabled", true);
    }

    @Override
    public void onRegister(Context context, String registrationId) {
        Log.d(TAG, "JPush onRegister: " + registrationId);
        
        // 当收到 Registration ID 变化时，需要同步到自己的服务器
        sendRegistrationToServer(context, registrationId);
    }

    private void sendRegistrationToServer(Context context, String registrationId) {
        String userToken = ModernNetworkService.getInstance(context).getToken();
        // The ID is stored under jpush_token in jpush_prefs, and each later unregistered ID
        // overwrites it.
        if (userToken == null || userToken.isEmpty()) {
            // 用户未登录，暂时缓存起来，存入 SharedPreferences
             context.getSharedPreferences("jpush_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putString("jpush_token", registrationId)
                    .apply();
            return;
        }

        DeviceTokenRequest request = new DeviceTokenRequest(
                registrationId, 
                "android", 
                "development"
        );
        
        // Unlike the app-start path, a failed HTTP status is logged here with its code.
        ModernNetworkService.getInstance(context).getApiService().registerDeviceToken(request).enqueue(new Callback<ApiResponse<Void>>() {
            @Override
            public void onResponse(Call<ApiResponse<Void>> call, Response<ApiResponse<Void>> response) {
                if (response.isSuccessful()) {
                    Log.d(TAG, "Token registered successfully");
                } else {
                    Log.e(TAG, "Token registration failed: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Void>> call, Throwable t) {
                Log.e(TAG, "Token registration error", t);
            }
        });
    }

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        Log.d(TAG, "JPush Custom Message: " + customMessage.message);
        try {
            // extra is parsed as JSON; malformed content throws and is only logged, so the message
            // is dropped.
            JSONObject data = new JSONObject(customMessage.extra);
            handleDataMessage(context, data);
        } catch (Exception e) {
            Log.e(TAG, "Error parsing custom message extra", e);
        }
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
        Log.d(TAG, "JPush Notification Arrived: " + message.notificationTitle);
        try {
            JSONObject extras = new JSONObject(message.notificationExtras);
            // Only voice_invite notifications get handling on arrival; other types need nothing
            // here.
            String type = extras.optString("type");
            
            if ("voice_invite".equals(type)) {
                handleDataMessage(context, extras);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        Log.d(TAG, "JPush Notification Opened: " + message.notificationTitle);
        
        // 处理点击逻辑，比如跳转到聊天页
        try {
            JSONObject extras = new JSONObject(message.notificationExtras);
            String type = extras.optString("type");
            
            // Other types that parse without error open nothing on tap.
            if ("chat".equals(type)) {
                Intent intent = new Intent(context, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            // On a parse failure the app is still brought forward to MainActivity.
            Log.e(TAG, "Error handling notification click", e);
            // 默认行为
             Intent intent = new Intent(context, MainActivity.class);
             intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
             context.startActivity(intent);
        }
    }

    private void handleDataMessage(Context context, JSONObject data) {
        String type = data.optString("type");
        if ("voice_invite".equals(type)) {
            // The setting is checked before anything is shown, so when it is off neither the call
            // screen nor the notification appears.
            if (!isNotificationEnabled(context)) {
                Log.d(TAG, "Voice invite ignored due to user settings");
                return;
            }

            String fromUserId = data.optString("from_user_id");
            // An invite without a sender ID is dropped, since that ID keys both the call screen
            // and the notification.
            if (fromUserId == null || fromUserId.isEmpty()) {
                return;
            }
            String senderName = data.optString("sender_name");
            if (senderName == null || senderName.isEmpty()) {
                senderName = "Unknown";
            }

            // 构造 Intent
            int notificationId = fromUserId.hashCode();
            // notificationId is the sender ID's hashCode, so repeated invites from one sender
            // reuse one notification slot and one PendingIntent request code; a second invite
            // replaces the first notification instead of adding another.
            Intent intent = new Intent(context, VoiceCallActivity.class);
            intent.putExtra("target_id", fromUserId);
            intent.putExtra("target_name", senderName);
            intent.putExtra("is_incoming", true);
            intent.putExtra("notification_id", notificationId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Android 10+ 启动 Activity 限制处理
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q || android.provider.Settings.canDrawOverlays(context)) {
                // Before Android 10, or with overlay permission, the call screen is launched
                // directly. The notification below is posted in every case, so its full-screen
                // intent still offers the screen when a direct launch is not attempted or fails.
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to start activity from background", e);
                }
            }

            // PendingIntent for FullScreen
            android.app.PendingIntent fullScreenPendingIntent = android.app.PendingIntent.getActivity(
                context, 
                notificationId, // Use a unique ID/RequestCode
                intent, 
                android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE
            );

            // 通知栏带全屏意图
            String channelId = "uxim_voice_call_v2";
            // The ringtone is used rather than the notification sound so the alert rings like a
            // call; on API 26+ the channel's sound applies instead of the builder's.
            android.net.Uri defaultSoundUri = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE);

            androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_call)
                .setContentTitle("语音通话邀请")
                .setContentText(senderName + " 邀请你进行语音通话")
                .setPriority(androidx.core.app.NotificationCompat.PRIORITY_MAX)
                .setCategory(androidx.core.app.NotificationCompat.CATEGORY_CALL)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setVibrate(new long[]{0, 1000, 500, 1000})
                .setFullScreenIntent(fullScreenPendingIntent, true);
                
            android.app.NotificationManager nm = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A channel's sound and vibration cannot be changed once it exists, so edits here take
            // effect only under a new channelId; creating it on every invite makes sure it exists
            // before notify.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                android.app.NotificationChannel channel = new android.app.NotificationChannel(channelId, "语音通话", android.app.NotificationManager.IMPORTANCE_HIGH);
                channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
                
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();
                channel.setSound(defaultSoundUri, audioAttributes);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                
                nm.createNotificationChannel(channel);
            }

            nm.notify(notificationId, builder.build());
        }
    }
}
