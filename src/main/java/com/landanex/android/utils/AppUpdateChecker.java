/*
 * Checks the server for a newer build and offers it to the user. check polls until the server
 * address is ready, then sends one asynchronous request. A successful reply's data map is passed
 * to handleVersionInfo on the main thread, which compares its version_code with the installed one
 * and shows the dialog whose update button opens download_url. Failures are only logged and the
 * request is not sent again.
 */
package com.landanex.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.pm.PackageInfoCompat;

import com.landanex.android.UxImApplication;
import com.landanex.android.model.ApiResponse;
import com.landanex.android.network.ModernNetworkService;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Asks the server for the latest version. When its version code is above the installed one, a
 * dialog offers the update and opens its download link; otherwise nothing is shown.
 */
public class AppUpdateChecker {

    private static final String TAG = "AppUpdateChecker";
    private static final long RETRY_DELAY_MS = 3000;

    /**
     * May be an activity or another context; isFinishing and openDownloadUrl behave differently
     * when it is an Activity.
     */
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AppUpdateChecker(Context context) {
        this.context = context;
    }

    /**
     * Waits for the server address first, checking again every few seconds while the screen is
     * open.
     */
    public void check() {
        // Each retry runs check again, so a finishing activity ends the polling chain here.
        if (isFinishing()) return;
        if (!UxImApplication.isUrlReady()) {
            // Reposting check itself forms a loop that ends once the address is ready or the
            // activity finishes.
            mainHandler.postDelayed(this::check, RETRY_DELAY_MS);
            return;
        }

        ModernNetworkService.getInstance(context).getApiService().getLatestVersion().enqueue(new Callback<ApiResponse<Map<String, String>>>() {
            @Override
            public void onResponse(Call<ApiResponse<Map<String, String>>> call, Response<ApiResponse<Map<String, String>>> response) {
                // Needs an HTTP 2xx, a body, its success flag and a non-null data map; anything
                // else is logged with the HTTP code and dropped.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()
                        && response.body().getData() != null) {
                    Map<String, String> info = response.body().getData();
                    // The dialog is built on the main thread through this post.
                    mainHandler.post(() -> handleVersionInfo(info));
                } else {
                    Log.e(TAG, "Version check failed: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Map<String, String>>> call, Throwable t) {
                Log.e(TAG, "Version check error", t);
            }
        });
    }

    private void handleVersionInfo(Map<String, String> info) {
        long latestCode;
        try {
            // A missing key becomes the text "null" and fails to parse like any other non-number;
            // trim allows surrounding spaces, e.g. " 42 " parses as 42.
            latestCode = Long.parseLong(String.valueOf(info.get("version_code")).trim());
        } catch (NumberFormatException e) {
            Log.e(TAG, "Bad version_code: " + info.get("version_code"));
            return;
        }
        // An equal or older code shows nothing, e.g. installed 42 and latest 42. Finishing is
        // checked again because the reply may arrive after the screen started finishing.
        if (latestCode <= getInstalledVersionCode() || isFinishing()) return;

        String versionName = info.get("version_name");
        String downloadUrl = info.get("download_url");
        String updateLog = info.get("update_log");

        // Missing parts are left out, e.g. name "2.1" with log "fixes" gives the heading text, "
        // 2.1", a blank line, then "fixes".
        StringBuilder message = new StringBuilder("发现新版本");
        if (versionName != null && !versionName.isEmpty()) {
            message.append(" ").append(versionName);
        }
        if (updateLog != null && !updateLog.isEmpty()) {
            message.append("\n\n").append(updateLog);
        }

        new AlertDialog.Builder(context)
                .setTitle("版本更新")
                .setMessage(message.toString())
                .setPositiveButton("立即更新", (dialog, which) -> openDownloadUrl(downloadUrl))
                .setNegativeButton("稍后再说", null)
                .show();
    }

    private void openDownloadUrl(String url) {
        // With no URL the update button only closes the dialog.
        if (url == null || url.isEmpty()) return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Starting an activity from a non-activity context needs NEW_TASK.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Cannot open download url", e);
        }
    }

    private long getInstalledVersionCode() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // PackageInfoCompat gives the full long version code on every API level.
            return PackageInfoCompat.getLongVersionCode(info);
        } catch (Exception e) {
            // Long.MAX_VALUE makes every server code compare as not newer, so no dialog appears
            // when the installed version cannot be read.
            return Long.MAX_VALUE;
        }
    }

    private boolean isFinishing() {
        // A non-activity context is never treated as finishing.
        return context instanceof Activity && ((Activity) context).isFinishing();
    }
}
