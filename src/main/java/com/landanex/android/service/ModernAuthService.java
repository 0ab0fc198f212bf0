/*
 * Keeps one process-wide sign-in state and exposes it as LiveData for screens to observe. Login
 * and registration gather device details, send them through the network service's API, and report
 * progress through isLoading and outcomes through error. A successful login stores the token,
 * caches the user as JSON in shared preferences, then registers the push registration ID and opens
 * the socket. The constructor repeats that restore path when a token already exists, and logout
 * undoes it. Every state change uses postValue, so network callbacks on any thread can update
 * observers.
 */
package com.landanex.android.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.landanex.android.R;
import com.landanex.android.model.ApiResponse;
import com.landanex.android.model.DeviceTokenRequest;
import com.landanex.android.model.LoginData;
import com.landanex.android.model.LoginRequest;
import com.landanex.android.model.RegisterRequest;
import com.landanex.android.model.User;
import com.landanex.android.network.ModernNetworkService;
import com.landanex.android.utils.DeviceUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 认证服务类
 * 处理用户认证、登录/注册等操作
 */
public class ModernAuthService {
    /**
     * Marked volatile so the double-checked lock in getInstance never hands another thread a
     * partly built instance.
     */
    private static volatile ModernAuthService instance;
    
    private ModernNetworkService networkService;
    private Context context;
    private Gson gson;
    private SharedPreferences prefs;
    
    // LiveData for UI observation
    private MutableLiveData<User> currentUser = new MutableLiveData<>();
    /**
     * Starts false; the constructor sets it true only when a stored token is non-empty, and after
     * that only login and logout change it.
     */
    private MutableLiveData<Boolean> isAuthenticated = new MutableLiveData<>(false);
    private MutableLiveData<Boolean> isLoading = new MutableLiveData<>(false);
    /**
     * Carries failure text for the UI and is reset to null at the start of each request. register
     * also posts the REGISTER_SUCCESS marker here, so observers must check for that string before
     * showing the value as an error.
     */
    private MutableLiveData<String> error = new MutableLiveData<>();
    
    private ModernAuthService(Context context) {
        // The application context is kept because this object lives as long as the process, and
        // holding an activity here would keep that activity alive.
        this.context = context.getApplicationContext();
        this.networkService = ModernNetworkService.getInstance(context);
        this.gson = new Gson();
        this.prefs = context.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE);
        
