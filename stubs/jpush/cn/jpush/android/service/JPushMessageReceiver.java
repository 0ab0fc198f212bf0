/*
 * Stand-in for the JPush push SDK: the receiver the app subclasses. The SDK's events reach it as
 * one broadcast:
 *   action   cn.jpush.android.intent.RECEIVE_MESSAGE
 *   category the app's package name (the broadcast is also limited to that package)
 *   extras   "event": "register"             -> onRegister, with "registration_id"
 *                     "message"              -> onMessage, with "message" and "extra"
 *                     "notification_arrived" -> onNotifyMessageArrived, with "title" and "extras"
 *                     "notification_opened"  -> onNotifyMessageOpened, with "title" and "extras"
 * "extra" and "extras" are JSON text. The manifest registers the subclass for this action and
 * category.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    public static final String EXTRA_EVENT = "event";
    public static final String EVENT_REGISTER = "register";
    public static final String EVENT_MESSAGE = "message";
    public static final String EVENT_NOTIFICATION_ARRIVED = "notification_arrived";
    public static final String EVENT_NOTIFICATION_OPENED = "notification_opened";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_EXTRA = "extra";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_EXTRAS = "extras";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION.equals(intent.getAction())) {
            return;
        }
        String event = intent.getStringExtra(EXTRA_EVENT);
        if (EVENT_REGISTER.equals(event)) {
            onRegister(context, intent.getStringExtra(EXTRA_REGISTRATION_ID));
        } else if (EVENT_MESSAGE.equals(event)) {
            CustomMessage message = new CustomMessage();
            message.message = intent.getStringExtra(EXTRA_MESSAGE);
            message.extra = intent.getStringExtra(EXTRA_EXTRA);
            onMessage(context, message);
        } else if (EVENT_NOTIFICATION_ARRIVED.equals(event) || EVENT_NOTIFICATION_OPENED.equals(event)) {
            NotificationMessage message = new NotificationMessage();
            message.notificationTitle = intent.getStringExtra(EXTRA_TITLE);
            message.notificationExtras = intent.getStringExtra(EXTRA_EXTRAS);
            if (EVENT_NOTIFICATION_ARRIVED.equals(event)) {
                onNotifyMessageArrived(context, message);
            } else {
                onNotifyMessageOpened(context, message);
            }
        }
    }

    public void onRegister(Context context, String registrationId) {
    }

    public void onMessage(Context context, CustomMessage message) {
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }
}
