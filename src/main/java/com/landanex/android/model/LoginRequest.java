/*
 * Login body that Gson turns into snake_case JSON keys: credentials plus device UUID, model,
 * system version and app version. The class has no getters, and the constructor is the only way to
 * set its fields.
 */
package com.landanex.android.model;

import com.google.gson.annotations.SerializedName;

public class LoginRequest {
    @SerializedName("username")
    private String username;
    @SerializedName("password")
    private String password;
    @SerializedName("device_uuid")
    private String deviceUUID;
    @SerializedName("device_model")
    private String deviceModel;
    @SerializedName("system_version")
    private String systemVersion;
    @SerializedName("app_version")
    private String appVersion;

    public LoginRequest(String username, String password, String deviceUUID, String deviceModel, String systemVersion, String appVersion) {
        this.username = username;
        this.password = password;
        this.deviceUUID = deviceUUID;
        this.deviceModel = deviceModel;
        this.systemVersion = systemVersion;
        this.appVersion = appVersion;
    }
}
