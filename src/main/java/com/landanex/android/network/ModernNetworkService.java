/*
 * Builds and holds one process-wide Retrofit client for the backend, attaching the stored bearer
 * token to each request and answering a 401 by logging out, disconnecting the socket and opening
 * the login screen. The base URL sits in a static field that updateBaseUrl can change at any time;
 * that rebuilds Retrofit on the shared OkHttp client and also feeds normalizeMediaUrl, so media
 * links resolve against the same server as API calls. The upload helpers check the file, wrap it
 * as a multipart part, enqueue the matching ApiService call and report through UploadCallback, and
 * fetchWebRTCIceConfig does the same for call network settings.
 */
package com.landanex.android.network;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.annotations.SerializedName;
import com.landanex.android.LoginActivity;
import com.landanex.android.model.ApiResponse;
import com.landanex.android.model.UploadResponse;
import com.landanex.android.service.ModernAuthService;
import com.landanex.android.service.ModernSocketService;
import com.landanex.android.ui.chat.MessageAdapter;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ModernNetworkService {
    /**
     * The token persists across restarts in this preferences file under this key; saveToken,
     * getToken and clearToken all use the same pair.
     */
    private static final String PREF_NAME = "uxim_prefs";
    private static final String KEY_AUTH_TOKEN = "authToken";

    private Context context;
    private OkHttpClient okHttpClient;
    private Retrofit retrofit;
    private ApiService apiService;
    /**
     * Set by the first caller of handleAuthExpired and cleared only inside its delayed main-thread
     * task, so further 401s arriving in that window are ignored.
     */
    private volatile boolean isHandlingAuthExpired = false;

    /**
     * Empty until updateBaseUrl runs, and it ends with a slash once set; rebuildRetrofit and
     * normalizeMediaUrl both read it.
     */
    private static String DEFAULT_BASE_URL = "";
    /**
     * Volatile so the unlocked first check in getInstance sees a fully built instance.
     */
    private static volatile ModernNetworkService instance;

    /**
     * Null or empty input is ignored. A trailing slash is added when missing, which lets path
     * joins elsewhere drop a leading slash. It locks the class, the same lock getInstance takes
     * while constructing, so a rebuild cannot interleave with first construction.
     */
    public static synchronized void updateBaseUrl(String baseUrl) {
        if (baseUrl != null && !baseUrl.isEmpty()) {
            String url = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
            DEFAULT_BASE_URL = url;
            MessageAdapter.setMediaBaseUrl(url);
            if (instance != null) instance.rebuildRetrofit();
        }
    }
    
    private ModernNetworkService(Context context) {
        // The application context is kept so the singleton does not hold an activity alive.
        this.context = context.getApplicationContext();
        
        // Setup logging interceptor (request/response bodies carry passwords and tokens, so they are not logged)
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BASIC also leaves out headers, so the Authorization header added below is not logged
        // either.
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        
        // Setup auth interceptor
        Interceptor authInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                Request.Builder builder = original.newBuilder();
                
                // The token is read from preferences on every request, so saveToken or clearToken
                // take effect on the next call without rebuilding the client.
                String token = getToken();
                if (token != null && !token.isEmpty()) {
                    builder.header("Authorization", "Bearer " + token);
                }
                
                Request request = builder.build();
                Response response = chain.proceed(request);

                // Expiry is handled only when a token was actually sent, so a 401 from a request
                // made without a stored token reaches its caller untouched. handleAuthExpired runs
                // here on the OkHttp thread, and the 401 response is still returned to the
                // original caller.
                if (response.code() == 401 && token != null && !token.isEmpty()) {
                    handleAuthExpired();
                }

                return response;
            }
        };
        
        // Build OkHttp client
        okHttpClient = new OkHttpClient.Builder()
            .addInterceptor(logging)
            .addInterceptor(authInterceptor)
            .build();

        // Retrofit needs a well-formed base URL to build; updateBaseUrl replaces this one, and a
        // node picked before this instance existed is used at once.
        retrofit = new Retrofit.Builder()
            .baseUrl(DEFAULT_BASE_URL.isEmpty() ? "https://placeholder.invalid/" : DEFAULT_BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build();
        // rebuildRetrofit replaces this proxy, so an ApiService taken earlier from getApiService
        // keeps the old base URL.
        apiService = retrofit.create(ApiService.class);
    }

    /**
     * Reuses the existing OkHttp client, so both interceptors carry over and only the base URL
     * changes. It is called from updateBaseUrl only after a non-empty value has been stored.
     */
    private void rebuildRetrofit() {
        if (okHttpClient == null) return;
        retrofit = new Retrofit.Builder()
            .baseUrl(DEFAULT_BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build();
        apiService = retrofit.create(ApiService.class);
    }
    
    /**
     * Double-checked locking: the unlocked check keeps later calls lock-free, and the locked
     * recheck stops two threads that both saw null from building two instances. The context
     * argument matters only on the first call.
     */
    public static ModernNetworkService getInstance(Context context) {
        if (instance == null) {
            synchronized (ModernNetworkService.class) {
                if (instance == null) {
                    instance = new ModernNetworkService(context);
                }
            }
        }
        return instance;
    }
    
    public ApiService getApiService() {
        return apiService;
    }
    
    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so the
     * next getToken already sees the new value.
     */
    public void saveToken(String token) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_AUTH_TOKEN, token).apply();
    }
    
    public String getToken() {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_AUTH_TOKEN, null);
    }
    
    public void clearToken() {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove(KEY_AUTH_TOKEN).apply();
    }

    /**
     * It can run on any thread, including OkHttp worker threads through the interceptor. The
     * synchronized check-and-set lets one caller through until the delayed task clears the flag.
     */
    public void handleAuthExpired() {
        synchronized (this) {
            if (isHandlingAuthExpired) {
                return;
            }
            isHandlingAuthExpired = true;
        }

        // Through logout, so the auth state also drops and the login screen does not bounce back.
        ModernAuthService.getInstance(context).logout();

        try {
            // Socket teardown failures are swallowed so they cannot stop the navigation to the
            // login screen.
            ModernSocketService.getInstance(context).disconnect();
        } catch (Exception ignored) {}

        // The activity start is posted to the main looper after 300 ms. NEW_TASK is required
        // because the application context has no task, and CLEAR_TASK drops the existing activity
        // stack so the back button cannot return to it.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(() -> {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            isHandlingAuthExpired = false;
        }, 300);
    }

    /**
     * Gson fills these fields by their JSON names; a key missing from the reply leaves its field
     * null.
     */
    public static class WebRTCIceServer {
        @SerializedName("urls")
        private List<String> urls;
        @SerializedName("username")
        private String username;
        @SerializedName("credential")
        private String credential;
        @SerializedName("credentialType")
        private String credentialType;

        public List<String> getUrls() {
            return urls;
        }

        public String getUsername() {
            return username;
        }

        public String getCredential() {
            return credential;
        }

        public String getCredentialType() {
            return credentialType;
        }
    }

    /**
     * ttl and expiresAt are Integer, so a missing key reads back as null rather than zero.
     */
    public static class WebRTCIceConfig {
        @SerializedName("ttl")
        private Integer ttl;
        @SerializedName("expires_at")
        private Integer expiresAt;
        @SerializedName("iceTransportPolicy")
        private String iceTransportPolicy;
        @SerializedName("iceServers")
        private List<WebRTCIceServer> iceServers;

        public Integer getTtl() {
            return ttl;
        }

        public Integer getExpiresAt() {
            return expiresAt;
        }

        public String getIceTransportPolicy() {
            return iceTransportPolicy;
        }

        public List<WebRTCIceServer> getIceServers() {
            return iceServers;
        }
    }

    /**
     * Each fetchWebRTCIceConfig call fires exactly one of these two methods.
     */
    public interface IceConfigCallback {
        void onSuccess(WebRTCIceConfig config);
        void onError(String error);
    }

    /**
     * Each upload call reports through exactly one of these, either from its own checks before
     * sending or from the network reply.
     */
    public interface UploadCallback {
        void onSuccess(String url);
        void onError(String error);
    }

    /**
     * Success needs an HTTP 2xx, a body, isSuccess true and non-null data. Otherwise the message
     * is the body's message when it is non-empty, else the HTTP status text when the status was
     * not 2xx, else a fixed fallback; a 200 reply with isSuccess false and no message yields the
     * fallback. Retrofit on Android delivers these callbacks on the main thread.
     */
    public void fetchWebRTCIceConfig(IceConfigCallback callback) {
        apiService.getWebRTCIceConfig().enqueue(new Callback<ApiResponse<WebRTCIceConfig>>() {
            @Override
            public void onResponse(Call<ApiResponse<WebRTCIceConfig>> call, retrofit2.Response<ApiResponse<WebRTCIceConfig>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess() && response.body().getData() != null) {
                    callback.onSuccess(response.body().getData());
                } else {
                    String msg = (response.body() != null && response.body().getMessage() != null && !response.body().getMessage().isEmpty())
                        ? response.body().getMessage()
                        : (!response.isSuccessful() && response.message() != null && !response.message().isEmpty()) ? response.message() : "获取通话网络配置失败";
                    callback.onError(msg);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<WebRTCIceConfig>> call, Throwable t) {
                // Covers network and conversion failures; a throwable without a message falls back
                // to the same fixed text.
                String msg = t != null && t.getMessage() != null ? t.getMessage() : "获取通话网络配置失败";
                callback.onError(msg);
            }
        });
    }

    public void uploadImage(File file, UploadCallback callback) {
        if (file == null || !file.exists()) {
            callback.onError("File not found");
            return;
        }
        
        // Integer division keeps only whole megabytes, so 11,000,000 bytes gives 10 and passes,
        // while 11,534,336 bytes gives 11 and is rejected.
        long fileSize = file.length() / 1024 / 1024; // MB
        if (fileSize > 10) { // 10MB limit
            callback.onError("Image size exceeds 10MB limit");
            return;
        }
        
        // The part name image and the extra text part type with the value chat match the two
        // parameters of uploadChatImage.
        RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("image", file.getName(), requestFile);
        RequestBody type = RequestBody.create(MediaType.parse("text/plain"), "chat");
        
        apiService.uploadChatImage(body, type).enqueue(new Callback<ApiResponse<UploadResponse>>() {
            @Override
            public void onResponse(Call<ApiResponse<UploadResponse>> call, retrofit2.Response<ApiResponse<UploadResponse>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // Success here is judged by the body's code field being 200, not by isSuccess.
                    // A 200 code with null data or a null URL passes null to normalizeMediaUrl, so
                    // onSuccess receives an empty string.
                    if (response.body().getCode() == 200) {
                        String url = response.body().getData() != null ? response.body().getData().getUrl() : null;
                        callback.onSuccess(normalizeMediaUrl(url));
                    } else {
                        callback.onError(response.body().getMsg());
                    }
                } else {
                    // A non-2xx status or an empty body puts the HTTP status text into the error.
                    callback.onError("Upload failed: " + response.message());
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<UploadResponse>> call, Throwable t) {
                callback.onError("Upload error: " + t.getMessage());
            }
        });
    }

    public void uploadVideo(File file, UploadCallback callback) {
        if (file == null || !file.exists()) {
            callback.onError("File not found");
            return;
        }
        
        long fileSize = file.length() / 1024 / 1024; // MB
        // The same whole-megabyte check as for images, with 50 as the bound; the part is declared
        // video/mp4 whatever the file's extension.
        if (fileSize > 50) { // 50MB limit for video
            callback.onError("Video size exceeds 50MB limit");
            return;
        }
        
        RequestBody requestFile = RequestBody.create(MediaType.parse("video/mp4"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("video", file.getName(), requestFile);
        
        apiService.uploadChatVideo(body).enqueue(new Callback<ApiResponse<UploadResponse>>() {
            @Override
            public void onResponse(Call<ApiResponse<UploadResponse>> call, retrofit2.Response<ApiResponse<UploadResponse>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().getCode() == 200) {
                        String url = response.body().getData() != null ? response.body().getData().getUrl() : null;
                        callback.onSuccess(normalizeMediaUrl(url));
                    } else {
                        callback.onError(response.body().getMsg());
                    }
                } else {
                    callback.onError("Upload failed: " + response.message());
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<UploadResponse>> call, Throwable t) {
                callback.onError("Upload error: " + t.getMessage());
            }
        });
    }

    public void uploadAudio(File file, UploadCallback callback) {
        if (file == null || !file.exists()) {
            callback.onError("File not found");
            return;
        }
        
        long fileSize = file.length() / 1024 / 1024; // MB
        if (fileSize > 10) { // 10MB limit for audio
            callback.onError("Audio size exceeds 10MB limit");
            return;
        }
        
        // Determine mime type
        String mimeType = "audio/mp4";
        // The extension match is case-sensitive, so a name ending in .MP3 keeps the audio/mp4
        // default, as does any extension not listed.
        if (file.getName().endsWith(".mp3")) mimeType = "audio/mpeg";
        else if (file.getName().endsWith(".wav")) mimeType = "audio/wav";
        else if (file.getName().endsWith(".aac")) mimeType = "audio/aac";

        RequestBody requestFile = RequestBody.create(MediaType.parse(mimeType), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("audio", file.getName(), requestFile);
        
        apiService.uploadChatAudio(body).enqueue(new Callback<ApiResponse<UploadResponse>>() {
            @Override
            public void onResponse(Call<ApiResponse<UploadResponse>> call, retrofit2.Response<ApiResponse<UploadResponse>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().getCode() == 200) {
                        String url = response.body().getData() != null ? response.body().getData().getUrl() : null;
                        callback.onSuccess(normalizeMediaUrl(url));
                    } else {
                        callback.onError(response.body().getMsg());
                    }
                } else {
                    callback.onError("Upload failed: " + response.message());
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<UploadResponse>> call, Throwable t) {
                callback.onError("Upload error: " + t.getMessage());
            }
        });
    }

    /**
     * Turns a server-reported media reference into an absolute URL and never returns null: null
     * gives an empty string, and blank input gives an empty string. The steps run in order, and
     * the first form that matches decides the result.
     */
    public String normalizeMediaUrl(String url) {
        if (url == null) return "";
        String u = url.trim();
        if (u.isEmpty()) return u;

        // One pair of matching double quotes, single quotes or backticks around the whole value is
        // removed. After that, JSON-escaped slashes become plain and control characters such as
        // stray newlines are stripped.
        if ((u.startsWith("\"") && u.endsWith("\"")) || (u.startsWith("'") && u.endsWith("'")) || (u.startsWith("`") && u.endsWith("`"))) {
            u = u.substring(1, u.length() - 1).trim();
        }
        u = u.replace("\\/", "/");
        u = u.replaceAll("[\\p{Cntrl}]", "");

        // A value made of the base URL followed by an http or https URL keeps only that absolute
        // part.
        if (u.startsWith(DEFAULT_BASE_URL + "http")) {
            u = u.substring(DEFAULT_BASE_URL.length());
        }

        if (u.startsWith("http://") || u.startsWith("https://")) {
            u = repairDuplicatedHostPath(u);
            return u;
        }

        // Scheme-relative values get https.
        if (u.startsWith("//")) {
            return "https:" + u;
        }

        // DEFAULT_BASE_URL ends with "/", so the path's own leading slash is dropped.
        if (u.startsWith("/")) {
            return DEFAULT_BASE_URL + u.substring(1);
        }

        // Values starting with a loopback or private-range prefix get http rather than https; the
        // test compares prefix text only.
        if (u.startsWith("localhost") || u.startsWith("127.0.0.1") || u.startsWith("10.") || u.startsWith("172.") || u.startsWith("192.168.")) {
            return "http://" + u;
        }

        // With a slash, the first segment decides: if it contains a dot it is taken as a host and
        // gets https, as img.host/a.png does; otherwise the whole value is a path, so files/a.png
        // becomes the base URL plus files/a.png.
        if (u.contains("/")) {
            String[] parts = u.split("/", 2);
            if (parts.length > 1 && parts[0].contains(".")) {
                return "https://" + u;
            }
            return DEFAULT_BASE_URL + u;
        }

        // With no slash, a value containing a dot is taken as a bare host and gets https; anything
        // else becomes a path under the base URL.
        if (u.startsWith("api.") || u.contains(".")) {
            return "https://" + u;
        }

        return DEFAULT_BASE_URL + u;
    }

    private String repairDuplicatedHostPath(String url) {
        try {
            URI uri = URI.create(url);
            String host = uri.getHost();
            String path = uri.getPath();
            if (host == null || host.isEmpty() || path == null || path.isEmpty()) return url;

            String dupPrefix = "/" + host + "/";
            if (!path.startsWith(dupPrefix)) return url;

            String fixedPath = path.substring(host.length() + 1);
            StringBuilder fixed = new StringBuilder();
            fixed.append(uri.getScheme()).append("://").append(host).append(fixedPath);
            if (uri.getQuery() != null && !uri.getQuery().isEmpty()) fixed.append("?").append(uri.getQuery());
            if (uri.getFragment() != null && !uri.getFragment().isEmpty()) fixed.append("#").append(uri.getFragment());
            return fixed.toString();
        } catch (Exception ignored) {}
        return url;
    }
}
