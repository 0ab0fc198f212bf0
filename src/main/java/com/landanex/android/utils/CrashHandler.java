/*
 * Keeps crash reports across process deaths and sends them on a later run. init installs the
 * single shared instance as the default handler and remembers the earlier one. On a crash the
 * report is appended to a file in app storage and the earlier handler still runs.
 * checkAndSendCrashLog later uploads that file as multipart and deletes it only after a reported
 * success, so a failed upload can be tried again on the next call.
 */
package com.landanex.android.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.landanex.android.UxImApplication;
import com.landanex.android.model.ApiResponse;
import com.landanex.android.network.ModernNetworkService;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Writes an uncaught exception to a file, then hands it on to the previous handler. The file is
 * uploaded on a later start, once the server address is ready, and deleted after the upload.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    private static final String CRASH_FILE = "crash_log.txt";
    private static final long RETRY_DELAY_MS = 3000;

    /**
     * volatile makes the double-checked locking in getInstance see a fully built instance.
     */
    private static volatile CrashHandler instance;

    /**
     * Set by init to the application context; saveCrashLog does nothing while it is null.
     */
    private Context context;
    /**
     * The handler in place before init, possibly null; each crash is passed to it after the file
     * is written.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set while an upload is waiting for the address or running, so the calls from the
     * application and the login screen send the file once.
     */
    private boolean pending = false;

    private CrashHandler() {}

    public static CrashHandler getInstance() {
        // The unlocked read skips the lock once the instance exists; the second check inside the
        // lock stops two threads from each creating one.
        if (instance == null) {
            synchronized (CrashHandler.class) {
                if (instance == null) {
                    instance = new CrashHandler();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        // A later start in the same process (as under Robolectric) must not hand on to itself.
        if (Thread.getDefaultUncaughtExceptionHandler() == this) return;
        // Reading the old handler before replacing it keeps it available to hand crashes on to.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // A failure while writing the file is caught so the earlier handler still runs.
        try {
            saveCrashLog(thread, ex);
        } catch (Exception e) {
            Log.e(TAG, "Failed to save crash log", e);
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    private void saveCrashLog(Thread thread, Throwable ex) throws Exception {
        if (context == null) return;
        File file = new File(context.getFilesDir(), CRASH_FILE);
        // Append mode keeps earlier reports when several crashes happen before an upload; each
        // report ends with a blank line.
        try (PrintWriter pw = new PrintWriter(new FileWriter(file, true))) {
            pw.println("Time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
            pw.println("Device: " + DeviceUtils.getDeviceName() + ", " + DeviceUtils.getSystemVersion());
            pw.println("App version: " + DeviceUtils.getAppVersion(context));
            pw.println("Thread: " + thread.getName());
            ex.printStackTrace(pw);
            pw.println();
        }
    }

    /**
     * Does nothing without a crash file. Before the server address is ready it checks again every
     * few seconds.
     */
    public void checkAndSendCrashLog(Context context) {
        Context appContext = context.getApplicationContext();
        File file = new File(appContext.getFilesDir(), CRASH_FILE);
        // A missing or empty file returns before the flag is touched.
        if (!file.exists() || file.length() == 0) return;

        // Test and set happen in one locked block so two callers cannot both see false.
        synchronized (this) {
            if (pending) return;
            pending = true;
        }
        sendWhenReady(appContext, file);
    }

    private void sendWhenReady(Context appContext, File file) {
        if (!UxImApplication.isUrlReady()) {
            // Reposts itself until the address is ready; pending stays true meanwhile, so further
            // calls return early.
            mainHandler.postDelayed(() -> sendWhenReady(appContext, file), RETRY_DELAY_MS);
            return;
        }

        RequestBody requestFile = RequestBody.create(MediaType.parse("text/plain"), file);
        // Sent as a multipart part named "file", carrying the file's own name and a text/plain
        // type.
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);

        ModernNetworkService.getInstance(appContext).getApiService().uploadCrashLog(body).enqueue(new Callback<ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    Log.d(TAG, "Crash log uploaded");
                    // The file is removed only after a success reply; on any other reply it stays
                    // for the next check.
                    if (!file.delete()) {
                        Log.w(TAG, "Failed to delete crash log");
                    }
                } else {
                    Log.e(TAG, "Crash log upload failed: " + response.code());
                }
                // pending is cleared on every outcome, under the same lock as the test and set.
                synchronized (CrashHandler.this) {
                    pending = false;
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                Log.e(TAG, "Crash log upload error", t);
                synchronized (CrashHandler.this) {
                    pending = false;
                }
            }
        });
    }
}
