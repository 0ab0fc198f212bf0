/*
 * Loads a group's current name, description and avatar URL from intent extras, lets the user edit
 * them and sends them to the server. avatarUrl is shared state: an upload replaces it, showAvatar
 * draws from it, and save includes it in the request. isUploading blocks a second pick, and saving
 * waits until it clears. A successful reply is merged into the chat service's local list and the
 * screen closes; on failure the save button is enabled again.
 */
package com.landanex.android.ui.chat;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.landanex.android.R;
import com.landanex.android.model.ApiResponse;
import com.landanex.android.model.ChatRoom;
import com.landanex.android.network.ModernNetworkService;
import com.landanex.android.service.ModernChatService;
import com.landanex.android.ui.BaseActivity;
import com.landanex.android.utils.AvatarGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Edits a group's name, description and avatar. A picked avatar is uploaded at once; saving sends
 * all three through updateRoom and then updates the local room list, which GroupProfileActivity
 * observes.
 */
public class GroupProfileEditActivity extends BaseActivity {

    /**
     * Enforced by length filters on the inputs and shown in the counters.
     */
    private static final int MAX_NAME_LENGTH = 30;
    private static final int MAX_DESCRIPTION_LENGTH = 200;

    /**
     * Room id from the intent. It is sent as room_id and used when the reply carries no room.
     */
    private String roomId;
    /**
     * Starts as the intent's avatar extra and is replaced by the URL an upload returns.
     */
    private String avatarUrl;
    /**
     * True from the start of an upload until it succeeds or fails. It is set and read only on the
     * main thread.
     */
    private boolean isUploading = false;

