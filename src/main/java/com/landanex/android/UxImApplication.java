/*
 * Starts the app's shared services and picks the server it talks to. onCreate installs crash
 * handling, the notification channel and lifecycle callbacks. It then starts a background loop
 * that downloads a JSON list of API nodes, times a /health request to each, and hands the fastest
 * base URL to ModernNetworkService and a derived ws/wss URL to ModernSocketService. Once that
 * succeeds, sUrlReady becomes true and any callback stored through setUrlReadyCallback is posted
 * to the main thread. A count of started activities connects the socket when the first activity
 * starts and disconnects it when the last one stops, and the push registration ID is sent to the
 * server when a login token exists.
 */
package com.landanex.android;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.landanex.android.model.ApiResponse;
import com.landanex.android.model.DeviceTokenRequest;
import com.landanex.android.network.ModernNetworkService;
import com.landanex.android.service.ModernSocketService;
import com.landanex.android.utils.CrashHandler;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * UXIM 应用入口
 * 
 * 主要功能：
 * 1. 拉取域名配置文件
 * 2. 测速选择延迟最低的节点
 * 3. 初始化网络和 Socket 服务
 */
public class UxImApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "UxImApplication";
    
    // 域名墙配置对象地址
    private static final String CONFIG_URL = System.getProperty("uxim.config.url", "https://config.example/config.json");

    // 配置缓存
    private static final String PREF_NAME = "uxim_config";
    /**
     * Keys in the uxim_config preferences written by saveSelectedNode; nothing in this class reads
     * them back.
     */
    private static final String KEY_API_BASE_URL = "api_base_url";
    private static final String KEY_WS_URL = "ws_url";

    /**
     * Cached pool used only for the route selection loop, whose single task sleeps between retries
     * on its own thread instead of being rescheduled.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();

    // URL 就绪回调机制
    private static volatile boolean sUrlReady = false;
    /**
     * Holds at most one waiting callback, so a second setUrlReadyCallback made before readiness
     * replaces the first.
     */
    private static Runnable sUrlReadyCallback;
    /**
     * Bound to the main looper so that callbacks posted by notifyUrlReady run on the UI thread,
     * even though readiness is signalled from the executor thread.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Reads the volatile flag without the lock, so a caller may see false just before readiness;
     * setUrlReadyCallback is the way to wait without missing the change.
     */
    public static boolean isUrlReady() {
        return sUrlReady;
    }

    /**
     * If the URL is already ready, the callback runs at once on the caller's thread. Otherwise it
     * is posted to the main thread later by notifyUrlReady. Both hold the class lock, so a
     * callback is either stored before notifyUrlReady reads it or run here.
     */
    public static synchronized void setUrlReadyCallback(Runnable callback) {
        if (sUrlReady) {
            callback.run();
        } else {
            sUrlReadyCallback = callback;
        }
    }

    /**
     * Called only after both services have received their new URLs, so a posted callback sees them
     * set; clearing the field after posting makes the callback run once.
     */
    private static synchronized void notifyUrlReady() {
        sUrlReady = true;
        if (sUrlReadyCallback != null) {
            sMainHandler.post(sUrlReadyCallback);
            sUrlReadyCallback = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // 初始化异常捕获与日志收集
        CrashHandler.getInstance().init(this);
        CrashHandler.getInstance().checkAndSendCrashLog(this);

        // 创建通知渠道 (用于推送等功能)
        createNotificationChannel();
        
        // 注册生命周期回调
        registerActivityLifecycleCallbacks(this);

        // 开始拉取配置并选择最优节点
        fetchConfigAndSelectBestRoute();

        // 初始化 JPush
        JPushInterface.setDebugMode(true); 
        // fetchConfigAndSelectBestRoute has only queued its work at this point, so push startup
        // does not wait for node selection.
        JPushInterface.init(this);

        // 检查并主动注册 Token
        checkAndRegisterJPushToken();
    }
    
    /**
     * 检查本地 Token 和极光 ID，如果都存在则尝试注册到服务器
     */
    public void checkAndRegisterJPushToken() {
        // Any exception from getInstance, getToken or building the call is logged, and
        // registration is skipped for this start.
        try {
            String userToken = ModernNetworkService.getInstance(this).getToken();
            if (userToken == null || userToken.isEmpty()) {
                // 未登录，无需注册
                return;
            }
            
            // 获取极光 ID
            String registrationId = JPushInterface.getRegistrationID(this);
            if (registrationId == null || registrationId.isEmpty()) {
                // 极光 ID 还没生成，等待 PushMessageReceiver.onRegister 回调
                return;
            }
            
            Log.d(TAG, "JPush Registration ID: " + registrationId);
            
            // 注册到服务器
            DeviceTokenRequest request = new DeviceTokenRequest(registrationId, "android", "development");
            // enqueue runs the call asynchronously; a non-successful HTTP status is not logged
            // here, only successes and transport failures.
            ModernNetworkService.getInstance(this).getApiService().registerDeviceToken(request).enqueue(new Callback<ApiResponse<Void>>() {
                @Override
                public void onResponse(Call<ApiResponse<Void>> call, Response<ApiResponse<Void>> response) {
                    if (response.isSuccessful()) {
                        Log.d(TAG, "JPush Token registered successfully on app start");
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse<Void>> call, Throwable t) {
                    Log.e(TAG, "JPush Token registration error on app start", t);
                }
            });
            
        } catch (Exception e) {
            Log.e(TAG, "Error initiating JPush", e);
        }
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26; below that nothing is created and notifications need no
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(
                getString(R.string.default_notification_channel_id), 
                "UXIM Notifications", 
                importance
            );
            channel.setDescription("Channel for UXIM notifications");
            
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Re-creating a channel with the same ID on every launch keeps the user's settings for
            // it; only its name and description can change that way.
            notificationManager.createNotificationChannel(channel);
        }
    }

    // Activity Lifecycle Callbacks for Socket Connection Management
    private int startedActivities = 0;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {
        // Checking for 0 before incrementing detects the move into the foreground, including first
        // launch. Example: A starts (0 to 1, connect), B starts (1 to 2), A stops (2 to 1), and
        // the socket is left alone.
        if (startedActivities == 0) {
            // App entered foreground
            Log.d(TAG, "App entered foreground, connecting socket");
            try {
                String token = ModernNetworkService.getInstance(this).getToken();
                // Without a login token this callback does not open the socket.
                if (token != null && !token.isEmpty()) {
                    ModernSocketService.getInstance(this).connect();
                }
            } catch (Exception e) {
                Log.e(TAG, "Error connecting socket on foreground", e);
            }
        }
        startedActivities++;
    }

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {
        // Decrementing first makes the count reach 0 exactly when the last started activity stops;
        // the disconnect then runs whether or not a token exists.
        startedActivities--;
        if (startedActivities == 0) {
            // App entered background -> Disconnect immediately
            Log.d(TAG, "App entered background, disconnecting socket immediately");
            try {
                ModernSocketService.getInstance(this).disconnect();
                Log.d(TAG, "Socket disconnected on background");
            } catch (Exception e) {
                Log.e(TAG, "Error disconnecting socket on background", e);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    // ==================== 智能域名与测速逻辑 ====================

    private static class ApiNode {
        /**
         * Holds a base URL already trimmed and without trailing slashes; lower priority values
         * sort first and win ties in latency.
         */
        String baseUrl;
        int priority;

        ApiNode(String baseUrl, int priority) {
            this.baseUrl = baseUrl;
            this.priority = priority;
        }
    }

    /**
     * Runs the whole selection on the executor so that onCreate returns at once. The loop does not
     * give up: every failure path sleeps retryDelay seconds, doubling up to maxRetryDelay (3, 6,
     * 12, 24, 30, 30 and so on), and only success or interruption leaves it.
     */
    private void fetchConfigAndSelectBestRoute() {
        executorService.execute(() -> {
            int retryDelay = 3; // 初始重试延迟（秒）
            int maxRetryDelay = 30; // 最大重试延迟（秒）
            
            while (true) {
                try {
                    // 1. 获取配置文件
                    Log.d(TAG, "Fetching config from: " + CONFIG_URL);
                    String jsonStr = fetchUrlContent(CONFIG_URL);
                    
                    if (jsonStr == null) {
                        Log.e(TAG, "Failed to fetch config, retrying in " + retryDelay + "s...");
                        // The sleep is in milliseconds; with the 30-second cap the product stays
                        // at 30000 at most, so it cannot overflow an int.
                        Thread.sleep(retryDelay * 1000);
                        retryDelay = Math.min(retryDelay * 2, maxRetryDelay);
                        continue;
                    }

                    // 2. 解析 JSON
                    JSONObject config = new JSONObject(jsonStr);
                    // optJSONArray gives null when apis is missing or is not an array, which falls
                    // into the same retry as an empty list.
                    JSONArray apis = config.optJSONArray("apis");

                    if (apis == null || apis.length() == 0) {
                        Log.e(TAG, "No APIs in config, retrying in " + retryDelay + "s...");
                        Thread.sleep(retryDelay * 1000);
                        retryDelay = Math.min(retryDelay * 2, maxRetryDelay);
                        continue;
                    }

                    // 3. 解析节点
                    List<ApiNode> nodes = new ArrayList<>();
                    for (int i = 0; i < apis.length(); i++) {
                        // An entry that is not an object throws JSONException, which the outer
                        // catch turns into a full retry instead of skipping that entry.
                        JSONObject apiObj = apis.getJSONObject(i);
                        // Whitespace, backticks and trailing slashes are stripped, so "/ws" and
                        // "/health" join with one slash. Entries with an empty base_url are
                        // dropped, and a missing priority becomes 999, which sorts it last.
                        String baseUrl = apiObj.optString("base_url", "").trim().replace("`", "").replaceAll("/+$", "");
                        if (!baseUrl.isEmpty()) {
                            nodes.add(new ApiNode(baseUrl, apiObj.optInt("priority", 999)));
                        }
                    }

                    if (nodes.isEmpty()) {
                        Log.e(TAG, "No valid nodes, retrying in " + retryDelay + "s...");
                        Thread.sleep(retryDelay * 1000);
                        retryDelay = Math.min(retryDelay * 2, maxRetryDelay);
                        continue;
                    }

                    // 4. 按优先级升序排序（priority 值越小越靠前）
                    Collections.sort(nodes, (a, b) -> Integer.compare(a.priority, b.priority));

                    // 5. 逐一测速，选择延迟最低的节点（延迟相同时取排序靠前的）
                    ApiNode bestNode = null;
                    // measureLatency returns Long.MAX_VALUE on failure, so with a strict less-than
                    // against this start value a failed node is never chosen; the stable sort puts
                    // equal latencies in priority order.
                    long minLatency = Long.MAX_VALUE;

                    for (ApiNode node : nodes) {
                        // Nodes are timed one after another, so each unreachable node can add up
                        // to 3 s of connect plus 3 s of read time to a pass.
                        long latency = measureLatency(node.baseUrl);
                        Log.d(TAG, "Node: " + node.baseUrl + ", Latency: " + latency + "ms");
                        if (latency < minLatency) {
                            minLatency = latency;
                            bestNode = node;
                        }
                    }

                    // Example: latencies of 120 ms and one failure select the 120 ms node; a best
                    // of 5200 ms, or failure on every node, falls through to the retry below.
                    if (bestNode != null && minLatency < 5000) { // 延迟需低于 5 秒
                        Log.i(TAG, "Selected best node: " + bestNode.baseUrl + " (" + minLatency + "ms)");
                        saveSelectedNode(bestNode.baseUrl);
                        
                        // 更新原有网络服务配置
                        ModernNetworkService.updateBaseUrl(bestNode.baseUrl);
                        // An https base becomes wss and an http base becomes ws, with /ws
                        // appended; saveSelectedNode repeats the same mapping, so the two must
                        // change together.
                        String wsUrl = bestNode.baseUrl.replace("https://", "wss://").replace("http://", "ws://") + "/ws";
                        ModernSocketService.updateWsUrl(wsUrl);
                        
                        // 通知所有等待中的组件 URL 已就绪
                        notifyUrlReady();
                        
                        return; // 成功退出
                    }

                    // 所有节点都超时，重试
                    Log.e(TAG, "All nodes timed out, retrying in " + retryDelay + "s...");
                    Thread.sleep(retryDelay * 1000);
                    retryDelay = Math.min(retryDelay * 2, maxRetryDelay);

                } catch (InterruptedException e) {
                    // 线程被中断，退出
                    Thread.currentThread().interrupt();
                    // Restoring the interrupt flag leaves the pool thread aware of the
                    // interruption when the task returns.
                    return;
                } catch (Exception e) {
                    Log.e(TAG, "Error in route selection: " + e.getMessage() + ", retrying in " + retryDelay + "s...");
                    try {
                        Thread.sleep(retryDelay * 1000);
                        retryDelay = Math.min(retryDelay * 2, maxRetryDelay);
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
            }
        });
    }

    /**
     * Returns null on a non-2xx status, a missing body or any exception, and the caller treats
     * that as a failed fetch and retries.
     */
    private String fetchUrlContent(String urlString) {
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder().url(urlString).build();
            try (okhttp3.Response response = client.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    // string() reads the whole body before try-with-resources closes the response.
                    return response.body().string();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Fetch config failed: " + e.getMessage());
        }
        return null;
    }

    /**
     * Measures wall time from before the connection is opened until the status line arrives, so
     * name lookup, handshake and server time all count. Any positive status, even 404 or 500,
     * counts as reachable; an exception or a non-positive code gives Long.MAX_VALUE.
     */
    private long measureLatency(String baseUrl) {
        long startTime = System.currentTimeMillis();
        HttpURLConnection connection = null;
        try {
            // 简单的延迟测试：请求 /health 接口
            String testUrl = baseUrl.endsWith("/") ? baseUrl + "health" : baseUrl + "/health";
            connection = (HttpURLConnection) new URL(testUrl).openConnection();
            connection.setConnectTimeout(3000); // 3秒超时
            connection.setReadTimeout(3000);
            connection.setRequestMethod("GET");
            connection.connect();
            
            int responseCode = connection.getResponseCode();
            
            if (responseCode > 0) {
                return System.currentTimeMillis() - startTime;
            }
        } catch (Exception ignored) {
            // 失败返回最大值
        } finally {
            // Disconnecting in finally releases the connection whether the probe returned or
            // threw.
            if (connection != null) connection.disconnect();
        }
        return Long.MAX_VALUE;
    }

    /**
     * apply updates the in-memory preferences at once but writes to disk asynchronously.
     */
    private void saveSelectedNode(String baseUrl) {
        getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                .edit()
                .putString(KEY_API_BASE_URL, baseUrl)
                .putString(KEY_WS_URL, baseUrl.replace("https://", "wss://").replace("http://", "ws://") + "/ws")
                .apply();
    }
}
