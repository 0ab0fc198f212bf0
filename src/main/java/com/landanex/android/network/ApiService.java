/*
 * Declares the backend's HTTP endpoints as a Retrofit interface, which ModernNetworkService
 * implements against its current base URL and its OkHttp client, the client that adds the bearer
 * token. Each method returns a Retrofit Call wrapping an ApiResponse envelope whose data type
 * differs per endpoint, and nothing is sent until the caller executes or enqueues that Call. Paths
 * with a leading slash resolve from the host root, while those without one resolve under any path
 * the base URL carries.
 */
package com.landanex.android.network;

import com.landanex.android.model.ApiResponse;
import com.landanex.android.model.ChatRoom;
import com.landanex.android.model.DeviceTokenRequest;
import com.landanex.android.model.LoginData;
import com.landanex.android.model.LoginRequest;
import com.landanex.android.model.RegisterRequest;
import com.landanex.android.model.UploadResponse;
import com.landanex.android.model.User;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService {
    
    @POST("/auth/login")
    Call<ApiResponse<LoginData>> login(@Body LoginRequest request);
    
    @POST("/auth/register")
    Call<ApiResponse<LoginData>> register(@Body RegisterRequest request);
    
    @POST("/auth/device/token")
    Call<ApiResponse<Void>> registerDeviceToken(@Body DeviceTokenRequest request);
    
    @GET("/auth/profile")
    Call<ApiResponse<User>> getProfile();
    
    /**
     * Untyped map bodies, here and in the room and member calls below, are written by Gson as one
     * JSON object keyed by the map's entries, so the caller chooses the field names.
     */
    @PUT("/auth/profile")
    Call<ApiResponse<User>> updateProfile(@Body java.util.Map<String, Object> data);

    @Multipart
    @POST("/auth/upload-avatar")
    Call<ApiResponse<Map<String, String>>> uploadAvatar(
        @Part MultipartBody.Part file
    );

    /**
     * ModernNetworkService sends this and the image and video uploads with the form field names
     * audio, image and video.
     */
    @Multipart
    @POST("/auth/chat/upload-audio")
    Call<ApiResponse<UploadResponse>> uploadChatAudio(
        @Part MultipartBody.Part file
    );
    
    /**
     * Besides the file, a text part named type goes along; ModernNetworkService always sends the
     * value chat.
     */
    @Multipart
    @POST("/auth/chat/upload-image")
    Call<ApiResponse<UploadResponse>> uploadChatImage(
        @Part MultipartBody.Part file,
        @Part("type") RequestBody type
    );
    
    @Multipart
    @POST("/auth/chat/upload-video")
    Call<ApiResponse<UploadResponse>> uploadChatVideo(
        @Part MultipartBody.Part file
    );
    
    @POST("/auth/rooms")
    Call<ApiResponse<ChatRoom>> createRoom(@Body java.util.Map<String, Object> data);
    
    @POST("auth/chat/invite-members")
    Call<ApiResponse<Void>> inviteMembers(@Body java.util.Map<String, Object> data);
    
    @POST("auth/chat/remove-member")
    Call<ApiResponse<Void>> removeMember(@Body java.util.Map<String, Object> data);
    
    /**
     * Retrofit URL-encodes roomId into this path segment.
     */
    @DELETE("/auth/rooms/{room_id}/leave")
    Call<ApiResponse<Void>> leaveRoom(@Path("room_id") String roomId);
    
    @POST("/auth/chat/set-admin")
    Call<ApiResponse<Void>> setAdmin(@Body java.util.Map<String, Object> data);
    
    @POST("auth/chat/update-room")
    Call<ApiResponse<ChatRoom>> updateRoom(@Body java.util.Map<String, Object> data);

    /**
     * Retrofit leaves a null keyword out of the query string.
     */
    @GET("/auth/user/search")
    Call<ApiResponse<User>> searchUser(@Query("keyword") String keyword);

    @POST("/auth/change-password")
    Call<ApiResponse<Void>> changePassword(@Body java.util.Map<String, String> data);

    @POST("/auth/delete-account")
    Call<ApiResponse<Void>> deleteAccount();

    @Multipart
    @POST("/auth/upload_sys_log")
    Call<ApiResponse<Object>> uploadCrashLog(
        @Part MultipartBody.Part file
    );

    /**
     * The reply type is the nested WebRTCIceConfig class of ModernNetworkService, which Gson fills
     * by its serialized field names.
     */
    @GET("/auth/webrtc/ice-config")
    Call<ApiResponse<ModernNetworkService.WebRTCIceConfig>> getWebRTCIceConfig();

    @GET("/api/app/version")
    Call<ApiResponse<Map<String, String>>> getLatestVersion();
}
