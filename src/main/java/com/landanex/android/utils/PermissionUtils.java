/*
 * Helpers for the overlay and background pop-up permissions of an activity. checkOverlayPermission
 * reads the current grant. requestOverlayPermission opens the system overlay page for this package
 * and, if that fails, the app details page. showBackgroundPermissionDialog explains the setting
 * and offers that same details page.
 */
package com.landanex.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

/**
 * Overlay ("悬浮窗") permission, which lets an incoming call open its screen from the background,
 * and the prompt that guides the user to the background pop-up setting.
 */
public class PermissionUtils {

    private static final String TAG = "PermissionUtils";

    /**
     * Below API 23 the overlay permission is granted at install time.
     */
    public static boolean checkOverlayPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    public static void requestOverlayPermission(Activity activity) {
        // Nothing to request below API 23; the grant is not reported back here, so it must be read
        // later with checkOverlayPermission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        // The package URI opens the page for this app rather than the list of all apps.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Cannot open overlay settings", e);
            openAppSettings(activity);
        }
    }

    public static void showBackgroundPermissionDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("开启后台弹出界面")
                .setMessage("部分手机需要在应用设置中允许“后台弹出界面”，才能在后台收到语音通话时显示来电界面。")
                .setPositiveButton("去设置", (dialog, which) -> openAppSettings(activity))
                .setNegativeButton("知道了", null)
                .show();
    }

    private static void openAppSettings(Activity activity) {
        // A failure here is only logged, which ends the fallback chain.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Cannot open app settings", e);
        }
    }
}
