/*
 * Upload reply payload that holds the URL of the stored file.
 */
package com.landanex.android.model;

import com.google.gson.annotations.SerializedName;

public class UploadResponse {
    @SerializedName("url")
    private String url;

    public String getUrl() {
        return url;
    }
}