        // Check if user is already authenticated
        String token = networkService.getToken();
        // A null or empty token means there is no session, so nothing is restored and neither the
        // socket nor push registration starts.
        if (token != null && !token.isEmpty()) {
            // postValue is used because getInstance may run off the main thread; observers receive
            // the value on a later main-thread pass.
            isAuthenticated.postValue(true);
            loadUserFromCache();
            // Initialize Socket connection when service is created with existing token
            ModernSocketService.getInstance(context).connect();

            // 即使已经登录，也要注册 JPush Token
            registerJPushToken();
        }
    }
    
    /**
     * 保存用户到缓存
     */
    private void saveUserToCache(User user) {
        // A null user writes nothing, leaving any previously cached user in place.
        if (user == null) return;
        
        String userJson = gson.toJson(user);
        // apply writes to disk asynchronously, so the in-memory preferences update at once but the
        // file is written later.
        prefs.edit().putString("current_user", userJson).apply();
    }
    
    /**
     * 从缓存加载用户
     */
    private void loadUserFromCache() {
        String userJson = prefs.getString("current_user", null);
        if (userJson == null) return;
        
        try {
            // Corrupt or incompatible JSON throws here and is only printed, which leaves
            // currentUser unset while isAuthenticated has already been posted true.
            User user = gson.fromJson(userJson, User.class);
            currentUser.postValue(user);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 更新用户信息
     */
    public void updateUser(User user) {
        // Null is ignored rather than treated as sign-out; logout is the path that clears the
        // user.
        if (user != null) {
            saveUserToCache(user);
            currentUser.postValue(user);
        }
    }
    
    /**
     * 清理用户缓存
     */
    private void clearUserCache() {
        // Only the user key is removed; the token is cleared separately through networkService in
        // logout.
        prefs.edit().remove("current_user").apply();
    }
    
    public static ModernAuthService getInstance(Context context) {
        // The first check skips the lock on the common path; the second, inside the lock, stops
        // two threads that both saw null from building two instances. Once an instance exists, the
        // context passed on later calls is ignored.
        if (instance == null) {
            synchronized (ModernAuthService.class) {
                if (instance == null) {
                    instance = new ModernAuthService(context);
                }
            }
        }
        return instance;
    }
    
    // LiveData getters
    public LiveData<User> getCurrentUser() {
        return currentUser;
    }
    
    public LiveData<Boolean> getIsAuthenticated() {
        return isAuthenticated;
    }
    
    public LiveData<Boolean> getIsLoading() {
        return isLoading;
    }
    
    public LiveData<String> getError() {
        return error;
    }
    
    /**
     * 获取当前用户ID
     */
    public String getUserId() {
        // getValue returns what the main thread last applied, and every write here uses postValue,
        // so a call made just after login or logout may still see the previous user.
        User user = currentUser.getValue();
        return user != null ? user.getUserID() : null;
    }
    
    /**
     * 用户登录
     */
    public void login(String username, String password) {
        // Loading is switched on before the request and back off in both onResponse and onFailure,
        // so every outcome clears it.
        isLoading.postValue(true);
        error.postValue(null);
        
        // Get device information
        String deviceUUID = DeviceUtils.getDeviceUUID(context);
        String deviceModel = DeviceUtils.getDeviceName();
        String systemVersion = DeviceUtils.getSystemVersion();
        String appVersion = DeviceUtils.getAppVersion(context);
        
        // The same four device fields are sent with both the login and the register request.
        LoginRequest request = new LoginRequest(username, password, deviceUUID, deviceModel, systemVersion, appVersion);
        
        networkService.getApiService().login(request).enqueue(new Callback<ApiResponse<LoginData>>() {
            @Override
            public void onResponse(Call<ApiResponse<LoginData>> call, Response<ApiResponse<LoginData>> response) {
                isLoading.postValue(false);
                
                // Three outcomes are handled: HTTP success with an ok body, HTTP success with a
                // business failure, and a non-2xx status or empty body. The last is reported with
                // the status code; for example, a 500 shows error_server formatted with 500.
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse<LoginData> apiResponse = response.body();
                    
                    // Check if response indicates success
                    if (apiResponse.isSuccess() && apiResponse.getData() != null) {
                        // Save token
                        String token = apiResponse.getData().getToken();
                        // The token is stored first so that the device-token request and the
                        // socket connect that follow both run after it is saved.
                        networkService.saveToken(token);
                        
                        // Save user
                        User user = apiResponse.getData().getUser();
                        // If the body carries no user, saveUserToCache writes nothing, but
                        // currentUser is still posted as null while isAuthenticated becomes true.
                        saveUserToCache(user);
                        isAuthenticated.postValue(true);
                        currentUser.postValue(user);
                        
                        // Register JPush token after successful login
                        registerJPushToken();
                        
                        // Initialize Socket connection
                        ModernSocketService.getInstance(context).connect();
                        
                    } else {
                        // Success is false or data is null - use backend error message
                        String backendError = apiResponse.getMessage();
                        
                        // Always prefer backend message, fallback to generic message
                        String errorMessage = (backendError != null && !backendError.isEmpty()) 
                            ? backendError 
                            : context.getString(R.string.error_login_failed);
                        
                        // Set the error
                        error.postValue(errorMessage);
                    }
                } else {
                    // HTTP error
                    error.postValue(context.getString(R.string.error_server, response.code()));
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<LoginData>> call, Throwable t) {
                isLoading.postValue(false);
                // When the throwable has no message, a fixed English fallback is used so that
                // error_network always receives an argument.
                String errorMsg = t.getMessage() != null ? t.getMessage() : "Unknown network error";
                error.postValue(context.getString(R.string.error_network, errorMsg));
            }
        });
    }
    
    /**
     * 注册JPush Token
     */
    private void registerJPushToken() {
        try {
            // An empty ID means the push SDK has not finished registering yet. This method then
            // returns without retrying, so the ID is sent only on a later login or service
            // creation.
            String registrationId = JPushInterface.getRegistrationID(context);
            
            if (registrationId == null || registrationId.isEmpty()) {
                return; // JPush Token 还未生成
            }

            // 发送到后台
            DeviceTokenRequest tokenRequest = new DeviceTokenRequest(registrationId, "android", "development");
            // The request carries the registration ID together with the fixed strings "android"
            // and "development".
            networkService.getApiService().registerDeviceToken(tokenRequest)
                .enqueue(new Callback<ApiResponse<Void>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<Void>> call, Response<ApiResponse<Void>> response) {
                        // Non-2xx responses are neither logged nor retried; only transport
                        // failures reach onFailure.
                        if (response.isSuccessful()) {
                            Log.d("AuthService", "JPush Token registered successfully");
                        }
                    }
                    
                    @Override
                    public void onFailure(Call<ApiResponse<Void>> call, Throwable t) {
                        Log.e("AuthService", "Failed to register JPush Token", t);
                    }
                });
            
        } catch (Exception e) {
            // Catches anything thrown while reading the ID or building the call, so a push
            // registration problem never aborts login or service construction.
            Log.e("AuthService", "Error registering JPush Token", e);
        }
    }
    
    /**
     * 用户注册
     */
    public void register(String username, String password, String email, String nickname) {
        isLoading.postValue(true);
        error.postValue(null);
        
        // Get device information
        String deviceUUID = DeviceUtils.getDeviceUUID(context);
        String deviceModel = DeviceUtils.getDeviceName();
        String systemVersion = DeviceUtils.getSystemVersion();
        String appVersion = DeviceUtils.getAppVersion(context);
        
        RegisterRequest request = new RegisterRequest(username, password, email, nickname, deviceUUID, deviceModel, systemVersion, appVersion);
        
        networkService.getApiService().register(request).enqueue(new Callback<ApiResponse<LoginData>>() {
            @Override
            public void onResponse(Call<ApiResponse<LoginData>> call, Response<ApiResponse<LoginData>> response) {
                // Unlike login, a successful registration stores no token and no user and changes
                // no auth flag, so the user must log in afterwards.
                isLoading.postValue(false);
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse<LoginData> apiResponse = response.body();
                    
                    if (apiResponse.isSuccess()) {
                        // Registration success does NOT auto-login
                        // Set a special result to indicate success
                        error.postValue("REGISTER_SUCCESS");
                    } else {
                        // Register failed - use backend error message
                        String backendError = apiResponse.getMessage();
                        
                        // Always prefer backend message, fallback to generic message
                        String errorMessage = (backendError != null && !backendError.isEmpty()) 
                            ? backendError 
                            : context.getString(R.string.error_register_failed);
                        
                        // An empty or missing backend message falls back to error_register_failed.
                        error.postValue(errorMessage);
                    }
                } else {
                    // Same HTTP-error reporting as login, with the status code formatted into
                    // error_server.
                    error.postValue(context.getString(R.string.error_server, response.code()));
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<LoginData>> call, Throwable t) {
                // Mirrors the failure handling in login, including the fallback text for a
                // throwable with no message.
                isLoading.postValue(false);
                String errorMsg = t.getMessage() != null ? t.getMessage() : "Unknown network error";
                error.postValue(context.getString(R.string.error_network, errorMsg));
            }
        });
    }
    
    /**
     * 退出登录
     */
    public void logout() {
        // Clear token
        networkService.clearToken();
        
        // Clear cached user and state
        clearUserCache();
        // The flags and user are posted after the token and cache are cleared, so observers
        // reacting to false already find storage empty.
        isAuthenticated.postValue(false);
        currentUser.postValue(null);
        
        // Disconnect Socket
        ModernSocketService.getInstance(context).disconnect();
    }
}
