/*
 * Stand-in for the JPush push SDK, which no registry serves. It is not the SDK: nothing reaches a
 * push server. init gives the app a registration id, keeps it, and tells the app's receiver in a
 * broadcast (see JPushMessageReceiver for its action, category and extra keys).
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import cn.jpush.android.service.JPushMessageReceiver;

import java.util.UUID;

public class JPushInterface {
    private static final String TAG = "JPushInterface";
    private static final String PREF_NAME = "jpush_stand_in";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static boolean debugMode;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /**
     * The id is given once per install, as the SDK does, and announced only when it is new.
     */
    public static void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (!prefs.getString(KEY_REGISTRATION_ID, "").isEmpty()) {
            return;
        }
        String registrationId = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
        prefs.edit().putString(KEY_REGISTRATION_ID, registrationId).apply();
        if (debugMode) {
            Log.d(TAG, "registration id: " + registrationId);
        }

        Intent intent = new Intent(JPushMessageReceiver.ACTION);
        intent.addCategory(context.getPackageName());
        intent.setPackage(context.getPackageName());
        intent.putExtra(JPushMessageReceiver.EXTRA_EVENT, JPushMessageReceiver.EVENT_REGISTER);
        intent.putExtra(JPushMessageReceiver.EXTRA_REGISTRATION_ID, registrationId);
        context.sendBroadcast(intent);
    }

    /**
     * "" until init has given an id.
     */
    public static String getRegistrationID(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(KEY_REGISTRATION_ID, "");
    }
}
