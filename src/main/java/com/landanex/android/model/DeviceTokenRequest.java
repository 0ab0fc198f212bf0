/*
 * Request body for ApiService.registerDeviceToken; Gson writes the three constructor values under
 * the JSON keys device_token, platform and env.
 */
package com.landanex.android.model;

import com.google.gson.annotations.SerializedName;

public class DeviceTokenRequest {
    @SerializedName("device_token")
    private String deviceToken;
    @SerializedName("platform")
    private String platform;
    @SerializedName("env")
    private String env;
    
    public DeviceTokenRequest(String deviceToken, String platform, String env) {
        this.deviceToken = deviceToken;
        this.platform = platform;
        this.env = env;
    }
}
