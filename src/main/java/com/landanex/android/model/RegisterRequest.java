/*
 * Registration body that Gson serializes: credentials, email and nickname, plus the same device
 * fields the login body sends. It is write-only and has no getters.
 */
package com.landanex.android.model;

import com.google.gson.annotations.SerializedName;

public class RegisterRequest {
    @SerializedName("username")
    private String username;
    @SerializedName("password")
    private String password;
    @SerializedName("email")
    private String email;
    @SerializedName("nickname")
    private String nickname;
    @SerializedName("device_uuid")
    private String deviceUUID;
    @SerializedName("device_model")
    private String deviceModel;
    @SerializedName("system_version")
    private String systemVersion;
    @SerializedName("app_version")
    private String appVersion;

    /**
     * Every argument is a positional String, so swapping two of them, such as email and nickname,
     * still compiles but sends the values under the wrong keys.
     */
    public RegisterRequest(String username, String password, String email, String nickname, String deviceUUID, String deviceModel, String systemVersion, String appVersion) {
        this.username = username;
        this.password = password;
        this.email = email;
        this.nickname = nickname;
        this.deviceUUID = deviceUUID;
        this.deviceModel = deviceModel;
        this.systemVersion = systemVersion;
        this.appVersion = appVersion;
    }
}