    private EditText etName;
    private EditText etDescription;
    private ImageView ivAvatar;
    private ProgressBar pbAvatarLoading;
    private TextView tvSave;
    private ActivityResultLauncher<Intent> avatarPickerLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_profile_edit);

        // Light grey status bar with the light-status-bar flag, which asks for dark icons so they
        // stay visible on it.
        getWindow().setStatusBarColor(Color.parseColor("#ECECEC"));
        int flags = getWindow().getDecorView().getSystemUiVisibility();
        flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        getWindow().getDecorView().setSystemUiVisibility(flags);

        // Extras may be missing. A null name or description leaves its field empty, because
        // setText treats null as empty text.
        roomId = getIntent().getStringExtra("room_id");
        String name = getIntent().getStringExtra("name");
        String description = getIntent().getStringExtra("description");
        avatarUrl = getIntent().getStringExtra("avatar");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("编辑群资料");
        }
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        etName = findViewById(R.id.et_name);
        etDescription = findViewById(R.id.et_description);
        ivAvatar = findViewById(R.id.iv_avatar);
        pbAvatarLoading = findViewById(R.id.pb_avatar_loading);
        tvSave = findViewById(R.id.tv_save);

        // The counters are bound before the fields are filled, so setting the initial text fires
        // afterTextChanged and each counter shows the real length instead of 0.
        bindCounter(etName, findViewById(R.id.tv_name_count), MAX_NAME_LENGTH);
        bindCounter(etDescription, findViewById(R.id.tv_description_count), MAX_DESCRIPTION_LENGTH);
        etName.setText(name);
        etDescription.setText(description);
        // Called after the name is set, because the generated avatar is built from the name text.
        showAvatar();

        avatarPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled pick, or a result with no URI, is ignored and nothing changes.
                    if (result.getResultCode() == RESULT_OK && result.getData() != null
                            && result.getData().getData() != null) {
                        uploadAvatar(result.getData().getData());
                    }
                });

        findViewById(R.id.fl_avatar_container).setOnClickListener(v -> {
            // A pick during an upload is ignored, so only one upload runs at a time.
            if (isUploading) return;
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            avatarPickerLauncher.launch(intent);
        });

        tvSave.setOnClickListener(v -> save());
    }

    private void bindCounter(EditText editText, TextView counter, int max) {
        // Replaces any existing filters on the field with the length limit, which cuts off input
        // beyond max characters.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        // Starting text; afterTextChanged keeps it current once any text is set.
        counter.setText("0/" + max);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: 12 characters in the name field show "12/30".
                counter.setText(s.length() + "/" + max);
            }
        });
    }

    private void showAvatar() {
        // The generated avatar's label comes from the name field as currently typed, so it is only
        // redrawn when showAvatar runs again.
        String label = etName.getText().toString();
        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            String url = ModernNetworkService.getInstance(this).normalizeMediaUrl(avatarUrl);
            Glide.with(this)
                    .load(url)
                    .placeholder(AvatarGenerator.generate(this, label))
                    .error(AvatarGenerator.generate(this, label))
                    .circleCrop()
                    .into(ivAvatar);
        } else {
            ivAvatar.setImageDrawable(AvatarGenerator.generate(this, label));
        }
    }

    /**
     * The picked image is copied to a cache file off the main thread, because the upload takes a
     * File.
     */
    private void uploadAvatar(Uri uri) {
        isUploading = true;
        pbAvatarLoading.setVisibility(View.VISIBLE);
        new Thread(() -> {
            try {
                // The timestamp in the file name keeps each upload's temporary file distinct.
                File tempFile = new File(getCacheDir(), "temp_group_avatar_" + System.currentTimeMillis() + ".jpg");
                InputStream inputStream = getContentResolver().openInputStream(uri);
                FileOutputStream fos = new FileOutputStream(tempFile);
                byte[] buffer = new byte[8192];
                int length;
                // Copies in 8 KB chunks until read signals the end of the stream.
                while ((length = inputStream.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);
                }
                fos.close();
                inputStream.close();
                // The upload is started from the main thread, and its callbacks post back to the
                // main thread again before touching views.
                runOnUiThread(() -> ModernNetworkService.getInstance(this).uploadImage(tempFile,
                        new ModernNetworkService.UploadCallback() {
                            @Override
                            public void onSuccess(String url) {
                                runOnUiThread(() -> {
                                    isUploading = false;
                                    pbAvatarLoading.setVisibility(View.GONE);
                                    // The new URL is only held locally; the room on the server
                                    // changes only when save sends it.
                                    avatarUrl = url;
                                    showAvatar();
                                });
                            }

                            @Override
                            public void onError(String error) {
                                runOnUiThread(() -> onAvatarUploadFailed(error));
                            }
                        }));
            } catch (Exception e) {
                // A failure while opening, reading or copying the image ends the upload state and
                // shows the error.
                runOnUiThread(() -> onAvatarUploadFailed(e.getMessage()));
            }
        }).start();
    }

    /**
     * Shared by copy and upload errors. It clears isUploading so picking and saving work again.
     */
    private void onAvatarUploadFailed(String error) {
        isUploading = false;
        pbAvatarLoading.setVisibility(View.GONE);
        Toast.makeText(this, "头像上传失败: " + error, Toast.LENGTH_SHORT).show();
    }

    private void save() {
        // Both values are trimmed, so a name made only of spaces counts as empty.
        String name = etName.getText().toString().trim();
        String description = etDescription.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(this, "请输入群组名称", Toast.LENGTH_SHORT).show();
            return;
        }
        // Saving waits for the upload so the request carries the new avatar URL, not the previous
        // one.
        if (isUploading) {
            Toast.makeText(this, "头像上传中，请稍候", Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, Object> body = new HashMap<>();
        body.put("room_id", roomId);
        body.put("name", name);
        body.put("description", description);
        // With no avatar URL, the avatar key is left out of the body.
        if (avatarUrl != null) {
            body.put("avatar", avatarUrl);
        }

        // Disabled while the request is in flight so it cannot be sent twice. Every failure path
        // enables it again.
        tvSave.setEnabled(false);
        ModernNetworkService.getInstance(this).getApiService().updateRoom(body).enqueue(new Callback<ApiResponse<ChatRoom>>() {
            @Override
            public void onResponse(Call<ApiResponse<ChatRoom>> call, Response<ApiResponse<ChatRoom>> response) {
                // Success needs an HTTP success, a parsed body and server code 200; anything else
                // counts as failure.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    ChatRoom room = response.body().getData();
                    // Without a room in the reply, the local list gets the values that were sent.
                    if (room == null || room.getId() == null) {
                        room = new ChatRoom();
                        room.setId(roomId);
                        room.setName(name);
                        room.setDescription(description);
                        room.setAvatar(avatarUrl);
                    }
                    // Updating the local list lets screens that observe it show the new values
                    // after this one closes.
                    ModernChatService.getInstance(GroupProfileEditActivity.this).updateRoomLocally(room);
                    Toast.makeText(GroupProfileEditActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    tvSave.setEnabled(true);
                    // Uses the server's message when a body was parsed, and a fixed failure text
                    // otherwise. Retrofit leaves body() null for non-2xx replies.
                    String msg = response.body() != null ? response.body().getMessage() : "保存失败";
                    Toast.makeText(GroupProfileEditActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<ChatRoom>> call, Throwable t) {
                // Transport failure, such as no connection; the shown text comes from the
                // throwable's message.
                tvSave.setEnabled(true);
                Toast.makeText(GroupProfileEditActivity.this, "网络错误: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
